/*
 * Stand-in for the Faces push socket server (not available): the websocket endpoint the app's
 * WebSocketService reaches after GET https://host:port/msg/UID/CID/TOKEN on the backend answers 301
 * to wss://localhost:PORT/msg/UID/CID/TOKEN. A socket is opened only with a live token of that
 * account and client. Frames are the app's own JSON envelopes (utility/JsonUtil, push/message):
 *   client -> MSG TxMsg {msg:{pid, tag, dst, body}}  stored like SendMsg; answered with an ack
 *             carrying the server mid (a time-based UUID), delivered to the peer's sockets as
 *             RxMsg {msg:{...}}, or answered {peerNF:{tag}} / {reject:{tag}}
 *   client -> MSG TxMsg {read:{pid, mid}} / {readMulti:{pid, midList}}  answered with readAck /
 *             readMultiAck; the sender of each message gets a {read:{pid, count, info}} frame
 *   server -> MSG RxMsg {delete:{pid, mid, info}} to the other recipients when a sender withdraws a
 *             message (DeleteMsg of its own message)
 *   server -> MSG RxMsg {msg:{..., isBotAutoReply:true}} the taught reply of a profile's AI bot (SetProfileBot:
 *             isAutoReply, replyContent, replyScene) to a message kept for it (TxMsg or SendMsg): one to the
 *             profile (scene receivemsg) or one in a group that mentions it "<@ pid />" (receivegroupfocus);
 *             sent as the profile's message to the sender (or the group) and to the profile's own clients
 *   server -> PFL Invitation / InvitationAccepted when a profile is invited or its invitation accepted,
 *             JoinedGroup when a group is created with it as a member or it is invited to one, MemberJoined /
 *             MemberMultiJoined / MemberLeft / MemberMultiLeft to a group's members (the actor's clients too) when
 *             members come or go, ProfileChange {info: the profile as it stands} to a profile's own account, its
 *             friends and its groups' members when SetProfile changes it or an avatar UploadFile sets its picture
 *   server -> USR events the operator starts (a device paired: AddDeviceBinding; logs asked for:
 *             UploadLog; an account invited by a profile: UserInvitation {info:{basic, msg, key}}) and
 *             DeviceBindingRemoved {did, reason} once a device is removed (RemoveDevice), on the sockets of
 *             the profile's account
 *   client -> SIG TxSignal {sig:{sig:{tag, pid, event}}}  a call signal (Ringing, Connected, NoAnswer with its
 *             reason Timeout / Busy / Reject, Cancel ...) handed to the profile pid as RxSignal; a Ringing
 *             starts a call (server call id, relay, time filled in; the caller gets {sig:{ack:{pid, tag, callId}}})
 *             and the steps are logged for GetCallHistories
 *   client -> SIG TxSignal {sig:{cmd:{pid, rid, via, cmd:{type:PropCommand, value}, tag}}}  a property command
 *             (a camera's Snapshot ...) handed to the robot through the group named by via (both its members) or
 *             to a robot of the sender's own device: kept for the robot (BackendStore.commandsFor)
 *   client -> SIG TxSignal Ringing of calltype 3 (a group call's ring from the instigator's engine, its info naming
 *             the group, conference, meeting and participants)  handed to the member as a conference's Ringing
 *             (no callId); the group's call starts with the instigator in it; the members' engines' Connected,
 *             Cancel and NoAnswer for the conference (callId) put them in it or take them out
 *   server -> PFL MeetingStart / MeetingUpdate / MeetingStop to a group's members when its call starts, when one
 *             joins or leaves it (or turns its ring down, or HangUpConferenceState), and when the last one leaves
 *             (the rings still going then get a Cancel)
 *   server -> SIG RxSignal RandomRinging to two profiles matched for a random call (ApplyRandomCall);
 *             PFL RandomCallTimeout to an applicant still unmatched after the store's while (BackendServer)
 *   server -> MSG RxMsg {msg:{...}} a mass message (AddUserBroadcast), to each of its peers at once or at its scheduled
 *             time (its sender then gets PFL UserBroadFinish {broadId, state}); a message sent with SendMsg (a file's
 *             too), to its recipients as a TxMsg's
 *   server -> MNT CommentAdd / RemarkAdd when a moment of the profile is commented on or liked, or its
 *             comment answered; MomentAdd to the author's friends when a profile posts a moment;
 *             PFL and USR events that found no socket open are kept for GetEvents
 * Pings are answered with pongs (by the websocket library).
 */
package com.elvefen.faces.standin.backend;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.java_websocket.WebSocket;
import org.java_websocket.drafts.Draft;
import org.java_websocket.exceptions.InvalidDataException;
import org.java_websocket.framing.CloseFrame;
import org.java_websocket.handshake.ClientHandshake;
import org.java_websocket.handshake.ServerHandshakeBuilder;
import org.java_websocket.server.DefaultSSLWebSocketServerFactory;
import org.java_websocket.server.WebSocketServer;

import java.net.InetSocketAddress;
import java.net.InetAddress;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.SSLContext;

public class PushSocketServer extends WebSocketServer {
    /** 100-ns intervals between the UUID epoch (1582-10-15) and the Unix epoch */
    private static final long UUID_EPOCH_OFFSET = 0x01b21dd213814000L;

