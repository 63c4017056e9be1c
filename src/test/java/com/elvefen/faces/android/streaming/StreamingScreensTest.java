package com.elvefen.faces.android.streaming;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;

import android.app.Activity;
import android.content.Intent;

import com.elvefen.faces.android.R;
import com.elvefen.faces.android.start.StartScreens;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StreamingScreensTest {

    @Test
    public void liveStreamScreenOpensFromThePlayerAction() throws Exception {
        // what LePlayerFragment.startMobilePlayActivity sends
        Intent intent = new Intent("com.quarovex.freeppmobile.android.action.play.streaming.ls");
        intent.putExtra("source_id", "dev1");
        intent.putExtra("robot_id", "r1");
        intent.putExtra("group_id", "g1");
        Activity play = StartScreens.open(".streaming.letv.MobilePlayActivity", intent, Duration.ofSeconds(1));
        assertFalse(play.isFinishing());
        assertNotNull(play.findViewById(R.id.videoContainer));
    }

    @Test
    public void youtubeListScreenOpens() throws Exception {
        Activity list = StartScreens.open(".streaming.youtube.youtube.YoutubeListActivity", null, Duration.ofSeconds(1));
        assertFalse(list.isFinishing());
    }
}
