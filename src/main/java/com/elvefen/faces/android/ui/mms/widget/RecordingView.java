/*
 * Each onDraw reads the recorder's peak amplitude, scales it against MAX_AMPLITUDE to a level from
 * 0 to 1 and draws that many stacked bars from the bottom, each wider than the one below. While
 * the recorder stays in RECORDING_STATE it schedules the next draw 100 ms later, so the meter
 * keeps refreshing without a timer and stops once recording ends; setRecorder triggers the first
 * draw.
 */
package com.elvefen.faces.android.ui.mms.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import com.elvefen.faces.android.ui.mms.Recorder;

/**
 * The level meter of the voice recording popup: bars that rise with the microphone's loudness while
 * the recorder records. It redraws itself as long as the recording goes on.
 */
public class RecordingView extends View {

	private static final int BAR_COUNT = 7;
	/** The largest value MediaRecorder.getMaxAmplitude gives. */
	private static final int MAX_AMPLITUDE = 32767;
	private static final long REDRAW_DELAY_MS = 100;

	private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private Recorder mRecorder;

	public RecordingView(Context context) {
		super(context);
		init();
	}

	public RecordingView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	public RecordingView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init();
	}

	private void init() {
		mPaint.setColor(Color.WHITE);
		mPaint.setStyle(Paint.Style.FILL);
	}

	public void setRecorder(Recorder recorder) {
		mRecorder = recorder;
		invalidate();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		boolean recording = mRecorder != null && mRecorder.state() == Recorder.RECORDING_STATE;
		// Capped at 1; with no recorder or when not recording the level is 0 and only the first
		// bar shows.
		float level = recording ? Math.min(1f, (float) mRecorder.getMaxAmplitude() / MAX_AMPLITUDE) : 0f;
		// the first bar always shows; the others light up as the level passes their share
		int lit = 1 + Math.round(level * (BAR_COUNT - 1));
		// Bars and gaps share the height equally, seven of each: with height 140 each bar is 10 px
		// and bar i sits 20·i px above the bottom.
		float barHeight = getHeight() / (BAR_COUNT * 2f);
		for (int i = 0; i < lit; i++) {
			float bottom = getHeight() - i * barHeight * 2;
			// Bar i is (i + 1)/7 of the width, so the seventh and topmost bar spans the whole
			// view.
			float width = getWidth() * (i + 1) / (float) BAR_COUNT;
			canvas.drawRect(0, bottom - barHeight, width, bottom, mPaint);
		}
		if (recording) {
			postInvalidateDelayed(REDRAW_DELAY_MS);
		}
	}
}
