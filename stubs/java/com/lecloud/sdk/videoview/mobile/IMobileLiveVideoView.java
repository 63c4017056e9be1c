/*
 * Stand-in for the LeCloud (letv) live player SDK (com.lecloud.sdk / com.letv.pano, not served
 * here). The device SDK plays a live stream with its native decoder and can record it to a file.
 * There is no decoder here:
 * see MobileLiveVideoView.
 */
package com.lecloud.sdk.videoview.mobile;

import com.lecloud.sdk.videoview.VideoViewListener;

public interface IMobileLiveVideoView {
    void setVideoViewListener(VideoViewListener listener);

    void setDataSource(String url);

    void onStart();

    void onResume();

    void onPause();

    void onDestroy();

    void retry();

    void stopAndRelease();

    void setVolume(float left, float right);

    /** Starts recording the stream to path in the given format; negative when it cannot. */
    int startStreamer(String path, String format);

    void stopStreamer();
}
