/*
 * Checks that scheduled mass-message rows survive a round trip through the generated DAO: an
 * insert gets a key, an update changes a column, and a delete by that key removes the row. Each
 * test opens a session on a writable database and takes the DAO from it. The `detachAll` call
 * before each `loadAll` makes the assertions read rows from the database, not the cached objects.
 */
package com.elvefen.faces.android.ui.mms.mass.dao;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import com.elvefen.faces.android.ui.becomes.db.DaoMaster;
import com.elvefen.faces.android.ui.becomes.db.DaoSession;

import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class MassDaobeanDaoTest {

    private MassDaobeanDao dao;

    @Before
    public void openSession() {
        DaoMaster.OpenHelper helper = new DaoMaster.OpenHelper(RuntimeEnvironment.getApplication(), "mass-test.db");
        DaoSession session = new DaoMaster(helper.getWritableDb()).newSession();
        dao = session.getMassDaobeanDao();
    }

    @Test
    public void scheduledMassMessageIsStoredUpdatedAndRemoved() {
        MassDaobean mass = new MassDaobean(null, "text", "hello all", null, "0", "p1,p2", "1700000000", "wait",
                "1700003600", null);
        // The id is passed as null, so the database assigns the key and writes it back into
        // `mass`. The later update and delete both depend on that key.
        dao.insertOrReplace(mass);
        assertNotNull(mass.getId());

        mass.setState("sent");
        dao.update(mass);
        // Clears the session's cache of entities. Without it, `loadAll` could hand back the same
        // `mass` object and never prove the update reached the row.
        dao.detachAll();
        List<MassDaobean> all = dao.loadAll();
        assertEquals(1, all.size());
        assertEquals("hello all", all.get(0).getMasstext());
        assertEquals("p1,p2", all.get(0).getIdList());
        assertEquals("sent", all.get(0).getState());

        dao.deleteByKey(mass.getId());
        assertEquals(0, dao.loadAll().size());
    }

    @Test
    public void insertOrReplaceWithTheSameIdOverwritesTheRow() {
        MassDaobean first = new MassDaobean(null, "text", "first", null, null, "p1", null, "wait", null, null);
        dao.insertOrReplace(first);
        // `again` reuses the key from the first insert. `insertOrReplace` therefore replaces that
        // row instead of adding a second one, and the count stays 1.
        MassDaobean again = new MassDaobean(first.getId(), "text", "second", null, null, "p1", null, "wait", null, null);
        dao.insertOrReplace(again);

        dao.detachAll();
        List<MassDaobean> all = dao.loadAll();
        assertEquals(1, all.size());
        assertEquals("second", all.get(0).getMasstext());
    }
}
