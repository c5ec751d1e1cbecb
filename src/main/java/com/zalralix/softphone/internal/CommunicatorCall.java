/*
 * Wraps one native call handle in a state machine that decides which native actions are allowed
 * and what the app's listener hears. Actions from the app check the current state, call into the
 * native superclass and move the state forward. Native callbacks do the same in the other
 * direction and forward results to the listener. Every path that ends a live call first tells the
 * shared Communicator through callTerminated, and an answer is reported through callAnswered.
 * Video, speaker, volume and log requests are passed on to the Communicator or the native layer
 * unchanged.
 */
package com.zalralix.softphone.internal;

import android.util.Log;

import com.zalralix.softphone.PhoneCall;
import com.zalralix.softphone.PhoneCallListener;
import com.zalralix.softphone.User;
import com.zalralix.softphone.view.CameraPreview;
import com.zalralix.softphone.view.RemoteVideoView;

/**
 * The call state starts at START in the constructor and changes only through setState, so every
 * transition is visible in the switches below.
 */
public class CommunicatorCall extends NativeCommunicatorCall {
    private static final String LOG_TAG = "CommunicatorCall";

    /**
     * Finer than the public PhoneCall state set; getPhoneCallState folds several of these values
     * together.
     */
    enum State {
        START,          // unstarted, initial state
        CONNECTING,     // outgoing call in connecting
        RINGING,        // incoming call ringing
        RINGING_REMOTE, // remote party is ringing
        IN_PROGRESS,    // either direction in progress call
        TERMINATING,    // either local or remote terminating
        TERMINATED,     // terminated normally
        FAILED
    }

    private Communicator mCommunicator;
    private PhoneCallListener mListener;
    /**
     * Read by each action and callback to decide whether it applies; a call in the wrong state is
     * logged and left unchanged.
     */
    private State mState;
    /**
     * Software playback gain kept between 0.0 and 1.0. It starts at full volume and moves in steps
     * of 0.1.
     */
    private double mPlaybackVolume = 1.0;

    public void setListener(PhoneCallListener listener) {
        this.mListener = listener;
    }

    public PhoneCallListener getListener() {
        return this.mListener;
    }

    public PhoneCall.PhoneCallState getPhoneCallState() {
        // START reports CONNECTING because a call that has not been placed yet is shown as
        // connecting. TERMINATING reports TERMINATED because a locally ended call already looks
        // finished to the app.
        switch (mState) {
            case START:
            case CONNECTING:
                return PhoneCall.PhoneCallState.CONNECTING;
            case RINGING:
                return PhoneCall.PhoneCallState.RINGING;
            case RINGING_REMOTE:
                return PhoneCall.PhoneCallState.RINGING_REMOTE;
            case IN_PROGRESS:
                return PhoneCall.PhoneCallState.IN_PROGRESS;
            case TERMINATING:
            case TERMINATED:
                return PhoneCall.PhoneCallState.TERMINATED;
            case FAILED:
                return PhoneCall.PhoneCallState.FAILED;
            default:
                Log.e(LOG_TAG, "Current state is " + mState.name() + " which doesn't map to PhoneCallState!");
                return PhoneCall.PhoneCallState.FAILED;
        }
    }

    private void setState(State state) {
        mState = state;
    }

    /**
     * Accept an incoming call.  Once the call is accepted it is an in progress call.
     */
    public void accept() {
        // Only a ringing incoming call can be accepted. The state moves to IN_PROGRESS straight
        // after the native accept, without waiting for onCallAnswered.
        switch (mState) {
            case START:
            case CONNECTING:
            case RINGING_REMOTE:
            case IN_PROGRESS:
            case TERMINATING:
            case TERMINATED:
            case FAILED:
                Log.w(LOG_TAG, "accept() whilst in state " + mState.name());
                break;
            case RINGING:
                super.acceptCall();
                setState(State.IN_PROGRESS);
                break;
            default:
                break;
        }
    }

    /**
     * Reject an incoming call or end an in progress or placed call.
     */
    public void end() {
        // The Communicator is told before the native teardown. TERMINATING is set before the
        // native call, so the later onCallTerminated callback only completes the state and does
        // not report to the listener a second time.
        switch (mState) {
            case START:
            case CONNECTING:
            case RINGING_REMOTE:
            case IN_PROGRESS:
                mCommunicator.callTerminated(this);
                setState(State.TERMINATING);
                super.terminateCall();
                break;
            // An incoming call that was never accepted is rejected with REJECT instead of being
            // terminated.
            case RINGING:
                mCommunicator.callTerminated(this);
                setState(State.TERMINATING);
                super.rejectCall(CallEndReason.REJECT);
                break;
            // Ending a call that is already ending or over is a logged no-op.
            case TERMINATING:
            case TERMINATED:
            case FAILED:
                Log.w(LOG_TAG, "end() whilst in state " + mState.name());
                break;
            default:
                break;
        }
    }

