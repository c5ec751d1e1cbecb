/*
 * Tests camera choice, the camera preview and its hand-off of frames to the engine, under
 * Robolectric's camera shadow. setUp starts a fresh process with a back camera at 90 degrees and a
 * front one at 270, gives both three preview sizes and clears any front override so the factories
 * decide. shownPreview puts a CameraPreview in a resumed activity, triggers its surface callback
 * and records each size it reports as "WxH+padding" in mSizes. activeCamera reads the preview's
 * current camera by reflection, because the preview swaps cameras on restart, toggle and pause.
 * The tests then cover the factories and the override, capture size changes during a call, a
 * camera that rejects a frame rate, and rotation.
 */
package com.zalralix.softphone;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.hardware.Camera;
import android.view.Surface;
import android.view.SurfaceView;

import com.zalralix.softphone.camera.CameraException;
import com.zalralix.softphone.camera.CameraInfo;
import com.zalralix.softphone.camera.factory.AndroidLevel1;
import com.zalralix.softphone.camera.factory.AndroidLevel9;
import com.zalralix.softphone.internal.ShadowNativeCommunicator;
import com.zalralix.softphone.view.CameraPreview;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class CameraTest {
	/**
	 * Camera ids as given to ShadowCamera; getLastOpenedCameraId reports the same numbers.
	 */
	private static final int BACK = 0;
	private static final int FRONT = 1;

	/**
	 * Sizes reported by the preview's listener, the latest one last.
	 */
	private final List<String> mSizes = new ArrayList<String>();

	/** A device with a back camera at 90 degrees and a front one at 270, as CameraInfo first sees it. */
	@Before
	public void setUp() {
		// Resets the SDK singletons and the device before any camera is added.
		Host.freshProcess();
		addCamera(BACK, Camera.CameraInfo.CAMERA_FACING_BACK, 90);
		addCamera(FRONT, Camera.CameraInfo.CAMERA_FACING_FRONT, 270);
		// Each camera is opened once just to give it the preview sizes the tests choose among,
		// then released so the preview can open it.
		for (int id = 0; id < 2; id++) {
			Camera camera = Camera.open(id);
			camera.getParameters().set("preview-size-values", "176x144,320x240,640x480");
			camera.release();
		}
		// The override is static state; clearing it makes getCamera ask the factories.
		CameraInfo.setOverrideCamera(CameraInfo.CameraFacing.FRONT_FACING, null);
	}

	@After
	public void tearDown() {
		Host.endProcess();
	}

	private static void addCamera(int id, int facing, int orientation) {
		Camera.CameraInfo info = new Camera.CameraInfo();
		info.facing = facing;
		info.orientation = orientation;
		ShadowCamera.addCameraInfo(id, info);
	}

	private static Camera activeCamera(CameraPreview preview) {
		// Reflection reads the private field; callers read it again after any restart, since a new
		// Camera then takes its place.
		return ReflectionHelpers.getField(preview, "mActiveCamera");
	}

	private CameraPreview shownPreview() {
		// setup drives the activity through create, start and resume, so the preview is shown in a
		// live window.
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		CameraPreview preview = new CameraPreview(activity, null);
		preview.setListener((width, height, padding) -> mSizes.add(width + "x" + height + "+" + padding));
		activity.setContentView(preview);
		// The surface callback is called by hand so that the preview opens and starts its camera.
		preview.surfaceCreated(((SurfaceView) preview.getChildAt(0)).getHolder());
		Host.idle();
		return preview;
	}

	@Test
	public void camerasComeFromTheFactoriesUnlessOverridden() throws Exception {
		// With the video flipped, the front preview orientation is 360 − 270 = 90; the listed
		// model further down is not flipped and keeps its 90 as is.
		CameraInfo front = CameraInfo.getCamera(CameraInfo.CameraFacing.FRONT_FACING);
		assertEquals(270, front.getOrientation());
		assertEquals(90, front.getPreviewOrientation());
		assertTrue(front.getVideoFlipped());
		front.open();
		assertEquals(FRONT, ShadowCamera.getLastOpenedCameraId());
		CameraInfo back = CameraInfo.getCamera(CameraInfo.CameraFacing.BACK_FACING);
		assertEquals(CameraInfo.CameraFacing.BACK_FACING, back.getFacing());
		back.open();
		assertEquals(BACK, ShadowCamera.getLastOpenedCameraId());

		// An override is returned as given, not rebuilt from the factories.
		CameraInfo mine = new CameraInfo(new AndroidLevel1(), 0, 0, false, true, CameraInfo.CameraFacing.FRONT_FACING);
		CameraInfo.setOverrideCamera(CameraInfo.CameraFacing.FRONT_FACING, mine);
		assertSame(mine, CameraInfo.getCamera(CameraInfo.CameraFacing.FRONT_FACING));
		CameraInfo.setOverrideCamera(CameraInfo.CameraFacing.FRONT_FACING, null);
		// After the override is cleared the factory's camera returns; it is compared by text, not
		// by identity.
		assertEquals(front.toString(), CameraInfo.getCamera(CameraInfo.CameraFacing.FRONT_FACING).toString());
	}

	@Test
	public void factoriesDescribeCamerasByModel() throws Exception {
		// Leaves the device with only a back camera.
		ShadowCamera.clearCameraInfo();
		addCamera(BACK, Camera.CameraInfo.CAMERA_FACING_BACK, 90);
		AndroidLevel9 backOnly = new AndroidLevel9();
		backOnly.initialise();
		try {
			backOnly.getCameraInfo(CameraInfo.CameraFacing.FRONT_FACING);
			fail();
		} catch (CameraException expected) {
		}
		// Without a front camera here, the order falls through to API level 1, which has only a back one.
		try {
			new AndroidLevel1().getCameraInfo(CameraInfo.CameraFacing.FRONT_FACING);
			fail();
		} catch (CameraException expected) {
		}

		addCamera(FRONT, Camera.CameraInfo.CAMERA_FACING_FRONT, 270);
		// A front camera that can't be opened: the preview falls back to the back one.
		CameraInfo broken = new CameraInfo(new AndroidLevel9(), FRONT, 270, true, false, CameraInfo.CameraFacing.FRONT_FACING);
		CameraInfo.setOverrideCamera(CameraInfo.CameraFacing.FRONT_FACING, broken);
		// Constructing a preview already opens a camera, so the fallback shows in the last opened
		// id.
		new CameraPreview(Host.app(), null);
		assertEquals(BACK, ShadowCamera.getLastOpenedCameraId());

		// For this model the level-9 factory gives the front camera 90 degrees and no flip,
		// although the device reports 270.
		ShadowBuild.setModel("HTC Glacier");
		AndroidLevel9 htc = new AndroidLevel9();
		htc.initialise();
		CameraInfo front = htc.getCameraInfo(CameraInfo.CameraFacing.FRONT_FACING);
		assertEquals(90, front.getOrientation());
		assertEquals(90, front.getPreviewOrientation());
		assertFalse(front.getVideoFlipped());
		assertFalse(htc.getCameraInfo(CameraInfo.CameraFacing.BACK_FACING).getVideoFlipped());
	}

	@Test
	public void previewShowsTheCameraAndHandsFramesToTheEngine() throws Exception {
		// A video call is needed for the preview to feed the engine.
		PhoneManager phoneManager = Host.loggedIn(new Host.Logins());
		ShadowNativeCommunicator.Engine engine = Host.engine();
		PhoneCall call = phoneManager.placeCall(new User("bob", "Bob"), PhoneCall.Type.VIDEO, new Host.Events());
		CameraPreview preview = shownPreview();
		call.setCameraPreview(preview);
		Host.idle();

		Camera camera = activeCamera(preview);
		assertEquals(FRONT, ShadowCamera.getLastOpenedCameraId());
		assertTrue(shadowOf(camera).isPreviewing());
		// No desired size yet: 192 by 144, and 176 by 144 is the nearest.
		shadowOf(camera).invokePreviewCallback(new byte[176 * 144 * 3 / 2]);
		// handRawImage arguments 0, 2 and 3 are the byte count, width and height.
		assertArrayEquals(new Object[] { 176 * 144 * 3 / 2, 176, 144 },
				new Object[] { engine.last("handRawImage")[0], engine.last("handRawImage")[2], engine.last("handRawImage")[3] });

		// Answered, video capture starts at the preview size; the engine then asks for 600 by 450.
		engine.deliver("jni_onCallAnswered", engine.lastCall);
		Host.idle();
		assertArrayEquals(new Object[] { 176, 144 }, engine.last("startVideoCapture"));
		engine.deliver("jni_onSendVideoResolution", engine.lastCall, 600, 450);
		Host.idle();
		// 640 by 480 is the listed size nearest 600 by 450; the old camera is released and a new
		// one opened at that size.
		assertArrayEquals(new Object[] { 640, 480 }, engine.last("restartVideoCapture"));
		assertEquals("640x480+2", mSizes.get(mSizes.size() - 1));
		assertTrue(shadowOf(camera).isReleased());
		// The restart put a new Camera in place, so it is read again.
		camera = activeCamera(preview);
		shadowOf(camera).invokePreviewCallback(new byte[640 * 480 * 3 / 2]);
		assertEquals(640, engine.last("handRawImage")[2]);

		// Each toggle opens the other camera.
		preview.toggleCamera();
		assertEquals(BACK, ShadowCamera.getLastOpenedCameraId());
		preview.toggleCamera();
		assertEquals(FRONT, ShadowCamera.getLastOpenedCameraId());

		camera = activeCamera(preview);
		// Pausing releases the camera; resuming opens a new one and starts its preview.
		preview.onPause();
		Host.idle();
		assertTrue(shadowOf(camera).isReleased());
		preview.onResume();
		Host.idle();
		assertTrue(shadowOf(activeCamera(preview)).isPreviewing());
		// Ends the call so that its media stop before tearDown ends the process.
		call.end();
	}

	/** A camera that refuses a fixed preview frame rate of 15. */
	@Implements(Camera.class)
	public static class NoFixedFrameRateCamera extends ShadowCamera {
		/**
		 * Rejects only the parameters that ask for a fixed 15 frames per second; any other set
		 * goes to Robolectric's shadow.
		 */
		@Implementation
		@Override
		protected void setParameters(Camera.Parameters parameters) {
			if ("15".equals(parameters.get("preview-frame-rate"))) {
				throw new RuntimeException("setParameters failed");
			}
			super.setParameters(parameters);
		}
	}

	@Test
	@Config(shadows = NoFixedFrameRateCamera.class)
	public void previewShowsOnACameraThatRefusesTheFrameRate() {
		// Even with that rejection the preview gets a display and keeps previewing.
		CameraPreview preview = shownPreview();
		Camera camera = activeCamera(preview);
		assertNotNull(shadowOf(camera).getPreviewDisplay());
		assertTrue(shadowOf(camera).isPreviewing());
	}

	@Test
	public void rotationsTurnThePreviewAndTheSentOrientation() {
		CameraPreview preview = shownPreview();
		// Before any device rotation is set, the orientation reads as -1 and UNKNOWN.
		assertEquals(-1, preview.getCameraOrientationDegrees());
		assertEquals(PhoneCall.CameraOrientation.UNKNOWN, preview.getCameraOrientationEnum());

		// Front camera at 270, flipped: a device turned 90 degrees sends 180.
		preview.setDeviceRotationDegrees(90);
		assertEquals(PhoneCall.CameraOrientation.LANDSCAPE_DOWN, preview.getCameraOrientationEnum());
		// 100 degrees gives the same 180 as 90.
		preview.setDeviceRotationDegrees(100);
		assertEquals(180, preview.getCameraOrientationDegrees());
		preview.setDeviceRotationDegrees(0);
		assertEquals(PhoneCall.CameraOrientation.PORTRAIT_RIGHT, preview.getCameraOrientationEnum());

		// The preview turns by the camera's preview orientation less the display's rotation.
		preview.setDisplayRotationEnum(Surface.ROTATION_90);
		// Preview orientation 90 less display rotation 90 is 0, and the listener still reports the
		// landscape size.
		Camera camera = activeCamera(preview);
		assertEquals(0, shadowOf(camera).getDisplayOrientation());
		assertEquals("176x144+2", mSizes.get(mSizes.size() - 1));
		preview.setDisplayRotationEnum(Surface.ROTATION_180);
		// 90 − 180 = −90, which is 270, and the reported size swaps to portrait, 144 by 176.
		assertEquals(270, shadowOf(camera).getDisplayOrientation());
		assertEquals("144x176+2", mSizes.get(mSizes.size() - 1));

		// The back camera, at 90 degrees and not flipped, also sends 180 for a device turned 90.
		preview.toggleCamera();
		preview.setDeviceRotationDegrees(90);
		assertEquals(180, preview.getCameraOrientationDegrees());
	}
}
