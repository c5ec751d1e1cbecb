package com.zalralix.softphone.push;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;

import com.google.android.c2dm.C2DMessaging;
import com.google.android.gcm.GCMRegistrar;
import com.zalralix.softphone.Credentials;
import com.zalralix.softphone.internal.http.HttpApiException;
import com.zalralix.softphone.internal.http.HttpApiRequest;
import com.zalralix.softphone.util.DeviceUtilities;

class SetPushRequest {
	
	// Constants
	private static final String LOG_TAG = "com.zalralix.softphone.push.SetPushRequest";

	/**
	 * This asynchronous method register a device for Google GCM push notifications.
	 * 
	 * @param context
	 * 		Context
	 * @param credentials
	 * 		Credentials for the user
	 * @param enable
	 * 		Enable or disable push on this device
	 * @param registrationToken
	 * 		Token sent from Google APIs
	 */
	public static void register(final Context context, final Credentials credentials, boolean enable,
			final String registrationToken) {
		if (credentials == null || credentials.getUser() == null || credentials.getUser().getUsername() == null) {
			Log.e(LOG_TAG, "Attempted to handle push registration with null credentials, user or user name.");
			return;
		}
		if (credentials.getSdkAccountName() == null) {
			Log.e(LOG_TAG, "Attempted to handle push notifications for a generic SIP account.");
			return;
		}

		String apiUrl = getTngApiUrl(credentials.getSdkAccountName());

		Bundle getParams = new Bundle();
		getParams.putString("user", credentials.getUser().getUsername());
		getParams.putString("pass", credentials.getPassword());
		if (credentials.getSipDomain() != null)
			getParams.putString("realm", credentials.getSipDomain());
		else
			getParams.putString("apiuser", credentials.getSdkAccountName());
		getParams.putString("enabled", enable ? "1" : "0");
		getParams.putString("devicetoken", registrationToken);
		getParams.putString("config", String.format("com.zalralix.softphonesdk.%s.gcm.prod", credentials.getSdkAccountName()));
		getParams.putString("deviceid", DeviceUtilities.getDeviceUniqueIdentifier(context));
		
		HttpApiRequest request = new HttpApiRequest(apiUrl, getParams, null, null,
				new HttpApiRequest.RequestListener() {
					@Override
					public void onHttpApiException(HttpApiException e) {
						Log.e(LOG_TAG, "Exception while making set push request: " + e.toString());
					}

					@Override
					public void onComplete(String data) {
						if (data.equals("Push settings updated successfully")) {
							Log.i(LOG_TAG, "Completed set push request.");
							
							// Only mark as registered on the server while GCM still holds a registration ID.
							if (!GCMRegistrar.getRegistrationId(context).equals(""))
								GCMRegistrar.setRegisteredOnServer(context, true);
						} else {
							Log.e(LOG_TAG, "Set push request unsuccessful: " + data);

							// Clear the flag so that the next registration check registers with GCM again.
							GCMRegistrar.setRegisteredOnServer(context, false);
						}
					}
				});
		request.start();
	}
	
	/**
	 * This asynchronous method register a device for C2DM push notifications.
	 * 
	 * @param context
	 * 		Context
	 * @param credentials
	 * 		Credentials for the user
	 * @param enable
	 * 		Enable or disable push on this device
	 * @param registrationToken
	 * 		Token sent from Google APIs
	 */
	public static void registerC2DM(final Context context, final Credentials credentials, final boolean enable, final String registrationToken) {
		if (credentials == null || credentials.getUser() == null || credentials.getUser().getUsername() == null) {
			Log.e(LOG_TAG, "Attempted to handle push registration with null credentials, user or user name.");
			return;
		}
		if (credentials.getSdkAccountName() == null) {
			Log.e(LOG_TAG, "Attempted to handle push notifications for a generic SIP account.");
			return;
		}

		String apiUrl = getTngApiUrl(credentials.getSdkAccountName());

		Bundle getParams = new Bundle();
		getParams.putString("user", credentials.getUser().getUsername());
		getParams.putString("pass", credentials.getPassword());
		if (credentials.getSipDomain() != null)
			getParams.putString("realm", credentials.getSipDomain());
		else
			getParams.putString("apiuser", credentials.getSdkAccountName());
		getParams.putString("enabled", enable ? "1" : "0");
		getParams.putString("devicetoken", registrationToken);
		getParams.putString("config", String.format("com.zalralix.softphonesdk.%s.c2dm.prod", credentials.getSdkAccountName()));
		getParams.putString("deviceid", DeviceUtilities.getDeviceUniqueIdentifier(context));
		
		HttpApiRequest request = new HttpApiRequest(apiUrl, getParams, null, null,
				new HttpApiRequest.RequestListener() {
					@Override
					public void onHttpApiException(HttpApiException e) {
						Log.e(LOG_TAG, "Exception while making set push request: " + e.toString());
					}

					@Override
					public void onComplete(String data) {
						if (data.equals("Push settings updated successfully")) {
							Log.i(LOG_TAG, "Completed set push request.");
							
							// Store the registration ID that the server accepted, or none once push is off.
							C2DMessaging.setRegistrationId(context, enable ? registrationToken : "");
						} else
							Log.e(LOG_TAG, "Set push request unsuccessful: " + data);
					}
				});
		request.start();
	}
	
	private static String getTngApiUrl(String sdkAccountName) {
		String url = "https://api.vendor.example/sdk/user/setpush";
		if (sdkAccountName == null)
			return url;
		else if (sdkAccountName.equals("fuse-test"))
			return "https://api-fuse-test.vendor.example/sdk/user/setpush";
		else if (sdkAccountName.equals("fuse-stg"))
			return "https://api-fuse-stg.vendor.example/sdk/user/setpush";
		else if (sdkAccountName.equals("fuse-live"))
			return "https://api-fuse-live.vendor.example/sdk/user/setpush";
		else
			return url;
	}
	
}
