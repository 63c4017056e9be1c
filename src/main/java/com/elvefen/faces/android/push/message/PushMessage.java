/*
 * Turns notification JSON from the server into concrete PushMessage subclasses, and declares the
 * type, JSON and event-type accessors those subclasses provide. build chooses a parser by which
 * top-level key is present: a WebSocket envelope with "type", a fetched event with "event", a
 * call-history record with "log", or otherwise a fetched message. The WebSocket path splits again
 * by envelope type into profile, user, message, signal and moment parsers, and stamps some results
 * with a time taken from the envelope. For profile, user and signal envelopes, and for read
 * receipts, it also records "key.last.event.time" in the shared config, unless SyncMessageManager
 * holds its reconnect lock. Live chat messages also pass through checkForMessageLost, which keeps
 * the last message time and sequence in the same config and requests a resync when the sequence
 * changes.
 */
package com.elvefen.faces.android.push.message;

import android.os.Environment;
import android.text.TextUtils;
import android.util.Log;

import com.elvefen.faces.android.http.HttpUtil;
import com.elvefen.faces.android.manager.nim.FileManager;
import com.elvefen.faces.android.manager.nim.SyncMessageManager;
import com.elvefen.faces.android.system.Freepp;
import com.elvefen.faces.android.ui.aibot.MyZipUtils;
import com.elvefen.faces.android.ui.mms.makefriend.RandomCallTimeout;
import com.elvefen.faces.android.utility.DateUtil;
import com.elvefen.faces.android.utility.FileLog;
import com.elvefen.faces.android.utility.Print;
import com.elvefen.faces.android.utility.Util;

import java.io.File;
import java.io.IOException;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Abstract base: every subclass supplies getType, getJson and getEventType, and the static
 * factories below need no instance.
 */
public abstract class PushMessage {

    private static final String TAG = "PushMessage";

    /**
     * Translate notification json from server to PushMessage object
     *
     * @param json The json from server
     * @return A notification
     */
    public static PushMessage build(JSONObject json, String pid) {
        Print.d(TAG, "profileId : " + pid);
        // A null json gives a null result rather than an exception.
        if (json == null) {
            return null;
        }
        // The checks run in this order, so a json that carries both "type" and "event" is treated
        // as a WebSocket envelope. Only a json with none of "type", "event" or "log" reaches
        // buildFromGetMsgs.
        if (json.has("type")) {
            return buildFromWebSocket(json, pid);
        }
        if (json.has("event")) {
            return buildFromGetEvent(json);
        }
        if (json.has("log")) {
            return buildFromGetCallHistories(json, pid);
        }
        return buildFromGetMsgs(json, pid);
    }

