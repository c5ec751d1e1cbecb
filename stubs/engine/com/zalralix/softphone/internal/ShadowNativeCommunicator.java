/*
 * Stand-in for the SDK's native SIP and media engine (libcommunicatorjni), which can't be had
 * here. It is a Robolectric shadow of NativeCommunicator, named in robolectric.properties, that
 * answers the natives the Java code calls as the engine would: it registers against the accounts
 * it is given, makes call handles, reads back per-call values and records everything else. It
 * sends the engine's events to the private jni_ methods afterwards, posted to the main looper.
 * A test or the example plays the far end through Engine's control methods.
 */
package com.zalralix.softphone.internal;

import android.os.Handler;
import android.os.Looper;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;

import java.io.FileWriter;
import java.io.IOException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Keeps all engine and call state in static maps keyed by handles drawn from one shared counter,
 * so an engine handle and a call handle never share a value. sLatest follows the most recent
 * create, and delete drops the engine from its map but leaves sLatest pointing at it. Most natives
 * only append their arguments to the owning engine's record, which also appends a rebranded line
 * to the log file when a path is set and the level is at least 4. Per-call natives find their
 * engine through the call handle. Events from deliver and the media methods run only when the main
 * looper next processes its queue. invoke finds the jni_ method by name through reflection, and
 * first copies a requested or changed call type into the call so that later getters read it back.
 */
@Implements(value = NativeCommunicator.class, isInAndroidSdk = false)
public class ShadowNativeCommunicator {
	private static final AtomicLong sHandles = new AtomicLong(1);
	private static final Map<Long, Engine> sEngines = new ConcurrentHashMap<Long, Engine>();
	private static final Map<Long, Call> sCalls = new ConcurrentHashMap<Long, Call>();
	/** The registrar's accounts: address of record to password. */
	private static final Map<String, String> sAccounts = new ConcurrentHashMap<String, String>();
	private static Engine sLatest;

	@RealObject
	private NativeCommunicator mRealObject;

	/** The far end's registrar knows this account from now on. */
	public static void addAccount(String aor, String password) {
		sAccounts.put(aor, password);
	}

	/** The engine that was created last, the one the current Communicator uses. */
	public static Engine engine() {
		return sLatest;
	}

	/** One engine object, as create makes it. */
	public static class Engine {
		private final NativeCommunicator mOwner;
		private final Map<String, List<Object[]>> mRecorded = new HashMap<String, List<Object[]>>();
		byte[] audioBuffer;
		byte[] videoBuffer;
		public final String logPath;
		public final String[] rebrandings;
		public final int logLevel;
		String registeredAor;
		String registeredUser;
		String registeredName;
		int sampleRate = 16000;
		double performanceEstimate;
		public long lastCall;

		Engine(NativeCommunicator owner, byte[] audioBuffer, byte[] videoBuffer, String logPath,
				String[] rebrandings, int logLevel) {
			mOwner = owner;
			this.audioBuffer = audioBuffer;
			this.videoBuffer = videoBuffer;
			this.logPath = logPath;
			this.rebrandings = rebrandings;
			this.logLevel = logLevel;
		}

		/** The arguments of each call of the named native, oldest first. */
		public synchronized List<Object[]> calls(String name) {
			List<Object[]> calls = mRecorded.get(name);
			return calls == null ? Collections.<Object[]>emptyList() : new ArrayList<Object[]>(calls);
		}

		/** The arguments of the last call of the named native, or null. */
		public Object[] last(String name) {
			List<Object[]> calls = calls(name);
			return calls.isEmpty() ? null : calls.get(calls.size() - 1);
		}

		public void setPerformanceEstimate(double estimate) {
			performanceEstimate = estimate;
		}

		/** The far end calls: returns the new call's handle. */
		public long incomingCall(String fromUri, String fromUser, String displayName, int type, byte[] userData) {
			Call call = newCall(this, fromUri, fromUser, displayName, type, userData);
			deliver("jni_onIncomingCall", call.handle);
			return call.handle;
		}

