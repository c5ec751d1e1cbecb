/*
 * Tests PhoneManager setup against the recording native engine under Robolectric: log settings,
 * start parameters, login settings, login states and errors, messaging and the requested video
 * resolution. Each test starts from a fresh process and ends it. Most log in through Host helpers,
 * then compare the arguments of the engine's recorded natives, such as start, registerUser and
 * setRequestedIncomingVideoResolution, and the states the login listener heard. Log output is read
 * back both from the engine's log file and from Robolectric's ShadowLog under the "Communicator"
 * tag.
 */
package com.zalralix.softphone;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.zalralix.softphone.internal.ShadowNativeCommunicator;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PhoneManagerTest {
	/**
	 * Gives each test its own file for the engine log, removed after the test.
	 */
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	@Before
	public void setUp() {
		Host.freshProcess();
	}

	@After
	public void tearDown() {
		Host.endProcess();
	}

	/**
	 * Joins every message logged under the tag, one per line, so a test can search across all of
	 * them.
	 */
	private static String logs(String tag) {
		StringBuilder all = new StringBuilder();
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(tag)) {
			all.append(item.msg).append('\n');
		}
		return all.toString();
	}

	@Test
	public void logSettingsReachTheEngineAndRebrandTheLogs() throws Exception {
		File log = folder.newFile("engine.log");
		// The log location and level are set before login and are checked once the engine has
		// started.
		PhoneManager.setLogLocation(log);
		PhoneManager.setLogLevel(PhoneManager.LogLevel.DEBUG);
		// Pairs of (search, replacement); the search is literal and an unpaired entry is ignored.
		PhoneManager.setLogRebrandings(new String[] { "Registration", "SignIn", "(aor", "[who", "alice" });

		Host.loggedIn(new Host.Logins());

		// DEBUG reaches the engine as level 5.
		assertEquals(log.getAbsolutePath(), Host.engine().logPath);
		assertEquals(5, Host.engine().logLevel);
		String engineLog = new String(Files.readAllBytes(log.toPath()));
		assertTrue(engineLog, engineLog.contains("registerUser[sip:alice@"));
		// Rebranding applies to the SDK's own log lines, while the engine file keeps the raw text.
		// The unpaired "alice" is not replaced.
		assertTrue(logs("Communicator").contains("SignInSuccess[who = sip:alice@acme"));
	}

	@Test
	public void startPassesModelDefaultsAndStopEndsLiveCalls() throws Exception {
		Host.Events events = new Host.Events();
		PhoneManager phoneManager = Host.loggedIn(new Host.Logins());
		Object[] start = Host.engine().last("start");
		assertArrayEquals(new String[] { "video/x-mx-vp8", "audio/silk", "audio/speex", "audio/pcma" }, (String[]) start[0]);
		// Software echo cancelling, no half duplex, TCP, 30 s, RGB 565 and the Wi-Fi DNS server.
		assertEquals(Arrays.asList(true, 0L, 250000L), Arrays.asList(start[1], start[2], start[3]));
		assertArrayEquals(new String[] { "192.168.0.254" }, (String[]) start[4]);
		assertEquals(Arrays.asList(true, 30000L, 0), Arrays.asList(start[5], start[6], start[7]));
		assertTrue(Host.engine().last("setLocalIpAddresses") != null);

		PhoneCall call = phoneManager.placeCall(new User("bob", "Bob"), PhoneCall.Type.VOICE, events);
		Host.idle();
		phoneManager.stop();
		Host.idle();
		assertEquals(PhoneCall.PhoneCallState.TERMINATED, call.getCallState());
		assertEquals("[failed Call ended]", events.heard.toString());
		assertTrue(Host.engine().last("stop") != null);

		OverrideDeviceSettings settings = new OverrideDeviceSettings();
		settings.setUdpSipEnabled(true);
		settings.setEchoCan(false);
		settings.setConnectionTimeout(5000);
		settings.setHalfDuplexEchoCanThreshold(700);
		// Restarting with an explicit codec list and overrides replaces the defaults in the next
		// recorded start.
		phoneManager.start(Host.app(), new ArrayList<String>(Arrays.asList("audio/pcmu")), settings);
		start = Host.engine().last("start");
		assertArrayEquals(new String[] { "audio/pcmu" }, (String[]) start[0]);
		// Turning echo cancelling off gives false first, and the half duplex threshold gives 700.
		// Enabling UDP SIP turns the TCP flag false, and the connection timeout gives 5000.
		assertEquals(Arrays.asList(false, 700L, false, 5000L),
				Arrays.asList(start[1], start[2], start[5], start[6]));
	}

	@Test
	public void settingsReachTheEngine() {
		PhoneManagerSettings settings = new PhoneManagerSettings();
		settings.setStunServer("stun.example.org");
		settings.setStunPort(3478);
		settings.setFeccEnabled(true);
		settings.setConferenceFactoryUri("sip:conf@example.org");
		settings.setOutboundSipProxyUri("sip:proxy.example.org");
		settings.setShouldNegotiateResolution(true);
		PhoneManager phoneManager = PhoneManager.getInstance();
		phoneManager.start(Host.app());
		// Login with explicit settings: the STUN server and port go to setIceSettings, and the
		// outbound proxy becomes the one-element array in registerUser's seventh argument.
		phoneManager.login(Host.alice(Host.PASSWORD), Host.app(), Host.incomingCallIntent(), new Host.Logins(), settings);

		ShadowNativeCommunicator.Engine engine = Host.engine();
		assertArrayEquals(new Object[] { "stun.example.org", 3478 }, engine.last("setIceSettings"));
		assertArrayEquals(new Object[] { true }, engine.last("setFeccEnabled"));
		assertArrayEquals(new Object[] { "sip:conf@example.org" }, engine.last("setConferenceFactoryUri"));
		assertArrayEquals(new String[] { "sip:proxy.example.org" }, (String[]) engine.last("registerUser")[6]);
		assertTrue(engine.last("setRequestedIncomingVideoResolution") != null);

		// Without a STUN port, or with negotiation off, neither reaches the engine.
		PhoneManagerSettings plain = new PhoneManagerSettings();
		plain.setStunServer("stun.example.org");
		phoneManager.setSettings(plain);
		phoneManager.login(Host.alice(Host.PASSWORD), Host.app(), Host.incomingCallIntent(), new Host.Logins());
		// Still only the call from the first login, since the second has a STUN server but no port
		// and leaves resolution negotiation off.
		assertEquals(1, engine.calls("setIceSettings").size());
		assertEquals(1, engine.calls("setRequestedIncomingVideoResolution").size());
		assertArrayEquals(new String[] {}, (String[]) engine.last("registerUser")[6]);
	}

	@Test
	public void loginReportsEachStateAndLogoutForgetsTheUser() {
		Host.Logins logins = new Host.Logins();
		PhoneManager phoneManager = Host.loggedIn(logins);
		// A successful login reports LOGGING_IN, then LOGGED_IN, then success.
		assertEquals("[LOGGING_IN, LOGGED_IN, success]", logins.heard.toString());
		assertEquals(PhoneManager.LoginState.LOGGED_IN, phoneManager.getLoginState());
		assertEquals("alice", phoneManager.getCurrentCredentials().getUser().getUsername());
		Object[] register = Host.engine().last("registerUser");
		assertEquals(Arrays.asList(Host.AOR, "alice", Host.PASSWORD, "Alice"),
				Arrays.asList(register[0], register[1], register[2], register[5]));
		// The fourth and fifth registerUser arguments are version strings; only their fixed
		// prefixes are checked.
		assertTrue(((String) register[3]).startsWith("android-2+"));
		assertTrue(((String) register[4]).startsWith("OMSoftphoneSDK Android ("));

		// A retry is reported and puts the state back to LOGGING_IN; logout then reports
		// LOGGED_OUT and unregisters.
		Host.engine().deliver("jni_onRegistrationRetry", Host.AOR);
		Host.idle();
		phoneManager.logout();
		assertEquals("[LOGGING_IN, LOGGED_IN, success, retry, LOGGING_IN, LOGGED_OUT]", logins.heard.toString());
		assertNull(phoneManager.getCurrentCredentials());
		assertTrue(Host.engine().last("unregisterUser") != null);
	}

	@Test
	public void registrationErrorsMapToLoginErrors() {
		PhoneManager phoneManager = PhoneManager.getInstance();
		Host.Logins logins = new Host.Logins();
		phoneManager.login(Host.alice("wrong"), Host.app(), Host.incomingCallIntent(), logins);
		Host.idle();
		// A wrong password ends in LOGGED_OUT with INVALID_PASSWORD_PROVIDED, and no credentials
		// are kept.
		assertEquals("[LOGGING_IN, LOGGED_OUT, error INVALID_PASSWORD_PROVIDED]", logins.heard.toString());
		assertNull(phoneManager.getCurrentCredentials());

		logins.heard.clear();
		Credentials stranger = new Credentials(new User("zed", "Zed"), "acme", Host.PASSWORD);
		phoneManager.login(stranger, Host.app(), Host.incomingCallIntent(), logins);
		Host.idle();
		// A user the engine doesn't know gives UNKNOWN.
		assertEquals("[LOGGING_IN, LOGGED_OUT, error UNKNOWN]", logins.heard.toString());

		// A 403 with any other message is unknown too.
		logins.heard.clear();
		Host.engine().deliver("jni_onRegistrationError", Host.AOR, 403, "Forbidden");
		Host.idle();
		assertEquals("[LOGGED_OUT, error UNKNOWN]", logins.heard.toString());
	}

	@Test
	public void loginRefusesANullPasswordOrUserName() {
		PhoneManager phoneManager = PhoneManager.getInstance();
		List<Credentials> bad = Arrays.asList(Host.alice(null),
				new Credentials(new User(null, "Alice", Host.AOR), "acme", Host.PASSWORD));
		// A null password and a null username each throw NullPointerException from login itself.
		for (Credentials credentials : bad) {
			try {
				phoneManager.login(credentials, Host.app(), Host.incomingCallIntent(), new Host.Logins());
				fail();
			} catch (NullPointerException expected) {
			}
		}
		// Neither bad login reached the engine.
		assertNull(Host.engine().last("registerUser"));
	}

	@Test
	public void messagesGoOutAndComeInToTheListener() {
		PhoneManager phoneManager = Host.loggedIn(new Host.Logins());
		// The engine's sendMessage gets the display name, the URI derived from the username and
		// the JSON text unchanged.
		phoneManager.sendMessage(new User("bob", "Bob"), "{\"hi\":1}");
		assertArrayEquals(new Object[] { "Bob", "sip:bob@acme.sip.voice-service.example:443", "{\"hi\":1}" },
				Host.engine().last("sendMessage"));

		Host.engine().incomingMessage("Bob", "bob", "sip:bob@example.org", "{\"x\":2}");
		Host.idle();
		// With no message listener set, an incoming message is logged as discarded and not kept
		// for a later listener.
		assertTrue(logs("Communicator").contains("discarded because there is no listener"));

		final List<Object> heard = new ArrayList<Object>();
		phoneManager.setMessageListener(new MessageListener() {
			public void onIncomingMessage(User from, String json) {
				heard.add(from.getDescription());
				heard.add(from.getUsername());
				heard.add(json);
			}
		});
		Host.engine().incomingMessage("Bob", "bob", "sip:bob@example.org", "{\"x\":2}");
		Host.idle();
		// The sender's URI is outside the account domain, so the description is generic while the
		// username stays "bob".
		assertEquals(Arrays.<Object>asList("<Generic SIP User: Bob (sip:bob@example.org)>", "bob", "{\"x\":2}"), heard);
	}

	@Test
	public void requestedVideoResolutionFollowsPerformanceAndScreen() {
		PhoneManagerSettings settings = new PhoneManagerSettings();
		settings.setShouldNegotiateResolution(true);
		PhoneManager phoneManager = PhoneManager.getInstance();
		phoneManager.start(Host.app());
		// The engine's performance estimate of 40000 leads to a requested 480 by 360.
		Host.engine().setPerformanceEstimate(40000);
		phoneManager.login(Host.alice(Host.PASSWORD), Host.app(), Host.incomingCallIntent(), new Host.Logins(), settings);
		// A screen of 100 by 100 dp is smaller than every resolution in the table, so the
		// smallest, 192 by 144, is taken. Half duplex is also set, to 500 and 250000.
		assertArrayEquals(new Object[] { 480, 360 }, Host.engine().last("setRequestedIncomingVideoResolution"));

		// Every stop is larger than this screen, so the slowest one is taken, with half duplex.
		RuntimeEnvironment.setQualifiers("w100dp-h100dp");
		phoneManager.login(Host.alice(Host.PASSWORD), Host.app(), Host.incomingCallIntent(), new Host.Logins());
		assertArrayEquals(new Object[] { 192, 144 }, Host.engine().last("setRequestedIncomingVideoResolution"));
		assertArrayEquals(new Object[] { 500L, 250000L }, Host.engine().last("setHalfDuplexSettings"));
	}
}
