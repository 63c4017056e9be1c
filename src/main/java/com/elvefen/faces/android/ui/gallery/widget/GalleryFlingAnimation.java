package com.elvefen.faces.android.ui.gallery.widget;

public class GalleryFlingAnimation implements GalleryAnimation
{
	private float					vx, vy;
	private GalleryFlingAnimationListener		listener;
	private float					factor		= 0.95f;
	private float					threshold	= 10f;

	@Override
	public boolean update(GalleryGestureImageView view, long durationMsec)
	{
		final float seconds = durationMsec / 1000f;
		// Distance uses the velocity before decay. For example, 1000 px/s over a 32 ms frame gives
		// 32 px, then the velocity becomes 950.
		final float dx = vx * seconds;
		final float dy = vy * seconds;

		vx *= factor;
		vy *= factor;

		// The fling stops once both axes drop to 10 or below.
		final boolean active = Math.abs(vx) > threshold || Math.abs(vy) > threshold;

		if (listener != null) {
			listener.onMove(dx, dy);

			if (!active) {
				listener.onComplete();
			}
		}

		return active;
	}

	public void setVelocityX(float vx)
	{
		this.vx = vx;
	}

	public void setVelocityY(float vy)
	{
		this.vy = vy;
	}

	/**
	 * Sets the factor given to the velocity at each frame. 1f means no
	 * friction, 0f means full friction. Default is 0.95f
	 * 
	 * @param factor
	 *        a value between 0f and 1f
	 */
	public void setFactor(float factor)
	{
		this.factor = factor;
	}

	public void setListener(GalleryFlingAnimationListener listener)
	{
		this.listener = listener;
	}
}
