/*
 * Receives a finished call's raw log bytes together with their identifying fields.
 */
package com.zalralix.softphone.internal;

public interface InternalPhoneCallLogListener {
    public void onCallLogsGenerated(byte[] callStatistics, String logSchema, String callId, String userAgent);
}