    public void volumeUp() {
        // TODO: poor man's method of software volume control
        mPlaybackVolume = Math.min(mPlaybackVolume + 0.1, 1.0);
        // Example: from 0.95 the step gives 1.05, which min clamps to 1.0 before it reaches the
        // native layer.
        setAudioPlaybackVolume(mPlaybackVolume);
    }

    public void volumeDown() {
        // TODO: poor man's method of software volume control
        mPlaybackVolume = Math.max(mPlaybackVolume - 0.1, 0.0);
        // The max stops the gain from going below 0.0, so pressing again at silence leaves it at
        // 0.0.
        setAudioPlaybackVolume(mPlaybackVolume);
    }

    /**
     * The handle goes to the native superclass. The same Communicator is kept here for lifecycle,
     * video and log calls.
     */
    public CommunicatorCall(Communicator communicator, long phoneCallHandle) {
        super(communicator, phoneCallHandle);
        mCommunicator = communicator;
        mState = State.START;
    }


    /* Override methods of NativeCommunicatorCall */

    @Override
    public void kill() {
        // Does the same teardown as end(), except that a call still in START is logged and not
        // terminated.
        switch (mState) {
            case START:
            case TERMINATING:
            case TERMINATED:
            case FAILED:
                Log.w(LOG_TAG, "kill() whilst in state " + mState.name());
                break;
            case CONNECTING:
            case RINGING_REMOTE:
            case IN_PROGRESS:
                mCommunicator.callTerminated(this);
                setState(State.TERMINATING);
                super.terminateCall();
                break;
            case RINGING:
                mCommunicator.callTerminated(this);
                setState(State.TERMINATING);
                super.rejectCall(CallEndReason.REJECT);
                break;
            default:
                break;
        }
        // Runs after the switch whatever the state was, so the listener hears of a general failure
        // even when the call had already ended.
        if (mListener != null) {
            mListener.onFailed(PhoneCallListener.CallErrorCode.GENERAL_FAILURE, "Call ended");
        }
    }

    @Override
    public void addUser(User user) {
        // Users can only be added to a call in progress. Every other state is logged and ignored.
        switch (mState) {
            case IN_PROGRESS:
                addUserToCall(user);
                break;
            case START:
            case CONNECTING:
            case RINGING:
            case RINGING_REMOTE:
                Log.w(LOG_TAG, "addUser() whilst in state " + mState.name());
                break;
            case TERMINATING:
            case TERMINATED:
            case FAILED:
                Log.w(LOG_TAG, "addUser() whilst in state " + mState.name());
                break;
            default:
                break;
        }
    }

    @Override
    protected void onCallTerminated(CallTerminatedReason reason) {
        Log.i(LOG_TAG, "onCallTerminated()");
        // A call ended from outside while still live notifies the Communicator and maps the native
        // reason to a listener callback. A call in TERMINATING was ended locally, so only its
        // state is completed.
        switch (mState) {
            case START:
            case CONNECTING:
            case RINGING:
            case RINGING_REMOTE:
            case IN_PROGRESS:
                mCommunicator.callTerminated(this);
                setState(State.TERMINATED);
                // Remote-side reasons become onRemoteEnded with a matching reason, and every other
                // listed reason becomes a general failure. For example, CALLTERMINATED_REMOTEBUSY
                // gives REMOTE_BUSY, while CALLTERMINATED_TIMEOUT gives onFailed with
                // GENERAL_FAILURE.
                switch (reason) {
                    case CALLTERMINATED_ANSWEREDELSEWHERE:
                        if (mListener != null) {
                            mListener.onRemoteEnded(PhoneCallListener.CallEndReason.ANSWERED_ELSEWHERE);
                        }
                        break;
                    case CALLTERMINATED_REMOTECANCEL:
                    case CALLTERMINATED_REMOTEBYE:
                        if (mListener != null) {
                            mListener.onRemoteEnded(PhoneCallListener.CallEndReason.REMOTE_HUNGUP);
                        }
                        break;
                    case CALLTERMINATED_REMOTEBUSY:
                        if (mListener != null) {
                            mListener.onRemoteEnded(PhoneCallListener.CallEndReason.REMOTE_BUSY);
                        }
                        break;
                    case CALLTERMINATED_REMOTEREJECTED:
                        if (mListener != null) {
                            mListener.onRemoteEnded(PhoneCallListener.CallEndReason.REMOTE_REJECTED);
                        }
                        break;
                    case CALLTERMINATED_UNAVAILABLE:
                        if (mListener != null) {
                            mListener.onRemoteEnded(PhoneCallListener.CallEndReason.REMOTE_UNAVAILABLE);
                        }
                        break;
                    case CALLTERMINATED_UNDEFINED:
                    case CALLTERMINATED_ERROR:
                    case CALLTERMINATED_TIMEOUT:
                    case CALLTERMINATED_ACKNOTRECEIVED:
                    case CALLTERMINATED_REPLACED:
                    case CALLTERMINATED_LOCALCANCEL:
                    case CALLTERMINATED_REJECTED:
                    case CALLTERMINATED_REFERRED:
                    case CALLTERMINATED_LOCALBYE:
                    case CALLTERMINATED_ICEFAIL:
                    case CALLTERMINATED_CONFERENCETRANSFER:
                        if (mListener != null) {
                            mListener.onFailed(PhoneCallListener.CallErrorCode.GENERAL_FAILURE, "Call failed");
                        }
                        break;
                    default:
                        break;
                }
                break;
            // Set by end() or kill(), which have already told the Communicator, so it is not told
            // again here.
            case TERMINATING:
                setState(State.TERMINATED);
                break;
            case TERMINATED:
            case FAILED:
                Log.w(LOG_TAG, "onCallTerminated whilst in state " + mState.name());
                break;
            default:
                break;
        }
    }

