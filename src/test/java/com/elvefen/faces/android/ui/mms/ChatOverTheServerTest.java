/*
 * Runs a whole conversation between the app and a friend through the server's push socket and
 * HTTPS upload. The app first logs in as the friend only to take that user's client id and token
 * from the config. It opens a socket for the friend with them, logs out, and logs back in as me.
 * Each frame the friend receives is unwrapped to its msg object and queued, so the test reads the
 * friend's side in arrival order. The steps are chained and must stay in this order: send and ack,
 * read receipt, recall, doodle, incoming picture and file, then a video each way. Each poll
 * expects the frame of the step before it.
 */
package com.elvefen.faces.android.ui.mms;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;

import com.elvefen.faces.android.R;
import com.elvefen.faces.android.entity.nim.BaseMessage;
import com.elvefen.faces.android.entity.nim.ConvMsgConstant;
import com.elvefen.faces.android.manager.impl.LogoutManagerImpl;
import com.elvefen.faces.android.manager.nim.MessageManager;
import com.elvefen.faces.android.push.service.PushSocketRig;
import com.elvefen.faces.android.start.StartScreens;
import com.elvefen.faces.android.system.Freepp;
import com.neovisionaries.ws.client.WebSocket;
import com.neovisionaries.ws.client.WebSocketAdapter;
import com.neovisionaries.ws.client.WebSocketFactory;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;
import java.util.ArrayList;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * The chat screen against the stand-in backend and its push socket: the user is the app, the friend
 * another client of the same server on a socket of its own (each test of the daemon needs a JVM of its own).
 */
@RunWith(RobolectricTestRunner.class)
public class ChatOverTheServerTest extends PushSocketRig {

