package com.elvefen.faces.android.ui.mms.mass;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.widget.EditText;

import com.elvefen.faces.android.R;
import com.elvefen.faces.android.manager.nim.MessageManager;
import com.elvefen.faces.android.push.service.WebSocketService;
import com.elvefen.faces.android.start.StartScreens;
import com.elvefen.faces.android.system.FreeppBroadcastProcessService;
import com.elvefen.faces.android.system.Freepp;
import com.elvefen.faces.android.ui.mms.MsgListActivity;
import com.elvefen.faces.android.ui.mms.mass.dao.MassDao;
import com.elvefen.faces.android.ui.mms.conv.GroupChatTest;
import com.elvefen.faces.standin.backend.BackendServer;
import com.google.gson.JsonObject;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.ConscryptMode;

import java.time.Duration;
import java.util.Arrays;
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

    @After
    public void letTheAppsAnswersFinish() throws Exception {
        com.elvefen.faces.android.ui.contact.ServerSession.letTheAppsAnswersFinish();
    }

    @AfterClass
    public static void stopServer() {
        server.stop();
    }

    /** The phone of the account just signed up: its push socket, opened with the sign-up's token; what it is pushed. */
    private static List<String> itsPhone() throws Exception {
        List<String> frames = new java.util.concurrent.CopyOnWriteArrayList<>();
        com.neovisionaries.ws.client.WebSocket socket = new com.neovisionaries.ws.client.WebSocketFactory().createSocket("wss://" + server.host()
                + ":" + server.push().getPort() + "/msg/" + Freepp.getConfig().getString("key.user.id", "") + "/"
                + Freepp.getConfig().getString("key.client.id", "") + "/" + Freepp.getConfig().getString("key.token", ""), 10000);
        socket.addListener(new com.neovisionaries.ws.client.WebSocketAdapter() {
            @Override
            public void onTextMessage(com.neovisionaries.ws.client.WebSocket websocket, String text) {
                frames.add(text);
            }
        });
        socket.connect();
        return frames;
    }

    @Test
    public void aTextMassMessageReachesEachPickedFriend() throws Exception {
        GroupChatTest.pointTheAppAt(server);
        String ann = GroupChatTest.signUp();
        List<String> annsPhone = itsPhone();
        String bob = GroupChatTest.signUp();
        List<String> bobsPhone = itsPhone();
        String me = GroupChatTest.signUp();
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
        for (List<String> phone : Arrays.asList(annsPhone, bobsPhone)) {
            GroupChatTest.waitFor("the phone gets it as a message", () -> phone.stream().anyMatch(f -> f.contains("\"RxMsg\"") && f.contains("party at eight")));
        }
        // each friend's app takes what her phone was pushed, as its push socket hands it over: it keeps it and shows it in her chat with me
        for (String friend : new String[] {ann, bob}) {
            Freepp.getConfig().put("key.current.profile.id", friend);
            Freepp.getConfig().put("key.last.received.message.time", 0L); // her phone's own marks: nothing received on it yet
            Freepp.getConfig().put("key.last.message.seq", "");
            for (String frame : friend.equals(ann) ? annsPhone : bobsPhone) {
                Freepp.context.startService(new Intent(Freepp.context, FreeppBroadcastProcessService.class)
                        .setAction(WebSocketService.ACTION_WEBSOCK_RECV_MSG).putExtra("receive.message.content", frame));
            }
            GroupChatTest.waitForPushed("her app keeps it as it comes", () -> !MessageManager.getInstance().queryHistoryMmsList(me, friend, null, 0, 20, "").isEmpty());
            Activity chat = StartScreens.open(".ui.mms.MsgListActivity", new Intent().putExtra(MsgListActivity.INTENT_CONV_ID, me), Duration.ofSeconds(1));
            assertTrue(StartScreens.visibleTexts(chat).contains("party at eight"));
        }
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
