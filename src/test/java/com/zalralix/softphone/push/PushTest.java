/*
 * Drives the push classes the way an app would: subclasses of GCMService and C2DMReceiver receive
 * registration and message intents directly, and a local Servers instance stands in for the push
 * settings API. A registration intent must produce one setpush request, and the server's answer
 * decides whether the registration id and the registered-on-server flag are kept. The app
 * callbacks write into the static sHeard list, which setUp clears. Each test gets a fresh Servers,
 * process and login in setUp, and tearDown closes the server.
 */
package com.zalralix.softphone.push;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;

import com.google.android.c2dm.C2DMessaging;
import com.google.android.gcm.GCMRegistrar;
import com.zalralix.softphone.Host;
import com.zalralix.softphone.HttpHostRunner;
import com.zalralix.softphone.PhoneManager;
import com.zalralix.softphone.Servers;
import com.zalralix.softphone.User;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;

import java.util.ArrayList;
import java.util.List;

@RunWith(HttpHostRunner.class)
public class PushTest {
	/**
	 * The answer text tests set when the API should accept; any other text, such as "Unknown
	 * user", serves as a refusal.
	 */
	private static final String ACCEPTED = "Push settings updated successfully";
	private static final String REGISTRATION = "com.google.android.c2dm.intent.REGISTRATION";

	/**
	 * Static because the callbacks sit in static nested classes, which cannot reach the test
	 * instance's fields.
	 */
	private static final List<String> sHeard = new ArrayList<String>();

	/** An app's GCM service. */
	public static class AppGcmService extends GCMService {
		public AppGcmService() {
			// The same sender id that checkRegistration is given later and expects in the REGISTER
			// intent.
			super("1234");
		}

		/**
		 * Feeds an intent straight to onHandleIntent, so no service needs to be started.
		 */
		void handle(Intent intent) {
			onHandleIntent(intent);
		}

		public void onIncomingCallNotification(Context context, User caller, User callee) {
			sHeard.add("incoming " + caller.getDescription() + " to " + callee.getUsername());
		}

		public void onMissedCallNotification(Context context, String callerAor) {
			sHeard.add("missed " + callerAor);
		}
	}

	/** An app's C2DM receiver. */
	public static class AppC2dmReceiver extends C2DMReceiver {
		public AppC2dmReceiver() {
			super("sender@example.org");
		}

		void handle(Intent intent) {
			onHandleIntent(intent);
		}

		public void onIncomingCallNotification(Context context, User caller, User callee) {
			sHeard.add("incoming " + caller.getUsername());
		}

		public void onMissedCallNotification(Context context, String callerAor) {
			sHeard.add("missed " + callerAor);
		}
	}

	private Servers mServers;
	private final Context mContext = Host.app();

	@Before
	public void setUp() throws Exception {
		sHeard.clear();
		mServers = new Servers();
		Host.freshProcess();
		Host.loggedIn(new Host.Logins());
	}

	@After
	public void tearDown() {
		mServers.close();
	}

	private static Intent registration(String extra, String value) {
		return new Intent(REGISTRATION).putExtra(extra, value);
	}

	private static Intent notification(String type) {
		return new Intent("com.google.android.c2dm.intent.RECEIVE").putExtra("type", type)
				.putExtra("fname", "Bob").putExtra("faor", "sip:bob@example.org").putExtra("taor", "sip:alice@example.org");
	}

	/** The manifest asks for these permissions. */
	private void requestPermissions(String... permissions) {
		// Replaces the whole requested list, so a later call with fewer permissions drops the ones
		// left out; each one is marked granted.
		PackageInfo info = shadowOf(mContext.getPackageManager()).getInternalMutablePackageInfo(mContext.getPackageName());
		info.requestedPermissions = permissions;
		info.requestedPermissionsFlags = new int[permissions.length];
		java.util.Arrays.fill(info.requestedPermissionsFlags, PackageInfo.REQUESTED_PERMISSION_GRANTED);
	}

	@Test
	public void gcmRegistrationReachesThePushSettingsApi() throws Exception {
		AppGcmService service = Robolectric.setupService(AppGcmService.class);
		// The answer must be set before the intent, because the server replies with whatever was
		// set last.
		mServers.answer(ACCEPTED, false);
		service.handle(registration("registration_id", "reg-1"));
		Servers.Request request = mServers.next();
		assertEquals("api.vendor.example", request.host);
		assertTrue(request.uri, request.uri.startsWith("/sdk/user/setpush?"));
		for (String parameter : new String[] { "user=alice", "pass=secret", "apiuser=acme", "enabled=1",
				"devicetoken=reg-1", "config=com.zalralix.softphonesdk.acme.gcm.prod", "deviceid=2%2B" }) {
			assertTrue(request.uri, request.uri.contains(parameter));
		}
		// The server queues a request only after sending its reply, and the client handles that
		// reply later still, so the flag is awaited rather than checked at once.
		Host.await(() -> GCMRegistrar.isRegisteredOnServer(mContext));
		assertEquals("reg-1", GCMService.getRegistrationId(mContext));

		mServers.answer("Unknown user", false);
		service.handle(registration("registration_id", "reg-2"));
		// Takes the refused request off the queue so the next call to next() gets the unregister
		// request.
		mServers.next();
		Host.await(() -> !GCMRegistrar.isRegisteredOnServer(mContext));

		mServers.answer(ACCEPTED, false);
		service.handle(registration("unregistered", "true"));
		assertTrue(mServers.next().uri.contains("enabled=0"));
		// Unregistering clears the stored id to the empty string.
		assertEquals("", GCMService.getRegistrationId(mContext));
		// The flag is already false here, so the test waits a fixed time to see that it stays
		// false.
		Thread.sleep(200);
		assertFalse(GCMRegistrar.isRegisteredOnServer(mContext));
	}

