/*
 * Builds MomentVideoPlayerActivity directly with a fixed video path and checks the result it
 * leaves when it closes. The can.cut extra decides the case. True shows a delete button that
 * finishes the screen with RESULT_OK. False hides that button, and leaving by back gives
 * RESULT_CANCELED.
 */
package com.elvefen.faces.android.ui.moments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.view.View;

import com.elvefen.faces.android.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;

@RunWith(RobolectricTestRunner.class)
public class MomentVideoPlayerActivityTest {

    private static Intent playerIntent(boolean canCut) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), MomentVideoPlayerActivity.class);
        intent.putExtra("video_filePath", "/sdcard/moments/video.mp4");
        // The only extra that differs between the two tests.
        intent.putExtra("can.cut", canCut);
        return intent;
    }

    @Test
    public void removingTheVideoOfTheMomentBeingWrittenAnswersOk() {
        Activity player = Robolectric.buildActivity(MomentVideoPlayerActivity.class, playerIntent(true)).setup().get();
        player.findViewById(R.id.btn_video_delete).performClick();
        assertTrue(player.isFinishing());
        // RESULT_OK is how the player reports the video was removed.
        assertEquals(Activity.RESULT_OK, Shadows.shadowOf(player).getResultCode());
    }

    @Test
    public void aChatVideoCannotBeRemovedFromThePlayer() {
        Activity player = Robolectric.buildActivity(MomentVideoPlayerActivity.class, playerIntent(false)).setup().get();
        assertEquals(View.GONE, player.findViewById(R.id.btn_video_delete).getVisibility());
        player.findViewById(R.id.btn_video_back).performClick();
        // Leaving without deleting sets RESULT_CANCELED.
        assertEquals(Activity.RESULT_CANCELED, Shadows.shadowOf(player).getResultCode());
    }
}
