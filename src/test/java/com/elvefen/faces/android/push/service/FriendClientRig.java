/*
 * Adds to PushSocketRig a second client for a friend. friendSocket logs the friend in on the app
 * to learn its client id and token, opens a separate push socket with them, and then logs the app
 * out so only that socket stays. Frames arriving on it queue in friendFrames for tests to poll.
 * friendCommand posts backend commands as the friend with the saved cid and token, so friendSocket
 * must run before friendCommand. meAndAnOnlineFriend and logInToAGroup build the usual starting
 * states, each ending with the app logged in as me.
 */
package com.elvefen.faces.android.push.service;

import com.elvefen.faces.android.http.command.LoginLoaderProcess;
import com.elvefen.faces.android.manager.impl.LogoutManagerImpl;
import com.elvefen.faces.android.manager.nim.CommandManager;
import com.elvefen.faces.android.manager.nim.GroupManager;
import com.elvefen.faces.android.manager.nim.NIMAccountManager;
import com.elvefen.faces.android.system.Freepp;
import com.neovisionaries.ws.client.WebSocket;
import com.neovisionaries.ws.client.WebSocketAdapter;
import com.neovisionaries.ws.client.WebSocketFactory;

import org.json.JSONObject;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

/**
 * The push socket rig with a friend on another phone: the friend's own client, a socket of its own and the
 * commands it sends with its token (as in WebSocketPushTest), beside the app of the signed-in user.
 */
public abstract class FriendClientRig extends PushSocketRig {
    /**
     * Written on the socket library's listener thread and polled on the test thread; the
     * LinkedBlockingQueue makes that handoff thread-safe.
     */
    protected final BlockingQueue<JSONObject> friendFrames = new LinkedBlockingQueue<>();
    /**
     * The friend's client id as stored by the app at the friend's log-in. Signals the friend sends
     * also carry it as toCid.
     */
    protected String friendCid;
    /**
     * Captured in friendSocket and sent by friendCommand as tok.
     */
    private String friendToken;

    /** The friend logs in on this app, a second device of the friend's opens its socket with that token, and the friend logs out here. */
    protected WebSocket friendSocket(String[] friend) throws Exception {
        logInAndConnect(friend);
        // Both values are read right after the friend's log-in, before the logout below.
        friendCid = Freepp.getConfig().getString("key.client.id", "");
        friendToken = Freepp.getConfig().getString("key.token", "");
        // The socket path is /msg/ followed by the friend's uid, client id and token.
        String url = "wss://" + server.host() + ":" + server.push().getPort() + "/msg/" + friend[0] + "/" + friendCid + "/" + friendToken;
        WebSocket socket = new WebSocketFactory().createSocket(url, 10000);
        // The listener is added before connect, so no frame sent on opening is missed.
        socket.addListener(new WebSocketAdapter() {
            @Override
            public void onTextMessage(WebSocket websocket, String text) throws Exception {
                friendFrames.add(new JSONObject(text));
            }
        });
        socket.connect();
        LogoutManagerImpl.getInstance().logout();
        useTheJdksTls(); // the logout dropped the app's HTTP client
        // Waits until the server counts exactly one open socket for the friend's uid: the socket
        // opened here. That shows the app's own socket has closed.
        pumpUntil("logging out closes the app's socket", () -> server.push().openSockets(friend[0]) == 1);
        return socket;
    }

    /** Me and a friend, both online (the friend on the friend's other phone), the friend in my friend list; returns {me, friend}. */
    protected String[][] meAndAnOnlineFriend() throws Exception {
        // The friend is set up first, because friendSocket logs the app out; my log-in afterwards
        // is the one that stays.
        String[] friend = register();
        String[] me = register();
        friendSocket(friend);
        logInAndConnect(me);
        // The friendship is written to the server store after my log-in, so the friend list
        // request below is what brings it to the app.
        server.store().befriend(me[1], friend[1]);
        com.elvefen.faces.android.manager.nim.NIMFriendManager.getInstance().requestGetFriendList(me[1]); // the log-in's sync
        pumpUntil("the friend is synced", () -> com.elvefen.faces.android.manager.nim.NIMFriendManager.getInstance()
                .getCurrentFriendProfiles(me[1]).containsKey(friend[1]));
        return new String[][] {me, friend};
    }

