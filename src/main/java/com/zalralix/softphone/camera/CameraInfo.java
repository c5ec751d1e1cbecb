package com.zalralix.softphone.camera;

import android.hardware.Camera;
import android.util.Log;

import com.zalralix.softphone.camera.factory.AndroidLevel1;
import com.zalralix.softphone.camera.factory.AndroidLevel9;
import com.zalralix.softphone.camera.factory.CameraApi;
import com.zalralix.softphone.camera.factory.DualCameraSwitchApi;
import com.zalralix.softphone.camera.factory.SamsungCameraIdApi;
import com.zalralix.softphone.camera.factory.VendorFrontFacingApi;
import com.zalralix.softphone.util.DeviceUtilities;

import java.util.ArrayList;
import java.util.List;

/**
 * A CameraInfo instance represents a camera on the device.
 * 
 * It allows you to grab the Android Camera object that represents the camera.  It also allows the
 * user of the class to determine whether or not it is a front facing camera and what the natural
 * orientation (with respect to portrait mode) of the camera is.
 */
public class CameraInfo {
	private static final String TAG = "CameraInfo";

	public enum CameraFacing {
		FRONT_FACING,
		BACK_FACING
	};

	/**
	 * Order matters: getCamera returns the first factory that answers for a facing. AndroidLevel1
	 * is added last, as the back-facing fallback. On Galaxy Ace devices it is the only one tried.
	 */
	private static final List<CameraApi> FACTORIES = new ArrayList<CameraApi>();
	static {
		ArrayList<CameraApi> apis = new ArrayList<CameraApi>();
		if(!DeviceUtilities.isGalaxyAce()) {
			apis.add(new AndroidLevel9());
			apis.add(new VendorFrontFacingApi("android.hardware.HtcFrontFacingCamera", "getCamera"));
			apis.add(new VendorFrontFacingApi("com.sprint.hardware.twinCamDevice.FrontFacingCamera", "getFrontFacingCamera"));
			apis.add(new VendorFrontFacingApi("android.hardware.CameraSlave", "open"));
			apis.add(new VendorFrontFacingApi("com.motorola.hardware.frontcamera.FrontCamera", "getFrontCamera"));
			apis.add(new DualCameraSwitchApi());
			apis.add(new SamsungCameraIdApi());
		}
		apis.add(new AndroidLevel1());

		// A CameraException drops the API. A RuntimeException still registers it, so such an API
		// may be only partly set up.
		for (CameraApi api : apis)
		{
			try
			{
				api.initialise();
				FACTORIES.add(api);
				Log.d(TAG, "Initialised api " + api.getNamespace());
			}
			catch (CameraException e)
			{
				Log.d(TAG, "Failed to initialise api " + api.getNamespace(), e);
			}
			catch (RuntimeException e)
			{
				Log.d(TAG, "Runtime exception initialising api " + api.getNamespace(), e);
				FACTORIES.add(api);
			}
		}
	}

	private static CameraInfo userFrontFacingCamera;
	private static CameraInfo userBackFacingCamera;

	/**
	 * Allow the user to override (at runtime) the default approach of the SDK in finding cameras,
	 * and provide their own camera instead.
	 * 
	 * @param facing
	 *          whether the camera is front or back facing
	 * 
	 * @param camera
	 *          the info for the camera to override; null to revert to standard behavior
	 */
	public static void setOverrideCamera(CameraFacing facing, CameraInfo camera) {
		// Passing null clears the override for that facing. A facing that matches neither branch
		// changes nothing.
		if (facing == CameraFacing.FRONT_FACING)
			userFrontFacingCamera = camera;
		if (facing == CameraFacing.BACK_FACING)
			userBackFacingCamera = camera;
	}

	/**
	 * Get the camera that matches the specified facing.
	 * 
	 * @param facing
	 *          the orientation of the camera that is desired
	 * 
	 * @return a CameraInfo object that represents the camera that matches the facing
	 * 
	 * @throws CameraException
	 *           if we cannot find a camera.
	 */
	public static CameraInfo getCamera(CameraFacing facing) throws CameraException {
		// A user override always wins over the factories.
		if (facing == CameraFacing.FRONT_FACING && userFrontFacingCamera != null)
			return userFrontFacingCamera;
		if (facing == CameraFacing.BACK_FACING && userBackFacingCamera != null)
			return userBackFacingCamera;
		
		// Each factory's failure, checked or runtime, is swallowed and the next is tried. A
		// factory that returns null ends the search with null.
		for (CameraApi api : FACTORIES)
		{
			try
			{
				return api.getCameraInfo(facing);
			}
			catch (CameraException e)
			{
			}
			catch (RuntimeException e)
			{
			}
		}
		throw new CameraException("No " + facing + " camera found");
	}

	private String namespace;
	private int id;
	private int orientation;
	private int previewOrientation;
	private boolean videoFlipped;
	private boolean previewFlipped;
	private CameraFacing facing;
	private CameraApi factory;
	

