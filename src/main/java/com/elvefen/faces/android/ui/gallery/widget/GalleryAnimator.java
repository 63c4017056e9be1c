package com.elvefen.faces.android.ui.gallery.widget;

/**
 * Thread that runs one animation at a time and sleeps on wait() between animations.
 */
public class GalleryAnimator extends Thread
{
	private GalleryGestureImageView	view;
	private GalleryAnimation		animation;

	private boolean			running		= false;
	private boolean			active		= false;
	private long			lastTime	= -1;
	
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
				final long newTime = System.currentTimeMillis();

				active = animation.update(view, newTime - lastTime);

				view.redraw();

				lastTime = newTime;

				// Waits in 32 ms slices for the view to draw; an interrupt ends the current
				// animation.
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
				if (running) {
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
		// The first frame's elapsed time is measured from activation, not from an earlier run.
		lastTime = System.currentTimeMillis();
		active = true;

		notifyAll();
	}

	public void cancel()
	{
		active = false;
	}
}
