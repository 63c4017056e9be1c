/*
 * Stand-in for the LeCloud (letv) live player SDK (com.lecloud.sdk / com.letv.pano, not served
 * here). The device SDK plays a live stream with its native decoder and can record it to a file.
 * There is no decoder here:
 * see MobileLiveVideoView.
 */
package com.lecloud.sdk.videoview;

import android.os.Bundle;

import java.util.LinkedHashMap;

/** Hears the player's state events (event code, details) and picks a rate from its list. */
public interface VideoViewListener {
    void onStateResult(int event, Bundle bundle);

    String onGetVideoRateList(LinkedHashMap<String, String> rates);
}
