/*
 * Drives the square's AI bot tile and the bot screens under Robolectric, with the current profile
 * id put into the app config before each test. Bot profiles are stored through AiBotProfileManager
 * under a profile id, and a screen's start is read back from StartScreens as a class name. The
 * helper tapTheBotTile drains one recorded start before it taps, so it returns only what the tap
 * started. Tests that need a different user override the config key after the @Before has run.
 */
package com.elvefen.faces.android.ui.aibot;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.widget.EditText;

import com.elvefen.faces.android.R;
import com.elvefen.faces.android.entity.nim.AiBotProfile;
import com.elvefen.faces.android.manager.message.nim.FilePushMessage;
import com.elvefen.faces.android.manager.nim.AiBotProfileManager;
import com.elvefen.faces.android.start.StartScreens;
import com.elvefen.faces.android.system.Freepp;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;

/** The square's AI bot tile leads to making a bot (nickname first) or to the bot made before. */
@RunWith(RobolectricTestRunner.class)
public class AiBotTest {
    static final String ME = "p-me-0001";

    @Before
    public void signedIn() {
        Freepp.getConfig().put("key.current.profile.id", ME);
    }

    /**
     * Returns the class name of the activity the tile starts, or whatever StartScreens reports
     * when nothing was started.
     */
    private static String tapTheBotTile() throws Exception {
        Activity square = StartScreens.open(".ui.SquareActivity", null, Duration.ofSeconds(1));
        // Discards one start recorded before the tap, so the value returned below belongs to the
        // tile click alone.
        StartScreens.nextStartedActivity();
        square.findViewById(R.id.rl_aibot).performClick();
        return StartScreens.nextStartedActivity();
    }

    @Test
    public void withoutABotTheTileStartsItsCreation() throws Exception {
        // Replaces ME with a profile id that has no bot stored under it.
        Freepp.getConfig().put("key.current.profile.id", "p-nobot-0002");
        assertEquals(AiBotCreateNickActivity.class.getName(), tapTheBotTile());
    }

    @Test
    public void aMadeBotOpensItsHomeWithItsNickname() throws Exception {
        AiBotProfile bot = new AiBotProfile();
        bot.setPid(ME);
        bot.setBid("bot-0001");
        bot.setNickname("Robbie");
        bot.setSex("F");
        // Stored under ME, the current profile, so the tile finds an existing bot and goes to its
        // home instead of to creation.
        AiBotProfileManager.getInstance().insertOrUpdateCurAiBotProfile(bot);
        assertEquals(AiBotHomeActivity.class.getName(), tapTheBotTile());
        // Opened directly rather than through the tap's intent; the nickname check shows that the
        // home screen gets its bot from the stored profile.
        Activity home = StartScreens.open(".ui.aibot.AiBotHomeActivity", null, Duration.ofSeconds(1));
        assertTrue(StartScreens.visibleTexts(home).contains("Robbie"));
        home.findViewById(R.id.rl_token).performClick();
        assertEquals(AiBotTokenActivity.class.getName(), StartScreens.nextStartedActivity());
        // Only checks that the token screen opens without throwing, with a short wait.
        StartScreens.open(".ui.aibot.AiBotTokenActivity", null, Duration.ofMillis(100));
    }

    @Test
    public void aBotLeftAtItsPictureStepOpensItsHome() throws Exception {
        Freepp.getConfig().put("key.current.profile.id", "p-nosex-0003");
        AiBotProfile bot = new AiBotProfile(); // as AiBotCreateNickActivity stores it: no sex chosen yet
        bot.setPid("p-nosex-0003");
        bot.setBid("bot-0002");
        bot.setNickname("Nameless");
        AiBotProfileManager.getInstance().insertOrUpdateCurAiBotProfile(bot);
        Activity home = StartScreens.open(".ui.aibot.AiBotHomeActivity", null, Duration.ofSeconds(1));
        assertTrue(StartScreens.visibleTexts(home).contains("Nameless"));
    }

    @Test
    public void aNicknameOver16CharactersIsRefused() throws Exception {
        Activity nick = StartScreens.open(".ui.aibot.AiBotCreateNickActivity", null, Duration.ofSeconds(1));
        ((EditText) nick.findViewById(R.id.edtNickname)).setText("abcdefghijklmnopq");
        // The text set above has 17 characters, one more than 16. The refusal shows as a dialog,
        // and no next screen is started.
        nick.findViewById(R.id.btnNext).performClick();
        assertNotNull(ShadowDialog.getLatestDialog());
        assertEquals(null, StartScreens.nextStartedActivity());
    }

    @Test
    public void theBotsPictureScreenClosedTakesNoLaterUploadAsTheBotsPicture() throws Exception {
        AiBotProfile bot = new AiBotProfile();
        bot.setPid(ME);
        bot.setBid("bot-0001");
        bot.setNickname("Robbie");
        // An empty avatar bean, so the avatar URL starts out null and any later write to it would
        // show.
        bot.setAvatar(new AiBotProfile.AvatarBean());
        AiBotProfileManager.getInstance().insertOrUpdateCurAiBotProfile(bot);
        // The picture screen goes through its whole life cycle before the upload notice is sent.
        Robolectric.buildActivity(AiBotCreateAvatarActivity.class).setup().pause().stop().destroy();
        // later the user's own picture is uploaded from another screen
        FilePushMessage.createDataAndNotify(FilePushMessage.MSG_UPLOAD_WHAT, "UploadFile.Success", "http://files/me.jpg", "7");
        // Lets the main looper deliver the upload notice before the checks run.
        StartScreens.idle(Duration.ofMillis(100));
        // The bot's avatar URL is still null, so the closed screen did not take the upload.
        assertNull(AiBotProfileManager.getInstance().queryAiBotProfileByPid(ME).getAvatarUrl());
        assertNull(StartScreens.nextStartedActivity());
    }
}
