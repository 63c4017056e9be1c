/*
 * Takes over an ImageView's touches and draws its picture through a combined matrix. mBaseMatrix
 * fits and centres the drawable in the view, and mSuppMatrix holds the user's zoom and pan.
 * mDrawMatrix is their product and is set on the view. The scale and gesture detectors change
 * mSuppMatrix through zoomTo and setTranslate, which reapply the combined matrix. The base is
 * rebuilt when the view changes size, so the fit follows layout while the user's zoom is kept.
 */
package com.elvefen.faces.android.ui.gallery.widget;

import android.graphics.Matrix;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.widget.ImageView;

/**
 * Zoom and pan for an ImageView: the picture is fitted and centred, then pinch zooms between the
 * min and max scale, a double tap steps min, mid, max and back, and a drag pans. Taps and long
 * presses go to the ImageCilckiblle listener (GalleryPhotoView.TAP / LONG_PRESS). A video
 * thumbnail (setIsVideo) does not zoom or pan.
 */
public class GalleryPhotoViewAttacher implements View.OnTouchListener {

    public interface ImageCilckiblle {
        void getImageCilck(int what);
    }

    private final ImageView mImageView;
    /**
     * Stays identity until a drawable and a laid-out size are both present; getDrawMatrix treats
     * identity as not yet fitted.
     */
    private final Matrix mBaseMatrix = new Matrix();
    /**
     * Starts as identity, so getScale is 1 for the fitted picture.
     */
    private final Matrix mSuppMatrix = new Matrix();
    private final Matrix mDrawMatrix = new Matrix();
    /**
     * Scratch array reused by getScale, so no array is allocated per call.
     */
    private final float[] mValues = new float[9];

    private float mMinScale = 1.0f;
    private float mMidScale = 1.75f;
    private float mMaxScale = 3.0f;

    private boolean mIsVideo = false;

    private ImageCilckiblle mListener;

    private final GestureDetector mGestureDetector;
    private final ScaleGestureDetector mScaleDetector;

