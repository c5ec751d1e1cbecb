/*
 * Wraps one native call handle and forwards each public operation to a static native method on
 * NativeCommunicator, passing the handle and, for media playback and sample-rate queries, the
 * communicator's own handle too. A reference count guards the handle: the object starts owning one
 * reference, which delete() gives up, and every forwarding method holds an extra reference for the
 * length of its native call. The native call is freed through Call_deleteCall only when the count
 * reaches zero, so a delete() that races with a running method defers the free until that method
 * finishes. Once the call is released, or the communicator's handle is zero, methods log an error
 * and return a fixed default instead of touching native code. Subclasses receive call events
 * through the abstract hooks at the end.
 */
package com.zalralix.softphone.internal;

import android.util.Log;

import com.zalralix.softphone.User;

abstract public class NativeCommunicatorCall
{
	public enum Direction
	{
		INCOMING,
		OUTGOING
	};
	
	/**
	 * The ordinal of a CallType is exchanged with native code in both directions, so reordering or
	 * inserting constants changes which type native code sees.
	 */
	public enum CallType
	{
		VOICE,
		VIDEO,
		UNKNOWN
	};
	
	public enum CameraType
	{
		CAM_FRONT,
		CAM_REAR
	};
	
	/**
	 * Passed to native code by ordinal, from ORI_UNKNOWN = 0 to ORI_PORTRAIT_RIGHT = 4, so the
	 * order of these constants must be kept.
	 */
	public enum DeviceOrientation
	{
		ORI_UNKNOWN,
		ORI_LANDSCAPE_UP,
		ORI_PORTRAIT_LEFT,
		ORI_LANDSCAPE_DOWN,
		ORI_PORTRAIT_RIGHT
	};
	
	public enum UserConfState
	{
		USER_CONFSTATE_UNDEFINED,
		USER_CONFSTATE_CONNECTED,
		USER_CONFSTATE_DIALLING_OUT,
		USER_CONFSTATE_DISCONNECTED
	};
	
	public enum CallTerminatedReason
	{
		CALLTERMINATED_UNDEFINED,
		CALLTERMINATED_ERROR,
		CALLTERMINATED_TIMEOUT,
		CALLTERMINATED_REPLACED,
		CALLTERMINATED_LOCALBYE,
		CALLTERMINATED_REMOTEBYE,
		CALLTERMINATED_LOCALCANCEL,
		CALLTERMINATED_REMOTECANCEL,
		CALLTERMINATED_REJECTED,
		CALLTERMINATED_REFERRED,
		CALLTERMINATED_ACKNOTRECEIVED,
		CALLTERMINATED_REMOTEBUSY,		
		CALLTERMINATED_REMOTEREJECTED,
		CALLTERMINATED_UNAVAILABLE,
		CALLTERMINATED_ANSWEREDELSEWHERE,
		CALLTERMINATED_ICEFAIL,
		CALLTERMINATED_CONFERENCETRANSFER,
	};

	/**
	 * Sent to native code as its ordinal, REJECT = 0 and BUSY = 1, so the order of these constants
	 * must be kept.
	 */
	public enum CallEndReason
	{
		REJECT,
		BUSY,
	};
	
	/**
	 * Native call handle; zero means released. It is set to zero only in decrementReferenceCount,
	 * after Call_deleteCall has run.
	 */
	private long communicatorCall;
	
	private final NativeCommunicator mCommunicator;
	
	/**
	 * Starts at one for the object's own reference, which delete() releases; each forwarding
	 * method adds one while it runs. Once it reaches zero it never rises again.
	 */
	private int referenceCount = 1;

	/** Set by the first delete(), the only one that releases this object's own reference. */
	private boolean deleted;

	/**
	 * Refuses a new reference once the count has reached zero, the call handle is zero, or the
	 * communicator's handle is zero. Being synchronized with decrementReferenceCount, the check
	 * and the increment cannot interleave with the final release. Example: delete() with nothing
	 * running takes the count from 1 to 0 and zeroes the handle, so a later sendRinging logs this
	 * error and returns without a native call.
	 */
	private synchronized boolean incrementReferenceCount()
	{
		if (referenceCount != 0 && communicatorCall != 0 && mCommunicator.communicator != 0)
		{			
			referenceCount++;
			return true;
		}
		else
		{
			Log.e("communicatorjni", "Attempted to call a method on terminated call.");
			return false;
		}
	}
	