		public void incomingMessage(String displayName, String user, String uri, String message) {
			deliver("jni_onIncomingMessage", displayName, user, uri, message);
		}

		/** Remote audio bytes, copied into the audio buffer that create was given. */
		public void remoteAudio(final byte[] audio) {
			post(new Runnable() {
				public void run() {
					System.arraycopy(audio, 0, audioBuffer, 0, audio.length);
					invoke("jni_onRemoteRawAudio", audio.length);
				}
			});
		}

		/** A remote RGB 565 frame: its size first, then its bytes into the current video buffer. */
		public void remoteVideoFrame(final int width, final int height, final byte[] frame) {
			post(new Runnable() {
				public void run() {
					invoke("jni_onRemoteRawImageSize", width, height);
					System.arraycopy(frame, 0, videoBuffer, 0, frame.length);
					invoke("jni_onRemoteRawImage", frame.length);
				}
			});
		}

		/** Any other engine event, by its jni_ method's name and arguments. */
		public void deliver(final String jniMethod, final Object... args) {
			post(new Runnable() {
				public void run() {
					invoke(jniMethod, args);
				}
			});
		}

		/** What the far end reports of a call's quality. */
		public void setCallQuality(long call, double quality) {
			sCalls.get(call).quality = quality;
		}

		void invoke(String jniMethod, Object... args) {
			Call call = args.length > 1 && args[0] instanceof Long ? sCalls.get(args[0]) : null;
			if (call != null && jniMethod.equals("jni_onCallTypeChangeRequested")) {
				call.requestedType = (Integer) args[1];
			} else if (call != null && jniMethod.equals("jni_onCallTypeChanged")) {
				call.type = (Integer) args[1];
			}
			for (Method method : NativeCommunicator.class.getDeclaredMethods()) {
				if (method.getName().equals(jniMethod)) {
					try {
						method.setAccessible(true);
						method.invoke(mOwner, args);
						return;
					} catch (Exception e) {
						throw new IllegalStateException(jniMethod, e);
					}
				}
			}
			throw new IllegalArgumentException("No engine event " + jniMethod);
		}

		synchronized void record(String name, Object... args) {
			List<Object[]> calls = mRecorded.get(name);
			if (calls == null) {
				calls = new ArrayList<Object[]>();
				mRecorded.put(name, calls);
			}
			calls.add(args);

			// INFO is 4 and DEBUG 5 in NativeCommunicator.LogLevel.
			if (logPath != null && logLevel >= 4) {
				String line = name + Arrays.deepToString(args);
				for (int i = 0; rebrandings != null && i + 1 < rebrandings.length; i += 2) {
					line = line.replace(rebrandings[i], rebrandings[i + 1]);
				}
				try (FileWriter writer = new FileWriter(logPath, true)) {
					writer.write(line + "\n");
				} catch (IOException e) {
					// As an engine does, it goes on without its log when the file can't be written.
				}
			}
		}
	}

	/** One call handle and what the Call_ getters read back. */
	static class Call {
		final long handle = sHandles.getAndIncrement();
		final Engine engine;
		final String fromUri;
		final String fromUser;
		final String fromDisplayName;
		final byte[] userData;
		final String identifier = "call-" + handle + "-" + System.nanoTime();
		int type;
		int requestedType;
		boolean held;
		boolean conference;
		double quality;

		Call(Engine engine, String fromUri, String fromUser, String fromDisplayName, int type, byte[] userData) {
			this.engine = engine;
			this.fromUri = fromUri;
			this.fromUser = fromUser;
			this.fromDisplayName = fromDisplayName;
			this.type = type;
			this.userData = userData;
		}
	}

	private static Call newCall(Engine engine, String fromUri, String fromUser, String displayName, int type,
			byte[] userData) {
		Call call = new Call(engine, fromUri, fromUser, displayName, type, userData);
		sCalls.put(call.handle, call);
		engine.lastCall = call.handle;
		return call;
	}