    /**
     * Expects an envelope shaped like {type, value:{evt:{type, value}, pid, time}}. The org.json
     * getString and getJSONObject calls throw JSONException on a missing key, and the catch at the
     * end turns any such failure into a logged null result. That includes a bad UUID or a failed
     * cast.
     */
    private static PushMessage buildFromWebSocket(JSONObject json, String pid) {
        try {
            String type = json.getString("type");
            switch (type) {
                case "PFL":
                    // Skipped while SyncMessageManager reports its reconnect lock, so events
                    // handled during a reconnect leave the stored last-event time unchanged.
                    if (!SyncMessageManager.getInstance().isReconnectLock()) {
                        Freepp.getConfig().put("key.last.event.time", System.currentTimeMillis());
                    }

                    // Profile events use the pid found inside the envelope value, not the pid
                    // passed to build.
                    PushMessage pushMessage = parseProfileTypeJson(json.getJSONObject("value").getJSONObject("evt"),json.getJSONObject("value").getString("pid"));
                    // The evt type is read again here to choose which subclass gets a time. Each
                    // check below matches one exact name, and the names differ, so at most one
                    // block runs.
                    String eventType_PFL = json.getJSONObject("value").getJSONObject("evt").getString("type");

                    // Invitation keeps the envelope time as the raw string, while the types below
                    // store a long decoded from it.
                    if (pushMessage != null && eventType_PFI(eventType_PFL)) {
                        String time = json.getJSONObject("value").getString("time");
                        ((Invitation) pushMessage).setTime(time);
                    }

                    // The cast holds because parseProfileTypeJson builds an UpdateFriendList for
                    // exactly this evt name.
                    if (pushMessage != null && eventType_PFFL(eventType_PFL)) {
                        // The time string must be a time-based UUID that DateUtil.getTimeFromUUID
                        // decodes. If it is not a UUID, UUID.fromString throws
                        // IllegalArgumentException, and the outer catch makes the whole result
                        // null.
                        long time = DateUtil.getTimeFromUUID(UUID.fromString(json.getJSONObject("value").getString("time")));
                        ((UpdateFriendList) pushMessage).setTime(time);
                    }

                    if (pushMessage != null && eventType_PFPC(eventType_PFL)) {
                        long time = DateUtil.getTimeFromUUID(UUID.fromString(json.getJSONObject("value").getString("time")));
                        ((ProfileBotChange) pushMessage).setTime(time);
                    }

                    if (pushMessage != null && eventType_PFSG(eventType_PFL)) {
                        long time = DateUtil.getTimeFromUUID(UUID.fromString(json.getJSONObject("value").getString("time")));
                        ((SettingGroup) pushMessage).setTime(time);
                    }

                    if (pushMessage != null && eventType_PFJG(eventType_PFL)) {
                        long time = DateUtil.getTimeFromUUID(UUID.fromString(json.getJSONObject("value").getString("time")));
                        ((JoinedMultiGroup) pushMessage).setTime(time);
                    }

                    if (pushMessage != null && eventType_PFMJ(eventType_PFL)) {
                        long time = DateUtil.getTimeFromUUID(UUID.fromString(json.getJSONObject("value").getString("time")));
                        ((MemberMultiJoined) pushMessage).setTime(time);
                    }

                    if (pushMessage != null && eventType_PFMM(eventType_PFL)) {
                        long time = DateUtil.getTimeFromUUID(UUID.fromString(json.getJSONObject("value").getString("time")));
                        ((MemberMultiLeft) pushMessage).setTime(time);
                    }

                    if (pushMessage != null && eventType_PFLM(eventType_PFL)) {
                        long time = DateUtil.getTimeFromUUID(UUID.fromString(json.getJSONObject("value").getString("time")));
                        ((LeftMultiGroup) pushMessage).setTime(time);
                    }

                    if (pushMessage != null && eventType_PFRCT(eventType_PFL)) {
                        long time = DateUtil.getTimeFromUUID(UUID.fromString(json.getJSONObject("value").getString("time")));
                        ((RandomCallTimeout) pushMessage).setTime(time);
                    }

                    if (pushMessage != null && eventType_PFMU(eventType_PFL)) {
                        long time = DateUtil.getTimeFromUUID(UUID.fromString(json.getJSONObject("value").getString("time")));
                        ((MeetingUpdate) pushMessage).setTime(time);
                    }

                    if (pushMessage != null && eventType_PFMSt(eventType_PFL)) {
                        long time = DateUtil.getTimeFromUUID(UUID.fromString(json.getJSONObject("value").getString("time")));
                    }

                    if (pushMessage != null && eventType_PFMSa(eventType_PFL)) {
                        long time = DateUtil.getTimeFromUUID(UUID.fromString(json.getJSONObject("value").getString("time")));
                    }

                    if (pushMessage != null && eventType_PFFA(eventType_PFL)) {
                        long time = DateUtil.getTimeFromUUID(UUID.fromString(json.getJSONObject("value").getString("time")));
                        ((FriendAdd) pushMessage).setTime(time);
                    }

                    if (pushMessage != null && eventType_PFIA(eventType_PFL)) {
                        long time = DateUtil.getTimeFromUUID(UUID.fromString(json.getJSONObject("value").getString("time")));
                        ((InvitationAccepted) pushMessage).setTime(time);
                    }

                    if (pushMessage != null && eventType_PFUBF(eventType_PFL)) {
                        long time = DateUtil.getTimeFromUUID(UUID.fromString(json.getJSONObject("value").getString("time")));
                        ((UserBroadFinish) pushMessage).setTime(time);
                    }

                    // Returned even when no time was set, for example for ProfileChange or
                    // MemberJoined, which have no block above.
                    return pushMessage;
                case "USR":
                    if (!SyncMessageManager.getInstance().isReconnectLock()) {
                        Freepp.getConfig().put("key.last.event.time", System.currentTimeMillis());
                    }

                    // User events get the caller's pid, not one from the envelope. A null result,
                    // as for UploadLog, skips the time step.
                    PushMessage push = parseUserTypeJson(json.getJSONObject("value").getJSONObject("evt"), pid);
                    String eventType_USR = json.getJSONObject("value").getJSONObject("evt").getString("type");
                    // UserInvitation, like Invitation, takes the envelope time as a raw string.
                    if (push != null && eventType_USI(eventType_USR)) {
                        String time = json.getJSONObject("value").getString("time");
                        ((UserInvitation) push).setTime(time);
                    }
                    return push;
                case "MSG":
                    // Message envelopes nest one level deeper, at value.evt.value.msg, and the
                    // object found there is dispatched again by its own keys. No last-event time
                    // is written here; parseMessageTypeJson writes it only for read receipts.
                    return parseMessageTypeJson(json
                            .getJSONObject("value").getJSONObject("evt")
                            .getJSONObject("value").getJSONObject("msg"));
                case "SIG":
                    Print.d(TAG, "buildFromWebSocket() SIG");
                    if (!SyncMessageManager.getInstance().isReconnectLock()) {
                        Freepp.getConfig().put("key.last.event.time", System.currentTimeMillis());
                    }

                    // Signal events are handed the evt object itself, after the last-event time
                    // has been recorded.
                    return parseSignalTypeJson(json.getJSONObject("value").getJSONObject("evt"));
                case "MNT":
                    // The moment parser gets the whole value object because it reads "evt" from it
                    // and passes that same object on to MNT.build.
                    return parseMomentTypeJson(json.getJSONObject("value"));
                default:
                    // An unknown envelope type is only logged, then falls through to the null
                    // return.
                    Print.d(TAG, "unkonw message type = " + type);
                    break;
            }
        } catch (Exception e) {
            Print.e(TAG, e.toString(), e);
        }

        return null;
    }

