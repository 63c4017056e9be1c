/*
 * Acts as a GridView whose touch handling catches any exception thrown by the default handler,
 * prints its stack trace, and then reports the event as not handled by returning false.
 */
package com.elvefen.faces.android.ui.mms.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.GridView;

public class StickerGridview extends GridView {

	public StickerGridview(Context context) {
		super(context);
	}

	public StickerGridview(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public StickerGridview(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
	    boolean result = false;
		try {
			result = super.onTouchEvent(event);
			return result;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return result;
	}
}
