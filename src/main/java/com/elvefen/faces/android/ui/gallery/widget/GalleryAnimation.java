package com.elvefen.faces.android.ui.gallery.widget;

/**
 * One step of an animation, called by GalleryAnimator on its thread each frame until it returns
 * false.
 */
public interface GalleryAnimation
{
	/**
	 * Updates the transformation at each frame of the animation
	 * 
	 * @param view
	 *        the image view receiving the transformations
	 * @param durationMsec
	 *        the time elapsed since the previous frame, in milliseconds
	 * @return true if you wish to continue the animation, false if the
	 *         animation must end
	 */
	boolean update(GalleryGestureImageView view, long durationMsec);
}