    @Test
    public void aSentMessageIsReadByTheFriendAndRecalledFromItsLongPressChoices() throws Exception {
        String[] friend = register();
        String[] me = register();
        logInAndConnect(friend); // the friend on this app, for a token of the friend's own client
        BlockingQueue<JSONObject> friendFrames = new LinkedBlockingQueue<>();
        // Read straight after logging in as the friend; the logout below may clear these keys, so
        // they are captured here.
        String friendCid = Freepp.getConfig().getString("key.client.id", ""), friendToken = Freepp.getConfig().getString("key.token", "");
        // The push path is the user id, the client id and the token; the second argument is the
        // connect timeout in milliseconds.
        WebSocket friendSocket = new WebSocketFactory().createSocket("wss://" + server.host() + ":" + server.push().getPort() + "/msg/"
                + friend[0] + "/" + friendCid + "/" + friendToken, 10000);
        friendSocket.addListener(new WebSocketAdapter() {
            @Override
            public void onTextMessage(WebSocket websocket, String text) throws Exception {
                // Only the value.evt.value.msg object is queued. A frame lacking that path is not
                // queued, since getJSONObject throws before add.
                friendFrames.add(new JSONObject(text).getJSONObject("value").getJSONObject("evt").getJSONObject("value").getJSONObject("msg"));
            }
        });
        friendSocket.connect();
        // Logs the app out of the friend's account; the friend's own socket stays open.
        LogoutManagerImpl.getInstance().logout();
        useTheJdksTls(); // the logout dropped the app's HTTP client
        // One open socket for the friend means the app's socket has closed and only the test's
        // socket remains.
        pumpUntil("logging out closes the app's socket", () -> server.push().openSockets(friend[0]) == 1);
        logInAndConnect(me);

        Activity chat = StartScreens.open(".ui.mms.MsgListActivity", new Intent().putExtra(MsgListActivity.INTENT_CONV_ID, friend[1]), Duration.ofSeconds(1));
        ((EditText) chat.findViewById(R.id.Editor_msg_content)).setText("take it back");
        chat.findViewById(R.id.btn_send).performClick();
        // Needs both exactly one stored row and its SENDED status before the friend's frame is
        // read.
        pumpUntil("the server's ack marks it sent", () -> MessageManager.getInstance().queryHistoryMmsList(friend[1], me[1], null, 0, 20, "").size() == 1
                && only(friend[1], me[1]).getSenderStatus() == ConvMsgConstant.MMS_SEND_STATUS_SENDED);
        // The first frame to the friend is the delivered text; poll returns null after 10 s, which
        // fails the test with a NullPointerException. Its mid must equal the serial number stored
        // on my row.
        String mid = friendFrames.poll(10, TimeUnit.SECONDS).getJSONObject("msg").getJSONObject("info").getString("mid");
        assertEquals(mid, only(friend[1], me[1]).getMsgSerialNum());

        // The friend reports reading that mid with a TxMsg frame whose msg holds a read object.
        friendSocket.sendText(new JSONObject().put("type", "MSG").put("value", new JSONObject().put("evt", new JSONObject().put("type", "TxMsg")
                .put("value", new JSONObject().put("msg", new JSONObject().put("read", new JSONObject().put("pid", friend[1]).put("mid", mid)))))).toString());
        pumpUntil("the friend's receipt shows on my row", () -> StartScreens.visibleTexts(chat).contains("Read"));
        // The server then sends the friend a frame carrying readAck.
        assertTrue(friendFrames.poll(10, TimeUnit.SECONDS).has("readAck"));

        ArrayList<View> row = new ArrayList<View>();
        // findViewsWithText matches text it contains, ignoring case, so the row's text view is
        // found even when its text has more words around the phrase.
        chat.getWindow().getDecorView().findViewsWithText(row, "take it back", View.FIND_VIEWS_WITH_TEXT);
        row.get(0).performLongClick();
        assertTrue(chat.findViewById(R.id.txt_withdraw).isShown());
        chat.findViewById(R.id.txt_withdraw).performClick();
        pumpUntil("my row shows the recall", () -> StartScreens.visibleTexts(chat).contains("You recalled a message"));
        // The row stays in the database with its withdraw status set; only its shown text changes.
        assertEquals(ConvMsgConstant.MMS_WITHDRAW_STATUS_SUCESS, only(friend[1], me[1]).getWithdrawStatus());
        assertFalse(StartScreens.visibleTexts(chat).contains("take it back"));

        // The third frame to the friend is the recall, naming the same mid and me as source.
        JSONObject delete = friendFrames.poll(10, TimeUnit.SECONDS).getJSONObject("delete"); // the friend is told
        assertEquals(mid, delete.getString("mid"));
        assertEquals(me[1], delete.getJSONObject("info").getString("src"));

        // a doodle goes up with its picture (SendMsg with a file) and reaches the friend's phone at once
        ChatTest.mountStorage();
        com.elvefen.faces.android.utility.SDCardUtil.createNomedioFile();
        Activity draw = ChatTest.doodleTab(com.elvefen.faces.android.ui.mms.doodle.GraffitiActivity.class, friend[1]);
        View panel = draw.findViewById(R.id.panel);
        // Down, move and up over 100 ms make one stroke from (10,10) to (60,80) on the drawing
        // panel, so there is something to send.
        long t = android.os.SystemClock.uptimeMillis();
        panel.dispatchTouchEvent(android.view.MotionEvent.obtain(t, t, android.view.MotionEvent.ACTION_DOWN, 10, 10, 0));
        panel.dispatchTouchEvent(android.view.MotionEvent.obtain(t, t + 50, android.view.MotionEvent.ACTION_MOVE, 60, 80, 0));
        panel.dispatchTouchEvent(android.view.MotionEvent.obtain(t, t + 100, android.view.MotionEvent.ACTION_UP, 60, 80, 0));
        draw.findViewById(R.id.send).performClick();
        // Any frame counts, since the queue was drained down to the recall just before.
        pumpUntil("the doodle reaches the friend's phone", () -> !friendFrames.isEmpty());
        JSONObject drawn = friendFrames.poll().getJSONObject("msg");
        assertEquals("Image", drawn.getJSONObject("body").getString("type"));
        assertEquals(me[1], drawn.getJSONObject("info").getString("src"));
        // Uses the server store's Gson objects; after the recall the doodle is the first message
        // the server keeps for the friend, so its mid must match the one the friend was sent.
        assertEquals(server.store().messagesOf(friend[1]).get(0).getAsJsonObject("msg").getAsJsonObject("info").get("mid").getAsString(),
                drawn.getJSONObject("info").getString("mid")); // the one it keeps (the recalled text is gone)

        // the friend's phone sends a picture and a file: both show in my open chat, the picture fetched from its address
        java.io.ByteArrayOutputStream png = new java.io.ByteArrayOutputStream();
        // A 40×30 black PNG; its byte count is what the fetched file is compared with below.
        javax.imageio.ImageIO.write(new java.awt.image.BufferedImage(40, 30, java.awt.image.BufferedImage.TYPE_INT_RGB), "png", png);
        friendSends(friend, friendCid, friendToken, me[1], "Image", "beach.png", png.toByteArray());
        friendSends(friend, friendCid, friendToken, me[1], "AnyFile", "plan.txt", "ten bytes.".getBytes());
        pumpUntil("the friend's file shows in my chat", () -> StartScreens.visibleTexts(chat).contains("plan.txt"));
        pumpUntil("the friend's picture shows in my chat", () -> {
            // Looked up anew on every check, since the row appears only once the picture arrives
            // and its views are rebuilt as the list redraws.
            View cover = chat.findViewById(R.id.img_cover_received); // the received picture's row
            // The small picture sits beside the cover, under the same parent.
            android.widget.ImageView pic = cover == null ? null : ((View) cover.getParent()).findViewById(R.id.img_smallPic);
            // The ImageView's tag holds the local file path; a length equal to the PNG's byte
            // count means the whole picture was fetched.
            return pic != null && pic.getTag() != null && new java.io.File(pic.getTag().toString()).length() == png.size() // the fetched picture
                    && pic.getDrawable() instanceof android.graphics.drawable.BitmapDrawable;
        });

        // a video each way: once the friend's has come and mine is sent, neither row shows a transfer's "0%"
        android.widget.ListView list = chat.findViewById(R.id.list);
        friendSends(friend, friendCid, friendToken, me[1], "Video", "clip.mp4", new byte[2048]);
        // The newest row, at count − 1, must be the friend's video before my own is attached.
        pumpUntil("the friend's video comes", () -> "Video".equals(((BaseMessage) list.getItemAtPosition(list.getCount() - 1)).getMime()));
        org.robolectric.shadows.ShadowActivity.IntentForResult video = ChatTest.attach(chat, R.string.STRID_051_028);
        org.robolectric.Shadows.shadowOf(chat).receiveResult(video.intent, Activity.RESULT_OK,
                new Intent().setData(android.net.Uri.fromFile(new java.io.File(ChatTest.clip("mine.mp4")))));
        // My video is last and SENDED, and the row before it is the friend's video, so the two
        // checked below are these two.
        pumpUntil("my video is sent", () -> ((BaseMessage) list.getItemAtPosition(list.getCount() - 1)).getSenderStatus() == ConvMsgConstant.MMS_SEND_STATUS_SENDED
                && "Video".equals(((BaseMessage) list.getItemAtPosition(list.getCount() - 2)).getMime()));
        // Each of the two rows is scrolled into view and given 500 ms to draw before its texts are
        // checked.
        for (int at = list.getCount() - 2; at < list.getCount(); at++) { // the friend's video, then mine
            list.setSelection(at);
            StartScreens.idle(Duration.ofMillis(500));
            assertFalse(StartScreens.visibleTexts(chat).contains("0%"));
        }
        friendSocket.disconnect();
    }

