package com.elvefen.faces.android.ui.moments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.os.Environment;
import android.os.Handler;
import android.widget.EditText;

import com.elvefen.faces.android.R;

import com.elvefen.faces.android.entity.nim.MyProfile;
import com.elvefen.faces.android.manager.impl.MomentsManager;
import com.elvefen.faces.android.manager.impl.UiEventCenter;
import com.elvefen.faces.android.manager.message.MomentManagerUiMessage;
import com.elvefen.faces.android.manager.nim.NIMProfileManager;
import com.elvefen.faces.android.start.StartScreens;
import com.elvefen.faces.android.ui.widget.PullRefrashListView;
import com.elvefen.faces.standin.backend.BackendServer;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.annotation.ConscryptMode;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowStatFs;

import java.time.Duration;
import java.util.ArrayList;
import java.util.concurrent.atomic.AtomicBoolean;

/** The feed and one user's moments as the server gives them: a friend's moment with its author's name; my own on a new phone; my new moment and comment on the open feed; a moment's text translated. */
@RunWith(RobolectricTestRunner.class)
@ConscryptMode(ConscryptMode.Mode.OFF)
public class MomentServerFeedTest {
    /**
     * Shared by every test in the class; set in startServer and stopped in stopServer.
     */
    private static BackendServer server;

    @BeforeClass
    public static void startServer() throws Exception {
        server = StandInAccount.startServer();
    }

    @After
    public void letTheAppsAnswersFinish() throws Exception {
        com.elvefen.faces.android.ui.contact.ServerSession.letTheAppsAnswersFinish();
    }

    @AfterClass
    public static void stopServer() {
        server.stop();
    }

    /**
     * The signed-in user posts a moment for friends through the app; waits until the app has the server's answer
     * and has told its screens (a second after it: a feed opened meanwhile would fetch its timeline once more).
     */
    private static void post(String pid, String text) throws Exception {
        AtomicBoolean told = new AtomicBoolean();
        // The callback only observes; returning false leaves the message to the app's own
        // handlers.
        Handler.Callback created = msg -> {
            // compareAndSet(false, ...) latches true: once the create message is seen, later
            // messages of other kinds cannot reset it.
            told.compareAndSet(false, msg.what == MomentManagerUiMessage.WHAT_MOMENTS_CREATE);
            return false;
        };
        UiEventCenter.subscribe("MOMENTS_MANAGER_TOPIC", created);
        try {
            MomentsHelper.sendMoment(pid, "friend", text, null, null);
            // Both conditions are needed. The message shows the screens were told, and status 1 on
            // a stored moment with this text shows the server's answer was written back.
            assertTrue("posted", StandInAccount.await(() -> told.get() && MomentsManager.getInstance().getMomentsOfSomeone("", pid).stream()
                    .anyMatch(m -> text.equals(m.getMsg()) && m.getMomentStatus() == 1)));
        } finally {
            // Unsubscribed in finally, so a failed wait does not leave the callback on the topic
            // for later tests.
            UiEventCenter.unSubscribe("MOMENTS_MANAGER_TOPIC", created);
        }
    }

    private static boolean shows(Activity screen, String text) {
        // Matches against the string form of all visible texts, so a substring of a longer line
        // also counts.
        return StartScreens.visibleTexts(screen).toString().contains(text);
    }

    @Test
    public void theFeedShowsAFriendsMomentWithItsAuthorsName() throws Exception {
        // The friend signs up and posts first; the later sign-up of me makes me the current
        // profile.
        String friend = StandInAccount.signUp(server);
        // The name is set only on the server's profile, so seeing it proves the feed looked the
        // author up from the server.
        server.store().profile(friend).addProperty("name", "Fiona");
        post(friend, "kites over the bay");
        String me = StandInAccount.signUp(server);
        // Friendship is made on the server after the friend's post, so the feed can only learn of
        // it by fetching.
        server.store().befriend(me, friend);
        Activity feed = StartScreens.open(".ui.moments.FriendMomentActivity", null, Duration.ofSeconds(1));
        // The assertion message is the visible-text dump, printed if the wait runs out.
        assertTrue(StartScreens.visibleTexts(feed).toString(), StandInAccount.await(() -> shows(feed, "kites over the bay")));
        assertTrue(StartScreens.visibleTexts(feed).toString(), shows(feed, "Fiona"));
    }

