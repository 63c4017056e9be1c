/*
 * Lets a background thread pace an animation to the screen. redraw clears a flag under drawLock
 * and posts an invalidate. onDraw sets the flag and wakes any waiter. waitForDraw blocks until the
 * flag is set or the timeout ends.
 */
package com.elvefen.faces.android.ui.gallery.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * ImageView driven by a GalleryAnimator thread: the animator moves the picture, asks for a frame
 * with redraw() and waits with waitForDraw() until the frame has been drawn.
 */
public class GalleryGestureImageView extends ImageView {

    private final Object drawLock = new Object();

    /**
     * Guarded by drawLock; true once onDraw has run since the last redraw().
     */
    private boolean drawn = false;

    public GalleryGestureImageView(Context context) {
        super(context);
    }

    public GalleryGestureImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public GalleryGestureImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    /** Asks for a new frame from any thread. */
    public void redraw() {
        synchronized (drawLock) {
            drawn = false;
        }
        postInvalidate();
    }

    /**
     * Waits up to timeout ms for the frame asked for by redraw(); true once it has been drawn.
     */
    public boolean waitForDraw(long timeout) throws InterruptedException {
        synchronized (drawLock) {
            // If the frame was drawn before the call, returns true at once without waiting.
            if (!drawn) {
                // On the UI thread this would block onDraw itself, so it would only return false
                // after the timeout.
                drawLock.wait(timeout);
            }
            return drawn;
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        synchronized (drawLock) {
            drawn = true;
            drawLock.notifyAll();
        }
    }
}
