/*
 * Lays itself and its children out as a square whose side is the parent's offered width; the
 * offered height is ignored.
 */
package com.elvefen.faces.android.ui.moments;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

/**
 * Square layout: the height always matches the measured width, for nesting
 * of "Square Layout" and views.
 */

public class SquareLayout extends RelativeLayout {
	public SquareLayout(Context context, AttributeSet attrs, int defStyle) {
	super(context, attrs, defStyle);
}

public SquareLayout(Context context, AttributeSet attrs) {
	super(context, attrs);
}

public SquareLayout(Context context) {
	super(context);
}

@Override
protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
	setMeasuredDimension(getDefaultSize(0, widthMeasureSpec), getDefaultSize(0, heightMeasureSpec));
	int childMeasuredWidth = getMeasuredWidth();
	getMeasuredHeight();

	// measure children with an exact square spec sized to the width
	childMeasuredWidth = MeasureSpec.makeMeasureSpec(childMeasuredWidth, MeasureSpec.EXACTLY);
	// Handing super the exact width spec for both axes makes it measure children and set the final
	// size to width by width, replacing the size set above.
	super.onMeasure(childMeasuredWidth, childMeasuredWidth);
   }
}
