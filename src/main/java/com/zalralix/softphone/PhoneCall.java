package com.zalralix.softphone;

import android.util.Log;

import com.zalralix.softphone.internal.CommunicatorCall;
import com.zalralix.softphone.internal.NativeCommunicatorCall;
import com.zalralix.softphone.view.CameraPreview;
import com.zalralix.softphone.view.RemoteVideoView;

import java.util.Date;
import java.util.List;

/**
 * Downcall from the SDK in order to perform call based operations on the
 * instantiated call. Call information and control objects.
 * 
 */
public class PhoneCall {
	private static final String LOG_TAG = "PhoneCall";

	/**
	 * State of the call
	 * 
	 */
	public enum PhoneCallState {
		/**
		 * Call is connecting. SDK is speaking to the SIP server to establish a
		 * dialog
		 */
		CONNECTING,
		/**
		 * The call is ringing, call is incoming
		 */
		RINGING,
		/**
		 * The call is ringing, call is outgoing
		 */
		RINGING_REMOTE,
		/**
		 * The call is in progress
		 */
		IN_PROGRESS,
		/**
		 * The call has been terminated
		 */
		TERMINATED,
		/**
		 * The call has failed
		 */
		FAILED
	}

	/**
	 * The call is of the type ...
	 * 
	 */
	public enum Type {
		/**
		 * Voice only call
		 */
		VOICE,
		/**
		 * Video call
		 */
		VIDEO
	}

	/**
	 * Direction the call is headed
	 * 
	 */
	public enum CallDirection {
		/**
		 * Our side called the remote side
		 */
		OUTGOING,
		/**
		 * The remote side called us
		 */
		INCOMING
	}

	public enum CameraType {
		FRONT_FACING, REAR_FACING;
	}

	public enum CameraOrientation {
		LANDSCAPE_UP, PORTRAIT_LEFT, LANDSCAPE_DOWN, PORTRAIT_RIGHT, UNKNOWN;
	}

	/**
	 * Wraps one CommunicatorCall. Every method except getCallState dereferences it directly.
	 */
	private CommunicatorCall mCommunicatorCall;
	private List<User> mPeers;
	/**
	 * Cached copy of the last level set through setAudioCaptureVolume, starting at 1.0. It is not
	 * read back from the call.
	 */
	private double mAudioCaptureLevel = 1.0;
	private Date mCallStartTime;

	/**
	 * Is the speakerphone on
	 */
	private boolean mIsOnSpeakerphone = false;

	/**
	 * Instantiate a call object with the call synopsis information
	 */
	public PhoneCall(CommunicatorCall communicatorCall, List<User> peers) {
		mCommunicatorCall = communicatorCall;
		mPeers = peers;
	}

	/**
	 * @return The current state of the call
	 */
	public PhoneCallState getCallState() {
		// The only null guard here: it reports FAILED instead of throwing.
		if (mCommunicatorCall == null) {
			Log.e(LOG_TAG,
					"getCallState() : Communicator call is null, cannot obtain call state!");
			return PhoneCallState.FAILED;
		}

		return mCommunicatorCall.getPhoneCallState();
	}

	/**
	 * Answer the call
	 */
	public void accept() {
		mCommunicatorCall.accept();
	}

	public void setStartTime(Date startTime) {
		mCallStartTime = startTime;
	}

	public Date getStartTime() {
		return mCallStartTime;
	}

	/**
	 * End the call
	 */
	public void end() {
		Log.i(LOG_TAG, "end() called on call");
		mCommunicatorCall.end();
	}

	public void addUser(User participant) {
		mCommunicatorCall.addUser(participant);
	}

	/**
	 * Check if we're in a conference
	 * 
	 * @return true if call is a conference call, false otherwise
	 */
	public boolean isConference() {
		return mCommunicatorCall.isConference();
	}

	/**
	 * Raise the incoming audio playback volume
	 */
	public void volumeUp() {
		mCommunicatorCall.volumeUp();
	}

	/**
	 * Lower the incoming audio playback volume
	 */
	public void volumeDown() {
		mCommunicatorCall.volumeDown();
	}

	/**
	 * Mute yourself down to the remote side, they can no longer hear you
	 */
	public void muteOutboundAudio() {
		mCommunicatorCall.muteOutboundAudio();
	}

	/**
	 * Unmute yourself down to the remote side, they may now hear you
	 */
	public void unmuteOutboundAudio() {
		mCommunicatorCall.unmuteOutboundAudio();
	}

	/**
	 * @return True if the speakerphone is on
	 */
	public boolean isSpeakerphoneOn() {
		return mIsOnSpeakerphone;
	}

	/**
	 * Get the level of the microphone
	 */
	public double getAudioCaptureLevel() {
		return mAudioCaptureLevel;
	}

	public void setPhoneCallListener(PhoneCallListener phoneCallListener) {
		Log.i(LOG_TAG, "Set a new PhoneCallListener.");
		mCommunicatorCall.setListener(phoneCallListener);
	}

	/**
	 * Mute the audio coming in from the remote side
	 */
	public void muteInboundAudio() {
		mCommunicatorCall.muteInboundAudio();
	}

