/*
 * ImageView that passes its own touch events to a GestureDetector. A confirmed single tap becomes
 * TAP and a long press becomes LONG_PRESS for the registered listener. Events the detector does
 * not consume fall through to ImageView's own handling.
 */
package com.elvefen.faces.android.ui.gallery.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.widget.ImageView;

/**
 * The picture of the gallery and image viewer pages. Until a GalleryPhotoViewAttacher takes over
 * its touches (zoom and pan once a bitmap is shown), a tap reports TAP and a long press
 * LONG_PRESS to the ImageCilckediblle listener.
 */
public class GalleryPhotoView extends ImageView {

    /** Codes given to the listeners: a single tap, a long press. */
    public static final int TAP = 666;
    public static final int LONG_PRESS = 11111;

    public interface ImageCilckediblle {
        void getImageCilcked(int what);
    }

    /**
     * Null until set; notifyClick then does nothing.
     */
    private ImageCilckediblle mListener;

    private final GestureDetector mGestureDetector;

    public GalleryPhotoView(Context context) {
        this(context, null);
    }

    public GalleryPhotoView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public GalleryPhotoView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        mGestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onDown(MotionEvent e) {
                // Claiming the down event keeps the rest of the gesture coming, which tap
                // confirmation and long-press detection both need.
                return true;
            }

            @Override
            public boolean onSingleTapConfirmed(MotionEvent e) {
                // Fires only after the double-tap window passes without a second tap, so a double
                // tap reports nothing.
                notifyClick(TAP);
                return true;
            }

            @Override
            public void onLongPress(MotionEvent e) {
                notifyClick(LONG_PRESS);
            }
        });
    }

    /** Sets the listener for taps and long presses. */
    public void getImageCilckediblle(ImageCilckediblle listener) {
        mListener = listener;
    }

    /**
     * Package-private: classes in this package can report through the same listener.
     */
    void notifyClick(int what) {
        if (mListener != null) {
            mListener.getImageCilcked(what);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // ImageView handles the event only if the detector did not consume it.
        return mGestureDetector.onTouchEvent(event) || super.onTouchEvent(event);
    }
}
