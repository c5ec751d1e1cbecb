/*
 * Tests PhoneCall and PhoneManager call handling under Robolectric against the recording native
 * engine from Host.engine(). Each test starts from a fresh process logged in as alice. It then
 * drives the manager or the call, and feeds engine callbacks through deliver or incomingCall.
 * Last, it checks the call state, the natives the engine recorded (read back with last and calls),
 * and the event strings collected in Host.Events.heard. Each assertion on state or events comes
 * after a Host.idle() that follows the delivered callback or action.
 */
package com.zalralix.softphone;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;

import com.zalralix.softphone.internal.CommunicatorCall;
import com.zalralix.softphone.internal.ShadowNativeCommunicator;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

import java.util.Arrays;
import java.util.Date;

@RunWith(RobolectricTestRunner.class)
public class PhoneCallTest {
	/**
	 * The URI a plain User("bob", "Bob") is given when a call is placed: the username plus this
	 * domain and port. An incoming call from exactly this URI is described as an SDK user rather
	 * than a generic SIP user.
	 */
	private static final String BOB_URI = "sip:bob@acme.sip.voice-service.example:443";

	private PhoneManager mPhoneManager;
	private ShadowNativeCommunicator.Engine mEngine;
	/**
	 * Shared by all calls in a test, so a test that reuses it across calls clears heard between
	 * them.
	 */
	private final Host.Events mEvents = new Host.Events();

	@Before
	public void setUp() {
		Host.freshProcess();
		mPhoneManager = Host.loggedIn(new Host.Logins());
		mEngine = Host.engine();
	}

	@After
	public void tearDown() {
		Host.endProcess();
	}

	/**
	 * Brings an outgoing call to IN_PROGRESS. The first idle lets the placement settle before the
	 * answer is delivered for the engine's most recent call handle, and the second lets the answer
	 * reach the call and its listener.
	 */
	private PhoneCall answeredCall(PhoneCall.Type type) throws PhoneException {
		PhoneCall call = mPhoneManager.placeCall(new User("bob", "Bob"), type, mEvents);
		Host.idle();
		mEngine.deliver("jni_onCallAnswered", mEngine.lastCall);
		Host.idle();
		return call;
	}

	/**
	 * Simulates the engine ringing the app. The manager starts an activity whose intent identifies
	 * the call, and takeCall turns that intent back into a PhoneCall bound to mEvents. The fourth
	 * argument of 1 yields a VIDEO call, as the next test shows.
	 */
	private PhoneCall takeIncoming(String fromUri) {
		mEngine.incomingCall(fromUri, "bob", "Bob", 1, null);
		Host.idle();
		Intent intent = shadowOf(Host.app()).getNextStartedActivity();
		return mPhoneManager.takeCall(intent, mEvents);
	}

	@Test
	public void outgoingCallRingsIsAnsweredAndEndsRemotely() throws Exception {
		// The multi-user overload with a single peer, passing user data that the call keeps and
		// returns unchanged.
		PhoneCall call = mPhoneManager.placeCall(Arrays.asList(new User("bob", "Bob")), PhoneCall.Type.VIDEO, mEvents, new byte[] { 7 });
		assertEquals(PhoneCall.PhoneCallState.CONNECTING, call.getCallState());
		Object[] placed = mEngine.last("placeCall");
		// The engine gets the peer URI, type code 1 for VIDEO, the display name and false because
		// there is only one peer.
		assertEquals(Arrays.asList(BOB_URI, 1, "Bob", false), Arrays.asList(placed[0], placed[1], placed[2], placed[3]));
		assertArrayEquals(new byte[] { 7 }, call.getUserData());

		long handle = mEngine.lastCall;
		mEngine.deliver("jni_onRemoteRinging", handle);
		Host.idle();
		assertEquals(PhoneCall.PhoneCallState.RINGING_REMOTE, call.getCallState());
		mEngine.deliver("jni_onCallAnswered", handle);
		Host.idle();
		assertEquals(PhoneCall.PhoneCallState.IN_PROGRESS, call.getCallState());
		assertNotNull(mEngine.last("Call_playIncomingAudio"));
		assertNotNull(mEngine.last("Call_sendOutgoingAudio"));

		mEngine.deliver("jni_onCallTerminated", handle, 5); // CALLTERMINATED_REMOTEBYE
		Host.idle();
		assertEquals(PhoneCall.PhoneCallState.TERMINATED, call.getCallState());
		// Ringing and answered each produce an event, and termination code 5 is reported as
		// REMOTE_HUNGUP.
		assertEquals("[ringing, answered, ended REMOTE_HUNGUP]", mEvents.heard.toString());
		assertNotNull(mEngine.last("Call_stopIncomingAudio"));
		assertFalse(mPhoneManager.isCallIncoming());
	}

