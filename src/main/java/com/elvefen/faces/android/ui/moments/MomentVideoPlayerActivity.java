/*
 * Reads the path extras from the launching intent, sets the video on a JCVideoPlayerStandard in
 * its normal, non-full-screen layout and loads the first-frame file into the player's thumbnail.
 * The back button only finishes, and the delete button exists only when "can.cut" is true. Pausing
 * the screen releases every video of the player library, and the back key goes to the player
 * first.
 */
package com.elvefen.faces.android.ui.moments;

import android.app.Activity;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;

import com.elvefen.faces.android.R;

import java.io.File;

import fm.jiecao.jcvideoplayer_lib.JCVideoPlayer;
import fm.jiecao.jcvideoplayer_lib.JCVideoPlayerStandard;

/**
 * Plays one video (a moment's or a chat message's) from "video_filePath", with
 * "videoFirstFramePhoto" as its picture until it plays. With "can.cut" the screen also offers to
 * remove the video from the moment being written: it then returns RESULT_OK.
 */
public class MomentVideoPlayerActivity extends Activity {

    private JCVideoPlayerStandard m_player;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.moment_video_player_activity);

        String videoPath = getIntent().getStringExtra("video_filePath");
        String firstFramePhoto = getIntent().getStringExtra("videoFirstFramePhoto");

        m_player = (JCVideoPlayerStandard) findViewById(R.id.jc_video_player);
        if (!TextUtils.isEmpty(videoPath)) {
            // Without a path the player is never set up and has nothing to play.
            m_player.setUp(videoPath, JCVideoPlayer.SCREEN_LAYOUT_NORMAL, "");
        }
        if (!TextUtils.isEmpty(firstFramePhoto)) {
            // The extra is a local file path, turned into a file URI for the thumbnail.
            m_player.thumbImageView.setImageURI(Uri.fromFile(new File(firstFramePhoto)));
        }

        findViewById(R.id.btn_video_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        View deleteButton = findViewById(R.id.btn_video_delete);
        if (getIntent().getBooleanExtra("can.cut", false)) {
            deleteButton.setVisibility(View.VISIBLE);
            deleteButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    setResult(RESULT_OK);
                    finish();
                }
            });
        } else {
            // Without the extra the activity finishes with the default result, RESULT_CANCELED.
            deleteButton.setVisibility(View.GONE);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        JCVideoPlayer.releaseAllVideos();
    }

    @Override
    public void onBackPressed() {
        // backPress returns true when the player used the key itself, e.g. to leave full screen;
        // only otherwise does the screen close.
        if (JCVideoPlayer.backPress()) {
            return;
        }
        super.onBackPressed();
    }
}
