/*
 * Runs one conversation between the app's signed-in user and a friend whose second client is a raw
 * WebSocket opened straight to the server's /msg/ endpoint. Every text frame that socket receives
 * is parsed and queued in friendFrames, and the friend's commands go out as HTTPS POSTs to
 * /rest/usr carrying the client id and token captured when the friend signed in on the app. The
 * test then alternates: the friend acts and pumpUntil waits for the app's DAOs to show the effect,
 * or the app acts through its managers and the friend's queue is polled for the frame the server
 * pushed. friendSocket must run before the user signs in, because it ends by logging the friend
 * out of the app.
 */
package com.elvefen.faces.android.push.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import com.elvefen.faces.android.entity.nim.BaseMessage;
import com.elvefen.faces.android.entity.nim.ConvMsgConstant;
import com.elvefen.faces.android.entity.nim.MessageOfText;
import com.elvefen.faces.android.manager.impl.LogoutManagerImpl;
import com.elvefen.faces.android.manager.nim.GroupManager;
import com.elvefen.faces.android.manager.nim.InvitationManager;
import com.elvefen.faces.android.manager.nim.MessageManager;
import com.elvefen.faces.android.system.Freepp;
import com.neovisionaries.ws.client.WebSocket;
import com.neovisionaries.ws.client.WebSocketAdapter;
import com.neovisionaries.ws.client.WebSocketFactory;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * The push socket: the daemon's WebSocketService against the stand-in backend's /msg/ endpoint.
 * The signed-in user is the app; the friend is another client of the same server on a socket of its own.
 */
@RunWith(RobolectricTestRunner.class)
public class WebSocketPushTest extends PushSocketRig {
    /**
     * Filled on the socket's listener thread and drained on the test thread, hence a blocking
     * queue. A poll with a timeout waits up to ten seconds; if it times out, the null fails the
     * test at the next getJSONObject.
     */
    private final BlockingQueue<JSONObject> friendFrames = new LinkedBlockingQueue<>();
    /**
     * Set only by friendSocket and read by friendCommand, so every friend command must come after
     * friendSocket.
     */
    private String friendCid;
    private String friendToken;

    /**
     * The friend's own client: the friend logs in on this app, a second device of the friend's opens
     * its socket with that token, and the friend logs out here.
     */
    private WebSocket friendSocket(String[] friend) throws Exception {
        logInAndConnect(friend);
        // Captured before the logout below, so the friend's second client keeps using the friend's
        // id and token after the app has signed out.
        friendCid = Freepp.getConfig().getString("key.client.id", "");
        friendToken = Freepp.getConfig().getString("key.token", "");
        // The push URL has the shape /msg/<uid>/<client id>/<token>. friend[0] is the uid, the
        // same value friendCommand sends as "uid".
        String url = "wss://" + server.host() + ":" + server.push().getPort() + "/msg/" + friend[0] + "/" + friendCid + "/" + friendToken;
        // The 10000 ms is the connect timeout for the handshake.
        WebSocket socket = new WebSocketFactory().createSocket(url, 10000);
        // Every text frame is parsed as JSON as it arrives. Frame order is kept, so the test can
        // read pushes in the order the server sent them.
        socket.addListener(new WebSocketAdapter() {
            @Override
            public void onTextMessage(WebSocket websocket, String text) throws Exception {
                friendFrames.add(new JSONObject(text));
            }
        });
        // connect blocks until the handshake completes. The server now holds two sockets for the
        // friend's uid: the app's and this one.
        socket.connect();
        LogoutManagerImpl.getInstance().logout();
        useTheJdksTls(); // the logout dropped the app's HTTP client
        // Waiting until only this socket is left makes sure the app's socket is closed before the
        // app signs in as the other user. After that, pushes meant for the friend reach only
        // friendFrames.
        pumpUntil("logging out closes the app's socket", () -> server.push().openSockets(friend[0]) == 1);
        return socket;
    }

