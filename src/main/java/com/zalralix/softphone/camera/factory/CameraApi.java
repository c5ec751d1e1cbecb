/*
 * Defines each camera-access strategy: initialise probes for support once, after which callers
 * look up cameras by facing, check ids, and open them by id.
 */
package com.zalralix.softphone.camera.factory;

import android.hardware.Camera;

import com.zalralix.softphone.camera.CameraException;
import com.zalralix.softphone.camera.CameraInfo;

public interface CameraApi {
	
	void initialise() throws CameraException;
	
	String getNamespace();
	
	CameraInfo getCameraInfo(CameraInfo.CameraFacing facing) throws CameraException;
	
	boolean existsCamera(int id);
	
	Camera openCamera(int id) throws CameraException;

}