	/**
	 * The greater-than-zero guard keeps the count from going negative. Zeroing the handle after
	 * the free means the native call is deleted at most once and any later increment fails.
	 */
	private synchronized void decrementReferenceCount()
	{
		if (referenceCount > 0)
		{
			referenceCount--;
			
			if (referenceCount == 0)
			{
				if (communicatorCall != 0)
				{
					NativeCommunicator.Call_deleteCall(communicatorCall);
					communicatorCall = 0;
				}
			}
		}
	}
	
	/**
	 * The object takes ownership of the handle here; it is released through delete() and the
	 * reference count, not by the caller.
	 */
	public NativeCommunicatorCall(NativeCommunicator comm, long communicatorCall)
	{
		mCommunicator = comm;
		this.communicatorCall = communicatorCall;
	}

	/**
	 * The map entry is keyed by the handle, so it must be removed before the decrement, which may
	 * zero communicatorCall. In the other order, remove(0) would leave the entry behind. Only the
	 * first delete() releases this object's own reference, so a second one cannot free the call
	 * under a method that is still running.
	 */
	public void delete()
	{
		// The flag is checked and set under the same lock, so two concurrent delete() calls cannot
		// both go on to drop the reference.
		synchronized (this) {
			if (deleted)
				return;
			deleted = true;
		}
		// Locks on the shared map itself, so any other code that changes calls must take the same
		// lock.
		synchronized (mCommunicator.calls) {
			mCommunicator.calls.remove(communicatorCall);
		}

		decrementReferenceCount();
	}
	
	public void sendRinging()
	{
		Log.i("communicatorjni", "sendRinging");
		
		// Holding a reference across the native call stops a concurrent delete() from freeing the
		// handle mid-call; the finally releases it even if native code throws. Every method below
		// follows this pattern.
		if (!incrementReferenceCount())
			return;
		try {		
			NativeCommunicator.Call_sendRinging(communicatorCall);
		} finally {
			decrementReferenceCount();
		}
	}
	
	public void rejectCall(CallEndReason reason)
	{
		Log.i("communicatorjni", "rejectCall");
		
		if (!incrementReferenceCount()){
			return;
		}
		try {
			NativeCommunicator.Call_rejectCall(communicatorCall, reason.ordinal());
		}
		finally {
			decrementReferenceCount();
		}
	}
	
	public void acceptCall()
	{
		Log.i("communicatorjni", "acceptCall");
		
		if (!incrementReferenceCount()){
			return;
		}
		try {
			NativeCommunicator.Call_acceptCall(communicatorCall);
		}
		finally {
			decrementReferenceCount();
		}
	}
	
	public void terminateCall()
	{
		Log.i("communicatorjni", "terminateCall");
		
		if (!incrementReferenceCount()){
			return;
		}
		try {
			NativeCommunicator.Call_terminateCall(communicatorCall);
		}
		finally {
			decrementReferenceCount();
		}
	}
	
	public void addUserToCall(User user)
	{
		Log.i("communicatorjni", "addUserToCall");
		
		if (!incrementReferenceCount()){
			return;
		}
		try {
			
			// A null name is sent as an empty string so native code always receives a string; the
			// AOR is passed unchanged.
			String displayName = user.getName();
			if (null == displayName) {
				displayName = "";
			}
			
			NativeCommunicator.Call_addUser(communicatorCall, user.getEffectiveAor(), displayName);
		}
		finally {
			decrementReferenceCount();
		}
	}
	
	public void sendOutgoingVideo(boolean enabled)
	{
		Log.i("communicatorjni", "sendOutgoingVideo");
		
		if (!incrementReferenceCount()){
			return;
		}
		try {
			NativeCommunicator.Call_sendOutgoingVideo(communicatorCall, enabled);
		}
		finally {
			decrementReferenceCount();
		}
	}
	
