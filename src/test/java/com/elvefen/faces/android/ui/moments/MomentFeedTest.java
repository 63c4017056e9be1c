/*
 * Seeds the app's moment store directly with a friends-only moment by the current profile,
 * carrying two locally available pictures. The tests then check how the feed, user, tab and detail
 * screens show it. Like and comment counts are checked through the manager without any screen. The
 * `@Before` method runs before every test and sets the current profile and the `ANDROID_ID` the
 * app derives its client id from. The tab test adds a public moment, and the detail test adds a
 * second own moment announced through the UI event centre.
 */
package com.elvefen.faces.android.ui.moments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.provider.Settings;
import android.view.View;

import com.elvefen.faces.android.R;
import com.elvefen.faces.android.entity.moment.Attachment;
import com.elvefen.faces.android.entity.moment.Moment;
import com.elvefen.faces.android.manager.impl.MomentsManager;
import com.elvefen.faces.android.manager.impl.UiEventCenter;
import com.elvefen.faces.android.manager.message.MomentManagerUiMessage;
import com.elvefen.faces.android.start.StartScreens;
import com.elvefen.faces.android.system.Freepp;
import com.elvefen.faces.android.utility.DateUtil;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/** The friends' feed and one user's moments show what the server gave (a moment with two pictures); likes and comments are kept. */
@RunWith(RobolectricTestRunner.class)
public class MomentFeedTest {
    static final String ME = "p-me-0001";
    private Moment moment;

    @Before
    public void aMomentFromTheServer() throws Exception {
        Freepp.getConfig().put("key.current.profile.id", ME);
        // a device has an ANDROID_ID; the client id is made from it
        Settings.Secure.putString(Freepp.context.getContentResolver(), Settings.Secure.ANDROID_ID, "a1b2c3d4e5f60718");
        moment = new Moment();
        // the app keeps its database open across tests: each test has a moment of its own
        moment.setMomentId("mnt-" + System.nanoTime());
        moment.setOwnerId(ME);
        moment.setOriginId(ME);
        moment.setAuthor(ME);
        moment.setMsg("sunny day at the lake");
        moment.setPublicType("friend");
        moment.setCreateTime(DateUtil.getCurrentTime());
        moment.setLastModify(DateUtil.getCurrentTime());
        // its two pictures, on the phone as the app keeps them once fetched
        String picture = new File(getClass().getResource("/moment-picture.png").toURI()).getPath();
        List<Attachment> pictures = new ArrayList<Attachment>();
        for (int i = 1; i <= 2; i++) {
            Attachment attachment = new Attachment();
            attachment.setMomentId(moment.getMomentId());
            attachment.setAttachId(i);
            attachment.setMine("image/png");
            // The remote URL is unique per moment and picture. With `setPathLocal` pointing at a
            // bundled test picture, the screens can show the images without fetching them.
            attachment.setPath("https://localhost/files/" + moment.getMomentId() + "-" + i);
            attachment.setPathLocal(picture);
            attachment.setCreateTime(moment.getCreateTime());
            pictures.add(attachment);
        }
        moment.setAttachList(pictures);
        // The attachment count is stored separately from the list and set to match it: 2.
        moment.setHasAttach(pictures.size());
        MomentsManager.getInstance().saveMoment(Collections.singletonList(moment));
    }

    @Test
    @Config(qualifiers = "w360dp-h640dp-xhdpi")
    public void theFriendsFeedShowsTheMoment() throws Exception {
        Activity feed = StartScreens.open(".ui.moments.FriendMomentActivity", null, Duration.ofSeconds(2));
        assertTrue(StartScreens.visibleTexts(feed).toString(), StartScreens.visibleTexts(feed).contains("sunny day at the lake"));
        assertEquals(new ArrayList<String>(), StartScreens.unseenViews(feed));
    }

    @Test
    public void oneUsersMomentsShowTheMoment() throws Exception {
        Intent intent = new Intent().putExtra("freepp_id", ME);
        Activity user = StartScreens.open(".ui.moments.UserMomentActivity", intent, Duration.ofSeconds(2));
        assertTrue(StartScreens.visibleTexts(user).toString(), StartScreens.visibleTexts(user).toString().contains("sunny day at the lake"));
    }

