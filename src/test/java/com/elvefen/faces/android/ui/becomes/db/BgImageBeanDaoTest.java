/*
 * Checks that chat background rows, each keyed by a conversation id with an optional image path,
 * survive a round trip through the database built by DaoMaster. Two rows are written, the
 * session's cache is cleared, and both rows are read back in insertion order.
 */
package com.elvefen.faces.android.ui.becomes.db;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class BgImageBeanDaoTest {

    @Test
    public void chatBackgroundsAreStoredPerConversation() {
        DaoMaster.OpenHelper helper = new DaoMaster.OpenHelper(RuntimeEnvironment.getApplication(), "bg-test.db");
        BgImageBeanDao dao = new DaoMaster(helper.getWritableDb()).newSession().getBgImageBeanDao();

        // A null id lets the DAO assign the row key.
        dao.insertOrReplace(new BgImageBean(null, "conv-1", "/sdcard/bg1.jpg"));
        // Done with no picture picked stores the conversation with no path.
        dao.insertOrReplace(new BgImageBean(null, "conv-2", null));

        // Empties the session's identity cache, so loadAll builds new objects from the stored rows
        // instead of returning the ones just inserted.
        dao.detachAll();
        List<BgImageBean> all = dao.loadAll();
        assertEquals(2, all.size());
        assertEquals("conv-1", all.get(0).getBg_image_conv_id());
        assertEquals("/sdcard/bg1.jpg", all.get(0).getPath());
        assertEquals("conv-2", all.get(1).getBg_image_conv_id());
        assertNull(all.get(1).getPath());
    }
}
