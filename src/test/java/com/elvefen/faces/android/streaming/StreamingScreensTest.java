/*
 * Opens the streaming screens under the plain Robolectric runner and checks what a user meets. The
 * live player's controls are checked in portrait and again after the screen turns itself to
 * landscape; the YouTube list is checked to open; the YouTube setting screen is checked for its
 * layout and for its answers to a cancelled sign-in and to an authorization error from its status
 * check. The player is built with Robolectric.buildActivity so its controller can deliver a
 * configuration change; the others go through StartScreens.open. StartScreens.idle advances the
 * main looper between steps so posted work is done before each check.
 */
package com.elvefen.faces.android.streaming;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;

import com.elvefen.faces.android.R;
import com.elvefen.faces.android.start.StartScreens;
import com.elvefen.faces.android.streaming.letv.MobilePlayActivity;

import java.time.Duration;
import java.util.ArrayList;

import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.elvefen.faces.android.streaming.youtube.youtube.YoutubeSettingActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StreamingScreensTest {

    /**
     * Pins a 360 by 640 dp xhdpi portrait screen, so the later "+land" qualifier turns the same
     * device to landscape.
     */
    @Test
    @Config(qualifiers = "w360dp-h640dp-xhdpi")
    public void liveStreamScreenOpensFromThePlayerAction() throws Exception {
        // what LePlayerFragment.startMobilePlayActivity sends
        Intent intent = new Intent("com.quarovex.freeppmobile.android.action.play.streaming.ls");
        intent.putExtra("source_id", "dev1");
        intent.putExtra("robot_id", "r1");
        intent.putExtra("group_id", "g1");
        // setup() takes the activity through create, start and resume; the controller is kept to
        // send the configuration change later.
        ActivityController<MobilePlayActivity> opened = Robolectric.buildActivity(MobilePlayActivity.class, intent).setup();
        StartScreens.idle(Duration.ofSeconds(1));
        Activity play = opened.get();
        assertFalse(play.isFinishing());
        assertNotNull(play.findViewById(R.id.videoContainer));
        // No unseen views are allowed, both here in portrait and after the turn to landscape.
        assertEquals(new ArrayList<String>(), StartScreens.unseenViews(play));
        assertFalse(play.findViewById(R.id.iv_volume1).isShown()); // one set of controls in portrait
        assertTrue(play.findViewById(R.id.iv_volume).isEnabled()); // the stream is ready: a touch reaches the controls

        // Each tap on this view toggles the quality buttons: shown after the first tap, hidden
        // again after the second.
        View quality = play.findViewById(R.id.ll_her_painting);
        quality.performClick();
        assertTrue(play.findViewById(R.id.btn_hdv).isShown());
        quality.performClick();
        assertFalse(play.findViewById(R.id.btn_hdv).isShown());
        // Each button's bitmap is taken before the click and compared pixel by pixel after it, so
        // a click that leaves the same image fails with the button's resource name in the message.
        for (int id : new int[] {R.id.iv_play_pause, R.id.iv_volume}) { // the stand-in records nothing
            ImageView button = play.findViewById(id);
            Bitmap before = ((BitmapDrawable) button.getDrawable()).getBitmap();
            button.performClick();
            assertFalse(play.getResources().getResourceEntryName(id) + " shows its new state",
                    before.sameAs(((BitmapDrawable) button.getDrawable()).getBitmap()));
        }

        // Full screen only requests landscape; the test then switches the qualifiers itself and
        // sends the configuration change.
        play.findViewById(R.id.iv_full_screen).performClick();
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, play.getRequestedOrientation());
        RuntimeEnvironment.setQualifiers("+land");
        // assertSame checks the player handles the change in place and is not recreated, so the
        // views looked up below belong to the same activity.
        assertSame(play, opened.configurationChange().get()); // the player turns itself
        StartScreens.idle(Duration.ofMillis(100));
        // In landscape the second set of controls shows and the portrait volume control is hidden.
        assertTrue(play.findViewById(R.id.iv_volume1).isShown());
        assertFalse(play.findViewById(R.id.iv_volume).isShown());
        assertEquals(new ArrayList<String>(), StartScreens.unseenViews(play));
    }

    @Test
    public void youtubeListScreenOpens() throws Exception {
        Activity list = StartScreens.open(".streaming.youtube.youtube.YoutubeListActivity", null, Duration.ofSeconds(1));
        assertFalse(list.isFinishing());
    }

    @Test
    public void theYoutubeSettingShowsItsHintBelowTheErrorLineAndTellsThatGoogleSignInDeclined() throws Exception {
        // the camera's action, with the error line shown (the default when the sender does not say)
        Intent sent = new Intent("com.quarovex.freeppmobile.android.action.streaming.setting.yt")
                .putExtra("key.device.id", "cam-1").putExtra("key.device.ip", "127.0.0.1").putExtra("key.device.name", "Door camera");
        // Resolving the action through the package manager checks that the manifest routes it to
        // YoutubeSettingActivity, then the screen is opened with the same intent.
        ResolveInfo found = RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(sent, 0);
        assertEquals(YoutubeSettingActivity.class.getName(), found.activityInfo.name);
        Activity youtube = StartScreens.open(found.activityInfo.name, sent, Duration.ofMillis(200));
        View error = youtube.findViewById(R.id.tv_error_msg);
        View hint = youtube.findViewById(R.id.tv_hint);
        // The hint must be laid out and begin exactly at the bottom edge of the error line.
        assertTrue(hint.isLaidOut());
        assertEquals(error.getBottom(), hint.getTop());

        youtube.findViewById(R.id.btn_next).performClick();
        // Next starts sign-in for a result; answering RESULT_CANCELED with no data must show the
        // declined message in a dialog while the screen stays open.
        ShadowActivity.IntentForResult signIn = shadowOf(youtube).getNextStartedActivityForResult();
        shadowOf(youtube).receiveResult(signIn.intent, Activity.RESULT_CANCELED, null);
        StartScreens.idle(Duration.ofMillis(100));
        TextView message = (TextView) ShadowDialog.getLatestDialog().findViewById(android.R.id.message);
        assertEquals(youtube.getString(R.string.STRID_086_008), message.getText().toString());
        assertFalse(youtube.isFinishing());
    }

    @Test
    public void aStatusCheckRefusedForAuthorizationAsksForAccessAgain() throws Exception {
        Intent sent = new Intent("com.quarovex.freeppmobile.android.action.streaming.setting.yt")
                .putExtra("key.device.id", "cam-1").putExtra("key.device.ip", "127.0.0.1").putExtra("key.device.name", "Door camera");
        Activity youtube = StartScreens.open(YoutubeSettingActivity.class.getName(), sent, Duration.ofMillis(200));
        youtube.findViewById(R.id.btn_next).performClick();
        Intent signIn = shadowOf(youtube).getNextStartedActivityForResult().intent;
        // what the streaming status check's thread sends when YouTube answers with an authorization error
        java.lang.reflect.Field handler = YoutubeSettingActivity.class.getDeclaredField("mHandler");
        handler.setAccessible(true);
        ((android.os.Handler) handler.get(youtube)).sendEmptyMessage(YoutubeSettingActivity.MSG_GET_STREAMING_STATUS_AUTH_ERROR);
        StartScreens.idle(Duration.ofMillis(100));
        // A second start for result with the same action as the first sign-in shows that access is
        // asked for again.
        ShadowActivity.IntentForResult asked = shadowOf(youtube).getNextStartedActivityForResult();
        assertEquals(signIn.getAction(), asked.intent.getAction());
        assertFalse(youtube.isFinishing());
    }
}
