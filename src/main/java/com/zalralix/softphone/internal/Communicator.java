/*
 * Connects a native SIP communicator to Android: it registers a user, tracks the login state and
 * reports it to a listener, and runs the audio and video of a single active call. Login stores the
 * settings and credentials and starts a registration. The outcome arrives later through the
 * onRegistration callbacks, which drive setLoginState. An incoming call is parked in a map keyed
 * by its native id and announced through a PendingIntent; takeCall later claims it by that id.
 * callAnswered starts playback and capture, and callTerminated stops them. Recorded audio goes to
 * the native layer from a reader thread, and remote audio reaches an AudioTrack thread through a
 * bounded queue unless native OpenSL playback is used.
 */
package com.zalralix.softphone.internal;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.hardware.Camera;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioRecord;
import android.media.AudioTrack;
import android.os.Build;
import android.util.DisplayMetrics;
import android.util.Log;

import com.zalralix.softphone.Credentials;
import com.zalralix.softphone.MessageListener;
import com.zalralix.softphone.OverrideDeviceSettings;
import com.zalralix.softphone.PhoneCall;
import com.zalralix.softphone.PhoneCallListener;
import com.zalralix.softphone.PhoneLoginListener;
import com.zalralix.softphone.PhoneLoginListener.PhoneLoginError;
import com.zalralix.softphone.PhoneManager;
import com.zalralix.softphone.PhoneManager.LoginState;
import com.zalralix.softphone.PhoneManagerSettings;
import com.zalralix.softphone.User;
import com.zalralix.softphone.internal.NativeCommunicatorCall.CallEndReason;
import com.zalralix.softphone.internal.NativeCommunicatorCall.CallType;
import com.zalralix.softphone.util.DeviceUtilities;
import com.zalralix.softphone.view.CameraPreview;
import com.zalralix.softphone.view.RemoteVideoView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.regex.Pattern;

/**
 * Single shared instance created by getInstance. It holds the state that caller threads, native
 * callbacks and the record and playback threads all read: login state, the one active call, and
 * the capture and playback flags.
 */
public class Communicator extends NativeCommunicator {
	private static Communicator sInstance = null;
	private static final String LOG_TAG = "Communicator";

	/**
	 * Key of the long extra that carries the native call id in the Intent sent by onIncomingCall;
	 * takeCall reads it back.
	 */
	private static final String EXTRA_CALLID = "com.zalralix.softphone.internal.Communicator.callid";
	/**
	 * Appended verbatim to every user agent by getUserAgentSuffix.
	 */
	private static final String SDK_VERSION_TAG = "$SDKVersion android-0.7.78-620129$";

	private Context mContext;
	private Credentials mCurrentCredentials;
	private LoginState mLoginState;
	private PhoneManagerSettings mPhoneManagerSettings;
	/**
	 * Incoming calls waiting to be claimed, keyed by native call id. onIncomingCall adds an entry,
	 * and the entry is removed when takeCall claims it or when the intent cannot be delivered.
	 */
	private Map<Long,CommunicatorCall> mCommunicatorCallsMap;

	private AudioRecord mRecord;
	private AudioTrack mPlayback;
	private Thread mRecordThread;

	private Thread mPlaybackThread;
	/**
	 * mPlaying and mCapturing make each start and stop pair run once per call. The worker threads
	 * also use them as loop conditions.
	 */
	private boolean mPlaying = false;
	private boolean mCapturing = false;
	/**
	 * The one call in progress or ringing. While it is non-null, new incoming calls are rejected
	 * as busy and placeCall returns null.
	 */
	private CommunicatorCall mCall;
	private RemoteVideoView mRemoteVideoView;
	private CameraPreview mCameraPreview;
	/**
	 * Camera size for outgoing video. stopMediaCapture clears it, so setVideoSize must run again
	 * before the next call can start video capture.
	 */
	private Camera.Size mCaptureSize;
	/**
	 * Last capture size requested through onDesiredCaptureSize, replayed to a CameraPreview
	 * attached later; zero means no request has arrived yet.
	 */
	private int mPreviewWidth = 0;
	private int mPreviewHeight = 0;
	private PhoneLoginListener mLoginListener = null;
	private PendingIntent mIncomingCallIntent = null;
	private InternalPhoneCallLogListener mInternalPhoneCallLogListener = null;
	/**
	 * Holds at most 30 packets. onRemoteRawAudio fills it on the callback thread and the playback
	 * thread drains it; when it is full, offer refuses new packets.
	 */
	private BlockingQueue<byte[]> mRemoteRawAudioData = new LinkedBlockingQueue<byte[]>(30);
	/**
	 * Flat array of pairs used by rebrand: each even index holds text to find, and the next index
	 * holds its replacement.
	 */
	private String[] rebrandings = null;
	private MessageListener mMessageListener;

	/**
	 * The arguments only take effect on the first call; later calls return the existing instance
	 * and ignore them.
	 */
	public static Communicator getInstance(String logLocation, String[] rebrandings, LogLevel logLevel) {
		if (sInstance == null) {
			sInstance = new Communicator(logLocation, rebrandings, logLevel);
		}
		return sInstance;
	}

