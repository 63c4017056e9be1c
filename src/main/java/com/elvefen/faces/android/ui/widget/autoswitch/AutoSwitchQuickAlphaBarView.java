/*
 * A vertical index bar of 27 labels, "#" then A to Z. onDraw spreads the labels evenly down the
 * view's height. dispatchTouchEvent maps the touch's y to a label, reports each change to the
 * listener, shows the label in an optional TextView, and clears the choice when the touch ends.
 * m_chooseID links the two: it picks the paint color and suppresses repeated reports for the same
 * label. The chosen color comes from ProfileResourceDefined and is reloaded on each attach.
 */
package com.elvefen.faces.android.ui.widget.autoswitch;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.drawable.LayerDrawable;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.elvefen.faces.android.manager.impl.UiEventCenter;
import com.elvefen.faces.android.utility.Print;
import com.elvefen.faces.android.utility.ProfileResourceDefined;
import com.elvefen.faces.android.utility.Util;

public class AutoSwitchQuickAlphaBarView extends View implements
		AutoSwitchInterface, Handler.Callback {
	public static final int NO_CHOOSE = -1;
	private final float m_size_percent = 0.7f;
	private String[] m_alphaStrs = new String[] { "#", "A", "B", "C", "D", "E",
			"F", "G", "H", "I", "J", "K", "L", "M", "N", "O", "P", "Q", "R",
			"S", "T", "U", "V", "W", "X", "Y", "Z" };

	private Paint m_paint = new Paint();
	private int m_chooseID = NO_CHOOSE;
	private int m_nochoose_color = 0xffaaaaaa;
	private int m_choose_color = 0;
	private ProfileResourceDefined.Type m_type = ProfileResourceDefined.Type.MAJOR;
	private TextView m_textDialog;
	private String TAG = AutoSwitchQuickAlphaBarView.class.getSimpleName();
	private int m_category = 1;

	private OnTouchingAlphaBarChangedListener m_onTouchingAlphaBarChangedListener;

	public AutoSwitchQuickAlphaBarView(Context context) {
		super(context);
	}

	public AutoSwitchQuickAlphaBarView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public AutoSwitchQuickAlphaBarView(Context context, AttributeSet attrs,
			int defStyle) {
		super(context, attrs, defStyle);
	}

	public void setTextView(TextView cTextDialog) {
		m_textDialog = cTextDialog;
		resetTextDialogBackgroud();
	}

	/**
	 * The cast requires the dialog's background to be a LayerDrawable, or it throws
	 * ClassCastException; a null dialog throws NullPointerException.
	 */
	private void resetTextDialogBackgroud() {
		LayerDrawable centerTextDrawable = ((LayerDrawable) m_textDialog
				.getBackground());
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);

		int contentHeight = this.getHeight();
		int contentWidth = this.getWidth();
		// Each label gets an integer slot height. For example, a 540 px view gives defaultY = 540
		// / 27 = 20 and a text size of 20 * 0.7 = 14, with baselines at 20, 40, and so on up to
		// 540, so "Z" sits on the bottom edge.
		int defaultY = contentHeight / m_alphaStrs.length;
		float textSize = 0;
		m_paint.reset();
		// While any label is chosen, every label, not just the chosen one, is drawn in
		// m_choose_color; otherwise all labels use the gray m_nochoose_color.
		for (int i = 0; i < m_alphaStrs.length; i++) {
			// default text color
			if (m_chooseID == -1) {
				m_paint.setColor(m_nochoose_color);
			} else {
				m_paint.setColor(m_choose_color);
			}
			m_paint.setAntiAlias(true);
			textSize = (float) contentHeight / m_alphaStrs.length * m_size_percent;
			m_paint.setTextSize(textSize);
			float currentX = contentWidth / 2
					- m_paint.measureText(m_alphaStrs[i]) / 2;
			float currentY = i * defaultY + defaultY;
			canvas.drawText(m_alphaStrs[i], currentX, currentY, m_paint);

		}

	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent event) {
		final int action = event.getAction();
		final float y = event.getY();
		final int oldChoose = m_chooseID;
		final OnTouchingAlphaBarChangedListener listener = m_onTouchingAlphaBarChangedListener;
		// Scales y to a label index by truncation. With a height of 540, y = 100 gives 100 / 540 *
		// 27 = 5, which is label "E"; a y past the bottom gives 27 or more and is ignored below.
		final int c = (int) (y / getHeight() * m_alphaStrs.length);

		switch (action) {
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			m_chooseID = -1;
			invalidate();
			if (m_textDialog != null) {
				m_textDialog.setVisibility(View.INVISIBLE);
			}
			break;

		// Down, move and other actions act only when the index changes and lies within 0 to 26, so
		// holding on one label reports it once.
		default:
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
		// Consuming every event keeps the following move and up events coming to this view.
		return true;
	}

	public void setOnTouchingAlphaBarChangedListener(
			OnTouchingAlphaBarChangedListener listener) {
		m_onTouchingAlphaBarChangedListener = listener;
	}

	/**
	 * Only stores the type; the color picks it up at the next resetUIColor, which runs on attach.
	 */
	@Override
	public void setProfileChangeType(ProfileResourceDefined.Type type) {
		m_type = type;
	}

	/**
	 * Resets the UI color.
	 */
	private void resetUIColor(String profileId) {
		setProfileColor();
		// Skipped if setTextView has not been called, since m_textDialog is still null.
		if (m_textDialog != null) {
			resetTextDialogBackgroud();
		}
		invalidate();
	}

	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();

		UiEventCenter.subscribe("NIM_PROFILE_TOPIC", this);
		resetUIColor(Util.getCurrentProfileId());

	}

	@Override
	protected void onDetachedFromWindow() {
		super.onDetachedFromWindow();
		UiEventCenter.unSubscribe("NIM_PROFILE_TOPIC", this);
	}

	private void setProfileColor() {
		int colorId = ProfileResourceDefined.getColorId(m_type, m_category);
		m_choose_color = this.getResources().getColor(colorId);

		Print.i(TAG,
				"setBackground type = " + m_type + ", " + " categroy = "
						+ m_category + ", color = "
						+ Integer.toHexString(m_choose_color));
	}

	@Override
	public boolean handleMessage(Message msg) {
		return false;
	}

	public interface OnTouchingAlphaBarChangedListener {
		public void onTouchingLetterChanged(String s);
	}
}
