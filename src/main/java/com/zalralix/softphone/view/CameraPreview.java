/*
 * Shows a live camera preview in a child SurfaceView framed by a white rounded border, switches
 * between the front and back cameras, and hands each preview frame to a Communicator. Most camera
 * changes go through setActiveCamera, reached from toggleCamera, the surface callbacks, onResume,
 * closeCurrentCamera and onDesiredCaptureSize: it releases the old camera, opens the new one,
 * picks a preview size, tells the listener, and starts the preview and frame callback once a
 * surface holder and communicator exist. The preview rotation is derived from the display
 * rotation, device rotation and camera info, and a change to it restarts the preview. startPreview
 * only sets mStartPreviewOnLayout and asks for a layout, so the camera preview actually starts in
 * onLayout after the SurfaceView has been sized.
 */
package com.zalralix.softphone.view;

import android.content.Context;
import android.graphics.Color;
import android.graphics.RectF;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.RoundRectShape;
import android.hardware.Camera;
import android.os.Handler;
import android.util.AttributeSet;
import android.util.Log;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.ViewGroup;

import com.zalralix.softphone.PhoneCall;
import com.zalralix.softphone.camera.CameraException;
import com.zalralix.softphone.camera.CameraInfo;
import com.zalralix.softphone.internal.Communicator;
import com.zalralix.softphone.util.DeviceUtilities;

import java.io.IOException;
import java.lang.reflect.Method;
import java.util.List;

/**
 * A {@link ViewGroup} that displays a camera preview. The Preview view is
 * resized to fit in the middle of the {@link CameraPreview} view (scaling up or down) and the
 * background provides an "even border" of exactly {@link #mPadding} on all sides.
 */
