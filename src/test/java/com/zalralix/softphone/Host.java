package com.zalralix.softphone;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.DhcpInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;

import com.zalralix.softphone.internal.Communicator;
import com.zalralix.softphone.internal.CommunicatorCall;
import com.zalralix.softphone.internal.ShadowNativeCommunicator;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.concurrent.Callable;
import java.util.List;

/**
 * Sets the host up as a device has it, and starts each test in a fresh process as far as the SDK's
 * singletons go.
 */
public final class Host {
	public static final String AOR = "sip:alice@acme.sip.voice-service.example:443";
	public static final String PASSWORD = "secret";

	private Host() {}

	public static Application app() {
		return RuntimeEnvironment.getApplication();
	}

	/**
	 * Ends the process: its call's media stop, as when the engine ends the call, and then the SDK.
	 * Robolectric resets the microphone after each test, to a source that never waits, so a
	 * capture thread that a test leaves running would spin and fill the heap.
	 */
	public static void endProcess() {
		Communicator communicator = ReflectionHelpers.getStaticField(Communicator.class, "sInstance");
		CommunicatorCall call = communicator == null ? null
				: ReflectionHelpers.<CommunicatorCall>getField(communicator, "mCall");
		if (call != null) {
			communicator.callTerminated(call);
		}
		PhoneManager last = ReflectionHelpers.getStaticField(PhoneManager.class, "sInstance");
		if (last != null) {
			last.stop();
		}
		ReflectionHelpers.setStaticField(PhoneManager.class, "sInstance", null);
		ReflectionHelpers.setStaticField(Communicator.class, "sInstance", null);
	}

	/** A new process: no PhoneManager or Communicator yet, default log settings. */
	public static void freshProcess() {
		endProcess();
		PhoneManager.setLogLocation(null);
		PhoneManager.setLogRebrandings(new String[] {});
		PhoneManager.setLogLevel(PhoneManager.LogLevel.INFO);
		shadowOf(app()).grantPermissions(Manifest.permission.READ_PHONE_STATE);
		DhcpInfo dhcp = new DhcpInfo();
		dhcp.dns1 = 0xFE00A8C0; // 192.168.0.254, a negative int
		WifiManager wifi = (WifiManager) app().getSystemService(Context.WIFI_SERVICE);
		shadowOf(wifi).setDhcpInfo(dhcp);
		ShadowNativeCommunicator.addAccount(AOR, PASSWORD);
		// A microphone gives 20 ms of audio every 20 ms.
		ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
			public int readInByteArray(byte[] data, int offset, int size, boolean blocking) {
				try {
					Thread.sleep(20);
				} catch (InterruptedException e) {
					return 0;
				}
				return Math.min(size, 640);
			}
		});
	}

	/** Waits up to 5 s for a condition that another thread makes true. */
	public static void await(Callable<Boolean> condition) throws Exception {
		for (int i = 0; i < 250 && !condition.call(); i++) {
			Thread.sleep(20);
		}
		assertTrue(condition.call());
	}

	public static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	public static ShadowNativeCommunicator.Engine engine() {
		return ShadowNativeCommunicator.engine();
	}

	public static Credentials alice(String password) {
		return new Credentials(new User("alice", "Alice"), "acme", password);
	}

	public static PendingIntent incomingCallIntent() {
		return PendingIntent.getActivity(app(), 0, new Intent("com.example.INCOMING_CALL"),
				PendingIntent.FLAG_MUTABLE);
	}

	/** Started and logged in as Alice. */
	public static PhoneManager loggedIn(Logins logins) {
		PhoneManager phoneManager = PhoneManager.getInstance();
		phoneManager.start(app());
		phoneManager.login(alice(PASSWORD), app(), incomingCallIntent(), logins);
		idle();
		return phoneManager;
	}

	/** What a PhoneLoginListener heard, in order. */
	public static class Logins implements PhoneLoginListener {
		public final List<String> heard = new ArrayList<String>();

		public void onLoginSuccess() { heard.add("success"); }
		public void onLoginError(PhoneLoginError error, String response) { heard.add("error " + error); }
		public void onLoginRetry() { heard.add("retry"); }
		public void onLoginStateChanged(PhoneManager.LoginState state) { heard.add(state.toString()); }
	}

	/** What a PhoneCallListener heard, in order. */
	public static class Events implements PhoneCallListener {
		public final List<String> heard = new ArrayList<String>();

		public void onRemoteRinging() { heard.add("ringing"); }
		public void onAnswered() { heard.add("answered"); }
		public void onRemoteEnded(CallEndReason reason) { heard.add("ended " + reason); }
		public void onFailed(CallErrorCode errorCode, String reason) { heard.add("failed " + reason); }
		public void onRemoteCameraMetadata(PhoneCall.CameraType type, PhoneCall.CameraOrientation orientation) {
			heard.add("camera " + type + " " + orientation);
		}
		public void onReceivingVideo(boolean receiving) { heard.add("video " + receiving); }
		public void onRemoteCallHoldStateChanged(boolean held) { heard.add("held " + held); }
		public void onConferenceTransferStarted() { heard.add("transfer"); }
		public void onConferenceCallStarted() { heard.add("conference"); }
		public void onTypeChanged(PhoneCall.Type type) { heard.add("type " + type); }
		public void onTypeChangeFailed() { heard.add("type failed"); }
		public void onTypeChangeRequested(PhoneCall.Type type) { heard.add("requested " + type); }
		public void onConferenceStateChanged(User user) { heard.add("state " + user.getUsername() + " " + user.getState()); }
	}
}
