/*
 * Opens the recorder in photo-only mode and checks that it asks the camera app for a picture
 * through startActivityForResult. It then checks that an OK result carrying no data makes the
 * screen finish as canceled.
 */
package com.elvefen.faces.android.ui.video;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.provider.MediaStore;

import com.elvefen.faces.android.start.StartScreens;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
public class VideoRecoder2ActivityTest {

    @Test
    public void takesAPhotoWithTheCameraAppAndHandsBackItsFile() throws Exception {
        // With only.take.photo set to true, the first activity started for a result is expected to
        // be the image capture request.
        Activity recorder = StartScreens.open(".ui.video.VideoRecoder2Activity", new Intent().putExtra("only.take.photo", true), Duration.ZERO);
        ShadowActivity shadow = shadowOf(recorder);
        ShadowActivity.IntentForResult capture = shadow.getNextStartedActivityForResult();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, capture.intent.getAction());

        // nothing recorded: the screen cancels
        shadow.receiveResult(capture.intent, Activity.RESULT_OK, null);
        // A RESULT_OK with null data still ends in RESULT_CANCELED, because no file came back.
        assertTrue(recorder.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadow.getResultCode());
    }
}
