/*
 * Turns finger strokes into glyph paths and hands them to a bound WriteView. Touch events grow
 * mPath and also send a message with arg1 = 1 to the bound handler. A daemon Timer posts
 * MyTimerTask to the UI thread. Once the finger has been lifted longer than delayTime, that task
 * scales the accumulated strokes to a square of FontSize or SignSize pixels, adds the result
 * through WriteView.addText and clears the overlay. Both bindUiHandler and setHandTextView must be
 * called before the first touch.
 */
package com.quarovex.freeppmobile.android.ui.mms.doodle;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.quarovex.freeppmobile.android.system.Freepp;

import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

public class OverlayInputView extends View {
    public Handler handler;
    /**
     * A move shorter than 4 px on both axes adds no point, which filters out jitter.
     */
    private static final float TOUCH_TOLERANCE = 4;
    private WriteView writeView;
    private Path mPath;
    private Paint mPaint;
    private float mX, mY;
    private boolean ready = false;
    /**
     * Posted every 100 ms by the timer's daemon thread to the UI thread, which also handles touch
     * and draws, so it touches mPath and ready on that one thread.
     */
    private MyTimerTask task;
    private Timer timer;
    /**
     * Milliseconds the finger must stay up before the strokes are committed as one glyph.
     */
    private int delayTime = 500;

    private ArrayList<Float> pathPoints;
    private long time = 0;

    /**
     * Longest side, in pixels, of a committed glyph; at a scale of 1.5 it is 90.
     */
    int FontSize = 0;

    /**
     * Glyph size used instead of FontSize when the raw strokes fit inside a 100 x 100 box.
     */
    int SignSize = 0;

    public OverlayInputView(Context context) {
        super(context);
        init();
    }

    public OverlayInputView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public OverlayInputView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    /**
     * The handler must be set before the first ACTION_DOWN, because onTouchEvent sends to it
     * unconditionally.
     */
    public void bindUiHandler(Handler handler) {
        this.handler = handler;
    }