public class CameraPreview extends ViewGroup 
implements SurfaceHolder.Callback
{
    /**
     * A callback interface for the CameraPreview view's preview size.
     */
    public interface CameraPreviewListener {
        /**
         * Width and height arrive already swapped when the preview is rotated by 90 or 270
         * degrees, so they describe the frame as it appears on screen; padding is the border width
         * in pixels.
         */
        void onPreviewSizeChanged(final int width, final int height, final int padding);
    }

    private static final String LOG_TAG = "CameraPreview";

    private SurfaceView mSurfaceView;
    private CameraPreviewListener mListener;
    private Communicator mCommunicator;
    /**
     * Frames delivered since the last setPreviewCallback, which resets it to zero; stopPreview
     * logs it.
     */
    private int mPreviewCallbackCount;

    /**
     * Border width in pixels, used both for the background ring and as the inset in onLayout.
     */
    private int mPadding;
    private Camera mActiveCamera;
    private CameraInfo mActiveCameraInfo;
    /**
     * Looked up lazily by toggleCamera and reused on later toggles.
     */
    private CameraInfo mBackCameraInfo;
    private CameraInfo mFrontCameraInfo;
    
    /**
     * Which camera toggleCamera chose last; the next call tries the other one.
     */
    private boolean mCurrentCameraIsFront;

    /**
     * Consecutive failures to open the front camera; reset on success, and the delayed retry stops
     * once it passes 5.
     */
    int openFailCount = 0;

    /**
     * Set by startPreview, cleared by stopPreview and by onLayout once it has started the camera
     * preview.
     */
    private boolean mStartPreviewOnLayout;
    private int mDeviceRotationDegrees = 0;
    /**
     * While false, getCameraOrientationDegrees reports -1.
     */
    private boolean mDeviceRotationKnown = false;
    private int mDisplayRotationDegrees = 0;
    /**
     * Rotation last applied to the preview, a multiple of 90 in the range 0 to 270.
     */
    private int mPreviewRotationDegrees = 0;

    Camera.Size mPreviewSize;
    List<Camera.Size> mSupportedPreviewSizes;
    /**
     * Non-null only between surfaceCreated and surfaceDestroyed; while it is null the preview
     * cannot be started.
     */
    private SurfaceHolder mHolder;

    // configurable parameters for our activation context
    private int mDesiredCaptureWidthPixels;
    /**
     * Zero or negative values are replaced with 192 by 144 in pickSizeForCurrentCamera.
     */
    private int mDesiredCaptureHeightPixels;

    public CameraPreview(Context context, AttributeSet attrs) {
        super(context, attrs);

        mActiveCamera = null;
        mActiveCameraInfo = null;

        mSurfaceView = new SurfaceView(context);
        addView(mSurfaceView);

        // We use a fixed border size. This could be a configurable attribute of the view.
        final float density = context.getResources().getDisplayMetrics().density;
        // Two density-independent pixels rounded to the nearest pixel, e.g. density 1.5 gives
        // (int)(3.5) = 3.
        final int borderWidth = (int)(2.0f * density + 0.5f);
        setBorderWidth(borderWidth);

        SurfaceHolder holder = mSurfaceView.getHolder();
        holder.addCallback(this);
        // The camera pushes its own preview buffers into this surface rather than the view drawing
        // into it.
        holder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
        holder.setSizeFromLayout();

        mCurrentCameraIsFront = false;
        // Because mCurrentCameraIsFront is false here, the first toggle tries the front camera and
        // falls back to the back one if that fails.
        toggleCamera();
    }

    /**
     * Draws a white ring whose outer and inner corner radii and inset on each side all equal the
     * padding; zero or a negative value removes the background. The new padding is used by
     * onLayout on the next layout pass.
     */
    public void setBorderWidth(final int padding) {
        mPadding = padding;
        if (mPadding > 0)
        {
            final float p = mPadding;
            float[] outerR = new float[] { p, p, p, p, p, p, p, p };
            float[] innerR = new float[] { p, p, p, p, p, p, p, p };

            ShapeDrawable shapeDrawable = new ShapeDrawable(new RoundRectShape(outerR,
                    new RectF(mPadding, mPadding, mPadding, mPadding), innerR));
            shapeDrawable.getPaint().setColor(Color.WHITE);

            setBackgroundDrawable(shapeDrawable);
        }
        else
        {
            setBackgroundDrawable(null);
        }
    }

    public void setDeviceRotationDegrees(int deviceRotationDegrees) {
        // -1 marks the device rotation as unknown; the last known degrees are kept but ignored by
        // getCameraOrientationDegrees.
        if (deviceRotationDegrees == -1) {
            mDeviceRotationKnown = false;
        } else {
            mDeviceRotationDegrees = deviceRotationDegrees;
            mDeviceRotationKnown = true;
        }
        updatePreviewRotation();
    }

    public void setDisplayRotationEnum(int displayRotation) {
        switch (displayRotation) {
            case Surface.ROTATION_0:
                setDisplayRotationDegrees(0);
                break;
            case Surface.ROTATION_90:
                setDisplayRotationDegrees(90);
                break;
            case Surface.ROTATION_180:
                setDisplayRotationDegrees(180);
                break;
            case Surface.ROTATION_270:
                setDisplayRotationDegrees(270);
                break;
            // Any value outside the four Surface constants is treated as no rotation.
            default:
                setDisplayRotationDegrees(0);
                break;
        }
    }

    public void setDisplayRotationDegrees(int displayRotationDegrees) {
        mDisplayRotationDegrees = displayRotationDegrees;
        updatePreviewRotation();
    }

    /**
     * Adds the sensor orientation to the device rotation, adds 180 more for a flipped camera when
     * the device is near sideways, then snaps to the nearest quarter turn. The test ((d + 45) %
     * 180) / 90 == 1 holds for d in 45..134 and 225..314. Example: orientation 270, device 100,
     * flipped: 270 + 100 + 180 = 550, (550 + 45) / 90 = 6, 6 * 90 = 540, 540 % 360 = 180.
     */
    public int getCameraOrientationDegrees() {
        if (!mDeviceRotationKnown || mActiveCameraInfo == null) return -1;
        int orientation = 0;
        orientation += mActiveCameraInfo.getOrientation();
        orientation += mDeviceRotationDegrees;
        if (mActiveCameraInfo.getVideoFlipped() && (((mDeviceRotationDegrees + 45) % 180) / 90 == 1)) {
            orientation += 180;
        }
        return ((orientation + 45) / 90 * 90) % 360;
    }

    /**
     * Sums the preview orientation and the inverse of the display rotation, adds 180 for a flipped
     * preview when the device is near sideways, and snaps to a quarter turn. Example: preview
     * orientation 90, display 90: 90 + 270 = 360, (405 / 90) * 90 = 360, 360 % 360 = 0. An
     * unchanged result returns early, so the preview is restarted only on a real change.
     */
    private synchronized void updatePreviewRotation() {
        if (mActiveCameraInfo == null) return;
        int previewRotation = 0;
        previewRotation += mActiveCameraInfo.getPreviewOrientation();
        previewRotation += (360 - mDisplayRotationDegrees);
        if (mActiveCameraInfo.getPreviewFlipped() && (((mDeviceRotationDegrees + 45) % 180) / 90 == 1)) {
            previewRotation += 180;
        }
        int desiredPreviewRotation = ((previewRotation + 45) / 90 * 90) % 360;
        if (desiredPreviewRotation == mPreviewRotationDegrees) return;
        Log.i(LOG_TAG, "Setting preview rotation to " + mPreviewRotationDegrees + ", displayRotation " + mDisplayRotationDegrees + ", deviceRotation " + mDeviceRotationDegrees + ", cameraInfo " + mActiveCameraInfo);
        mPreviewRotationDegrees = desiredPreviewRotation;
        // If the surface is created, set the preview orientation
        // directly.
        if (mHolder != null && mActiveCamera != null) {
            // Restarting is needed because startPreview is where the rotation is applied, and the
            // listener must learn the swapped dimensions before the next layout.
            stopPreview();
            onPreviewSizeChanged();
            startPreview();
            if (mCommunicator != null) {
                // stopPreview removed the frame callback, so it has to be installed again.
                setPreviewCallback();
            }
        }
    }

    public void setZOrderMediaOverlay(boolean onTop) {
        mSurfaceView.setZOrderMediaOverlay(onTop);
    }

    public void setListener(CameraPreviewListener listener) {
        mListener = listener;
    }

    /**
     * The communicator must be non-null since it is dereferenced at once. If no camera is open
     * yet, setActiveCamera installs the callback after opening one.
     */
    public void setCommunicator(Communicator communicator) {
        mCommunicator = communicator;
        mCommunicator.setCameraPreview(this);
        if (mActiveCamera != null) {
            setPreviewCallback();
        }
    }

    /**
     * From the back camera (or none) it tries the front camera and returns on success. On failure
     * it logs, counts the failure, schedules a retry in 500 ms and falls through to open the back
     * camera; from the front camera it goes straight to the back one.
     */
    public void toggleCamera() {
        if (!mCurrentCameraIsFront) {
            try {
                if (mFrontCameraInfo == null) {
                    mFrontCameraInfo = CameraInfo.getCamera(CameraInfo.CameraFacing.FRONT_FACING);
                }
                setActiveCamera(mFrontCameraInfo);
                mCurrentCameraIsFront = true;
                openFailCount = 0;
                return;
            } catch (CameraException e) {
                Log.w(LOG_TAG, "Error setting front facing camera", e);
                openFailCount++;

                // A Handler created without a Looper argument binds to the calling thread's
                // Looper, so this path must run on a thread that has one, such as the UI thread.
                Handler handler = new Handler();
                handler.postDelayed(new Runnable() {
                    public void run() {
                        Log.w(LOG_TAG, "Retrying camera toggle, if the active camera is non-null.");

                        // The retry is skipped when no camera is open, so it runs only if the
                        // back-camera fallback succeeded.
                        if (mActiveCamera == null || mActiveCameraInfo == null)
                        {
                            //Ignore.
                        }
                        else if (openFailCount > 5)
                        {
                            //Probably impossible to open the camera.
                            Log.w(LOG_TAG, openFailCount + " failures to open camera - giving up.");
                        }
                        else
                        {
                            // mCurrentCameraIsFront is false at this point, so this call tries the
                            // front camera again.
                            toggleCamera();
                        }        
                    }
                }, 500);
            }
        }

        // Reached when the front camera was current, or when opening the front camera failed.
        mCurrentCameraIsFront = false;
        try {
            if (mBackCameraInfo == null) {
                mBackCameraInfo = CameraInfo.getCamera(CameraInfo.CameraFacing.BACK_FACING);
            }
            setActiveCamera(mBackCameraInfo);
        } catch (CameraException e) {
            Log.e(LOG_TAG, "Error setting back facing camera", e);
        }
    }

    public PhoneCall.CameraOrientation getCameraOrientationEnum() {
        // getCameraOrientationDegrees returns -1 when rotation or camera is unknown, which falls
        // to UNKNOWN.
        switch (getCameraOrientationDegrees()) {
            case 0: return PhoneCall.CameraOrientation.LANDSCAPE_UP;
            case 90: return PhoneCall.CameraOrientation.PORTRAIT_LEFT;
            case 180: return PhoneCall.CameraOrientation.LANDSCAPE_DOWN;
            case 270: return PhoneCall.CameraOrientation.PORTRAIT_RIGHT;
            default: return PhoneCall.CameraOrientation.UNKNOWN;
        }
    }

    /**
     * A null argument closes the camera but keeps mActiveCameraInfo, so onResume and
     * surfaceCreated can reopen the same camera later. Opening errors of any kind are rethrown as
     * CameraException.
     */
    private synchronized void setActiveCamera(CameraInfo cameraInfo) throws CameraException {
        if (cameraInfo != null && mActiveCameraInfo != null && mActiveCamera != null 
                && mActiveCamera.getParameters() != null 
                && mActiveCamera.getParameters().getPreviewSize() != null) {
            Log.i(LOG_TAG, "Current camera is " + mActiveCameraInfo.toString() + " with resolution " + mActiveCamera.getParameters().getPreviewSize().width + " by " + mActiveCamera.getParameters().getPreviewSize().height);
        }

        if (cameraInfo != null && mActiveCameraInfo != null && mPreviewSize != null) {
            Log.i(LOG_TAG, "Request camera " + cameraInfo.toString() + " with resolution " + mPreviewSize.width + " by " + mPreviewSize.height);            
        }

        if (cameraInfo == null) {
            Log.i(LOG_TAG, "Disabling camera.");
        }

        // don't do anything if the new camera is equivalent to the current one
        if (cameraInfo != null && mActiveCamera != null && cameraInfo.toString().equals(mActiveCameraInfo.toString()) && mActiveCamera.getParameters().getPreviewSize().width == mPreviewSize.width && mActiveCamera.getParameters().getPreviewSize().height == mPreviewSize.height) {
            Log.i(LOG_TAG, "Not restarting the camera as its description and resolution are unchanged.");
            return;
        }

        // unhook and release the current camera, if any
        if (mActiveCamera != null) {
            // The preview is stopped and its callback removed before release, so no frame is
            // delivered against a released camera.
            stopPreview();
            mActiveCamera.release();
        }
        mActiveCamera = null;

        if (cameraInfo != null) {
            Log.i(LOG_TAG, "Using camera " + cameraInfo);
            // Recorded before open, so after a failed open it still names the requested camera
            // while mActiveCamera stays null.
            mActiveCameraInfo = cameraInfo;

            try {
                mActiveCamera = cameraInfo.open();
            } catch (Exception e) {
                throw new CameraException(e);
            }
            // The supported sizes must be loaded before pickSizeForCurrentCamera scores them.
            mSupportedPreviewSizes = mActiveCamera.getParameters().getSupportedPreviewSizes();
            pickSizeForCurrentCamera();
            onPreviewSizeChanged();
            // Without a surface the preview waits for surfaceCreated.
            if (mHolder != null) {
                startPreview();
            }
            if (mCommunicator != null) {
                setPreviewCallback();
            }
        }
    }

    /**
     * Needs mPreviewSize to be set; does nothing without a listener.
     */
    private void onPreviewSizeChanged() {
        if (mListener != null) {
            if (mPreviewRotationDegrees != 90 && mPreviewRotationDegrees != 270)
            {
                mListener.onPreviewSizeChanged(mPreviewSize.width, mPreviewSize.height, mPadding);
                Log.i(LOG_TAG, "onPreviewSizeChanged " + mPreviewSize.width + " by " + mPreviewSize.height + " padding " + mPadding + ".");
            }
            else
            {
                mListener.onPreviewSizeChanged(mPreviewSize.height, mPreviewSize.width, mPadding);
                Log.i(LOG_TAG, "onPreviewSizeChanged " + mPreviewSize.height + " by " + mPreviewSize.width + " padding " + mPadding + ".");
            }
        }
    }

    /**
     * Needs both mHolder and mActiveCamera to be non-null. Size and frame rate are applied, then
     * the rotation, and errors are logged instead of thrown, so a camera that rejects a setting
     * still gets a preview. The camera preview itself is started later, in onLayout.
     */
    private void startPreview() {
        Log.d(LOG_TAG, "startPreview " + mHolder + " " + mHolder.isCreating());
        Camera.Parameters parameters = mActiveCamera.getParameters();

        parameters.setPreviewSize(mPreviewSize.width, mPreviewSize.height);

        try {
            mActiveCamera.setPreviewDisplay(mHolder);
            mActiveCamera.setParameters(parameters);
            // Set apart, so that a camera that refuses this frame rate still has the size.
            parameters.setPreviewFrameRate(15);
            mActiveCamera.setParameters(parameters);
        }
        catch (final RuntimeException e) {
            Log.e(LOG_TAG, "RuntimeException while starting camera preview.", e);
        }
        catch (IOException e) { 
            Log.e(LOG_TAG, "IOException while starting camera preview." , e);
        }

        try {
            boolean needSetCameraOrientation = true;
            // setDisplayOrientation is looked up by reflection, as it may be unavailable.
            try {
                // If this method cannot be found or invoked, the rotation is instead written into
                // the camera parameters below.
                Method m = Camera.class.getMethod("setDisplayOrientation", new Class[]{int.class});
                m.invoke(mActiveCamera, mPreviewRotationDegrees);
                needSetCameraOrientation = false;
            } catch (Exception e) {
                Log.d(LOG_TAG, "Exception while setting display orientation.", e);
            }
            if (needSetCameraOrientation) {
                Camera.Parameters orientedParams = mActiveCamera.getParameters();
                // Devices flagged by DeviceUtilities also get a vendor "orientation" parameter
                // before the rotation is set.
                if (DeviceUtilities.isPulseMini()) {
                    orientedParams.set("orientation", "portrait");
                }
                else if (DeviceUtilities.isGalaxyAce()) {
                    orientedParams.set("orientation", "landscape");
                }
                orientedParams.setRotation(mPreviewRotationDegrees);
                mActiveCamera.setParameters(orientedParams);
            }
        } catch (Exception e) {
            Log.e(LOG_TAG, "", e);
        }
        synchronized (this) {
            // Setting the flag and requesting layout together under the lock keeps onLayout from
            // seeing a half-updated state.
            mStartPreviewOnLayout = true;
            requestLayout();
        }
    }

    private void stopPreview() {
        // Clearing the flag stops a pending layout from restarting the preview; callers must call
        // setPreviewCallback again after restarting.
        mStartPreviewOnLayout = false;

        mActiveCamera.setPreviewCallback(null);
        Log.i(LOG_TAG, "Stopping preview, (received " + mPreviewCallbackCount + " frames)");

        mActiveCamera.stopPreview();
    }

    /**
     * The close is posted to the UI thread, so the camera is still open when this returns;
     * mActiveCameraInfo survives for onResume.
     */
    public void onPause() {
        Log.i(LOG_TAG, "onPause: camera active =" + (mActiveCamera != null)) ;

        if (mActiveCamera != null) {
            closeCurrentCamera();
        }
    }

    /**
     * Posted so the camera is reopened on the UI thread; if no camera was ever chosen, nothing is
     * opened.
     */
    public void onResume() {
        Log.i(LOG_TAG, "onResume " + (mActiveCameraInfo != null));

        // post to the UI thread
        post(new Runnable() {
            public void run() {
                Log.i(LOG_TAG, "Resuming camera on the UI thread");
                if (mActiveCameraInfo != null) {
                    try {
                        setActiveCamera(mActiveCameraInfo);
                    } catch (CameraException e) {
                        Log.w(LOG_TAG, "Error resuming camera", e);
                    }
                }
            }
        });
    }

    /**
     * Needs an open camera, a communicator and mPreviewSize. It tries the buffered callback API
     * through reflection, where the camera fills arrays queued by this code, and falls back to a
     * plain callback if that fails.
     */
    private void setPreviewCallback() {
        final int previewFormat = mActiveCamera.getParameters().getPreviewFormat();
        mCommunicator.setVideoSize(mPreviewSize);

        final int previewHeight = mPreviewSize.height;
        final int previewWidth = mPreviewSize.width;
        // 1.5 bytes per pixel, e.g. 176 by 144 gives 25344 * 12 / 8 = 38016 bytes.
        final int previewFrameSizeBytes = previewHeight * previewWidth * 12 / 8; // how much space is required for a NV21 buffer of this resolution
        Log.i(LOG_TAG, "Capture Format: width=" + previewWidth + ", " + 
                "height=" + previewHeight + ", " +
                "format=" + previewFormat);

        // Resetting here makes the next frame log as the first one again.
        mPreviewCallbackCount = 0;

        try {
            // use a callback buffer where the API is available
            // (which avoids an arraycopy on onPreviewFrame)
            Method setPreviewCallbackWithBufferMethod = Camera.class.
            getMethod("setPreviewCallbackWithBuffer", Camera.PreviewCallback.class);

            final Method addCallbackBufferMethod = Camera.class.getMethod("addCallbackBuffer", byte[].class);

            setPreviewCallbackWithBufferMethod.invoke(mActiveCamera, new Camera.PreviewCallback() {
                public void onPreviewFrame(byte[] nv21Buffer, Camera camera) {
                    if (nv21Buffer == null) {
                        Log.w(LOG_TAG, "onPreviewFrame: nv21Buffer is null");
                        return;
                    }

                    long now = System.currentTimeMillis();
                    if (mPreviewCallbackCount == 0) {
                        Log.i(LOG_TAG, "Received first frame of video (ts = " + now + ")");
                    }
                    mPreviewCallbackCount++;

                    // submit the current frame to the Communicator for processing
                    mCommunicator.handRawImage(nv21Buffer, previewFrameSizeBytes, now * 1000, previewWidth, previewHeight);

                    // resubmit this buffer to get another preview frame
                    try {
                        // The same array goes back to the camera, which may refill it with a later
                        // frame.
                        addCallbackBufferMethod.invoke(camera, nv21Buffer);
                    } catch (Exception e) {
                        Log.e(LOG_TAG, "", e);
                    }
                }});

            // submit a couple callback buffers
            for (int i = 0; i < 2; i++) {
                addCallbackBufferMethod.invoke(mActiveCamera, new byte[previewFrameSizeBytes]);
            }
        } catch (Exception e) {
            Log.e(LOG_TAG, "Error setting preview callback with buffer", e);
            // fall back to a plain preview callback that gets a new buffer each frame
            mActiveCamera.setPreviewCallback(new Camera.PreviewCallback() {
                public void onPreviewFrame(byte[] nv21Buffer, Camera camera) {
                    if (nv21Buffer == null) {
                        Log.w(LOG_TAG, "onPreviewFrame: nv21Buffer is null");
                        return;
                    }
                    long now = System.currentTimeMillis();
                    if (mPreviewCallbackCount == 0) {
                        Log.i(LOG_TAG, "Received first frame of video (ts = " + now + ")");
                    }
                    mPreviewCallbackCount++;

                    // submit the current frame to the Communicator for processing
                    mCommunicator.handRawImage(nv21Buffer, previewFrameSizeBytes, now * 1000, previewWidth, previewHeight);
                }});
        }
    }

    /**
     * Acts only on a new holder. If the camera was closed, it reopens the last chosen camera, then
     * starts the preview and frame callback.
     */
    public void surfaceCreated(SurfaceHolder holder) {
        Log.i(LOG_TAG, "surfaceCreated");
        synchronized (this) {
            if (mHolder != holder) {
                mHolder = holder;
                Log.i(LOG_TAG, "surfaceHolder set to " + holder);

                if (mActiveCamera == null) {
                    try {
                        setActiveCamera(mActiveCameraInfo);
                    } catch (CameraException e) {
                        Log.e(LOG_TAG, "Error setting camera", e);
                    }
                }
                if (mActiveCamera != null) {
                    startPreview();

                    if (mCommunicator != null) {
                        setPreviewCallback();
                    }    
                }
            }
        }
    }

    /**
     * Surface size is driven by onLayout through setFixedSize, so nothing is done here.
     */
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
        Log.i(LOG_TAG, "surfaceChanged " + width + " by " + height);
    }

    public void surfaceDestroyed(SurfaceHolder holder) {
        Log.i(LOG_TAG, "surfaceDestroyed");
        // The close is posted and runs after mHolder is cleared; stopPreview does not use the
        // holder.
        closeCurrentCamera();
        mHolder = null;
    }

    /**
     * Posts setActiveCamera(null) to the UI thread; the chosen camera info is kept for a later
     * reopen.
     */
    public void closeCurrentCamera() {
        post(new Runnable() {
            public void run() {
                Log.i(LOG_TAG, "Closing camera");
                try {
                    setActiveCamera(null);
                } catch (CameraException e) {
                    Log.e(LOG_TAG, "Error closing camera", e);
                }
            }
        });
    }

    /**
     * The new size is stored at once and used at the next open; if a camera is open, it is
     * reopened on the UI thread at the new size.
     */
    public void onDesiredCaptureSize(final int desiredCaptureWidthPixels, final int desiredCaptureHeightPixels) {
        mDesiredCaptureWidthPixels = desiredCaptureWidthPixels;
        mDesiredCaptureHeightPixels = desiredCaptureHeightPixels;
        Log.i(LOG_TAG, "onDesiredCaptureSize invoked with " + desiredCaptureWidthPixels + " by " + desiredCaptureHeightPixels + ".");

        post(new Runnable() {
            public void run() {
                if (mActiveCamera != null) {
                    try {
                        pickSizeForCurrentCamera();
                        setActiveCamera(mActiveCameraInfo);
                    } catch (CameraException e) {
                        Log.w(LOG_TAG, "Camera exception while restarting camera for resolution change.");
                    }
                }
            }
        });
    }

    /**
     * Unset desired dimensions are written back as 192 by 144, so later calls keep these defaults
     * until onDesiredCaptureSize replaces them.
     */
    private void pickSizeForCurrentCamera() {
        // Now that we have the desired width and height, pick
        // a preview size.
        if (mDesiredCaptureWidthPixels <= 0) {
            mDesiredCaptureWidthPixels = 192;
            Log.w(LOG_TAG, "The desired camera width was not set. Defaulting to " + mDesiredCaptureWidthPixels + ".");
        }
        if (mDesiredCaptureHeightPixels <= 0) {
            mDesiredCaptureHeightPixels = 144;
            Log.w(LOG_TAG, "The desired camera height was not set. Defaulting to " + mDesiredCaptureHeightPixels + ".");
        }
        mPreviewSize = getOptimalPreviewSize(mSupportedPreviewSizes, 
                mDesiredCaptureWidthPixels, 
                mDesiredCaptureHeightPixels);
        Log.d(LOG_TAG, "Picked preview size (" + mPreviewSize.width + ", " + mPreviewSize.height + "), "
                + "desired preview size was (" + mDesiredCaptureWidthPixels + ", " + mDesiredCaptureHeightPixels + ")");
    }

    /**
     * Scores each size as relative width error plus relative height error plus aspect-ratio error
     * and keeps the lowest; ties keep the earlier size. Example for 192 by 144: 176 by 144 scores
     * 16/192 + 0 + |1.333 - 1.222| = 0.194, while 320 by 240 scores 0.667 + 0.667 + 0 = 1.333, so
     * 176 by 144 wins. An empty list leaves the result null.
     */
    private Camera.Size getOptimalPreviewSize(List<Camera.Size> sizes, int desiredWidth, int desiredHeight) {
        final double corrRatioWeight = 1.0d;

        // Find the preview size that best matches the desired resolution.
        if (sizes == null) {
            Log.d(LOG_TAG, "Camera claims to support no preview sizes!!");
            // Camera.Size is an inner class, so it is built through the open camera instance.
            return mActiveCamera.new Size(desiredWidth, desiredHeight);
        }

        Camera.Size optimalSize = null;
        
        // On devices flagged by DeviceUtilities the first listed size is taken without scoring.
        if (DeviceUtilities.isGalaxyTab()) {
        	if (sizes.size() > 0) {
        		return sizes.get(0);
        	}
        }

        double minCorr = Double.MAX_VALUE;
        double targetRatio = (double)desiredWidth / desiredHeight;
        
        for (Camera.Size size : sizes) {
            Log.d(LOG_TAG, "Camera supports resolution (" + size.width + ", " + size.height + ")");

            double fwDiff = Math.abs(size.width - desiredWidth) / (double)desiredWidth;
            double fhDiff = Math.abs(size.height - desiredHeight) / (double)desiredHeight;

            double ratio = (double)size.width / size.height;
            double ratioDiff = Math.abs(targetRatio - ratio);

            double corr = fwDiff + fhDiff + (corrRatioWeight * ratioDiff);
            if (corr < minCorr) {
                optimalSize = size;
                minCorr = corr;
            } 
        }
        
        return optimalSize;
    }

    /**
     * Takes the size the parent's spec allows, with the suggested minimum as the fallback.
     */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int w = resolveSize(getSuggestedMinimumWidth(),widthMeasureSpec);
        int h = resolveSize(getSuggestedMinimumHeight(),heightMeasureSpec);
        setMeasuredDimension(w, h);
    }

    /**
     * Fits the preview's aspect ratio into the area inside the border and centres it, using
     * dimensions swapped for a 90 or 270 preview. Example: inner area 300 by 400, preview 176 by
     * 144 rotated to 144 by 176: 300 * 176 = 52800 is not above 400 * 144 = 57600, so the child is
     * 300 wide and 176 * 300 / 144 = 366 tall, with top at 17 + padding. Without a preview size
     * the child fills the inner area.
     */
    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        final int width = r - l - mPadding*2;
        final int height = b - t - mPadding*2;
        
        int previewWidth = width;
        int previewHeight = height;
        if (mPreviewSize != null) {
            previewWidth = mPreviewSize.width;
            previewHeight = mPreviewSize.height;
        }
        
        Log.i(LOG_TAG, "onLayout requested " + width + " by " + height + (mPreviewSize != null ? " with mPreviewSize " + previewWidth + " " + previewHeight : "") );

        // Center the child SurfaceView within the parent.
        
        if (mPreviewRotationDegrees == 90 || mPreviewRotationDegrees == 270) {
            int temp = previewWidth;
            previewWidth = previewHeight;
            previewHeight = temp;
        }
        
        // Comparing cross products decides, without division, whether the area is wider than the
        // preview relative to its height.
        if (width * previewHeight > height * previewWidth) {
            final int scaledChildWidth = previewWidth * height / previewHeight;
            l = (width - scaledChildWidth) / 2 + mPadding;
            t = mPadding;
            r = (width + scaledChildWidth) / 2 + mPadding;
            b = height + mPadding;
        } else {
            final int scaledChildHeight = previewHeight * width / previewWidth;
            l = mPadding;
            t = (height - scaledChildHeight) / 2 + mPadding;
            r = width + mPadding;
            b = (height + scaledChildHeight) / 2 + mPadding;
        }
        mSurfaceView.layout(l, t, r, b);
        // Match the surface buffer to the laid-out size.
        if (mHolder != null) {
            // Keeps the surface buffer the same size as the laid-out child, so frames are not
            // stretched into a buffer of another size.
            mHolder.setFixedSize(r - l, b - t);
        }

        synchronized (this) {
            // The deferred start from startPreview happens here, after the child has its final
            // size.
            if (mStartPreviewOnLayout) {
                if (mActiveCamera != null) mActiveCamera.startPreview();
                mStartPreviewOnLayout = false;
            }
        }
    }
}