	@Test
	public void terminationReasonsReachTheListener() throws Exception {
		// Paired by index with heard: 11 gives busy, 12 rejected, 13 unavailable, 14 answered
		// elsewhere and 7 hung up like 5. Codes 1 and 2 both surface as a failure with the message
		// "Call failed".
		int[] reasons = { 11, 12, 13, 14, 7, 1, 2 };
		String[] heard = { "ended REMOTE_BUSY", "ended REMOTE_REJECTED", "ended REMOTE_UNAVAILABLE",
				"ended ANSWERED_ELSEWHERE", "ended REMOTE_HUNGUP", "failed Call failed", "failed Call failed" };
		for (int i = 0; i < reasons.length; i++) {
			mEvents.heard.clear();
			mPhoneManager.placeCall(new User("bob", "Bob"), PhoneCall.Type.VOICE, mEvents);
			// Terminated straight after placing, with no idle in between, so each loop iteration
			// leaves the manager free for the next placeCall.
			mEngine.deliver("jni_onCallTerminated", mEngine.lastCall, reasons[i]);
			Host.idle();
			assertEquals(Arrays.asList(heard[i]), mEvents.heard);
		}
	}

	@Test
	public void placeCallIsRefusedWhenLoggedOutOrBusy() throws Exception {
		// While this call is live, a second placeCall throws PhoneException. After the call ends
		// and the user logs out, placeCall throws again.
		PhoneCall first = mPhoneManager.placeCall(new User("bob", "Bob"), PhoneCall.Type.VOICE, mEvents);
		try {
			mPhoneManager.placeCall(new User("carol", "Carol"), PhoneCall.Type.VOICE, mEvents);
			fail();
		} catch (PhoneException expected) {
		}
		first.end();
		Host.idle();
		mPhoneManager.logout();
		try {
			mPhoneManager.placeCall(new User("carol", "Carol"), PhoneCall.Type.VOICE, mEvents);
			fail();
		} catch (PhoneException expected) {
		}
		// Neither refused attempt reached the engine; only the first call did.
		assertEquals(1, mEngine.calls("placeCall").size());
	}

	@Test
	public void severalUsersMakeAMultiPartyCall() throws Exception {
		// Two peers make the engine placement a conference, with true in its fourth argument.
		// Every peer after the first is added with Call_addUser, and a null display name is sent
		// as an empty string.
		PhoneCall call = mPhoneManager.placeCall(Arrays.asList(new User("bob", "Bob"), new User("carol", null)),
				PhoneCall.Type.VOICE, mEvents);
		assertEquals(true, mEngine.last("placeCall")[3]);
		assertArrayEquals(new Object[] { mEngine.lastCall, "sip:carol@acme.sip.voice-service.example:443", "" },
				mEngine.last("Call_addUser"));
		assertTrue(call.isConference());
		assertEquals(2, call.getPeers().size());
	}

	@Test
	public void incomingCallIsTakenAndAccepted() {
		// A caller URI matching the account's domain and port is mapped back to the SDK user
		// "bob".
		PhoneCall call = takeIncoming(BOB_URI);
		assertTrue(mPhoneManager.isCallIncoming());
		assertEquals(PhoneCall.PhoneCallState.RINGING, call.getCallState());
		assertNotNull(mEngine.last("Call_sendRinging"));
		User caller = call.getPeers().get(0);
		assertEquals("<SDK User: Bob (bob)>", caller.getDescription());
		// The incoming type code 1 given by takeIncoming becomes VIDEO.
		assertEquals(PhoneCall.Type.VIDEO, call.getType());

		call.accept();
		Host.idle();
		assertEquals(PhoneCall.PhoneCallState.IN_PROGRESS, call.getCallState());
		assertNotNull(mEngine.last("Call_acceptCall"));
		assertNotNull(mEngine.last("Call_playIncomingAudio"));
		// Accepted here, so the listener hears no onAnswered.
		assertEquals("[]", mEvents.heard.toString());
		call.end();
		Host.idle();
		assertEquals(PhoneCall.PhoneCallState.TERMINATED, call.getCallState());
		assertNotNull(mEngine.last("Call_terminateCall"));
	}