    /**
     * Handles a fetched event record {pid, time, event:{type, value}}, whose type names are
     * upper-case codes such as "MJOIN". There is no try/catch here, unlike the WebSocket path, so
     * any exception reaches the caller. Most builders get event.value, and many also get the
     * record's pid and time string.
     */
    private static PushMessage buildFromGetEvent(JSONObject json) {
        String pid = HttpUtil.getString(json, "pid");
        String time = HttpUtil.getString(json, "time");

        JSONObject jsonEvent = HttpUtil.getJsonObject(json, "event");
        String type = HttpUtil.getString(jsonEvent, "type");
        JSONObject jsonValue = HttpUtil.getJsonObject(jsonEvent, "value");

        Log.e(TAG, "buildFromGetEvent: " + type);

        switch (type) {
            case "UINVITE":
                return UserInvitation.build(jsonValue);
            case "INVITE":
                return Invitation.build(jsonValue, pid);
            case "JOIN":
                return JoinedGroup.build(jsonValue, pid, time);
            case "LEAVE":
                return LeftGroup.build(jsonValue, pid, time);
            case "MJOIN":
                return MemberJoined.build(jsonValue, pid, time);
            case "MLEAVE":
                return MemberLeft.build(jsonValue, pid, time);
            case "IACCEPT":
                return InvitationAccepted.build(jsonValue, pid, time);
            case "SETTING":
                return SettingGroup.build(jsonValue, pid, time);
            case "PCHANGE":
                return ProfileChange.build(jsonValue, pid);
            case "PDELETE":
                return ProfileDelete.build(jsonValue, pid);
            case "COMMENTADD":
                // Moment events are built from the whole record, not from jsonValue, matching what
                // MNT.build receives on the WebSocket path.
                return MNT.build(new CommentAdd(), json);
            case "REMARKADD":
                return MNT.build(new RemarkAdd(), json);
            case "MOMENTADD":
                return MNT.build(new MomentAdd(), json);
            case "MOMENTMODIFY":
                return MNT.build(new MomentModify(), json);
            case "MOMENTDELETE":
                return MNT.build(new MomentDelete(), json);
            case "UPDATEFRIEND":
                return UpdateFriendList.build(jsonValue, pid, time);
            case "UBROADCAST":
                return UserBroadcast.build(jsonValue, pid);
            case "JOINM":
                return JoinedMultiGroup.build(jsonValue, pid, time);
            case "MMJOIN":
                return MemberMultiJoined.build(jsonValue, pid, time);
            case "MMLEAVE":
                return MemberMultiLeft.build(jsonValue, pid, time);
            case "LEAVEM":
                return LeftMultiGroup.build(jsonValue, pid, time);
            case "READ":
                return  Read.build(jsonValue, pid);
            // Unrecognised codes give null.
            default:
                return null;
        }
    }