	/**
	 * Produces "Android (<release>) <model> " followed by the SDK tag; login appends this after
	 * the caller's user agent and a space.
	 */
	public static String getUserAgentSuffix() {
		return "Android (" + DeviceUtilities.getDeviceOSRelease() + ") "
				+ DeviceUtilities.getDeviceModelName() + " "
				+ SDK_VERSION_TAG;
	}

	public void setInternalCallLogListener(InternalPhoneCallLogListener internalPhoneCallLogListener) {
		mInternalPhoneCallLogListener = internalPhoneCallLogListener;
	}

	public void setMessageListener(MessageListener messageListener) {
		Log.i(LOG_TAG, "setMessageListener");
		mMessageListener = messageListener;
	}

	/**
	 * Stores the settings for later use by other methods and pushes parts of them to the native
	 * layer. STUN is applied only for a non-empty server with a positive port, FECC is always
	 * applied, and the conference factory URI only when it is non-null. Passing null settings
	 * throws at the first getter call.
	 */
	public void setSettings(PhoneManagerSettings settings) {

		mPhoneManagerSettings = settings;

		if ((mPhoneManagerSettings.getStunServer() != null) &&
			(!mPhoneManagerSettings.getStunServer().equalsIgnoreCase("")) &&
			(mPhoneManagerSettings.getStunPort() > 0)) {

			Log.i(LOG_TAG, "Setting STUN server "+ 
					mPhoneManagerSettings.getStunServer() +
					":" +
					mPhoneManagerSettings.getStunPort());

			setIceSettings(mPhoneManagerSettings.getStunServer(),
					mPhoneManagerSettings.getStunPort());
		}

		setFeccEnabled(mPhoneManagerSettings.isFeccEnabled());

		// When call log submission is requested but no listener is set, the PhoneManager instance
		// is asked to install its default one. callLogsGenerated forwards logs only when a
		// listener exists and this setting is on.
		if (mPhoneManagerSettings.shouldSubmitCallLogs()) {
			if (mInternalPhoneCallLogListener == null) {
				((InternalPhoneManager) PhoneManager.getInstance()).setDefaultInternalPhoneCallLogListener();
			}
		}
		
		String conferenceFactoryUri = mPhoneManagerSettings.getConferenceFactoryUri();
		
		if(conferenceFactoryUri != null) {
			setConferenceFactoryUri(conferenceFactoryUri);
		}
	}

	/**
	 * Picks the incoming video resolution from a score of 0 to 3. One point is given for NEON or
	 * more than one CPU, one for BogoMIPS above 800 or a native estimate above 18000, and one for
	 * BogoMIPS above 2500 or an estimate above 30000. The score indexes resStops, and the result
	 * may then be lowered to fit the screen.
	 */
	private void setupRequestedIncomingVideoResolution(Context context) {

		// Stops 0 and 1 have the same size; landing on index 0 differs only in that it also turns
		// on half duplex below.
		int resStops[][] = {{ 192, 144 },
							{ 192, 144 },
							{ 320, 240 },
							{ 480, 360 }};

		// Returning here skips both the half duplex setting and the resolution request.
		if (!mPhoneManagerSettings.shouldNegotiateResolution()) {
		    Log.i(LOG_TAG, "Resolution negotiation is disabled.");
		    return;
		}

		double perfEstimate = getDeviceRelativePerformanceEstimate();
		HashMap<String,String> cpuInfo = DeviceUtilities.getCpuInfo();

		double boMips = 0;

		// Without this key boMips stays 0, so BogoMIPS counts toward neither threshold and only
		// the native estimate can score.
		if (cpuInfo.containsKey("BogoMIPS")) {
			boMips = Double.parseDouble(cpuInfo.get("BogoMIPS"));
		}

		boolean supportsNeon = false;

		if (cpuInfo.containsKey("Features")) {
			// The feature list is split on single spaces, and NEON counts only if one token is
			// exactly "neon".
			supportsNeon = (Arrays.asList(cpuInfo.get("Features").split(" ")).indexOf("neon") != -1);
		}

		int vmCpuCount = Runtime.getRuntime().availableProcessors();

		DisplayMetrics displayMetrics = DeviceUtilities.getDisplayMetrics(context);

		Log.i(LOG_TAG, "Device performance based on vmCpuCount: " +
				vmCpuCount + ", neon: " + supportsNeon +
				", cpuInfo bogomips: " + boMips +
				", libcommunicator performance estimate " +
				perfEstimate);

		Log.i(LOG_TAG, "Device screen resolution is " +
				displayMetrics.widthPixels + " by " +
				displayMetrics.heightPixels);

		int resIndex = 0;

		// Example: a dual-core CPU without NEON, with 1000 BogoMIPS and an estimate of 20000,
		// scores 1 + 1 + 0 = 2, which gives 320 by 240.
		if ((supportsNeon) || (vmCpuCount > 1)) {
			resIndex++;
		}

		if ((boMips > 800) || (perfEstimate > 18000)) {
			resIndex++;
		}

		if ((boMips > 2500) || (perfEstimate > 30000)) {
			resIndex++;
		}

		if (resIndex >= resStops.length) {
			resIndex = resStops.length - 1;
		}

		// Steps down while a stop is larger than the screen in both dimensions; a stop is kept if
		// its width or its height fits. Example: 480 by 360 on a 400 by 300 screen fails both
		// tests, so the index drops to 320 by 240, where 320 <= 400 ends the loop. Index 0 is
		// never tested.
		while (resIndex > 0) {
			if ((resStops[resIndex][0] <= displayMetrics.widthPixels) ||
		    	(resStops[resIndex][1] <= displayMetrics.heightPixels)) {
				break;
		    }
		    resIndex--;
		}

		// Galaxy S4 devices always get the largest stop, whatever their score and screen size.
		if (DeviceUtilities.isGalaxyS4()) 
			resIndex = 3;

		// Index 0 can come from a zero score or from stepping down for a small screen; either way
		// half duplex is enabled with the default threshold and trailer length.
		if (resIndex == 0) {
			Log.i(LOG_TAG, "Slow device detected (" + resIndex + ") - setting half duplex on.");
			setHalfDuplexSettings(OverrideDeviceSettings.THRESHOLD_DEFAULT,
					OverrideDeviceSettings.TRAILER_LENGTH_DEFAULT);
		}

		int width = resStops[resIndex][0];
		int height = resStops[resIndex][1];

		Log.i(LOG_TAG, "Setting requested incoming video resolution to " +
				width + " by " + height +
				" based on performance estimate " +
				perfEstimate);

		setRequestedIncomingVideoResolution(width, height);
	}

