/*
 * The setters may run on any thread: they change max or progress under the view's lock and call
 * postInvalidate, and onDraw copies both values under the same lock before drawing. Each draw
 * paints a full ring in the ring color, then an arc from the top whose sweep is progress/max of
 * 360 degrees.
 */
package com.elvefen.faces.android.ui.mms.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

/**
 * A ring that fills clockwise from the top as the progress goes from 0 to max (the elapsed time of
 * a voice recording).
 */
public class RoundProgressBar extends View {

	private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final RectF mOval = new RectF();
	private int mMax = 100;
	private int mProgress = 0;
	private int mRingColor = Color.LTGRAY;
	private int mProgressColor = Color.rgb(0x1e, 0x88, 0xe5);

	public RoundProgressBar(Context context) {
		super(context);
	}

	public RoundProgressBar(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public RoundProgressBar(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public synchronized int getMax() {
		return mMax;
	}

	public synchronized void setMax(int max) {
		if (max < 0) {
			throw new IllegalArgumentException("max must not be less than 0");
		}
		mMax = max;
		postInvalidate();
	}

	public synchronized int getProgress() {
		return mProgress;
	}

	/** Kept within 0..max; may be called from any thread. */
	public synchronized void setProgress(int progress) {
		mProgress = Math.max(0, Math.min(progress, mMax));
		postInvalidate();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		// The stroke is a twelfth of the smaller side, at least 2 px, and the oval is inset by
		// half of it so the stroke is not cut off: a 120 px view gives stroke 10 and an oval from
		// 5 to 115.
		float stroke = Math.max(2f, Math.min(getWidth(), getHeight()) / 12f);
		mOval.set(stroke / 2, stroke / 2, getWidth() - stroke / 2, getHeight() - stroke / 2);
		mPaint.setStyle(Paint.Style.STROKE);
		mPaint.setStrokeWidth(stroke);
		mPaint.setColor(mRingColor);
		canvas.drawArc(mOval, 0, 360, false, mPaint);
		int max;
		int progress;
		synchronized (this) {
			max = mMax;
			progress = mProgress;
		}
		// With max 0 only the gray ring is drawn and no division happens; progress 25 of 100
		// sweeps 90 degrees, a quarter turn from top to right.
		if (max > 0) {
			mPaint.setColor(mProgressColor);
			canvas.drawArc(mOval, -90, 360f * progress / max, false, mPaint);
		}
	}
}
