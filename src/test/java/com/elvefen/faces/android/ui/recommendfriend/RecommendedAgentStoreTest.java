/*
 * Stores recommended-agent rows through the generated DAO in an app-local database, and reads an
 * agent as the server sends it. The first test inserts two rows, reads them back from the
 * database, then deletes one by the key assigned on insert. The second builds an AgentProfile from
 * JSON that has no picture field.
 */
package com.elvefen.faces.android.ui.recommendfriend;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.elvefen.faces.android.entity.nim.AgentProfile;
import com.elvefen.faces.android.ui.becomes.db.DaoMaster;
import com.elvefen.faces.android.ui.becomes.db.DaoSession;
import com.elvefen.faces.android.ui.recommendfriend.recommend.Recommondfriendbean;
import com.elvefen.faces.android.ui.recommendfriend.recommend.RecommondfriendbeanDao;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class RecommendedAgentStoreTest {

    @Test
    public void recommendedAgentsAreKeptAndAnInvitedOneLeaves() {
        DaoSession session = new DaoMaster(new DaoMaster.OpenHelper(RuntimeEnvironment.getApplication(),
                "recommend.db").getWritableDb()).newSession();
        RecommondfriendbeanDao dao = session.getRecommondfriendbeanDao();

        // Arguments follow the constructor order: the second is read back by getDescription, the
        // fourth by getL and the sixth by getAgid. A null first argument leaves the key for the
        // database to assign.
        Recommondfriendbean weather = new Recommondfriendbean(null, "forecasts", "Weather", "http://localhost/w.png",
                "3", "ag-weather", null, null, 0);
        Recommondfriendbean news = new Recommondfriendbean(null, null, "News", null, null, "ag-news", null, null, 0);
        dao.insertOrReplace(weather);
        dao.insertOrReplace(news);
        // Clearing the session empties its identity scope, so loadAll builds new objects from the
        // stored rows instead of handing back the inserted ones.
        session.clear();

        List<Recommondfriendbean> stored = dao.loadAll();
        assertEquals(2, stored.size());
        assertEquals("ag-weather", stored.get(0).getAgid());
        assertEquals("http://localhost/w.png", stored.get(0).getL());
        assertNull(stored.get(1).getDescription());

        // weather.getId() is the key that insertOrReplace wrote back into the entity; deleting by
        // it leaves only the news row.
        dao.deleteByKey(weather.getId());
        assertEquals("ag-news", dao.loadAll().get(0).getAgid());
        assertEquals(1, dao.count());
    }

    @Test
    public void anAgentTheServerListsWithoutAPictureIsReadWithItsName() throws Exception {
        AgentProfile agent = AgentProfile.build(new JSONObject("{\"agid\":\"ag-news\",\"name\":\"News\",\"description\":\"headlines\"}"));
        assertEquals("News", agent.getItemName());
        // With no picture in the JSON, the avatar URL is the empty string, not null.
        assertEquals("", agent.getItemAvatarUrl());
    }
}
