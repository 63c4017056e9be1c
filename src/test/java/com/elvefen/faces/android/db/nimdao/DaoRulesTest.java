/*
 * Tests query rules of the message, conversation and moment DAOs on a database emptied before each
 * test. Rows are built by small helpers that fill only the fields these rules look at, all under
 * profile p1.
 */
package com.elvefen.faces.android.db.nimdao;

import static org.junit.Assert.assertEquals;

import com.elvefen.faces.android.db.FreeppDb;
import com.elvefen.faces.android.entity.moment.Moment;
import com.elvefen.faces.android.entity.nim.BaseMessage;
import com.elvefen.faces.android.entity.nim.ConvMsgConstant;
import com.elvefen.faces.android.entity.nim.Conversation;

import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The rules the chat list, the chat screen and the moments page rest on. */
@RunWith(RobolectricTestRunner.class)
public class DaoRulesTest {

    /**
     * FreeppDb is a shared instance, so rows left by another test would change these counts.
     */
    @Before
    public void freshData() {
        FreeppDb.getInstance().clearDataBase();
    }

    @Test
    public void aMessageNeedsASerialAndTheSameSerialUpdatesItsRow() {
        MessageDao dao = new MessageDao();
        BaseMessage msg = BaseMessage.instanceMessage(ConvMsgConstant.MMS_TYPE_SEND_TEXT);
        msg.setMyProfileId("p1");
        msg.setConvId("p2");
        // Without a serial number the message is refused with -2.
        assertEquals(-2, dao.addMsg(msg));

        msg.setMsgSerialNum("m1");
        msg.setContent("draft");
        msg.setMsgTime(1000L);
        // A second add with the same serial replaces the row, so one message with the later
        // content remains.
        dao.addMsg(msg);
        msg.setContent("sent");
        dao.addMsg(msg);

        List<BaseMessage> all = dao.queryMsgs("p2", "p1", 1L);
        assertEquals(1, all.size());
        assertEquals("sent", all.get(0).getContent());
        // deleteSingleMsg returns the number of rows it removed.
        assertEquals(1, dao.deleteSingleMsg("m1", "p1"));
        assertEquals(0, dao.queryMsgs("p2", "p1", 1L).size());
    }

    @Test
    public void theChatListSkipsEmptyConversationsAndCanLeaveOutBroadcasts() {
        ConversationDao dao = new ConversationDao();
        // A conversation whose last message time is 0 is left out of the chat list.
        dao.addConv(conv("empty", ConvMsgConstant.CONV_TYPE_SINGLE, 0L));
        dao.addConv(conv("friend", ConvMsgConstant.CONV_TYPE_SINGLE, 2000L));
        dao.addConv(conv("news", ConvMsgConstant.CONV_TYPE_BROADCSAT, 3000L));

        List<Conversation> all = dao.queryAllConvs("p1");
        assertEquals(2, all.size());
        // The conversation at 3000 comes before the one at 2000, so the list is newest first.
        assertEquals("news", all.get(0).getConvId());
        List<Conversation> chats = dao.queryConvsExceptBroadcast("p1");
        assertEquals(1, chats.size());
        assertEquals("friend", chats.get(0).getConvId());
    }

    @Test
    public void theMomentsPageFiltersByAudienceAndLeavesOutOtherOwners() {
        MomentsDao dao = new MomentsDao();
        dao.insertMoment(moment("mo1", "p1", "friend", "2026-12-01 10:00:00"));
        dao.insertMoment(moment("mo2", "p1", "all", "2026-12-02 10:00:00"));
        dao.insertMoment(moment("mo3", "p9", "all", "2026-12-03 10:00:00"));

        // The owner of mo3 is p9, so only p1's two moments count; "any" keeps both, while "open"
        // keeps only the one shared with all.
        assertEquals(2, dao.queryMoments("p1", "", "any").size());
        List<Moment> open = dao.queryMoments("p1", "", "open");
        assertEquals(1, open.size());
        assertEquals("mo2", open.get(0).getMomentId());
        // An empty time means no bound; here the bound lies after both moments, so only the
        // audience filter decides.
        List<Moment> friends = dao.queryMoments("p1", "2026-12-03 00:00:00", "friend");
        assertEquals(1, friends.size());
        assertEquals("mo1", friends.get(0).getMomentId());
    }

    private static Conversation conv(String id, int type, long lastMsgTime) {
        Conversation conv = new Conversation();
        conv.setConvId(id);
        conv.setMyProfileId("p1");
        conv.setConvType(type);
        conv.setLastMsgTime(lastMsgTime);
        return conv;
    }

    private static Moment moment(String id, String owner, String audience, String time) {
        Moment m = new Moment();
        m.setMomentId(id);
        m.setOriginId(id);
        m.setOwnerId(owner);
        m.setAuthor(owner);
        m.setPublicType(audience);
        m.setCreateTime(time);
        return m;
    }
}