    /** A command the friend's client sends to the backend with the friend's token. */
    private JSONObject friendCommand(String[] friend, String type, JSONObject value) throws Exception {
        // The outer uid and tok authenticate the call. req is a USR request from the friend's
        // client id and pid (friend[1]) with tag 1, and it wraps the command as {type, value}.
        JSONObject body = new JSONObject().put("uid", friend[0]).put("tok", friendToken).put("req", new JSONObject()
                .put("type", "USR").put("value", new JSONObject().put("cid", friendCid).put("tag", 1).put("pid", friend[1])
                        .put("cmd", new JSONObject().put("type", type).put("value", value))));
        // A new connection is opened for each command, on the same host as the push socket but on
        // the HTTPS port.
        java.net.HttpURLConnection c = (java.net.HttpURLConnection) new java.net.URL(
                "https://" + server.host() + ":" + server.httpsPort() + "/rest/usr").openConnection();
        c.setDoOutput(true);
        c.setRequestProperty("Content-Type", "application/json");
        // setDoOutput makes this a POST, and the JSON body is sent as UTF-8. getInputStream sends
        // the request and throws on an error status, so a rejected command fails the test here
        // instead of returning a body.
        c.getOutputStream().write(body.toString().getBytes(java.nio.charset.StandardCharsets.UTF_8));
        return new JSONObject(new String(c.getInputStream().readAllBytes(), java.nio.charset.StandardCharsets.UTF_8));
    }

    /** What the friend's client sends: JsonUtil's MSG envelope. */
    private static String textFrame(String from, String to, int tag, String text) throws Exception {
        // pid is the sender, dst the receiver and tag the client's own number for the message. The
        // body is a Text value.
        JSONObject msg = new JSONObject().put("pid", from).put("tag", tag).put("dst", to)
                .put("body", new JSONObject().put("type", "Text").put("value", text));
        // The message is wrapped as MSG > evt TxMsg > msg > msg, the same nesting msgOf undoes for
        // frames coming the other way.
        return new JSONObject().put("type", "MSG").put("value", new JSONObject().put("evt", new JSONObject()
                .put("type", "TxMsg").put("value", new JSONObject().put("msg", new JSONObject().put("msg", msg))))).toString();
    }

    private static JSONObject msgOf(JSONObject frame) throws Exception {
        // Unwraps value.evt.value.msg. The caller then takes "ack", "read" or "msg" from the
        // result, depending on which event the server pushed.
        return frame.getJSONObject("value").getJSONObject("evt").getJSONObject("value").getJSONObject("msg");
    }

    /**
     * Checks that the conversation holds exactly one message and returns it. Because it reads the
     * store again each time, the lambda polling for the read status sees fresh state on every
     * pass.
     */
    private static BaseMessage only(String convId, String me) {
        List<?> msgs = stored(convId, me);
        assertEquals(1, msgs.size());
        return (BaseMessage) msgs.get(0);
    }

