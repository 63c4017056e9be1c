/*
 * Stand-in for the LeCloud (letv) live player SDK (com.lecloud.sdk / com.letv.pano, not served
 * here). The device SDK plays a live stream with its native decoder and can record it to a file.
 * There is no decoder here:
 * the view keeps the stream address, volume and play state the app sets, shows
 * nothing, and cannot record (startStreamer answers -1). Its one event is the player's
 * "prepared" (208), sent from the main thread once a stream address is set, as the device
 * player sends it when the stream is ready to play.
 */
package com.lecloud.sdk.videoview.mobile;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.widget.RelativeLayout;

import com.lecloud.sdk.videoview.VideoViewListener;

public class MobileLiveVideoView extends RelativeLayout implements IMobileLiveVideoView {
    private static final int PREPARED = 208;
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
    public void setDataSource(final String url) {
        this.mDataSource = url;
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (mListener != null && url != null && url.equals(mDataSource)) {
                    mListener.onStateResult(PREPARED, new Bundle());
                }
            }
        });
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
        // Here retry only marks playback stopped; nothing reconnects and no new prepared event is
        // sent, whereas the device player reloads the stream.
        mPlaying = false;
    }

    @Override
    public void stopAndRelease() {
        mPlaying = false;
        mDataSource = null;
    }

    @Override
    public void setVolume(float left, float right) {
        // The volumes are only stored and never applied, since nothing plays here, unlike the
        // device player, which sets its output volume.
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
