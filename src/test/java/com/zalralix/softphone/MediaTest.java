/*
 * Tests the call's media paths: remote audio to the speaker, the microphone to the engine, remote
 * video to the view. setUp starts a fresh process and listens to every AudioTrack write, keeping a
 * copy in mPlayed; tearDown removes the listener and ends the process so no capture thread is
 * left. answeredCall logs in, places a video call and has the engine answer it, leaving the engine
 * in mEngine. Playback and capture run on their own threads, so the tests wait with Host.await or
 * sleeps rather than only idling the main looper.
 */
package com.zalralix.softphone;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.media.AudioManager;
import android.media.AudioRecord;
import android.media.AudioTrack;
import android.os.Parcel;

import com.zalralix.softphone.internal.ShadowNativeCommunicator;
import com.zalralix.softphone.view.RemoteVideoView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAudioTrack;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class MediaTest {
	/**
	 * Written to from the playback thread and read from the test thread, hence the synchronized
	 * list.
	 */
	private final List<byte[]> mPlayed = Collections.synchronizedList(new ArrayList<byte[]>());
	private final ShadowAudioTrack.OnAudioDataWrittenListener mSpeaker = new ShadowAudioTrack.OnAudioDataWrittenListener() {
		public void onAudioDataWritten(AudioTrack track, byte[] data, android.media.AudioFormat format) {
			// A copy, so later changes to the written array don't alter what was recorded.
			mPlayed.add(data.clone());
		}
	};
	private ShadowNativeCommunicator.Engine mEngine;

	@Before
	public void setUp() {
		Host.freshProcess();
		// The listener registry is static, so tearDown must remove it or it outlives the test.
		ShadowAudioTrack.addAudioDataListener(mSpeaker);
	}

	@After
	public void tearDown() {
		ShadowAudioTrack.removeAudioDataListener(mSpeaker);
		Host.endProcess();
	}

	private PhoneCall answeredCall() throws PhoneException {
		PhoneManager phoneManager = Host.loggedIn(new Host.Logins());
		mEngine = Host.engine();
		PhoneCall call = phoneManager.placeCall(new User("bob", "Bob"), PhoneCall.Type.VIDEO, new Host.Events());
		Host.idle();
		// The answer starts the call's audio and video, which each test checks.
		mEngine.deliver("jni_onCallAnswered", mEngine.lastCall);
		Host.idle();
		return call;
	}

	private boolean played(byte[] audio) {
		// Iterating a synchronized list needs its lock held by hand.
		synchronized (mPlayed) {
			for (byte[] data : mPlayed) {
				if (Arrays.equals(data, audio)) return true;
			}
		}
		return false;
	}

	@Test
	public void remoteAudioIsPlayedAndTheMicrophoneReachesTheEngine() throws Exception {
		PhoneCall call = answeredCall();
		AudioManager audioManager = (AudioManager) Host.app().getSystemService(Context.AUDIO_SERVICE);
		// Answering puts the audio system in communication mode; ending the call restores normal
		// mode.
		assertEquals(AudioManager.MODE_IN_COMMUNICATION, audioManager.getMode());
		// The call plays at 16000 Hz, and false means AudioTrack rather than OpenSL, as the OpenSL
		// test below shows.
		assertArrayEquals(new Object[] { mEngine.lastCall, 16000, false }, mEngine.last("Call_playIncomingAudio"));
		assertArrayEquals(new Object[] { 16000, false }, mEngine.last("startAudioCapture"));
		AudioRecord microphone = ReflectionHelpers.getField(PhoneManager.getInstance().mCommunicator, "mRecord");
		assertEquals(new PhoneManagerSettings().getRecordStreamType(), microphone.getAudioSource());

		// 640 bytes, the size of one 20 ms read from Host's microphone.
		final byte[] voice = new byte[640];
		Arrays.fill(voice, (byte) 5);
		mEngine.remoteAudio(voice);
		Host.idle();
		// Playback and capture run on other threads, so the test polls for up to 5 s.
		Host.await(() -> played(voice));
		Host.await(() -> !mEngine.calls("handRawAudio").isEmpty());
		assertEquals(640, mEngine.last("handRawAudio")[0]);

		call.end();
		Host.idle();
		assertNotNull(mEngine.last("Call_stopIncomingAudio"));
		assertNotNull(mEngine.last("stopAudioCapture"));
		assertEquals(AudioManager.MODE_NORMAL, audioManager.getMode());
		// The pause lets in-flight writes finish; the counts must then hold still for 200 ms,
		// showing both threads stopped.
		Thread.sleep(100);
		int captured = mEngine.calls("handRawAudio").size();
		int heard = mPlayed.size();
		Thread.sleep(200);
		assertEquals(captured, mEngine.calls("handRawAudio").size());
		assertEquals(heard, mPlayed.size());
	}

	/** A microphone that another app holds: the recorder can't be set up. */
	@Implements(AudioRecord.class)
	public static class BusyMicrophone {
		@Implementation
		protected static int native_get_min_buff_size(int sampleRate, int channels, int format) {
			// A small fixed size lets setup go as far as native_setup, which then fails.
			return 640;
		}

		@Implementation
		protected int native_setup(Object recorder, Object attributes, int[] sampleRate, int channelMask,
				int channelIndexMask, int format, int bufferSize, int[] session, Parcel source, long nativeRecord,
				int sharedHistoryMs, int halFlags) {
			return AudioRecord.ERROR;
		}
	}

	@Test
	@Config(shadows = BusyMicrophone.class)
	public void aCallIsAnsweredWhileTheMicrophoneIsBusy() throws Exception {
		// The failed recorder doesn't stop the answer: the call is in progress and video is still
		// sent.
		PhoneCall call = answeredCall();
		assertEquals(PhoneCall.PhoneCallState.IN_PROGRESS, call.getCallState());
		assertNotNull(mEngine.last("Call_sendOutgoingVideo"));
	}

	@Test
	public void listedModelsPlayThroughOpenSl() throws Exception {
		ShadowBuild.setModel("Nexus 7");
		answeredCall();
		// For this model the third argument is true, and nothing reaches AudioTrack.
		assertArrayEquals(new Object[] { mEngine.lastCall, 16000, true }, mEngine.last("Call_playIncomingAudio"));
		byte[] voice = new byte[640];
		Arrays.fill(voice, (byte) 9);
		mEngine.remoteAudio(voice);
		Host.idle();
		Thread.sleep(100);
		assertFalse(played(voice));
	}

	@Test
	public void remoteAudioQueueDropsWhatOnlyAddsDelay() throws Exception {
		answeredCall();
		// 125 packets of 640 bytes, 2.5 s of audio at 20 ms each, arrive at once, more than
		// playback needs.
		for (int i = 0; i < 125; i++) {
			mEngine.remoteAudio(new byte[640]);
		}
		Host.idle();
		StringBuilder logs = new StringBuilder();
		// The queue reports its drops in logs under the "Communicator" tag.
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("Communicator")) {
			logs.append(item.msg).append('\n');
		}
		assertTrue(logs.toString().contains("dropping packet"));
		assertTrue(logs.toString().contains("Minimum queue occupancy was > 0. Dropping"));
	}

	@Test
	@GraphicsMode(GraphicsMode.Mode.NATIVE)
	public void remoteVideoFramesShowInTheView() throws Exception {
		PhoneCall call = answeredCall();
		RemoteVideoView view = new RemoteVideoView(Host.app(), null);
		// Attached before the first frame: a 0 by 0 size.
		call.setRemoteVideoView(view);

		// 200 by 150 needs more than the engine's first buffer, so the buffer grows first.
		byte[] frame = new byte[200 * 150 * 2];
		for (int i = 0; i < frame.length; i += 2) {
			frame[i] = (byte) 0x00; // RGB 565 little endian: pure red is 0xF800
			frame[i + 1] = (byte) 0xF8;
		}
		mEngine.remoteVideoFrame(200, 150, frame);
		Host.idle();
		// The engine's playback buffer grows to 200 × 150 × 2 = 60000 bytes.
		assertArrayEquals(new Object[] { 60000 }, mEngine.last("setVideoPlaybackBuffer"));

		// Laid out wider than the frame: drawn centred, with bars at the sides.
		view.layout(0, 0, 400, 150);
		// Native graphics mode makes this bitmap hold real pixels.
		Bitmap screen = Bitmap.createBitmap(400, 150, Bitmap.Config.ARGB_8888);
		view.draw(new Canvas(screen));
		// 400 × 150 exceeds 150 × 200, so the frame fills the height: scaled width 200 × 150 / 150
		// = 200, drawn from x = 100 to 300, so x = 200 is red.
		assertEquals(Color.RED, screen.getPixel(200, 75));
		// x = 10 lies in the left bar, where nothing is drawn and the pixel stays 0.
		assertEquals(0, screen.getPixel(10, 75));
	}
}
