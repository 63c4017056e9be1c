/*
 * Callbacks carrying a touch point, a position and a scale factor.
 */
package com.quarovex.freeppmobile.android.ui.gallery.widget;

public interface GalleryGestureImageViewListener {
    void onTouch(float x, float y);

    void onPosition(float x, float y);

    void onScale(float scale);
}
