/*
 * Keeps the crop frame in bitmap pixels and reaches the screen only through the ImageView's
 * matrix: onTouchEvent divides finger moves by imageScale before moveFrame clamps them, and onDraw
 * maps the frame back to dim its surround. Setting a bitmap, changing the mode and rotating all
 * end in resetFrame, so the frame always fits the current bitmap.
 */
package com.elvefen.faces.android.ui.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.ImageView;

/**
 * ImageView with a crop frame of a fixed aspect ratio over the picture. The frame starts as the
 * largest one that fits, centred; a drag moves it inside the picture. getRectCroppedBitmap cuts
 * the framed part out of the (rotated) bitmap at full resolution.
 */
public class CropImageView extends ImageView {

    public enum CropMode {
        RATIO_16_9(16, 9);

        final int ratioX;
        final int ratioY;

        CropMode(int ratioX, int ratioY) {
            this.ratioX = ratioX;
            this.ratioY = ratioY;
        }
    }

    public enum RotateDegrees {
        ROTATE_90D(90), ROTATE_M90D(-90);

        final int degrees;

        RotateDegrees(int degrees) {
            this.degrees = degrees;
        }
    }

    private Bitmap mBitmap;

    private CropMode mCropMode = CropMode.RATIO_16_9;

    /** The crop frame in bitmap pixels. */
    private final RectF mFrame = new RectF();

    private final Paint mOverlayPaint = new Paint();

    private final Paint mFramePaint = new Paint();

    private float mLastX;
    private float mLastY;

    public CropImageView(Context context) {
        this(context, null);
    }

    public CropImageView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public CropImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        // FIT_CENTER keeps the image matrix a uniform scale plus a translation, which imageScale
        // and onDraw rely on.
        setScaleType(ScaleType.FIT_CENTER);
        mOverlayPaint.setColor(0xAA000000);
        mFramePaint.setColor(Color.WHITE);
        mFramePaint.setStyle(Paint.Style.STROKE);
        mFramePaint.setStrokeWidth(3);
    }

    @Override
    public void setImageBitmap(Bitmap bm) {
        mBitmap = bm;
        super.setImageBitmap(bm);
        resetFrame();
    }

    public void setCropMode(CropMode mode) {
        mCropMode = mode;
        resetFrame();
    }

    /** Turns the picture by the given degrees (positive is clockwise); the frame starts again. */
    public void rotateImage(RotateDegrees degrees) {
        if (mBitmap == null) {
            return;
        }
        Matrix matrix = new Matrix();
        matrix.postRotate(degrees.degrees);
        // The rotated copy, with width and height swapped, replaces mBitmap through
        // setImageBitmap, which also rebuilds the frame.
        setImageBitmap(Bitmap.createBitmap(mBitmap, 0, 0, mBitmap.getWidth(), mBitmap.getHeight(), matrix, true));
    }

    /** The framed part of the picture, or null when there is no picture. */
    public Bitmap getRectCroppedBitmap() {
        if (mBitmap == null) {
            return null;
        }
        int left = Math.round(mFrame.left);
        int top = Math.round(mFrame.top);
        // Left and width are rounded separately, so together they may pass the edge: top 0.5 and
        // height 899.5 in a 900-pixel bitmap give 1 and 900, and the height is trimmed here to
        // 899.
        int width = Math.min(Math.round(mFrame.width()), mBitmap.getWidth() - left);
        int height = Math.min(Math.round(mFrame.height()), mBitmap.getHeight() - top);
        return Bitmap.createBitmap(mBitmap, left, top, width, height);
    }

    private void resetFrame() {
        if (mBitmap == null) {
            mFrame.setEmpty();
            return;
        }
        float bw = mBitmap.getWidth();
        float bh = mBitmap.getHeight();
        float w = bw;
        // Full width comes first; if the derived height is too tall, full height is used instead.
        // For 16:9, a 1000×800 bitmap gets 1000×562.5 at top 118.75, and a 2000×900 bitmap gets
        // 1600×900 at left 200.
        float h = bw * mCropMode.ratioY / mCropMode.ratioX;
        if (h > bh) {
            h = bh;
            w = bh * mCropMode.ratioX / mCropMode.ratioY;
        }
        float left = (bw - w) / 2;
        float top = (bh - h) / 2;
        mFrame.set(left, top, left + w, top + h);
        invalidate();
    }

    /** Moves the frame by a distance in bitmap pixels, keeping it inside the picture. */
    void moveFrame(float dx, float dy) {
        if (mBitmap == null) {
            return;
        }
        // Each step is clamped to the room that is left: with left 100 and right 1100 in a
        // 1200-wide bitmap, dx 300 becomes 100 and dx -300 becomes -100.
        dx = Math.max(-mFrame.left, Math.min(dx, mBitmap.getWidth() - mFrame.right));
        dy = Math.max(-mFrame.top, Math.min(dy, mBitmap.getHeight() - mFrame.bottom));
        mFrame.offset(dx, dy);
        invalidate();
    }

    private float imageScale() {
        float[] values = new float[9];
        getImageMatrix().getValues(values);
        // A non-positive scale falls back to 1, so onTouchEvent never divides by zero.
        return values[Matrix.MSCALE_X] > 0 ? values[Matrix.MSCALE_X] : 1f;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                mLastX = event.getX();
                mLastY = event.getY();
                return true;
            case MotionEvent.ACTION_MOVE:
                float scale = imageScale();
                // View pixels become bitmap pixels: at scale 0.25 a 50-pixel drag moves the frame
                // 200 pixels. The last point is then updated, so each move adds only its own step.
                moveFrame((event.getX() - mLastX) / scale, (event.getY() - mLastY) / scale);
                mLastX = event.getX();
                mLastY = event.getY();
                return true;
            default:
                return super.onTouchEvent(event);
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (mBitmap == null || mFrame.isEmpty()) {
            return;
        }
        RectF shown = new RectF();
        getImageMatrix().mapRect(shown, mFrame);
        // The image matrix is relative to the content area, hence the padding offset.
        shown.offset(getPaddingLeft(), getPaddingTop());
        // Four bands cover everything outside the frame without overlapping, and then the frame's
        // outline is drawn on top.
        canvas.drawRect(0, 0, getWidth(), shown.top, mOverlayPaint);
        canvas.drawRect(0, shown.bottom, getWidth(), getHeight(), mOverlayPaint);
        canvas.drawRect(0, shown.top, shown.left, shown.bottom, mOverlayPaint);
        canvas.drawRect(shown.right, shown.top, getWidth(), shown.bottom, mOverlayPaint);
        canvas.drawRect(shown, mFramePaint);
    }
}
