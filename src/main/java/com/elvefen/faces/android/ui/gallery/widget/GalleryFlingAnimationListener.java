package com.elvefen.faces.android.ui.gallery.widget;

/**
 * Callbacks from GalleryFlingAnimation; onComplete comes right after the final frame's onMove.
 */
public interface GalleryFlingAnimationListener
{
	/**
	 * Receives the callbacks for the translation to apply
	 * 
	 * @param dx
	 *        horizontal amount
	 * @param dy
	 *        vertical amount
	 */
	void onMove(float dx, float dy);

	/**
	 * Called at the end of the fling animation
	 */
	void onComplete();
}
