package com.zalralix.softphone.camera.factory;

import android.hardware.Camera;

import com.zalralix.softphone.camera.CameraException;
import com.zalralix.softphone.camera.CameraInfo;
import com.zalralix.softphone.camera.CameraInfo.CameraFacing;

/**
 * Uses the API level 1 Camera.open() call to obtain a camera.  It only provides the rear facing camera.
 */
public class AndroidLevel1 implements CameraApi {
	private CameraInfo info;

	public AndroidLevel1() {
	}

	@Override
	public void initialise() throws CameraException {
		info = new CameraInfo(this, 0, 90, false, false, CameraFacing.BACK_FACING);
	}

	@Override
	public String getNamespace() {
		return "android.hardware.camera.Camera.open()";
	}

	@Override
	public CameraInfo getCameraInfo(CameraFacing facing) throws CameraException {
		// OS 1.x API only supports the back facing camera as standard
		if (facing != CameraFacing.BACK_FACING)
			throw new CameraException();

		else
			return info;
	}

	@Override
	public boolean existsCamera(int id) {
		return (id == 0);
	}

	/**
	 * The id is ignored; the default camera is always opened.
	 */
	@Override
	public Camera openCamera(int id) throws CameraException {
		return Camera.open();
	}
}
