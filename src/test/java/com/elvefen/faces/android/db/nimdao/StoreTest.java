/*
 * Exercises the app's DAOs end to end on the shared FreeppDb, which is cleared before each test.
 * The tables covered are accounts, profiles, friends, groups, messages with their conversation,
 * moments, phone contacts, stickers, settings, devices, robots and robot components. Most tests
 * write through one DAO and read back through another method or DAO on the same tables, which also
 * pins down argument order and the key a row is matched on. One test checks that a table change
 * notice from MessageManager reaches only listeners registered for that table.
 */
package com.elvefen.faces.android.db.nimdao;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.elvefen.faces.android.db.FreeppDb;
import com.elvefen.faces.android.db.dao.ContentChangeListener;
import com.elvefen.faces.android.db.dao.LocalContactDao;
import com.elvefen.faces.android.db.dao.StickerDao;
import com.elvefen.faces.android.entity.Contact;
import com.elvefen.faces.android.entity.ContactData;
import com.elvefen.faces.android.entity.Sticker;
import com.elvefen.faces.android.entity.component.BaseComponent;
import com.elvefen.faces.android.entity.component.SwitchComponent;
import com.elvefen.faces.android.entity.moment.Moment;
import com.elvefen.faces.android.entity.nim.BaseMessage;
import com.elvefen.faces.android.entity.nim.BaseProfile;
import com.elvefen.faces.android.entity.nim.ConvMsgConstant;
import com.elvefen.faces.android.entity.nim.Conversation;
import com.elvefen.faces.android.entity.nim.FriendSetting;
import com.elvefen.faces.android.entity.nim.Group;
import com.elvefen.faces.android.entity.nim.GroupMemberSetting;
import com.elvefen.faces.android.entity.nim.MyProfile;
import com.elvefen.faces.android.entity.nim.NIMAccount;
import com.elvefen.faces.android.entity.nim.Setting;
import com.elvefen.faces.android.entity.nim.ZmerDevice;
import com.elvefen.faces.android.entity.nim.ZmerRobot;
import com.elvefen.faces.android.manager.nim.MessageManager;
import com.elvefen.faces.android.system.Freepp;

import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The app's tables as the managers use them, through FreeppDb opened by the app itself. */
@RunWith(RobolectricTestRunner.class)
public class StoreTest {

    /**
     * Every DAO here works on the one shared database, so this keeps rows from other tests out of
     * counts and lookups.
     */
    @Before
    public void freshData() {
        FreeppDb.getInstance().clearDataBase();
    }

    @Test
    public void accountIsStoredReadAndRemoved() {
        NIMAccountDao dao = new NIMAccountDao();
        assertTrue(dao.addAccount(new NIMAccount("u1", "pw", "p1", "p1,p2", "+886900000001")));
        dao.updateUserPassword("u1", "pw2");
        // queryAccount takes no key; it returns the stored account, and null once there is none.
        NIMAccount back = dao.queryAccount();
        assertEquals("u1", back.getUid());
        assertEquals("pw2", back.getPassword());
        assertEquals("p1", back.getProfileId());
        assertTrue(dao.deleteAccountByUid("u1"));
        assertNull(dao.queryAccount());
    }

    @Test
    public void profilesAndFriendsAreStored() {
        NIMProfilesDao profiles = new NIMProfilesDao();
        profiles.insertProfile(new MyProfile("p2", "u2", "+886900000002", "Amy", "amy", null, "1", null, 1L, 3, "friend"));
        BaseProfile amy = profiles.getBaseProfile("p2");
        assertEquals("Amy", amy.getName());

        NIMFriendDao friends = new NIMFriendDao();
        assertTrue(friends.insertFriendSetting(new FriendSetting("p1", "p2")));
        // Setting the black value leaves the friend row in place, so it still counts below.
        friends.updateBlackValue("p1", "p2", 1);
        assertEquals(1, friends.getFriendSettingsByMyPid("p1").size());
        // isFriendExist takes only the other pid, unlike the setting check, which also takes the
        // own pid.
        assertTrue(friends.isFriendExist("p2"));
        friends.deleteFriendById("p1", "p2");
        assertFalse(friends.isFriendSettingExist("p1", "p2"));
    }

