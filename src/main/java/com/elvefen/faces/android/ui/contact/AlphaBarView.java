/*
 * Draws a vertical index of "#" and the letters A to Z, giving each label an equal slot of the
 * view's height, and turns touches into a letter choice. A touch's y position is mapped to a slot
 * index. When that index changes, it is stored, the registered listener receives the letter, and
 * the optional TextView given to setTextView shows it. Lifting the finger clears the choice and
 * hides that TextView.
 */
package com.elvefen.faces.android.ui.contact;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.elvefen.faces.android.R;

public class AlphaBarView extends View {
	public interface OnTouchingAlphaBarChangedListener {
		public void onTouchingLetterChanged(String s);
	}

	/**
	 * Sentinel for "no letter chosen"; it equals the -1 that the touch and draw code compare
	 * against.
	 */
	public final static int NO_CHOOSE = -1;
	private String[] m_alphaStrs = { "#", "A", "B", "C", "D", "E", "F", "G", "H", "I", "J", "K", "L", "M", "N", "O", "P", "Q", "R", "S", "T", "U", "V", "W", "X", "Y", "Z" };
	private int m_chooseID = -1;
	private Paint m_paint = new Paint();
	private TextView m_textDialog;
	private OnTouchingAlphaBarChangedListener m_onTouchingAlphaBarChangedListener;
	private final float m_size_percent = 0.7f;

	public AlphaBarView(Context context) {
		super(context);
	}

	public AlphaBarView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public AlphaBarView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public void setTextView(TextView dialog) {
		m_textDialog = dialog;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		int height = getHeight();
		int width = getWidth();
		int singleHeight = height / m_alphaStrs.length;

		for (int i = 0; i < m_alphaStrs.length; i++) {
			// The colour depends only on whether any letter is chosen, so all labels switch colour
			// together.
			if (m_chooseID == -1) {
				m_paint.setColor(0xffaaaaaa);
			} else {
				m_paint.setColor(getResources().getColor(R.color.trgb_ff39b100));
			}

			m_paint.setAntiAlias(true);
			// Text size is 70% of one slot: with a height of 540 and 27 labels each slot is 20 px,
			// so the letters are 14 px.
			float textSize = (float) height / m_alphaStrs.length * m_size_percent;
			m_paint.setTextSize(textSize);
			float xPos = width / 2 - m_paint.measureText(m_alphaStrs[i]) / 2;
			// The baseline sits at the bottom of slot i, so label 0 is drawn at y 20 in the
			// example above.
			float yPos = singleHeight * i + singleHeight;
			canvas.drawText(m_alphaStrs[i], xPos, yPos, m_paint);
			// reset clears colour, anti-alias and size, which is why all three are set again for
			// each label.
			m_paint.reset();
		}
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent event) {
		final int action = event.getAction();
		final float y = event.getY();
		final int oldChoose = m_chooseID;
		final OnTouchingAlphaBarChangedListener listener = m_onTouchingAlphaBarChangedListener;
		// Maps the touch y to a slot: y 100 in a 540 px view gives 100/540*27 = 5, which is "E". A
		// touch above or below the view yields an index outside the array, which is ignored below.
		final int c = (int) (y / getHeight() * m_alphaStrs.length);

		switch (action) {
		case MotionEvent.ACTION_UP:
			m_chooseID = -1;
			invalidate();
			if (m_textDialog != null) {
				m_textDialog.setVisibility(View.INVISIBLE);
			}
			break;
		default:
			// The listener and popup fire only when the slot changes, not on every move event.
			if (oldChoose != c) {
				if (c >= 0 && c < m_alphaStrs.length) {
					if (listener != null) {
						listener.onTouchingLetterChanged(m_alphaStrs[c]);
					}
					if (m_textDialog != null) {
						m_textDialog.setText(m_alphaStrs[c]);
						m_textDialog.setVisibility(View.VISIBLE);
					}

					m_chooseID = c;
					invalidate();
				}
			}
			break;
		}
		// Returns true for every event, so the view consumes all touches it receives.
		return true;
	}

	public void setOnTouchingAlphaBarChangedListener(OnTouchingAlphaBarChangedListener listener) {
		m_onTouchingAlphaBarChangedListener = listener;
	}

	public static float dip2px(Context context, float dipValue) {
		final float scale = context.getResources().getDisplayMetrics().density;
		// Adding 0.5 makes a later int cast round to nearest: 10 dip at density 1.5 gives 15.5,
		// which truncates to 15.
		return (dipValue * scale + 0.5f);
	}
}