	public Credentials getCurrentCredentials() {
		return mCurrentCredentials;
	}

	public void login(Credentials credentials, Context context, PendingIntent pendingIntent, PhoneLoginListener loginListener) {

		login(credentials, context, pendingIntent, loginListener, null);
	}

	/**
	 * Explicit settings replace the stored ones. Without them, the stored settings stay, and
	 * defaults are created only if none exist yet. Calling registerUser only starts the
	 * registration; success or failure arrives later through the onRegistration callbacks. The
	 * state is set to LOGGING_IN after that call, and the video resolution is set up last.
	 */
	public void login(Credentials credentials, Context context, PendingIntent pendingIntent, PhoneLoginListener loginListener, PhoneManagerSettings settings) {

		if (settings != null) {

			Log.i(LOG_TAG, "Settings custom PhoneManagerSettings.");
			setSettings(settings);
		} else if (mPhoneManagerSettings == null) {

			Log.i(LOG_TAG, "Using default PhoneManagerSettings");
			setSettings(new PhoneManagerSettings());
		}

		// An existing session is unregistered first, so the listener sees LOGGED_OUT before the
		// new login continues.
		if (mCurrentCredentials != null) {
			logout();
		}

		mCurrentCredentials = credentials;
		mContext = context;
		mIncomingCallIntent = pendingIntent;
		mLoginListener = loginListener;

		User user = credentials.getUser();
		String deviceId = "android-" + DeviceUtilities.getDeviceUniqueIdentifier(context);

		// These checks run before registerUser, so no registration is attempted when the password,
		// name or username is missing.
		if (credentials.getPassword() == null) {
			throw new NullPointerException("Null password for Credentials object.");
		}

		if (user.getName() == null) {
			throw new NullPointerException("Null name for User object.");
		}

		if (user.getUsername() == null) {
			throw new NullPointerException("Null username for User object.");
		}

		// Empty when no outbound proxy is configured; otherwise it holds the single configured
		// proxy URI.
		String[] outboundProxies = {};
		
		if (mPhoneManagerSettings.getOutboundSipProxyUri() != null) {
			outboundProxies = new String[] { mPhoneManagerSettings.getOutboundSipProxyUri() };
		}

		// The user agent is the caller's string, or an empty string, followed by a space and the
		// suffix; without a caller string it therefore starts with a space.
		registerUser(user.getEffectiveAor(),
					 user.getUsername(),
					 credentials.getPassword(),
					 deviceId,
					 ((credentials.getUserAgent() != null) ? credentials.getUserAgent() : "") +
						" " + getUserAgentSuffix(),
					 user.getName(),
					 outboundProxies);

		setLoginState(LoginState.LOGGING_IN);

		setupRequestedIncomingVideoResolution(context);
	}

	/**
	 * The login listener is kept, so it still receives later state changes. Clearing the
	 * credentials makes the next login skip its own logout.
	 */
	public void logout() {
		unregisterUser();
		setLoginState(LoginState.LOGGED_OUT);
		mCurrentCredentials = null;
	}

	/**
	 * Claims the call announced by onIncomingCall. It returns null when the intent has no id (the
	 * default 0) or the id is unknown. Because the entry is removed, each id can be claimed only
	 * once. A claimed call gets the listener and sends ringing. A caller whose URI ends in "@"
	 * plus the current credentials' SDK domain becomes a User without a URI; any other caller
	 * keeps the full URI.
	 */
	public PhoneCall takeCall(Intent intent, PhoneCallListener listener) {
		long callId = intent.getLongExtra(EXTRA_CALLID, 0);
		if (callId != 0) {
			CommunicatorCall call = mCommunicatorCallsMap.get(callId);
			if (call == null) {
				return null;
			} else {
				mCommunicatorCallsMap.remove(callId);
				call.setListener(listener);
				call.sendRinging();
				String uri = call.getFromURI();
				String username = call.getFromUser();
				String name = call.getFromDisplayName(); 

				User fromUser = null;

				if (uri.endsWith("@" + PhoneManager.getInstance().getCurrentCredentials().getSdkDomain())) {
					fromUser = new User(username, name);
				} else {
					fromUser = new User(username, name, uri);
				}

				return new PhoneCall(call, Arrays.asList(fromUser));
			}
		}
		return null;
	}

