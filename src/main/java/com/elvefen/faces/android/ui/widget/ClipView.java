/*
 * Draws a crop overlay: a centred square, as tall as the view is wide, is left clear and outlined
 * in white, while the bands above and below it are shaded. getShadowHeight returns the height of
 * each band so callers can locate that square.
 */
package com.elvefen.faces.android.ui.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

public class ClipView extends View {
    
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
        // Each band is half the height left over by the square, e.g. a 1080 by 1920 view gives
        // 420, so the square spans y 420 to 1500.
        int shadowHeight = (height - width) / 2;

        Paint mPaint = new Paint();
        mPaint.setColor(0xAA000000);

        Paint mLinePaint = new Paint();
        mLinePaint.setColor(0xFFFFFFFF);
        mLinePaint.setStrokeWidth(LINE_WIDTH);
        canvas.drawRect(0, 0, width, shadowHeight, mPaint);
        // Lines are inset by the line width at the sides so they stay inside the view.
        canvas.drawLine(LINE_WIDTH, shadowHeight, width - LINE_WIDTH, shadowHeight, mLinePaint);
        canvas.drawLine(LINE_WIDTH, shadowHeight, LINE_WIDTH, shadowHeight + width, mLinePaint);
        canvas.drawLine(width - LINE_WIDTH, shadowHeight, width - LINE_WIDTH, shadowHeight + width,
                mLinePaint);

        canvas.drawRect(0, shadowHeight + width, width, height, mPaint);
        canvas.drawLine(LINE_WIDTH, shadowHeight + width, width - LINE_WIDTH, shadowHeight + width,
                mLinePaint);
    }

    /**
     * Uses the same formula as onDraw; it returns 0 before layout, when width and height are both
     * 0.
     */
    public int getShadowHeight() {
        int width = getWidth();
        int height = getHeight();
        return (height - width) / 2;
    }
}