    private final BackendStore store;
    private final SecureRandom random = new SecureRandom();
    private final CountDownLatch started = new CountDownLatch(1);
    /** uid -> open sockets of that account's clients */
    private final Map<String, Set<WebSocket>> sockets = new LinkedHashMap<>();
    private final List<String> opened = new ArrayList<>();

    PushSocketServer(BackendStore store, SSLContext ssl) {
        super(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0));
        this.store = store;
        setWebSocketFactory(new DefaultSSLWebSocketServerFactory(ssl));
        setReuseAddr(true);
    }

    PushSocketServer begin() throws InterruptedException {
        start();
        if (!started.await(10, TimeUnit.SECONDS)) {
            throw new IllegalStateException("push socket server did not start");
        }
        return this;
    }

    /** uids of the sockets opened so far, in order (a client that reconnects shows twice). */
    public synchronized List<String> openedSockets() {
        return new ArrayList<>(opened);
    }

    /** How many clients of the account have their push socket open. */
    public int openSockets(String uid) {
        int n = 0;
        for (WebSocket s : socketsOf(uid)) {
            if (s.isOpen()) n++;
        }
        return n;
    }

    /** Whether a client of the account has its push socket open. */
    public boolean isOnline(String uid) {
        return openSockets(uid) > 0;
    }

    /** Closes the sockets of an account, as a server restart or a lost network does. */
    public void drop(String uid) {
        for (WebSocket s : socketsOf(uid)) {
            s.close(CloseFrame.GOING_AWAY, "server going away");
        }
    }

    private synchronized List<WebSocket> socketsOf(String uid) {
        return new ArrayList<>(sockets.getOrDefault(uid, new LinkedHashSet<>()));
    }

    /** Asks the clients of the account that owns the profile for their logs (USR UploadLog); false if none is online. */
    public boolean requestLogs(String pid) {
        return pushToProfile(pid, event("USR", pid, "UploadLog", new JsonObject()));
    }

    /**
     * An invitation to the account that owns the profile, from another profile (kept for UserGetInvitations, its key
     * the account's identity), and the account's clients told of it (USR UserInvitation); false if none is online.
     */
    public boolean inviteAccount(String pid, String fromPid, String msg) {
        JsonObject info = new JsonObject();
        synchronized (store) {
            BackendStore.Account account = store.accountsByUid.get(store.profileOwner.get(pid));
            info.addProperty("msg", msg);
            info.addProperty("key", account.id);
            store.accountInvitations.computeIfAbsent(account.uid, k -> new LinkedHashMap<>()).put(fromPid, info.deepCopy());
            JsonObject basic = store.profiles.get(fromPid).deepCopy();
            if (!basic.has("avatar")) basic.add("avatar", new JsonObject());
            info.add("basic", basic);
        }
        JsonObject value = new JsonObject();
        value.add("info", info);
        return pushToProfile(pid, event("USR", pid, "UserInvitation", value));
    }

    /**
     * A smart device paired with an account (BackendStore.addDevice) and the account's clients told
     * of the binding (USR AddDeviceBinding) on the sockets of the profile's account.
     */
    public boolean pairDevice(String pid, String did, String alias, String group, String model, String id) {
        JsonObject device;
        synchronized (store) {
            BackendStore.Account account = store.accountsByUid.get(store.profileOwner.get(pid));
            store.addDevice(account.uid, did, alias, group, model, id);
            device = account.devices.get(account.devices.size() - 1).deepCopy();
        }
        JsonObject value = new JsonObject();
        value.add("device", device);
        return pushToProfile(pid, event("USR", pid, "AddDeviceBinding", value));
    }

    /**
     * Tells a profile of a friendship step another profile took (PFL Invitation when invited,
     * InvitationAccepted when its invitation was accepted), with that profile's basic info.
     */
    void friendEvent(String to, String type, String fromPid, String msg, String sourceType) {
        JsonObject basic;
        synchronized (store) {
            JsonObject profile = store.profiles.get(fromPid);
            basic = profile == null ? new JsonObject() : profile.deepCopy();
        }
        if (!basic.has("avatar")) basic.add("avatar", new JsonObject());
        JsonObject info = new JsonObject();
        info.add("basic", basic);
        if (msg != null) info.addProperty("msg", msg);
        if (sourceType != null) info.addProperty("sourceType", sourceType);
        JsonObject value = new JsonObject();
        value.add("info", info);
        pushToProfile(to, event("PFL", to, type, value));
    }

    /** Tells a profile it was made a member of a group (PFL JoinedGroup with the group's info). */
    void joinedGroup(String to, JsonObject groupInfo) {
        JsonObject info = groupInfo.deepCopy();
        info.addProperty("adminPid", BackendServer.str(groupInfo, "admin"));
        JsonObject value = new JsonObject();
        value.addProperty("gid", BackendServer.str(groupInfo, "gid"));
        value.add("info", info);
        pushToProfile(to, event("PFL", to, "JoinedGroup", value));
    }

    /** Tells a recipient that the sender withdrew a message (MSG {delete:{pid, mid, info}}). */
    void withdrawn(String to, String from, String peer, String mid) {
        JsonObject info = new JsonObject();
        info.addProperty("src", from);
        info.addProperty("dst", peer);
        info.addProperty("mid", mid);
        JsonObject delete = new JsonObject();
        delete.addProperty("pid", to);
        delete.addProperty("mid", mid);
        delete.add("info", info);
        pushToProfile(to, msgFrame(to, "delete", delete));
    }

    /** Hands a message kept for a profile ({time, info{mid, from, peer, body}}) to it as RxMsg {msg:{pid, time, body, info, readCount}}. */
    void deliver(String to, JsonObject kept) {
        JsonObject stored = kept.getAsJsonObject("info");
        JsonObject info = new JsonObject();
        info.addProperty("src", BackendServer.str(stored, "from"));
        info.addProperty("dst", BackendServer.str(stored, "peer"));
        info.addProperty("mid", BackendServer.str(stored, "mid"));
        JsonObject out = new JsonObject();
        out.addProperty("pid", to);
        out.addProperty("time", BackendServer.str(kept, "time"));
        out.add("body", stored.get("body"));
        out.add("info", info);
        out.addProperty("readCount", 0);
        pushToProfile(to, msgFrame(to, "msg", out));
    }

    /** Pushes a frame to every open socket of the account that owns the profile; false if none is open. */
    boolean pushToProfile(String pid, JsonObject frame) {
        String uid;
        synchronized (store) {
            uid = store.profileOwner.get(pid);
        }
        boolean sent = false;
        for (WebSocket s : socketsOf(uid)) {
            if (s.isOpen()) {
                s.send(frame.toString());
                sent = true;
            }
        }
        if (!sent) keepForGetEvents(pid, frame);
        return sent;
    }

    /** A PFL (profile) or USR (account) event frame {type, value:{pid, time, evt:{type, value}}}. */
    JsonObject event(String kind, String pid, String type, JsonObject value) {
        JsonObject evt = new JsonObject();
        evt.addProperty("type", type);
        evt.add("value", value);
        JsonObject v = new JsonObject();
        v.addProperty("pid", pid);
        v.addProperty("time", timeUuid().toString());
        v.add("evt", evt);
        JsonObject frame = new JsonObject();
        frame.addProperty("type", kind);
        frame.add("value", v);
        return frame;
    }

    /** A version 1 (time-based) UUID: the app reads message and event times out of it. */
    UUID timeUuid() {
        long t = System.currentTimeMillis() * 10000 + UUID_EPOCH_OFFSET;
        long msb = (t << 32) | ((t >>> 16) & 0xffff0000L) | 0x1000 | ((t >>> 48) & 0x0fff);
        long lsb = (random.nextLong() & 0x3fffffffffffffffL) | 0x8000000000000000L;
        return new UUID(msb, lsb);
    }

    // ------------------------------------------------------------------ call signals, moment events, missed events

    /** The relay the call engines are given (RequestServiceToken's relayList, a Ringing's relay): this socket's host and port. */
    String relay() {
        return "localhost:" + getPort();
    }

    /** The client id a socket was opened with (/msg/UID/CID/TOKEN). */
    private static String cidOf(WebSocket conn) {
        String[] parts = conn.getResourceDescriptor().split("\\?")[0].split("/");
        return parts.length > 3 ? parts[3] : "";
    }

    /**
     * A call signal a client sent (SIG TxSignal {sig:{sig:{tag, pid, event:{type, value}}}}, pid the profile it is
     * for), handed to that profile's sockets, the sender's own left out, as RxSignal {sig:{sig:{pid, event}}}.
     * Ringing starts a call as the core server does: the caller (value.fromPid, a profile of the sender's account)
     * and its client id, a new server call id, the relay and the time are filled in. Each step of a call
     * (Ringing, Connected, NoAnswer, Cancel; value.callId) goes into its two sides' logs for GetCallHistories.
     */
    private void signal(WebSocket conn, String uid, JsonObject sig) {
        String to = BackendServer.str(sig, "pid");
        JsonObject event = BackendServer.obj(sig, "event");
        JsonObject value = BackendServer.obj(event, "value");
        if (value == null) return;
        String kind = BackendServer.str(event, "type");
        if ("Ringing".equals(kind) && "3".equals(BackendServer.str(value, "calltype"))) {
            conferenceRing(conn, uid, to, value);
            return;
        }
        if (meetingStep(uid, kind, BackendServer.str(value, "callId"))) return;
        String now = BackendServer.timeText(System.currentTimeMillis());
        synchronized (store) {
            if (to == null || !store.profiles.containsKey(to)) return;
            JsonObject call;
            if ("Ringing".equals(kind)) {
                String from = BackendServer.str(value, "fromPid");
                if (!owns(uid, from)) return;
                String callId = timeUuid().toString();
                value.addProperty("fromCid", cidOf(conn));
                value.addProperty("callId", callId);
                value.addProperty("relay", relay());
                value.addProperty("dateTime", now);
                if (!value.has("tag")) value.addProperty("tag", callId);
                call = new JsonObject();
                call.addProperty("callId", callId);
                call.addProperty("caller", from);
                call.addProperty("callee", to);
                call.add("calltype", value.get("calltype"));
                call.addProperty("time", now);
                call.addProperty("callLength", 0);
                call.add("callerLog", new JsonArray());
                call.add("calleeLog", new JsonArray());
                store.calls.put(callId, call);
            } else {
                call = store.calls.get(BackendServer.str(value, "callId"));
            }
            String[][] steps = {{"Ringing", "Calling", "NewCall"}, {"Connected", "Talking", "Talking"},
                    {"NoAnswer", "NoAnswer", "NoAnswer"}, {"Cancel", "Cancelled", "Cancelled"}};
            for (String[] step : steps) {
                if (call != null && step[0].equals(kind)) {
                    call.getAsJsonArray("callerLog").add(JsonParser.parseString("{\"state\":\"" + step[1] + "\",\"time\":\"" + now + "\"}"));
                    call.getAsJsonArray("calleeLog").add(JsonParser.parseString("{\"state\":\"" + step[2] + "\",\"time\":\"" + now + "\"}"));
                }
            }
        }
        JsonObject rx = new JsonObject();
        rx.addProperty("pid", to);
        rx.add("event", event);
        String toUid;
        synchronized (store) {
            toUid = store.profileOwner.get(to);
        }
        String frame = sigFrame(to, rx).toString();
        for (WebSocket s : socketsOf(toUid)) {
            if (s != conn && s.isOpen()) s.send(frame);
        }
        if ("Ringing".equals(kind)) { // the caller learns the server's id of its call
            JsonObject ack = new JsonObject();
            ack.addProperty("pid", BackendServer.str(value, "fromPid"));
            ack.add("tag", sig.get("tag"));
            ack.add("callId", value.get("callId"));
            JsonObject acked = new JsonObject();
            acked.add("ack", ack);
            JsonObject frameOfAck = sigFrame(BackendServer.str(value, "fromPid"), new JsonObject());
            frameOfAck.getAsJsonObject("value").getAsJsonObject("evt").getAsJsonObject("value").add("sig", acked);
            conn.send(frameOfAck.toString());
        }
    }

    /**
     * A property command for a robot (SIG TxSignal {sig:{cmd:{pid, rid, via, cmd:{type:PropCommand, value}, tag}}}),
     * sent by a profile of the sender's account: with via, a group that holds both the profile and the robot, else a
     * robot of a device the account owns. It is handed to the robot (kept for it, BackendStore.commandsFor).
     */
    private void command(String uid, JsonObject cmd) {
        String pid = BackendServer.str(cmd, "pid");
        String rid = BackendServer.str(cmd, "rid");
        String via = BackendServer.str(cmd, "via");
        if (!owns(uid, pid) || rid == null) return;
        synchronized (store) {
            BackendStore.Group group = via == null ? null : store.groups.get(via);
            boolean reaches = group != null && group.members.contains(pid) && group.members.contains(rid);
            for (JsonObject device : via == null ? store.accountsByUid.get(uid).devices : new ArrayList<JsonObject>()) {
                for (JsonElement robot : device.getAsJsonArray("robots")) {
                    reaches |= rid.equals(BackendServer.str(robot.getAsJsonObject(), "rid"));
                }
            }
            if (reaches) store.robotCommands.computeIfAbsent(rid, k -> new ArrayList<>()).add(cmd.deepCopy());
        }
    }

    // ------------------------------------------------------------------ group calls

    /**
     * A conference ring (Ringing of calltype 3; info from the instigator's engine: groupId, conferenceId, meetingId,
     * participants) for a member of the group: the group's call starts with the instigator in it (MeetingStart to the
     * members) unless one runs, and the member, listed as rung, gets the Ringing that RxSignal's conference branch
     * reads (fromPid, tag, fromCid, participants, groupId, conferenceId, meetingId, relay, dateTime, calltype; no callId).
     */
    private void conferenceRing(WebSocket conn, String uid, String to, JsonObject value) {
        String from = BackendServer.str(value, "fromPid");
        JsonObject info = BackendServer.obj(value, "info");
        JsonObject ring = new JsonObject();
        BackendStore.Group g;
        boolean starts;
        synchronized (store) {
            g = info == null ? null : store.groups.get(BackendServer.str(info, "groupId"));
            if (g == null || !owns(uid, from) || !g.members.contains(from) || !g.members.contains(to) || g.inCall.contains(to)) return;
            starts = g.conferenceId == null;
            if (starts) {
                g.conferenceId = BackendServer.str(info, "conferenceId");
                g.meetingId = BackendServer.str(info, "meetingId");
                g.inCall.add(from);
            }
            g.invitees.add(to);
            ring.addProperty("fromPid", from);
            ring.add("tag", value.get("tag"));
            ring.addProperty("fromCid", cidOf(conn));
            ring.add("participants", info.get("participants"));
            ring.addProperty("groupId", g.gid);
            ring.addProperty("conferenceId", g.conferenceId);
            ring.addProperty("meetingId", g.meetingId);
        }
        ring.addProperty("relay", relay());
        ring.addProperty("dateTime", BackendServer.timeText(System.currentTimeMillis()));
        ring.addProperty("calltype", "3");
        if (starts) meetingEvent(g, "MeetingStart", from);
        sendSignal(to, "Ringing", ring, conn);
    }

    /**
     * A signal of a group's call (value.callId its conference id) from a rung member's engine: Connected puts the
     * member in the call (MeetingUpdate to the members), Cancel (hung up) and NoAnswer (turned down) take it out.
     * The instigator's engine is not told. False for a signal of no group's call.
     */
    private boolean meetingStep(String uid, String kind, String conferenceId) {
        BackendStore.Group call = null;
        String who = null;
        synchronized (store) {
            for (BackendStore.Group g : store.groups.values()) {
                if (conferenceId != null && conferenceId.equals(g.conferenceId)) call = g;
            }
            if (call == null) return false;
            for (String p : call.members) {
                if (owns(uid, p) && (call.invitees.contains(p) || call.inCall.contains(p))) who = p;
            }
            if (who == null || !"Connected".equals(kind) && !"Cancel".equals(kind) && !"NoAnswer".equals(kind)) return true;
            if ("Connected".equals(kind)) {
                call.invitees.remove(who);
                call.inCall.add(who);
            }
        }
        if ("Connected".equals(kind)) meetingEvent(call, "MeetingUpdate", null);
        else leftMeeting(call, who);
        return true;
    }

    /**
     * A profile left its group's call or turned its ring down: the members hear who is in it and who is rung
     * (MeetingUpdate), or, once nobody is in it, that it ended (MeetingStop), and the rings still going are cancelled.
     */
    void leftMeeting(BackendStore.Group g, String pid) {
        List<String> ringing = null;
        String conferenceId;
        synchronized (store) {
            if (!g.inCall.remove(pid) && !g.invitees.remove(pid)) return;
            conferenceId = g.conferenceId;
            if (g.inCall.isEmpty()) {
                ringing = new ArrayList<>(g.invitees);
                g.invitees.clear();
                g.conferenceId = null;
                g.meetingId = null;
            }
        }
        if (ringing == null) {
            meetingEvent(g, "MeetingUpdate", null);
            return;
        }
        meetingEvent(g, "MeetingStop", null);
        for (String p : ringing) {
            JsonObject info = new JsonObject();
            info.addProperty("type", "RCL");
            info.addProperty("callid", conferenceId);
            info.addProperty("calltype", "3");
            JsonObject cancel = new JsonObject();
            cancel.addProperty("callId", conferenceId);
            cancel.add("info", info);
            sendSignal(p, "Cancel", cancel, null);
        }
    }

    /**
     * Tells each member of the group of its call (PFL): MeetingStart {gid, meetingId, instigator}, MeetingUpdate
     * {gid, meetingId, relay, members: those in the call, invitee: those rung}, MeetingStop {gid}.
     */
    private void meetingEvent(BackendStore.Group g, String type, String instigator) {
        JsonObject value = new JsonObject();
        List<String> to;
        synchronized (store) {
            value.addProperty("gid", g.gid);
            if (g.meetingId != null) value.addProperty("meetingId", g.meetingId);
            if (instigator != null) value.addProperty("instigator", instigator);
            if ("MeetingUpdate".equals(type)) {
                value.addProperty("relay", relay());
                JsonArray members = new JsonArray();
                g.inCall.forEach(members::add);
                JsonArray invitee = new JsonArray();
                g.invitees.forEach(invitee::add);
                value.add("members", members);
                value.add("invitee", invitee);
            }
            to = new ArrayList<>(g.members);
        }
        for (String p : to) {
            pushToProfile(p, event("PFL", p, type, value.deepCopy()));
        }
    }

    /** A call event for a profile, RxSignal {sig:{sig:{pid, event:{type, value}}}}, to its open sockets but one. */
    private void sendSignal(String to, String type, JsonObject value, WebSocket except) {
        JsonObject event = new JsonObject();
        event.addProperty("type", type);
        event.add("value", value);
        JsonObject rx = new JsonObject();
        rx.addProperty("pid", to);
        rx.add("event", event);
        String toUid;
        synchronized (store) {
            toUid = store.profileOwner.get(to);
        }
        String frame = sigFrame(to, rx).toString();
        for (WebSocket s : socketsOf(toUid)) {
            if (s != except && s.isOpen()) s.send(frame);
        }
    }

    /** {type:SIG, value:{pid, time, evt:{type:RxSignal, value:{sig:{sig: SIG}}}}} */
    private JsonObject sigFrame(String pid, JsonObject sig) {
        JsonObject inner = new JsonObject();
        inner.add("sig", sig);
        JsonObject outer = new JsonObject();
        outer.add("sig", inner);
        JsonObject evt = new JsonObject();
        evt.addProperty("type", "RxSignal");
        evt.add("value", outer);
        JsonObject v = new JsonObject();
        v.addProperty("pid", pid);
        v.addProperty("time", BackendServer.timeText(System.currentTimeMillis()));
        v.add("evt", evt);
        JsonObject frame = new JsonObject();
        frame.addProperty("type", "SIG");
        frame.add("value", v);
        return frame;
    }

    /**
     * Two profiles that applied for a random call matched: each is rung (SIG RandomRinging) with the other as
     * fromPid, the first as the caller, one call id and relay for both.
     */
    void randomRinging(String caller, String callee, String relay) {
        String callId = timeUuid().toString();
        String[][] sides = {{caller, callee, "Caller"}, {callee, caller, "Callee"}};
        for (String[] side : sides) {
            JsonObject value = new JsonObject();
            synchronized (store) {
                JsonObject from = store.profiles.get(side[1]);
                value.addProperty("fromPid", side[1]);
                value.addProperty("fromCid", cidOfProfile(side[1]));
                value.addProperty("fromName", BackendServer.str(from, "name"));
                value.add("fromAvatar", from.has("avatar") && from.get("avatar").isJsonObject() ? from.get("avatar") : new JsonObject());
                value.addProperty("country", from.has("country") ? BackendServer.str(from, "country") : "");
            }
            value.addProperty("callId", callId);
            value.addProperty("relay", relay);
            value.addProperty("dateTime", BackendServer.timeText(System.currentTimeMillis()));
            value.addProperty("role", side[2]);
            JsonObject event = new JsonObject();
            event.addProperty("type", "RandomRinging");
            event.add("value", value);
            JsonObject rx = new JsonObject();
            rx.addProperty("pid", side[0]);
            rx.add("event", event);
            pushToProfile(side[0], sigFrame(side[0], rx));
        }
    }

    /** The client id of an open socket of the account that owns the profile ("" if none). */
    private String cidOfProfile(String pid) {
        for (WebSocket s : socketsOf(store.profileOwner.get(pid))) {
            if (s.isOpen()) return cidOf(s);
        }
        return "";
    }

    /**
     * Tells a profile of a comment (CommentAdd, info {cmtId, author, root}) or a like (RemarkAdd, info the moment,
     * with the notifier) on a moment: MNT {pid, time, evt:{type, value:{info, notifier}}}, as MomentsManager reads it.
     */
    void momentEvent(String to, String type, JsonObject info, String notifier) {
        JsonObject value = new JsonObject();
        value.add("info", info.deepCopy());
        if (notifier != null) value.addProperty("notifier", notifier);
        pushToProfile(to, event("MNT", to, type, value));
    }

    /**
     * A profile or account event that found none of the account's sockets open is kept for GetEvents
     * {pid, time, event:{type, value}}, under the upper-case type GetEvents asks for (moment events are not kept:
     * the app reads their time as a UUID there, GetEvents' times as text).
     */
    private void keepForGetEvents(String pid, JsonObject frame) {
        String[] names = {"Invitation", "INVITE", "InvitationAccepted", "IACCEPT", "JoinedGroup", "JOIN", "LeftGroup", "LEAVE",
                "MemberJoined", "MJOIN", "MemberLeft", "MLEAVE", "MemberMultiJoined", "MMJOIN", "MemberMultiLeft", "MMLEAVE", "SettingGroup", "SETTING", "ProfileChange", "PCHANGE",
                "ProfileDelete", "PDELETE", "UpdateFriendList", "UPDATEFRIEND", "UserInvitation", "UINVITE"};
        JsonObject evt = path(frame, "value", "evt");
        String kind = BackendServer.str(frame, "type");
        if (evt == null || !("PFL".equals(kind) || "USR".equals(kind))) return;
        for (int i = 0; i < names.length; i += 2) {
            if (names[i].equals(BackendServer.str(evt, "type"))) {
                JsonObject event = new JsonObject();
                event.addProperty("type", names[i + 1]);
                event.add("value", evt.get("value"));
                JsonObject kept = new JsonObject();
                kept.addProperty("pid", pid);
                kept.addProperty("time", BackendServer.timeText(System.currentTimeMillis()));
                kept.add("event", event);
                synchronized (store) {
                    store.events.computeIfAbsent(pid, k -> new ArrayList<>()).add(kept);
                }
            }
        }
    }

    // ------------------------------------------------------------------ websocket

    @Override
    public ServerHandshakeBuilder onWebsocketHandshakeReceivedAsServer(WebSocket conn, Draft draft,
            ClientHandshake request) throws InvalidDataException {
        ServerHandshakeBuilder builder = super.onWebsocketHandshakeReceivedAsServer(conn, draft, request);
        String[] parts = request.getResourceDescriptor().split("\\?")[0].split("/");
        // "", "msg", uid, cid, token
        if (parts.length != 5 || !"msg".equals(parts[1])) {
            throw new InvalidDataException(CloseFrame.POLICY_VALIDATION, "no such path");
        }
        synchronized (store) {
            BackendStore.Token token = store.tokens.get(parts[4]);
            if (token == null || !parts[2].equals(token.uid) || !parts[3].equals(token.cid)
                    || token.expiry < System.currentTimeMillis()) {
                throw new InvalidDataException(CloseFrame.POLICY_VALIDATION, "invalid token");
            }
        }
        conn.setAttachment(parts[2]);
        return builder;
    }

    @Override
    public void onOpen(WebSocket conn, ClientHandshake handshake) {
        String uid = conn.getAttachment();
        synchronized (this) {
            sockets.computeIfAbsent(uid, k -> new LinkedHashSet<>()).add(conn);
            opened.add(uid);
        }
    }

    @Override
    public void onClose(WebSocket conn, int code, String reason, boolean remote) {
        String uid = conn.getAttachment();
        synchronized (this) {
            Set<WebSocket> set = sockets.get(uid);
            if (set != null) set.remove(conn);
        }
    }

    @Override
    public void onMessage(WebSocket conn, String text) {
        JsonObject frame;
        try {
            frame = JsonParser.parseString(text).getAsJsonObject();
        } catch (RuntimeException e) {
            return; // no JSON object: nothing to do
        }
        String uid = conn.getAttachment();
        JsonObject sig = path(frame, "value", "evt", "value", "sig", "sig");
        if ("SIG".equals(BackendServer.str(frame, "type")) && sig != null) {
            signal(conn, uid, sig);
            return;
        }
        JsonObject cmd = path(frame, "value", "evt", "value", "sig", "cmd");
        if ("SIG".equals(BackendServer.str(frame, "type")) && cmd != null) {
            command(uid, cmd);
            return;
        }
        JsonObject msg = path(frame, "value", "evt", "value", "msg");
        if (!"MSG".equals(BackendServer.str(frame, "type")) || msg == null) {
            return;
        }
        if (msg.has("msg")) {
            sendMessage(conn, uid, msg.getAsJsonObject("msg"));
        } else if (msg.has("read")) {
            JsonObject read = msg.getAsJsonObject("read");
            String pid = BackendServer.str(read, "pid");
            if (!owns(uid, pid)) return;
            markRead(pid, BackendServer.str(read, "mid"));
            JsonObject ack = new JsonObject();
            ack.addProperty("pid", pid);
            ack.addProperty("mid", BackendServer.str(read, "mid"));
            conn.send(msgFrame(pid, "readAck", ack).toString());
        } else if (msg.has("readMulti")) {
            JsonObject read = msg.getAsJsonObject("readMulti");
            String pid = BackendServer.str(read, "pid");
            if (!owns(uid, pid)) return;
            JsonArray mids = read.has("midList") ? read.getAsJsonArray("midList") : new JsonArray();
            for (JsonElement mid : mids) {
                markRead(pid, mid.getAsString());
            }
            JsonObject ack = new JsonObject();
            ack.addProperty("pid", pid);
            ack.add("midList", mids);
            conn.send(msgFrame(pid, "readMultiAck", ack).toString());
        }
    }

    private void sendMessage(WebSocket conn, String uid, JsonObject m) {
        String pid = BackendServer.str(m, "pid");
        String dst = BackendServer.str(m, "dst");
        int tag = m.has("tag") ? m.get("tag").getAsInt() : 0;
        if (!owns(uid, pid)) return;
        JsonObject tagOnly = new JsonObject();
        tagOnly.addProperty("tag", tag);
        List<String> to = new ArrayList<>();
        String mid = store.mid();
        String time = BackendServer.timeText(System.currentTimeMillis());
        JsonObject body = m.has("body") ? m.getAsJsonObject("body") : new JsonObject();
        synchronized (store) {
            boolean toGroup = dst != null && store.groups.containsKey(dst);
            if (!toGroup && (dst == null || !store.profiles.containsKey(dst))) {
                conn.send(msgFrame(pid, "peerNF", tagOnly).toString());
                return;
            }
            if ((toGroup && !store.groups.get(dst).members.contains(pid))
                    || (!toGroup && store.blocked.getOrDefault(dst, new LinkedHashSet<>()).contains(pid))) {
                conn.send(msgFrame(pid, "reject", tagOnly).toString());
                return;
            }
            // kept as SendMsg keeps it, so GetMsgs lists it too
            JsonObject info = new JsonObject();
            info.addProperty("mid", mid);
            info.addProperty("from", pid);
            info.addProperty("peer", dst);
            info.add("body", body);
            JsonObject kept = new JsonObject();
            kept.addProperty("time", time);
            kept.add("info", info);
            JsonObject entry = new JsonObject();
            entry.add("msg", kept);
            to.add(pid);
            if (toGroup) to.addAll(store.groups.get(dst).members); else to.add(dst);
            for (String p : new LinkedHashSet<>(to)) {
                store.messages.computeIfAbsent(p, k -> new ArrayList<>()).add(entry);
            }
        }
        JsonObject info = new JsonObject();
        info.addProperty("src", pid);
        info.addProperty("dst", dst);
        info.addProperty("mid", mid);
        JsonObject ack = new JsonObject();
        ack.addProperty("pid", pid);
        ack.addProperty("tag", tag);
        ack.add("info", info);
        conn.send(msgFrame(pid, "ack", ack).toString());
        for (String p : new LinkedHashSet<>(to)) {
            if (p.equals(pid)) continue;
            JsonObject out = new JsonObject();
            out.addProperty("pid", p);
            out.addProperty("time", time);
            out.add("body", body);
            out.add("info", info);
            out.addProperty("readCount", 0);
            pushToProfile(p, msgFrame(p, "msg", out));
        }
        botReplies(pid, dst, body);
    }

    /**
     * The AI bots that answer a message just kept (from, to dst: a profile or a group) send their owners'
     * taught replies, kept as SendMsg keeps a message and pushed to every side, the owner's clients too (they
     * take it as their own sent message), flagged isBotAutoReply as the app reads it (Msg.build).
     */
    void botReplies(String from, String dst, JsonObject body) {
        List<JsonObject> replies = new ArrayList<>();
        List<List<String>> recipients = new ArrayList<>();
        synchronized (store) {
            BackendStore.Group group = dst == null ? null : store.groups.get(dst);
            String text = BackendServer.str(body, "value");
            for (String owner : group != null ? group.members : java.util.Collections.singleton(dst)) {
                JsonObject bot = store.profileBots.get(owner);
                JsonObject scene = bot == null ? null : BackendServer.obj(bot, "replyScene");
                String reply = bot == null ? null : BackendServer.str(bot, "replyContent");
                if (owner == null || owner.equals(from) || scene == null || reply == null || reply.isEmpty()
                        || !bot.has("isAutoReply") || !bot.get("isAutoReply").getAsBoolean()) continue;
                boolean asked = group == null ? scene.has("receivemsg") && scene.get("receivemsg").getAsBoolean()
                        : scene.has("receivegroupfocus") && scene.get("receivegroupfocus").getAsBoolean()
                        && text != null && text.contains("<@ " + owner + " />");
                if (!asked) continue;
                String peer = group == null ? from : dst;
                JsonObject replyBody = new JsonObject();
                replyBody.addProperty("type", "Text");
                replyBody.addProperty("value", reply);
                JsonObject info = new JsonObject();
                info.addProperty("mid", store.mid()); // made after the message it answers: listed after it
                info.addProperty("from", owner);
                info.addProperty("peer", peer);
                info.add("body", replyBody);
                info.addProperty("isBotAutoReply", true);
                JsonObject kept = new JsonObject();
                kept.addProperty("time", BackendServer.timeText(System.currentTimeMillis()));
                kept.add("info", info);
                JsonObject entry = new JsonObject();
                entry.add("msg", kept);
                List<String> to = new ArrayList<>(new LinkedHashSet<>(group == null ? java.util.Arrays.asList(owner, from) : group.members));
                for (String p : to) {
                    store.messages.computeIfAbsent(p, k -> new ArrayList<>()).add(entry);
                }
                replies.add(entry);
                recipients.add(to);
            }
        }
        for (int i = 0; i < replies.size(); i++) {
            JsonObject kept = replies.get(i).getAsJsonObject("msg");
            JsonObject stored = kept.getAsJsonObject("info");
            JsonObject info = new JsonObject();
            info.addProperty("src", BackendServer.str(stored, "from"));
            info.addProperty("dst", BackendServer.str(stored, "peer"));
            info.addProperty("mid", BackendServer.str(stored, "mid"));
            for (String p : recipients.get(i)) {
                JsonObject out = new JsonObject();
                out.addProperty("pid", p);
                out.addProperty("time", BackendServer.str(kept, "time"));
                out.add("body", stored.get("body"));
                out.add("info", info);
                out.addProperty("readCount", 0);
                out.addProperty("isBotAutoReply", true);
                pushToProfile(p, msgFrame(p, "msg", out));
            }
        }
    }

    /** Marks the reader's copy read and tells the message's sender who read it. */
    private void markRead(String reader, String mid) {
        String sender = null;
        int count = 0;
        synchronized (store) {
            for (JsonObject entry : store.messages.getOrDefault(reader, new ArrayList<>())) {
                JsonObject m = entry.getAsJsonObject("msg");
                JsonObject info = m.getAsJsonObject("info");
                if (mid != null && mid.equals(BackendServer.str(info, "mid"))) {
                    JsonArray readers = m.has("readBy") ? m.getAsJsonArray("readBy") : new JsonArray();
                    if (!readers.contains(new com.google.gson.JsonPrimitive(reader))) readers.add(reader);
                    m.add("readBy", readers);
                    sender = BackendServer.str(info, "from");
                    count = readers.size();
                }
            }
        }
        if (sender == null || sender.equals(reader)) return;
        JsonObject info = new JsonObject();
        info.addProperty("src", reader);
        info.addProperty("dst", sender);
        info.addProperty("mid", mid);
        JsonObject read = new JsonObject();
        read.addProperty("pid", sender);
        read.addProperty("count", count);
        read.add("info", info);
        pushToProfile(sender, msgFrame(sender, "read", read));
    }

    private boolean owns(String uid, String pid) {
        synchronized (store) {
            return pid != null && uid != null && uid.equals(store.profileOwner.get(pid));
        }
    }

    /** {type:MSG, value:{pid, time, evt:{type:RxMsg, value:{msg:{KIND: body}}}}} */
    private JsonObject msgFrame(String pid, String kind, JsonObject body) {
        JsonObject inner = new JsonObject();
        inner.add(kind, body);
        JsonObject evtValue = new JsonObject();
        evtValue.add("msg", inner);
        JsonObject evt = new JsonObject();
        evt.addProperty("type", "RxMsg");
        evt.add("value", evtValue);
        JsonObject v = new JsonObject();
        v.addProperty("pid", pid);
        v.addProperty("time", BackendServer.timeText(System.currentTimeMillis()));
        v.add("evt", evt);
        JsonObject frame = new JsonObject();
        frame.addProperty("type", "MSG");
        frame.add("value", v);
        return frame;
    }

    private static JsonObject path(JsonObject o, String... keys) {
        for (String k : keys) {
            if (o == null || !o.has(k) || !o.get(k).isJsonObject()) return null;
            o = o.getAsJsonObject(k);
        }
        return o;
    }

    @Override
    public void onError(WebSocket conn, Exception ex) {
        if (conn == null) {
            started.countDown(); // the server itself failed: begin() reports it by the port
        }
    }

    @Override
    public void onStart() {
        started.countDown();
    }
}
