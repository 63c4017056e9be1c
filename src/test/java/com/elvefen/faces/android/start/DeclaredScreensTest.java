/*
 * Opens, through StartScreens, each screen the manifest declares, giving it the extras it reads,
 * and records every screen that is not declared, that finishes at once or that throws. All results
 * are reported in a single assertion. A second test checks that the permissions WelcomeActivity
 * asks for are requested in the manifest. A third walks each opened screen's views and flags any
 * tappable view that shows neither text nor a picture, together with keypad and chat-row layouts
 * inflated directly. The data those screens read (launcher run, profile, paired device and robot,
 * account) is inserted before they are opened.
 */
package com.elvefen.faces.android.start;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.elvefen.faces.android.R;
import com.elvefen.faces.android.entity.nim.FriendProfile;
import com.elvefen.faces.android.entity.nim.MyProfile;
import com.elvefen.faces.android.entity.nim.ZmerDevice;
import com.elvefen.faces.android.entity.nim.ZmerRobot;
import com.elvefen.faces.android.manager.nim.DeviceManager;
import com.elvefen.faces.android.manager.nim.NIMAccountManager;
import com.elvefen.faces.android.manager.nim.NIMProfileManager;
import com.elvefen.faces.android.system.Freepp;
import com.elvefen.faces.android.ui.WelcomeActivity;
import com.elvefen.faces.android.ui.contact.FriendInfoActivity;
import com.elvefen.faces.android.ui.me.MePrivacyActivity;
import com.elvefen.faces.android.ui.me.QRCodeShowActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** The built screens the manifest declares for the host, each opened with the extras it reads, and the permissions it names. */
@RunWith(AppTestRunner.class)
public class DeclaredScreensTest {

    @Test
    public void eachOpens() throws Exception {
        // the app has started (its welcome screen stores the screen size), a user is logged in
        // and a camera is paired, with its robot, as the device sync leaves it
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(WelcomeActivity.PERMISSION);
        // The launcher screen gets a full second, so its startup work runs and stores what later
        // screens read.
        StartScreens.open(StartScreens.launcherActivity(), null, Duration.ofSeconds(1));
        Freepp.getConfig().put("key.current.profile.id", "p1");
        // The device, its robot and the mapping between them are inserted together, because the
        // device screens look the robot up through that mapping.
        DeviceManager.getInstance().getDeviceDao().insertDevice(new ZmerDevice("cam-1", "camera", "ipc-1", "CAM0001", "Door camera"));
        ZmerRobot robot = new ZmerRobot();
        robot.setRid("r-cam-1");
        DeviceManager.getInstance().getRobotDao().insertRobot(robot);
        DeviceManager.getInstance().getDeviceRobotMappingDao().insert("cam-1", "r-cam-1");
        // Shared device extras. Each screen gets new Intent(device), a copy, so extras one screen
        // adds do not reach the next.
        Intent device = new Intent().putExtra("key.device.id", "cam-1").putExtra("key.device.ip", "127.0.0.1")
                .putExtra("key.device.name", "Door camera");
        // Each row holds a class name relative to the app package and the intent to open it with,
        // where null means no extras.
        Object[][] screens = {
                {".ui.WelcomeSettingServiceActivity", null},
                {".ui.contact.FriendAliasSettingActivity", new Intent().putExtra("CURRENT_FRIEND_PID", "p2")},
                {".ui.contact.FriendSearchActivity", null},
                {".ui.device.DeviceSettingActivity", new Intent(device)},
                {".ui.device.DeviceShareActivity", new Intent().putExtra("rid", "cam-1")},
                {".ui.device.SchedulerActivity", new Intent(device)},
                {".ui.me.MePrivacyActivity", null},
                {".ui.me.MeRingtoneActivity", null},
                {".ui.mms.makefriend.PeopleMetActivity", null},
                {".ui.becomes.QrcodeGroupActivity", new Intent().putExtra("pid", "g1")},
                {".ui.becomes.SelectFriendListActivity", null},
                {".sso.google.GoogleSigninActivity", null},
                {".streaming.letv.LecloudSettingActivity", new Intent(device)},
                {".ui.WebViewUiActivity", new Intent().putExtra("url", "about:blank").putExtra("title", "Help")},
                {".ui.TestActivity", null},
                {".ui.SSOTestActivity", null},
                {".ui.UploadTestActivity", null},
                {".ui.jsbdemoActivity", null},
                {".testutility.WebSocketEchotestActivity", null},
        };
        // Failures are collected instead of thrown at once, so one run reports every screen that
        // fails.
        List<String> failed = new ArrayList<>();
        for (Object[] screen : screens) {
            try {
                Intent start = new Intent().setClassName(RuntimeEnvironment.getApplication(), StartScreens.fullName((String) screen[0]));
                // A null from resolveActivity means the manifest does not declare the screen. It
                // is still opened, so any other fault it has is also reported.
                if (RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(start, 0) == null) {
                    failed.add(screen[0] + " is not declared");
                }
                Activity opened = StartScreens.open((String) screen[0], (Intent) screen[1], Duration.ofMillis(200));
                // A screen that finishes during startup is counted as failed, even when it threw
                // nothing.
                if (opened.isFinishing()) {
                    failed.add(screen[0] + " closed at once");
                }
                // Activities started while the screen opened are drained first, so the next
                // started activity after the tap can only be the QR screen.
                if (opened instanceof MePrivacyActivity) {
                    while (StartScreens.nextStartedActivity() != null) {
                        // screens started before the tap
                    }
                    opened.findViewById(R.id.rl_qr_item).performClick();
                    assertEquals(QRCodeShowActivity.class.getName(), StartScreens.nextStartedActivity());
                }
            } catch (Throwable t) {
                t.printStackTrace();
                // Any Throwable, assertion errors included, is recorded against the screen, and
                // the loop moves on to the next one.
                failed.add(screen[0] + ": " + t);
            }
        }
        // Comparing with an empty list makes the failure message name every screen that failed.
        assertEquals(new ArrayList<String>(), failed);
    }