	private static void post(Runnable event) {
		new Handler(Looper.getMainLooper()).post(event);
	}

	private static Engine engine(long communicator) {
		return sEngines.get(communicator);
	}

	/** Records a per-call native on the engine that owns the call, and returns the call. */
	private static Call call(String name, long call, Object... args) {
		Call found = sCalls.get(call);
		Object[] all = new Object[args.length + 1];
		all[0] = call;
		System.arraycopy(args, 0, all, 1, args.length);
		found.engine.record(name, all);
		return found;
	}

	@Implementation
	protected long create(byte[] audioBuffer, int audioBufferSize, byte[] videoBuffer, int videoBufferSize,
			String logPath, String[] rebrandings, int logLevel) {
		long handle = sHandles.getAndIncrement();
		sLatest = new Engine(mRealObject, audioBuffer, videoBuffer, logPath, rebrandings, logLevel);
		sEngines.put(handle, sLatest);
		sLatest.record("create", logPath, rebrandings, logLevel);
		return handle;
	}

	@Implementation
	protected static void delete(long communicator) {
		sEngines.remove(communicator);
	}

	@Implementation
	protected static void start(long communicator, String[] codecs, boolean softwareEchoCan,
			long halfDuplexThreshold, long halfDuplexTrailer, String[] dnsServers, boolean tcpSip,
			long connectivityTimeoutMs, int playbackFormat) {
		Engine engine = engine(communicator);
		engine.record("start", codecs, softwareEchoCan, halfDuplexThreshold, halfDuplexTrailer, dnsServers,
				tcpSip, connectivityTimeoutMs, playbackFormat);
		for (String codec : codecs) {
			if (codec.startsWith("audio/")) {
				engine.sampleRate = (codec.equals("audio/pcma") || codec.equals("audio/pcmu")) ? 8000 : 16000;
				break;
			}
		}
	}

	@Implementation
	protected static void stop(long communicator) {
		engine(communicator).record("stop");
	}

	@Implementation
	protected static void setIceSettings(long communicator, String server, int port) {
		engine(communicator).record("setIceSettings", server, port);
	}

	@Implementation
	protected static void setFeccEnabled(long communicator, boolean enabled) {
		engine(communicator).record("setFeccEnabled", enabled);
	}

	@Implementation
	protected static void setAllowNeon(long communicator, boolean enable) {
		engine(communicator).record("setAllowNeon", enable);
	}

	@Implementation
	protected static void startAudioCapture(long communicator, int sampleRate, boolean playback) {
		engine(communicator).record("startAudioCapture", sampleRate, playback);
	}

	@Implementation
	protected static void startVideoCapture(long communicator, int width, int height) {
		engine(communicator).record("startVideoCapture", width, height);
	}

	@Implementation
	protected static void restartVideoCapture(long communicator, int width, int height) {
		engine(communicator).record("restartVideoCapture", width, height);
	}

	@Implementation
	protected static void stopAudioCapture(long communicator) {
		engine(communicator).record("stopAudioCapture");
	}

	@Implementation
	protected static void stopVideoCapture(long communicator) {
		engine(communicator).record("stopVideoCapture");
	}

	/** The arguments come in the order in which Communicator.login passes them. */
	@Implementation
	protected static void registerUser(long communicator, String aor, String username, String password,
			String deviceId, String userAgent, String displayName, String[] outboundProxies) {
		Engine engine = engine(communicator);
		engine.record("registerUser", aor, username, password, deviceId, userAgent, displayName, outboundProxies);
		String known = sAccounts.get(aor);
		if (known == null) {
			engine.deliver("jni_onRegistrationError", aor, 404, "Not Found");
		} else if (!known.equals(password)) {
			engine.deliver("jni_onRegistrationError", aor, 403, "Invalid password provided");
		} else {
			engine.registeredAor = aor;
			engine.registeredUser = username;
			engine.registeredName = displayName;
			engine.deliver("jni_onRegistrationSuccess", aor);
		}
	}

