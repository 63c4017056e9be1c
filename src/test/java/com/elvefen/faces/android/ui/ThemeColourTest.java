package com.elvefen.faces.android.ui;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.content.Intent;

import com.elvefen.faces.android.R;
import com.elvefen.faces.android.system.Freepp;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.ConscryptMode;

/**
 * The theme colour, in a process of its own: the app keeps the current profile's colour in statics that a
 * log-in of another account in the same process does not renew.
 */
@RunWith(RobolectricTestRunner.class)
@ConscryptMode(ConscryptMode.Mode.OFF) // the JDK's TLS talks to the stand-in
public class ThemeColourTest {

    @BeforeClass
    public static void startServer() throws Exception {
        AccountServerTest.startServer();
    }

    @AfterClass
    public static void stopServer() {
        AccountServerTest.stopServer();
    }

    @Before
    public void pointTheAppAtIt() throws Exception {
        // Every test starts with the app's server address set again, because AccountServerTest
        // keeps that state per instance.
        new AccountServerTest().pointTheAppAtIt();
    }

    @Test
    public void aThemeColourPickedIsSavedWithTheProfileAndTheScreenReopensInIt() throws Exception {
        String raw = AccountServerTest.registeredNumber();
        AccountServerTest.logInFromTheScreen(raw, "abcd1234");
        // A successful log-in with the registered number and password is shown by MainActivity
        // being the next screen started.
        assertEquals(MainActivity.class.getName(), AccountServerTest.nextScreen());
        // the log-in's loader makes the account's profile current and stores it on the phone
        String pid = AccountServerTest.server.store().accountOf("mobile", "886" + raw).pids.get(0);
        // Opening the colour screen any earlier would find no current profile, so the test polls
        // until the config's current profile id is the account's first pid and the profile manager
        // holds that profile.
        AccountServerTest.waitFor("the profile loaded", () -> pid.equals(Freepp.getConfig().getString("key.current.profile.id", ""))
                && com.elvefen.faces.android.manager.nim.NIMProfileManager.getInstance().getCurrentLocalProfiles() != null
                && com.elvefen.faces.android.manager.nim.NIMProfileManager.getInstance().getCurrentLocalProfiles().get(pid) != null);
        org.robolectric.android.controller.ActivityController<com.elvefen.faces.android.ui.me.MeThemeColorActivity> screen =
                Robolectric.buildActivity(com.elvefen.faces.android.ui.me.MeThemeColorActivity.class).setup();
        try {
            Activity theme = screen.get();
            // The test expects a tap on rl_3 to pick index 2, the third entry of
            // ThemeUtils.getProfileColorArray().
            theme.findViewById(R.id.rl_3).performClick();
            Intent reopened = AccountServerTest.nextIntent();
            // Saving a colour restarts the same screen, so the next intent names the colour
            // screen's own class.
            assertEquals(theme.getClass().getName(), reopened.getComponent().getClassName());
            // the screen also reopens for the loader's own profile-changed notices: wait for the answer
            AccountServerTest.waitFor("the colour saved", () -> colourIndexOnTheServer(pid).equals("2") && com.elvefen.faces.android.utility.ThemeUtils
                    .getProfileColorArray()[2].equals(Freepp.getConfig().getString("key.profile.color", "")));
        } finally {
            // the finished screen goes (it hears every command's error, and a later test's account has no such profile)
            screen.pause().stop().destroy();
        }
    }

    /**
     * Returns "" when the profile has no profileProperties or no "idx". The polling condition then
     * simply stays false instead of throwing while the save is still on its way.
     */
    private static String colourIndexOnTheServer(String pid) {
        com.google.gson.JsonElement properties = AccountServerTest.server.store().profile(pid).get("profileProperties");
        return properties == null || !properties.getAsJsonObject().has("idx") ? "" : properties.getAsJsonObject().get("idx").getAsString();
    }

}
