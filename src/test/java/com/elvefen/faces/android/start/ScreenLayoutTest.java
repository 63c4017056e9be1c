/*
 * Opens every activity the manifest declares and collects every layout fault that
 * StartScreens.unseenViews reports into one list, so a single run names them all. Before any
 * screen opens, an account, a matching profile and a current profile id are stored, so screens
 * that close without a user stay open and get checked. Screens that cannot open from an empty
 * intent are skipped, and screens that finish during setup are not measured.
 */
package com.elvefen.faces.android.start;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;

import com.elvefen.faces.android.entity.nim.MyProfile;
import com.elvefen.faces.android.manager.nim.NIMAccountManager;
import com.elvefen.faces.android.manager.nim.NIMProfileManager;
import com.elvefen.faces.android.system.Freepp;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/** The screens as a phone shows them: each view the screen shows can be seen whole. */
@RunWith(AppTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class ScreenLayoutTest {

    @Test
    public void eachScreenThatOpensFromAPlainIntentShowsItsViewsWhole() throws Exception {
        // The account's profile id "p1" matches the profile added next and the current profile id
        // put into the config after it.
        NIMAccountManager.getInstance().saveAccount("u1", "secret", "SN1", "p1", "me@example.com");
        NIMProfileManager.getInstance().addProfile(new MyProfile("p1", "u1", "me@example.com", "Me", "Me", "", "", "", 0L, 0, ""));
        Freepp.getConfig().put("key.current.profile.id", "p1");
        // GET_ACTIVITIES is needed, or the package info's activities array is not filled in.
        ActivityInfo[] declared = RuntimeEnvironment.getApplication().getPackageManager().getPackageInfo(
                RuntimeEnvironment.getApplication().getPackageName(), PackageManager.GET_ACTIVITIES).activities;
        List<String> faults = new ArrayList<String>();
        for (ActivityInfo screen : declared) {
            Activity opened;
            try {
                // A null intent means open sends an empty intent with only the component set, and
                // each screen gets 200 ms of main-thread work before it is measured.
                opened = StartScreens.open(screen.name, null, Duration.ofMillis(200));
            } catch (Throwable t) {
                continue; // opens only with what its caller hands it
            }
            // A screen that finished itself during setup, such as one that needs extras or a
            // login, is not what a user sees, so it is not measured.
            if (!opened.isFinishing()) {
                faults.addAll(StartScreens.unseenViews(opened));
            }
            // Every opened screen is finished, measured or not, before the next one opens.
            opened.finish();
        }
        // Comparing against an empty list, rather than asserting that faults is empty, makes a
        // failure print every fault found.
        assertEquals(new ArrayList<String>(), faults);
    }
}