	public void sendOutgoingAudio(boolean enabled)
	{
		Log.i("communicatorjni", "sendOutgoingAudio");
		
		if (!incrementReferenceCount()){
			return;
		}
		try {
			NativeCommunicator.Call_sendOutgoingAudio(communicatorCall, enabled);
		}
		finally {
			decrementReferenceCount();
		}
	}
	
	public void playIncomingVideo()
	{
		Log.i("communicatorjni", "playIncomingVideo");
		
		if (!incrementReferenceCount()){
			return;
		}
		try {
			// Unlike the signalling methods, media playback passes the communicator's handle
			// alongside the call handle.
			NativeCommunicator.Call_playIncomingVideo(mCommunicator.communicator, communicatorCall);
		}
		finally {
			decrementReferenceCount();
		}
	}
	
	public void stopIncomingVideo()
	{
		Log.i("communicatorjni", "stopIncomingVideo");
		
		if (!incrementReferenceCount()){
			return;
		}
		try {
			NativeCommunicator.Call_stopIncomingVideo(mCommunicator.communicator, communicatorCall);
		}
		finally {
			decrementReferenceCount();
		}
	}
		
	public void playIncomingAudio(int sampleRate, boolean openSl)
	{
		Log.i("communicatorjni", "playIncomingAudio");
		
		if (!incrementReferenceCount()){
			return;
		}
		try {
			// The sample rate and openSl flag are forwarded unchanged; no range check is made
			// here.
			NativeCommunicator.Call_playIncomingAudio(mCommunicator.communicator, communicatorCall, sampleRate, openSl);
		}
		finally {
			decrementReferenceCount();
		}
	}
			
	public void stopIncomingAudio()
	{
		Log.i("communicatorjni", "stopIncomingAudio");
		
		if (!incrementReferenceCount()){
			return;
		}	
		try {
			NativeCommunicator.Call_stopIncomingAudio(mCommunicator.communicator, communicatorCall);
		}
		finally {
			decrementReferenceCount();
		}
	}
	
	public void sendDtmf(char dtmf)
	{
		Log.i("communicatorjni", "sendDtmf");
		
		if (!incrementReferenceCount()){
			return;
		}
		try {
			NativeCommunicator.Call_sendDtmf(communicatorCall, dtmf);
		}
		finally {
			decrementReferenceCount();
		}
	}
	
	public String getFromURI()
	{
		Log.i("communicatorjni", "getFromURI");
		
		if (!incrementReferenceCount()){
			// An unusable call yields an empty string, which callers cannot tell apart from a
			// genuinely empty URI.
			return "";
		}
		try {
			return NativeCommunicator.Call_getFromURI(communicatorCall);
		}
		finally {
			decrementReferenceCount();
		}
	}
	
	public String getCallIdentifier()
	{
		Log.i("communicatorjni", "getCallIdentifier");
		
		if (!incrementReferenceCount()){
			return "";
		}
		try {
			return NativeCommunicator.Call_getCallIdentifier(communicatorCall);
		}
		finally {
			decrementReferenceCount();
		}
	}
	
	public byte[] getUserData()
	{
		Log.i("communicatorjni", "getUserData");
		
		if (!incrementReferenceCount()){
			// Here the fallback is null rather than an empty array, so callers must check for it.
			return null;
		}
		try {
			return NativeCommunicator.Call_getUserData(communicatorCall);
		}
		finally {
			decrementReferenceCount();
		}
	}
	
	public double getCallQuality()
	{
		Log.i("communicatorjni", "getCallQuality");
		
		if (!incrementReferenceCount()){
			// Zero is the fallback when the call can no longer be used.
			return 0;
		}
		try {
			return NativeCommunicator.Call_getCallQuality(communicatorCall);
		}
		finally {
			decrementReferenceCount();
		}
	}
	
	public boolean isConference()
	{
		Log.i("communicatorjni", "isConference");
		
		if (!incrementReferenceCount()){
			return false;
		}
		try {
			return NativeCommunicator.Call_isConference(communicatorCall);
		}
		finally {
			decrementReferenceCount();
		}
	}
	
