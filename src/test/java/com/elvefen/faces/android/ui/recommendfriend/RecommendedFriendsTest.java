/*
 * Runs the recommended-agents screen against a BackendServer that is started once for the class
 * and seeded with two agents. One test checks that the list shows both agents and that the DAO
 * keeps them in the server's order. One points the app at a closed port and expects a failure
 * toast, while the row already stored stays on screen. One adds an agent from its row, accepts on
 * the invite screen, and expects the friendship on the server and the chat screen next. Each test
 * first signs up a fresh account on the shared server.
 */
package com.elvefen.faces.android.ui.recommendfriend;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.elvefen.faces.android.R;
import com.elvefen.faces.android.http.HttpUtil;
import com.elvefen.faces.android.start.StartScreens;
import com.elvefen.faces.android.ui.contact.FriendAgentActivity;
import com.elvefen.faces.android.ui.mms.MsgListActivity;
import com.elvefen.faces.android.ui.moments.StandInAccount;
import com.elvefen.faces.android.ui.recommendfriend.recommend.RecommondFriendDao;
import com.elvefen.faces.android.ui.recommendfriend.recommend.Recommondfriendbean;
import com.elvefen.faces.standin.backend.BackendServer;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.ConscryptMode;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

/** The recommended friends screen shows the agents the server recommends and keeps them for next time. */
@RunWith(RobolectricTestRunner.class)
@ConscryptMode(ConscryptMode.Mode.OFF)
public class RecommendedFriendsTest {
    /**
     * Shared by every test of the class; it is started before the first test and stopped after the
     * last.
     */
    private static BackendServer server;

    @BeforeClass
    public static void startServer() throws Exception {
        server = StandInAccount.startServer();
        // Added in this order, which is the order the stored rows are expected in after the list
        // loads.
        server.store().addRecommendedAgent("ag-weather", "Weather Bot", "forecasts", server.fileUrl("weather.png"));
        server.store().addRecommendedAgent("ag-news", "News Bot", "headlines", server.fileUrl("news.png"));
    }

    @After
    public void letTheAppsAnswersFinish() throws Exception {
        // Runs after each test so the app's pending answers are dealt with before the next test
        // starts.
        com.elvefen.faces.android.ui.contact.ServerSession.letTheAppsAnswersFinish();
    }

    @AfterClass
    public static void stopServer() {
        server.stop();
    }

    @Test
    public void theServersRecommendationsAreListedAndKept() throws Exception {
        StandInAccount.signUp(server);
        Activity list = StartScreens.open(".ui.recommendfriend.RobotListRecyclerViewActivity", null, Duration.ofMillis(200));
        assertTrue(StartScreens.visibleTexts(list).toString(),
                StandInAccount.await(() -> StartScreens.visibleTexts(list).containsAll(java.util.Arrays.asList("Weather Bot", "News Bot"))));
        // Both agents from the server end up in the local store, with the first-added one at index
        // 0.
        assertEquals(2, RecommondFriendDao.queryAll().size());
        assertEquals("ag-weather", RecommondFriendDao.queryAll().get(0).getAgid());
    }

    @Test
    public void withoutTheServerTheKeptRecommendationsStayAndTheUserIsTold() throws Exception {
        StandInAccount.signUp(server);
        // A row kept from an earlier visit; it must still be listed when the server can't be
        // reached.
        RecommondFriendDao.insertShop(new Recommondfriendbean(null, "forecasts", "Weather Bot", null, null, "ag-weather", null, null, 0));
        // Binding port 0 takes a free port from the system, and closing it at once leaves a port
        // nothing listens on, so the app's requests there fail to connect.
        java.net.ServerSocket closed = new java.net.ServerSocket(0);
        closed.close();
        HttpUtil.setCurrentPort(closed.getLocalPort());
        Activity list = StartScreens.open(".ui.recommendfriend.RobotListRecyclerViewActivity", null, Duration.ofMillis(200));
        String failed = list.getString(R.string.STRID_999_101);
        // Waits until the latest toast is the failure text, read from the screen's own resources.
        assertTrue(StandInAccount.await(() -> failed.equals(ShadowToast.getTextOfLatestToast())));
        assertTrue(StartScreens.visibleTexts(list).contains("Weather Bot"));
    }

    @Test
    public void anAgentAddedFromTheListBecomesAFriendAndItsChatOpens() throws Exception {
        String me = StandInAccount.signUp(server);
        Activity list = StartScreens.open(".ui.recommendfriend.RobotListRecyclerViewActivity", null, Duration.ofMillis(200));
        RecyclerView rows = (RecyclerView) list.findViewById(R.id.rv_robot_list);
        // Waits until both rows are bound and the News Bot text is on screen before touching any
        // row.
        assertTrue(StandInAccount.await(() -> rows.getChildCount() == 2 && StartScreens.visibleTexts(list).contains("News Bot")));
        // Drains the activities already started, so the next one read is the one the add click
        // starts.
        while (StartScreens.nextStartedActivity() != null) { }
        // Row order is not assumed: each bound row's name is checked, and only News Bot's add icon
        // is clicked.
        for (int i = 0; i < rows.getChildCount(); i++) {
            View row = rows.getChildAt(i);
            if ("News Bot".contentEquals(((TextView) row.findViewById(R.id.tv_robot_name)).getText())) {
                row.findViewById(R.id.ib_robot_add_icon).performClick();
            }
        }
        Intent agent = StartScreens.nextStartedActivityIntent();
        assertEquals(FriendAgentActivity.class.getName(), agent.getComponent().getClassName());

        // Opens the invite screen with the exact intent the row sent, so it gets the agent's
        // extras.
        Activity invite = StartScreens.open(FriendAgentActivity.class.getName(), agent, Duration.ofMillis(200));
        invite.findViewById(R.id.tv_invitation).performClick();
        // an agent takes the invitation at once: friends on the server, and its chat opens
        assertTrue(StandInAccount.await(invite::isFinishing));
        // The server's store now lists ag-news among the friends of the account signed up above.
        assertTrue(server.store().friendsOf(me).containsKey("ag-news"));
        assertEquals(MsgListActivity.class.getName(), StartScreens.nextStartedActivity());
    }
}
