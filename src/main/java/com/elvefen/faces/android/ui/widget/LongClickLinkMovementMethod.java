/*
 * Handles taps on LongClickableSpan links by timing each press: a press released within
 * LONGCLICK_TIME over such a span runs that span's onClick and consumes the event. Longer presses,
 * touches outside a span and all other actions go to LinkMovementMethod. getInstance hands out one
 * shared instance.
 */
package com.elvefen.faces.android.ui.widget;

import android.text.Layout;
import android.text.Spannable;
import android.text.method.LinkMovementMethod;
import android.text.method.MovementMethod;
import android.view.MotionEvent;
import android.widget.TextView;

/**
 * Link movement method to handle long click events. 
 *
 */

public class LongClickLinkMovementMethod extends LinkMovementMethod {
    // default long click time is 500 ms
    private final static int LONGCLICK_TIME = 500;

    /**
     * Time of the last ACTION_DOWN, shared by every widget that uses the single instance.
     */
    private long mLastClickTime = 0;

    private static LongClickLinkMovementMethod sInstance = new LongClickLinkMovementMethod();

    @Override
    public boolean onTouchEvent(TextView widget, Spannable buffer, MotionEvent event) {
        int action = event.getAction();

        if (action == MotionEvent.ACTION_DOWN) {
            mLastClickTime = System.currentTimeMillis();
        } else if (action == MotionEvent.ACTION_UP) {
            int x = (int) event.getX();
            int y = (int) event.getY();

            // Converts the touch point to layout coordinates by removing padding and adding
            // scroll, so the offset lookup finds the character under the finger.
            x -= widget.getTotalPaddingStart();
            y -= widget.getTotalPaddingTop();

            x += widget.getScrollX();
            y += widget.getScrollY();

            Layout layout = widget.getLayout();
            int line = layout.getLineForVertical(y);
            int off = layout.getOffsetForHorizontal(line, x);

            LongClickableSpan[] link = buffer.getSpans(off, off, LongClickableSpan.class);
            long now = System.currentTimeMillis();

            long elapsedTime = now - mLastClickTime;

            // E.g. a 300 ms press on a span clicks it, while a 600 ms press is passed to the
            // superclass.
            if (link.length > 0 && (elapsedTime < LONGCLICK_TIME)) {
                link[0].onClick(widget);
                return true;
            }
        }

        return super.onTouchEvent(widget, buffer, event);
    }

    public static MovementMethod getInstance() {
        return sInstance;
    }
}
