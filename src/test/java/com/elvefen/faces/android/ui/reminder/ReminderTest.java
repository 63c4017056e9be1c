/*
 * Drives the reminder screens without a live server. Each intent is first checked to resolve to
 * ReminderActivity through the package manager, then opened, and its dialog's buttons clicked.
 * Kicked and banned sessions are produced by handing ProcessCommonHttpResult a response whose
 * oper_result carries the OpCode. An upgrade is produced by calling UpgradeManager's private
 * onUpgrade through reflection. Each flow is checked through the next started activity and the
 * config values it changed.
 */
package com.elvefen.faces.android.ui.reminder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.support.v7.app.AlertDialog;
import android.widget.EditText;

import com.elvefen.faces.android.R;
import com.elvefen.faces.android.http.OpCode;
import com.elvefen.faces.android.http.ProcessCommonHttpResult;
import com.elvefen.faces.android.http.ReqResponse;
import com.elvefen.faces.android.manager.impl.UpgradeManager;
import com.elvefen.faces.android.manager.nim.NIMAccountManager;
import com.elvefen.faces.android.start.AppTestRunner;
import com.elvefen.faces.android.start.StartScreens;
import com.elvefen.faces.android.system.Freepp;
import com.elvefen.faces.android.ui.LoginActivity;
import com.elvefen.faces.android.ui.LoginByEmailActivity;
import com.elvefen.faces.android.ui.setting.AudioModeActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.time.Duration;

/**
 * The reminders: the one the call screen raises when calls sound poor leads to the audio mode
 * setting; a kicked or banned session and an upgrade each open the reminder screen; a kicked
 * session's reminder logs out to the log-in screen of the account's type.
 */
@RunWith(AppTestRunner.class)
public class ReminderTest {

    @Test
    public void theAudioModeReminderLeadsToTheAudioModeSetting() throws Exception {
        // Only the action is set, so the package manager must find ReminderActivity through its
        // intent filter for that action.
        Intent remind = new Intent(ReminderBroadcast.ACTION_REMIND_AUDIO_MODE_SETTING);
        ResolveInfo found = RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(remind, 0);
        assertEquals(ReminderActivity.class.getName(), found.activityInfo.name);

        // Set to true first, so reading false afterwards can only come from the screen clearing
        // it; the read's default of true would otherwise hide a missing value.
        Freepp.getConfig().put("key.show.audio.mode.dialog", true);
        Activity reminder = StartScreens.open(ReminderActivity.class.getName(), remind, Duration.ofMillis(100));
        assertFalse(Freepp.getConfig().getBoolean("key.show.audio.mode.dialog", true));
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        // The positive button leads on to the audio mode setting; idling lets the start and the
        // finish happen before the checks.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        StartScreens.idle(Duration.ofMillis(100));
        assertEquals(AudioModeActivity.class.getName(), StartScreens.nextStartedActivity());
        assertTrue(reminder.isFinishing());
    }

    @Test
    public void aKickedOrBannedSessionAndAnUpgradeEachOpenTheReminderScreen() throws Exception {
        // Both codes must take the same path: process returns true, and the started intent
        // resolves to ReminderActivity.
        for (int code : new int[]{OpCode.ILLEGAL_SESSION, OpCode.BANNED_USER}) {
            // The response is built by hand; only the oper_result field of its JSON is set.
            ReqResponse answer = new ReqResponse(0, "1");
            answer.setJsonValue("{\"oper_result\": " + code + "}");
            assertTrue(ProcessCommonHttpResult.process(answer));
            opensTheReminder(StartScreens.nextStartedActivityIntent());
        }
        // onUpgrade is private, so it is looked up by its exact parameter types, including the
        // primitive long; if the signature changes, getDeclaredMethod throws.
        java.lang.reflect.Method upgrade = UpgradeManager.class.getDeclaredMethod("onUpgrade",
                String.class, String.class, long.class, String.class, String.class);
        upgrade.setAccessible(true);
        // Arguments in declared order: two strings, then 1024 as a long, then two more strings.
        upgrade.invoke(UpgradeManager.getInstance(), "Faces", "https://localhost/faces.apk", 1024L, "fixes", "9.9.9");
        opensTheReminder(StartScreens.nextStartedActivityIntent());
    }

    @Test
    public void aKickedSessionShowsTheOfflineReminderAndCloseEndsOnTheLogIn() throws Exception {
        // A stored account and token are set up so the logout can be seen clearing the token.
        NIMAccountManager.getInstance().saveAccount("U100", "secret", "SN1", "P100", "me@example.com");
        Freepp.getConfig().put("key.token", "T100");
        ReqResponse answer = new ReqResponse(0, "1");
        answer.setJsonValue("{\"oper_result\": " + OpCode.ILLEGAL_SESSION + "}");
        assertTrue(ProcessCommonHttpResult.process(answer));
        Activity reminder = StartScreens.open(ReminderActivity.class.getName(), StartScreens.nextStartedActivityIntent(), Duration.ofMillis(100));

        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        // The negative button is the one that logs out.
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        StartScreens.idle(Duration.ofMillis(100));
        assertEquals(LoginActivity.class.getName(), StartScreens.nextStartedActivity());
        assertTrue(reminder.isFinishing());
        // Reading with a null default proves the token entry was removed rather than left in
        // place.
        assertNull(Freepp.getConfig().getString("key.token", null));
    }

    @Test
    public void anEmailAccountKickedClosesToTheEmailLogIn() throws Exception {
        // what the e-mail log-in stores (LoginActivity.requestLogin and saveAccount)
        Freepp.getConfig().put("key.cur.account.type", "email");
        // Together with the account type above, these keys match what the e-mail log-in stores;
        // the account type decides which log-in screen the reminder ends on.
        Freepp.getConfig().put("key.cur.account.email", "me@example.com");
        // Saved with empty strings as the third and fourth values, where the kicked-session test
        // gives SN1 and P100.
        NIMAccountManager.getInstance().saveAccount("U100", "secret", "", "", "me@example.com");
        ReqResponse answer = new ReqResponse(0, "1");
        answer.setJsonValue("{\"oper_result\": " + OpCode.ILLEGAL_SESSION + "}");
        assertTrue(ProcessCommonHttpResult.process(answer));
        StartScreens.open(ReminderActivity.class.getName(), StartScreens.nextStartedActivityIntent(), Duration.ofMillis(100));

        ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        StartScreens.idle(Duration.ofMillis(100));
        // The intent is read instead of just the class name, so its extras can be passed on to the
        // screen opened next.
        Intent login = StartScreens.nextStartedActivityIntent();
        assertEquals(LoginByEmailActivity.class.getName(), login.getComponent().getClassName());
        Activity screen = StartScreens.open(LoginByEmailActivity.class.getName(), login, Duration.ofMillis(100));
        EditText address = (EditText) screen.findViewById(R.id.editor_num);
        // The e-mail log-in screen is prefilled with the stored address.
        assertEquals("me@example.com", address.getText().toString());
        assertEquals(screen.getString(R.string.STR_VERIFY_EMAIL_EMPTY), address.getHint().toString());
    }

    /**
     * Resolves an intent and then opens it; shared by every path that raises a reminder.
     */
    private static void opensTheReminder(Intent sent) throws Exception {
        ResolveInfo found = RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(sent, 0);
        // The intent's action is the assertion message, and a null resolution becomes a null name,
        // so the check fails with that message instead of a NullPointerException.
        assertEquals(sent.getAction(), ReminderActivity.class.getName(), found == null ? null : found.activityInfo.name);
        StartScreens.open(ReminderActivity.class.getName(), sent, Duration.ofMillis(100));
    }
}
