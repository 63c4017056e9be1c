/*
 * Exercises the recommended-group page and list against the backend in ServerSession. The first
 * test feeds the page the extras the list sends, then checks its texts and the QR code launch. The
 * second seeds an agent and two group templates, lists them and joins one through its page. It
 * then follows the created group from the server's store into GroupManager. The server starts once
 * for the class, and after each test the app's answers are left to finish.
 */
package com.elvefen.faces.android.ui.recommendgroup;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static com.elvefen.faces.android.ui.contact.ServerSession.server;
import static com.elvefen.faces.android.ui.contact.ServerSession.waitFor;

import android.app.Activity;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;

import com.elvefen.faces.android.R;
import com.elvefen.faces.android.entity.nim.Group;
import com.elvefen.faces.android.manager.nim.GroupManager;
import com.elvefen.faces.android.start.StartScreens;
import com.elvefen.faces.android.ui.becomes.QrcodeRecommondGroupActivity;
import com.elvefen.faces.android.ui.contact.ServerSession;
import com.elvefen.faces.standin.backend.BackendStore;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.ConscryptMode;

import java.time.Duration;
import java.util.List;

import static org.robolectric.Shadows.shadowOf;

/** A recommended group shows its name, intro and size, and its QR code can be opened to share it. */
@RunWith(RobolectricTestRunner.class)
@ConscryptMode(ConscryptMode.Mode.OFF) // the JDK's TLS talks to the stand-in
public class GroupRecommendTest {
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

    @Test
    public void aRecommendedGroupShowsItselfAndOpensItsQrCode() throws Exception {
        // what the recommended-group list sends for the group tapped
        Intent picked = new Intent().putExtra("gtid", "gt-0007").putExtra("name", "Chess lovers")
                .putExtra("description", "Daily puzzles").putExtra("agids", 4);
        // The intent mimics a list tap; agids is an int extra, so the value 4 is shown on the page
        // as "(4 members)".
        Activity group = StartScreens.open(".ui.recommendgroup.GroupRecommondActivity", picked, Duration.ofSeconds(1));
        List<String> texts = StartScreens.visibleTexts(group);
        // texts.toString() as the failure message shows everything that was visible when the check
        // failed.
        assertTrue(texts.toString(), texts.contains("Chess lovers") && texts.contains("Daily puzzles") && texts.contains("(4 members)"));
        group.findViewById(R.id.rl_code).performClick();
        // The QR page is read from the application's queue of started activities and must carry
        // the same gtid the page was given.
        Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(QrcodeRecommondGroupActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("gt-0007", next.getStringExtra("gtid"));
    }

    @Test
    public void theRecommendedGroupsAreListedAndOneJoinedWithItsAgents() throws Exception {
        ServerSession.startTheApp();
        // ag-chess is the agent the gt-chess template names; gt-hiking names none, so only the
        // chess group gets an agent member.
        server.store().addRecommendedAgent("ag-chess", "Chess Bot", "puzzles", "");
        server.store().addGroupTemplate("gt-chess", "Chess lovers", "Daily puzzles", "", "ag-chess");
        server.store().addGroupTemplate("gt-hiking", "Hikers", "Weekend trails", "");
        // me is the account id that the later checks use to look up the server's groups.
        String me = ServerSession.logInAsMe();

        Activity list = StartScreens.open(GroupListRecyclerViewActivity.class.getName(),
                new Intent().putExtra(GroupListRecyclerViewActivity.KEY_IS_FROM_FRIEND, true), Duration.ofSeconds(1));
        RecyclerView groups = (RecyclerView) list.findViewById(R.id.rv_group_list);
        // The adapter may still be null right after opening, so it is checked before children are
        // counted; two children means both templates are bound.
        waitFor(() -> groups.getAdapter() != null && groups.getChildCount() == 2);
        assertTrue(StartScreens.visibleTexts(list).containsAll(java.util.Arrays.asList("Chess lovers", "Hikers")));

        // the row opens the group's page, whose join makes the group from the template
        while (StartScreens.nextStartedActivity() != null) { }
        // Child 0 is the gt-chess row, as the gtid check on the next intent confirms.
        groups.getChildAt(0).findViewById(R.id.iv_add_group).performClick();
        Intent page = StartScreens.nextStartedActivityIntent();
        assertEquals("gt-chess", page.getStringExtra("gtid"));
        Activity group = StartScreens.open(GroupRecommondActivity.class.getName(), page, Duration.ofMillis(200));
        group.findViewById(R.id.rl_group_add).performClick();
        // After the join, the list drops the joined template, leaving one item: the Hikers row.
        waitFor(() -> groups.getAdapter().getItemCount() == 1 && !StartScreens.visibleTexts(list).contains("Chess lovers"));
        assertTrue(StartScreens.visibleTexts(list).contains("Hikers"));

        // The account's only group is the one made from the template; its owner is the joining
        // account, and its members include the template's agent.
        BackendStore.Group made = server.store().groupsOf(me).get(0);
        assertEquals("gt-chess", made.gtid);
        assertEquals(me, made.owner);
        assertTrue(made.members.contains("ag-chess"));
        // the app learns of it as the JoinedGroup push has it ask: with the template it came from
        GroupManager.getInstance().requestGetGroupInfo(me, made.gid, true);
        // Copied into a final local for the lambda below, which polls until the app's group map
        // holds the new gid.
        final String madeGid = made.gid;
        waitFor(() -> GroupManager.getInstance().getCurrentGroups().containsKey(madeGid));
        Group kept = GroupManager.getInstance().getCurrentGroups().get(madeGid);
        // The kept group carries its template's gtid and name, which come from the server's answer
        // to the info request.
        assertEquals("gt-chess", kept.getGtid());
        assertEquals("Chess lovers", kept.getGroupName());
    }
}