    /**
     * Fallback for a record shaped {msg:{...}}, built with the caller's pid. Unlike the live "msg"
     * path in parseMessageTypeJson, no lost-message check runs here.
     */
    private static PushMessage buildFromGetMsgs(JSONObject json, String pid) {
        JSONObject jsonValue = HttpUtil.getJsonObject(json, "msg");
        return Msg.build(jsonValue, pid);
    }


    /**
     * A call-history record {log:[...], peer, callId, callLength}. A record that has a "deleted"
     * key, whatever its value, gives null instead of a History.
     */
    private static PushMessage buildFromGetCallHistories(JSONObject json, String pid) {
        JSONArray logValue = HttpUtil.getJsonArray(json, "log");
        String peer = HttpUtil.getString(json, "peer");
        String callId = HttpUtil.getString(json, "callId");
        int callLength = HttpUtil.getInt(json, "callLength");
        PushMessage pushMessage = null;

        if (!json.has("deleted")) {
            Print.d(TAG, "buildFromGetCallHistories: ");
            pushMessage = History.build(logValue, pid, peer, callId, callLength);
        }

        return pushMessage;
    }

    /**
     * Receives the msg object of a MSG envelope and tests its keys in this fixed order, so the
     * first key present decides the result. For example, an object with both "ack" and "read"
     * yields an Ack. An object with none of these keys yields null.
     */
    private static PushMessage parseMessageTypeJson(JSONObject json) {
        // Only a direct "msg" goes through checkForMessageLost. A forwarded "fwd" message further
        // down is built the same way but skips the check.
        if (json.has("msg")) {
            JSONObject msgJson = HttpUtil.getJsonObject(json, "msg");
            // Live messages are built without a pid.
            Msg msg = Msg.build(msgJson, null);
            checkForMessageLost(msg);
            return msg;
        }
        if (json.has("ack")) {
            JSONObject ackJson = HttpUtil.getJsonObject(json, "ack");
            return Ack.build(ackJson);
        }
        if (json.has("read")) {
            // Read receipts are the only case in this method that advances the last-event time.
            if (!SyncMessageManager.getInstance().isReconnectLock()) {
                Freepp.getConfig().put("key.last.event.time", System.currentTimeMillis());
            }
            JSONObject readJson = HttpUtil.getJsonObject(json, "read");

            // On this path, Read receives an empty string as its own pid.
            return Read.build(readJson, "");
        }
        if (json.has("readAck")) {
            JSONObject readAckJson = HttpUtil.getJsonObject(json, "readAck");
            return ReadAck.build(readAckJson);
        }
        if (json.has("readMultiAck")) {
            JSONObject readMultiAckJson = HttpUtil.getJsonObject(json, "readMultiAck");
            return ReadMultiAck.build(readMultiAckJson);
        }
        if (json.has("modify")) {
            JSONObject modifyJson = HttpUtil.getJsonObject(json, "modify");
            return Modify.build(modifyJson);
        }
        if (json.has("delete")) {
            JSONObject deleteJson = HttpUtil.getJsonObject(json, "delete");
            return Delete.build(deleteJson);
        }
        if (json.has("fwd")) {
            JSONObject fwdJson = HttpUtil.getJsonObject(json, "fwd");
            return Msg.build(fwdJson, null);
        }
        if (json.has("peerNF")) {
            JSONObject peerNFJson = HttpUtil.getJsonObject(json, "peerNF");
            return PeerNF.build(peerNFJson);
        }

        return null;
    }

