package com.zalralix.softphone.camera.factory;

import android.hardware.Camera;

import com.zalralix.softphone.camera.CameraException;
import com.zalralix.softphone.camera.CameraInfo;
import com.zalralix.softphone.camera.CameraInfo.CameraFacing;

import java.lang.reflect.Method;

/** Uses the Dual Camera Switch Api to switch the camera through the camera service
 * 
 */
public class DualCameraSwitchApi implements CameraApi {
	CameraInfo cameraInfo;
	Method DualCameraSwitch;
	
	@Override
	public void initialise() throws CameraException {
		try {
			// Initialise only checks that the method exists; no camera is opened here.
			this.DualCameraSwitch = Camera.class.getMethod("DualCameraSwitch", new Class[] {int.class});
			this.cameraInfo = new CameraInfo(this, 0, 0, true, false, CameraFacing.FRONT_FACING);
		} catch (Exception e) {
			throw new CameraException(e);
		}
		
	}

	@Override
	public String getNamespace() {
		return "android.hardware.Camera.DualCameraSwitch(int)";
	}

	@Override
	public CameraInfo getCameraInfo(CameraFacing facing) throws CameraException {
		// TODO: Double check this is valid!
		if (facing == CameraFacing.FRONT_FACING)
			return cameraInfo;
		else
			throw new CameraException();
	}

	@Override
	public boolean existsCamera(int id) {
		return id == 0;
	}

	/**
	 * The id is ignored. The default camera is opened and then switched with argument 1.
	 */
	@Override
	public Camera openCamera(int id) throws CameraException {
		// TODO: Not sure if we should be returning a different view of the
		// camera here without reloading it...
		Camera camera = Camera.open();
		try {
			DualCameraSwitch.invoke(camera, 1);
			return camera;
		}
		catch (Exception e) {
			// On failure the opened camera is released before rethrowing, so it is not left held.
			camera.release();
			throw new CameraException(e);
		}
	}

}
