/*
 * Draws a row of fixed-width bars from audio data, each with a peak line that falls slowly after
 * the level drops. onMeasure sizes the arrays from the view's width and height. updateVolValues
 * fills m_volumeValues from a byte buffer and invalidates, and onDraw renders the bars, with
 * m_cacheVolumeValues holding each bar's peak between frames. updateVolValues and resetView need
 * onMeasure to have run first, because the arrays are allocated there.
 */
package com.elvefen.faces.android.ui.moments;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.os.Build;
import android.util.AttributeSet;
import android.view.View;

import com.elvefen.faces.android.utility.ThemeUtils;

public class ColumnAudioPlayerView extends View {

	private final String TAG = ColumnAudioPlayerView.class.getSimpleName();

	/**
	 * Each bar takes 5 px plus 2 px of spacing, so a slot is 7 px wide.
	 */
	private static final int VOLUME_COLUMN_WIDTH = 5;
	private static final int VOLUME_COLUMN_SPACE = 2;

	private static final int VOLUME_PLAY_AMPLITUDE_MAX = 128;

	private int[] m_volumeValues;
	
	private float m_volumeColumnMaxHeight;
	private float m_fakeVolumeColumnMaxHeight;
	private int m_volumeColumnCounts;
	
	private int m_showColor = ThemeUtils.getColorByIndex();
	Paint m_paint = new Paint();
	
	private int[] m_cacheVolumeValues;
	
	public ColumnAudioPlayerView(Context context) {
		super(context);
	}

