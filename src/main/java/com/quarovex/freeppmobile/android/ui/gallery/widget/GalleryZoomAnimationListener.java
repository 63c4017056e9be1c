/*
 * Receives each zoom animation step's scale and focus, then completion.
 */
package com.quarovex.freeppmobile.android.ui.gallery.widget;

public interface GalleryZoomAnimationListener {
    void onZoom(float setScale, float focusX, float focusY);

    void onComplete();
}