	@Implementation
	protected static void unregisterUser(long communicator) {
		Engine engine = engine(communicator);
		engine.record("unregisterUser");
		engine.registeredAor = null;
	}

	@Implementation
	protected static long placeCall(long communicator, String callee, int type, String displayName,
			boolean multiParty, byte[] userData) {
		Engine engine = engine(communicator);
		engine.record("placeCall", callee, type, displayName, multiParty, userData);
		Call call = newCall(engine, engine.registeredAor, engine.registeredUser, engine.registeredName, type, userData);
		call.conference = multiParty;
		engine.deliver("jni_onCallPlaced", call.handle);
		return call.handle;
	}

	@Implementation
	protected static void handRawAudio(long communicator, byte[] buffer, int length, long timestamp) {
		engine(communicator).record("handRawAudio", length, timestamp);
	}

	@Implementation
	protected static void handRawPlayedAudio(long communicator, byte[] buffer, int length, long timestamp) {
		engine(communicator).record("handRawPlayedAudio", length, timestamp);
	}

	@Implementation
	protected static void handRawImage(long communicator, byte[] buffer, int length, long timestamp, int width,
			int height) {
		engine(communicator).record("handRawImage", length, timestamp, width, height);
	}

	@Implementation
	protected static void setVideoPlaybackBuffer(long communicator, byte[] buffer, int size) {
		Engine engine = engine(communicator);
		engine.record("setVideoPlaybackBuffer", size);
		engine.videoBuffer = buffer;
	}

	@Implementation
	protected static double getDeviceRelativePerformanceEstimate(long communicator) {
		return engine(communicator).performanceEstimate;
	}

	@Implementation
	protected static void setRequestedIncomingVideoResolution(long communicator, int width, int height) {
		engine(communicator).record("setRequestedIncomingVideoResolution", width, height);
	}

	@Implementation
	protected static void setLocalIpAddresses(long communicator, String[] addresses) {
		engine(communicator).record("setLocalIpAddresses", (Object) addresses);
	}

	@Implementation
	protected static void setConferenceFactoryUri(long communicator, String uri) {
		engine(communicator).record("setConferenceFactoryUri", uri);
	}

	/** The arguments come in the order in which Communicator.sendMessage passes them. */
	@Implementation
	protected static void sendMessage(long communicator, String displayName, String aor, String message) {
		engine(communicator).record("sendMessage", displayName, aor, message);
	}

	@Implementation
	protected static void setHalfDuplexSettings(long communicator, long threshold, long trailer) {
		engine(communicator).record("setHalfDuplexSettings", threshold, trailer);
	}

	@Implementation
	protected static void Call_sendRinging(long call) {
		call("Call_sendRinging", call);
	}

	@Implementation
	protected static void Call_rejectCall(long call, int reason) {
		// CALLTERMINATED_REJECTED
		call("Call_rejectCall", call, reason).engine.deliver("jni_onCallTerminated", call, 8);
	}

	@Implementation
	protected static void Call_acceptCall(long call) {
		call("Call_acceptCall", call).engine.deliver("jni_onCallAnswered", call);
	}

	@Implementation
	protected static void Call_terminateCall(long call) {
		// CALLTERMINATED_LOCALBYE
		call("Call_terminateCall", call).engine.deliver("jni_onCallTerminated", call, 4);
	}

	@Implementation
	protected static void Call_addUser(long call, String aor, String displayName) {
		call("Call_addUser", call, aor, displayName).conference = true;
	}

	@Implementation
	protected static void Call_sendOutgoingVideo(long call, boolean send) {
		call("Call_sendOutgoingVideo", call, send);
	}

	@Implementation
	protected static void Call_sendOutgoingAudio(long call, boolean send) {
		call("Call_sendOutgoingAudio", call, send);
	}

	@Implementation
	protected static void Call_playIncomingVideo(long communicator, long call) {
		call("Call_playIncomingVideo", call);
	}

