package com.elvefen.faces.android.ui.becomes;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;

import com.elvefen.faces.android.R;
import com.elvefen.faces.android.start.StartScreens;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

/** A scanned group QR code opens the join screen; a group the user is in already is not joined again. */
@RunWith(RobolectricTestRunner.class)
public class QrCodeAddGroupTest {
    @Test
    public void theScannedGroupIsShownAndAnExistingMembershipIsNotJoinedAgain() throws Exception {
        // what the scanner (CaptureActivity) sends for a group the user is in already
        Intent scanned = new Intent().putExtra("number", "3").putExtra("name", "Hiking club")
                .putExtra("result", "grp-0001").putExtra("exist", true);
        Activity join = StartScreens.open(".ui.becomes.QrCodeAddGroupActivity", scanned, Duration.ofSeconds(1));
        assertTrue(StartScreens.visibleTexts(join).contains("Hiking club"));
        assertTrue(StartScreens.visibleTexts(join).contains("(3 members)"));
        join.findViewById(R.id.iv_qrcode_add).performClick();
        StartScreens.idle(Duration.ofSeconds(1));
        assertEquals(join.getString(R.string.STRID_081_056), ShadowToast.getTextOfLatestToast());
    }
}
