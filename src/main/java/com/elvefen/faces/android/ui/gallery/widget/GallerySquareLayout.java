/*
 * Makes a RelativeLayout whose children are measured in a square as wide as the width this layout
 * is given, so gallery cells stay square whatever height the parent offers.
 */
package com.elvefen.faces.android.ui.gallery.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

/**
 * Square layout for gallery images: the height is always measured equal to the width
 *
 */
public class GallerySquareLayout extends RelativeLayout {

	public GallerySquareLayout(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public GallerySquareLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	
	public GallerySquareLayout(Context context) {
		super(context);
	}
	
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// Records a provisional size from the specs alone, so that getMeasuredWidth below returns
		// the width the parent allows.
		setMeasuredDimension(getDefaultSize(0, widthMeasureSpec), getDefaultSize(0, heightMeasureSpec));
	    
	    final int childWidthSize = getMeasuredWidth();

	    final int squareY = getMeasuredHeight() ;

	    final int squareX = childWidthSize;
	    final int finalSquareMeasureSpec = MeasureSpec.makeMeasureSpec(squareX, MeasureSpec.EXACTLY);
	    
	    // Passing the same EXACTLY spec for both axes makes the final size square; for example a
	    // width of 300 px measures the layout and its children as 300 by 300.
	    super.onMeasure(finalSquareMeasureSpec, finalSquareMeasureSpec);
	}

}
