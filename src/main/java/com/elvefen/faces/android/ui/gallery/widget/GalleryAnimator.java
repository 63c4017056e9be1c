/*
 * Runs GalleryAnimation frames on its own thread for one GalleryGestureImageView. Each frame calls
 * update with the milliseconds since the last frame, asks the view to redraw, then polls
 * waitForDraw in 32 ms slices. When idle it blocks in wait() until activate or finish notifies it.
 */
package com.elvefen.faces.android.ui.gallery.widget;

public class GalleryAnimator extends Thread
{
	private GalleryGestureImageView	view;
	private volatile GalleryAnimation	animation;

	private boolean			running		= false;
	private volatile boolean	active		= false;
	private long			lastTime	= -1;
	/**
	 * Bumped by each activate, so the result of an update that overlaps a new play cannot stop the
	 * new animation.
	 */
	private int				generation	= 0;
	
	public GalleryAnimator(GalleryGestureImageView view, String name)
	{
		super(name);

		this.view = view;
	}

	@Override
	public void run()
	{
		running = true;

		while (running) {
			while (active && animation != null) {
				final int gen = generation;
				final long newTime = System.currentTimeMillis();

				final boolean more = animation.update(view, newTime - lastTime);

				synchronized (this) {
					if (gen == generation) {
						active = more;
					}
				}

				view.redraw();

				lastTime = newTime;

				while (active) {
					try {
						if (view.waitForDraw(32)) {
							break;
						}
					} catch (InterruptedException e) {
						active = false;
					}
				}
			}

			synchronized (this) {
				// Checked under the same lock that activate and finish hold, so a notify arriving
				// just before wait() is not lost.
				if (running && !(active && animation != null)) {
					try {
						wait();
					} catch (InterruptedException e) {
					}
				}
			}
		}
	}

	/**
	 * Ends the animation thread. Don't call {@link #run()} after calling this
	 * function
	 */
	public synchronized void finish()
	{
		running = false;
		active = false;

		notifyAll();
	}

	public void play(GalleryAnimation animation)
	{
		if (active) {
			cancel();
		}

		this.animation = animation;

		activate();
	}

	public synchronized void activate()
	{
		// Resets the clock, so the first frame measures elapsed time from activation.
		lastTime = System.currentTimeMillis();
		generation++;
		active = true;

		notifyAll();
	}

	public void cancel()
	{
		active = false;
	}
}
