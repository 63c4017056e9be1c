/*
 * onTouchEvent tells a tap from a hold by posting mLongPress after the system long-press timeout
 * and removing it when the finger lifts. A hold only reports onLongClick; the listener must call
 * start() to begin recording. After that, mTick runs every 50 ms: it reports whole seconds,
 * redraws the ring and stops at the limit. onDraw always paints the white disc and adds the green
 * arc only while mRecording is set.
 */
package com.elvefen.faces.android.ui.video;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;

/**
 * The record button of the video recorder: a tap takes a picture, a long press records. While
 * recording (after start()) a ring fills over the longest recording time, the elapsed seconds are
 * reported, and the recording ends when the finger lifts (onLongClickUp) or the time is up
 * (onFinish).
 */
public class TakePhotoButton extends View {

    public interface OnProgressTouchListener {
        void onClick(TakePhotoButton btn);

        void onLongClick(TakePhotoButton btn);

        void onLongClickUp(TakePhotoButton btn);

        void onProgressTime(int time);

        void onFinish();
    }

    /**
     * Ten seconds: the ring is full and onFinish fires once the elapsed time reaches this.
     */
    private static final long MAX_RECORD_MS = 10000;
    /**
     * About 20 redraws per second while recording.
     */
    private static final long FRAME_MS = 50;

    private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF mRing = new RectF();
    private OnProgressTouchListener mListener;
    private boolean mLongPressed;
    private boolean mRecording;
    private long mStartTime;
    /**
     * Starts at -1 so the first tick always reports second 0.
     */
    private int mLastSecond = -1;

    private final Runnable mLongPress = new Runnable() {
        @Override
        public void run() {
            mLongPressed = true;
            if (mListener != null) {
                mListener.onLongClick(TakePhotoButton.this);
            }
        }
    };

    private final Runnable mTick = new Runnable() {
        @Override
        public void run() {
            if (!mRecording) {
                return;
            }
            long elapsed = SystemClock.uptimeMillis() - mStartTime;
            // Integer division floors, so 2,450 ms gives second 2, and each whole second is
            // reported exactly once.
            int second = (int) (elapsed / 1000);
            if (second != mLastSecond) {
                mLastSecond = second;
                if (mListener != null) {
                    mListener.onProgressTime(second);
                }
            }
            invalidate();
            // The timeout clears mRecording without removing callbacks. When the finger lifts
            // later, wasRecording is false and onLongClickUp is not sent after onFinish.
            if (elapsed >= MAX_RECORD_MS) {
                mRecording = false;
                if (mListener != null) {
                    mListener.onFinish();
                }
            } else {
                postDelayed(this, FRAME_MS);
            }
        }
    };

    public TakePhotoButton(Context context) {
        super(context);
    }

    public TakePhotoButton(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setOnProgressTouchListener(OnProgressTouchListener listener) {
        this.mListener = listener;
    }

    /** Starts the recording ring and its clock. */
    public void start() {
        mRecording = true;
        mStartTime = SystemClock.uptimeMillis();
        mLastSecond = -1;
        // Removing any pending tick first keeps a second start() from running two tick chains at
        // once.
        removeCallbacks(mTick);
        post(mTick);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                mLongPressed = false;
                // Resetting the flag on every press keeps an earlier hold from turning this tap
                // into a hold.
                postDelayed(mLongPress, ViewConfiguration.getLongPressTimeout());
                return true;
            case MotionEvent.ACTION_UP:
                removeCallbacks(mLongPress);
                // After a hold the lift never counts as a click, even if start() was never called.
                if (mLongPressed) {
                    boolean wasRecording = mRecording;
                    mRecording = false;
                    removeCallbacks(mTick);
                    invalidate();
                    if (wasRecording && mListener != null) {
                        mListener.onLongClickUp(this);
                    }
                } else if (mListener != null) {
                    mListener.onClick(this);
                }
                return true;
            case MotionEvent.ACTION_CANCEL:
                // A cancelled gesture only drops the pending long press; a recording already
                // running goes on until the time limit.
                removeCallbacks(mLongPress);
                return true;
            default:
                // Consuming every event keeps the rest of the gesture coming to this view.
                return true;
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // Drawn in a square of the smaller side, anchored at the top-left. For example, 120 px
        // gives a 10 px stroke, a ring rect from 10 to 110 and a disc of radius 60 − 20 = 40.
        float size = Math.min(getWidth(), getHeight());
        float stroke = size / 12f;
        mRing.set(stroke, stroke, size - stroke, size - stroke);
        mPaint.setStyle(Paint.Style.FILL);
        mPaint.setColor(0xFFFFFFFF);
        canvas.drawCircle(size / 2f, size / 2f, size / 2f - stroke * 2, mPaint);
        if (mRecording) {
            // The sweep grows linearly, clockwise from the top (-90°): 2,500 ms of 10,000 gives
            // 90°, and it is clamped at 360°.
            float sweep = 360f * Math.min(1f, (SystemClock.uptimeMillis() - mStartTime) / (float) MAX_RECORD_MS);
            mPaint.setStyle(Paint.Style.STROKE);
            mPaint.setStrokeWidth(stroke);
            mPaint.setColor(0xFF39B100);
            canvas.drawArc(mRing, -90f, sweep, false, mPaint);
        }
    }
}
