/*
 * Covers reporting from the reason list, through the detail screen, into the server's store.
 * detailFor walks the reason list to the detail screen and checks what it hands on. The tests then
 * check the refusal of an empty description, and a full report whose sent JSON is read back from
 * the server. okButton finds the confirmation dialog that follows a report. The server starts once
 * for the class, and the app's answers are left to finish after each test.
 */
package com.elvefen.faces.android.ui.report;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;
import static com.elvefen.faces.android.ui.contact.ServerSession.server;
import static com.elvefen.faces.android.ui.contact.ServerSession.waitFor;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.elvefen.faces.android.R;
import com.elvefen.faces.android.entity.nim.FriendProfile;
import com.elvefen.faces.android.entity.nim.FriendSetting;
import com.elvefen.faces.android.manager.nim.NIMFriendManager;
import com.elvefen.faces.android.start.AppTestRunner;
import com.elvefen.faces.android.start.StartScreens;
import com.elvefen.faces.android.ui.contact.ServerSession;
import com.google.gson.JsonObject;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.annotation.ConscryptMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.List;

/** Reporting a user: the reason list hands the report on to its detail screen, which sends it to the server. */
@RunWith(AppTestRunner.class)
@ConscryptMode(ConscryptMode.Mode.OFF) // the JDK's TLS talks to the stand-in
public class ReportTest {
    @BeforeClass
    public static void startServer() throws Exception {
        ServerSession.startServer();
    }

    @After
    public void letTheAppsAnswersFinish() throws Exception {
        ServerSession.letTheAppsAnswersFinish();
    }

    @AfterClass
    public static void stopServer() {
        server.stop();
    }

    /** The detail screen for this reason, as the reason list opens it for the reported profile. */
    private static Activity detailFor(String reportedPid) throws Exception {
        // The reason list is given the reported pid and the report type as extras; the same pid is
        // expected on the detail intent.
        Activity home = StartScreens.open(".ui.report.ReportHomeActivity", new Intent()
                .putExtra(ReportHomeActivity.REPORTED_PID, reportedPid).putExtra(ReportHomeActivity.REPORT_TYPE, "Profile"),
                Duration.ofMillis(100));
        // The harass row is the reason used throughout, so the detail intent carries
        // REPORT_REASON_HARASS.
        home.findViewById(R.id.rl_report_harass).performClick();
        // Read from this activity's shadow, so the intent is the one the row click started.
        Intent detail = shadowOf(home).getNextStartedActivity();
        assertEquals(ReportDetailActivity.class.getName(), detail.getComponent().getClassName());
        assertEquals(ReportHomeActivity.REPORT_REASON_HARASS, detail.getStringExtra("reason"));
        assertEquals(reportedPid, detail.getStringExtra(ReportHomeActivity.REPORTED_PID));
        return StartScreens.open(ReportDetailActivity.class.getName(), detail, Duration.ofMillis(100));
    }

    @Test
    public void aReasonOpensTheDetailWhichWantsADescriptionBeforeSending() throws Exception {
        Activity details = detailFor("p9");
        // Saving with no text leaves the screen open and only shows the toast.
        details.findViewById(R.id.btn_save).performClick();
        assertEquals(details.getString(R.string.STRID_067_066), ShadowToast.getTextOfLatestToast());
        assertFalse(details.isFinishing());
    }

    /** The OK button of the confirmation the screen shows, or null while none shows. */
    private static Button okButton() {
        // Walks newest first, and only a showing AlertDialog with a visible positive button
        // counts.
        List<Dialog> shown = ShadowDialog.getShownDialogs(); // a progress dialog may have shown after it
        for (int i = shown.size() - 1; i >= 0; i--) {
            Dialog d = shown.get(i);
            Button ok = d instanceof AlertDialog && d.isShowing() ? ((AlertDialog) d).getButton(DialogInterface.BUTTON_POSITIVE) : null;
            if (ok != null && ok.getVisibility() == View.VISIBLE) {
                return ok;
            }
        }
        return null;
    }

    @Test
    public void aReportSentReachesTheServerAndTheScreenClosesOnceConfirmed() throws Exception {
        ServerSession.startTheApp();
        String spammer = ServerSession.signUp("Spammer");
        // me is the reporting account; the server's reports are looked up by it.
        String me = ServerSession.logInAsMe();
        FriendProfile friend = new FriendProfile(); // a friend's page reports: the friend is stored
        friend.setPid(spammer);
        friend.setName("Spammer");
        friend.setFriendSetting(new FriendSetting(me, spammer));
        NIMFriendManager.getInstance().addFriend(friend);
        Activity details = detailFor(spammer);
        ((EditText) details.findViewById(R.id.momn_Editor_msg_content)).setText("sends me ads every hour");
        // The save sends the report; the confirmation appears only once the server's answer is
        // handled, so the next line polls for it.
        details.findViewById(R.id.btn_save).performClick();

        waitFor(() -> okButton() != null);
        // The server keeps each report as JSON: info holds the typed text, reason the chosen
        // reason, and peer.value.pid the reported account.
        List<JsonObject> sent = server.store().reportsBy(me);
        assertEquals(1, sent.size());
        assertEquals("sends me ads every hour", sent.get(0).get("info").getAsString());
        assertEquals(ReportHomeActivity.REPORT_REASON_HARASS, sent.get(0).get("reason").getAsString());
        assertEquals(spammer, sent.get(0).getAsJsonObject("peer").getAsJsonObject("value").get("pid").getAsString());
        // The message is read from the dialog's view tree through the OK button's root view, and
        // it names the stored friend.
        assertEquals("You reported Spammer", ((TextView) okButton().getRootView().findViewById(android.R.id.message)).getText().toString());
        // The screen finishes only after OK is pressed.
        okButton().performClick();
        waitFor(details::isFinishing);
    }
}
