/*
 * Hides the bar and calls a listener once it stays visible past a set delay in milliseconds.
 * setTimeOut registers the delay and the listener, and each later setVisibility(VISIBLE) schedules
 * a task on a daemon Timer. INVISIBLE or GONE cancels that Timer along with every pending task.
 * The task runs on the Timer thread, so it only posts a message to SafeHandler, which hides the
 * bar and calls the listener on the handler's thread.
 */
package com.elvefen.faces.android.ui.contact;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ProgressBar;

import com.elvefen.faces.android.utility.Print;

import java.lang.ref.WeakReference;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Progress bar that hides itself and notifies a listener when it stays
 * visible longer than the configured time out.
 */
public class TimeOutProgressBar extends ProgressBar {
	public static final String TAG = TimeOutProgressBar.class.getSimpleName();
	/**
	 * Built together with the view, so it runs on the Looper of the thread that constructs the
	 * view.
	 */
	private SafeHandler mSafeHandler = new SafeHandler(this);
	private Timer mTimer;

	public interface OnTimeOutListener {
		void progressTimeOut();
	}

	public static final long DEFAULT_TIME_OUT = 10000L;
	private OnTimeOutListener mOnTimeOutListener;
	private long mTimeOut;

	public TimeOutProgressBar(Context context) {
		super(context);
	}

	public TimeOutProgressBar(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public TimeOutProgressBar(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public void setTimeOut(long time, OnTimeOutListener onTimeOutListener) {
		mTimeOut = time;
		mOnTimeOutListener = onTimeOutListener;
	}

	public void cancelTimeOut() {
		mOnTimeOutListener = null;
	}

	@Override
	protected void onVisibilityChanged(View changedView, int visibility) {
		super.onVisibilityChanged(changedView, visibility);
	}

	@Override
	public void setVisibility(int visibility) {
		super.setVisibility(visibility);
		// With no listener or a zero delay the timer is neither started nor cancelled, so a task
		// scheduled before cancelTimeOut can still fire and hide the bar, with no callback.
		if (mOnTimeOutListener == null || mTimeOut == 0) {
			Print.w(TAG, " please set timeOut");
			return;
		}
		if (visibility == VISIBLE) {
			if (mTimer == null) {
				mTimer = new Timer(true);
			}
				mTimer.schedule(new TimerTask() {
					@Override
					public void run() {
						mSafeHandler.sendEmptyMessage(0);
					}
				}, mTimeOut);
		} else if (INVISIBLE == visibility || GONE == visibility) {
			if (mTimer != null) {
				mTimer.cancel();
				mTimer = null;
			}
		}
	}

	private static class SafeHandler extends Handler {
		private WeakReference<View> mView;

		public SafeHandler(View view) {
			mView = new WeakReference<View>(view);
		}

		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			View view = mView.get();
			if (view == null || !(view instanceof TimeOutProgressBar)) {
				return;
			}
			TimeOutProgressBar timeOutProgressBar = (TimeOutProgressBar) view;
			// Hiding here re-enters setVisibility, which cancels the Timer before the listener
			// runs.
			if (timeOutProgressBar.getVisibility() == VISIBLE) {
				timeOutProgressBar.setVisibility(INVISIBLE);
			}
			if (timeOutProgressBar.mOnTimeOutListener != null) {
				timeOutProgressBar.mOnTimeOutListener.progressTimeOut();
			}
		}
	}
}
