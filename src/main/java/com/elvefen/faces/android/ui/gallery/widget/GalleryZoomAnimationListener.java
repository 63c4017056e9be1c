package com.elvefen.faces.android.ui.gallery.widget;

/**
 * 相册缩放动画监听器
 */
public interface GalleryZoomAnimationListener {
    /**
     * 缩放比例变化
     * @param scale
     * @param x
     * @param y
     */
    void onZoom(float scale, float x, float y);

    /**
     * Called once the animation has finished.
     */
    void onComplete();
}
