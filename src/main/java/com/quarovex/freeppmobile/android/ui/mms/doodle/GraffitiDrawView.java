/*
 * Implements finger drawing on an off-screen RGB_565 bitmap, with an optional centred background
 * picture. While the finger moves, the stroke in progress lives in mPath and onDraw paints it over
 * the buffer. On release the stroke is drawn into the buffer and recorded in savePath together
 * with a copy of the paint taken at touch-down. Undo, resize and background changes all rebuild
 * the buffer from white, then the background, then the replayed strokes. State changes are
 * reported as integer codes through the bound Handler, so bindUiHandler has to be called before
 * any touch, clear, undo or background change.
 */
package com.quarovex.freeppmobile.android.ui.mms.doodle;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PaintFlagsDrawFilter;
import android.graphics.Path;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.quarovex.freeppmobile.android.utility.ImageUtil;
import com.quarovex.freeppmobile.android.utility.Print;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class GraffitiDrawView extends View {
    private String TAG = this.getClass().getSimpleName();
    /**
     * Opaque white in ARGB; the buffer is erased to this value whenever it is rebuilt.
     */
    public static final int DEFAULT_BACKGROUND_COLOR = 0xFFffffff;

    private int screen_width = 0;
    private int screen_height = 0;
    public boolean isExecute = false;
    private Bitmap mBitmap;
    private Canvas mCanvas;
    private Bitmap mBackgroundPic;
    /**
     * The stroke in progress. It is set to null once the stroke is committed and replaced with a
     * new Path on the next touch-down.
     */
    private Path mPath = new Path();
    private Paint mPaint;
    /**
     * Committed strokes in drawing order; the last entry is the one undo removes.
     */
    private List<GraffitiDrawPath> savePath;
    private GraffitiDrawPath currentPath;
    /**
     * Remembered so that onSizeChanged can reload and rescale the background at the new size.
     */
    private String picPathFromActivity;
    private float mX, mY;
    /**
     * Minimum movement in pixels along either axis before a move extends the stroke.
     */
    private static final float TOUCH_TOLERANCE = 4;
    Handler handler;

    public GraffitiDrawView(Context c, AttributeSet attrs) {
        super(c, attrs);
        initPaint();
        isExecute = false;
        ImageUtil.safeReleaseBitmap(mBackgroundPic);
        mBackgroundPic = null;
    }

    private void initPaint() {
        mPaint = new Paint();
        mPaint.setAntiAlias(true);
        mPaint.setDither(true);
        mPaint.setStyle(Paint.Style.STROKE);
        mPaint.setStrokeJoin(Paint.Join.ROUND);
        mPaint.setStrokeCap(Paint.Cap.ROUND);
        savePath = new ArrayList<GraffitiDrawPath>();
    }

    public Bitmap getBitmap() {
        return mBitmap;
    }

    /**
     * Drops both the background and all strokes, leaving a white buffer. This needs mBitmap to
     * exist already.
     */
    public void clear() {
        ImageUtil.safeReleaseBitmap(mBackgroundPic);
        mBackgroundPic = null;
        savePath.clear();
        mBitmap.eraseColor(DEFAULT_BACKGROUND_COLOR);
        sendHandlerMessage(2);
        invalidate();
    }

    /**
     * Does nothing while a canvas exists; onSizeChanged clears mCanvas first to force a rebuild at
     * the new size.
     */
    private void initCanvas() {
        if (mCanvas != null) {
            Print.i(TAG, "initCanvas was called.");
            return;
        }

        // If the first attempt throws and the size is above zero, setCanvas is tried once more; an
        // exception from that second try propagates to the caller.
        try {
            setCanvas();
        } catch (Exception e) {
            Print.e(TAG, "init canvas", e);
        } finally {
            if (mCanvas == null && screen_width > 0 && screen_height > 0) {
                setCanvas();
            }
        }
    }

    /**
     * Uses the current view size, so the width and height must be set first. RGB_565 has no alpha,
     * so the buffer is explicitly filled with white. The draw filter adds anti-aliasing and bitmap
     * filtering to everything drawn into this canvas.
     */
    private void setCanvas() {
        mBitmap = Bitmap.createBitmap(screen_width, screen_height,
                Bitmap.Config.RGB_565);
        mBitmap.eraseColor(DEFAULT_BACKGROUND_COLOR);

        mCanvas = new Canvas(mBitmap);
        mCanvas.setDrawFilter(new PaintFlagsDrawFilter(0,
                Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG));
    }

    /**
     * An empty path or a missing file leaves the current background untouched. Otherwise the path
     * is remembered, and the picture is decoded scaled to the current view size.
     */
    public void setBackGroud(String picPath) {
        if (TextUtils.isEmpty(picPath)) {
            Print.d(TAG, "picPath is null");
            return;
        }
        File file = new File(picPath);
        if (file == null || !file.exists()) {
            Print.d(TAG, picPath + " not exists.");
            return;
        }
        this.picPathFromActivity = picPath;
        Bitmap pic = ImageUtil.resizeBitmap(picPath, screen_width, screen_height);
        setOrInitBg(pic);
    }

    /**
     * A null picture keeps the old background. Otherwise the buffer is rebuilt as white, then the
     * new picture, then every saved stroke.
     */
    private void setOrInitBg(Bitmap pic) {
        if (pic == null) {
            Print.w(TAG, "setOrInitBg pic is null!!!!");
            return;
        }
        ImageUtil.safeReleaseBitmap(mBackgroundPic);
        mBackgroundPic = pic;
        mBitmap.eraseColor(DEFAULT_BACKGROUND_COLOR);
        // Centres the picture and clamps it at 0 when it is larger than the view. For example, a
        // 480-wide view with a 320-wide picture gives (480 - 320) / 2 = 80; a 600-wide picture
        // gives 0.
        mCanvas.drawBitmap(pic, (screen_width - pic.getWidth() <= 0 ? 0 : screen_width - pic.getWidth()) / 2,
                (screen_height - pic.getHeight() <= 0 ? 0 : screen_height - pic.getHeight()) / 2, null);
        // Replaying the strokes keeps the existing drawing on top of the new background. Code 5 is
        // sent only when strokes exist, while code 4 is always sent.
        if (!savePath.isEmpty()) {
            for (GraffitiDrawPath graffitiDrawPath : savePath) {
                mCanvas.drawPath(graffitiDrawPath.path, graffitiDrawPath.paint);
            }
            sendHandlerMessage(5);
        }
        mCanvas.save(Canvas.ALL_SAVE_FLAG);// save drawing
        // status
        mCanvas.restore();// restore mCanvas
        sendHandlerMessage(4);
        invalidate();
    }

    public void setPaintWidth(int width) {
        mPaint.setStrokeWidth(width);
    }

    public void setPaintColor(int color) {
        mPaint.setColor(color);
    }

    /**
     * Undo works by repainting from scratch: white, then the background if it is still usable,
     * then every stroke except the last. With no strokes it only repaints.
     */
    public void delete() {
        if (!mBitmap.isRecycled()) {
            mBitmap.eraseColor(DEFAULT_BACKGROUND_COLOR);
        }
        if (mBackgroundPic != null && !mBackgroundPic.isRecycled()) {
            mCanvas.drawBitmap(mBackgroundPic, (screen_width - mBackgroundPic.getWidth() <= 0 ? 0 : screen_width - mBackgroundPic.getWidth()) / 2,
                    (screen_height - mBackgroundPic.getHeight() <= 0 ? 0 : screen_height - mBackgroundPic.getHeight()) / 2, null);
        }
        if (!savePath.isEmpty()) {
            savePath.remove(savePath.size() - 1);
            for (GraffitiDrawPath undoGraffitiDrawPath : savePath) {
                mCanvas.drawPath(undoGraffitiDrawPath.path, undoGraffitiDrawPath.paint);
            }
        }
        // Code 2 is sent when nothing at all remains and code 3 when only the background remains;
        // no code is sent while strokes are left.
        if (savePath.isEmpty() && mBackgroundPic == null) {
            sendHandlerMessage(2);
        } else if (savePath.isEmpty()) {
            sendHandlerMessage(3);
        }
        invalidate();
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        Print.w(TAG, "onSizeChanged");
        // The size must be stored before initCanvas, because setCanvas allocates the bitmap at
        // these dimensions.
        screen_width = w;
        screen_height = h;

        // The buffer is rebuilt at the new size and the saved strokes are replayed into it.
        mCanvas = null;
        initCanvas();
        for (GraffitiDrawPath data : savePath) {
            mCanvas.drawPath(data.path, data.paint);
        }
        // Reloading the background rescales it to the new size and replays the strokes above it
        // once more.
        if (picPathFromActivity != null) {
            this.setBackGroud(picPathFromActivity);
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // Creates the buffer lazily if onSizeChanged has not done so yet. The buffer is drawn
        // first and the live stroke on top of it.
        if (mBitmap == null) {
            initCanvas();
        }
        if (mBitmap != null && !mBitmap.isRecycled()) {
            canvas.drawBitmap(mBitmap, 0, 0, mPaint);
        }
        if (mPath != null) {
            canvas.drawPath(mPath, mPaint);
        }
    }

    private void touch_start(float x, float y) {
        mPath.moveTo(x, y);
        mX = x;
        mY = y;
    }

    /**
     * Each accepted point adds a quadratic segment to the midpoint, using the previous point as
     * the control point. For example, going from (0,0) to (10,0) curves to (5,0), while a move of
     * (3,3) stays below the tolerance and is ignored.
     */
    private void touch_move(float x, float y) {
        float dx = Math.abs(x - mX);
        float dy = Math.abs(y - mY);
        if (dx >= TOUCH_TOLERANCE || dy >= TOUCH_TOLERANCE) {
            mPath.quadTo(mX, mY, (x + mX) / 2, (y + mY) / 2);
            mX = x;
            mY = y;
        }
    }

    /**
     * Finishes the stroke at the last accepted point. It is committed and recorded only when a
     * canvas exists. mPath is nulled so onDraw does not paint the stroke twice.
     */
    private void touch_up() {
        mPath.lineTo(mX, mY);
        // draw on canvas
        if (mCanvas != null) {
            mCanvas.drawPath(mPath, mPaint);
            savePath.add(currentPath);
            mPath = null;
        }
    }

    /**
     * Returning true consumes every event, so the view keeps receiving moves and the release after
     * a touch-down. Actions other than down, move and up are ignored.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        float x = event.getX();
        float y = event.getY();
        switch (event.getAction()) {
        case MotionEvent.ACTION_DOWN:
            // The recorded entry shares the same Path object that the gesture extends. It takes a
            // snapshot of the paint, so later width or colour changes do not alter strokes that
            // are already recorded.
            currentPath = new GraffitiDrawPath();
            mPath = new Path();
            currentPath.path = mPath;
            Paint paintTemp = new Paint(mPaint);
            currentPath.paint = paintTemp;
            touch_start(x, y);
            sendHandlerMessage(1);
            sendHandlerMessage(6);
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
        return true;
    }

    /**
     * Only stores the path; the picture is loaded on the next onSizeChanged.
     */
    public void setPicPathFromActivity(String imagePath) {
        this.picPathFromActivity = imagePath;
    }

    /**
     * Passes both bitmaps to ImageUtil.safeReleaseBitmap but keeps the references; onDraw skips
     * the buffer if it has been recycled.
     */
    public void releaseMemory() {
        ImageUtil.safeReleaseBitmap(mBackgroundPic);
        ImageUtil.safeReleaseBitmap(mBitmap);
        if (mPath != null) {
            mPath.reset();
        }
        if (savePath != null) {
            savePath.clear();
        }
    }

    /**
     * Returns the live paint, so changes made through it apply to the next stroke.
     */
    public Paint getPaint() {
        return mPaint;
    }

    public void bindUiHandler(Handler handler) {
        this.handler = handler;
    }

    /**
     * Only arg1 is filled in; the handler receives the code and no other data.
     */
    public void sendHandlerMessage(int msgArg) {
        Message msg = new Message();
        msg.arg1 = msgArg;
        handler.sendMessage(msg);
    }
}