    @Test
    public void myOwnMomentsComeFromTheServerOnANewPhone() throws Exception {
        String me = StandInAccount.signUp(server);
        post(me, "my first moment");
        MomentsManager.getInstance().deleteAllMomentsByAuthorId(me); // a new phone keeps none of them
        // Confirms the local store is empty, so anything shown afterwards came from the server.
        assertEquals(0, MomentsManager.getInstance().getMomentsOfSomeone("", me).size());
        // The freepp_id extra selects whose moments the screen lists, here the signed-in user's
        // own.
        Activity mine = StartScreens.open(".ui.moments.UserMomentActivity", new Intent().putExtra("freepp_id", me), Duration.ofSeconds(1));
        assertTrue(StartScreens.visibleTexts(mine).toString(), StandInAccount.await(() -> shows(mine, "my first moment")));
    }

    @Test
    public void myNewMomentAndMyCommentShowOnTheOpenFeed() throws Exception {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 100, 100, 100);
        String me = StandInAccount.signUp(server);
        post(me, "an older moment");
        // kept on the server only: the feed shows it once its own fetch has answered (answered after the next page's,
        // that fetch turns "more" on again)
        MomentsManager.getInstance().deleteAllMomentsByAuthorId(me);
        Activity feed = StartScreens.open(".ui.moments.FriendMomentActivity", null, Duration.ofSeconds(1));
        assertTrue(StartScreens.visibleTexts(feed).toString(), StandInAccount.await(() -> shows(feed, "an older moment")));
        // scrolled to the bottom: the next page is asked for and loaded
        PullRefrashListView list = feed.findViewById(R.id.lv_message);
        // Reports the last item as visible, which is how the list notices the bottom and asks for
        // the next page.
        list.onScroll(list, 0, list.getCount(), list.getCount());
        // hasMoreData turning false means the next page's answer came back and ended the list.
        assertTrue("the last page", StandInAccount.await(() -> !list.hasMoreData()));
        // a text moment from the feed's menu
        feed.findViewById(R.id.btn_text).performClick();
        // The menu starts the post screen for a result. It is built by hand from that intent
        // because Robolectric does not start it.
        IntentForResult toPost = Shadows.shadowOf(feed).getNextStartedActivityForResult();
        Activity post = Robolectric.buildActivity(MomentPostTextActivity.class, toPost.intent).setup().get();
        ((EditText) post.findViewById(R.id.momn_Editor_msg_content)).setText("a new moment");
        post.findViewById(R.id.iv_momn_do_post).performClick();
        // The post screen finishes once the send is done.
        assertTrue("posted", StandInAccount.await(post::isFinishing));
        // Hands the post screen's result back to the feed as if it had returned, which is what
        // makes the feed show the new moment.
        Shadows.shadowOf(feed).receiveResult(toPost.intent, Shadows.shadowOf(post).getResultCode(), Shadows.shadowOf(post).getResultIntent());
        assertTrue(StartScreens.visibleTexts(feed).toString(), StandInAccount.await(() -> shows(feed, "a new moment")));
        // my comment on it, under my name, which the phone keeps after the feed opened (as the log-in's profiles arrive)
        MyProfile mine = new MyProfile(me);
        mine.setName("Mona");
        // Stored only after the feed opened, so the comment line must pick the name up from this
        // stored profile; the check expects the name, a colon, then the text.
        NIMProfileManager.getInstance().getProfileDao().insertProfile(mine);
        // findViewById takes the first reply button in the feed's view tree.
        feed.findViewById(R.id.btn_reply).performClick();
        ((EditText) feed.findViewById(R.id.et_comment)).setText("nice one");
        feed.findViewById(R.id.btn_send).performClick();
        assertTrue(StartScreens.visibleTexts(feed).toString(), StandInAccount.await(() -> shows(feed, "Mona: nice one")));
    }

    @Test
    public void aMomentsTranslateShowsTheServersTranslation() throws Exception {
        String me = StandInAccount.signUp(server);
        post(me, "Good morning, Orla");
        // kept on the server only: the feed shows it once its own fetch has answered (whose reload would drop a translation asked before it)
        MomentsManager.getInstance().deleteAllMomentsByAuthorId(me);
        Activity feed = StartScreens.open(".ui.moments.FriendMomentActivity", null, Duration.ofSeconds(1));
        assertTrue(StartScreens.visibleTexts(feed).toString(), StandInAccount.await(() -> shows(feed, "Good morning, Orla")));
        ArrayList<android.view.View> links = new ArrayList<>();
        // Collects every view showing the STRID_081_078 string; the clickable item is the parent
        // of the first one found.
        feed.getWindow().getDecorView().findViewsWithText(links, feed.getString(R.string.STRID_081_078), android.view.View.FIND_VIEWS_WITH_TEXT);
        ((android.view.View) links.get(0).getParent()).performClick();
        // The result is ignored so the assertion below repeats the check and prints the visible
        // texts on failure.
        StandInAccount.await(() -> shows(feed, "[en] Good morning, Orla"));
        assertTrue(StartScreens.visibleTexts(feed).toString(), shows(feed, "[en] Good morning, Orla"));
    }
}
