/*
 * Drives single settings and sign-up screens under Robolectric. Each test opens an activity by
 * class name through StartScreens, acts on its views with clicks, list-item clicks or raw touch
 * events, then checks one of three things: the intent the screen started next, the config or
 * preferences it wrote, or what it shows. Values seeded into the static config behind
 * Freepp.getConfig(), such as a current profile id, are read back by the screen in the same run.
 * Tests guarded by assumeBuilt are skipped rather than failed when the app, or a named screen
 * class, cannot be loaded.
 */
package com.elvefen.faces.android.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assume.assumeTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Parcelable;
import android.provider.Settings;
import android.support.v7.app.AlertDialog;
import android.webkit.PermissionRequest;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.TextView;

import com.elvefen.faces.android.R;
import com.elvefen.faces.android.start.AppTestRunner;
import com.elvefen.faces.android.system.Freepp;
import com.elvefen.faces.android.start.StartScreens;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

/**
 * The jobs of the screens the settings list and the account screen open, and of the identity code
 * step of sign-up. The screens are named by
 * class name, so this compiles while they are not yet in the build; until the app's application
 * class builds the tests are skipped.
 */
@RunWith(AppTestRunner.class)
public class SettingsTest {

    /**
     * Package prefix joined to relative names such as ".ui.me.MeMsgSettingActivity" to get the
     * full class names compared against started intents.
     */
    private static final String P = StartScreens.PACKAGE;

    /**
     * Turns an unbuilt app into a skipped test. The app check runs first, then each fully
     * qualified name in classes must load. With no names given, only the app check runs.
     */
    private static void assumeBuilt(String... classes) {
        assumeTrue("the app is not in the build yet", StartScreens.appIsBuilt());
        for (String c : classes) {
            try {
                Class.forName(c);
            } catch (ClassNotFoundException e) {
                // assumeTrue with false always throws the assumption failure, so the loop stops at
                // the first class that does not load and the test is reported as skipped.
                assumeTrue(c + " is not in the build yet", false);
            }
        }
    }

    @Test
    public void chatSettingsOpenTheNotificationSoundPicker() throws Exception {
        // The screen class is checked for loading before it is opened by its relative name.
        assumeBuilt(P + ".ui.me.MeMsgSettingActivity");
        Activity settings = StartScreens.open(".ui.me.MeMsgSettingActivity", null, Duration.ofMillis(100));
        settings.findViewById(R.id.rl_notification_sound).performClick();
        Intent next = StartScreens.nextStartedActivityIntent();
        assertEquals(P + ".ui.setting.SelectRingtongActivity", next.getComponent().getClassName());
        // The selectRingtongTyp extra tells the picker which sound it picks for; the notification
        // row must send mgsRingtone.
        assertEquals("mgsRingtone", next.getStringExtra("selectRingtongTyp"));
    }

    @Test
    public void theCallRingtonePickedIsKeptForTheProfile() throws Exception {
        // Seeds profile p7 so the ringtone keys the screens read and write carry the _p7 suffix.
        // Type 1 is stored first, so the 0 checked later can only come from the pick.
        Freepp.getConfig().put("key.current.profile.id", "p7");
        Freepp.getConfig().put("key.ringtone.type_p7", 1); // a system sound was picked before
        Activity calls = StartScreens.open(".ui.me.CallSettingActivity", null, Duration.ofMillis(100));
        calls.findViewById(R.id.rl_call_ringtone).performClick();
        Intent pick = StartScreens.nextStartedActivityIntent();
        // The picker is opened with the exact intent the call row started, so it receives whatever
        // extras that row put on it.
        Activity picker = StartScreens.open(pick.getComponent().getClassName(), pick, Duration.ofMillis(100));
        ListView sounds = (ListView) picker.findViewById(R.id.tip_select_ring_listview);
        // the picker plays what is picked: every sound here lasts two seconds
        org.robolectric.shadows.ShadowMediaPlayer.setMediaInfoProvider(source -> new org.robolectric.shadows.ShadowMediaPlayer.MediaInfo(2000, 0));
        // row 1 is the app's own ringtone
        sounds.performItemClick(null, 1, 1);
        // Picking row 1 must change the stored type from 1 to 0 and store that row's display
        // string under the profile's name key.
        assertEquals(0, Freepp.getConfig().getInt("key.ringtone.type_p7", -1));
        assertEquals(picker.getString(R.string.STRID_000_039), Freepp.getConfig().getString("key.ringtone.name_p7", ""));
    }