	/**
	 * Create a camera object that represents the given camera resource.
	 * 
	 * This constructor is generally only intended for internal use by the is factory class, but can also be used in situations
	 * where you wish to manually construct a camera record of some sort (for example, for testing purposes).  Note that the use
	 * of this constructor is highly discouraged in general and means that you are taking responsibility for ensuring that the
	 * parameters match how the camera should be used.
	 * 
	 * @param factory
	 *            identifier of the way that you should use the id (e.g. using the
	 *            API level 1 camera interface)
	 * 
	 * @param id
	 *            the android identifier for the specific camera, or 0 if it is not
	 *            used
	 * 
	 * @param orientation
	 *            the orientation of the camera
	 * 
	 * @param videoFlipped
	 *            true if the outgoing video should be inverted
	 * 
	 * @param previewFlipped
	 *            true if the preview should be inverted
	 * 
	 * @param facing
	 *            the orientation of the camera with respect to the device/user
	 *            (e.g. front facing, back facing)
	 */
	public CameraInfo(CameraApi factory, int id, int orientation, boolean videoFlipped, boolean previewFlipped,
			CameraFacing facing) {
		// The preview orientation copies the camera orientation.
		this.namespace = factory.getNamespace();
		this.id = id;
		this.orientation = orientation;
		this.previewOrientation = orientation;
		this.videoFlipped = videoFlipped;
		this.previewFlipped = previewFlipped;
		this.facing = facing;
		this.factory = factory;
	}

	/**
	 * Create a camera object that represents the given camera resource.
	 * 
	 * This constructor is generally only intended for internal use by the is factory class, but can also be used in situations
	 * where you wish to manually construct a camera record of some sort (for example, for testing purposes).  Note that the use
	 * of this constructor is highly discouraged in general and means that you are taking responsibility for ensuring that the
	 * parameters match how the camera should be used.
	 * 
	 * @param factory
	 *            identifier of the way that you should use the id (e.g. using the
	 *            API level 1 camera interface)
	 * 
	 * @param id
	 *            the android identifier for the specific camera, or 0 if it is not
	 *            used
	 * 
	 * @param orientation
	 *            the orientation of the camera
	 * 
	 * @param previewOrientation
	 *            the orientation of the preview of the camera.
	 * 
	 * @param videoFlipped
	 *            true if the outgoing video should be inverted
	 * 
	 * @param previewFlipped
	 *            true if the preview should be inverted
	 * 
	 * @param facing
	 *            the orientation of the camera with respect to the device/user
	 *            (e.g. front facing, back facing)
	 */
	public CameraInfo(CameraApi factory, int id, int orientation, int previewOrientation, boolean videoFlipped, boolean previewFlipped,
			CameraFacing facing) {
		this.namespace = factory.getNamespace();
		this.id = id;
		this.orientation = orientation;
		this.previewOrientation = previewOrientation;
		this.videoFlipped = videoFlipped;
		this.previewFlipped = previewFlipped;
		this.facing = facing;
		this.factory = factory;
	}

	/**
	 * Create a camera object that represents the given camera resource, based on another existing camera but with different orientation information.
	 * 
	 * This constructor is generally only intended for internal use by the is factory class, but can also be used in situations
	 * where you wish to manually construct a camera record of some sort (for example, for testing purposes).  Note that the use
	 * of this constructor is highly discouraged in general and means that you are taking responsibility for ensuring that the
	 * parameters match how the camera should be used.
	 * 
	 * @param info
	 *            a different view of the camera
	 * @param orientation
	 *            the orientation of the camera
	 * @param previewOrientation
	 *            the orientation of the camera preview
	 * @param videoFlipped
	 *            true if the outgoing video should be inverted
	 * @param previewFlipped
	 *            true if the preview should be inverted           
	 */	
	public CameraInfo(CameraInfo info, int orientation, int previewOrientation, boolean videoFlipped, boolean previewFlipped) {
		// Keeps id, facing and factory from the source camera. Only the orientation and flip flags
		// differ.
		this.namespace = info.factory.getNamespace();
		this.id = info.id;
		this.orientation = orientation;
		this.previewOrientation = previewOrientation;
		this.videoFlipped = videoFlipped;
		this.previewFlipped = previewFlipped;
		this.facing = info.facing;
		this.factory = info.factory;
	}

	public String toString() {
		return "camera://" + namespace + ";id=" + id + ";orientation=" + orientation
				+ ";previewOrientation=" + previewOrientation + ";videoFlipped=" + videoFlipped
				+ ";previewFlipped=" + previewFlipped + ";facing=" + facing;
	}

	/**
	 * Get the orientation of the camera.
	 * 
	 * @return the orientation of the camera in degrees
	 */
	public int getOrientation() {
		return orientation;
	}

	/**
	 * Get the orientation of the camera preview.
	 * 
	 * @return the preview orientation of the camera in degrees
	 */
	public int getPreviewOrientation() {
		return previewOrientation;
	}   	

	/** Get whether the video captured by the camera should be flipped.
	 * 
	 * @return true if the video should be flipped.
	 */
	public boolean getVideoFlipped() {
		return this.videoFlipped;
	}

	/** Get whether the preview captured by the camera should be flipped.
	 * 
	 * @return true if the preview should be flipped.
	 */
	public boolean getPreviewFlipped() {
		return this.previewFlipped;
	}

	public CameraFacing getFacing() {
		return facing;
	}

	public Camera open() throws CameraException {
		// Opening is delegated to the factory that described this camera, using its id.
		return factory.openCamera(id);
	}

}
