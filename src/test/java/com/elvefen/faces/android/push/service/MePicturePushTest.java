/*
 * Checks that a picture set a second time on the Me edit screen shows up in my local profile with
 * a new avatar version. crop feeds a bitmap through the static Freepp.cropped and invokes the
 * screen's result callback reflectively, which makes the screen upload it. Between the two
 * pictures the profile is synced again and that sync is awaited by counting messages on
 * NIM_PROFILE_TOPIC, so the local version is already 1 before the second upload. The listener is
 * removed before the second picture, and the final check expects version 2 with no further sync
 * requested.
 */
package com.elvefen.faces.android.push.service;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Environment;
import android.os.Handler;

import com.elvefen.faces.android.manager.impl.UiEventCenter;
import com.elvefen.faces.android.manager.nim.AvatarManager;
import com.elvefen.faces.android.manager.nim.NIMProfileManager;
import com.elvefen.faces.android.start.StartScreens;
import com.elvefen.faces.android.system.Freepp;
import com.elvefen.faces.android.utility.SDCardUtil;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.time.Duration;
import java.util.concurrent.atomic.AtomicInteger;

/** A picture set again on the Me screen reaches my own phone at once (PFL ProfileChange with its new version). */
@RunWith(RobolectricTestRunner.class)
public class MePicturePushTest extends FriendClientRig {
    /** The crop screen hands its picture back (through Freepp.cropped) to the Me screen, which uploads it. */
    private static void crop(Activity edit, int size, int color) throws Exception {
        // The picture travels through this static field, not the result intent, so it has to be
        // set before the callback runs.
        Freepp.cropped = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
        Freepp.cropped.eraseColor(color);
        // onActivityResult is protected, so it is reached by reflection; Method.invoke dispatches
        // virtually, so the edit screen's own override runs.
        java.lang.reflect.Method result = Activity.class.getDeclaredMethod("onActivityResult", int.class, int.class, Intent.class);
        result.setAccessible(true);
        result.invoke(edit, 333, Activity.RESULT_OK, new Intent());
    }

    @Test
    public void aSecondPictureSetOnTheMeScreenShowsThereAtOnce() throws Exception {
        String[] me = register();
        logInAndConnect(me);
        AtomicInteger synced = new AtomicInteger(); // the profile syncs answered
        // Counts only messages with this what value, so each answered profile sync adds one: 1
        // after the log-in's sync, 2 after the second.
        Handler.Callback sync = msg -> { if (msg.what == 9120001) synced.incrementAndGet(); return false; };
        UiEventCenter.subscribe("NIM_PROFILE_TOPIC", sync);
        NIMProfileManager.getInstance().requestSyncProfilesData(); // the log-in's loader
        pumpUntil("my profile is loaded", () -> synced.get() == 1
                && NIMProfileManager.getInstance().getCurrentLocalProfiles().get(me[1]) != null);
        // Storage is mounted and the app's media folders made first, so the avatar file at
        // getAvatarPath can be written.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        SDCardUtil.createNomedioFile(); // the app's media folders, as its start makes them
        File shown = new File(AvatarManager.getAvatarPath(me[1]));
        crop(StartScreens.open(".ui.me.MeEditActivity", null, Duration.ofMillis(100)), 128, Color.RED);
        // Waits for both the server's copy (exactly one upload so far) and the local avatar file
        // matching it.
        pumpUntil("my first picture", () -> server.store().uploadsOf(me[1], "avatar").size() == 1
                && holds(shown, server.store().uploadsOf(me[1], "avatar").get(0)));
        // a later log-in's loader gives my phone the picture's version; its answer is awaited, so that it lands
        // before the second picture
        NIMProfileManager.getInstance().requestSyncProfilesData();
        // The local version must read "1" here, so the later "2" is tied to the second upload
        // alone.
        pumpUntil("its version", () -> synced.get() == 2
                && "1".equals(NIMProfileManager.getInstance().getCurrentLocalProfiles().get(me[1]).getAvatarVersion()));
        UiEventCenter.unSubscribe("NIM_PROFILE_TOPIC", sync);

        // A different size and colour make the second upload's bytes differ from the first, so
        // holds can tell them apart.
        crop(StartScreens.open(".ui.me.MeEditActivity", null, Duration.ofMillis(100)), 96, Color.BLUE);
        pumpUntil("my second picture on my phone", () -> server.store().uploadsOf(me[1], "avatar").size() == 2
                && holds(shown, server.store().uploadsOf(me[1], "avatar").get(1)));
        assertEquals("2", NIMProfileManager.getInstance().getCurrentLocalProfiles().get(me[1]).getAvatarVersion());
    }
}