	/**
	 * NEON is turned off only for the exact release strings 4.0.0 to 4.0.3. The initial LOGGED_OUT
	 * state is only logged, because no listener is set yet.
	 */
	private Communicator(String logLocation, String rebrandings[], LogLevel logLevel) {
		super(logLocation, rebrandings, logLevel);

		this.rebrandings = rebrandings;
		mCommunicatorCallsMap = new HashMap<Long, CommunicatorCall>();
		String releaseVersion = Build.VERSION.RELEASE;
		// NEON is not allowed on Android 4.0.0 - 4.0.3
		if (releaseVersion.equals("4.0.0") || releaseVersion.equals("4.0.1")
				|| releaseVersion.equals("4.0.2") || releaseVersion.equals("4.0.3")) {
			Log.i(LOG_TAG, "Disabling NEON as SDK version is " + releaseVersion);
			setAllowNeon(false);
		} else {
			setAllowNeon(true);
		}
		setLoginState(LoginState.LOGGED_OUT);
	}

	/**
	 * Applies each find-and-replace pair in order, each to the result of the previous one. The
	 * search text is matched literally through Pattern.quote, but the replacement still goes
	 * through replaceAll's replacement syntax. A trailing unpaired element is skipped by the i+1
	 * bound. Example: pairs {"a","b","b","c"} turn "a" into "c".
	 */
	private String rebrand(String message) {
		if (rebrandings == null) {
			return message;
		}

		for (int i = 0; i+1 < rebrandings.length; i += 2) {
			message = message.replaceAll(Pattern.quote(rebrandings[i]), rebrandings[i+1]);
		}
		return message;
	}


	/**
	 * Every change is logged and passed to the listener at once, on the calling thread.
	 */
	private void setLoginState(LoginState loginState) {
		Log.i(LOG_TAG, "Phone login state = " + loginState);
		mLoginState = loginState;
		if (mLoginListener != null) {
			mLoginListener.onLoginStateChanged(loginState);
		}
	}

	public LoginState getLoginState() {
		return mLoginState;
	}

	public PendingIntent getCallPendingIntent() {
		return mIncomingCallIntent;
	}

	public CommunicatorCall getCall() {
		return mCall;
	}

	/**
	 * A null size is stored but never triggers a restart.
	 */
	public void setVideoSize(Camera.Size size) {
		mCaptureSize = size;
		// Restart capture at the new resolution if already capturing
		if (mCapturing && mCaptureSize != null) {
			restartVideoCapture(mCaptureSize.width, mCaptureSize.height);
		}
	}

	/**
	 * Last remote frame size reported by the native layer, replayed to a view attached later; both
	 * values are zero until the first report.
	 */
	private int mRemoteRawImageWidth = 0;
	private int mRemoteRawImageHeight = 0;

	/**
	 * The new view is told the current size and pixel format before it is stored and starts
	 * receiving frames.
	 */
	public void setRemoteVideoView(RemoteVideoView videoView) {
		if (videoView != null) {
			videoView.onFrameSize(
					mRemoteRawImageWidth,
					mRemoteRawImageHeight,
					getPlaybackPixelFormat());
		}
		mRemoteVideoView = videoView;
	}

	public void setCameraPreview(CameraPreview cameraPreview) {
		mCameraPreview = cameraPreview;
		if (mCameraPreview != null && mPreviewWidth != 0 && mPreviewHeight != 0) {
			mCameraPreview.onDesiredCaptureSize(mPreviewWidth, mPreviewHeight);
		}
	}

	public void onDesiredCaptureSize(int width, int height) {
		mPreviewWidth = width;
		mPreviewHeight = height;
		if (mCameraPreview != null) {
			mCameraPreview.onDesiredCaptureSize(width, height);
		}
	}

	/**
	 * Needs mContext, which login sets. Each call logs the caller's full stack trace.
	 */
	public void setSpeakerPhone(boolean enabled) {
		AudioManager am = (AudioManager)mContext.getSystemService(Context.AUDIO_SERVICE);
		Log.i(LOG_TAG, "AudioManger.setSpeakerphoneOn(" + enabled + ") on thread " + Thread.currentThread().getId());
		for (StackTraceElement traceItem : Thread.currentThread().getStackTrace()) {
			Log.i(LOG_TAG, "\t" + traceItem + "\n");
		}
		am.setSpeakerphoneOn(enabled);
	}

