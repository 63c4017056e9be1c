/*
 * ViewPager that decides for each gesture whether its parent may take the touch stream. It claims
 * the touch on press, hands clearly vertical drags back to the parent, and intercepts from its
 * children once any movement has been seen.
 */
package com.elvefen.faces.android.ui.mms.widget;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;

public class HorizontalViewPager extends ViewPager {

	/**
	 * Raw screen coordinates of the last ACTION_DOWN, which the move deltas are measured from.
	 */
	int downX = -1;
	int downY = -1;
	private boolean isMove = false;

	public HorizontalViewPager(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public HorizontalViewPager(Context context) {
		super(context);
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		switch (ev.getAction()) {
		case MotionEvent.ACTION_DOWN:
			isMove = false;
			downX = (int) ev.getRawX();
			downY = (int) ev.getRawY();
			// The parent is blocked from intercepting until the drag direction is known.
			getParent().requestDisallowInterceptTouchEvent(true);
			break;
		case MotionEvent.ACTION_CANCEL:
		case MotionEvent.ACTION_UP:
			if (isMove) {
				isMove = false;
			}
			break;
		case MotionEvent.ACTION_MOVE:
			int x = (int) ev.getRawX();
			int y = (int) ev.getRawY();
			int dtX = Math.abs(x - downX);
			int dtY = Math.abs(y - downY);

			if (!(dtX == 0 && dtY == 0)) {
				isMove = true;
			}

			// Since dtX < dtY already excludes dtY <= dtX, this tests for horizontal travel of at
			// most 10 and vertical travel at least 6 more; for example, dtX 3 with dtY 12 releases
			// the event to the parent, while dtX 3 with dtY 7 stays with the pager.
			if (dtX < dtY && dtX <= 10 && (dtY <= dtX || dtY - dtX >= 6)) {
				getParent().requestDisallowInterceptTouchEvent(false);
				return false;
			}
			getParent().requestDisallowInterceptTouchEvent(true);
			break;
		}
		return super.dispatchTouchEvent(ev);
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		// After any movement the pager takes the remaining events of the gesture from its
		// children.
		if (isMove) {
			return true;
		} else {
			return super.onInterceptTouchEvent(ev);
		}
	}
}