    @Test
    public void aProfileUpdatedBeforeItWasStoredIsStoredUnderItsPid() {
        NIMProfilesDao profiles = new NIMProfilesDao();
        // Updating a pid that has no stored row still leaves a row readable under that pid.
        profiles.updateProfile("p4", new MyProfile("p4", "u4", "+886900000004", "Ben", "ben", null, "1", null, 1L, 2, "friend"));
        assertEquals("Ben", profiles.getBaseProfile("p4").getName());
    }

    @Test
    public void groupsAndTheirMembersAreStored() {
        GroupDao groups = new GroupDao();
        groups.insertGroup(new Group("g1", "p1", "p1", "Hikers", "normal", "", false, 2, "t1"));
        assertEquals("Hikers", groups.getGroup("p1", "g1").getGroupName());

        GroupMemberDao members = new GroupMemberDao();
        members.insertGroupMemberSetting(new GroupMemberSetting("p2", "g1"));
        members.insertGroupMemberSetting(new GroupMemberSetting("p3", "g1"));
        assertEquals(2, members.getGroupMembersByMyGid("g1").size());
        members.deleteGroupMember("g1", "p3");
        assertFalse(members.isGroupMemberExist("g1", "p3"));

        // deleteGroup takes the group id first and the profile second, the reverse of getGroup.
        groups.deleteGroup("g1", "p1");
        assertEquals(0, groups.getGroupsByMyPid("p1").size());
    }

    @Test
    public void messagesAreStoredAndTheConversationFollowsTheLastOne() {
        ConversationDao convs = new ConversationDao();
        Conversation conv = new Conversation();
        conv.setConvId("p2");
        conv.setMyProfileId("p1");
        conv.setConvType(ConvMsgConstant.CONV_TYPE_SINGLE);
        // The conversation row must exist before updateConvLastMsgInfo can copy the last message
        // into it.
        convs.addConv(conv);

        MessageDao messages = new MessageDao();
        messages.addMsg(text("m1", 1000L, 2));
        messages.addMsg(text("m2", 2000L, 2));
        // Copies the newest message of the conversation into its row: m2 at 2000 wins over m1 at
        // 1000.
        convs.updateConvLastMsgInfo("p2", "p1");

        List<Conversation> all = convs.queryAllConvs("p1");
        assertEquals(1, all.size());
        assertEquals(2000L, all.get(0).getLastMsgTime());
        assertEquals("hello m2", messages.queryLastMsg("p2", "p1").getContent());
        // Both messages were added with direction 2 and count as unread until updateMsgHasRead
        // runs.
        assertEquals(2, messages.queryUnReadMsgCounter("p2", "p1"));
        messages.updateMsgHasRead("p2", "p1");
        assertEquals(0, messages.queryUnReadMsgCounter("p2", "p1"));
    }

    @Test
    public void theConversationTakesTheLastMessageOfItsOwnProfile() {
        ConversationDao convs = new ConversationDao();
        Conversation conv = new Conversation();
        conv.setConvId("p2");
        conv.setMyProfileId("p1");
        conv.setConvType(ConvMsgConstant.CONV_TYPE_SINGLE);
        convs.addConv(conv);
        MessageDao messages = new MessageDao();
        messages.addMsg(text("m1", 1000L, 2));
        BaseMessage other = text("m2", 2000L, 2);
        other.setMyProfileId("p3"); // the same friend, talked to from my other profile
        messages.addMsg(other);

        // m2 has the later time, 2000, but belongs to p3, so p1's conversation keeps m1's time of
        // 1000.
        convs.updateConvLastMsgInfo("p2", "p1");

        assertEquals(1000L, convs.queryAllConvs("p1").get(0).getLastMsgTime());
    }

