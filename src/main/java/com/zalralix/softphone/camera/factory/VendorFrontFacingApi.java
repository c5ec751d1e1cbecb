package com.zalralix.softphone.camera.factory;

import android.hardware.Camera;

import com.zalralix.softphone.camera.CameraException;
import com.zalralix.softphone.camera.CameraInfo;
import com.zalralix.softphone.camera.CameraInfo.CameraFacing;

import java.lang.reflect.Method;

public class VendorFrontFacingApi implements CameraApi {
	private String className;
	private String methodName;
	private CameraInfo cameraInfo;
	Method method;
	
	/**
	 * The named class must expose a public no-argument method returning a Camera, invoked with no
	 * target.
	 */
	public VendorFrontFacingApi(String className, String methodName) {
		this.className = className;
		this.methodName = methodName;
  }

	@Override
	public void initialise() throws CameraException {
		// A successful open and release proves the vendor method works. Only then is cameraInfo
		// set. Any failure drops this API.
		try {
			Class<?> clazz = Class.forName(className);
			method = clazz.getMethod(methodName);
			openCamera(0).release();
			cameraInfo = new CameraInfo(this, 0, 0, true, false, CameraFacing.FRONT_FACING);
		} catch (Exception e) {
			throw new CameraException(e);
		}
	}

	@Override
	public String getNamespace() {
		// Example: "android.hardware.CameraSlave.open()".
		return className + "." + methodName + "()";
	}

	@Override
	public CameraInfo getCameraInfo(CameraFacing facing) throws CameraException {
		// Do other vendor specific implementations only exist for the front
		// facing camera? Needs checking...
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
		// TODO: Not sure if we should be returning a different view of the
		// camera here without reloading it...
		Camera camera = null;
		// The default camera, where there is one, stays open while the vendor method runs and is
		// released afterwards, whether the call succeeds or throws.
		try {
			camera = Camera.open();
			return (Camera) method.invoke(null);
		}
		catch (Exception e) {
			throw new CameraException(e);
		}
		finally {
			if (camera != null)
				camera.release();
		}
	}
}
