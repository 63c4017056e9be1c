/*
 * Receives each fling step's offsets, then one call when it stops.
 */
package com.quarovex.freeppmobile.android.ui.gallery.widget;

public interface GalleryFlingAnimationListener {
	void onMove(float offsetX, float offsetY);

	void onComplete();

}
