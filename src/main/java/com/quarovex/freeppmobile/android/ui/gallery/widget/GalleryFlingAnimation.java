/*
 * Turns a starting velocity into decaying per-update offsets sent to a listener; callers set the
 * velocities, then call update with elapsed milliseconds until it returns false.
 */
package com.quarovex.freeppmobile.android.ui.gallery.widget;

/**
 * An animation to simulate a 'fling' in the GestureImageView
 */
public class GalleryFlingAnimation implements GalleryAnimation {
    private float factor = 0.95f;
    private float threshold = 10f;
    private float velocityX;
    private float velocityY;
    private GalleryFlingAnimationListener listener;

    @Override
    public boolean update(GalleryGestureImageView galleryGestureImageView, long interval) {
        // Velocity is per second: 1000 at a 16 ms interval gives an offset of 16, after which the
        // velocity drops to 950.
        float offsetX = velocityX * (interval / (float)1000);
        float offsetY = velocityY * (interval / (float)1000);
        velocityX *= factor;
        velocityY *= factor;
        // Stops once both axes drop to 10 or below.
        boolean applyNext = Math.abs(velocityX) > threshold || Math.abs(velocityY) > threshold;
        // Without a listener the velocity still decays and the return value is unchanged, but
        // nothing moves.
        if( listener != null ) {
            listener.onMove(offsetX, offsetY);
            if( !applyNext ) {
                listener.onComplete();
            }
        }
        return applyNext;
    }

    public void setVelocityX(float velocityX) {
        this.velocityX = velocityX;
    }

    public void setVelocityY(float velocityY) {
        this.velocityY = velocityY;
    }

    public void setFactor(float factor) {
        this.factor = factor;
    }

    public void setListener(GalleryFlingAnimationListener listener) {
        this.listener = listener;
    }
}