    @Test
    public void thePermissionsTheAppAsksForAreDeclared() throws Exception {
        // a device denies at once a permission the manifest does not name
        String[] declared = RuntimeEnvironment.getApplication().getPackageManager().getPackageInfo(
                RuntimeEnvironment.getApplication().getPackageName(), PackageManager.GET_PERMISSIONS).requestedPermissions;
        // What is left after removing the declared names are the permissions the app asks for but
        // the manifest does not name.
        List<String> missing = new ArrayList<>(Arrays.asList(WelcomeActivity.PERMISSION));
        missing.removeAll(Arrays.asList(declared));
        assertEquals(new ArrayList<String>(), missing);
    }

    @Test
    public void theControlsTheCodeTapsShowAWordOrAPlaceholder() throws Exception {
        // The extras the live player reads: source, robot and group ids.
        Intent live = new Intent().putExtra("source_id", "dev1").putExtra("robot_id", "r1").putExtra("group_id", "g1");
        // a user is logged in (the Friends tab and the friend page read the account and its profile)
        NIMAccountManager.getInstance().saveAccount("u1", "secret", "SN1", "p1", "me@example.com");
        NIMProfileManager.getInstance().addProfile(new MyProfile("p1", "u1", "me@example.com", "Me", "Me", "", "", "", 0L, 0, ""));
        Freepp.getConfig().put("key.current.profile.id", "p1");
        FriendProfile friend = new FriendProfile();
        friend.setPid("p2");
        friend.setName("Rex");
        Intent device = new Intent().putExtra("key.device.id", "cam-1").putExtra("key.device.name", "Door camera");
        Object[][] screens = {
                {".ui.wallet.MyWalletActivity", null},
                {".ui.wallet.ServiceBenefitsActivity", null},
                {".streaming.letv.MobilePlayActivity", live},
                {".ui.contact.InvitationRequestActivity", null},
                {".ui.outbound.OutBoundSettingActivity", null},
                {".ui.TestActivity", null},
                {".ui.contact.FriendActivity", null},
                {".ui.SquareActivity", null},
                {".ui.contact.FriendInfoActivity", new Intent().putExtra(FriendInfoActivity.INTENT_PROFILE, friend)},
                {".ui.device.DeviceSettingActivity", device},
                {".streaming.youtube.youtube.YoutubeSettingActivity", device},
                {".ui.outbound.OutBoundActivity", null},
                {".ui.mms.makefriend.PeopleMetActivity", null},
                {".ui.SSOTestActivity", null},
                {".ui.UploadTestActivity", null},
        };
        List<String> blank = new ArrayList<>();
        for (Object[] screen : screens) {
            // Each screen is opened for 200 ms, and then its whole view tree is walked from the
            // decor view.
            Activity opened = StartScreens.open((String) screen[0], (Intent) screen[1], Duration.ofMillis(200));
            blankTapped(opened.getWindow().getDecorView(), screen[0] + "", blank);
        }
        // the call screen's keypad keys and the sign on a row the AI bot replied with, as their rows are laid out
        View keypad = LayoutInflater.from(RuntimeEnvironment.getApplication()).inflate(R.layout.activity_talking, null);
        // The keypad is inflated with no parent, so its keys are checked as laid out, without
        // running the call screen.
        for (int key : new int[]{R.id.zero, R.id.one, R.id.two, R.id.three, R.id.four, R.id.five, R.id.six, R.id.seven,
                R.id.eight, R.id.nine, R.id.star, R.id.pound}) {
            if (!shows(keypad.findViewById(key))) {
                blank.add("activity_talking " + keypad.getResources().getResourceEntryName(key));
            }
        }
        // The AI-bot tip on a received-message row is checked in the same way, straight from its
        // layout.
        if (!shows(LayoutInflater.from(RuntimeEnvironment.getApplication()).inflate(R.layout.mms_msg_list_item_contact_to, null).findViewById(R.id.tv_aibot_tip))) {
            blank.add("mms_msg_list_item_contact_to tv_aibot_tip");
        }
        assertEquals(new ArrayList<String>(), blank);
        for (String page : new String[]{".ui.aibot.AiBotTokenActivity", ".ui.aibot.AiBotLearnActivity", ".ui.aibot.AiBotDataActivity"}) {
            // Each of these pages must show exactly one visible text.
            assertEquals(page, 1, StartScreens.visibleTexts(StartScreens.open(page, null, Duration.ofMillis(100))).size());
        }
    }

