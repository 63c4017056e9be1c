/*
 * Keeps no state of its own: clicks and selection live on the child views, which the group only
 * walks, in child order, when a listener is set or select is called.
 */
package com.elvefen.faces.android.ui.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;

/**
 * A row of tab views (the layout's children, such as tab0, tab1 ...). A click listener set on the
 * group is set on every tab, so it is told which tab (by its view) was tapped; select(index) marks
 * that tab selected and the others not, for their selector drawables.
 */
public class TabGroup extends LinearLayout {

    public TabGroup(Context context) {
        super(context);
    }

    public TabGroup(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public TabGroup(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    public void setOnClickListener(OnClickListener listener) {
        // Applies only to the children present at this call; tabs added later get no listener, and
        // the group itself keeps none.
        for (int i = 0; i < getChildCount(); i++) {
            getChildAt(i).setOnClickListener(listener);
        }
    }

    /** Selects the tab at index (0 = the first child); an index out of range selects none. */
    public void select(int index) {
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            child.setSelected(i == index);
        }
    }
}
