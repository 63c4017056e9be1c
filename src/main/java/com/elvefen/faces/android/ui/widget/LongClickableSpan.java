package com.elvefen.faces.android.ui.widget;

import android.text.style.ClickableSpan;
import android.view.View;

/**
 * Long clickable span used for handling long click
 *
 */
abstract class LongClickableSpan extends ClickableSpan {
    /**
     * Handler for a long press on the span.
     */
    public abstract void onLongClick(View widget);
};