    /** The friend's phone sends a file as the app's SendMsg does: the command with the file, to /rest/usr/upload. */
    private static void friendSends(String[] friend, String cid, String token, String to, String type, String name, byte[] data) throws Exception {
        // The request as the app's SendMsg builds it: user id and token, then the friend's cid and
        // pid and a SendMsg command naming the peer and the body type. tag is fixed at 1.
        JSONObject json = new JSONObject().put("uid", friend[0]).put("tok", token).put("req", new JSONObject().put("type", "MSG").put("value",
                new JSONObject().put("cid", cid).put("tag", 1).put("pid", friend[1]).put("cmd", new JSONObject().put("type", "SendMsg")
                        .put("value", new JSONObject().put("peer", to).put("body", new JSONObject().put("type", type))))));
        // Two parts: the command as the "json" text field and the bytes as the "file" field
        // carrying the file name.
        org.apache.http.HttpEntity form = org.apache.http.entity.mime.MultipartEntityBuilder.create().addTextBody("json", json.toString())
                .addBinaryBody("file", data, org.apache.http.entity.ContentType.DEFAULT_BINARY, name).build();
        java.net.HttpURLConnection c = (java.net.HttpURLConnection) new java.net.URL(
                "https://" + server.host() + ":" + server.httpsPort() + "/rest/usr/upload").openConnection();
        // Turning on output makes HttpURLConnection send a POST when the body is written.
        c.setDoOutput(true);
        // The header carries the multipart boundary the entity was built with, so the server can
        // split the parts.
        c.setRequestProperty("Content-Type", form.getContentType().getValue());
        form.writeTo(c.getOutputStream());
        // getInputStream throws on an error status, so both a failed request and a reply without
        // SendMsg.Success fail the test.
        assertTrue(new String(c.getInputStream().readAllBytes()).contains("SendMsg.Success"));
    }

    private static BaseMessage only(String convId, String me) {
        // The first of the conversation's first 20 stored rows for me; the callers check first
        // that there is exactly one.
        return (BaseMessage) MessageManager.getInstance().queryHistoryMmsList(convId, me, null, 0, 20, "").get(0);
    }
}
