/*
 * Stand-in for the LeCloud (letv) live player SDK (com.lecloud.sdk / com.letv.pano, not served
 * here). The device SDK plays a live stream with its native decoder and can record it to a file.
 * There is no decoder here:
 * the view keeps the stream address, volume and play state the app sets, shows
 * nothing, sends no events, and cannot record (startStreamer answers -1).
 */
package com.lecloud.sdk.videoview.mobile;

import android.content.Context;
import android.widget.RelativeLayout;

import com.lecloud.sdk.videoview.VideoViewListener;

public class MobileLiveVideoView extends RelativeLayout implements IMobileLiveVideoView {
    private final String mCustomerId;
    private VideoViewListener mListener;
    private String mDataSource;
    private boolean mPlaying;
    private float mLeftVolume = 1f;
    private float mRightVolume = 1f;

    public MobileLiveVideoView(Context context, String customerId) {
        super(context);
        this.mCustomerId = customerId;
    }

    @Override
    public void setVideoViewListener(VideoViewListener listener) {
        this.mListener = listener;
    }

    @Override
    public void setDataSource(String url) {
        this.mDataSource = url;
    }

    public String getDataSource() {
        return mDataSource;
    }

    public boolean isPlaying() {
        return mPlaying;
    }

    @Override
    public void onStart() {
        mPlaying = mDataSource != null;
    }

    @Override
    public void onResume() {
    }

    @Override
    public void onPause() {
        mPlaying = false;
    }

    @Override
    public void onDestroy() {
        stopAndRelease();
    }

    @Override
    public void retry() {
        mPlaying = false;
    }

    @Override
    public void stopAndRelease() {
        mPlaying = false;
        mDataSource = null;
    }

    @Override
    public void setVolume(float left, float right) {
        this.mLeftVolume = left;
        this.mRightVolume = right;
    }

    @Override
    public int startStreamer(String path, String format) {
        return -1;
    }

    @Override
    public void stopStreamer() {
    }
}