	public String getFromUser()
	{
		Log.i("communicatorjni", "getFromUser");
		
		if (!incrementReferenceCount()){
			return "";
		}
		try {
			return NativeCommunicator.Call_getFromUser(communicatorCall);
		}
		finally {
			decrementReferenceCount();
		}
	}
	
	public String getFromDisplayName()
	{
		Log.i("communicatorjni", "getFromDisplayName");
		
		if (!incrementReferenceCount()){
			return "";
		}
		try {
			return NativeCommunicator.Call_getFromDisplayName(communicatorCall);
		}
		finally {
			decrementReferenceCount();
		}
	}
	
	public CallType getCallType()
	{
		Log.i("communicatorjni", "getCallType");
		
		if (!incrementReferenceCount()){
			return CallType.UNKNOWN;
		}
		try{
			// The native int indexes CallType.values(): 0 gives VOICE, 1 VIDEO, 2 UNKNOWN. Any
			// other value throws ArrayIndexOutOfBoundsException, and the finally still releases
			// the reference.
			return CallType.values()[NativeCommunicator.Call_getCallType(communicatorCall)];
		}
		finally{
			decrementReferenceCount();
		}		
	}
	
	public int getAudioSampleRate()
	{
		Log.i("communicatorjni", "getAudioSampleRate");
		
		if (!incrementReferenceCount()){
			// Zero is returned when the call or the communicator has been released.
			return 0;
		}
		try{
			return NativeCommunicator.Call_getAudioSampleRate(mCommunicator.communicator, communicatorCall);
		}
		finally{
			decrementReferenceCount();
		}
	}
	
	public void audioPathChanged()
	{
		Log.i("communicatorjni", "audioPathChanged");
		
		if (!incrementReferenceCount()){
			return;
		}
		try{
			NativeCommunicator.Call_audioPathChanged(communicatorCall);
		}
		finally{
			decrementReferenceCount();
		}	
	}
	
	public void setAudioCaptureVolume(double vol)
	{
		Log.i("communicatorjni", "setAudioCaptureVolume");
		
		if (!incrementReferenceCount()) {
			return;
		}
		try {
			NativeCommunicator.Call_setAudioCaptureVolume(communicatorCall, vol);
		} finally {
			decrementReferenceCount();
		}
	}
	
	public void setAudioPlaybackVolume(double vol)
	{
		Log.i("communicatorjni", "setAudioPlaybackVolume");
		
		if (!incrementReferenceCount()) {
			return;
		}
		try {
			NativeCommunicator.Call_setAudioPlaybackVolume(communicatorCall, vol);
		} finally {
			decrementReferenceCount();
		}
	}
	
	public void setDeviceOrientation(DeviceOrientation orientation)
	{
		// Logs the communicator, handle and count as read before taking a reference, to trace
		// calls made after release.
		Log.i("communicatorjni", "setDeviceOrientation " + mCommunicator + " " + communicatorCall + " " + referenceCount);

		if (!incrementReferenceCount()) {
			return;
		}
		try {
			NativeCommunicator.Call_setDeviceOrientation(communicatorCall, orientation.ordinal());
		} finally {
			decrementReferenceCount();
		}
	}

	public void muteOutboundAudio()
	{
		Log.i("communicatorjni", "muteOutboundAudio");
		
		if (!incrementReferenceCount()) {
			return;
		}
		try {
			NativeCommunicator.Call_muteOutboundAudio(communicatorCall);
		} finally {
			decrementReferenceCount();
		}
	}
	
	public void unmuteOutboundAudio()
	{
		Log.i("communicatorjni", "unmuteOutboundAudio");

		if (!incrementReferenceCount()) {
			return;
		}
		try {
			NativeCommunicator.Call_unmuteOutboundAudio(communicatorCall);
		} finally {
			decrementReferenceCount();
		}
	}
	
