/*
 * Crops a square green PNG on the moments-cover crop screen and checks that the crop is accepted
 * with its aspect ratio near 16:9. The chosen picture reaches the screen as a file URI string. The
 * result is read from the static `Freepp.cropped` after OK is tapped.
 */
package com.elvefen.faces.android.ui.moments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;

import com.elvefen.faces.android.R;
import com.elvefen.faces.android.start.StartScreens;
import com.elvefen.faces.android.system.Freepp;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

/** A user crops the picture chosen for the moments cover; the crop comes back in 16:9. */
@RunWith(RobolectricTestRunner.class)
public class MomentCropTest {
    @Test
    public void aPictureIsCroppedTo16By9() throws Exception {
        File picture = File.createTempFile("cover", ".png");
        // A 400×400 square, so passing requires the crop screen to change the ratio instead of
        // keeping the original.
        Bitmap bitmap = Bitmap.createBitmap(400, 400, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.GREEN);
        try (FileOutputStream out = new FileOutputStream(picture)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        // Resets the shared static, so the non-null check proves this run produced the crop and
        // not an earlier test.
        Freepp.cropped = null;
        Intent intent = new Intent().putExtra("IMAGE_URI", Uri.fromFile(picture).toString());
        Activity crop = StartScreens.open(".ui.moments.MomentCropImageActivity", intent, Duration.ofSeconds(1));
        crop.findViewById(R.id.btn_ok).performClick();

        assertTrue(crop.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(crop).getResultCode());
        assertNotNull(Freepp.cropped);
        // The target ratio is 16/9 ≈ 1.778, and anything within 0.05 passes. For example 400×225
        // gives exactly 1.778, and 400×230 gives 1.739, which fails.
        assertEquals(16.0 / 9.0, (double) Freepp.cropped.getWidth() / Freepp.cropped.getHeight(), 0.05);
    }
}
