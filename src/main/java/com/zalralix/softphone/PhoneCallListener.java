/*
 * Callback interface for the events of one call. The listener is handed to PhoneManager.placeCall
 * or takeCall, or later to PhoneCall.setPhoneCallListener, which passes it on to the call's
 * communicator object.
 */
package com.zalralix.softphone;

public interface PhoneCallListener {

	/**
	 * Has a single value, so onFailed's reason string carries the detail of a failure.
	 */
	public enum CallErrorCode {
		GENERAL_FAILURE;
	}

	public enum CallEndReason {
		REMOTE_BUSY, REMOTE_UNAVAILABLE, REMOTE_REJECTED, REMOTE_HUNGUP, ANSWERED_ELSEWHERE;
	}

	public void onRemoteRinging();

	public void onAnswered();

	public void onRemoteEnded(CallEndReason reason);

	public void onFailed(CallErrorCode errorCode, String reason);

	public void onRemoteCameraMetadata(PhoneCall.CameraType type,
			PhoneCall.CameraOrientation orientation);

	public void onReceivingVideo(boolean receiving);

	public void onRemoteCallHoldStateChanged(boolean newState);

	public void onConferenceTransferStarted();

	public void onConferenceCallStarted();

	public void onTypeChanged(PhoneCall.Type type);

	public void onTypeChangeFailed();

	public void onTypeChangeRequested(PhoneCall.Type type);

	public void onConferenceStateChanged(User user);
}
