/*
 * Lets a video tile be dragged around inside its parent RelativeLayout while still reporting short
 * taps as clicks. onTouchEvent records the down point, and processActionMove waits until the
 * finger passes the touch slop before it calls init. init measures the parent and sets the
 * clamping bounds. Each later move of at least a pixel shifts the view by the rounded finger
 * delta, which computEdgeAndInvalidateView clamps and invalidateView applies as left and top
 * margins. The show-controls flag is read by init, so when it is set the vertical range shrinks to
 * keep the tile clear of the title and control bars.
 */
package com.elvefen.faces.android.ui.call.widget;

import android.content.Context;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.RelativeLayout;

import com.elvefen.faces.android.R;

public class RelativeVideoView extends RelativeLayout {
    private static final String TAG = "RelativeVideoView";

    public static final int LANDSCAP = 0;
    public static final int PORTRAIT = 1;

    /**
     * Extra pixels kept between the tile and the control bar when the controls are showing.
     */
    public static final int BUFFER_EDGE = 10;

    private float mLastX;
    private float mLastY;
    private int mScreenWidth, mScreenHeight;

    private RelativeLayout.LayoutParams layoutParams;

    /**
     * Clamp range for the top and left margins, filled in by init; mMinLeft is never assigned, so
     * it keeps its default of 0.
     */
    private int mMaxTop, mMinTop;
    private int mMaxLeft, mMinLeft;

    private boolean isControlLayoutShowing = false;

    private int currentDirection = PORTRAIT;

    public RelativeVideoView(Context context) {
        super(context);

        // Squared so it can be compared with dx*dx + dy*dy without taking a square root.
        mTouchSlopSquare = ViewConfiguration.get(context).getScaledTouchSlop()
                * ViewConfiguration.get(context).getScaledTouchSlop();
    }

    public RelativeVideoView(Context context, AttributeSet attrs) {
        super(context, attrs);

        mTouchSlopSquare = ViewConfiguration.get(context).getScaledTouchSlop()
                * ViewConfiguration.get(context).getScaledTouchSlop();
    }

    private OnClickListener mClickListener;

    /**
     * The listener is kept here instead of being passed to super, so clicks come only from the tap
     * check on ACTION_UP.
     */
    @Override
    public void setOnClickListener(OnClickListener l) {
        mClickListener = l;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {

        // Multi-finger gestures go to the base class and do not drag the tile.
        if (event.getPointerCount() > 1) {
            return super.onTouchEvent(event);
        }

        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                mActionDownTime = SystemClock.elapsedRealtime();
                mLastX = event.getRawX();
                mLastY = event.getRawY();
                mActionDown = true;
                isMoveAction = false;
                break;

            case MotionEvent.ACTION_UP:
                // A tap is an up with no drag and less than TAP_TIMEOUT milliseconds since the
                // down, measured on the elapsedRealtime clock.
                if (!isMoveAction) {
                    if (SystemClock.elapsedRealtime() - mActionDownTime < TAP_TIMEOUT) {
                        if (mClickListener != null) {
                            mClickListener.onClick(this);
                        }
                    }
                }
                break;

            case MotionEvent.ACTION_MOVE: {

                processActionMove(event);
                break;
            }

            default:
                return super.onTouchEvent(event);
        }

        return true;
    }

    private static final int TAP_TIMEOUT = 500;

    private int mTouchSlopSquare;

    private boolean mActionDown;

    private long mActionDownTime;

    /**
     * Deltas are taken from the last applied raw position, which invalidateView updates only after
     * a move is applied, so sub-pixel motion adds up until it rounds to a whole pixel.
     */
    private void processActionMove(MotionEvent event) {
        float origX = mLastX;
        float origY = mLastY;
        float newX = event.getRawX();
        float newY = event.getRawY();
        int deltaX = maxDistance(newX - origX);
        int deltaY = maxDistance(newY - origY);

        if (!mActionDown) {
            if (Math.abs(deltaX) >= 1 || Math.abs(deltaY) >= 1) {

                computEdgeAndInvalidateView(event, deltaX, deltaY);

            }
        } else {
            // On the first move past the slop, the code switches to drag mode and measures the
            // bounds once, in portrait terms, before it moves the tile.
            if ((deltaX * deltaX + deltaY * deltaY) > mTouchSlopSquare) {
                mActionDown = false;
                isMoveAction = true;

                init(false);
                computEdgeAndInvalidateView(event, deltaX, deltaY);
            }
        }
    }