    /** Whether the file holds these bytes. */
    protected static boolean holds(java.io.File file, byte[] bytes) {
        try {
            // A missing file gives false, and so does a read error. That way pumpUntil keeps
            // polling until the bytes match.
            return file.exists() && java.util.Arrays.equals(bytes, java.nio.file.Files.readAllBytes(file.toPath()));
        } catch (java.io.IOException e) {
            return false;
        }
    }

    /**
     * A group "Choir" of me and two others (named Hedda and Ivar) made on the server by its owner; I log in with the
     * log-in's sync (the service token the call engine needs, my groups). Its id.
     */
    protected String logInToAGroup(String[] me, String[] hedda, String[] ivar, String owner) throws Exception {
        // The names are set on the server profiles before my log-in, so the app gets them along
        // with the group's members.
        server.store().profile(hedda[1]).addProperty("name", "Hedda");
        server.store().profile(ivar[1]).addProperty("name", "Ivar");
        // The owner is passed as a pid, for example hedda[1].
        String gid = server.store().addGroup(owner, "Choir", me[1], hedda[1], ivar[1]);
        NIMAccountManager.getInstance().deleteAllAccountData(); // as the log-in screens do before they store the account
        logInAndConnect(me);
        CommandManager.getInstance().pushCommand(new LoginLoaderProcess());
        // Waits for the token lock to read unlock and for both other members to appear in the
        // group's member list; my own pid is not checked.
        pumpUntil("the service token and the group's members arrive", () -> "unlock".equals(Freepp.getConfig().getString("key.req.token.lock", ""))
                && GroupManager.getInstance().getGroupMemberPidsByGid(gid).containsAll(java.util.Arrays.asList(hedda[1], ivar[1])));
        return gid;
    }

    /** A command the friend's client sends to the backend with the friend's token; answers its rlt. */
    protected JSONObject friendCommand(String[] friend, String kind, String type, JSONObject value) throws Exception {
        return friendCommand(friend, kind, type, value, null);
    }

    /** As friendCommand; with a file, sent as the app sends an upload (a multipart form of "json" and "file" to /rest/usr/upload). */
    protected JSONObject friendCommand(String[] friend, String kind, String type, JSONObject value, byte[] file) throws Exception {
        // The envelope puts uid and tok at the top. Under req go the kind, then the friend's cid,
        // tag 1 and pid, and the command's type and value inside cmd.
        JSONObject body = new JSONObject().put("uid", friend[0]).put("tok", friendToken).put("req", new JSONObject()
                .put("type", kind).put("value", new JSONObject().put("cid", friendCid).put("tag", 1).put("pid", friend[1])
                        .put("cmd", new JSONObject().put("type", type).put("value", value))));
        java.net.HttpURLConnection c = (java.net.HttpURLConnection) new java.net.URL(
                "https://" + server.host() + ":" + server.httpsPort() + (file == null ? "/rest/usr" : "/rest/usr/upload")).openConnection();
        c.setDoOutput(true);
        c.setRequestProperty("Content-Type", file == null ? "application/json" : "multipart/form-data; boundary=part");
        java.nio.charset.Charset utf8 = java.nio.charset.StandardCharsets.UTF_8;
        if (file == null) {
            c.getOutputStream().write(body.toString().getBytes(utf8));
        } else {
            // A hand-built multipart body with the fixed boundary part. It has a json field
            // holding the envelope, then a part named file with filename f and the raw bytes, then
            // the closing boundary.
            c.getOutputStream().write(("--part\r\nContent-Disposition: form-data; name=\"json\"\r\n\r\n" + body
                    + "\r\n--part\r\nContent-Disposition: form-data; name=\"file\"; filename=\"f\"\r\n\r\n").getBytes(utf8));
            c.getOutputStream().write(file);
            c.getOutputStream().write("\r\n--part--\r\n".getBytes(utf8));
        }
        // Only the rlt object under rsp.value is returned, for example one whose type is
        // SetProfile.Success. An HTTP error status makes getInputStream throw.
        return new JSONObject(new String(c.getInputStream().readAllBytes(), utf8))
                .getJSONObject("rsp").getJSONObject("value").getJSONObject("rlt");
    }
}
