/*
 * Offers a front camera on devices whose default camera exposes a "camera-id" parameter, reached
 * by opening that default camera and changing the parameter.
 */
package com.zalralix.softphone.camera.factory;

import android.hardware.Camera;
import android.util.Log;

import com.zalralix.softphone.camera.CameraException;
import com.zalralix.softphone.camera.CameraInfo;
import com.zalralix.softphone.camera.CameraInfo.CameraFacing;
import com.zalralix.softphone.util.DeviceUtilities;

public class SamsungCameraIdApi implements CameraApi {
	private static final String TAG = "SamsungCameraIdApi";
	CameraInfo cameraInfo;

	@Override
	public void initialise() throws CameraException {
		// The default camera is opened only to probe its parameters, and the finally releases it
		// on both the success and the throwing path.
		Camera camera = Camera.open();
		try {
			Camera.Parameters parameters = camera.getParameters ();
			if (parameters.get("camera-id") != null) {
				cameraInfo = new CameraInfo(this, 0, 0, false, false, CameraFacing.FRONT_FACING);
				Log.i(TAG, "Using Samsung Camera API: osrel: " + 
						DeviceUtilities.getDeviceOSRelease() + 
						" model name: " + DeviceUtilities.getDeviceModelName() +
						" is galaxy s? " + DeviceUtilities.isGalaxyS() );
			} else
				throw new CameraException();
		}
		finally {
			camera.release();
		}
	}

	@Override
	public String getNamespace() {
		return "samsung.cameraid";
	}

	@Override
	public CameraInfo getCameraInfo(CameraFacing facing) throws CameraException {
		if (facing == CameraFacing.FRONT_FACING)
			return cameraInfo;
		else
			throw new CameraException();
	}

	@Override
	public boolean existsCamera(int id) {
		return id == 0;
	}

	@Override
	public Camera openCamera(int id) throws CameraException {
		Camera camera = Camera.open();
    try {
      Camera.Parameters params = camera.getParameters();
      // If setting the parameter fails, the camera is released before the exception is rethrown,
      // so callers receive either a configured camera or an exception.
      params.set("camera-id",2);
      camera.setParameters(params);
    } catch (RuntimeException e) {
      camera.release();
      throw new CameraException(e);
    }
    return camera;
	}
}