    /**
     * One conversation over the push socket (each Robolectric test of the daemon needs a JVM of its
     * own: the socket, the daemon's config and their sync are process singletons): the friend's
     * invitation is pushed and accepted; a group made with the user is pushed, renamed and the user removed; the friend's text is pushed and stored; reading it
     * sends the receipt; the reply is acked and delivered.
     */
    @Test
    public void aConversationRunsOverThePushSocket() throws Exception {
        // register returns the uid at index 0 and the pid at index 1, the indexes used for every
        // request and lookup below.
        String[] friend = register();
        String[] me = register();
        // Opened before the user signs in, because friendSocket itself logs the app in as the
        // friend and then out again.
        WebSocket friendSocket = friendSocket(friend);
        logInAndConnect(me);

        // friend events: the friend's invitation is pushed and kept; accepting it in the app tells the friend
        friendCommand(friend, "AddFriend", new JSONObject().put("pid", me[1]).put("msg", "it's me").put("sourceType", "search"));
        pumpUntil("the invitation is kept", () -> InvitationManager.getInstance().getInvitationReceivedDao()
                .getInvitationSettingByMyPid(me[1]).size() == 1);
        assertEquals("it's me", InvitationManager.getInstance().getInvitationReceivedDao().getInvitationSettingByMyPid(me[1]).get(0).getMsg());
        // The acceptance goes from the app to the server, which pushes InvitationAccepted to the
        // friend's socket. Its info.basic.pid must be the user's pid.
        InvitationManager.getInstance().requestInvitationAccept(me[1], friend[1]);
        pumpUntil("the friend hears of it", () -> !friendFrames.isEmpty());
        // A poll without a timeout is enough here, because pumpUntil has already seen the queue
        // non-empty.
        JSONObject accepted = friendFrames.poll().getJSONObject("value");
        assertEquals("InvitationAccepted", accepted.getJSONObject("evt").getString("type"));
        assertEquals(me[1], accepted.getJSONObject("evt").getJSONObject("value").getJSONObject("info").getJSONObject("basic").getString("pid"));

        // group event: the friend makes a group with the app's user in it; the app learns of it and fetches it
        String gid = friendCommand(friend, "CreateGroup", new JSONObject().put("setting", new JSONObject()
                .put("name", "hikers").put("public", false).put("members", new org.json.JSONArray().put(me[1]))))
                .getJSONObject("rsp").getJSONObject("value").getJSONObject("rlt").getJSONObject("value").getString("gid");
        // The gid is taken from the CreateGroup reply at rsp.value.rlt.value.gid. The app's group
        // DAO is keyed by the user's pid and that gid, and it returns null until the push has been
        // handled.
        pumpUntil("the group is known", () -> GroupManager.getInstance().getGroupDao().getGroup(me[1], gid) != null);
        assertEquals("hikers", GroupManager.getInstance().getGroupDao().getGroup(me[1], gid).getGroupName());
        // the friend renames the group, then removes the user from it: the app follows both
        friendCommand(friend, "SetGroup", new JSONObject().put("gid", gid).put("setting", new JSONObject().put("name", "Trail Crew").put("public", false)));
        // The name is read again on every pass, so this waits for the stored group to be updated,
        // not merely for it to exist.
        pumpUntil("the new name is kept", () -> "Trail Crew".equals(GroupManager.getInstance().getGroupDao().getGroup(me[1], gid).getGroupName()));
        friendCommand(friend, "BatchDismiss", new JSONObject().put("gid", gid).put("memberPidList", new org.json.JSONArray().put(me[1])));
        // Once BatchDismiss removes the user, the app drops its local copy of the group, and the
        // lookup returns null.
        pumpUntil("the group is gone", () -> GroupManager.getInstance().getGroupDao().getGroup(me[1], gid) == null);
        // the friend, who removed the user, hears of it as the group's members do
        assertEquals("MemberMultiLeft", friendFrames.poll(10, TimeUnit.SECONDS).getJSONObject("value").getJSONObject("evt").getString("type"));

        // receive: the friend's text is pushed to the app and stored
        friendSocket.sendText(textFrame(friend[1], me[1], 7, "pushed to you"));
        // The first frame back after sending is the server's ack to the sender, and it carries the
        // server-assigned mid. The read receipt is later checked against that same mid.
        String mid = msgOf(friendFrames.poll(10, TimeUnit.SECONDS)).getJSONObject("ack").getJSONObject("info").getString("mid");
        // The conversation is stored under the friend's pid, with the user's pid as the owner.
        pumpUntil("the pushed text is stored", () -> stored(friend[1], me[1]).size() == 1);
        assertEquals("pushed to you", only(friend[1], me[1]).getContent());

        // read: the receipt goes to the friend; the server's readAck marks the app's copy read
        MessageManager.getInstance().sendReadByWebSocket(only(friend[1], me[1]));
        // Marking the message read makes the app send a receipt that reaches the friend. Its info
        // holds the pushed message's mid and the reader's pid as src.
        JSONObject read = msgOf(friendFrames.poll(10, TimeUnit.SECONDS)).getJSONObject("read");
        assertEquals(mid, read.getJSONObject("info").getString("mid"));
        assertEquals(me[1], read.getJSONObject("info").getString("src"));
        // The receive status changes only when the server's readAck comes back to the app, so this
        // waits for the round trip, not just for the send.
        pumpUntil("the read ack is applied", () -> only(friend[1], me[1]).getReceiveStatus() == ConvMsgConstant.MMS_RECIVE_STATUS_READED);

        // send: the reply goes out on the socket, the ack gives it the server's mid, the friend gets it
        MessageManager.getInstance().sendMms(MessageOfText.buildSendTextMsg(friend[1], "over the socket", friend[1], me[1]), "");
        // The reply is found by its content, because the conversation now holds both the pushed
        // text and the reply. It counts as sent only once the server's ack sets
        // MMS_SEND_STATUS_SENDED.
        pumpUntil("the server's ack marks the reply sent", () -> {
            for (Object m : stored(friend[1], me[1])) {
                if ("over the socket".equals(((BaseMessage) m).getContent()) && ((BaseMessage) m).getSenderStatus() == ConvMsgConstant.MMS_SEND_STATUS_SENDED) return true;
            }
            return false;
        });
        // This time the friend receives the message itself under "msg". Its body value is the
        // reply's text, and info.src is the user's pid.
        JSONObject arrived = msgOf(friendFrames.poll(10, TimeUnit.SECONDS)).getJSONObject("msg");
        assertEquals("over the socket", arrived.getJSONObject("body").getString("value"));
        assertEquals(me[1], arrived.getJSONObject("info").getString("src"));
        // Closing the friend's socket ends the server's second connection for the friend.
        friendSocket.disconnect();
    }
}