    @Test
    public void momentsAreStoredAndPagedNewestFirst() {
        MomentsDao dao = new MomentsDao();
        dao.insertMoment(moment("mo1", "2026-12-01 10:00:00"));
        dao.insertMoment(moment("mo2", "2026-12-02 10:00:00"));
        // With no bound both come back, the later-created one first.
        List<Moment> page = dao.queryMoments("p1", "", "all");
        assertEquals(2, page.size());
        assertEquals("mo2", page.get(0).getMomentId());
        // With the bound set to the newer moment's time, only one of the two remains.
        assertEquals(1, dao.queryMoments("p1", "2026-12-02 10:00:00", "all").size());
    }

    @Test
    public void phoneContactsAreKeptWithOneRowPerNumber() {
        LocalContactDao dao = new LocalContactDao(RuntimeEnvironment.getApplication());
        // The contact and its phone row share the lookup key and the contact id 11.
        Contact amy = new Contact("lk1", 11L, "Amy", 0L, 0, "amy", 0, 5, 1);
        amy.getContactData().add(new ContactData(11L, "lk1", "0912000001", 2, "home", "vnd.android.cursor.item/phone_v2"));
        assertTrue(dao.insert(amy));
        // The same number synced again replaces its row, with the newest label.
        amy.getContactData().set(0, new ContactData(11L, "lk1", "0912000001", 3, "work", "vnd.android.cursor.item/phone_v2"));
        // Insert is called again with the same contact; the row for that number is replaced, not
        // added.
        assertTrue(dao.insert(amy));

        List<Contact> all = dao.query();
        assertEquals(1, all.size());
        assertEquals("Amy", all.get(0).getDisplayName());
        assertEquals(1, all.get(0).getContactData().size());
        assertEquals("work", all.get(0).getContactData().get(0).getData3());
        // With no contacts given, insert returns false.
        assertFalse(dao.insert());
    }

    @Test
    public void aContactsNumbersAreReadBackWhenTheLastRowIsAnotherContacts() {
        LocalContactDao dao = new LocalContactDao(RuntimeEnvironment.getApplication());
        String phone = "vnd.android.cursor.item/phone_v2";
        Contact amy = new Contact("lk1", 11L, "Amy", 0L, 0, "amy", 0, 5, 1);
        amy.getContactData().add(new ContactData(11L, "lk1", "0912000001", 2, "home", phone));
        Contact bob = new Contact("lk2", 12L, "Bob", 0L, 0, "bob", 0, 6, 1);
        bob.getContactData().add(new ContactData(12L, "lk2", "0912000002", 2, "home", phone));
        // Both contacts go in one call, the second contact's number row after the first's.
        assertTrue(dao.insert(amy, bob));

        java.util.Map<Long, Contact> only = new java.util.HashMap<Long, Contact>();
        only.put(11L, new Contact("lk1", 11L, "Amy", 0L, 0, "amy", 0, 5, 1));
        // Only contact 11 is asked for, by the phone mime type; its number must come back even
        // though another contact's number row was stored after it.
        java.util.Map<Long, Contact> read = dao.queryContactData(only, new String[]{phone});

        assertEquals("0912000001", read.get(11L).getContactData().get(0).getData1());
    }

    @Test
    public void listenersOfAChangedTableAreToldAndOthersAreNot() throws Exception {
        // The change notice may arrive on another thread, so the test waits up to five seconds on
        // a latch instead of checking at once.
        final CountDownLatch messageChanged = new CountDownLatch(1);
        // A one-element array lets the anonymous listener count its calls.
        final int[] otherCalls = {0};
        ContentChangeListener onMessage = new ContentChangeListener() {
            @Override
            public void onChange() {
                messageChanged.countDown();
            }
        };
        ContentChangeListener onConvs = new ContentChangeListener() {
            @Override
            public void onChange() {
                otherCalls[0]++;
            }
        };
        // Listeners are registered per table name in a static registry on Freepp.
        Freepp.registerDbContentChangeListener("message", onMessage);
        Freepp.registerDbContentChangeListener("mms_conv_messages", onConvs);
        try {
            MessageManager.getInstance().notifyUpdateAllUnreadMsgCount();
            assertTrue(messageChanged.await(5, TimeUnit.SECONDS));
            // Checked right after the message notice arrives; a notice for the other table
            // arriving later would not be seen.
            assertEquals(0, otherCalls[0]);
        } finally {
            Freepp.unregisterDbContentChangeListener(onMessage);
            Freepp.unregisterDbContentChangeListener(onConvs);
        }
    }