	public void muteInboundAudio()
	{
		Log.i("communicatorjni", "muteInboundAudio");
		
		if (!incrementReferenceCount())
			return;
		try
		{
			NativeCommunicator.Call_muteInboundAudio(communicatorCall);
		} finally {
			decrementReferenceCount();
		}
	}
	
	public void unmuteInboundAudio()
	{
		Log.i("communicatorjni", "unmuteInboundAudio");
		
		if (!incrementReferenceCount())
			return;
		try
		{
			NativeCommunicator.Call_unmuteInboundAudio(communicatorCall);
		} finally {
			decrementReferenceCount();
		}
	}
	
	public void muteOutboundVideo()
	{
		Log.i("communicatorjni", "muteOutboundVideo");
		
		if (!incrementReferenceCount())
			return;
		try
		{
			NativeCommunicator.Call_muteOutboundVideo(communicatorCall);
		} finally {
			decrementReferenceCount();
		}
	}
	
	public void unmuteOutboundVideo()
	{
		Log.i("communicatorjni", "unmuteOutboundVideo");
		
		if (!incrementReferenceCount())
			return;
		
		try
		{
			NativeCommunicator.Call_unmuteOutboundVideo(communicatorCall);
		} finally {
			decrementReferenceCount();
		}
	}

	public void setCallHeld(boolean value)
	{
		Log.i("communicatorjni", "setCallHeld " + value);

		if (!incrementReferenceCount())
			return;

		try
		{
			// Sends the requested hold state; getCallHeld reads the state back from native code.
			NativeCommunicator.Call_setCallHeld(communicatorCall, value);
		} finally {
			decrementReferenceCount();
		}
	}

	public boolean getCallHeld()
	{
		Log.i("communicatorjni", "getCallHeld");

		if (!incrementReferenceCount())
			return false;

		try
		{
			return NativeCommunicator.Call_getCallHeld(communicatorCall);
		} finally {
			decrementReferenceCount();
		}
	}

	public void changeCallType(CallType newCallType)
	{
		Log.i("communicatorjni", "changeCallType " + newCallType);

		if (!incrementReferenceCount())
			return;

		try
		{
			// The type is sent as its ordinal, so UNKNOWN (2) can be passed as well as VOICE or
			// VIDEO.
			NativeCommunicator.Call_changeCallType(communicatorCall, newCallType.ordinal());
		} finally {
			decrementReferenceCount();
		}
	}

	public void acceptCallTypeChange()
	{
		Log.i("communicatorjni", "acceptCallTypeChange");

		if (!incrementReferenceCount())
			return;

		try
		{
			NativeCommunicator.Call_acceptCallTypeChange(communicatorCall);
		} finally {
			decrementReferenceCount();
		}
	}

	public void rejectCallTypeChange()
	{
		Log.i("communicatorjni", "rejectCallTypeChange");

		if (!incrementReferenceCount())
			return;

		try
		{
			NativeCommunicator.Call_rejectCallTypeChange(communicatorCall);
		} finally {
			decrementReferenceCount();
		}
	}

	/**
	 * Subclasses supply addUser and the event hooks that follow; this class declares them but
	 * calls none of them itself.
	 */
	abstract protected void addUser(User user);

	abstract protected void onCallTerminated(CallTerminatedReason reason);	
	abstract protected void onCallPlaced();
	abstract protected void onRemoteRinging();
	abstract protected void onCallAnswered();
	abstract protected void onRemoteAudioLevel(int level);
	abstract protected void onRemoteCameraMetadata(CameraType cameraType, DeviceOrientation orientation);
	abstract protected void onCallLogsGenerated(byte[] logs, String logSchema, String callId, String userAgent);
	abstract protected void onSendVideoResolution(int width, int height);
	abstract protected void onConferenceTransferStarted();
	abstract protected void onConferenceCallStarted();
	abstract protected void onConfStateUpdated(User user);
	abstract protected void onCallTypeChangeRequested(CallType callType);
	abstract protected void onCallTypeChanged(CallType callType);
	abstract protected void onCallTypeChangeFailed();
	abstract protected void onReceivingVideo(boolean start);
	abstract protected void onRemoteCallHoldStateChanged(boolean status);
	abstract protected void kill();
}
