package com.zalralix.softphone.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;

import java.nio.ByteBuffer;

/**
 * A {@link View} that shows the remote video. The Communicator announces the frame size with
 * onFrameSize and hands each frame to onFrame; the latest frame is drawn scaled to fit the view,
 * aspect kept and centred.
 */
public class RemoteVideoView extends View {
    /**
     * Sent to the engine by ordinal at start.
     */
    public enum PlaybackPixelFormat {
        RGB565(2);

        private final int mBytesPerPixel;

        PlaybackPixelFormat(int bytesPerPixel) {
            mBytesPerPixel = bytesPerPixel;
        }

        public int getBytesPerPixel() {
            return mBytesPerPixel;
        }
    }

    private static final String LOG_TAG = "RemoteVideoView";

    private int mFrameWidth;
    private int mFrameHeight;
    private Bitmap mFrame;
    private boolean mHasFrame;
    private final Rect mDestination = new Rect();

    public RemoteVideoView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * A size of 0 (before the first frame) holds no bitmap, so nothing is drawn until a real size
     * and a frame arrive.
     */
    public synchronized void onFrameSize(int width, int height, PlaybackPixelFormat pixelFormat) {
        Log.i(LOG_TAG, "onFrameSize " + width + " by " + height + " format " + pixelFormat);
        mFrameWidth = width;
        mFrameHeight = height;
        mHasFrame = false;
        mFrame = (width > 0 && height > 0) ? Bitmap.createBitmap(width, height, Bitmap.Config.RGB_565) : null;
    }

    /**
     * Called on the engine's thread. The array is reused once this returns, so its pixels are
     * copied into the bitmap here and the redraw is only requested.
     */
    public void onFrame(byte[] data) {
        synchronized (this) {
            if (mFrame == null) return;
            mFrame.copyPixelsFromBuffer(ByteBuffer.wrap(data, 0, mFrameWidth * mFrameHeight * 2));
            mHasFrame = true;
        }
        postInvalidate();
    }

    @Override
    protected synchronized void onDraw(Canvas canvas) {
        if (!mHasFrame) return;
        final int width = getWidth();
        final int height = getHeight();

        // As in CameraPreview's layout: fill the height when the view is wider than the frame,
        // else fill the width, and centre along the other side.
        if (width * mFrameHeight > height * mFrameWidth) {
            final int scaledWidth = mFrameWidth * height / mFrameHeight;
            mDestination.set((width - scaledWidth) / 2, 0, (width + scaledWidth) / 2, height);
        } else {
            final int scaledHeight = mFrameHeight * width / mFrameWidth;
            mDestination.set(0, (height - scaledHeight) / 2, width, (height + scaledHeight) / 2);
        }
        canvas.drawBitmap(mFrame, null, mDestination, null);
    }
}