    @Test
    public void stickerAndSettingAreStored() {
        StickerDao stickers = new StickerDao();
        Sticker s = new Sticker("smile", "Sticker/png");
        s.pkgName = "faces";
        s.stickerPath = "/stickers/faces/smile.png";
        // addSticker returns a value above 0 when the sticker is stored.
        assertTrue(stickers.addSticker(s) > 0);
        assertEquals("Sticker/png", stickers.querySticker("smile").stickerMime);

        NIMSettingDao settings = new NIMSettingDao();
        settings.insertSetting(new Setting("lang", "en"));
        // updateSetting finds the row by the key given first and replaces its value.
        settings.updateSetting("lang", new Setting("lang", "zh"));
        assertEquals("zh", settings.getSetting("lang").getValue());
    }

    @Test
    public void aDeviceItsRobotAndTheRobotsSwitchAreStored() {
        new DeviceDao().insertDevice(new ZmerDevice("d1", "home", "WSMM-109", "id1", "lamp"));
        assertEquals("lamp", new DeviceDao().queryDevice("d1").getAlias());
        ZmerRobot robot = new ZmerRobot();
        robot.setRid("r1");
        robot.setName("Zmer");
        new RobotDao().insertRobot(robot);
        // Links device d1 to robot r1, so the next line can read the robot back through the
        // device.
        new DeviceRobotMappingDao().insert("d1", "r1");
        assertEquals("Zmer", new RobotDao().queryRobot(new DeviceRobotMappingDao().queryRobotIdsByDeviceId("d1").get(0)).getName());

        ComponentDao components = new ComponentDao();
        components.insertComponent("r1", 1, "Power", 1, 0, new SwitchComponent("Power", "string", "off", "Switch"));
        // The value becomes on here, and the repeat insert below writes the stored off back over
        // it.
        components.updateComponentValue("r1", "Power", "on");
        // Storing the same component again updates its row.
        components.insertComponent("r1", 1, "Power", 1, 0, new SwitchComponent("Power", "string", "off", "Switch"));
        BaseComponent power = components.queryCompoentValue("r1", "Power");
        assertTrue(power instanceof SwitchComponent);
        assertEquals("off", power.getComponentResult().getValue());
        // The repeat insert left one component for r1, not two.
        assertEquals(1, components.queryAllComponents("r1").values().iterator().next().getBaseComponentList().size());
    }

    /**
     * Builds a received text message in conversation p2 under profile p1; its content is "hello "
     * plus the serial, which the last-message check relies on.
     */
    private static BaseMessage text(String serial, long time, int direction) {
        BaseMessage msg = BaseMessage.instanceMessage(ConvMsgConstant.MMS_TYPE_RECEIVE_TEXT);
        msg.setMsgSerialNum(serial);
        msg.setConvId("p2");
        msg.setMyProfileId("p1");
        msg.setAnotherProfileId("p2");
        msg.setDirection(direction);
        msg.setContent("hello " + serial);
        msg.setMsgTime(time);
        return msg;
    }

    /**
     * Builds a moment owned and written by p1, with no audience set.
     */
    private static Moment moment(String id, String time) {
        Moment m = new Moment();
        m.setMomentId(id);
        m.setOriginId(id);
        m.setOwnerId("p1");
        m.setAuthor("p1");
        m.setCreateTime(time);
        m.setMsg("walk");
        return m;
    }
}
