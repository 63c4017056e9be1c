/*
 * Tests the group join screen reached from a QR scan under Robolectric. Each test drives the
 * screen with the extras the scanner would send: member count, group name, the group id under
 * result, and whether the user is in the group already. ServerSession's local server is started
 * once for the class and stopped after it. Join tests add groups to its store, log in, then wait
 * on toasts or started activities, and replies still in flight are drained after every test. The
 * last test also times each looper turn while waiting, to show the join does not hold the screen.
 */
package com.elvefen.faces.android.ui.becomes;

import static com.elvefen.faces.android.ui.contact.ServerSession.logInAsMe;
import static com.elvefen.faces.android.ui.contact.ServerSession.server;
import static com.elvefen.faces.android.ui.contact.ServerSession.signUp;
import static com.elvefen.faces.android.ui.contact.ServerSession.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;

import com.elvefen.faces.android.R;
import com.elvefen.faces.android.start.StartScreens;
import com.elvefen.faces.android.ui.NavigatorBroadcast;
import com.elvefen.faces.android.ui.contact.ServerSession;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.annotation.ConscryptMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

/** A scanned group QR code opens the join screen; a group the user is in already is not joined again, a private one refuses. */
@RunWith(RobolectricTestRunner.class)
@ConscryptMode(ConscryptMode.Mode.OFF) // the JDK's TLS talks to the stand-in
public class QrCodeAddGroupTest {
    @BeforeClass
    public static void startServer() throws Exception {
        // One server for the whole class; tests add their own groups to its store.
        ServerSession.startServer();
    }

    @After
    public void letTheAppsAnswersFinish() throws Exception {
        // Lets replies still in flight finish, so they cannot land in the next test.
        ServerSession.letTheAppsAnswersFinish();
    }

    @AfterClass
    public static void stopServer() {
        // Stops the server after the last test has run.
        server.stop();
    }

    @Test
    public void theScannedGroupIsShownAndAnExistingMembershipIsNotJoinedAgain() throws Exception {
        // what the scanner (CaptureActivity) sends for a group the user is in already
        Intent scanned = new Intent().putExtra("number", "3").putExtra("name", "Hiking club")
                .putExtra("result", "grp-0001").putExtra("exist", true);
        // Opened with exist true, so tapping add must not join again.
        Activity join = StartScreens.open(".ui.becomes.QrCodeAddGroupActivity", scanned, Duration.ofSeconds(1));
        assertTrue(StartScreens.visibleTexts(join).contains("Hiking club"));
        // The number extra is shown as "(3 members)".
        assertTrue(StartScreens.visibleTexts(join).contains("(3 members)"));
        join.findViewById(R.id.iv_qrcode_add).performClick();
        StartScreens.idle(Duration.ofSeconds(1));
        // The click answers with this toast; this test adds no group on the server.
        assertEquals(join.getString(R.string.STRID_081_056), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void joiningAPrivateGroupIsRefusedWithASentence() throws Exception {
        // This test starts the app against the server before it adds groups and logs in.
        ServerSession.startTheApp();
        // The first signed-up account owns the group and two more are members. isPublic is left
        // unchanged, so the server treats the group as private.
        String gid = server.store().addGroup(signUp("Lee"), "Quiz night", signUp("Max"), signUp("Sam")); // private: not public
        // Logs in as the app's own user, who is not one of the members.
        logInAsMe();
        // what the scanner (CaptureActivity) sends for a group the user is not in
        Intent scanned = new Intent().putExtra("number", "3").putExtra("name", "Quiz night")
                .putExtra("result", gid).putExtra("exist", false);
        Activity join = StartScreens.open(".ui.becomes.QrCodeAddGroupActivity", scanned, Duration.ofSeconds(1));
        // The toast count before the click, so the wait below can detect the new toast.
        int toasts = ShadowToast.shownToastCount();
        join.findViewById(R.id.iv_qrcode_add).performClick();
        // Waits until one more toast has been shown.
        waitFor(() -> ShadowToast.shownToastCount() > toasts); // the stand-in answers Join.PrivateGroup
        assertEquals(join.getString(R.string.STRID_999_097), ShadowToast.getTextOfLatestToast());
        assertFalse(join.isFinishing());
        assertFalse(ShadowDialog.getLatestDialog().isShowing()); // the join's spinner is gone
    }

    @Test
    public void joiningAPublicGroupOpensItsChatWithoutHoldingTheScreen() throws Exception {
        ServerSession.startTheApp();
        String gid = server.store().addGroup(signUp("Lee"), "Book club", signUp("Max"));
        // Marked public in the server's store, so the join succeeds.
        server.store().group(gid).isPublic = true;
        logInAsMe();
        Intent scanned = new Intent().putExtra("number", "2").putExtra("name", "Book club")
                .putExtra("result", gid).putExtra("exist", false);
        Activity join = StartScreens.open(".ui.becomes.QrCodeAddGroupActivity", scanned, Duration.ofSeconds(1));
        join.findViewById(R.id.iv_qrcode_add).performClick();
        // Holds the slowest single looper turn seen while waiting.
        long longestTurn = 0;
        Intent chat = null;
        // Polls for up to 60 seconds, in 20 ms sleeps, and stops as soon as a started chat is
        // recorded.
        for (long end = System.currentTimeMillis() + 60000; chat == null && System.currentTimeMillis() < end; ) {
            Thread.sleep(20);
            long start = System.currentTimeMillis();
            StartScreens.idle(Duration.ofMillis(20)); // the screen's turn: the join's and the group look-up's answers
            longestTurn = Math.max(longestTurn, System.currentTimeMillis() - start);
            // Null until the screen has started the chat.
            chat = Shadows.shadowOf(join).getNextStartedActivity();
        }
        // The chat is opened on the joined group's id.
        assertEquals(gid, chat.getStringExtra(NavigatorBroadcast.KEY_NAVI_CONVERSATION_ID));
        // A single turn of 1500 ms or more fails, and the message gives the time measured.
        assertTrue("the screen was held " + longestTurn + " ms", longestTurn < 1500);
    }
}
