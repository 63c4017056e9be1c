/*
 * Reads raw touches: a down gesture records its y only when the first row is visible, and the
 * matching up or cancel measures how far the finger moved down. A long enough pull shows the
 * progress header, sets the refreshing flag and calls onRefresh once; later pulls are ignored
 * until onRefreshComplete clears the flag. Every event still reaches ListView, so normal scrolling
 * is unchanged.
 */
package com.elvefen.faces.android.ui.mms.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ListView;
import android.widget.ProgressBar;

/**
 * A ListView with a header row (so adapter positions are shifted by one) that asks its listener
 * to load more when the user pulls down while the first row is shown. Pulling is on only while
 * setEnableScroll(true); onRefreshComplete ends the loading state.
 */
public class PullToRefreshListView extends ListView {

	public interface OnRefreshListener {
		void onRefresh();
	}

	private static final int PULL_DISTANCE_DP = 60;

	private final ProgressBar mHeaderView;
	private OnRefreshListener mRefreshListener;
	private boolean mEnableScroll = true;
	private boolean mRefreshing = false;
	private float mDownY = -1;

	public PullToRefreshListView(Context context) {
		this(context, null);
	}

	public PullToRefreshListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		mHeaderView = new ProgressBar(context);
		mHeaderView.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT,
				AbsListView.LayoutParams.WRAP_CONTENT));
		mHeaderView.setVisibility(View.GONE);
		// Added without data and not selectable, so the spinner row gives no item clicks.
		addHeaderView(mHeaderView, null, false);
	}

	public void setonRefreshListener(OnRefreshListener listener) {
		mRefreshListener = listener;
	}

	public void setEnableScroll(boolean enable) {
		mEnableScroll = enable;
	}

	public void onRefreshComplete() {
		mRefreshing = false;
		mHeaderView.setVisibility(View.GONE);
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		switch (ev.getAction()) {
		case MotionEvent.ACTION_DOWN:
			// -1 marks a gesture that began with rows scrolled away; it counts as no pull.
			mDownY = getFirstVisiblePosition() == 0 ? ev.getY() : -1;
			break;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			float pull = mDownY < 0 ? 0 : ev.getY() - mDownY;
			mDownY = -1;
			if (mEnableScroll && !mRefreshing && getFirstVisiblePosition() == 0
					&& pull > PULL_DISTANCE_DP * getResources().getDisplayMetrics().density) {
				mRefreshing = true;
				mHeaderView.setVisibility(View.VISIBLE);
				if (mRefreshListener != null) {
					mRefreshListener.onRefresh();
				}
			}
			break;
		default:
			break;
		}
		return super.onTouchEvent(ev);
	}
}
