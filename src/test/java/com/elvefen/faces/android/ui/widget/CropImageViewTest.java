/*
 * Checks CropImageView's 16:9 crop on a blank bitmap, after a rotation and after a frame drag, and
 * with no bitmap set. viewWith builds each view with an image of the given size and the crop mode
 * already set.
 */
package com.elvefen.faces.android.ui.widget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.graphics.Bitmap;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class CropImageViewTest {

    private CropImageView viewWith(int width, int height) {
        CropImageView view = new CropImageView(RuntimeEnvironment.getApplication());
        view.setImageBitmap(Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888));
        view.setCropMode(CropImageView.CropMode.RATIO_16_9);
        return view;
    }

    @Test
    public void cropsTheLargest16to9FrameOfThePhoto() {
        // The largest 16:9 frame in a 1600x1200 picture keeps the full width: 1600 * 9 / 16 = 900
        // rows.
        Bitmap cropped = viewWith(1600, 1200).getRectCroppedBitmap();
        assertEquals(1600, cropped.getWidth());
        assertEquals(900, cropped.getHeight());
    }

    @Test
    public void rotatingTurnsThePictureBeforeCropping() {
        CropImageView view = viewWith(1600, 1200);
        // A 90 degree turn makes the picture 1200x1600, so the frame is limited by the width: 1200
        // * 9 / 16 = 675.
        view.rotateImage(CropImageView.RotateDegrees.ROTATE_90D);
        Bitmap cropped = view.getRectCroppedBitmap();
        assertEquals(1200, cropped.getWidth());
        assertEquals(675, cropped.getHeight());
    }

    @Test
    public void draggingStopsAtThePictureEdge() {
        CropImageView view = viewWith(1600, 1200);
        // The frame already spans the full width, and a drag of 10000 down goes far past the
        // bottom; the crop keeps its 1600x900 size instead of shrinking or leaving the picture.
        view.moveFrame(500, 10000);
        Bitmap cropped = view.getRectCroppedBitmap();
        assertEquals(1600, cropped.getWidth());
        assertEquals(900, cropped.getHeight());
    }

    @Test
    public void noPictureGivesNoCrop() {
        CropImageView view = new CropImageView(RuntimeEnvironment.getApplication());
        // Rotating with no bitmap set must not fail, and the crop then returns null.
        view.rotateImage(CropImageView.RotateDegrees.ROTATE_M90D);
        assertNull(view.getRectCroppedBitmap());
    }
}