	@Test
	public void incomingCallRulesForPeerRejectionAndBusy() {
		PhoneCall call = takeIncoming("sip:bob@example.org");
		assertEquals("<Generic SIP User: Bob (sip:bob@example.org)>", call.getPeers().get(0).getDescription());

		// A second call while one is live is rejected busy, before the app hears of it.
		mEngine.incomingCall(BOB_URI, "carol", "Carol", 0, null);
		Host.idle();
		// Rejected with code 1 as busy. No activity is started, so the app never learns of the
		// second call.
		assertArrayEquals(new Object[] { mEngine.lastCall, 1 }, mEngine.last("Call_rejectCall"));
		assertNull(shadowOf(Host.app()).getNextStartedActivity());

		// Ending a ringing call rejects it, and the same intent can't be taken twice.
		call.end();
		Host.idle();
		// Ending a call that is still ringing rejects it with code 0 instead of terminating it.
		assertEquals(0, mEngine.last("Call_rejectCall")[1]);
		assertEquals(PhoneCall.PhoneCallState.TERMINATED, call.getCallState());
		mEngine.incomingCall(BOB_URI, "bob", "Bob", 0, null);
		Host.idle();
		Intent intent = shadowOf(Host.app()).getNextStartedActivity();
		// The first takeCall consumes the pending call for this intent, so the same intent then
		// gives null, as does an intent that carries no call.
		assertNotNull(mPhoneManager.takeCall(intent, mEvents));
		assertNull(mPhoneManager.takeCall(intent, mEvents));
		assertNull(mPhoneManager.takeCall(new Intent(), mEvents));
	}

	@Test
	public void callStateMachineIgnoresActionsOutOfTurn() throws Exception {
		PhoneCall call = mPhoneManager.placeCall(new User("bob", "Bob"), PhoneCall.Type.VOICE, mEvents);
		Host.idle();
		// An outgoing call that is still connecting can't be accepted or extended, so neither
		// native is recorded.
		call.accept();
		call.addUser(new User("carol", "Carol"));
		assertNull(mEngine.last("Call_acceptCall"));
		assertNull(mEngine.last("Call_addUser"));

		// A local end settles to TERMINATED without telling the listener; a second end does nothing.
		call.end();
		Host.idle();
		call.end();
		assertEquals(1, mEngine.calls("Call_terminateCall").size());
		assertEquals("[]", mEvents.heard.toString());

		// A call ended by the far end before it was placed still ends.
		PhoneCall unplaced = mPhoneManager.placeCall(new User("bob", "Bob"), PhoneCall.Type.VOICE, mEvents);
		// Code 0 arrives before the placement has settled, and the call still reaches TERMINATED.
		mEngine.deliver("jni_onCallTerminated", mEngine.lastCall, 0);
		Host.idle();
		assertEquals(PhoneCall.PhoneCallState.TERMINATED, unplaced.getCallState());
	}

	@Test
	public void aCallIsFreedOnlyWhenNoMethodStillUsesIt() throws Exception {
		PhoneCall call = mPhoneManager.placeCall(new User("bob", "Bob"), PhoneCall.Type.VOICE, mEvents);
		Host.idle();
		// Reads the manager's internal CommunicatorCall so delete can be called directly while a
		// method is still inside a native.
		CommunicatorCall internal = ReflectionHelpers.getField(mPhoneManager.mCommunicator, "mCall");
		Thread muting = new Thread(call::muteOutboundAudio);
		// The engine records each native under its own lock, so while the test holds it the mute
		// stays inside its native call.
		synchronized (mEngine) {
			muting.start();
			Host.await(() -> muting.getState() == Thread.State.BLOCKED);
			// Two deletes while the mute is still in its native record no Call_deleteCall. The
			// free waits for the mute to finish, and the repeated delete does not free the call a
			// second time.
			internal.delete();
			internal.delete();
			assertNull(mEngine.last("Call_deleteCall"));
		}
		muting.join();
		// Once the mute returns, the call is freed exactly once.
		assertEquals(1, mEngine.calls("Call_deleteCall").size());
	}