    @Test
    public void aLikeAndACommentAreKeptOnTheMoment() {
        // One like and one comment, so both counters on the stored moment are expected to read 1.
        MomentsManager.getInstance().requestAddRemark(moment);
        MomentsHelper.replyMoment(moment, null, "lovely");
        Moment stored = MomentsManager.getInstance().getMoment(moment.getMomentId());
        assertEquals(1, stored.getHasRemark());
        assertEquals(1, stored.getHasComment());
    }

    @Test
    public void tappingTheTabsSwitchesBetweenPublicAndFriendsMoments() throws Exception {
        Moment open = new Moment();
        open.setMomentId("mnt-all-" + System.nanoTime());
        open.setOwnerId(ME);
        open.setOriginId("p-friend-0002");
        open.setAuthor("p-friend-0002");
        open.setMsg("a friend's moment for all");
        // "all" marks a public moment. The friends tab (the default) should hide it and the public
        // tab should show it, while the friends-only "sunny day" moment stays on the friends tab.
        open.setPublicType("all");
        open.setCreateTime(DateUtil.getCurrentTime());
        open.setLastModify(DateUtil.getCurrentTime());
        MomentsManager.getInstance().saveMoment(Collections.singletonList(open));
        Activity feed = StartScreens.open(".ui.moments.FriendMomentActivity", null, Duration.ofSeconds(2));
        assertFalse(StartScreens.visibleTexts(feed).contains("a friend's moment for all"));

        tapTab(feed, R.string.rows_moments_public);
        assertTrue(StartScreens.visibleTexts(feed).toString(), StartScreens.visibleTexts(feed).contains("a friend's moment for all"));
        tapTab(feed, R.string.tab_friends);
        assertFalse(StartScreens.visibleTexts(feed).contains("a friend's moment for all"));
        assertTrue(StartScreens.visibleTexts(feed).toString(), StartScreens.visibleTexts(feed).contains("sunny day at the lake"));
    }

    @Test
    public void aMomentsDetailKeepsShowingItWhenAnotherMomentIsSent() throws Exception {
        Activity detail = StartScreens.open(".ui.moments.MomentDetailActivity",
                new Intent().putExtra("moment_base", MomentsManager.getInstance().getMoment(moment.getMomentId())), Duration.ofSeconds(1));
        Moment other = new Moment();
        other.setMomentId("mnt-other-" + System.nanoTime());
        other.setOwnerId(ME);
        other.setOriginId(ME);
        other.setAuthor(ME);
        other.setMsg("my new moment");
        other.setPublicType("friend");
        other.setCreateTime(DateUtil.getCurrentTime());
        other.setLastModify(DateUtil.getCurrentTime());
        // the user sent another moment meanwhile: the app tells its screens that moment's row is sent
        int row = (int) MomentsManager.getInstance().saveMoment(other);
        UiEventCenter.post("MOMENTS_MANAGER_TOPIC", MomentManagerUiMessage.WHAT_MOMENTS_CREATE, row);
        // Lets the detail screen handle the create event before its text is checked. It must still
        // show its own moment, not the new one.
        StartScreens.idle(Duration.ofSeconds(1));
        assertTrue(StartScreens.visibleTexts(detail).toString(), StartScreens.visibleTexts(detail).contains("sunny day at the lake"));
        assertFalse(StartScreens.visibleTexts(detail).contains("my new moment"));
    }

    /** Taps the shown tab that reads the label (the tab is the label's parent). */
    private static void tapTab(Activity feed, int label) {
        ArrayList<View> found = new ArrayList<View>();
        // Collects every view whose text contains the tab label and taps the first one found. The
        // label's parent is clicked because that parent is the clickable tab.
        feed.getWindow().getDecorView().findViewsWithText(found, feed.getString(label), View.FIND_VIEWS_WITH_TEXT);
        ((View) found.get(0).getParent()).performClick();
        StartScreens.idle(Duration.ofSeconds(1));
    }
}
