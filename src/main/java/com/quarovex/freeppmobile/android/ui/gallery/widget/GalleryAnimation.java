package com.quarovex.freeppmobile.android.ui.gallery.widget;

/**
 * A step of a frame-driven animation on a GalleryGestureImageView.
 */
public interface GalleryAnimation {
    /**
     * This method is called frequently with a delta in ms
     * @param gestureImageView
     * @param interval delta since last update in ms
     * @return Return true if your animation is still going
     */
    boolean update(GalleryGestureImageView gestureImageView, long interval);
}
