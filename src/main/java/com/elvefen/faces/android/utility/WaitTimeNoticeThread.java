/*
 * Runs a one-shot timer on its own thread: run() waits mWaitTime milliseconds (20 seconds by
 * default) on this object's monitor, then calls the listener's wakeUp on that same thread. start()
 * first interrupts any earlier thread, and stop() interrupts the current one. The resulting
 * InterruptedException ends the wait without calling wakeUp.
 */
package com.elvefen.faces.android.utility;

public class WaitTimeNoticeThread implements Runnable {
	private String TAG = getClass().getSimpleName();

	private long mWaitTime = 20 * 1000;

	private Thread mThread;

	private WakeUpNotifyListener mListener;

	public interface WakeUpNotifyListener {
		public void wakeUp();
	}

	public void setListener(WakeUpNotifyListener listener) {
		mListener = listener;
	}

	/**
	 * Read when run() begins waiting, so a change reaches a thread only if made before that point.
	 */
	public void setWaitTime(long time) {
		mWaitTime = time;
	}

	public boolean isRuning() {
		if (mThread == null) {
			return false;
		}
		return mThread.isAlive();
	}

	public void start() {
		if (mThread != null) {
			stop();
		}
		mThread = new Thread(this);
		mThread.start();
	}

	public void stop() {
		if (mThread != null) {
			mThread.interrupt();
			// Cleared at once, so isRuning reports false even while the interrupted thread is
			// still finishing.
			mThread = null;
		}
	}

	@Override
	public void run() {
		if (!Thread.currentThread().isInterrupted()) {
			synchronized (this) {
				try {
					Print.d(TAG, "run waittime = " + mWaitTime);
					wait(mWaitTime);
					if (mListener != null) {
						mListener.wakeUp();
					}
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
		}
	}
}
