/*
 * Drives the text post screen under Robolectric and checks what reaches the moments store for the
 * signed-in profile. Before each test, signedIn gives the test a fresh profile id and makes
 * external storage look mounted. Each test then opens MomentPostTextActivity through StartScreens.
 * mine() reads that profile's stored moments back, so the checks see only what the test itself
 * posted. The voice case checks that answering the screen's microphone request leads on to the
 * audio recorder screen.
 */
package com.elvefen.faces.android.ui.moments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Environment;
import android.widget.EditText;

import com.elvefen.faces.android.R;
import com.elvefen.faces.android.entity.moment.Moment;
import com.elvefen.faces.android.manager.impl.MomentsManager;
import com.elvefen.faces.android.start.StartScreens;
import com.elvefen.faces.android.system.Freepp;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.List;

/** A user writes a moment on the post screen and sends it; it is stored for the feed. */
@RunWith(RobolectricTestRunner.class)
public class MomentPostTest {
    // the app keeps its database open across tests: each test posts as a profile of its own
    private static String ME;

    @Before
    public void signedIn() {
        // System.nanoTime makes the id differ from every earlier test's, so moments left in the
        // open database by another test never show up in mine().
        ME = "p-poster-" + System.nanoTime();
        // Set before the screen opens, because the posted moment is stored under the current
        // profile id, which is the id mine() queries.
        Freepp.getConfig().put("key.current.profile.id", ME);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // Registers 100 for each block count of the storage directory, so any free-space check on
        // it reads non-zero figures.
        ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 100, 100, 100);
    }

    static List<Moment> mine() {
        // Reads the store directly rather than the screen, so the checks cover what was saved, not
        // what was drawn.
        return MomentsManager.getInstance().getMomentsOfSomeone("", ME);
    }

    @Test
    public void aTextMomentIsPosted() throws Exception {
        Activity post = StartScreens.open(".ui.moments.MomentPostTextActivity", null, Duration.ofSeconds(1));
        // the public/friends choice is switched off (FriendMomentActivity.closeOpenFriedFunc)
        assertFalse(post.findViewById(R.id.rb_open).isShown());
        assertFalse(post.findViewById(R.id.rb_friend).isShown());
        ((EditText) post.findViewById(R.id.momn_Editor_msg_content)).setText("hello moments");
        post.findViewById(R.id.iv_momn_do_post).performClick();
        // Posting completes off the main thread. The loop polls up to 50 times, sleeping 100 ms
        // and idling 100 ms each round, about 10 s at most, and stops as soon as a moment appears.
        for (int i = 0; i < 50 && mine().isEmpty(); i++) {
            Thread.sleep(100);
            StartScreens.idle(Duration.ofMillis(100));
        }
        List<Moment> mine = mine();
        // Exactly one moment is expected, so a second stored copy from a repeated send fails here.
        assertEquals(1, mine.size());
        assertEquals("hello moments", mine.get(0).getMsg());
        // With the public/friends choice hidden, the moment is stored with the "friend" type.
        assertEquals("friend", mine.get(0).getPublicType());
    }

    @Test
    public void anEmptyMomentIsNotPosted() throws Exception {
        Activity post = StartScreens.open(".ui.moments.MomentPostTextActivity", null, Duration.ofSeconds(1));
        // The editor is left empty.
        post.findViewById(R.id.iv_momn_do_post).performClick();
        // The sleep plus a second of idling gives any send time to happen, so the empty result
        // below is not just an early read.
        Thread.sleep(300);
        StartScreens.idle(Duration.ofSeconds(1));
        assertTrue(mine().isEmpty());
        // The refusal shows as the moments_post_empty toast, which ShadowToast reads back.
        assertEquals(post.getString(R.string.moments_post_empty), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void theVoiceRecorderOpensOnceTheUserAllowsTheMicrophone() throws Exception {
        // the feed's voice button opens the post screen, which first asks for the microphone
        Activity post = StartScreens.open(".ui.moments.MomentPostTextActivity", new Intent().putExtra("send_way", 3), Duration.ofSeconds(1));
        // The screen asked for permissions while opening; the last request carries the code and
        // names that must be echoed back.
        ShadowActivity.PermissionsRequest asked = shadowOf(post).getLastRequestedPermission();
        // Granting them in the shadow application keeps any later permission check in agreement
        // with the result delivered below.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(asked.requestedPermissions);
        int[] allowed = new int[asked.requestedPermissions.length]; // each PERMISSION_GRANTED (0)
        // Delivers the answer directly, as the system would after the user allows it.
        post.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, allowed);
        // The recorder is started for a result, so it is read from the started-for-result queue.
        Intent next = shadowOf(post).getNextStartedActivityForResult().intent;
        assertEquals(new ComponentName(post, MomentPostAudioActivity.class), next.getComponent());
    }
}