    @Override
    protected void onCallPlaced() {
        // This is the only place that sets CONNECTING, and onRemoteRinging needs that state for an
        // outgoing call.
        switch (mState) {
            case START:
                setState(State.CONNECTING);
                break;
            case CONNECTING:
            case RINGING:
            case RINGING_REMOTE:
            case IN_PROGRESS:
            case TERMINATING:
            case TERMINATED:
            case FAILED:
                Log.w(LOG_TAG, "onCallPlaced() whilst in state " + mState.name());
                break;
            default:
                break;
        }
    }

    @Override
    public void sendRinging() {
        // Only a fresh START call can signal ringing. That makes it an incoming RINGING call,
        // which accept() or end() can then handle.
        switch (mState) {
            case START:
                super.sendRinging();
                setState(State.RINGING);
                break;
            case CONNECTING:
            case RINGING:
            case RINGING_REMOTE:
            case IN_PROGRESS:
            case TERMINATING:
            case TERMINATED:
            case FAILED:
                Log.w(LOG_TAG, "sendRinging() whilst in state " + mState.name());
                break;
            default:
                break;
        }
    }

    @Override
    protected void onRemoteRinging() {
        // Only a placed outgoing call in CONNECTING moves to RINGING_REMOTE and tells the
        // listener. A repeat ringing event is logged.
        switch (mState) {
            case CONNECTING:
                setState(State.RINGING_REMOTE);
                if (mListener != null) mListener.onRemoteRinging();
                break;
            case START:
            case RINGING:
            case RINGING_REMOTE:
            case IN_PROGRESS:
            case TERMINATING:
            case TERMINATED:
            case FAILED:
                Log.w(LOG_TAG, "onRemoteRinging() whilst in state " + mState.name());
                break;
            default:
                break;
        }
    }

    @Override
    protected void onCallAnswered() {
        Log.i(LOG_TAG, "onCallAnswered()");

        // Runs before the state check, so the Communicator hears of the answer even in states
        // where the listener is not told.
        mCommunicator.callAnswered(this);

        // An outgoing call in CONNECTING or RINGING_REMOTE and an incoming call still in RINGING
        // all become IN_PROGRESS.
        switch (mState) {
            case CONNECTING:
            case RINGING:
            case RINGING_REMOTE:
                setState(State.IN_PROGRESS);
                if (mListener != null) mListener.onAnswered();
                break;
            case START:
            case IN_PROGRESS:
            case TERMINATING:
            case TERMINATED:
            case FAILED:
                Log.w(LOG_TAG, "onCallAnswered() whilst in state " + mState.name());
                break;
            default:
                break;
        }
    }

    @Override
    protected void onRemoteAudioLevel(int audioLevel) {
        // do nothing, we aren't listening for audio levels
    }