	/**
	 * Needs mCall to be set. mCapturing is set before the try block, so an audio failure is only
	 * logged: the flag stays true and video capture is still attempted. The minimum record buffer
	 * size is used as both the AudioRecord buffer and the read chunk size.
	 */
	private void startMediaCapture() {
		if (!mCapturing) {
			mCapturing = true;
			final int sampleRate = mCall.getAudioSampleRate();
			try {
				final int bufSize = AudioRecord.getMinBufferSize(sampleRate, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT);
				if (bufSize < 0) {
					throw new UnsupportedOperationException("Error in AudioRecord.getMinBufferSize(): " + bufSize);
				} else {
					int recordStreamType;
					// The record stream type comes from the stored settings, or from a default
					// PhoneManagerSettings when none are stored.
					if (mPhoneManagerSettings != null) {
						Log.i(LOG_TAG, "Setting AudioRecord stream to " + mPhoneManagerSettings.getRecordStreamType());
						recordStreamType = mPhoneManagerSettings.getRecordStreamType();
					} else {
						recordStreamType = new PhoneManagerSettings().getRecordStreamType();
						Log.i(LOG_TAG, "Using default AudioRecord stream of " + recordStreamType);
					}
					mRecord = new AudioRecord(recordStreamType, sampleRate,
							AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT, bufSize);
					// The native side is told capture is starting and outgoing audio is enabled
					// before the recorder actually starts.
					startAudioCapture(sampleRate, false);
					mCall.sendOutgoingAudio(true);
					Log.i(LOG_TAG, "AudioRecord.startRecording() on thread " + Thread.currentThread().getId());
					for (StackTraceElement traceItem : Thread.currentThread().getStackTrace()) {
						Log.i(LOG_TAG, "\t" + traceItem + "\n");
					}
					mRecord.startRecording();
					// Reads until mCapturing is cleared or a later capture replaces this thread.
					// Non-positive reads other than the two logged codes are ignored and the loop
					// keeps reading.
					mRecordThread = new Thread() {
						// Keeping its own reference means a later capture that replaces mRecord
						// does not change which recorder this thread reads from and releases.
						private final AudioRecord mThreadRecord = mRecord;

						public void run() {
							byte[] buffer = new byte[bufSize];
							while (mCapturing && mRecordThread == this) {
								int read = mThreadRecord.read(buffer, 0, buffer.length);
								if (read > 0) {
									// Timestamp in microseconds of the buffer's first sample. read
									// bytes hold read/2 samples, so read*500000/sampleRate is the
									// buffer's length in microseconds. Example: 640 bytes at 16000
									// Hz is 20000 µs.
									long timestamp = System.currentTimeMillis() * 1000 - (read * 500000L / sampleRate);
									handRawAudio(buffer, read, timestamp);
								} else if (read == AudioRecord.ERROR_BAD_VALUE) {
									Log.e(LOG_TAG, "AudioRecord ERROR_BAD_VALUE");
								} else if (read == AudioRecord.ERROR_INVALID_OPERATION) {
									Log.e(LOG_TAG, "AudioRecord ERROR_INVALID_OPERATION");
								}
							}
							// Executed once the loop ends: release this thread's recorder
							mThreadRecord.release();
							// mRecord is cleared only if it still names this thread's recorder.
							if (mRecord == mThreadRecord)
								mRecord = null;
						}
					};
					mRecordThread.start();
				}
			} catch (IllegalArgumentException e) {
				Log.e(LOG_TAG, "Failed to start audio capture: ", e);
			} catch (UnsupportedOperationException e) {
				Log.e(LOG_TAG, "Failed to start audio capture: ", e);
			} catch (IllegalStateException e) {
				// The recorder could not be set up, as when the microphone is busy.
				Log.e(LOG_TAG, "Failed to start audio capture: ", e);
				mRecord.release();
				mRecord = null;
			}

			// Video capture starts only for a VIDEO call with a known size, yet outgoing video is
			// enabled for every call type.
			if (mCall.getCallType() == CallType.VIDEO &&
					mCaptureSize != null) {
				startVideoCapture(mCaptureSize.width, mCaptureSize.height);
			}
			mCall.sendOutgoingVideo(true);
		}
	}

	/**
	 * Each stop step has its own catch, so one failure does not skip the rest. Clearing
	 * mRecordThread ends the reader loop, and the reader thread then releases its recorder. A null
	 * mRecord, as after a failed start, makes stop() throw, and the catch logs it.
	 */
	private void stopMediaCapture() {
		if (mCapturing) {
			Log.i(LOG_TAG, "Stopping media capture");
			try {
				stopAudioCapture();
			} catch (Throwable e) {
				Log.e(LOG_TAG, "Exception whilst stopping audio capture", e);
			}
			try {
				if (mCall.getCallType() == CallType.VIDEO) {
					stopVideoCapture();
				}
			} catch (Throwable e) {
				Log.e(LOG_TAG, "Exception whilst stopping video capture", e);
			}
			mRecordThread = null;
			try {
				// mRecord is stopped here, and mCapturing is only cleared further down. The record
				// thread's loop ends now that mRecordThread no longer names it, and the thread then
				// releases its recorder itself and sets mRecord to null unless a new capture has
				// replaced it.
				mRecord.stop();
			} catch (Throwable e) {
				Log.e(LOG_TAG, "Exception while stopping audio recording: ", e);
			}
			mCaptureSize = null;
			mCapturing = false;
			if (mCameraPreview != null) {
				Log.i(LOG_TAG,"Closing camera in stopMediaCapture.");
				mCameraPreview.closeCurrentCamera();
			}
		}
	}

