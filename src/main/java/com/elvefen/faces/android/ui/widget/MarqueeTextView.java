/*
 * A TextView that always reports itself as focused.
 */
package com.elvefen.faces.android.ui.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

public class MarqueeTextView extends TextView {

    public MarqueeTextView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public MarqueeTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Reporting focus lets a marquee ellipsis keep scrolling even while another view holds focus.
     */
    @Override
    public boolean isFocused() {
        return true;
    }
}
