/*
 * Paints each frame passed to DrawBitmap onto a SurfaceView's canvas, stretched to the size that
 * surfaceChanged reports. The latest frame is kept in a static field, so takePicture can hand a
 * copy to the static listener. The holder callbacks gate drawing: frames that arrive before
 * surfaceCreated or after surfaceDestroyed are stored but not drawn. The last frame and the
 * listener are shared by all instances and guarded by the class lock.
 */
package com.elvefen.faces.jni;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

/**
 * Draws the remote video frames the engine hands over into a SurfaceView, scaled to fill it, and
 * gives a copy of the frame on screen to the listener when a snapshot is asked for (the call
 * screens' "take picture").
 */
public class ViESurfaceRenderer implements SurfaceHolder.Callback {

    public interface onTackPictureListener {
        void onCallback(Bitmap bitmap);
    }

    /**
     * Static, so one listener and one stored frame serve every renderer; the latest DrawBitmap
     * from any instance wins.
     */
    private static onTackPictureListener sListener;
    private static Bitmap sLastFrame;

    private final SurfaceHolder mHolder;
    private final Rect mDstRect = new Rect();
    private boolean mSurfaceReady;

    public ViESurfaceRenderer(SurfaceView view) {
        mHolder = view.getHolder();
        mHolder.addCallback(this);
    }

    public static synchronized void setTackPictureListener(onTackPictureListener listener) {
        sListener = listener;
    }

    /**
     * Hands a copy of the last drawn frame to the listener; false when there is no listener or no
     * frame yet.
     */
    public static boolean takePicture() {
        onTackPictureListener listener;
        Bitmap copy;
        synchronized (ViESurfaceRenderer.class) {
            listener = sListener;
            // The copy is made under the lock, so the stored frame cannot be swapped mid-copy, and
            // the listener gets its own immutable bitmap rather than the stored one.
            copy = sLastFrame == null ? null : sLastFrame.copy(Bitmap.Config.ARGB_8888, false);
        }
        if (listener == null || copy == null) {
            return false;
        }
        // Runs outside the lock, so a slow listener does not hold up DrawBitmap on other threads.
        listener.onCallback(copy);
        return true;
    }

    public void DrawBitmap(Bitmap frame) {
        synchronized (ViESurfaceRenderer.class) {
            // Stored even when the surface is not ready, so a snapshot still works while nothing
            // is being drawn.
            sLastFrame = frame;
        }
        if (!mSurfaceReady || frame == null) {
            return;
        }
        Canvas canvas = mHolder.lockCanvas();
        if (canvas != null) {
            // A null source rect takes the whole frame, and mDstRect covers the whole surface, so
            // the picture is stretched without keeping its aspect ratio; before the first
            // surfaceChanged the rect is empty and nothing visible is drawn.
            canvas.drawBitmap(frame, null, mDstRect, null);
            mHolder.unlockCanvasAndPost(canvas);
        }
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        mSurfaceReady = true;
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
        mDstRect.set(0, 0, width, height);
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        mSurfaceReady = false;
    }
}