	@Test
	public void inCallControlsReachTheEngine() throws Exception {
		PhoneCall call = answeredCall(PhoneCall.Type.VIDEO);
		long handle = mEngine.lastCall;

		call.setCallHeld(true);
		assertTrue(call.getCallHeld());
		call.muteInboundAudio();
		call.unmuteInboundAudio();
		call.muteOutboundAudio();
		call.unmuteOutboundAudio();
		call.muteOutboundVideo();
		call.unmuteOutboundVideo();
		for (String name : Arrays.asList("Call_muteInboundAudio", "Call_unmuteInboundAudio", "Call_muteOutboundAudio",
				"Call_unmuteOutboundAudio", "Call_muteOutboundVideo", "Call_unmuteOutboundVideo")) {
			assertNotNull(name, mEngine.last(name));
		}

		// The first playback volume recorded is 1.0 and the last is 0.8 after two downs, so each
		// down lowered it by 0.1 here.
		call.volumeUp();
		call.volumeDown();
		call.volumeDown();
		assertEquals(0.8, (Double) mEngine.last("Call_setAudioPlaybackVolume")[1], 1e-9);
		assertEquals(1.0, (Double) mEngine.calls("Call_setAudioPlaybackVolume").get(0)[1], 1e-9);
		call.setAudioCaptureVolume(0.5);
		call.setAudioPlaybackVolume(0.25);
		assertEquals(0.5, call.getAudioCaptureLevel(), 0);
		assertArrayEquals(new Object[] { handle, 0.5 }, mEngine.last("Call_setAudioCaptureVolume"));
		assertArrayEquals(new Object[] { handle, 0.25 }, mEngine.last("Call_setAudioPlaybackVolume"));

		// Turning the speakerphone on changes the system AudioManager and tells the engine that
		// the audio path changed.
		call.setSpeakerPhone(true);
		assertTrue(call.isSpeakerphoneOn());
		assertTrue(((AudioManager) Host.app().getSystemService(Context.AUDIO_SERVICE)).isSpeakerphoneOn());
		assertNotNull(mEngine.last("Call_audioPathChanged"));

		call.sendDtmf('5');
		assertArrayEquals(new Object[] { handle, '5' }, mEngine.last("Call_sendDtmf"));
		call.setDeviceOrientation(PhoneCall.CameraOrientation.PORTRAIT_RIGHT);
		// PORTRAIT_RIGHT reaches the engine as code 4.
		assertArrayEquals(new Object[] { handle, 4 }, mEngine.last("Call_setDeviceOrientation"));

		assertFalse(call.isConference());
		// A User built with an explicit SIP URI is sent with that URI as given, not with the
		// account domain. The added peer makes the call a conference.
		call.addUser(new User("carol", "Carol", "sip:carol@example.org"));
		assertArrayEquals(new Object[] { handle, "sip:carol@example.org", "Carol" }, mEngine.last("Call_addUser"));
		assertTrue(call.isConference());

		assertTrue(call.getCallIdentifier().length() > 0);
		assertNull(call.getUserData());
		mEngine.setCallQuality(handle, 3.5);
		assertEquals(3.5, call.getCallQuality(), 0);
		Date start = new Date();
		call.setStartTime(start);
		assertSame(start, call.getStartTime());
		assertEquals("bob", call.getPeers().get(0).getUsername());

		// The far end asks for voice only; accepting it changes the call's type.
		assertEquals(PhoneCall.Type.VIDEO, call.getType());
		// Requests VOICE locally and sends type code 0. The call's type stays VIDEO until the
		// change is confirmed.
		call.changeCallType(PhoneCall.Type.VOICE);
		assertArrayEquals(new Object[] { handle, 0 }, mEngine.last("Call_changeCallType"));
		Host.Events other = new Host.Events();
		// Later events go to the new listener, while mEvents keeps only the answered event it
		// heard before the swap.
		call.setPhoneCallListener(other);
		mEngine.deliver("jni_onCallTypeChangeRequested", handle, 0);
		Host.idle();
		call.rejectCallTypeChange();
		assertNotNull(mEngine.last("Call_rejectCallTypeChange"));
		// Accepting the far end's request after a reject still applies it: the listener hears the
		// type change, and getType becomes VOICE.
		call.acceptCallTypeChange();
		Host.idle();
		assertEquals(PhoneCall.Type.VOICE, call.getType());
		assertEquals("[requested VOICE, type VOICE]", other.heard.toString());
		assertEquals("[answered]", mEvents.heard.toString());
	}

	@Test
	public void callEventsReachTheListener() throws Exception {
		answeredCall(PhoneCall.Type.VIDEO);
		long handle = mEngine.lastCall;
		// Camera metadata 1 and 3 arrive as REAR_FACING and LANDSCAPE_DOWN, and conference state
		// code 2 as USER_CONFSTATE_DIALLING_OUT.
		mEngine.deliver("jni_onRemoteCameraMetadata", handle, 1, 3);
		mEngine.deliver("jni_onReceivingVideo", handle, true);
		mEngine.deliver("jni_onRemoteCallHoldStateChanged", handle, true);
		mEngine.deliver("jni_onConferenceTransferStarted", handle);
		mEngine.deliver("jni_onConferenceCallStarted", handle);
		mEngine.deliver("jni_onConfStateUpdated", handle, "sip:carol@example.org", "Carol", "carol", 2);
		mEngine.deliver("jni_onCallTypeChangeRequested", handle, 0);
		mEngine.deliver("jni_onCallTypeChanged", handle, 0);
		mEngine.deliver("jni_onCallTypeChangeFailed", handle);
		Host.idle();
		assertEquals("[answered, camera REAR_FACING LANDSCAPE_DOWN, video true, held true, transfer, conference, "
				+ "state carol USER_CONFSTATE_DIALLING_OUT, requested VOICE, type VOICE, type failed]",
				mEvents.heard.toString());
		// Among these events, at least one leads the SDK to stop video capture on the engine.
		assertNotNull(mEngine.last("stopVideoCapture"));
	}
}
