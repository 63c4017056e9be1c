/*
 * A screen with no layout that opens a broadcast's watch page through an ACTION_VIEW intent and
 * then finishes. The intent goes to whatever app handles the URL built from source_id. source_type
 * is declared but not read, so every id is formatted the same way.
 */
package com.elvefen.faces.android.streaming.youtube.youtube;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;

import com.elvefen.faces.android.streaming.youtube.YoutubeManager;

/**
 * Plays a YouTube broadcast picked in YoutubeListActivity: the extras give source_type (0 for a
 * live broadcast) and source_id (its id). The watch page opens in the YouTube app, or in the
 * browser where that is missing, and this screen closes.
 */
public class YoutubePlayerActivity extends Activity {
    public static final String EXTRA_SOURCE_TYPE = "source_type";
    public static final String EXTRA_SOURCE_ID = "source_id";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle extras = getIntent().getExtras();
        // A missing bundle or id skips opening anything, and the screen just closes.
        String sourceId = extras == null ? null : extras.getString(EXTRA_SOURCE_ID);
        if (!TextUtils.isEmpty(sourceId)) {
            // The id is inserted into YoutubeManager.YOUTUBE_LIVE_URL_FORMAT with String.format.
            Uri watch = Uri.parse(String.format(YoutubeManager.YOUTUBE_LIVE_URL_FORMAT, sourceId));
            try {
                // The system picks the handler for the URL, which is why the same intent works
                // with either the app or a browser.
                startActivity(new Intent(Intent.ACTION_VIEW, watch));
            } catch (ActivityNotFoundException e) {
                // nothing on the device can show the page
            }
        }
        // Called on every path, including when no page was opened, so this screen never stays on
        // the back stack.
        finish();
    }
}