    /**
     * Each constructor runs this, so every instance owns its own timer until destroyTimer is
     * called.
     */
    protected void init() {
        getScale();
        FontSize = (int) (60f * getScale());//60
        SignSize = (int) (15f * getScale());//15

        // draw
        mPath = new Path();
        mPaint = new Paint();
        mPaint.setAntiAlias(true);
        mPaint.setDither(true);
        mPaint.setColor(0xff000000);
        mPaint.setStyle(Paint.Style.STROKE);
        mPaint.setStrokeJoin(Paint.Join.ROUND);
        mPaint.setStrokeCap(Paint.Cap.ROUND);
        mPaint.setStrokeWidth(10);
        // A daemon timer thread does not keep the process alive; the work itself runs on the UI
        // thread through post.
        timer = new Timer(true);
        task = new MyTimerTask();

        // Polls every 100 ms after a 1 s start delay, so a glyph is committed between 500 and
        // about 600 ms after the finger lifts. The check runs on the UI thread.
        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                post(task);
            }
        }, 1000, 100);
    }

    /**
     * Cancelling the timer ends all scheduled polling, so no glyph is committed after this call.
     */
    public void destroyTimer() {
        if (timer != null) {
            timer.cancel();
            timer = null;
        }
        task = null;
    }

    public Paint getPaint() {
        return mPaint;
    }

    public void setHandTextView(WriteView htv) {
        writeView = htv;
    }

    @Override
    public void onDraw(Canvas canvas) {
        /**
         * 不断销毁原有的图片 重新画mPath
         */
        canvas.drawColor(Color.TRANSPARENT);
        canvas.drawPath(mPath, mPaint);
    }

    /**
     * Clearing ready stops a pending commit while a new stroke is drawn. mPath is not reset, so
     * strokes drawn within the pause join one glyph; only pathPoints starts fresh.
     */
    private void touch_start(float x, float y) {
        ready = false;
        mPath.moveTo(x, y);
        mX = x;
        mY = y;
        pathPoints = new ArrayList<Float>();

        pathPoints.add(mX);
        pathPoints.add(mY);
    }

    private void touch_move(float x, float y) {
        float dx = Math.abs(x - mX);
        float dy = Math.abs(y - mY);
        if (dx >= TOUCH_TOLERANCE || dy >= TOUCH_TOLERANCE) {
            // The previous point is the control point and the midpoint is the end, which smooths
            // the line; from (0,0) to (10,0) the curve ends at (5,0).
            mPath.quadTo(mX, mY, (x + mX) / 2, (y + mY) / 2);
            mX = x;
            mY = y;
            pathPoints.add(mX);
            pathPoints.add(mY);
        }
    }

    private void touch_up() {
        // Closes the gap between the last midpoint and the real lift point.
        mPath.lineTo(mX, mY);
        pathPoints.add(mX);
        pathPoints.add(mY);
        ready = true;
        // Start of the pause that MyTimerTask measures against delayTime.
        time = System.currentTimeMillis();

    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        float x = event.getX();
        float y = event.getY();

        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:

                Message msg = new Message();
                msg.arg1 = 1;
                handler.sendMessage(msg);

                touch_start(x, y);
                invalidate();
                break;
            case MotionEvent.ACTION_MOVE:
                touch_move(x, y);
                invalidate();
                break;
            case MotionEvent.ACTION_UP:
                touch_up();
                invalidate();
                break;
        }
        // Consuming every event keeps MOVE and UP events coming to this view.
        return true;
    }

    /**
     * Runs on the UI thread via post, so it shares mPath, ready and time with the touch handlers
     * without locking.
     */
    class MyTimerTask extends TimerTask {

        int fSize = 0;

        public void run() {
            long dt = System.currentTimeMillis() - time;
            if (ready && dt > delayTime) {
                // Reset on each commit, because a small stroke may have replaced it with SignSize
                // last time.
                fSize = FontSize;
                /**
                 * 得到在mPath画出的矩形，以GraffitiText Path.computeBounds
                 */
                RectF rect = new RectF();
                Matrix matrix = new Matrix();
                mPath.computeBounds(rect, true);

                Path p = new Path();

                /**
                 * 几乎没有范围的笔画当作空格处理
                 */
                if (rect.width() < 3 && rect.height() < 3) {
                    HandWriteText t = new HandWriteText();
                    writeView.addText(t);
                    mPath.reset();
                    postInvalidate();
                    ready = false;
                } else {

                    // Moves the stroke bounds to the origin before scaling.
                    matrix.postTranslate(-rect.left, -rect.top);
                    float rate = rect.height() / rect.width();
                    if (rect.width() < 100
                            && rect.height() < 100) {
                        fSize = SignSize;
                    }

                    // Both branches scale uniformly, so the longer side becomes fSize; a 200 x 100
                    // stroke with fSize 60 gets 0.3 on both axes and becomes 60 x 30.
                    if (rate <= 1f) {
                        matrix.postScale(fSize / rect.width(), (fSize * rate)
                                / rect.height());
                    } else {
                        matrix.postScale(fSize / rect.width() / rate, fSize
                                / rect.height());
                    }

                    mPath.transform(matrix, p);
                    // Bounds are measured again on the scaled copy to centre it.
                    p.computeBounds(rect, true);

                    matrix = new Matrix();

                    // A wide glyph is moved down by half the missing height, so 60 x 30 moves down
                    // 15; SignSize glyphs drop another 35 * scale so small marks sit low in the
                    // row.
                    if (rect.width() >= rect.height()) {
                        float dy = (rect.width() - rect.height()) / 2;
                        matrix.postTranslate(
                                0,
                                (fSize == SignSize ? (int) (35f * getScale())
                                        : 0) + dy);
                    } else {
                        // A tall glyph is moved right by a quarter of the width gap; 30 x 60 moves
                        // 7.5.
                        matrix.postTranslate((rect.height() - rect.width()) / 4,
                                fSize == SignSize ? (int) (35f * getScale())
                                        : 0);
                    }
                    p.transform(matrix);
                    HandWriteText t = new HandWriteText(p, mPaint.getColor());
                    // When the WriteView grid is full, the glyph is dropped but the overlay is
                    // still cleared.
                    if (!writeView.islastItem) {
                        writeView.addText(t);
                    }
                    mPath.reset();
                    postInvalidate();
                    ready = false;
                }
            }
        }
    }

    /**
     * Reads the handwriting scale from the app config; the default is 1.
     */
    private float getScale() {
        return Freepp.getConfig().getFloat("key.handwrite.paint.scale", 1f);
    }
}