	@Test
	public void pushMessagesOfKnownTypesReachTheApp() {
		AppGcmService gcm = Robolectric.setupService(AppGcmService.class);
		gcm.handle(notification("incoming"));
		gcm.handle(notification("missed"));
		// An unknown type reaches neither callback, as the four entries expected below show.
		gcm.handle(notification("other"));
		AppC2dmReceiver c2dm = Robolectric.setupService(AppC2dmReceiver.class);
		// The upper-case type is still heard, so the receiver matches it regardless of case.
		c2dm.handle(notification("INCOMING"));
		c2dm.handle(notification("missed"));
		// The callee "sip:alice" comes from the taor extra, split at its '@' as
		// User.getUserFromAor does.
		assertEquals("[incoming <Generic SIP User: Bob (sip:bob@example.org)> to sip:alice, missed sip:bob@example.org, "
				+ "incoming sip:bob, missed sip:bob@example.org]", sHeard.toString());
	}

	@Test
	public void checkRegistrationRegistersOnlyOnACapableDevice() {
		// Without the push services package installed, nothing is started.
		GCMService.checkRegistration(mContext, "1234");
		assertNull(shadowOf(Host.app()).getNextStartedService());

		PackageInfo pushService = new PackageInfo();
		pushService.packageName = "com.google.android.gsf";
		shadowOf(mContext.getPackageManager()).installPackage(pushService);
		// With the package but without the app's C2D_MESSAGE permission, still nothing is started.
		GCMService.checkRegistration(mContext, "1234");
		assertNull(shadowOf(Host.app()).getNextStartedService());

		requestPermissions(mContext.getPackageName() + ".permission.C2D_MESSAGE");
		GCMService.checkRegistration(mContext, "1234");
		// getNextStartedService removes the intent it returns, so the UNREGISTER intent below is
		// the next one.
		Intent register = shadowOf(Host.app()).getNextStartedService();
		assertEquals("com.google.android.c2dm.intent.REGISTER", register.getAction());
		assertEquals("1234", register.getStringExtra("sender"));

		GCMService.unregisterDevice(mContext);
		assertEquals("com.google.android.c2dm.intent.UNREGISTER", shadowOf(Host.app()).getNextStartedService().getAction());
	}

	private String c2dmRegistrationId() {
		// The empty-string default makes "no id stored" and "id cleared" read the same.
		return mContext.getSharedPreferences("com.google.android.c2dm", Context.MODE_PRIVATE).getString("dm_registration", "");
	}

	@Test
	public void c2dmRegistrationIsKeptOnlyWhenTheApiAccepts() throws Exception {
		AppC2dmReceiver receiver = Robolectric.setupService(AppC2dmReceiver.class);
		mServers.answer("Unknown user", false);
		receiver.handle(registration("registration_id", "c2dm-1"));
		assertTrue(mServers.next().uri.contains("config=com.zalralix.softphonesdk.acme.c2dm.prod"));
		// The refused id must not appear, and there is no change to await, so a fixed wait stands
		// in for one.
		Thread.sleep(200);
		assertEquals("", c2dmRegistrationId());

		mServers.answer(ACCEPTED, false);
		receiver.handle(registration("registration_id", "c2dm-2"));
		mServers.next();
		Host.await(() -> c2dmRegistrationId().equals("c2dm-2"));

		// With both permissions and the service in the manifest the id stays; without one it goes.
		String receive = "com.google.android.c2dm.permission.RECEIVE";
		requestPermissions(receive, mContext.getPackageName() + ".permission.C2D_MESSAGE");
		shadowOf(mContext.getPackageManager()).addServiceIfNotPresent(
				new ComponentName(mContext, mContext.getPackageName() + ".C2DMReceiver"));
		C2DMReceiver.checkC2DMPermissions(mContext);
		assertEquals("c2dm-2", c2dmRegistrationId());
		// The C2D_MESSAGE permission is now dropped, and the receiver service is still present.
		requestPermissions(receive);
		C2DMReceiver.checkC2DMPermissions(mContext);
		assertEquals("", c2dmRegistrationId());

		// Push turned off: the id that the API accepted is not kept.
		C2DMessaging.setRegistrationId(mContext, "c2dm-2");
		// With push turned off the request carries enabled=0, and the stored id is removed once
		// the API accepts.
		SetPushRequest.registerC2DM(mContext, PhoneManager.getInstance().getCurrentCredentials(), false, "c2dm-2");
		assertTrue(mServers.next().uri.contains("enabled=0"));
		Host.await(() -> c2dmRegistrationId().equals(""));
	}
}
