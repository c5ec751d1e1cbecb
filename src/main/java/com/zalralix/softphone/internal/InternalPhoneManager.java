/*
 * Extends the public phone manager with a hook that decides where call logs go, plus a default
 * handler that uploads them. The handler takes the current user from the Communicator's
 * credentials. It puts the text fields in one Bundle and the gzip-compressed log bytes in another.
 * Both are posted to a call-log endpoint, and the result of the request is only logged.
 */
package com.zalralix.softphone.internal;

import android.os.Bundle;
import android.util.Log;

import com.zalralix.softphone.PhoneManager;
import com.zalralix.softphone.User;
import com.zalralix.softphone.internal.http.HttpApiException;
import com.zalralix.softphone.internal.http.HttpApiRequest;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.zip.GZIPOutputStream;

public class InternalPhoneManager extends PhoneManager {
    private static final String LOG_TAG = "InternalPhoneManager";

    public void setDefaultInternalPhoneCallLogListener() {
        // Dereferences mCommunicator, so it must be set before this is called.
        setInternalPhoneCallLogListener(new UploadPhoneCallLogListener());
    }

    public void setInternalPhoneCallLogListener(InternalPhoneCallLogListener internalPhoneCallLogListener) {
        this.mCommunicator.setInternalCallLogListener(internalPhoneCallLogListener);
    }

    /**
     * As an inner class, it reads the enclosing manager's mCommunicator each time logs arrive, so
     * it sees the current value.
     */
    public class UploadPhoneCallLogListener implements InternalPhoneCallLogListener {
        static final String OM_SOFTPHONE_SDK_HTTP_API_BASE = "https://logs.softphone.example/";

        private static final String LOG_TAG = "InternalPhoneManager$UploadPhoneCallLogListener";

        @Override
        public void onCallLogsGenerated(byte[] logs, String logSchema, String callId, String userAgent) {

            // Without credentials there is no user to tag the upload with, so the logs are dropped
            // with a warning.
            if (mCommunicator == null || mCommunicator.getCurrentCredentials() == null) {
                Log.w(LOG_TAG, "Unable to send call logs due to a null communicator or credentials object.");
                return;
            }

            // Need searchable attributes and arbitrary file data in a single request
            String currentUser = "<null>";
            // Credentials without a user are still uploaded, tagged with the placeholder text.
            User myUser = mCommunicator.getCurrentCredentials().getUser();
            if (myUser != null) {
                currentUser = myUser.getDescription();
            }

            Bundle stringBundle = new Bundle();
            stringBundle.putString("currentUser", currentUser);
            stringBundle.putString("logSchema", logSchema);
            stringBundle.putString("callId", callId);
            stringBundle.putString("userAgent", userAgent);

            // Compress the log data and send it.
            Bundle bundle = new Bundle();
            // If compression throws, the error is logged and the request still goes out with an
            // empty byte bundle.
            try {
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                GZIPOutputStream gzipOutputStream = new GZIPOutputStream(out);
                gzipOutputStream.write(logs);
                // close() writes the gzip trailer and frees the compressor before the bytes are
                // taken; without the trailer the compressed data would be incomplete.
                gzipOutputStream.close();
                bundle.putByteArray("compressedCallStatistics", out.toByteArray());
            } catch (IOException ex) {
                Log.e(LOG_TAG, "Exception while setting up call log request", ex);
            }

            // Kick off the call log post endpoint on the SDK server
            String url = OM_SOFTPHONE_SDK_HTTP_API_BASE + "calllog";
            HttpApiRequest request = new HttpApiRequest(url, null, stringBundle, bundle, new HttpApiRequest.RequestListener() {
                @Override
                public void onComplete(String response) {
                    Log.i(LOG_TAG, "Call log request completed: " + response);
                }

                @Override
                public void onHttpApiException(HttpApiException ex) {
                    Log.e(LOG_TAG, "Call log request exception: ", ex);
                }
            });
            // The request is started here. Completion and errors arrive through the listener above
            // and are only logged.
            request.start();
        }
    }
}
