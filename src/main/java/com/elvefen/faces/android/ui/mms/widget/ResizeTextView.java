/*
 * Measures normally, then, for text of two or more lines whose width the parent did not fix, finds
 * the widest laid-out line, adds the compound paddings and measures again at that exact width if
 * it is narrower. Single-line text already wraps its content and is left alone.
 */
package com.elvefen.faces.android.ui.mms.widget;

import android.content.Context;
import android.text.Layout;
import android.util.AttributeSet;
import android.widget.TextView;

/**
 * The text of a message bubble. A wrapped text makes a TextView as wide as it may be; this one
 * shrinks to its widest line, so the bubble hugs the text.
 */
public class ResizeTextView extends TextView {

	public ResizeTextView(Context context) {
		super(context);
	}

	public ResizeTextView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public ResizeTextView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		Layout layout = getLayout();
		if (layout == null || layout.getLineCount() < 2
				|| MeasureSpec.getMode(widthMeasureSpec) == MeasureSpec.EXACTLY) {
			return;
		}
		float widest = 0;
		for (int i = 0; i < layout.getLineCount(); i++) {
			widest = Math.max(widest, layout.getLineWidth(i));
		}
		int width = (int) Math.ceil(widest) + getCompoundPaddingLeft() + getCompoundPaddingRight();
		// Only ever narrows the view; the height spec is passed on unchanged.
		if (width < getMeasuredWidth()) {
			super.onMeasure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY), heightMeasureSpec);
		}
	}
}
