/*
 * A live video view that, when built with pano true, adds a full-size BasePanoSurfaceView as a
 * child after the superclass constructor has run. The flag is fixed at construction, and
 * getPanoSurface returns null whenever the flag is false.
 */
package com.elvefen.faces.android.streaming.letv.pano;

import android.content.Context;
import android.view.ViewGroup;

import com.lecloud.sdk.videoview.mobile.MobileLiveVideoView;

/**
 * The live player for panoramic (360-degree) streams: a MobileLiveVideoView that draws into a
 * BasePanoSurfaceView laid over it. With pano false it is the plain live player.
 */
public class PanoMobileVideoView extends MobileLiveVideoView {
    private final boolean mPano;
    /**
     * Null unless the view was built with pano true.
     */
    private BasePanoSurfaceView mPanoSurface;

    public PanoMobileVideoView(Context context, String customerId, boolean pano) {
        super(context, customerId);
        this.mPano = pano;
        if (pano) {
            mPanoSurface = new BasePanoSurfaceView(context);
            // Added after super has set up its own children, so as the last child it sits over
            // them and fills the whole view.
            addView(mPanoSurface, new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        }
    }

    public boolean isPano() {
        return mPano;
    }

    /**
     * Null for a plain live view, so a caller checks isPano or null first.
     */
    public BasePanoSurfaceView getPanoSurface() {
        return mPanoSurface;
    }
}
