package com.quarovex.freeppmobile.android.ui.widget;

import android.text.style.ClickableSpan;
import android.view.View;

/**
 * Subclasses must also implement onClick from ClickableSpan.
 */
abstract class LongClickableSpan extends ClickableSpan {
	/** Called when the span is long-pressed. */
	public abstract void onLongClick(View widget);
}