    public void init(boolean landscape) {
        RelativeLayout father = (RelativeLayout) getParent();
        // In landscape the parent's height and width are swapped into the screen size.
        if (landscape) {
            mScreenWidth = father.getHeight();
            mScreenHeight = father.getWidth();
        } else {
            mScreenWidth = father.getWidth();
            mScreenHeight = father.getHeight();
        }

        final int maxWidth, maxHeight;
        maxWidth = getWidth();
        maxHeight = getHeight();
        layoutParams = new RelativeLayout.LayoutParams(maxWidth, maxHeight);

        // Example: a parent 1080 wide and a tile 300 wide give mMaxLeft 780, so the tile's right
        // edge can reach the parent's right edge.
        mMaxLeft = mScreenWidth - maxWidth;

        if (!isControlLayoutShowing) {
            mMaxTop = mScreenHeight - maxHeight;
            mMinTop = 0;
        } else {
            // setMaxTop subtracts its argument from mScreenHeight, so the lowest allowed top
            // leaves room for the tile, the control bar and BUFFER_EDGE. The title bar height
            // becomes the highest allowed top.
            setMaxTop(maxHeight
                    + ((RelativeLayout) getParent()).findViewById(R.id.video_control).getHeight()
                    + BUFFER_EDGE);
            mMinTop = ((RelativeLayout) getParent()).findViewById(R.id.video_title).getHeight();
        }
    }

    private boolean isMoveAction;

    private void computEdgeAndInvalidateView(MotionEvent event, int deltaX, int deltaY) {
        int realLeft = getLeft() + deltaX;
        int realTop = getTop() + deltaY;

        // Example: getLeft 770 plus delta 20 gives 790, which is clamped to 780.
        int resultLeft = getProperty(realLeft, mMaxLeft, mMinLeft);
        int resultTop = getProperty(realTop, mMaxTop, mMinTop);

        invalidateView(event, resultLeft, resultTop);
    }

    /**
     * Needs init to have built layoutParams first. Those params carry no layout rules, so the
     * position comes only from the margins.
     */
    public void invalidateView(MotionEvent event, int left, int top) {

        layoutParams.setMargins(left, top, 0, 0);
        this.setLayoutParams(layoutParams);

        // With a null event the tile moves but the drag origin is not reset.
        if (event != null) {
            mLastX = event.getRawX();
            mLastY = event.getRawY();
        }

        invalidate();
    }

    /**
     * Returns min when real is at or below min; otherwise returns real capped at max.
     */
    private int getProperty(int real, int max, int min) {
        int result = min;
        if (real > result) {
            if (real > max) {
                result = max;
            } else {
                result = real;
            }

        }
        return result;
    }

    // rounds the distance half away from zero
    private int maxDistance(float distance) {

        if (distance < 0) {
            int result = (int) distance;

            // Example: -2.5 truncates to -2, and the remainder of -0.5 pushes it to -3; 2.4 stays
            // 2.
            if (distance - result <= -0.5) {
                result = result - 1;
            }
            return result;
        } else if (distance > 0) {

            int result = (int) distance;

            if (distance - result >= 0.5) {
                result = result + 1;
            }
            return result;
        }
        return (int) distance;
    }

    public void setControlLayoutShowing(boolean isControlLayoutShowing) {
        this.isControlLayoutShowing = isControlLayoutShowing;
    }

    /**
     * Takes the space to keep free below the top, not a coordinate, and uses the screen height
     * from the last init.
     */
    public void setMaxTop(int maxTop) {
        this.mMaxTop = mScreenHeight - maxTop;
    }

    public void setMinTop(int minTop) {
        this.mMinTop = minTop;
    }

    public int getCurrentDirection() {
        return currentDirection;
    }

    /**
     * Only stored and returned; the drag code does not read it.
     */
    public void setCurrentDirection(int currentDirection) {
        this.currentDirection = currentDirection;
    }

}
