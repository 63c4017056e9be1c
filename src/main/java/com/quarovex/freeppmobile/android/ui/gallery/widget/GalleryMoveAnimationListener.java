/*
 * Callback receiving x and y offsets for each step of a move.
 */
package com.quarovex.freeppmobile.android.ui.gallery.widget;

public interface GalleryMoveAnimationListener{
    void onMove(float offsetX, float offsetY);
}
