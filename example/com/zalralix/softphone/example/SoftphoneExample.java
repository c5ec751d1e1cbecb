/*
 * Runs one whole SDK session under Robolectric and prints what it sees. It prepares the device,
 * registers an account with the shadowed engine, then starts PhoneManager and logs in. It places a
 * call that the engine rings and answers, ends it, then receives, accepts and ends an incoming
 * call before logging out and stopping. Engine events and SDK callbacks reach the app only through
 * the main looper, so farEnd runs after each step and before any state is read. Printer writes the
 * call events, tagged with the call's direction.
 */
package com.zalralix.softphone.example;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.DhcpInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;

import com.zalralix.softphone.Credentials;
import com.zalralix.softphone.PhoneCall;
import com.zalralix.softphone.PhoneCallListener;
import com.zalralix.softphone.PhoneLoginListener;
import com.zalralix.softphone.PhoneManager;
import com.zalralix.softphone.User;
import com.zalralix.softphone.internal.ShadowNativeCommunicator;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * An app using the SDK: it starts, logs in, places a call that the far end answers, then takes an
 * incoming call, accepts it and ends it. It runs under Robolectric with the engine's stand-in
 * playing the far end, and prints the states it sees.
 */
@RunWith(RobolectricTestRunner.class)
public class SoftphoneExample {

	/**
	 * The steps run in a fixed order: start, login, the outgoing call, the incoming call, then
	 * logout and stop.
	 */
	@Test
	public void run() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		// The device: phone state may be read, and Wi-Fi has a DNS server.
		shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE);
		DhcpInfo dhcp = new DhcpInfo();
		dhcp.dns1 = 0x08080808;
		// The cast lets shadowOf pick the WifiManager shadow, since getSystemService is declared
		// to return Object.
		shadowOf((WifiManager) app.getSystemService(Context.WIFI_SERVICE)).setDhcpInfo(dhcp);
		// The far end: a registrar that knows Alice.
		ShadowNativeCommunicator.addAccount("sip:alice@acme.sip.voice-service.example:443", "secret");

		// A process-wide instance; Host clears its static field between tests, but nothing here
		// does.
		PhoneManager phoneManager = PhoneManager.getInstance();
		phoneManager.start(app);
		// The SDK fires this when a call arrives, and the activity it starts is read back further
		// down; FLAG_MUTABLE lets the sender fill in the Intent.
		PendingIntent onIncomingCall = PendingIntent.getActivity(app, 0,
				new Intent("com.example.INCOMING_CALL"), PendingIntent.FLAG_MUTABLE);
		// The user, domain and password line up with the account registered above.
		phoneManager.login(new Credentials(new User("alice", "Alice"), "acme", "secret"), app, onIncomingCall,
				new PhoneLoginListener() {
					public void onLoginSuccess() { System.out.println("login: success"); }
					public void onLoginError(PhoneLoginError error, String response) { System.out.println("login: " + error); }
					public void onLoginRetry() { System.out.println("login: retry"); }
					public void onLoginStateChanged(PhoneManager.LoginState state) { System.out.println("login state: " + state); }
				});
		// Login callbacks are queued on the main looper and print only once it runs.
		farEnd();

		// placeCall returns at once; the call's state is printed only after the queued work has
		// run.
		PhoneCall outgoing = phoneManager.placeCall(new User("bob", "Bob"), PhoneCall.Type.VOICE, new Printer("outgoing"));
		farEnd();
		System.out.println("outgoing call: " + outgoing.getCallState());
		// lastCall is the engine's handle for the most recent call, and deliver calls the named
		// native callback with it, as the far end would.
		ShadowNativeCommunicator.Engine engine = ShadowNativeCommunicator.engine();
		// Ringing comes before answered, as from a real far end.
		engine.deliver("jni_onRemoteRinging", engine.lastCall);
		engine.deliver("jni_onCallAnswered", engine.lastCall);
		farEnd();
		System.out.println("outgoing call: " + outgoing.getCallState());
		outgoing.end();
		farEnd();
		System.out.println("outgoing call: " + outgoing.getCallState());

		// The engine reports a call from Bob's address; the SDK then sends the PendingIntent given
		// at login.
		engine.incomingCall("sip:bob@acme.sip.voice-service.example:443", "bob", "Bob", 0, null);
		farEnd();
		// The shadow application records the activity that the PendingIntent started; takeCall
		// finds the call from that Intent.
		Intent intent = shadowOf(app).getNextStartedActivity();
		PhoneCall incoming = phoneManager.takeCall(intent, new Printer("incoming"));
		// The call has one peer, so index 0 is the caller.
		System.out.println("incoming call from " + incoming.getPeers().get(0).getDescription() + ": " + incoming.getCallState());
		incoming.accept();
		farEnd();
		System.out.println("incoming call: " + incoming.getCallState());
		incoming.end();
		farEnd();
		System.out.println("incoming call: " + incoming.getCallState());
		// Logout and stop undo login and start, in reverse order.
		phoneManager.logout();
		phoneManager.stop();
	}

	/** Lets the far end's answers arrive. */
	private static void farEnd() {
		// Runs every task queued on the main looper up to now, including those the tasks
		// themselves post.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/**
	 * Prints only ringing, answer, remote end and failure; the other events are ignored.
	 */
	private static class Printer implements PhoneCallListener {
		private final String mName;

		Printer(String name) { mName = name; }

		public void onRemoteRinging() { System.out.println(mName + " call: remote ringing"); }
		public void onAnswered() { System.out.println(mName + " call: answered"); }
		public void onRemoteEnded(CallEndReason reason) { System.out.println(mName + " call: ended " + reason); }
		public void onFailed(CallErrorCode errorCode, String reason) { System.out.println(mName + " call: failed " + reason); }
		public void onRemoteCameraMetadata(PhoneCall.CameraType type, PhoneCall.CameraOrientation orientation) {}
		public void onReceivingVideo(boolean receiving) {}
		public void onRemoteCallHoldStateChanged(boolean newState) {}
		public void onConferenceTransferStarted() {}
		public void onConferenceCallStarted() {}
		public void onTypeChanged(PhoneCall.Type type) {}
		public void onTypeChangeFailed() {}
		public void onTypeChangeRequested(PhoneCall.Type type) {}
		public void onConferenceStateChanged(User user) {}
	}
}