	/**
	 * Unmute the audio coming in from the remote side
	 */
	public void unmuteInboundAudio() {
		mCommunicatorCall.unmuteInboundAudio();
	}

	/**
	 * Mute the remote side from being able to see you
	 */
	public void muteOutboundVideo() {
		mCommunicatorCall.muteOutboundVideo();
	}

	/**
	 * Unmute the remote side from being able to see you
	 */
	public void unmuteOutboundVideo() {
		mCommunicatorCall.unmuteOutboundVideo();
	}

	/**
	 * Set the call in a suspended or held state
	 * 
	 * @param onHold
	 *            , set held or not
	 */
	public void setCallHeld(boolean onHold) {
		mCommunicatorCall.setCallHeld(onHold);
	}

	public boolean getCallHeld() {
		return mCommunicatorCall.getCallHeld();
	}

	public String getCallIdentifier() {
		return mCommunicatorCall.getCallIdentifier();
	}

	public byte[] getUserData() {
		return mCommunicatorCall.getUserData();
	}

	public double getCallQuality() {
		return mCommunicatorCall.getCallQuality();
	}

	public Type getType() {
		// Any native type other than VOICE or VIDEO maps to null.
		switch (mCommunicatorCall.getCallType()) {
		case VOICE:
			return Type.VOICE;
		case VIDEO:
			return Type.VIDEO;
		default:
			return null;
		}
	}

	/**
	 * Change the type of the call
	 * 
	 * @param type
	 *            - the type to change to
	 */
	public void changeCallType(Type type) {
		// A null type throws NullPointerException from the switch.
		switch (type) {
		case VIDEO:
			mCommunicatorCall
					.changeCallType(NativeCommunicatorCall.CallType.VIDEO);
			break;
		case VOICE:
			mCommunicatorCall
					.changeCallType(NativeCommunicatorCall.CallType.VOICE);
			break;
		}
	}

	/**
	 * Accept the call type change requested by the remote side
	 */
	public void acceptCallTypeChange() {
		mCommunicatorCall.acceptCallTypeChange();
	}

	/**
	 * Reject the call type change requested by the remote side
	 */
	public void rejectCallTypeChange() {
		mCommunicatorCall.rejectCallTypeChange();
	}

	/**
	 * Get who we have talked to on this call.
	 * 
	 * @return all the parties involved
	 */
	public List<User> getPeers() {
		// The same list passed to the constructor, so changes on either side are visible to both.
		return mPeers;
	}

	/**
	 * Adds a view to the SDK where it renders the remote video stream
	 * 
	 * @param remoteVideoView
	 *            View to render the remote video in
	 */
	public void setRemoteVideoView(RemoteVideoView remoteVideoView) {
		mCommunicatorCall.setRemoteVideoView(remoteVideoView);
	}

	/**
	 * Add in a preview to the SDK where it renders the local video stream
	 * 
	 * @param preview
	 *            Preview to render the local video in
	 */
	public void setCameraPreview(CameraPreview preview) {
		mCommunicatorCall.setCameraPreview(preview);
	}

	public void setAudioCaptureVolume(double level) {
		mAudioCaptureLevel = level;
		mCommunicatorCall.setAudioCaptureVolume(level);
	}

	/**
	 * Unlike capture volume, the playback level is not cached.
	 */
	public void setAudioPlaybackVolume(double level) {
		mCommunicatorCall.setAudioPlaybackVolume(level);
	}

	public void setSpeakerPhone(boolean on) {
		// The audio path is told to change only after speaker mode is set. The flag is recorded
		// last, so an exception leaves it unchanged.
		mCommunicatorCall.setSpeakerPhone(on);
		mCommunicatorCall.audioPathChanged();

		mIsOnSpeakerphone = on;
	}

	public void setDeviceOrientation(CameraOrientation orientation) {
		// One-to-one mapping onto the native orientation values; null throws NullPointerException.
		switch (orientation) {
		case LANDSCAPE_DOWN:
			mCommunicatorCall
					.setDeviceOrientation(NativeCommunicatorCall.DeviceOrientation.ORI_LANDSCAPE_DOWN);
			break;
		case PORTRAIT_LEFT:
			mCommunicatorCall
					.setDeviceOrientation(NativeCommunicatorCall.DeviceOrientation.ORI_PORTRAIT_LEFT);
			break;
		case LANDSCAPE_UP:
			mCommunicatorCall
					.setDeviceOrientation(NativeCommunicatorCall.DeviceOrientation.ORI_LANDSCAPE_UP);
			break;
		case PORTRAIT_RIGHT:
			mCommunicatorCall
					.setDeviceOrientation(NativeCommunicatorCall.DeviceOrientation.ORI_PORTRAIT_RIGHT);
			break;
		case UNKNOWN:
			mCommunicatorCall
					.setDeviceOrientation(NativeCommunicatorCall.DeviceOrientation.ORI_UNKNOWN);
			break;
		}
	}

	public void sendDtmf(char digit) {
		mCommunicatorCall.sendDtmf(digit);
	}
}
