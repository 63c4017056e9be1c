package com.elvefen.faces.android.ui.ad;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.view.View;

import com.elvefen.faces.android.R;
import com.elvefen.faces.android.start.StartScreens;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;

/** Where no ad loads, the ad slot of a screen stays hidden and the screen works on. */
@RunWith(RobolectricTestRunner.class)
public class AdSlotTest {
    @Test
    public void theSquareAdSlotStaysHiddenWhenNoAdLoads() throws Exception {
        Activity square = StartScreens.open(".ui.SquareActivity", null, Duration.ofSeconds(5));
        assertEquals(View.GONE, square.findViewById(R.id.freepp_ad_view_squ).getVisibility());
        assertEquals(View.GONE, square.findViewById(R.id.btn_adview_close).getVisibility());
    }
}