	/**
	 * Needs mCaptureSize to be set, as setVideoSize does, since it is cleared at every capture
	 * stop.
	 */
	public void startVideoCapture() {
		startVideoCapture(mCaptureSize.width, mCaptureSize.height);
	}

	/**
	 * Uses one of two paths: native OpenSL playback when the device utility asks for it on
	 * Gingerbread or later, or a Java AudioTrack fed by a pacing thread. Incoming video playback
	 * starts in both cases, even if audio setup failed.
	 */
	private void startMediaPlayback() {
		if (!mPlaying) {
			mPlaying = true;
			final int sampleRate = mCall.getAudioSampleRate();
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD && DeviceUtilities.shouldUseOpenSlForPlayback()) {
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
					AudioManager am = (AudioManager) mContext.getSystemService(Context.AUDIO_SERVICE);
					// Communication mode is set on Honeycomb and above. stopMediaPlayback() sets it
					// back to MODE_NORMAL.
					am.setMode(AudioManager.MODE_IN_COMMUNICATION);
				}
				Log.i(LOG_TAG, "Using OpenSL for audio playback");
				mCall.playIncomingAudio(sampleRate, true);
			} else {
				try {
					if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
						AudioManager am = (AudioManager) mContext.getSystemService(Context.AUDIO_SERVICE);
						am.setMode(AudioManager.MODE_IN_COMMUNICATION);
					}
					// The track buffer is five times the minimum; for example, a 1280-byte minimum
					// gives 6400 bytes.
					final int bufSize = AudioTrack.getMinBufferSize(sampleRate, AudioFormat.CHANNEL_OUT_MONO, AudioFormat.ENCODING_PCM_16BIT);
					if (bufSize < 0) {
						throw new UnsupportedOperationException("Error in AudioTrack.getMinBufferSize(): " + bufSize);
					} else {
						mPlayback = new AudioTrack(AudioManager.STREAM_VOICE_CALL, sampleRate,
										   AudioFormat.CHANNEL_OUT_MONO, AudioFormat.ENCODING_PCM_16BIT,
										   bufSize * 5, AudioTrack.MODE_STREAM);
						Log.i(LOG_TAG, "AudioTrack.play() on thread " + Thread.currentThread().getId());
						for (StackTraceElement traceItem : Thread.currentThread().getStackTrace()) {
							Log.i(LOG_TAG, "\t" + traceItem + "\n");
						}
						mPlayback.play();
						mCall.playIncomingAudio(sampleRate, false);
						mPlaybackThread = new Thread(new Runnable() {
							public void run() {
								// Keep a local reference, mPlayback is cleared when playback stops
								AudioTrack track = mPlayback;
								// startTimestamp is the wall-clock time in milliseconds of the
								// first pass, and sampleCount is the number of samples written so
								// far. Sample n is due at startTimestamp + 1000*n/sampleRate; for
								// example, 480 samples at 16000 Hz is 30 ms after the start.
								long startTimestamp = 0;
								long sampleCount = 0;

								// The loop exits when mPlaying is cleared or mPlayback no longer
								// holds this thread's track, as once stopMediaPlayback() nulls it.
								// The thread then clears the queue and stops and releases the
								// track through its local reference.
								while (mPlaying && mPlayback == track) {

									byte[] data = null;
									long interval = 200; // how far ahead of the playback position writing may run, in milliseconds
									long currentTime = System.currentTimeMillis();

									try {
										long sampleTimestamp = startTimestamp + (1000L * sampleCount / sampleRate);

										if (currentTime < sampleTimestamp) {
											// Ahead of schedule: wait for the next packet until it is due
											data = mRemoteRawAudioData.poll(
													sampleTimestamp - currentTime,
													TimeUnit.MILLISECONDS);
										} else {
											// Behind schedule: take whatever is queued
											data = mRemoteRawAudioData.poll();
										}
									} catch (InterruptedException e) {
										Log.e(LOG_TAG, "", e);
									}

									if (data == null) {
										// We failed to obtain a packet in time, emit 
										// 30ms of silence to keep things moving.
										Log.i(LOG_TAG, "Insufficient data for playback, inserting 30ms of silence (" + (sampleRate * 3 / 100) + " samples)");
										// sampleRate*2*3/100 bytes is 30 ms of 16-bit mono audio;
										// at 16000 Hz that is 960 bytes, or 480 samples.
										data = new byte[sampleRate * 2 * 3 / 100];
									}

									// On the first pass sampleTimestamp is 0, so the poll above
									// never waits; the clock starts only once the first packet or
									// silence is ready.
									if (startTimestamp == 0) {
										// First run through
										startTimestamp = System.currentTimeMillis();
									}

									// The native layer gets each packet just before it is written,
									// timestamped in microseconds from the time taken at the top
									// of this pass.
									handRawPlayedAudio(data, data.length, currentTime * 1000);
									track.write(data, 0, data.length);

									long endTime = System.currentTimeMillis();

									// Two bytes per 16-bit sample.
									sampleCount += data.length / 2;
									long nextSampleTimestamp = startTimestamp + (1000L * sampleCount / sampleRate);

									// Sleeps only when writing has run more than 200 ms ahead.
									// Example: with the next sample due at 1000 and the end time
									// at 700, it sleeps 1000 - 200 - 700 = 100 ms.
									if (endTime < nextSampleTimestamp - interval) {
										try {
											Thread.sleep(nextSampleTimestamp - interval - endTime);
										} catch (InterruptedException e) {
											Log.e(LOG_TAG, "", e);
										}
									}
								}
								// Leftover packets are discarded so the next call does not start
								// with old audio.
								mRemoteRawAudioData.clear();
								track.stop();
								track.release();
							}
						});
						mPlaybackThread.start();
					}
				} catch (IllegalArgumentException e) {
					Log.e(LOG_TAG, "Failed to start audio playback: ", e);
				} catch (UnsupportedOperationException e) {
					Log.e(LOG_TAG, "Failed to start audio playback: ", e);
				}
			}
			mCall.playIncomingVideo();
		}
	}

	/**
	 * Nulling mPlayback ends the AudioTrack thread's loop, and that thread stops and releases the
	 * track itself; this method does not wait for it. stopIncomingAudio covers the OpenSL path.
	 */
	private void stopMediaPlayback() {
		if (mPlaying) {
			mCall.stopIncomingAudio();
			mCall.stopIncomingVideo();
			if (mPlayback != null) {
				mPlayback = null;
			}
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			    AudioManager am = (AudioManager) mContext.getSystemService(Context.AUDIO_SERVICE);
			    am.setMode(AudioManager.MODE_NORMAL);
			}
			mPlaying = false;
		}
	}

	/**
	 * The listener receives LOGGED_IN through onLoginStateChanged before onLoginSuccess.
	 */
	@Override
	protected void onRegistrationSuccess(String aor) {
		Log.i(LOG_TAG, rebrand("RegistrationSuccess(aor = " + aor + ")"));
		setLoginState(LoginState.LOGGED_IN);
		if (mLoginListener != null) {
			mLoginListener.onLoginSuccess();
		}
	}

	/**
	 * Only the exact message "Invalid password provided" with status 403 maps to
	 * INVALID_PASSWORD_PROVIDED; every other failure is reported as UNKNOWN. Clearing the
	 * credentials makes the next login skip logout.
	 */
	@Override
	protected void onRegistrationError(String aor, int statusCode, String errorMessage) {
		Log.i(LOG_TAG, rebrand("RegistrationError(aor = " + aor + ", code = " + statusCode + ", msg = " + errorMessage + ")"));
		setLoginState(LoginState.LOGGED_OUT);
		mCurrentCredentials = null;
		if (mLoginListener != null) {
			PhoneLoginError phoneLoginError = PhoneLoginError.UNKNOWN;
			String message = "Login failed for an unknown reason";
			if (errorMessage.equals("Invalid password provided") && statusCode == 403) {
				phoneLoginError = PhoneLoginError.INVALID_PASSWORD_PROVIDED;
				message = "The password provided was invalid";
			}
			mLoginListener.onLoginError(phoneLoginError, message);
		}
	}

	/**
	 * The listener hears about the retry before the state goes back to LOGGING_IN.
	 */
	@Override
	protected void onRegistrationRetry(String aor) {
		Log.i(LOG_TAG, rebrand("RegistrationRetry(aor = " + aor + ")"));
		if (mLoginListener != null) {
			mLoginListener.onLoginRetry();
		}
		setLoginState(LoginState.LOGGING_IN);
	}

	/**
	 * Only one call is handled at a time. An accepted call is put in the map and becomes mCall
	 * before the intent is sent; the intent carries only the call id. If the PendingIntent has
	 * been cancelled, the call is rejected as busy and removed from the map.
	 */
	@Override
	protected void onIncomingCall(long callId) {
		final CommunicatorCall call = (CommunicatorCall)getCall(callId);
		Log.i(LOG_TAG, rebrand("IncomingCall(uri = " + call.getFromURI() + ", " +
				"user = " + call.getFromUser() + ", " +
				"displayName = " + call.getFromDisplayName() + ", " +
				"callType = " + call.getCallType() + ")"));

		if (mCall == null) {
			mCommunicatorCallsMap.put(callId, call);
			try {
				mCall = call;
				Intent intent = new Intent();
				intent.putExtra(EXTRA_CALLID, callId);
				mIncomingCallIntent.send(mContext, Activity.RESULT_OK, intent);
			} catch (PendingIntent.CanceledException e) {
				call.rejectCall(CallEndReason.BUSY);
				mCommunicatorCallsMap.remove(callId);
			}
		} else {
			// already on call, call is rejected
			call.rejectCall(CallEndReason.BUSY);
		}
	}

	/**
	 * Smallest queue length seen in the current window of packets. The packets counted here are
	 * dropped when the window ends, which trims playback latency.
	 */
	int mRemoteAudioMinQueueSize = 0;
	int mRemoteAudioPacketsSinceInterval = 0;

	@Override
	protected void onRemoteRawAudio(byte[] data, int size) {
		if (mPlaying && mPlayback != null) {

			byte[] copiedData = new byte[size];
			System.arraycopy(data, 0, copiedData, 0, size);

			if (mRemoteRawAudioData.size() < mRemoteAudioMinQueueSize) {
				mRemoteAudioMinQueueSize = mRemoteRawAudioData.size();
			}

			// A window closes on every 61st packet, because the counter runs from 0 to 60.
			// Example: if the queue never fell below 4 during a window, the 4 oldest packets are
			// dropped. The first window drops nothing, because the minimum starts at 0.
			if (mRemoteAudioPacketsSinceInterval == 60) {
				if (mRemoteAudioMinQueueSize > 0) {
					Log.i(LOG_TAG, "Minimum queue occupancy was > 0. Dropping " + mRemoteAudioMinQueueSize + " packets");
				}

				for (int index = 0; index < mRemoteAudioMinQueueSize; index++) {
					mRemoteRawAudioData.poll();
				}

				mRemoteAudioMinQueueSize = mRemoteRawAudioData.size();
				mRemoteAudioPacketsSinceInterval = 0;
			} else {
				mRemoteAudioPacketsSinceInterval++;
			}
			// When 30 packets are already queued, the new packet is the one discarded.
			if (!mRemoteRawAudioData.offer(copiedData)) {
				Log.i(LOG_TAG, "Too many packets in queue " + mRemoteRawAudioData.size() + " dropping packet");
			}
		}
	}

	@Override
	protected void onRemoteRawImage(byte[] data, int length) {
		if (mRemoteVideoView != null) {
			mRemoteVideoView.onFrame(data);
		}
	}

	@Override
	protected void onRemoteRawImageSize(int width, int height) {
		mRemoteRawImageWidth = width;
		mRemoteRawImageHeight = height;
		if (mRemoteVideoView != null) {
			mRemoteVideoView.onFrameSize(width, height, getPlaybackPixelFormat());
		}
	}

	@Override
	protected void onCaptureAudioLevel(int level) {
	}

	/**
	 * The recipient needs a name and an AoR, and the text must be non-null; otherwise a
	 * NullPointerException is thrown before the native send.
	 */
	public void sendMessage(User recipient, String message) {
		if ((recipient == null) ||
				(recipient.getEffectiveAor() == null) ||
				(recipient.getName() == null)) {
			throw new NullPointerException("A User with a valid name and AoR must be specified when sending a message.");
		}

		if (message == null) {
			throw new NullPointerException("Text must be specified when sending a message.");
		}

		sendMessage(recipient.getName(), recipient.getEffectiveAor(), message);
	}

	public PhoneCall placeCall(User recipient, CallType callType, PhoneCallListener listener) {
		List<User> recipients = new ArrayList<User>();

		recipients.add(recipient);

		return placeCall(recipients, callType, listener, null);
	}

	public PhoneCall placeCall(List<User> recipients, CallType callType, PhoneCallListener listener) {
		return placeCall(recipients, callType, listener, null);
	}
	
	/**
	 * Returns null if a call is already active, the list is empty, or the native layer refuses the
	 * first recipient. The first recipient is dialled with the conference flag set when there is
	 * more than one; the others are added to that call. The returned PhoneCall wraps the whole
	 * list.
	 */
	public PhoneCall placeCall(List<User> recipients, CallType callType, PhoneCallListener listener, byte[] userData) {

		if (mCall != null) {
			return null;
		}

		if (recipients.isEmpty()) {
			return null;
		}

		for (User recipient : recipients) {

			if (mCall == null) {

				mCall = (CommunicatorCall)placeCall(recipient.getEffectiveAor(), callType, recipient.getName(), recipients.size() > 1, userData);

				if (mCall == null) {
					return null;
				}

				mCall.setListener(listener);
			} else {

				mCall.addUserToCall(recipient);
			}
		}

		return new PhoneCall(mCall, recipients);
	}

	/**
	 * Synchronized with callTerminated so that starting and stopping media never interleave.
	 * Playback starts before capture.
	 */
	public synchronized void callAnswered(CommunicatorCall call) {
		startMediaPlayback();
		startMediaCapture();
	}

	/**
	 * Ignores any call other than mCall. Clearing mCall afterwards lets new calls be placed or
	 * accepted.
	 */
	public synchronized void callTerminated(CommunicatorCall call) {
		if (mCall == call) {
			stopMediaPlayback();
			stopMediaCapture();
			mCall = null;
		}
	}

	public void callLogsGenerated (byte[] logs,
			String logSchema,
			String callId,
			String userAgent) {
		if (mInternalPhoneCallLogListener != null &&
			mPhoneManagerSettings.shouldSubmitCallLogs()) {

			mInternalPhoneCallLogListener.onCallLogsGenerated (logs,
					logSchema,
					callId,
					userAgent);
		}
	}
	
	/**
	 * Creates the CommunicatorCall bound to this instance for a native call id.
	 */
	@Override
	protected NativeCommunicatorCall newCommunicatorCall(long callId) {
		return new CommunicatorCall(this, callId);
	}

	/**
	 * The sender is wrapped as a User with the full URI. When no listener is set, the message is
	 * only logged and then dropped.
	 */
	@Override
	public void onIncomingMessage(String displayName, String user, String uri, String message) {
		if (mMessageListener != null) {
			mMessageListener.onIncomingMessage(new User(user, displayName, uri), message);
		} else {

			Log.w(LOG_TAG, "onIncomingMessage from " + displayName + " user: " + user + " uri: " + uri +
						 " discarded because there is no listener for incoming messages.");
		}
	}
}