	@Implementation
	protected static void Call_stopIncomingVideo(long communicator, long call) {
		call("Call_stopIncomingVideo", call);
	}

	@Implementation
	protected static void Call_playIncomingAudio(long communicator, long call, int sampleRate, boolean openSl) {
		call("Call_playIncomingAudio", call, sampleRate, openSl);
	}

	@Implementation
	protected static void Call_stopIncomingAudio(long communicator, long call) {
		call("Call_stopIncomingAudio", call);
	}

	@Implementation
	protected static void Call_sendDtmf(long call, char digit) {
		call("Call_sendDtmf", call, digit);
	}

	@Implementation
	protected static double Call_getCallQuality(long call) {
		return sCalls.get(call).quality;
	}

	@Implementation
	protected static String Call_getCallIdentifier(long call) {
		return sCalls.get(call).identifier;
	}

	@Implementation
	protected static byte[] Call_getUserData(long call) {
		return sCalls.get(call).userData;
	}

	@Implementation
	protected static String Call_getFromURI(long call) {
		return sCalls.get(call).fromUri;
	}

	@Implementation
	protected static boolean Call_isConference(long call) {
		return sCalls.get(call).conference;
	}

	@Implementation
	protected static String Call_getFromUser(long call) {
		return sCalls.get(call).fromUser;
	}

	@Implementation
	protected static String Call_getFromDisplayName(long call) {
		return sCalls.get(call).fromDisplayName;
	}

	@Implementation
	protected static int Call_getCallType(long call) {
		return sCalls.get(call).type;
	}

	@Implementation
	protected static void Call_deleteCall(long call) {
		call("Call_deleteCall", call);
		sCalls.remove(call);
	}

	@Implementation
	protected static int Call_getAudioSampleRate(long communicator, long call) {
		return engine(communicator).sampleRate;
	}

	@Implementation
	protected static void Call_audioPathChanged(long call) {
		call("Call_audioPathChanged", call);
	}

	@Implementation
	protected static void Call_setAudioCaptureVolume(long call, double volume) {
		call("Call_setAudioCaptureVolume", call, volume);
	}

	@Implementation
	protected static void Call_setAudioPlaybackVolume(long call, double volume) {
		call("Call_setAudioPlaybackVolume", call, volume);
	}

	@Implementation
	protected static void Call_setDeviceOrientation(long call, int orientation) {
		call("Call_setDeviceOrientation", call, orientation);
	}

	@Implementation
	protected static void Call_muteOutboundAudio(long call) {
		call("Call_muteOutboundAudio", call);
	}

	@Implementation
	protected static void Call_unmuteOutboundAudio(long call) {
		call("Call_unmuteOutboundAudio", call);
	}

	@Implementation
	protected static void Call_muteInboundAudio(long call) {
		call("Call_muteInboundAudio", call);
	}

	@Implementation
	protected static void Call_unmuteInboundAudio(long call) {
		call("Call_unmuteInboundAudio", call);
	}

	@Implementation
	protected static void Call_muteOutboundVideo(long call) {
		call("Call_muteOutboundVideo", call);
	}

	@Implementation
	protected static void Call_unmuteOutboundVideo(long call) {
		call("Call_unmuteOutboundVideo", call);
	}

	@Implementation
	protected static void Call_setCallHeld(long call, boolean held) {
		call("Call_setCallHeld", call, held).held = held;
	}

	@Implementation
	protected static boolean Call_getCallHeld(long call) {
		return sCalls.get(call).held;
	}

	@Implementation
	protected static void Call_changeCallType(long call, int type) {
		call("Call_changeCallType", call, type);
	}

	@Implementation
	protected static void Call_acceptCallTypeChange(long call) {
		Call found = call("Call_acceptCallTypeChange", call);
		found.engine.deliver("jni_onCallTypeChanged", call, found.requestedType);
	}

	@Implementation
	protected static void Call_rejectCallTypeChange(long call) {
		call("Call_rejectCallTypeChange", call);
	}
}