    /**
     * Maps the evt type name to a builder, and every builder gets evt.value and the envelope pid.
     * An unknown name gives null, so buildFromWebSocket returns null too.
     */
    private static PushMessage parseProfileTypeJson(JSONObject evtJson, String pid) {
        String type = HttpUtil.getString(evtJson, "type");

        switch (type) {
            case "Invitation":
                return Invitation.build(HttpUtil.getJsonObject(evtJson, "value"), pid);
            case "InvitationAccepted":
                return InvitationAccepted.build(HttpUtil.getJsonObject(evtJson, "value"), pid);
            case "JoinedGroup":
                return JoinedGroup.build(HttpUtil.getJsonObject(evtJson, "value"), pid);
            case "LeftGroup":
                return LeftGroup.build(HttpUtil.getJsonObject(evtJson, "value"), pid);
            case "SettingGroup":
                return SettingGroup.build(HttpUtil.getJsonObject(evtJson, "value"), pid);
            case "ProfileBotChange":
                return ProfileBotChange.build(HttpUtil.getJsonObject(evtJson, "value"), pid);
            case "MemberJoined":
                return MemberJoined.build(HttpUtil.getJsonObject(evtJson, "value"), pid);
            case "MemberLeft":
                return MemberLeft.build(HttpUtil.getJsonObject(evtJson, "value"), pid);
            case "ProfileChange":
                return ProfileChange.build(HttpUtil.getJsonObject(evtJson, "value"), pid);
            case "ProfileDelete":
                return ProfileDelete.build(HttpUtil.getJsonObject(evtJson, "value"), pid);
            case "UpdateFriendList":
                return UpdateFriendList.build(HttpUtil.getJsonObject(evtJson, "value"), pid);
            case "MemberMultiJoined":
                return MemberMultiJoined.build(HttpUtil.getJsonObject(evtJson, "value"), pid);
            case "MemberMultiLeft":
                return MemberMultiLeft.build(HttpUtil.getJsonObject(evtJson, "value"), pid);
            case "LeftMultiGroup":
                return LeftMultiGroup.build(HttpUtil.getJsonObject(evtJson, "value"), pid);
            case "JoinedMultiGroup":
                return JoinedMultiGroup.build(HttpUtil.getJsonObject(evtJson, "value"), pid);
            case "MeetingUpdate":
                return MeetingUpdate.build(HttpUtil.getJsonObject(evtJson, "value"), pid);
            case "MeetingStop":
                return MeetingStop.build(HttpUtil.getJsonObject(evtJson, "value"), pid);
            case "MeetingStart":
                return MeetingStart.build(HttpUtil.getJsonObject(evtJson, "value"), pid);
            case "RandomCallTimeout":
                return RandomCallTimeout.build(HttpUtil.getJsonObject(evtJson, "value"), pid);
            case "FriendAdd":
                return FriendAdd.build(HttpUtil.getJsonObject(evtJson, "value"), pid);
            case "UserBroadFinish":
                return UserBroadFinish.build(HttpUtil.getJsonObject(evtJson, "value"), pid);
            default:
                return null;
        }
    }

