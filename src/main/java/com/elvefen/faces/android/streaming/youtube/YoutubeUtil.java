/*
 * Extracts a video id from a URL's v query parameter; empty input gives an empty string.
 */
package com.elvefen.faces.android.streaming.youtube;

import android.net.Uri;
import android.text.TextUtils;

public class YoutubeUtil {

    public static String extractVideoId(String videoUrl) {
        return !TextUtils.isEmpty(videoUrl) ? Uri.parse(videoUrl).getQueryParameter("v") : "";
    }
}