    @Test
    public void everySystemSoundIsListedByItsName() throws Exception {
        // Registers MediaStoreRows for the media authority, so the picker's query of internal
        // audio returns the two rows inserted below.
        org.robolectric.Robolectric.setupContentProvider(com.elvefen.faces.android.ui.gallery.MediaStoreRows.class, "media");
        Uri internal = android.provider.MediaStore.Audio.Media.INTERNAL_CONTENT_URI;
        for (String name : new String[] {"Bell", "Chime"}) {
            android.content.ContentValues sound = new android.content.ContentValues();
            sound.put("title", name);
            sound.put("title_key", name.toLowerCase());
            // The column name is the internal audio uri wrapped in double quotes, and its value is
            // the same uri.
            sound.put("\"" + internal + "\"", internal.toString()); // the picker reads each row's base uri as this column
            RuntimeEnvironment.getApplication().getContentResolver().insert(internal, sound);
        }
        Activity picker = StartScreens.open(".ui.setting.SelectRingtongActivity",
                new Intent().putExtra("selectRingtongTyp", "mgsRingtone"), Duration.ofMillis(100));
        // The full list of visible texts is the failure message, so a failed check shows what the
        // picker did list.
        assertTrue(StartScreens.visibleTexts(picker).toString(), StartScreens.visibleTexts(picker).containsAll(java.util.Arrays.asList("Bell", "Chime")));
        ListView sounds = (ListView) picker.findViewById(R.id.tip_select_ring_listview);
        assertFalse(sounds.getAdapter().isEnabled(sounds.getCount() - 1)); // the blank row under the last sound picks nothing
        // getChildAt takes an index among the views on screen, so the adapter position of the row
        // just above the blank one is shifted by the first visible position. For example, a count
        // of 5 with the list unscrolled gives child 3.
        android.view.View chime = sounds.getChildAt(sounds.getCount() - 2 - sounds.getFirstVisiblePosition());
        org.robolectric.shadows.ShadowMediaPlayer.setMediaInfoProvider(source -> new org.robolectric.shadows.ShadowMediaPlayer.MediaInfo(1000, 0)); // the picked sound plays
        // A real down and up pair at the centre of the Chime row, 50 ms apart, goes through the
        // list's own touch handling instead of performItemClick.
        long t = android.os.SystemClock.uptimeMillis();
        float x = sounds.getWidth() / 2f, y = chime.getTop() + chime.getHeight() / 2f;
        sounds.dispatchTouchEvent(android.view.MotionEvent.obtain(t, t, android.view.MotionEvent.ACTION_DOWN, x, y, 0));
        sounds.dispatchTouchEvent(android.view.MotionEvent.obtain(t, t + 50, android.view.MotionEvent.ACTION_UP, x, y, 0));
        // Runs the main looper for half a second so the click posted on the up event, and any
        // playback callbacks, finish before the stored name is read.
        shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertEquals("Chime", com.elvefen.faces.android.system.Freepp.getConfig().getString(
                "key.mms.notification.name_" + com.elvefen.faces.android.utility.Util.getCurrentProfileId(), "")); // a finger's tap picks it
    }

    @Test
    public void allowingTheFilterStartsTheSyncAndRemembersIt() throws Exception {
        assumeBuilt(P + ".ui.me.GetPermissionActivity");
        Activity permission = StartScreens.open(".ui.me.GetPermissionActivity", null, Duration.ofMillis(100));
        // One tap must start SyncUpSettingsService, store SYNC_UP_SETTINGS_STATE as true in
        // PREF_DATA, and send the user to the system accessibility settings while this screen
        // finishes.
        permission.findViewById(R.id.btn_get_permission).performClick();
        assertTrue(StartScreens.startedServices().contains(P + ".service.SyncUpSettingsService"));
        assertTrue(permission.getSharedPreferences("PREF_DATA", Context.MODE_PRIVATE)
                .getBoolean("SYNC_UP_SETTINGS_STATE", false));
        assertEquals(Settings.ACTION_ACCESSIBILITY_SETTINGS, StartScreens.nextStartedActivityIntent().getAction());
        assertTrue(permission.isFinishing());
    }