	public ColumnAudioPlayerView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);

		final int width = MeasureSpec.getSize(widthMeasureSpec);
		m_volumeColumnMaxHeight = MeasureSpec.getSize(heightMeasureSpec);

		// Number of bars that fit the width; for example, 140 px gives 140 / 7 = 20 bars. Both
		// arrays are reallocated, so the peaks reset on every measure.
		m_volumeColumnCounts = width / (VOLUME_COLUMN_WIDTH + VOLUME_COLUMN_SPACE);
		// Half the height, used only by the fallback path of updateVolValues.
		m_fakeVolumeColumnMaxHeight = m_volumeColumnMaxHeight / 2;

		m_volumeValues = new int[m_volumeColumnCounts];
		m_cacheVolumeValues = new int[m_volumeColumnCounts];
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		resetView();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		drawVolWave(canvas);
	}

	private void drawVolWave(Canvas canvas) {
		m_paint.setStyle(Paint.Style.FILL);
		m_paint.setStrokeWidth(0.0f);
		m_paint.setColor(m_showColor);

		int left = 0;
		// right holds the height in pixels and serves as the baseline y for every bar, which grows
		// upward from it.
		int right = (int) m_volumeColumnMaxHeight;

		for (int index = 0; index < m_volumeValues.length; index++) {
			
			// 齐底线
			canvas.drawLine(left, m_volumeColumnMaxHeight-VOLUME_COLUMN_SPACE, left + VOLUME_COLUMN_WIDTH, m_volumeColumnMaxHeight-VOLUME_COLUMN_SPACE, m_paint);
			// 长背景
			canvas.drawRect(new Rect(left, (right - m_volumeValues[index]), left + VOLUME_COLUMN_WIDTH, right), m_paint);
			// 长背景顶线
			canvas.drawLine(left, right - m_volumeValues[index] - 5, left + VOLUME_COLUMN_WIDTH, right- m_volumeValues[index] - 5, m_paint);

			// 短背景
			if (m_volumeValues[index] > 0) {

				canvas.drawRect(new Rect(left, (right - m_volumeValues[index]), left + VOLUME_COLUMN_WIDTH, right), m_paint);

				// A higher new value moves the peak up with the bar. Otherwise the peak falls 2 px
				// per frame while it is more than 7 px above the bar; for example, a peak of 20
				// over a bar of 10 drops to 18.
				if (m_cacheVolumeValues[index] < m_volumeValues[index]) {
					canvas.drawLine(left, m_volumeColumnMaxHeight - m_volumeValues[index] - 5, left + VOLUME_COLUMN_WIDTH,
							m_volumeColumnMaxHeight - m_volumeValues[index] - 5, m_paint);
					m_cacheVolumeValues[index] = m_volumeValues[index];

				} else {

					if (m_cacheVolumeValues[index] - m_volumeValues[index] > 7) {
						m_cacheVolumeValues[index] = m_cacheVolumeValues[index] - 2;
						canvas.drawLine(left, m_volumeColumnMaxHeight - m_cacheVolumeValues[index] - 5, left + VOLUME_COLUMN_WIDTH,
								m_volumeColumnMaxHeight - m_cacheVolumeValues[index] - 5, m_paint);
					}
				}
			} else if (m_volumeValues[index] <= 0) {
				// During silence the peak keeps falling 2 px per frame and snaps to 0 once it
				// reaches 2 or less.
				if (m_cacheVolumeValues[index] > 2) {
					m_cacheVolumeValues[index] = m_cacheVolumeValues[index] - 2;
					canvas.drawLine(left, m_volumeColumnMaxHeight - m_cacheVolumeValues[index], left + VOLUME_COLUMN_WIDTH,
							m_volumeColumnMaxHeight - m_cacheVolumeValues[index], m_paint);
				} else {
					m_cacheVolumeValues[index] = 0;
					canvas.drawLine(left, m_volumeColumnMaxHeight, left + VOLUME_COLUMN_WIDTH,
							m_volumeColumnMaxHeight, m_paint);
				}
			}
			// Each column moves left forward once, with the bar and its peak in the same slot, so
			// each index takes up one slot.
			if (index < (m_volumeValues.length - 1)) {
				left += (VOLUME_COLUMN_WIDTH + VOLUME_COLUMN_SPACE);
			}
		}
	}
	
	/**
	 * Zeros the bars but leaves the peaks, which fall on later draws.
	 */
	public void resetView() {
		for (int i=0; i<m_volumeColumnCounts; ++i) {
			m_volumeValues[i] = 0;
		}
		invalidate();
	}
	
	/**
	 * The main path needs a buffer of at least 2 * column count bytes.
	 */
	public void updateVolValues(byte[] buffer) {

		if (buffer == null) {
			return;
		}

		if (Build.VERSION.SDK_INT > 8) {

			// Slot 0 takes the absolute first byte. Each later bar takes the magnitude of a byte
			// pair read from buffer[2] onward, for example 3 and 4 give 5, and is kept at 1 or
			// more so a bar always shows.
			int index = 2;
			m_volumeValues[0] = (byte) Math.abs(buffer[0]);
			
			for(int i=1; i<m_volumeColumnCounts; ++i) {
				// The magnitude is scaled from the 0..128 range to the view height: 64 at a
				// height of 100 gives 50.
				m_volumeValues[i] = (int) Math.hypot(buffer[index], buffer[index+1]);
				m_volumeValues[i] = (int) ((float) m_volumeValues[i] * m_volumeColumnMaxHeight / (float) VOLUME_PLAY_AMPLITUDE_MAX);
				m_volumeValues[i] = m_volumeValues[i]>=1 ? m_volumeValues[i]:1;

				index+=2;
			}

		} else {
			// On API 8 or lower the buffer contents are ignored and the values come from
			// Math.random.
			for (int i = 0; i < m_volumeColumnCounts; ++i) {
				m_volumeValues[i] = (int) (m_volumeColumnMaxHeight + (Math.random() - 10.0) * m_fakeVolumeColumnMaxHeight);
			}
		}

		invalidate();
	}

	/**
	 * Converts dp to pixels with the screen density, rounding to the nearest; for example, 10 dp
	 * at density 1.5 gives 15.
	 */
	public static int dip2px(Context context, float dpValue) {
		final float scale = context.getResources().getDisplayMetrics().density;
		return (int) (dpValue * scale + 0.5f);
	}
}
