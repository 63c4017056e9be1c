/*
 * Each draw asks CameraManager for the framing square scaled to this view, dims the area around it
 * and marks its four corners. It then draws a scan line one step lower than last time and
 * schedules the next redraw of just the square 20 ms later, so the animation keeps running.
 */
package zl.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.View;

import zl.scancode.utils.camera.CameraManager;

/**
 * Drawn over the camera preview: darkens all but the framing rectangle, marks its corners and
 * runs a scan line through it while the scan screen looks for a code.
 */
public final class ViewfinderView extends View {

    private static final long ANIMATION_DELAY = 20L;
    private static final int CORNER_LENGTH = 40;
    private static final int CORNER_WIDTH = 8;
    private static final int LINE_HEIGHT = 4;
    private static final int LINE_STEP = 6;

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final int maskColor = 0x60000000;
    private final int frameColor = Color.GREEN;
    private int lineTop = -1;

    public ViewfinderView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public void onDraw(Canvas canvas) {
        CameraManager manager = CameraManager.get();
        // Nothing is drawn before CameraManager.init has run.
        if (manager == null) {
            return;
        }
        int width = getWidth();
        int height = getHeight();
        Rect frame = manager.getFramingRectInView(width, height);

        paint.setColor(maskColor);
        // Four bands: full width above and below the square, and two side pieces level with it.
        // The square stays undimmed and no area is dimmed twice.
        canvas.drawRect(0, 0, width, frame.top, paint);
        canvas.drawRect(0, frame.top, frame.left, frame.bottom, paint);
        canvas.drawRect(frame.right, frame.top, width, frame.bottom, paint);
        canvas.drawRect(0, frame.bottom, width, height, paint);

        paint.setColor(frameColor);
        // Each corner is two bars, 40 long and 8 thick, forming an L inside the square.
        canvas.drawRect(frame.left, frame.top, frame.left + CORNER_LENGTH, frame.top + CORNER_WIDTH, paint);
        canvas.drawRect(frame.left, frame.top, frame.left + CORNER_WIDTH, frame.top + CORNER_LENGTH, paint);
        canvas.drawRect(frame.right - CORNER_LENGTH, frame.top, frame.right, frame.top + CORNER_WIDTH, paint);
        canvas.drawRect(frame.right - CORNER_WIDTH, frame.top, frame.right, frame.top + CORNER_LENGTH, paint);
        canvas.drawRect(frame.left, frame.bottom - CORNER_WIDTH, frame.left + CORNER_LENGTH, frame.bottom, paint);
        canvas.drawRect(frame.left, frame.bottom - CORNER_LENGTH, frame.left + CORNER_WIDTH, frame.bottom, paint);
        canvas.drawRect(frame.right - CORNER_LENGTH, frame.bottom - CORNER_WIDTH, frame.right, frame.bottom, paint);
        canvas.drawRect(frame.right - CORNER_WIDTH, frame.bottom - CORNER_LENGTH, frame.right, frame.bottom, paint);

        // The line resets to the top on the first draw (lineTop is -1) and whenever the next 4 px
        // line would cross the bottom. At 6 px every 20 ms it moves 300 px a second, so an 810 px
        // square takes (810-4)/6, about 134 draws or 2.7 s, per sweep.
        if (lineTop < frame.top || lineTop + LINE_HEIGHT > frame.bottom) {
            lineTop = frame.top;
        }
        // Inset by the corner width so the line runs between the corner bars.
        canvas.drawRect(frame.left + CORNER_WIDTH, lineTop, frame.right - CORNER_WIDTH, lineTop + LINE_HEIGHT, paint);
        lineTop += LINE_STEP;

        postInvalidateDelayed(ANIMATION_DELAY, frame.left, frame.top, frame.right, frame.bottom);
    }

    /** Starts drawing the viewfinder again (after a scan has been handled). */
    public void drawViewfinder() {
        // -1 is above any frame top, so the next draw starts the line at the top.
        lineTop = -1;
        invalidate();
    }
}
