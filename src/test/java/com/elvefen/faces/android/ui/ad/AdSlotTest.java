/*
 * Checks, under Robolectric, what two screens do with their ad slot when no ad arrives. The square
 * screen keeps both its ad view and its close button gone. The ad controllers' network receivers
 * are counted in the application shadow's list of receivers for the connectivity action. Each
 * count keeps only receivers whose class name ends with the controller's nested receiver. Screens
 * are opened either through StartScreens or by driving a full life cycle, so the application's
 * receiver list is what ties the steps together.
 */
package com.elvefen.faces.android.ui.ad;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.view.View;

import com.elvefen.faces.android.R;
import com.elvefen.faces.android.manager.nim.NIMAccountManager;
import com.elvefen.faces.android.start.StartScreens;
import com.elvefen.faces.android.ui.contact.FriendActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;

/** Where no ad loads, the ad slot of a screen stays hidden and the screen works on. */
@RunWith(RobolectricTestRunner.class)
public class AdSlotTest {
    @Test
    public void theSquareAdSlotStaysHiddenWhenNoAdLoads() throws Exception {
        // Opened with no extras and a five-second wait, so the slot has time to settle before its
        // visibility is read.
        Activity square = StartScreens.open(".ui.SquareActivity", null, Duration.ofSeconds(5));
        assertEquals(View.GONE, square.findViewById(R.id.freepp_ad_view_squ).getVisibility());
        assertEquals(View.GONE, square.findViewById(R.id.btn_adview_close).getVisibility());
    }

    @Test
    public void theSquareOpenedAgainKeepsOneNetworkReceiverForItsAd() throws Exception {
        // The first square is finished before a second one opens, so a receiver left behind by the
        // first would show up as a second entry in the count.
        StartScreens.open(".ui.SquareActivity", null, Duration.ofSeconds(1)).finish();
        StartScreens.open(".ui.SquareActivity", null, Duration.ofSeconds(1));
        int receivers = 0;
        // Lists every receiver the application holds for the connectivity action, whatever
        // registered it.
        for (BroadcastReceiver registered : shadowOf(RuntimeEnvironment.getApplication()).getReceiversForIntent(new Intent(ConnectivityManager.CONNECTIVITY_ACTION))) {
            // Only the square controller's nested receiver class is counted; other receivers of
            // the same action are ignored.
            if (registered.getClass().getName().endsWith(".FreeppAdControlerSqu$NetworkBroadcastReceiver")) {
                receivers++;
            }
        }
        // Exactly one means the reopened screen's receiver is there and the finished screen's is
        // not.
        assertEquals(1, receivers);
    }

    @Test
    public void theContactsScreenClosedKeepsNoNetworkReceiverForItsAd() throws Exception {
        // The contacts screen is built with a saved account in place.
        NIMAccountManager.getInstance().saveAccount("U100", "secret", "SN1", "P100", "me@example.com");
        // Runs setup, pause, stop and destroy in order, so the count below sees only what the
        // screen leaves once it is closed.
        Robolectric.buildActivity(FriendActivity.class).setup().pause().stop().destroy();
        int receivers = 0;
        for (BroadcastReceiver registered : shadowOf(RuntimeEnvironment.getApplication()).getReceiversForIntent(new Intent(ConnectivityManager.CONNECTIVITY_ACTION))) {
            if (registered.getClass().getName().endsWith(".FreeppAdControler$NetworkBroadcastReceiver")) {
                receivers++;
            }
        }
        // Zero receivers of the contacts controller's class may remain after destroy.
        assertEquals(0, receivers);
    }
}