    @Test
    public void viewSpListsTheStoredSettings() throws Exception {
        assumeBuilt(P + ".ui.setting.ShowContentsActivity");
        // commit() writes synchronously, so the entry is in freepp_config before the screen reads
        // it when it is created.
        RuntimeEnvironment.getApplication().getSharedPreferences("freepp_config", Context.MODE_PRIVATE)
                .edit().putString("settings.test.greeting", "hello").commit();
        // With show_type 1 the screen lists each stored preference as "key = value" followed by
        // CRLF, which is the form matched below.
        Activity contents = StartScreens.open(".ui.setting.ShowContentsActivity",
                new Intent().putExtra("show_type", 1), Duration.ofMillis(100));
        String shown = ((TextView) contents.findViewById(R.id.tv_contents)).getText().toString();
        assertTrue(shown, shown.contains("settings.test.greeting = hello\r\n"));
    }

    @Test
    public void verifyingAnEmailAsksForTheAddressFirst() throws Exception {
        assumeBuilt(P + ".ui.setting.VerifyEmailActivity", P + ".entity.nim.Identity");
        // The Identity is built by reflection from an empty string and 0 and handed to the screen
        // as its Parcelable content.
        Object noEmail = Class.forName(P + ".entity.nim.Identity").getConstructor(String.class, int.class)
                .newInstance("", 0);
        Activity verify = StartScreens.open(".ui.setting.VerifyEmailActivity",
                new Intent().putExtra("key_verify_content", (Parcelable) noEmail), Duration.ofMillis(100));
        // With no address to verify, Send code must show the empty-email toast.
        verify.findViewById(R.id.btn_send_code).performClick();
        assertEquals(verify.getString(R.string.STR_VERIFY_EMAIL_EMPTY), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void theIdentityCodeStepLetsAskForANewCodeOnlyAfterTheWait() throws Exception {
        assumeBuilt(P + ".ui.reg.RegPhoneVerifyActivity");
        // The ttl extra of "120" sets the wait. The clock is advanced by exactly those 120
        // seconds, the point at which resend must have become enabled.
        Activity verify = StartScreens.open(".ui.reg.RegPhoneVerifyActivity",
                new Intent().putExtra("type", "912345678").putExtra("ttl", "120"), Duration.ofMillis(100));
        assertFalse(verify.findViewById(R.id.btn_resend).isEnabled());
        StartScreens.idle(Duration.ofSeconds(120));
        assertTrue(verify.findViewById(R.id.btn_resend).isEnabled());
    }

    @Test
    public void theSettingsListOpensTheThemePage() throws Exception {
        Activity settings = StartScreens.open(".ui.setting.SettingActivity", null, Duration.ofMillis(100));
        ListView list = (ListView) settings.findViewById(R.id.setting_listview);
        // performItemClick takes a position and a row id, passed equal here; position 4 must start
        // the theme colour screen.
        list.performItemClick(null, 4, 4);
        assertEquals(P + ".ui.me.MeThemeColorActivity", StartScreens.nextStartedActivity());
    }

    @Test
    public void theCallsRowNamesTheCallSettingsItOpens() throws Exception {
        Activity settings = StartScreens.open(".ui.setting.SettingActivity", null, Duration.ofMillis(100));
        ListView list = (ListView) settings.findViewById(R.id.setting_listview);
        // The title is read from a fresh view the adapter builds for position 3, so the check
        // works even when that row is not on screen.
        String row = ((TextView) list.getAdapter().getView(3, null, list).findViewById(R.id.setting_item_tittle)).getText().toString();
        assertEquals(settings.getString(R.string.words_call_settings), row);
        list.performItemClick(null, 3, 3);
        Activity calls = StartScreens.open(StartScreens.nextStartedActivity(), null, Duration.ofMillis(100));
        assertEquals(P + ".ui.me.CallSettingActivity", calls.getClass().getName());
        // The screen the row opens must show the same title text the row carries.
        assertTrue(StartScreens.visibleTexts(calls).contains(row));
    }

    @Test
    public void clearingTheAccountOfflineSignsOutHereAndReturnsToLogin() throws Exception {
        // A token and a mobile account type are stored, and the active network is removed, so the
        // clear runs with no connection.
        Freepp.getConfig().put("key.token", "t1");
        Freepp.getConfig().put("key.cur.account.type", "mobile");
        ConnectivityManager net = (ConnectivityManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(net).setActiveNetworkInfo(null);
        Activity clear = StartScreens.open(".ui.setting.SettingClearAccountActivity", null, Duration.ofMillis(100));
        clear.findViewById(R.id.clear_account_button).performClick();
        ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        StartScreens.idle(Duration.ofMillis(100));
        // After the sign-out, log-in must be started with is_logout set, the stored token emptied,
        // and this screen finishing.
        Intent next = StartScreens.nextStartedActivityIntent();
        assertEquals(P + ".ui.LoginActivity", next.getComponent().getClassName());
        assertTrue(next.getBooleanExtra("is_logout", false));
        assertEquals("", Freepp.getConfig().getString("key.token", ""));
        assertTrue(clear.isFinishing());
    }

    @Test
    public void aWebPageOpensTheAddressItIsGiven() throws Exception {
        Activity page = StartScreens.open(".ui.webview.WebViewActivity",
                new Intent().setData(Uri.parse("http://localhost/help.html")), Duration.ofMillis(100));
        WebView view = (WebView) page.findViewById(R.id.wv_main);
        // The web view must load the intent's data uri unchanged.
        assertEquals("http://localhost/help.html", shadowOf(view).getLastLoadedUrl());
    }

    @Test
    public void aWebPageOpenedWithoutAnAddressCloses() throws Exception {
        Activity page = StartScreens.open(".ui.webview.WebViewActivity", null, Duration.ofMillis(100));
        // With no data uri, the screen finishes itself instead of showing an empty page.
        assertTrue(page.isFinishing());
    }

    @Test
    public void aWebPageAskingForTheCameraAndMicrophoneGetsNeither() throws Exception {
        Activity page = StartScreens.open(".ui.webview.WebViewActivity",
                new Intent().setData(Uri.parse("http://localhost/help.html")), Duration.ofMillis(100));
        WebView view = (WebView) page.findViewById(R.id.wv_main);
        // One-element array so the anonymous request can record which of grant or deny the client
        // called.
        final String[] answer = new String[1];
        shadowOf(view).getWebChromeClient().onPermissionRequest(new PermissionRequest() {
            public Uri getOrigin() { return Uri.parse("http://localhost/"); }
            public String[] getResources() { return new String[] {RESOURCE_VIDEO_CAPTURE, RESOURCE_AUDIO_CAPTURE}; }
            public void grant(String[] resources) { answer[0] = "granted " + String.join(",", resources); }
            public void deny() { answer[0] = "denied"; }
        });
        // Lets any answer the client posts to the main thread arrive before the check; only a deny
        // passes.
        StartScreens.idle(Duration.ofMillis(100));
        assertEquals("denied", answer[0]);
    }

    @Test
    public void aWebPageFileInputOpensTheChooserAndGetsThePickedFile() throws Exception {
        Activity page = StartScreens.open(".ui.webview.WebViewActivity",
                new Intent().setData(Uri.parse("http://localhost/help.html")), Duration.ofMillis(100));
        WebView view = (WebView) page.findViewById(R.id.wv_main);
        final Uri[][] picked = new Uri[1][];
        // onShowFileChooser must return true to take ownership of the callback; the lambda keeps
        // what the page would be handed.
        assertTrue(shadowOf(view).getWebChromeClient().onShowFileChooser(view, value -> picked[0] = value, null));
        Intent chooser = shadowOf(page).getNextStartedActivityForResult().intent;
        // The started intent is a chooser that wraps a GET_CONTENT intent in EXTRA_INTENT.
        assertEquals(Intent.ACTION_GET_CONTENT, ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getAction());
        Uri file = Uri.parse("content://media/external/file/7");
        // Feeding RESULT_OK with the file back as the page's activity result must reach the
        // callback as a one-element array holding that uri.
        shadowOf(page).receiveResult(chooser, Activity.RESULT_OK, new Intent().setData(file));
        assertEquals(file, picked[0][0]);
    }
}