    /** Names each shown view that the code looks up and listens to which shows no word and no picture (a banner's pages load later). */
    private static void blankTapped(View view, String screen, List<String> blank) {
        // A hidden view is skipped along with everything below it, since isShown is false for all
        // its children.
        if (!view.isShown()) {
            return;
        }
        // A view is flagged only when the code can find it (it has an id), has given it a click
        // listener, and it shows nothing.
        if (view.getId() != View.NO_ID && view.hasOnClickListeners() && !shows(view)) {
            blank.add(screen + " " + view.getResources().getResourceEntryName(view.getId()));
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                blankTapped(((ViewGroup) view).getChildAt(i), screen, blank);
            }
        }
    }

    /**
     * A view shows something when it is a TextView with non-empty text or an ImageView with a
     * drawable, or when any of its shown children does. A layout counts as soon as one child
     * passes.
     */
    private static boolean shows(View view) {
        if (view instanceof TextView && ((TextView) view).getText().length() > 0
                || view instanceof ImageView && ((ImageView) view).getDrawable() != null) {
            return true;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                // Hidden children are not counted, so text inside a gone child does not make its
                // parent count as showing something.
                if (((ViewGroup) view).getChildAt(i).isShown() && shows(((ViewGroup) view).getChildAt(i))) {
                    return true;
                }
            }
        }
        return false;
    }
}
