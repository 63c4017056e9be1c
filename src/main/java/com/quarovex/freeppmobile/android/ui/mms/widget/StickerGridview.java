/*
 * A GridView whose touch handling catches any exception thrown by the superclass, prints its stack
 * trace and reports the event as not handled.
 */
package com.quarovex.freeppmobile.android.ui.mms.widget;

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
    public boolean onTouchEvent(MotionEvent ev) {
        boolean isOnTouchEvent = false;
        try {
            // If this throws, isOnTouchEvent stays false, so the event is returned as unconsumed.
            isOnTouchEvent = super.onTouchEvent(ev);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return isOnTouchEvent;
    }
}
