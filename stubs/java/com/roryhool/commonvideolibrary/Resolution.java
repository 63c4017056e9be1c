/*
 * Stand-in for roryhool's commonvideolibrary (not served here); see MediaHelper.
 */
package com.roryhool.commonvideolibrary;

/** A video size in pixels. */
public class Resolution {
    private final int mWidth;
    private final int mHeight;

    public Resolution(int width, int height) {
        this.mWidth = width;
        this.mHeight = height;
    }

    public int getWidth() {
        return mWidth;
    }

    public int getHeight() {
        return mHeight;
    }

    /** The same size turned by 90 degrees. */
    public Resolution rotate() {
        return new Resolution(mHeight, mWidth);
    }
}
