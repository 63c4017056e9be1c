/*
 * Overlay that draws translucent black over everything outside a square as wide as the view and
 * centred vertically, and outlines that square in white. getShadowHeight returns the height of
 * each dark band, which is also the square's top offset.
 */
package com.quarovex.freeppmobile.android.ui.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

public class ClipView extends View {

	/**
	 * Also used as the horizontal inset, so the side lines are drawn just inside the view's edges.
	 */
	private final int LINE_WIDTH = 2;
	
	public ClipView(Context context) {
		super(context);
	}

	public ClipView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public ClipView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		
		int width = getWidth();
		int height = getHeight();

		// The clip area is a square of the view's width, centred vertically.
		
		Paint paint = new Paint();
		// ARGB colour: black with alpha 0xaa, so the content behind stays partly visible.
		paint.setColor(0xaa000000);

		Paint paintBound = new Paint();
		paintBound.setColor(0xffffffff);
		paintBound.setStrokeWidth(LINE_WIDTH);
		
		// Top
		canvas.drawRect(0, 0, width, (height - width) / 2, paint);
		// For width 1080 and height 1920, each band is (1920-1080)/2 = 420, so the square spans y
		// 420 to 1500 and the side lines sit at x 2 and 1078.
		canvas.drawLine(LINE_WIDTH, (height - width) / 2, width - LINE_WIDTH, (height - width) / 2, paintBound);
		canvas.drawLine(LINE_WIDTH, (height - width) / 2, LINE_WIDTH, (height - width) / 2 + width, paintBound);
		canvas.drawLine(width - LINE_WIDTH, (height - width) / 2, width - LINE_WIDTH, (height - width) / 2 + width, paintBound);
		
		// Bottom
		canvas.drawRect(0, (height - width) / 2 + width, width, height, paint);
		canvas.drawLine(LINE_WIDTH, (height - width) / 2 + width, width - LINE_WIDTH, (height - width) / 2 + width, paintBound);
	}

	/**
	 * Integer division drops an odd pixel, so height 1921 also gives 420; when the view is wider
	 * than it is tall, the result is negative.
	 */
	public int getShadowHeight() {
		int width = getWidth();
		int height = getHeight();
		
		return (height - width) / 2;
	}

}
