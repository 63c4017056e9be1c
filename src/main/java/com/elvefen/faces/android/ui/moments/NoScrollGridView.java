/*
 * Grid that always lays out all of its rows instead of scrolling, so that it can sit inside a
 * scrolling list.
 */
package com.elvefen.faces.android.ui.moments;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.GridView;

/**
 * GridView for the pictures of a moment inside the feed's list: it does not scroll itself but
 * measures tall enough to show every row, so the outer list scrolls instead.
 */
public class NoScrollGridView extends GridView {

    public NoScrollGridView(Context context) {
        super(context);
    }

    public NoScrollGridView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public NoScrollGridView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Integer.MAX_VALUE >> 2 is the largest size a MeasureSpec's size bits can hold, so
        // AT_MOST lets the grid take the full height of all its rows.
        int expandSpec = MeasureSpec.makeMeasureSpec(Integer.MAX_VALUE >> 2, MeasureSpec.AT_MOST);
        super.onMeasure(widthMeasureSpec, expandSpec);
    }
}
