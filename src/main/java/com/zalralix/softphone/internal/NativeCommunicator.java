/*
 * Wraps one native communications engine, held as a handle in communicator, behind a Java API for
 * SIP registration, calls, messaging and media capture. The constructor creates the engine and
 * gives it two Java byte arrays that the remote-audio and remote-video callbacks later pass to the
 * subclass with a size. Public methods log, return early when the handle is 0, and forward to
 * static natives. The private jni_ methods are callbacks from the native side: they forward to the
 * abstract hooks, or to per-call wrappers that getCall looks up or creates in calls, and they
 * catch and log every Exception so none propagates back. start must run before calls are placed,
 * because it hands the engine its DNS servers, stores the Context and sends the first list of
 * local addresses.
 */
package com.zalralix.softphone.internal;

import android.content.Context;
import android.net.DhcpInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.util.Log;

import com.zalralix.softphone.User;
import com.zalralix.softphone.util.DeviceUtilities;
import com.zalralix.softphone.view.RemoteVideoView;

import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public abstract class NativeCommunicator {

	/**
	 * Tag for every log line in this class; the same string names the native library loaded in the
	 * static initializer.
	 */
	static final String LOG_TAG = "communicatorjni";
	/**
	 * Native engine handle returned by create; every method treats 0 as having no engine and logs
	 * instead of calling native code.
	 */
	long communicator;
	/**
	 * Shared with the engine at create time; jni_onRemoteRawAudio passes this same array to the
	 * subclass with only a valid byte count, so only the first size bytes hold the current frame.
	 */
	private byte[] audioPlaybackBuffer = new byte[4096];
	/**
	 * Initial remote-video buffer, also given to create; jni_onRemoteRawImageSize swaps in a
	 * larger array when a frame needs more bytes, and re-registers it with setVideoPlaybackBuffer.
	 */
	private byte[] videoPlaybackBuffer = new byte[55296];
	/**
	 * Per-call wrappers keyed by native call handle; every read or write synchronizes on the map
	 * itself rather than on this object.
	 */
	Map<Long, NativeCommunicatorCall> calls;
	private int communicatorUsage;
	/**
	 * Guarded by the instance lock in start and stop, so a second start or stop only logs.
	 */
	private boolean started;
	/**
	 * Set in start and read by updateLocalIpAddresses; it stays null until start has run.
	 */
	private Context myContext;
	/**
	 * Set in start and used by jni_onRemoteRawImageSize to compute bytes per frame.
	 */
	private RemoteVideoView.PlaybackPixelFormat playbackFormat;

	/**
	 * Passed to the engine as its ordinal, so reordering the constants changes the level the
	 * engine receives, for example INFO is 4.
	 */
	public enum LogLevel {
		FATAL, CRIT, ERROR, WARN, INFO, DEBUG,
	}

	public NativeCommunicator() {
		// No log file, no rebrandings, INFO logging.
		this(null, new String[0], LogLevel.INFO);
	}

	/**
	 * Field initializers run before this body, so both playback arrays already exist when create
	 * receives them and their lengths.
	 */
	public NativeCommunicator(String logLocation, String[] rebrandings,
			LogLevel logLevel) {
		this.communicator = create(audioPlaybackBuffer,
				audioPlaybackBuffer.length, videoPlaybackBuffer,
				videoPlaybackBuffer.length, logLocation, rebrandings,
				logLevel.ordinal());
		this.calls = new HashMap<Long, NativeCommunicatorCall>();
	}

	/**
	 * Renders a byte as 0 to 255: for example -64 is negative, so 256 is added and "192" is
	 * returned, while 10 gives "10".
	 */
	private String toUnsignedString(byte signed) {
		if (signed < 0) {
			return Integer.toString(signed + 256);
		} else {
			return Integer.toString(signed);
		}
	}

	protected abstract void onRegistrationSuccess(String aor);

	protected abstract void onRegistrationError(String aor, int code,
			String sipReason);

	protected abstract void onRegistrationRetry(String aor);

	protected abstract void onIncomingCall(long call);

	protected abstract void onRemoteRawAudio(byte[] audio, int size);

	protected abstract void onRemoteRawImage(byte[] image, int size);

	protected abstract void onRemoteRawImageSize(int width, int height);

	protected abstract void onCaptureAudioLevel(int micLevel);

	protected abstract void onIncomingMessage(String displayName,
			String user, String uri, String message);

	protected abstract NativeCommunicatorCall newCommunicatorCall(
			long communicatorCall);

	public RemoteVideoView.PlaybackPixelFormat getPlaybackPixelFormat() {
		return this.playbackFormat;
	}

	/**
	 * Does nothing but log if already started, and returns silently when the handle is 0. A null
	 * codecs array throws NullPointerException after the start-up parameters have been logged,
	 * before anything is passed to native code. DNS servers are read from the Context given here,
	 * before it is stored.
	 */
	public synchronized void start(Context context,
			String[] codecs, boolean softwareEchoCan,
			long halfDuplexThreshold, long halfDuplexTrailer,
			boolean tcpSip, long connectivityTimeoutMs,
			RemoteVideoView.PlaybackPixelFormat playbackFormat) {
		if (!this.started) {
			if (this.communicator == 0) {
				Log.e(LOG_TAG, "Method called on null communicator.");
				return;
			}
			Log.i(LOG_TAG, "Starting communicator: useEchocan "
					+ softwareEchoCan + " half-duplex thresh (0 means OFF):"
					+ halfDuplexThreshold + " connTimeoutMs:"
					+ connectivityTimeoutMs);
			if (codecs == null)
				throw new NullPointerException("Null mime types.");
			// Stored before the native start so the field is set by the time the engine can report
			// a remote image size.
			this.playbackFormat = playbackFormat;
			start(this.communicator, codecs, softwareEchoCan,
					halfDuplexThreshold, halfDuplexTrailer,
					updateLocalDnsServers(context), tcpSip,
					connectivityTimeoutMs, playbackFormat.ordinal());
			Log.i(LOG_TAG, "Communicator started");
			// Must be assigned before updateLocalIpAddresses, whose Wi-Fi-manager path only runs
			// when myContext is non-null.
			this.myContext = context;

			updateLocalIpAddresses();

			this.started = true;
		} else {
			Log.i(LOG_TAG, "Communicator already started");
		}
	}

	/**
	 * Kills every known call wrapper while holding the calls lock, then stops the engine. When the
	 * handle is 0, it returns after killing the calls and leaves started true.
	 */
	public synchronized void stop() {
		if (this.started) {
			synchronized (this.calls) {
				for (Map.Entry<Long, NativeCommunicatorCall> callMapEntry : this.calls
						.entrySet())
					callMapEntry.getValue().kill();
			}

			if (this.communicator == 0) {
				Log.e(LOG_TAG, "Method called on null communicator.");
				return;
			}
			Log.i(LOG_TAG, "Stopping communicator");
			stop(this.communicator);
			Log.i(LOG_TAG, "Communicator stopped");
			this.started = false;
		} else {
			Log.i(LOG_TAG, "Communicator already stopped");
		}
	}

	/**
	 * Releases the native engine when this object is collected. It calls delete but not stop, and
	 * super.finalize runs even if delete throws.
	 */
	@Override
	protected void finalize() throws Throwable {
		try {
			if (this.communicator == 0) {
				Log.e(LOG_TAG, "Method called on null communicator.");
				return;
			}
			delete(this.communicator);
		} finally {
			super.finalize();
		}
	}

	/**
	 * Returns the one wrapper for a native call handle and creates it on first use through the
	 * subclass factory, so repeated callbacks for the same handle share one object. It returns
	 * null for handle 0. The lookup and insert happen under the map lock, so two threads cannot
	 * create two wrappers for one handle.
	 */
	protected NativeCommunicatorCall getCall(long communicatorCall) {
		NativeCommunicatorCall call = null;

		if (communicatorCall == 0) {
			Log.e(LOG_TAG, "getCall invoked with communicatorCall == 0");
			return call;
		}

		synchronized (this.calls) {
			call = this.calls.get(communicatorCall);

			if (call == null) {
				call = newCommunicatorCall(communicatorCall);

				this.calls.put(communicatorCall, call);
			}
		}

		return call;
	}

	public void setIceSettings(String stunServer, int stunPort) {
		Log.i(LOG_TAG, "setIceSettings");
		if (this.communicator == 0) {
			Log.e(LOG_TAG, "Method called on null communicator.");
			return;
		}
		setIceSettings(this.communicator, stunServer, stunPort);
	}

	public void setFeccEnabled(boolean fECCSupport) {
		Log.i(LOG_TAG, "setFeccEnabled");
		if (this.communicator == 0) {
			Log.e(LOG_TAG, "Method called on null communicator.");
			return;
		}
		setFeccEnabled(this.communicator, fECCSupport);
	}

	public void setHalfDuplexSettings(long halfDuplexThreshold,
			long halfDuplexTrailer) {
		Log.i(LOG_TAG, "setHalfDuplexSettings thresh:" + halfDuplexThreshold
				+ " trailer:" + halfDuplexTrailer);
		if (this.communicator == 0) {
			Log.e(LOG_TAG, "Method called on null communicator.");
			return;
		}
		setHalfDuplexSettings(this.communicator, halfDuplexThreshold,
				halfDuplexTrailer);
	}

	public void setAllowNeon(boolean enable) {
		Log.i(LOG_TAG, "setAllowNeon " + (enable ? "true" : "false"));
		if (this.communicator == 0) {
			Log.e(LOG_TAG, "setAllowNeon called on null communicator.");
			return;
		}
		setAllowNeon(this.communicator, enable);
	}

	public void startAudioCapture(int sampleRate, boolean playback) {
		Log.i(LOG_TAG, "startAudioCapture");
		if (this.communicator == 0) {
			Log.e(LOG_TAG, "Method called on null communicator.");
			return;
		}
		startAudioCapture(this.communicator, sampleRate, playback);
	}

	/**
	 * Logs the thread id and every frame of the current stack at info level before forwarding;
	 * restartVideoCapture and stopVideoCapture do the same.
	 */
	public void startVideoCapture(int width, int height) {
		Log.i(LOG_TAG,
				"startVideoCapture in java thread "
						+ Thread.currentThread().getId());
		for (StackTraceElement ste : Thread.currentThread().getStackTrace())
			Log.i(LOG_TAG, "\t" + ste + "\n");
		if (this.communicator == 0) {
			Log.e(LOG_TAG, "Method called on null communicator.");
			return;
		}
		startVideoCapture(this.communicator, width, height);
	}

	public void restartVideoCapture(int width, int height) {
		Log.i(LOG_TAG,
				"restartVideoCapture in java thread "
						+ Thread.currentThread().getId());
		for (StackTraceElement ste : Thread.currentThread().getStackTrace())
			Log.i(LOG_TAG, "\t" + ste + "\n");
		if (this.communicator == 0) {
			Log.e(LOG_TAG, "Method called on null communicator.");
			return;
		}
		restartVideoCapture(this.communicator, width, height);
	}

	public void stopAudioCapture() {
		Log.i(LOG_TAG, "stopAudioCapture");
		if (this.communicator == 0) {
			Log.e(LOG_TAG, "Method called on null communicator.");
			return;
		}
		stopAudioCapture(this.communicator);
	}

	public void stopVideoCapture() {
		Log.i(LOG_TAG,
				"stopVideoCapture in java thread "
						+ Thread.currentThread().getId());
		for (StackTraceElement ste : Thread.currentThread().getStackTrace())
			Log.i(LOG_TAG, "\t" + ste + "\n");
		if (this.communicator == 0) {
			Log.e(LOG_TAG, "Method called on null communicator.");
			return;
		}
		stopVideoCapture(this.communicator);
	}

	public void registerUser(String aor, String username, String password,
			String deviceId, String userAgent,
			String displayName, String[] outboundProxies) {
		Log.i(LOG_TAG, "registerUser");
		if (this.communicator == 0) {
			Log.e(LOG_TAG, "Method called on null communicator.");
			return;
		}
		registerUser(this.communicator, aor, username, password, deviceId,
				userAgent, displayName, outboundProxies);
	}

	public void unregisterUser() {
		Log.i(LOG_TAG, "unregisterUser");
		if (this.communicator == 0) {
			Log.e(LOG_TAG, "Method called on null communicator.");
			return;
		}
		unregisterUser(this.communicator);
	}

	public void reregisterUser() {
		Log.i(LOG_TAG, "reregisterUser");
		if (this.communicator == 0) {
			Log.e(LOG_TAG, "Method called on null communicator.");
			return;
		}
		reregisterUser(this.communicator);
	}

	/**
	 * Refreshes the engine's local addresses first, so the call is placed with the current
	 * interface list. The native handle returned is turned into a wrapper, which is null if that
	 * handle is 0; the method also returns null when the engine handle is 0.
	 */
	public NativeCommunicatorCall placeCall(String callee,
			NativeCommunicatorCall.CallType type, String displayName,
			boolean multiParty, byte[] userData) {
		Log.i(LOG_TAG, "placeCall");
		if (this.communicator == 0) {
			Log.e(LOG_TAG, "Method called on null communicator.");
			return null;
		}

		updateLocalIpAddresses();

		long communicatorCall = placeCall(this.communicator, callee,
				type.ordinal(), displayName, multiParty, userData);
		return getCall(communicatorCall);
	}

	public void handRawAudio(byte[] buffer, int length, long timestampUs) {
		if (this.communicator == 0) {
			Log.e(LOG_TAG, "handRawAudio called on null communicator.");
			return;
		}
		handRawAudio(this.communicator, buffer, length, timestampUs);
	}

	public void handRawPlayedAudio(byte[] buffer, int length,
			long timestampUs) {
		if (this.communicator == 0) {
			Log.e(LOG_TAG, "handRawPlayedAudio called on null communicator.");
			return;
		}
		handRawPlayedAudio(this.communicator, buffer, length, timestampUs);
	}

	/**
	 * A null buffer throws NullPointerException, unlike a 0 handle, which only logs and returns.
	 */
	public void handRawImage(byte[] buffer, int length, long timestampUs,
			int width, int height) {
		if (this.communicator == 0) {
			Log.e(LOG_TAG, "handRawImage called on null communicator.");
			return;
		}
		if (buffer == null) {
			Log.e(LOG_TAG, "handRawImage given a null data");
			throw new NullPointerException("Null data.");
		}
		handRawImage(this.communicator, buffer, length, timestampUs, width,
				height);
	}

	/**
	 * Returns 0 when there is no engine, so callers cannot tell that case from a real estimate of
	 * 0.
	 */
	public double getDeviceRelativePerformanceEstimate() {
		Log.i(LOG_TAG, "getDeviceRelativePerformanceEstimate");
		if (this.communicator == 0) {
			Log.e(LOG_TAG,
					"getDeviceRelativePerformanceEstimate called on null communicator.");
			return 0;
		}
		return getDeviceRelativePerformanceEstimate(this.communicator);
	}

	public void setRequestedIncomingVideoResolution(int width, int height) {
		Log.i(LOG_TAG, "setRequestedIncomingVideoResolution " + width + " "
				+ height);
		if (this.communicator == 0) {
			Log.e(LOG_TAG,
					"setRequestedIncomingVideoResolution called on null communicator.");
			return;
		}
		setRequestedIncomingVideoResolution(this.communicator, width, height);
	}

	/**
	 * Copies the list into a String array for the native call; a null list throws
	 * NullPointerException.
	 */
	public void setLocalIpAddresses(List<String> ipAddresses) {
		Log.i(LOG_TAG, "setLocalIpAddresses");
		if (this.communicator == 0) {
			Log.e(LOG_TAG, "Method called on null communicator.");
			return;
		}
		setLocalIpAddresses(this.communicator,
				ipAddresses.toArray(new String[0]));
	}

	public void setConferenceFactoryUri(String conferenceFactoryUri) {
		Log.i(LOG_TAG, "setConferenceFactoryUri " + conferenceFactoryUri);
		if (this.communicator == 0) {
			Log.e(LOG_TAG, "Method called on null communicator.");
			return;
		}
		setConferenceFactoryUri(this.communicator, conferenceFactoryUri);
	}

	public void sendMessage(String displayName, String aor,
			String message) {
		Log.i(LOG_TAG, "sendMessage " + displayName + " " + aor + " "
				+ message);
		if (this.communicator == 0) {
			Log.e(LOG_TAG, "Method called on null communicator.");
			return;
		}
		sendMessage(this.communicator, displayName, aor, message);
	}

	/**
	 * Picks the local IPv4 addresses to give the engine. When DeviceUtilities.isGalaxyS4() is true
	 * and a Context is stored, the Wi-Fi manager's address is sent alone and the method returns.
	 * If that address is 0 or any exception occurs, the method falls through to enumerating every
	 * interface.
	 */
	private void updateLocalIpAddresses() {
		if (DeviceUtilities.isGalaxyS4()) {
			if (this.myContext != null) {
				try {
					WifiManager manager = (WifiManager) this.myContext
							.getSystemService(Context.WIFI_SERVICE);
					WifiInfo wifiInfo = manager.getConnectionInfo();

					if (wifiInfo != null) {
						int ipAddr = wifiInfo.getIpAddress();

						if (ipAddr != 0) {
							String ipAddress = String.format("%d.%d.%d.%d",
									ipAddr & 0xFF, ipAddr >> 8 & 0xFF,
									ipAddr >> 16 & 0xFF, ipAddr >> 24 & 0xFF);

							Log.i(LOG_TAG, "WifiManager found wifi IP address "
									+ ipAddress + ": using it.");

							List<String> ips = new ArrayList<String>();
							ips.add(ipAddress);
							setLocalIpAddresses(ips);
							return;
						}
					}
				} catch (Exception e) {
					Log.e(LOG_TAG,
							"Caught exception whilst trying to do galaxy s4 wifi IP address detection: "
									+ e
									+ ". Falling back to normal mode.");
				}
			}
		}

		try {
			String wifiAddress = null;
			List<String> ipAddresses = new ArrayList<String>();

			Enumeration<NetworkInterface> networkInterfaces = NetworkInterface
					.getNetworkInterfaces();

			// Keeps only IPv4 addresses that are not loopback, wildcard or link-local, and formats
			// each one octet by octet with toUnsignedString.
			if (networkInterfaces != null) {
				while (networkInterfaces.hasMoreElements()) {
					NetworkInterface networkInterface = networkInterfaces
							.nextElement();

					Enumeration<InetAddress> inetAddresses = networkInterface
							.getInetAddresses();

					while (inetAddresses.hasMoreElements()) {
						InetAddress inetAddress = inetAddresses
								.nextElement();

						if ((!inetAddress.isLoopbackAddress())
								&& (!inetAddress.isAnyLocalAddress())
								&& (!inetAddress.isLinkLocalAddress())
								&& ((inetAddress instanceof Inet4Address))) {
							byte[] addr = inetAddress.getAddress();

							String ipAddress = toUnsignedString(addr[0]) + "."
									+ toUnsignedString(addr[1]) + "."
									+ toUnsignedString(addr[2]) + "."
									+ toUnsignedString(addr[3]);

							Log.i(LOG_TAG,
									networkInterface.getName() + " has address "
											+ ipAddress);
							ipAddresses.add(ipAddress);

							// Interfaces named w* / e* are taken to be wifi / ethernet
							if ((networkInterface.getName().startsWith("w"))
									|| (networkInterface.getName()
											.startsWith("e"))) {
								// If several interfaces match, the last one enumerated wins.
								wifiAddress = ipAddress;
							}

						}

					}

				}

			}

			// On the same device check, a guessed Wi-Fi or Ethernet address replaces the whole
			// list; otherwise every kept address is sent, which may be an empty list.
			if ((wifiAddress != null) && (DeviceUtilities.isGalaxyS4())) {
				Log.i(LOG_TAG, "Guessed wifi IP of " + wifiAddress
						+ ": using it and only it.");
				ipAddresses.clear();
				ipAddresses.add(wifiAddress);
			}

			setLocalIpAddresses(ipAddresses);
		} catch (SocketException e) {
			// On a SocketException nothing is sent, so the engine keeps whatever addresses it had
			// before.
			Log.e(LOG_TAG, "Error!", e);
		}
	}

	/**
	 * Returns the DHCP-provided DNS servers as dotted strings; a server set to 0 is left out, so
	 * the array has zero, one or two entries.
	 */
	private String[] updateLocalDnsServers(Context context) {
		List<String> dnsServers = new ArrayList<String>();

		WifiManager wm = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);

		DhcpInfo dhcpInfo = wm.getDhcpInfo();

		// DhcpInfo holds addresses with the first octet in the lowest byte
		if (dhcpInfo.dns1 != 0) {
			int dns1 = dhcpInfo.dns1;
			// Same octet order as the Wi-Fi address: the low byte is printed first, then the value
			// is shifted right by 8, 16 and 24 bits for the later octets.
			dnsServers.add("" + (dns1 & 0xFF) + '.' + (dns1 >> 8 & 0xFF)
					+ '.' + (dns1 >> 16 & 0xFF) + '.' + (dns1 >> 24 & 0xFF));
		}
		if (dhcpInfo.dns2 != 0) {
			int dns2 = dhcpInfo.dns2;
			dnsServers.add("" + (dns2 & 0xFF) + '.' + (dns2 >> 8 & 0xFF)
					+ '.' + (dns2 >> 16 & 0xFF) + '.' + (dns2 >> 24 & 0xFF));
		}

		return dnsServers.toArray(new String[0]);
	}

	private void jni_onRegistrationSuccess(String aor) {
		Log.i(LOG_TAG, "jni_onRegistrationSuccess");
		try {
			onRegistrationSuccess(aor);
		} catch (Exception e) {
			Log.e(LOG_TAG, "Exception in onRegistrationSuccess: ", e);
		}
	}

	private void jni_onRegistrationError(String aor, int code,
			String sipReason) {
		Log.i(LOG_TAG, "jni_onRegistrationError");
		try {
			onRegistrationError(aor, code, sipReason);
		} catch (Exception e) {
			Log.e(LOG_TAG, "Exception in onRegistrationError: ", e);
		}
	}

	private void jni_onRegistrationRetry(String aor) {
		Log.i(LOG_TAG, "jni_onRegistrationRetry");
		try {
			onRegistrationRetry(aor);
		} catch (Exception e) {
			Log.e(LOG_TAG, "Exception in onRegistrationRetry: ", e);
		}
	}

	/**
	 * Refreshes local addresses before the subclass sees the new call handle; any exception from
	 * either step is caught and logged.
	 */
	private void jni_onIncomingCall(long communicatorCall) {
		Log.i(LOG_TAG, "jni_onIncomingCall");
		try {
			updateLocalIpAddresses();
			onIncomingCall(communicatorCall);
		} catch (Exception e) {
			Log.e(LOG_TAG, "Exception in onIncomingCall: ", e);
		}
	}

	private void jni_onCaptureAudioLevel(int micLevel) {
		try {
			onCaptureAudioLevel(micLevel);
		} catch (Exception e) {
			Log.e(LOG_TAG, "Exception in onCaptureAudioLevel: ", e);
		}
	}

	/**
	 * Only the size arrives from native code; the data has already been written into
	 * audioPlaybackBuffer.
	 */
	private void jni_onRemoteRawAudio(int size) {
		try {
			onRemoteRawAudio(this.audioPlaybackBuffer, size);
		} catch (Exception e) {
			Log.e(LOG_TAG, "Exception in onRemoteRawAudio: ", e);
		}
	}

	private void jni_onRemoteRawImage(int size) {
		try {
			onRemoteRawImage(this.videoPlaybackBuffer, size);
		} catch (Exception e) {
			Log.e(LOG_TAG, "Exception in onRemoteRawImage: ", e);
		}
	}

	/**
	 * The subclass hook runs first, then the buffer only ever grows. For example, 640x480 at 2
	 * bytes per pixel needs 614400 bytes, and a new array of that size replaces the current one if
	 * it is shorter. A buffer already large enough is kept as is.
	 */
	private void jni_onRemoteRawImageSize(int width, int height) {
		try {
			onRemoteRawImageSize(width, height);

			int bytesRequired = width * height
					* this.playbackFormat.getBytesPerPixel();

			if (this.videoPlaybackBuffer.length >= bytesRequired)
				return;
			this.videoPlaybackBuffer = new byte[bytesRequired];
			// With no engine the new array is still kept, but it is not registered with native
			// code.
			if (this.communicator != 0)
				setVideoPlaybackBuffer(this.communicator,
						this.videoPlaybackBuffer, bytesRequired);
			else
				Log.e(LOG_TAG, "Method called on null communicator.");
		} catch (Exception e) {
			Log.e(LOG_TAG, "Exception in onRemoteRawImageSize: ", e);
		}
	}

	private void jni_onIncomingMessage(String displayName, String user,
			String uri, String message) {
		Log.i(LOG_TAG, "jni_onIncomingMessage");
		try {
			onIncomingMessage(displayName, user, uri, message);
		} catch (Exception e) {
			Log.e(LOG_TAG, "Exception in onIncomingMessage", e);
		}
	}

	/**
	 * The reason arrives as an ordinal into CallTerminatedReason; an out-of-range value throws,
	 * and the exception is caught and logged before the wrapper's onCallTerminated or delete runs.
	 */
	private void jni_onCallTerminated(long communicatorCall, int reason) {
		Log.i(LOG_TAG, "jni_onCallTerminated");
		try {
			NativeCommunicatorCall call = getCall(communicatorCall);
			if (call != null) {
				call.onCallTerminated(NativeCommunicatorCall.CallTerminatedReason
						.values()[reason]);
				call.delete();
			}
		} catch (Exception e) {
			Log.e(LOG_TAG, "Exception in onCallTerminated: ", e);
		}
	}

	/**
	 * getCall creates the wrapper if this is the first event for the handle, so callbacks for
	 * calls unknown to Java still reach a wrapper.
	 */
	private void jni_onCallPlaced(long communicatorCall) {
		Log.i(LOG_TAG, "jni_onCallPlaced");
		try {
			NativeCommunicatorCall call = getCall(communicatorCall);
			if (call != null)
				call.onCallPlaced();
		} catch (Exception e) {
			Log.e(LOG_TAG, "Exception in onCallPlaced: ", e);
		}
	}

	private void jni_onRemoteRinging(long communicatorCall) {
		Log.i(LOG_TAG, "jni_onRemoteRinging");
		try {
			NativeCommunicatorCall call = getCall(communicatorCall);
			if (call != null)
				call.onRemoteRinging();
		} catch (Exception e) {
			Log.e(LOG_TAG, "Exception in onRemoteRinging: ", e);
		}
	}

	private void jni_onCallAnswered(long communicatorCall) {
		Log.i(LOG_TAG, "jni_onCallAnswered");
		try {
			NativeCommunicatorCall call = getCall(communicatorCall);
			if (call != null)
				call.onCallAnswered();
		} catch (Exception e) {
			Log.e(LOG_TAG, "Exception in onCallAnswered: ", e);
		}
	}

	private void jni_onRemoteAudioLevel(long communicatorCall, int level) {
		try {
			NativeCommunicatorCall call = getCall(communicatorCall);
			if (call != null)
				call.onRemoteAudioLevel(level);
		} catch (Exception e) {
			Log.e(LOG_TAG, "Exception in onRemoteAudioLevel: ", e);
		}
	}

	/**
	 * Both ints are ordinals into the wrapper's enums, so the native and Java enum orders must
	 * match.
	 */
	private void jni_onRemoteCameraMetadata(long communicatorCall, int cameraType,
			int deviceOrientation) {
		Log.i(LOG_TAG, "jni_onRemoteCameraMetadata");
		try {
			NativeCommunicatorCall call = getCall(communicatorCall);
			call.onRemoteCameraMetadata(
					NativeCommunicatorCall.CameraType.values()[cameraType],
					NativeCommunicatorCall.DeviceOrientation.values()[deviceOrientation]);
		} catch (Exception e) {
			Log.e(LOG_TAG, "Exception in onRemoteCameraMetadata: ", e);
		}
	}

	private void jni_onCallLogsGenerated(long communicatorCall, byte[] logs,
			String logSchema, String callId, String userAgent) {
		Log.i(LOG_TAG, "jni_onCallLogsGenerated");
		try {
			NativeCommunicatorCall call = getCall(communicatorCall);
			call.onCallLogsGenerated(logs, logSchema, callId, userAgent);
		} catch (Exception e) {
			Log.e(LOG_TAG, "Exception in onCallLogsGenerated: ", e);
		}
	}

	private void jni_onSendVideoResolution(long communicatorCall, int width,
			int height) {
		Log.i(LOG_TAG, "jni_onSendVideoResolution");
		try {
			NativeCommunicatorCall call = getCall(communicatorCall);
			call.onSendVideoResolution(width, height);
		} catch (Exception e) {
			Log.e(LOG_TAG, "Exception on onSendVideoResolution: ", e);
		}
	}

	private void jni_onConferenceTransferStarted(long communicatorCall) {
		Log.i(LOG_TAG, "jni_onConferenceTransferStarted");
		try {
			NativeCommunicatorCall call = getCall(communicatorCall);
			call.onConferenceTransferStarted();
		} catch (Exception e) {
			Log.e(LOG_TAG, "Exception in onConferenceTransferStarted: ", e);
		}
	}

	private void jni_onConferenceCallStarted(long communicatorCall) {
		Log.i(LOG_TAG, "jni_onConferenceCallStarted");
		try {
			NativeCommunicatorCall call = getCall(communicatorCall);
			call.onConferenceCallStarted();
		} catch (Exception e) {
			Log.e(LOG_TAG, "Exception in onConferenceCallStarted: ", e);
		}
	}

	/**
	 * The engine passes the address first and the user name last; the User constructor takes them
	 * the other way round. state is an ordinal of UserConfState.
	 */
	private void jni_onConfStateUpdated(long communicatorCall, String aor,
			String displayName, String username, int state) {
		Log.i(LOG_TAG, "jni_onConfStateUpdated");
		try {
			NativeCommunicatorCall call = getCall(communicatorCall);
			// The arguments are reordered here to fit the User constructor, so aor and username
			// are not swapped in the call wrapper.
			User user = new User(username, displayName, aor);
			user.setState(NativeCommunicatorCall.UserConfState.values()[state]);
			call.onConfStateUpdated(user);
		} catch (Exception e) {
			Log.e(LOG_TAG, "Exception in onConferenceCallStarted: ", e);
		}
	}

	/**
	 * newCallType is an ordinal into CallType, the same mapping placeCall uses when sending a type
	 * to native code.
	 */
	private void jni_onCallTypeChangeRequested(long communicatorCall,
			int newCallType) {
		Log.i(LOG_TAG, "jni_onCallTypeChangeRequested");
		try {
			NativeCommunicatorCall call = getCall(communicatorCall);
			call.onCallTypeChangeRequested(NativeCommunicatorCall.CallType.values()[newCallType]);
		} catch (Exception e) {
			Log.e(LOG_TAG, "Exception in onCallTypeChangeRequested: ", e);
		}
	}

	private void jni_onCallTypeChanged(long communicatorCall, int newCallType) {
		Log.i(LOG_TAG, "jni_onCallTypeChanged");
		try {
			NativeCommunicatorCall call = getCall(communicatorCall);
			call.onCallTypeChanged(NativeCommunicatorCall.CallType.values()[newCallType]);
		} catch (Exception e) {
			Log.e(LOG_TAG, "Exception in onCallTypeChanged: ", e);
		}
	}

	private void jni_onCallTypeChangeFailed(long communicatorCall) {
		Log.i(LOG_TAG, "jni_onCallTypeChangeFailed");
		try {
			NativeCommunicatorCall call = getCall(communicatorCall);
			call.onCallTypeChangeFailed();
		} catch (Exception e) {
			Log.e(LOG_TAG, "Exception in onCallTypeChangeFailed: ", e);
		}
	}

	private void jni_onReceivingVideo(long communicatorCall, boolean videoEnabled) {
		Log.i(LOG_TAG, "jni_onReceivingVideo");
		try {
			NativeCommunicatorCall call = getCall(communicatorCall);
			call.onReceivingVideo(videoEnabled);
		} catch (Exception e) {
			Log.e(LOG_TAG, "Exception in onReceivingVideo", e);
		}
	}

	private void jni_onRemoteCallHoldStateChanged(long communicatorCall,
			boolean held) {
		Log.i(LOG_TAG, "jni_onRemoteCallHoldStateChanged");
		try {
			NativeCommunicatorCall call = getCall(communicatorCall);
			call.onRemoteCallHoldStateChanged(held);
		} catch (Exception e) {
			Log.e(LOG_TAG, "Exception in onReceivingVideo", e);
		}
	}

	/**
	 * Unlike the other natives, this is an instance method, so the native side receives this
	 * object along with the two playback arrays.
	 */
	private native long create(byte[] audioBuffer, int audioBufferSize,
			byte[] videoBuffer, int videoBufferSize, String logLocation,
			String[] rebrandings, int logLevel);

	private static native void delete(long communicator);

	/**
	 * dnsServers comes from updateLocalDnsServers, and playbackFormat is sent as the enum's
	 * ordinal.
	 */
	private static native void start(long communicator,
			String[] codecs, boolean softwareEchoCan,
			long halfDuplexThreshold, long halfDuplexTrailer, String[] dnsServers,
			boolean tcpSip, long connectivityTimeoutMs, int playbackFormat);

	private static native void stop(long communicator);

	private static native void setIceSettings(long communicator,
			String stunServer, int stunPort);

	private static native void setFeccEnabled(long communicator,
			boolean fECCSupport);

	private static native void setAllowNeon(long communicator, boolean enable);

	private static native void startAudioCapture(long communicator, int sampleRate,
			boolean playback);

	private static native void startVideoCapture(long communicator, int width,
			int height);

	private static native void restartVideoCapture(long communicator,
			int width, int height);

	private static native void stopAudioCapture(long communicator);

	private static native void stopVideoCapture(long communicator);

	private static native void registerUser(long communicator, String aor,
			String username, String password, String deviceId,
			String userAgent, String displayName,
			String[] outboundProxies);

	private static native void unregisterUser(long communicator);

	private static native void reregisterUser(long communicator);

	/**
	 * Returns a native call handle that placeCall wraps through getCall.
	 */
	private static native long placeCall(long communicator, String callee,
			int callType, String displayName, boolean multiParty,
			byte[] userData);

	private static native void handRawAudio(long communicator,
			byte[] buffer, int length, long timestampUs);

	private static native void handRawPlayedAudio(long communicator,
			byte[] buffer, int length, long timestampUs);

	private static native void handRawImage(long communicator,
			byte[] buffer, int length, long timestampUs,
			int width, int height);

	/**
	 * Registers a replacement video playback array of the given size with the engine.
	 */
	private static native void setVideoPlaybackBuffer(long communicator,
			byte[] buffer, int size);

	private static native double getDeviceRelativePerformanceEstimate(
			long communicator);

	private static native void setRequestedIncomingVideoResolution(
			long communicator, int width, int height);

	private static native void setLocalIpAddresses(long communicator,
			String[] ipAddresses);

	private static native void setConferenceFactoryUri(long communicator,
			String conferenceFactoryUri);

	private static native void sendMessage(long communicator, String displayName,
			String aor, String message);

	private static native void setHalfDuplexSettings(long communicator,
			long halfDuplexThreshold, long halfDuplexTrailer);

	/**
	 * Per-call natives used by the call wrappers. Each takes a native call handle; the media ones
	 * take the communicator handle before it.
	 */
	static native void Call_sendRinging(long call);

	static native void Call_rejectCall(long call, int reason);

	static native void Call_acceptCall(long call);

	static native void Call_terminateCall(long call);

	static native void Call_addUser(long call, String userReference,
			String displayName);

	static native void Call_sendOutgoingVideo(long call,
			boolean send);

	static native void Call_sendOutgoingAudio(long call,
			boolean send);

	/**
	 * The incoming-media natives take the engine handle and the call handle, unlike the call-only
	 * natives around them.
	 */
	static native void Call_playIncomingVideo(long communicator, long call);

	static native void Call_stopIncomingVideo(long communicator, long call);

	static native void Call_playIncomingAudio(long communicator,
			long call, int sampleRate, boolean openSl);

	static native void Call_stopIncomingAudio(long communicator, long call);

	static native void Call_sendDtmf(long call, char digit);

	static native double Call_getCallQuality(long call);

	static native String Call_getCallIdentifier(long call);

	static native byte[] Call_getUserData(long call);

	static native String Call_getFromURI(long call);

	static native boolean Call_isConference(long call);

	static native String Call_getFromUser(long call);

	static native String Call_getFromDisplayName(long call);

	static native int Call_getCallType(long call);

	static native void Call_deleteCall(long call);

	static native int Call_getAudioSampleRate(long communicator, long call);

	static native void Call_audioPathChanged(long call);

	static native void Call_setAudioCaptureVolume(long call,
			double volume);

	static native void Call_setAudioPlaybackVolume(long call,
			double volume);

	static native void Call_setDeviceOrientation(long call, int orientation);

	static native void Call_muteOutboundAudio(long call);

	static native void Call_unmuteOutboundAudio(long call);

	static native void Call_muteInboundAudio(long call);

	static native void Call_unmuteInboundAudio(long call);

	static native void Call_muteOutboundVideo(long call);

	static native void Call_unmuteOutboundVideo(long call);

	static native void Call_setCallHeld(long call, boolean held);

	static native boolean Call_getCallHeld(long call);

	static native void Call_changeCallType(long call, int callType);

	static native void Call_acceptCallTypeChange(long call);

	static native void Call_rejectCallTypeChange(long call);

	static {
		// Runs when the class is initialized, so the natives are bound before any constructor
		// calls create.
		System.loadLibrary("communicatorjni");
	}
}