    /**
     * Same pattern for user-level events, except that UserBroadcast is the only builder that also
     * receives the pid.
     */
    private static PushMessage parseUserTypeJson(JSONObject evtJson, String pid) {
        String type = HttpUtil.getString(evtJson, "type");

        switch (type) {
            case "AddDeviceBinding":
                return AddDeviceBinding.build(HttpUtil.getJsonObject(evtJson, "value"));
            case "DeviceBindingRemoved":
                return RemoveDeviceBinding.build(HttpUtil.getJsonObject(evtJson, "value"));
            case "DeviceSettingNotify":
                return DeviceSettingNotify.build(HttpUtil.getJsonObject(evtJson, "value"));
            case "UserInvitation":
                return UserInvitation.build(HttpUtil.getJsonObject(evtJson, "value"));
            case "UserGetProfileDelete":
                return UserGetProfileDelete.build(HttpUtil.getJsonObject(evtJson, "value"));
            case "PublishToUser": //Public broadcast
                return UserBroadcast.build(HttpUtil.getJsonObject(evtJson, "value"), pid);
            // UploadLog produces no message. It starts a background thread and returns null at
            // once, so the caller has nothing to handle.
            case "UploadLog":
                FileLog.log(TAG, "UPLOADLOG EVENT:");
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            // Any earlier archive is deleted first, so the zip is rebuilt from the
                            // current FreePP folder on external storage. It is then uploaded under
                            // the current profile id with the tag "log".
                            String fileName = Environment.getExternalStorageDirectory().getPath() + "/FreePP/log_all.zip";
                            File file = new File(fileName);
                            if(file.exists())
                                file.delete();
                            MyZipUtils.zipLogFolder(Environment.getExternalStorageDirectory().getPath() + "/FreePP", fileName);
                            FileManager.getInstance().uploadFile(Util.getCurrentProfileId(), fileName, "log", null);
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    }
                }).start();
                return null;
            default:
                return null;
        }
    }

    /**
     * Reads evt.type from the value object and passes that whole object to MNT.build with a new
     * instance of the matching moment subclass. Other types give null.
     */
    private static PushMessage parseMomentTypeJson(JSONObject json) {
        JSONObject evtJson = HttpUtil.getJsonObject(json, "evt");
        String type = HttpUtil.getString(evtJson, "type");

        switch (type) {
            case "CommentAdd":
                return MNT.build(new CommentAdd(), json);
            case "RemarkAdd":
                return MNT.build(new RemarkAdd(), json);
            case "MomentAdd":
                return MNT.build(new MomentAdd(), json);
            case "MomentModify":
                return MNT.build(new MomentModify(), json);
            case "MomentDelete":
                return MNT.build(new MomentDelete(), json);
            default:
                break;
        }
        return null;
    }

    /**
     * Only RxSignal is recognised, and it is built from evt.value. Everything else gives null.
     */
    private static PushMessage parseSignalTypeJson(JSONObject json) {
        String type = HttpUtil.getString(json, "type");
        switch (type) {
            case "RxSignal":
                JSONObject jsonValue = HttpUtil.getJsonObject(json, "value");
                return RxSignal.build(jsonValue);
            default:
                return null;
        }

    }

    /**
     * Each helper below is an exact, case-sensitive comparison of the evt type with one name, used
     * to choose the cast in buildFromWebSocket.
     */
    private static boolean eventType_PFI(String eventType) {
        boolean isInvite = false;
        if (eventType.equals("Invitation")) {
            isInvite = true;
        }
        return isInvite;
    }

    private static boolean eventType_USI(String eventType) {
        boolean isUserInvite = false;
        if (eventType.equals("UserInvitation")) {
            isUserInvite = true;
        }
        return isUserInvite;
    }

    private static boolean eventType_PFFL(String eventType) {
        boolean isPFFL = false;
        if (eventType.equals("UpdateFriendList")) {
            isPFFL = true;
        }
        return isPFFL;
    }

    private static boolean eventType_PFFA(String eventType) {
        boolean isPFFA = false;
        if (eventType.equals("FriendAdd")) {
            isPFFA = true;
        }
        return isPFFA;
    }

    private static boolean eventType_PFIA(String eventType) {
        boolean isPFIA = false;
        if (eventType.equals("InvitationAccepted")) {
            isPFIA = true;
        }
        return isPFIA;
    }

    private static boolean eventType_PFPC(String eventType) {
        boolean isPFPC = false;
        if (eventType.equals("ProfileBotChange")) {
            isPFPC = true;
        }
        return isPFPC;
    }

    private static boolean eventType_PFSG(String eventType) {
        boolean isPFSG = false;
        if (eventType.equals("SettingGroup")) {
            isPFSG = true;
        }
        return isPFSG;
    }

    private static boolean eventType_PFJG(String eventType) {
        boolean isPFJG = false;
        if (eventType.equals("JoinedMultiGroup")) {
            isPFJG = true;
        }
        return isPFJG;
    }

    private static boolean eventType_PFMJ(String eventType) {
        boolean isPFMJ = false;
        if (eventType.equals("MemberMultiJoined")) {
            isPFMJ = true;
        }
        return isPFMJ;
    }

    private static boolean eventType_PFMM(String eventType) {
        boolean isPFMM = false;
        if (eventType.equals("MemberMultiLeft")) {
            isPFMM = true;
        }
        return isPFMM;
    }

    private static boolean eventType_PFLM(String eventType) {
        boolean isPFLM = false;
        if (eventType.equals("LeftMultiGroup")) {
            isPFLM = true;
        }
        return isPFLM;
    }

    private static boolean eventType_PFRCT(String eventType) {
        boolean isPFRCT = false;
        if (eventType.equals("RandomCallTimeout")) {
            isPFRCT = true;
        }
        return isPFRCT;
    }

    private static boolean eventType_PFMU(String eventType) {
        boolean isPFMU = false;
        if (eventType.equals("MeetingUpdate")) {
            isPFMU = true;
        }
        return isPFMU;
    }

    private static boolean eventType_PFUBF(String eventType) {
        boolean isPFUBF = false;
        if (eventType.equals("UserBroadFinish")) {
            isPFUBF = true;
        }
        return isPFUBF;
    }

    private static boolean eventType_PFMSt(String eventType) {
        boolean isPFMS = false;
        if (eventType.equals("MeetingStop")) {
            isPFMS = true;
        }
        return isPFMS;
    }

    private static boolean eventType_PFMSa(String eventType) {
        boolean isPFMS = false;
        if (eventType.equals("MeetingStart")) {
            isPFMS = true;
        }
        return isPFMS;
    }

    /**
     * Get the type of notification object
     *
     * @return Type of notification object
     */
    public abstract String getType();

    /**
     * Get the json form of notification object
     *
     * @return Json form of notification object
     */
    public abstract String getJson();

    /**
     * Get the event type of notification object
     *
     * @return Event type of notification object
     */
    public abstract String getEventType();

    /**
     * Compares the stored last sequence with the incoming message's sequence. If nothing is stored
     * yet, or the sequences match, it only records the message. Otherwise it records the message
     * and then asks SyncMessageManager for messages between the previously stored time and now.
     */
    private static void checkForMessageLost(Msg pushMessage) {
        // Get lost message
        long lastReceivedMessageTime = Freepp.getConfig().getLong("key.last.received.message.time", 0);   // "0" is a default value. If no this key then use "0"
        // An empty stored sequence always takes the else branch, so the very first message after a
        // clean config never starts a sync.
        String mid = Freepp.getConfig().getString("key.last.message.seq", "");		// "" is a default value. If no this key then use ""
        if (!TextUtils.equals(mid, "") && !TextUtils.equals(mid, pushMessage.getSeq())) {
            Print.d(TAG, "[Get lost message] start! lastMessageSeq:" + mid);

            // The stored time and sequence only move forward: a message whose time is not later
            // than the stored time leaves both unchanged. The stored sequence is the four
            // characters at index 4 to 7 of the message's mid, and later getSeq values are
            // compared with it.
            if (DateUtil.convertTimeToTimestamp(pushMessage.getTime()) > lastReceivedMessageTime) {
                Freepp.getConfig().put("key.last.received.message.time", DateUtil.convertTimeToTimestamp(pushMessage.getTime()));
                Freepp.getConfig().put("key.last.message.seq", pushMessage.getInfo().getMid().substring(4, 8));
            }
            // lastReceivedMessageTime was read before the update above, so the sync window starts
            // at the old value. For example, with stored 900 and incoming 1000, the config becomes
            // 1000 but the sync still covers 900 to now.
            SyncMessageManager.getInstance().syncMsgForGetLost(DateUtil.getCurrentTime(), lastReceivedMessageTime);
        } else {
            Print.d(TAG, "[lastReceivedMessageTime save] where PushMessage seq match.  Time: " + pushMessage.getTime());

            if (DateUtil.convertTimeToTimestamp(pushMessage.getTime()) > lastReceivedMessageTime) {
                Freepp.getConfig().put("key.last.received.message.time", DateUtil.convertTimeToTimestamp(pushMessage.getTime()));
                Freepp.getConfig().put("key.last.message.seq", pushMessage.getInfo().getMid().substring(4, 8));
            }
        }
    }
}