    public GalleryPhotoViewAttacher(ImageView imageView) {
        mImageView = imageView;
        // The MATRIX scale type is needed for setImageMatrix to take effect.
        mImageView.setScaleType(ImageView.ScaleType.MATRIX);
        // Replaces any touch listener the view had; cleanup removes this one again.
        mImageView.setOnTouchListener(this);
        mGestureDetector = new GestureDetector(imageView.getContext(), new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onDown(MotionEvent e) {
                return true;
            }

            @Override
            public boolean onSingleTapConfirmed(MotionEvent e) {
                notifyClick(GalleryPhotoView.TAP);
                return true;
            }

            @Override
            public void onLongPress(MotionEvent e) {
                notifyClick(GalleryPhotoView.LONG_PRESS);
            }

            @Override
            public boolean onDoubleTap(MotionEvent e) {
                if (mIsVideo) {
                    return false;
                }
                // Steps by the current scale: 1.0 goes to 1.75, 1.75 to 3.0, and 3.0 back to 1.0.
                // A pinched 2.2 goes to 3.0.
                float scale = getScale();
                if (scale < mMidScale) {
                    zoomTo(mMidScale, e.getX(), e.getY());
                } else if (scale < mMaxScale) {
                    zoomTo(mMaxScale, e.getX(), e.getY());
                } else {
                    zoomTo(mMinScale, e.getX(), e.getY());
                }
                return true;
            }

            @Override
            public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
                if (mIsVideo) {
                    return false;
                }
                // GestureDetector gives the distance as previous minus current position, so it is
                // negated to move the picture with the finger.
                setTranslate(-distanceX, -distanceY);
                return true;
            }
        });
        mScaleDetector = new ScaleGestureDetector(imageView.getContext(),
                new ScaleGestureDetector.SimpleOnScaleGestureListener() {
                    @Override
                    public boolean onScale(ScaleGestureDetector detector) {
                        if (mIsVideo) {
                            return false;
                        }
                        // The result is clamped to the scale range: at 2.8 with a factor of 1.2,
                        // the target 3.36 becomes 3.0.
                        float target = Math.max(mMinScale, Math.min(mMaxScale, getScale() * detector.getScaleFactor()));
                        zoomTo(target, detector.getFocusX(), detector.getFocusY());
                        return true;
                    }
                });
        // the picture is often set before the view is laid out: fit it again once the view has its size
        mImageView.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
            @Override
            public void onLayoutChange(View v, int left, int top, int right, int bottom,
                                       int oldLeft, int oldTop, int oldRight, int oldBottom) {
                // Only size changes refit; a move at the same size keeps the matrix.
                if (right - left != oldRight - oldLeft || bottom - top != oldBottom - oldTop) {
                    updateBaseMatrix();
                }
            }
        });
        // Fits at once when the view already has a size and a drawable. Otherwise it does nothing
        // and waits for layout or getDrawMatrix.
        updateBaseMatrix();
    }

    /** Sets the listener for taps and long presses. */
    public void getImageCilckiblle(ImageCilckiblle listener) {
        mListener = listener;
    }

    private void notifyClick(int what) {
        if (mListener != null) {
            mListener.getImageCilck(what);
        }
    }

    public void setIsVideo(boolean isVideo) {
        mIsVideo = isVideo;
    }

    public float getMinScale() {
        return mMinScale;
    }

    public void setMinScale(float minScale) {
        mMinScale = minScale;
    }

    public void setMidScale(float midScale) {
        mMidScale = midScale;
    }

    public void setMaxScale(float maxScale) {
        mMaxScale = maxScale;
    }

    /** The zoom over the fitted picture (1 = fitted). */
    public float getScale() {
        mSuppMatrix.getValues(mValues);
        // Only the X scale is read, since zoomTo always scales X and Y alike.
        return mValues[Matrix.MSCALE_X];
    }

    /** Zooms to the given scale of the fitted picture, keeping the focal point in place. */
    public void zoomTo(float scale, float focalX, float focalY) {
        // Example: at 1.75, zoomTo(3.0) post-scales by about 1.714 around the focal point, which
        // stays where it was on screen.
        float factor = scale / getScale();
        mSuppMatrix.postScale(factor, factor, focalX, focalY);
        applyMatrix();
    }

    /** Moves the picture by dx, dy view pixels. */
    public void setTranslate(float dx, float dy) {
        mSuppMatrix.postTranslate(dx, dy);
        applyMatrix();
    }

    /** Where the picture is drawn in the view, or null when it has none. */
    public RectF getDisplayRect() {
        Drawable d = mImageView.getDrawable();
        if (d == null) {
            return null;
        }
        // The drawable's intrinsic bounds, mapped through the combined matrix into view
        // coordinates.
        RectF rect = new RectF(0, 0, d.getIntrinsicWidth(), d.getIntrinsicHeight());
        getDrawMatrix().mapRect(rect);
        return rect;
    }

    /** Gives the view back its own touch handling. */
    public void cleanup() {
        // Clears the touch listener and the click listener.
        mImageView.setOnTouchListener(null);
        mListener = null;
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        // The scale detector sees every event. While a pinch runs, the gesture detector is
        // skipped, so the pinch does not also pan or count as a tap.
        mScaleDetector.onTouchEvent(event);
        if (mScaleDetector.isInProgress()) {
            return true;
        }
        return mGestureDetector.onTouchEvent(event);
    }

    private Matrix getDrawMatrix() {
        // Retries the fit if it failed earlier for lack of a drawable or a size.
        if (mBaseMatrix.isIdentity()) {
            updateBaseMatrix();
        }
        mDrawMatrix.set(mBaseMatrix);
        mDrawMatrix.postConcat(mSuppMatrix);
        return mDrawMatrix;
    }

    private void applyMatrix() {
        mImageView.setImageMatrix(getDrawMatrix());
    }

    /** Fits the picture into the view and centres it. */
    private void updateBaseMatrix() {
        Drawable d = mImageView.getDrawable();
        // Padding is subtracted so the picture fits inside the content area.
        int viewWidth = mImageView.getWidth() - mImageView.getPaddingLeft() - mImageView.getPaddingRight();
        int viewHeight = mImageView.getHeight() - mImageView.getPaddingTop() - mImageView.getPaddingBottom();
        if (d == null || viewWidth <= 0 || viewHeight <= 0) {
            return;
        }
        RectF source = new RectF(0, 0, d.getIntrinsicWidth(), d.getIntrinsicHeight());
        RectF target = new RectF(0, 0, viewWidth, viewHeight);
        // Example: a 1000x500 picture in a 500x800 area scales by 0.5 to 500x250 and moves down by
        // (800-250)/2 = 275.
        mBaseMatrix.setRectToRect(source, target, Matrix.ScaleToFit.CENTER);
        mDrawMatrix.set(mBaseMatrix);
        // The user's zoom and pan are kept on top of the new fit.
        mDrawMatrix.postConcat(mSuppMatrix);
        mImageView.setImageMatrix(mDrawMatrix);
    }
}