    @Override
    protected void onRemoteCameraMetadata(CameraType type, DeviceOrientation orientation) {
        // These defaults cover native values that the switches below do not match: an unmatched
        // camera reports FRONT_FACING and an unmatched orientation reports UNKNOWN.
        PhoneCall.CameraType cameraType = PhoneCall.CameraType.FRONT_FACING;
        PhoneCall.CameraOrientation cameraOrientation = PhoneCall.CameraOrientation.UNKNOWN;

        switch (type) {
            case CAM_FRONT:
                cameraType = PhoneCall.CameraType.FRONT_FACING;
                break;
            case CAM_REAR:
                cameraType = PhoneCall.CameraType.REAR_FACING;
                break;
        }

        switch (orientation) {
            case ORI_LANDSCAPE_DOWN:
                cameraOrientation = PhoneCall.CameraOrientation.LANDSCAPE_DOWN;
                break;
            case ORI_PORTRAIT_LEFT:
                cameraOrientation = PhoneCall.CameraOrientation.PORTRAIT_LEFT;
                break;
            case ORI_LANDSCAPE_UP:
                cameraOrientation = PhoneCall.CameraOrientation.LANDSCAPE_UP;
                break;
            case ORI_PORTRAIT_RIGHT:
                cameraOrientation = PhoneCall.CameraOrientation.PORTRAIT_RIGHT;
                break;
            case ORI_UNKNOWN:
                cameraOrientation = PhoneCall.CameraOrientation.UNKNOWN;
                break;
        }

        if (mListener != null) {
            mListener.onRemoteCameraMetadata(cameraType, cameraOrientation);
        }
    }

    @Override
    protected void onCallLogsGenerated(byte[] logs, String logSchema, String callId, String userAgent) {
        // Hands the native logs and their identifiers to the Communicator without changes.
        mCommunicator.callLogsGenerated(logs, logSchema, callId, userAgent);
    }

    public void setRemoteVideoView(RemoteVideoView view) {
        // The remote video view is held by the Communicator, not by this call.
        mCommunicator.setRemoteVideoView(view);
    }

    @Override
    public void audioPathChanged() {
        super.audioPathChanged();
    }

    @Override
    public void setAudioCaptureVolume(double gain) {
        super.setAudioCaptureVolume(gain);
    }

    @Override
    public void setAudioPlaybackVolume(double gain) {
        super.setAudioPlaybackVolume(gain);
    }

    public void setSpeakerPhone(boolean enable) {
        mCommunicator.setSpeakerPhone(enable);
    }

    public void setCameraPreview(CameraPreview preview) {
        // A null preview is ignored. Otherwise the preview is wired to the shared Communicator for
        // capture.
        if (preview != null) {
            preview.setCommunicator(mCommunicator);
        }
    }

    @Override
    public void setDeviceOrientation(NativeCommunicatorCall.DeviceOrientation deviceOrientation) {
        super.setDeviceOrientation(deviceOrientation);
    }

    @Override
    protected void onSendVideoResolution(int width, int height) {
        // Passes on the resolution the native side wants to send, so the Communicator can size the
        // camera capture to match.
        mCommunicator.onDesiredCaptureSize(width, height);
    }

    @Override
    protected void onConferenceTransferStarted() {
        if (mListener != null) mListener.onConferenceTransferStarted();
    }

    @Override
    protected void onConferenceCallStarted() {
        if (mListener != null) mListener.onConferenceCallStarted();
    }

    @Override
    protected void onCallTypeChangeRequested(CallType type) {
        if (mListener != null) {
            // Any call type other than VIDEO is reported to the listener as VOICE.
            mListener.onTypeChangeRequested(type == CallType.VIDEO ? PhoneCall.Type.VIDEO : PhoneCall.Type.VOICE);
        }
    }

    @Override
    protected void onCallTypeChanged(CallType type) {
        // Capture is started or stopped before the listener is told, so the listener already sees
        // capture that matches the new type.
        if (type == CallType.VIDEO) {
            mCommunicator.startVideoCapture();
        } else {
            mCommunicator.stopVideoCapture();
        }

        if (mListener != null) {
            mListener.onTypeChanged(type == CallType.VIDEO ? PhoneCall.Type.VIDEO : PhoneCall.Type.VOICE);
        }
    }

    @Override
    protected void onCallTypeChangeFailed() {
        if (mListener != null) mListener.onTypeChangeFailed();
    }

    @Override
    protected void onConfStateUpdated(User user) {
        if (mListener != null) {
            mListener.onConferenceStateChanged(user);
        }
    }

    @Override
    protected void onReceivingVideo(boolean receivingVideo) {
        if (mListener != null) {
            mListener.onReceivingVideo(receivingVideo);
        }
    }

    @Override
    protected void onRemoteCallHoldStateChanged(boolean onHold) {
        if (mListener != null) {
            mListener.onRemoteCallHoldStateChanged(onHold);
        }
    }
}
