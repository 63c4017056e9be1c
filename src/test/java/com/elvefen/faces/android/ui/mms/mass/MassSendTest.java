package com.elvefen.faces.android.ui.mms.mass;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.content.Intent;
import android.widget.EditText;

import com.elvefen.faces.android.R;
import com.elvefen.faces.android.start.StartScreens;
import com.elvefen.faces.android.ui.mms.mass.dao.MassDao;
import com.elvefen.faces.android.ui.mms.conv.GroupChatTest;
import com.elvefen.faces.standin.backend.BackendServer;
import com.google.gson.JsonObject;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.ConscryptMode;

import java.time.Duration;
import java.util.List;

/** A mass message goes through the stand-in server to each picked friend. */
@RunWith(RobolectricTestRunner.class)
@ConscryptMode(ConscryptMode.Mode.OFF) // the JDK's TLS talks to the stand-in
public class MassSendTest {
    private static BackendServer server;

    @BeforeClass
    public static void startServer() throws Exception {
        server = new BackendServer().start();
        server.trustItInThisJvm();
    }

    @AfterClass
    public static void stopServer() {
        server.stop();
    }

    @Test
    public void aTextMassMessageReachesEachPickedFriend() throws Exception {
        GroupChatTest.pointTheAppAt(server);
        String ann = GroupChatTest.signUp();
        String bob = GroupChatTest.signUp();
        GroupChatTest.signUp();
        Activity mass = StartScreens.open(".ui.mms.mass.MassActivity", new Intent().putExtra(MassActivity.INTENT_NAME_NUMBER, "2")
                .putExtra("selected_user_freeppids", ann + "," + bob).putExtra("selected_user_names", "Ann,Bob"), Duration.ofSeconds(1));
        ((EditText) mass.findViewById(R.id.Editor_msg_content)).setText("party at eight");
        mass.findViewById(R.id.btn_send).performClick();
        GroupChatTest.waitFor("the sent mass messages are listed", () -> GroupAssistantActivity.class.getName().equals(StartScreens.nextStartedActivity()));
        for (String friend : new String[] {ann, bob}) {
            List<JsonObject> got = server.store().messagesOf(friend);
            assertEquals(1, got.size());
            assertEquals("party at eight", got.get(0).getAsJsonObject("msg").getAsJsonObject("info").getAsJsonObject("body").get("value").getAsString());
        }
        assertEquals("party at eight", MassDao.queryAll().get(0).getMasstext()); // kept for the group assistant list
    }

    @Test
    public void theGroupAssistantsPickerListsMyFriends() throws Exception {
        GroupChatTest.pointTheAppAt(server);
        String ann = GroupChatTest.signUp();
        String bob = GroupChatTest.signUp();
        String me = GroupChatTest.signUp();
        server.store().befriend(me, ann);
        server.store().befriend(me, bob);
        com.elvefen.faces.android.manager.nim.NIMFriendManager.getInstance().requestGetFriendList(me); // the friend list sync
        GroupChatTest.waitFor("the friends are synced", () -> com.elvefen.faces.android.manager.nim.NIMFriendManager.getInstance().queryAllFriendsProfile(me).size() == 2);
        Activity assistant = StartScreens.open(".ui.mms.mass.GroupAssistantActivity", null, Duration.ofSeconds(1));
        assistant.findViewById(R.id.btn_ctn).performClick();
        Activity picker = StartScreens.open(StartScreens.nextStartedActivity(), null, Duration.ofSeconds(1));
        android.widget.ListView friends = picker.findViewById(R.id.list);
        GroupChatTest.waitFor("both friends are offered", () -> friends.getAdapter().getCount() == 2);
    }
}
