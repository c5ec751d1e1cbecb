/*
 * Finds cameras through reflection on the platform's multi-camera Camera methods. initialise
 * records one CameraInfo per camera id, lookups return the lowest-id entry of the wanted facing,
 * and openCamera calls Camera.open(int) reflectively. Any reflective failure is wrapped in
 * CameraException.
 */
package com.zalralix.softphone.camera.factory;

import android.hardware.Camera;

import com.zalralix.softphone.camera.CameraException;
import com.zalralix.softphone.camera.CameraInfo;
import com.zalralix.softphone.camera.CameraInfo.CameraFacing;
import com.zalralix.softphone.util.DeviceUtilities;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

/** Uses the Android Interface Level 9 API, through reflection, to look for
	 * front and back facing cameras.
	 * 
	 */
public class AndroidLevel9 implements CameraApi {
	/**
	 * Starts empty, so lookups find nothing when initialise fails before the array is replaced;
	 * entries stay null for facings other than front or back.
	 */
	CameraInfo[] cameraInfos = new CameraInfo[0];
	Method Camera_open;

	@Override
	public void initialise() throws CameraException {
		try
		{
			// Kept in a field because openCamera uses it after initialise.
			this.Camera_open = Camera.class.getMethod("open", new Class[] {int.class});

			Class<?> Camera_CameraInfo = Class.forName("android.hardware.Camera$CameraInfo");
			Method Camera_getNumberOfCameras = Camera.class.getMethod("getNumberOfCameras");
			Method Camera_getCameraInfo = Camera.class.getMethod("getCameraInfo", new Class[] {int.class, Camera_CameraInfo});
			Field CameraInfo_facing = Camera_CameraInfo.getField("facing");
			Field CameraInfo_orientation = Camera_CameraInfo.getField("orientation");
			Field Camera_CameraInfo_FACING_FRONT = Camera_CameraInfo.getField("CAMERA_FACING_FRONT");
			Field Camera_CameraInfo_FACING_BACK = Camera_CameraInfo.getField("CAMERA_FACING_BACK");
			
			// The facing constants are read at runtime and compared with each camera's reported
			// facing.
			int FACING_FRONT = Camera_CameraInfo_FACING_FRONT.getInt(null);
			int FACING_BACK  = Camera_CameraInfo_FACING_BACK.getInt(null);

			int numCameras = (Integer) Camera_getNumberOfCameras.invoke(null);
			cameraInfos = new CameraInfo[numCameras];
			for (int id = 0; id < numCameras; id++) {
	      Object infoLevel = Camera_CameraInfo.newInstance();

	      Camera_getCameraInfo.invoke(null, id, infoLevel);
	      int facing = CameraInfo_facing.getInt(infoLevel);
	      int orientation = CameraInfo_orientation.getInt(infoLevel);
	      if (facing == FACING_FRONT)
	      {
	    	// On these two device checks, both orientations are fixed at 90 with no flipping, and
	    	// the reported orientation is ignored.
	    	if (DeviceUtilities.isHtcGlacier()) {
	    		cameraInfos[id] = new CameraInfo(this, id, 90, 90, false, false, CameraFacing.FRONT_FACING);
	    	} else if (DeviceUtilities.isHtcEvo4G()) {
		    		cameraInfos[id] = new CameraInfo(this, id, 90, 90, false, false, CameraFacing.FRONT_FACING);
	    	} else {
	    			// The preview orientation mirrors the reported one: 270 gives (360-270)%360 =
	    			// 90, and the modulo turns 0 into 0 instead of 360.
	    			cameraInfos[id] = new CameraInfo(this, id, orientation, (360-orientation)%360, true, false, CameraFacing.FRONT_FACING);
	    	}
	      }
	      else if (facing == FACING_BACK)
	      {
	        // The shorter constructor reuses the orientation for the preview.
	        cameraInfos[id] = new CameraInfo(this, id, orientation, false, false, CameraFacing.BACK_FACING);
	      }
	    }
		}
		catch (Exception e) {
			throw new CameraException(e);
		}
	}

	@Override
	public String getNamespace() {
		return "android.hardware.camera.Camera.open(int)";
	}

	@Override
	public CameraInfo getCameraInfo(CameraFacing facing) throws CameraException {
		// Scans in id order, skipping null entries.
		for (int i=0; i<cameraInfos.length; i++)
		{
			if (cameraInfos[i] != null && cameraInfos[i].getFacing() == facing)
				return cameraInfos[i];
		}
		throw new CameraException();
	}

	@Override
	public boolean existsCamera(int id) {
		return id < cameraInfos.length && cameraInfos[id] != null;
	}

	@Override
	public Camera openCamera(int id) throws CameraException {
		try {
			// If initialise never resolved the method, the resulting exception is also caught and
			// wrapped.
			return (Camera) Camera_open.invoke(null, id);
		}
		catch (Exception e) {
			throw new CameraException(e);
		}
	}

}
