/*
 * Turns server JSON arrays of messages, events and history into PushMessage objects and sends them
 * to listeners registered per message type. The parse methods build messages one by one, group
 * them by getType() into a local map, and then call notifyMessageResult once, so each listener
 * gets a whole list per type. Read events from event batches are held in readMessageList and
 * delivered by handleReadMsg after the rest of their batch. The lost-message pass also saves the
 * newest message time and sequence in app config and advances SyncMessageManager. Arrays saved per
 * profile can later be replayed or dropped through the save*ToDb methods.
 */
package com.elvefen.faces.android.http;

import com.elvefen.faces.android.entity.nim.BaseMessage;
import com.elvefen.faces.android.http.object.EventTimestamp;
import com.elvefen.faces.android.manager.nim.MessageManager;
import com.elvefen.faces.android.manager.nim.SyncMessageManager;
import com.elvefen.faces.android.push.message.PushMessage;
import com.elvefen.faces.android.system.Freepp;
import com.elvefen.faces.android.utility.DateUtil;
import com.elvefen.faces.android.utility.Print;

import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Single shared instance; registration and the parse methods are synchronized on it, so a batch's
 * grouping and dispatch run under that lock.
 */
public class ProcessGetMessageResults {

    private static final String           TAG      = ProcessGetMessageResults.class.getSimpleName();
    public static final String            MSG      = "MSG";
    public static final String            MNT      = "MNT";
    public static final String            PFL      = "PFL";
    public static final String            USR      = "USR";
    public static final String            SIG      = "SIG";
    /**
     * Created eagerly at class load; getInstance only returns it, and the private constructor
     * blocks other instances.
     */
    private static ProcessGetMessageResults mInstance = new ProcessGetMessageResults();
    /**
     * Maps a message type to the listeners that want it; notifyMessageResult looks up exactly the
     * PushMessage.getType() value, so keys must match those strings.
     */
    private Map<String, Set<ProcessMessageListener>> listeners = new HashMap<String, Set<ProcessMessageListener>>();
    /**
     * Latest raw message array per profile id, held until saveMsgResultsToDb either replays it or
     * clears it.
     */
    private Map<String, JSONArray> profileMsgMap = new HashMap<String, JSONArray>(); //For storing momery
    /**
     * Latest raw history array per profile id, held until saveHistoryResultsToDb either replays it
     * or clears it.
     */
    private Map<String, JSONArray> profileHistoryMap = new HashMap<String, JSONArray>(); //For storing momery
    /**
     * Read events deferred by parseEventResults; handleReadMsg dispatches and empties it, and the
     * false branches of both save*ToDb methods discard it.
     */
    private List<PushMessage> readMessageList = new ArrayList<PushMessage>();

    private ProcessGetMessageResults() {

    }

    public static ProcessGetMessageResults getInstance() {
        return mInstance;
    }

    /**
     * Adds a listener for one type and creates the set on first use; a second registration of the
     * same listener is ignored because a set keeps one copy.
     */
    public synchronized void registerListener(String type, ProcessMessageListener listener) {
        Set<ProcessMessageListener> set = listeners.get(type);
        if (set == null) {
            set = new HashSet<ProcessMessageListener>();
            set.add(listener);
            listeners.put(type, set);
        } else {
            if (!set.contains(listener)) {
                set.add(listener);
            }
        }
    }

    /**
     * Registers the same listener for each listed type; an empty list does nothing.
     */
    public synchronized void registerListeners(List<String> typeList, ProcessMessageListener listener) {
        for (String type : typeList) {
            registerListener(type, listener);
        }
    }

    /**
     * Removes the listener from one type; an emptied set stays in the map, and an unknown type is
     * ignored.
     */
    public synchronized void unRegisterListener(String type, ProcessMessageListener listener) {
        Set<ProcessMessageListener> set = listeners.get(type);
        if (set != null) {
            set.remove(listener);
            listeners.put(type, set);
        }
    }

    /**
     * Removes the listener from every type it was registered under.
     */
    public synchronized void unRegisterListeners(ProcessMessageListener listener) {
        for (Set<ProcessMessageListener> set : listeners.values()) {
            set.remove(listener);
        }
    }

    /**
     * Builds each entry into a PushMessage for the given profile, groups the messages by type and
     * dispatches once after the loop. An entry that fails to parse is logged and skipped, so one
     * bad element does not drop the rest.
     */
    public synchronized void parseMsgResults(JSONArray jsonArray, final String profileId) {
        Print.d(TAG, "parseMsgResults profileId : " + profileId);
        Print.d(TAG, "parseMsgResults jsonArray.length() : " + jsonArray.length());
        Map<String, List<PushMessage>> messageCache = new HashMap<String, List<PushMessage>>();
        long biggestTimeNumber = 0, smallestTimeNumber = 0;
        Timestamp biggestTime = new Timestamp(0);
        Timestamp smallestTime = new Timestamp(0);
        Timestamp currentTime = new Timestamp(0);
        String currentMsgTime = "";
        for (int i = 0; i < jsonArray.length(); i++) {
            try {
                PushMessage message = PushMessage.build(jsonArray.getJSONObject(i), profileId);
                checkMessageResult(message, messageCache);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        // Dispatch waits until the whole array is grouped, so each listener gets one list per
        // type, kept in array order within that list.
        notifyMessageResult(messageCache.entrySet().iterator());
        if (profileId != null && !currentMsgTime.isEmpty()) {
            Print.d(TAG, "[Re-connection mechanism] handle msg when currentMsgTime.isEmpty()!=null");
            biggestTimeNumber = biggestTime.getTime();
            smallestTimeNumber = smallestTime.getTime();
        }
    }

    /**
     * Returns the time range of the batch for paging. The first timed entry seeds both biggest and
     * smallest. With times 10:00, 10:05 and 09:58, where the last one is 09:58, the result is
     * biggest 10:05 and smallest 09:58.
     */
    public synchronized EventTimestamp parseEventResults(JSONArray jsonArray, String profileId) {
        Print.d(TAG, "parseEventResults profileId : " + profileId + " jsonArray.length() : " + jsonArray.length());
        Map<String, List<PushMessage>> messageCache = new HashMap<String, List<PushMessage>>();
        Timestamp biggestTime = new Timestamp(0);
        Timestamp smallestTime = new Timestamp(0);
        Timestamp currentTime = new Timestamp(0);
        String ssmallestTime = "";
        String scurrentTime = "";
        for (int i = 0; i < jsonArray.length(); i++) {
            try {
                PushMessage message = PushMessage.build(jsonArray.getJSONObject(i), profileId);
                if (jsonArray.getJSONObject(i).has("time")) {
                    // Only the first element with a "time" seeds the range, so if none has one, both
                    // bounds stay at epoch 0 and smallest can never drop below it.
                    if (scurrentTime.isEmpty()) {
                        ssmallestTime = jsonArray.getJSONObject(i).getString("time");
                        biggestTime = DateUtil.covertTimestamp(ssmallestTime);
                        smallestTime = biggestTime;
                    }
                    scurrentTime = jsonArray.getJSONObject(i).getString("time");
                    currentTime = DateUtil.covertTimestamp(scurrentTime);
                    // Entries older than the sync manager's cutoff skip the range update and
                    // dispatch, but they have already set currentTime and scurrentTime. The first
                    // timed entry also seeds the range even when it falls under the cutoff.
                    if (currentTime.getTime() < SyncMessageManager.getInstance().getOnlyAfetrTimeStampForEvents() ) {
                        continue;
                    }
                    if (currentTime.getTime() > biggestTime.getTime()) {
                        biggestTime = currentTime;
                    }
                    if (currentTime.getTime() < smallestTime.getTime()) {
                        ssmallestTime = scurrentTime;
                        smallestTime = currentTime;
                    }
                }
                // Only entries whose event type is READ are deferred; other events, and entries
                // without an event object, are grouped now.
                if (jsonArray.getJSONObject(i).has("event")) {
                    if(EventType.READ.equals(HttpUtil.getString(jsonArray.getJSONObject(i).getJSONObject("event"), "type"))) {
                        //store the data first, when msg process is completed, notify new event to UI
                        readMessageList.add(message);
                    } else {
                        checkMessageResult(message, messageCache);
                    }
                } else {
                    checkMessageResult(message, messageCache);
                }
            } catch (JSONException e) {
                // Only JSONException is caught here; an entry that throws it is left out of
                // dispatch.
                e.printStackTrace();
            }
        }
        // Other types are notified first, and the next line then sends the deferred reads, so read
        // events reach listeners after the rest of this batch.
        notifyMessageResult(messageCache.entrySet().iterator());
        handleReadMsg();
        // The count is the full array length, including entries skipped by the cutoff or by parse
        // errors; currentTime and scurrentTime are those of the last timed entry read.
        return new EventTimestamp(biggestTime, smallestTime, currentTime, ssmallestTime, scurrentTime, jsonArray.length());
    }

    /**
     * Follows the same build, group and dispatch path as parseMsgResults, for history arrays and
     * for replays from profileHistoryMap.
     */
    public synchronized void parseHistoryResults(JSONArray jsonArray, final String profileId) {
        Print.d(TAG, "parseHistoryResults profileId : " + profileId + " jsonArray.length() : " + jsonArray.length());
        Map<String, List<PushMessage>> messageCache = new HashMap<String, List<PushMessage>>();
        long biggestTimeNumber = 0;
        Timestamp biggestTime = new Timestamp(0);
        Timestamp smallestTime = new Timestamp(0);
        Timestamp currentTime = new Timestamp(0);
        String currentHistoryTime = "";
        PushMessage message;
        for (int i = 0; i < jsonArray.length(); i++) {
            try {
                message = PushMessage.build(jsonArray.getJSONObject(i), profileId);
                checkMessageResult(message, messageCache);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        notifyMessageResult(messageCache.entrySet().iterator());
        if (!currentHistoryTime.isEmpty()) {
            Print.d(TAG, "[Re-connection mechanism] handle history when currentHistoryTime is not null");
            biggestTimeNumber = biggestTime.getTime();
        }
    }

    /**
     * Handles a batch fetched to recover missed messages. It dispatches the messages like
     * parseMsgResults and tracks the newest msg time and its mid. It then moves the stored
     * last-received time and sequence forward when the batch is newer, and advances the sync
     * manager to the next profile.
     */
    public synchronized void parseMsgResultsForGetLost(JSONArray jsonArray, final String profileId) {
        Print.d(TAG, "parseMsgResults profileId : " + profileId);
        Print.d(TAG, "parseMsgResults jsonArray.length() : " + jsonArray.length());
        Map<String, List<PushMessage>> messageCache = new HashMap<String, List<PushMessage>>();
        long biggestTimeNumber = 0, smallestTimeNumber = 0;
        Timestamp biggestTime = new Timestamp(0);
        Timestamp smallestTime = new Timestamp(0);
        Timestamp currentTime = new Timestamp(0);
        String mid = "", scurrentTime = "";
        for (int i = 0; i < jsonArray.length(); i++) {
            try {
                PushMessage message = PushMessage.build(jsonArray.getJSONObject(i), profileId);
                // Only entries with a msg object holding both time and info take part in the
                // range; the others are still dispatched at the end of the loop.
                if (jsonArray.getJSONObject(i).has(MsgEventType.MSG) && jsonArray.getJSONObject(i).getJSONObject(MsgEventType.MSG).has(
                        "time") && jsonArray.getJSONObject(i).getJSONObject(MsgEventType.MSG).has("info")) {
                    JSONObject jsonMsg = jsonArray.getJSONObject(i).getJSONObject(MsgEventType.MSG);
                    JSONObject jsonInfo = jsonMsg.getJSONObject("info");

                    // The first qualifying entry seeds both bounds and, if present, its mid.
                    if (scurrentTime.isEmpty()) {
                        biggestTime = DateUtil.covertTimestamp(jsonMsg.getString("time"));
                        smallestTime = biggestTime;
                        if (jsonInfo.has("mid")) {
                            mid = jsonInfo.getString("mid");
                        }
                    }
                    scurrentTime = jsonMsg.getString("time");
                    currentTime = DateUtil.covertTimestamp(scurrentTime);
                    if (currentTime.getTime() > biggestTime.getTime()) {
                        biggestTime = currentTime;
                        // mid follows the newest entry; if that entry's info lacks mid, getString
                        // throws and the catch skips this entry's dispatch, though biggestTime has
                        // already moved to it.
                        mid = jsonInfo.getString("mid");
                    }
                    if (currentTime.getTime() < smallestTime.getTime()) {
                        smallestTime = currentTime;
                    }
                }
                checkMessageResult(message, messageCache);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        notifyMessageResult(messageCache.entrySet().iterator());
        // With an empty batch, the newest received message in the database serves as the
        // high-water mark instead.
        if (jsonArray.length() == 0) {
            BaseMessage lastReceivedMsg = MessageManager.getInstance().getMessageDao().queryLastReceivedMsg();
            if (lastReceivedMsg != null) {
                // getMsgTime is multiplied by 1000 to match the stored millisecond value; for
                // example, 1500 becomes 1500000.
                long lastRMsgTime = lastReceivedMsg.getMsgTime() * 1000L;
                if (lastRMsgTime > Freepp.getConfig().getLong("key.last.received.message.time", 0)) {
                    Print.d(TAG, "[lastReceivedMessageTime save] where ProcessGetMessageResults.java jsonArray==0.  Time: " +
                            DateUtil.convertTimestampToTime(lastRMsgTime));
                    Freepp.getConfig().put("key.last.received.message.time", lastRMsgTime);
                    // Characters 4 to 7 of the serial number are stored as the sequence; a serial
                    // such as ABCD1234WXYZ gives 1234.
                    Freepp.getConfig().put("key.last.message.seq", lastReceivedMsg.getMsgSerialNum().substring(4, 8));
                }
            }
        }
        if (!scurrentTime.isEmpty()) {
            Print.d(TAG, "[GetLostMessage mechanism] handle msg when currentMsgTime.isEmpty()!=null");
            biggestTimeNumber = biggestTime.getTime();
            smallestTimeNumber = smallestTime.getTime();
            long lastReceivedMsgTimeFromSP = Freepp.getConfig().getLong("key.last.received.message.time", 0);
            // The stored time only moves forward: a batch whose newest time is not past the saved
            // value leaves both config keys untouched.
            if (biggestTimeNumber > lastReceivedMsgTimeFromSP) {
                Print.d(TAG, "[lastReceivedMessageTime save] where ProcessGetMessageResults.java biggestTimeNumber > lastReceivedMsgTimeFromSP.  Time: " +
                        DateUtil.convertTimestampToTime(biggestTimeNumber));
                Freepp.getConfig().put("key.last.received.message.time", biggestTimeNumber);
                // substring(4,8) needs at least 8 characters, so a short or missing mid keeps the
                // old sequence while the time still updates.
                if (mid.length() >= 8) {
                    Freepp.getConfig().put("key.last.message.seq", mid.substring(4,8));
                }
            }
            // Both branches advance the profile index and recheck sync status, so the get-lost
            // sync moves on whether or not the batch had timed messages.
            SyncMessageManager.getInstance().increaseSyncProfileIndexForGetLost();
            SyncMessageManager.getInstance().checkSyncStatusForGetLost();
        } else {
            SyncMessageManager.getInstance().increaseSyncProfileIndexForGetLost();
            SyncMessageManager.getInstance().checkSyncStatusForGetLost();
        }
    }

    /**
     * Returns the raw time string of the earliest timed entry, scanning from the end. The minimum
     * is seeded only when the last element has a time; otherwise smallest stays at epoch 0 and the
     * result is an empty string. For times 10:00, 09:50 and 10:05, the seed is 10:05, then 09:50
     * replaces it and 10:00 does not, giving 09:50.
     */
    public String getMinimumEventTime(JSONArray jsonArray) {
        Timestamp smallestTime = new Timestamp(0);
        Timestamp currentTime = new Timestamp(0);
        String ssmallestTime = "";
        String scurrentTime = "";
        for (int i = jsonArray.length() - 1; i >= 0; i--) {
            try {
                JSONObject jsonObject = jsonArray.getJSONObject(i);
                if (jsonObject.has("time")) {
                    if (i == jsonArray.length() - 1) {
                        ssmallestTime = jsonObject.getString("time");
                        smallestTime = DateUtil.covertTimestamp(ssmallestTime);
                    }
                    scurrentTime = jsonObject.getString("time");
                    currentTime = DateUtil.covertTimestamp(scurrentTime);
                    if (currentTime.getTime() < smallestTime.getTime()) {
                        ssmallestTime = scurrentTime;
                        smallestTime = currentTime;
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return ssmallestTime;
    }

    /**
     * Runs the same backward minimum scan as getMinimumEventTime but reads the time inside each
     * entry's msg object; the seed again requires the last element to carry msg.time.
     */
    public String getMinimumMsgTime(JSONArray jsonArray) {
        Timestamp smallestTime = new Timestamp(0);
        Timestamp currentTime = new Timestamp(0);
        String ssmallestTime = "";
        String scurrentTime = "";
        for (int i = jsonArray.length() - 1; i >= 0; i--) {
            try {
                if (jsonArray.getJSONObject(i).has(MsgEventType.MSG)) {
                    JSONObject jsonMsg = jsonArray.getJSONObject(i).getJSONObject(MsgEventType.MSG);
                    if (jsonMsg.has("time")) {
                        if (i == jsonArray.length() - 1) {
                            ssmallestTime = jsonMsg.getString("time");
                            smallestTime = DateUtil.covertTimestamp(ssmallestTime);
                        }
                        scurrentTime = jsonMsg.getString("time");
                        currentTime = DateUtil.covertTimestamp(scurrentTime);
                        if (currentTime.getTime() < smallestTime.getTime()) {
                            ssmallestTime = scurrentTime;
                            smallestTime = currentTime;
                        }
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return ssmallestTime;
    }

    /**
     * For each entry, the time compared is the one getMinimumStateTime picks from its log array;
     * the last element must have a log array to seed the minimum.
     */
    public String getMinimumCallLogTime(JSONArray jsonArray) {
        Timestamp smallestTime = new Timestamp(0);
        Timestamp currentTime = new Timestamp(0);
        String ssmallestTime = "";
        String scurrentTime = "";
        for (int i = jsonArray.length() - 1; i >= 0; i--) {
            try {
                if (jsonArray.getJSONObject(i).has("log")) {
                    JSONArray callLogArray = jsonArray.getJSONObject(i).getJSONArray("log");
                    if (i == jsonArray.length() - 1) {
                        ssmallestTime = getMinimumStateTime(callLogArray);
                        smallestTime = DateUtil.covertTimestamp(ssmallestTime);
                    }
                    scurrentTime = getMinimumStateTime(callLogArray);
                    currentTime = DateUtil.covertTimestamp(scurrentTime);
                    if (currentTime.getTime() < smallestTime.getTime()) {
                        ssmallestTime = scurrentTime;
                        smallestTime = currentTime;
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return ssmallestTime;
    }

    /**
     * Returns the time of the first log entry, in array order, whose state is Calling or NewCall,
     * or an empty string if none matches; entries lacking state or time are logged and passed
     * over.
     */
    private String getMinimumStateTime(JSONArray jsonArray) {
        String time = "";
        for (int i = 0; i < jsonArray.length(); i++) {
            try {
                String state = jsonArray.getJSONObject(i).getString("state");
                if (CallLogState.CALLING.equals(state) || CallLogState.NEW_CALL.equals(state)) {
                    time = jsonArray.getJSONObject(i).getString("time");
                    break;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return time;
    }

    /**
     * Wraps a single object in a one-element array and parses it with no profile id.
     */
    public synchronized void parseMsgResults(JSONObject jsonObject) {
        JSONArray jsonArray = new JSONArray();
        jsonArray.put(jsonObject);
        parseMsgResults(jsonArray, null);
    }

    /**
     * JSON keys and message event names; MSG is the key under which entries carry their time and
     * info in the lost-message and minimum-time scans.
     */
    public class MsgEventType {
        public static final String MSG = "msg";
        public static final String ACK = "ack";
        public static final String READ = "read";
        public static final String READ_ACK = "readAck";
        public static final String READ_MULTI_ACK = "readMultiAck";
        public static final String MODIFY = "modify";
        public static final String FWD = "fwd";
        public static final String DELETE = "delete";
        public static final String PEER_NF = "peerNF";
    }

    public class SignalType {
        public static final String RxSignal = "RxSignal";
        public static final String TxSignal = "TxSignal";
    }

    /**
     * Values of an event's type field; READ sends an entry to the deferred read list in
     * parseEventResults.
     */
    public class EventType {
        //user
        public static final String CALL = "CALL";
        public static final String INVITE = "INVITE";
        public static final String IACCEPT = "IACCEPT";
        public static final String LEAVE = "LEAVE";

        //multi-chat
        public static final String JOINMULTIGROUP = "JOINM";
        public static final String MJOIN = "MJOIN";
        public static final String LEFTMULTIGROUP = "LEAVEM";
        public static final String MLEAVE = "MLEAVE";
        public static final String MEMBERMULTIJOINED = "MMJOIN";
        public static final String MEMBERMULTILEAVE = "MMLEAVE";

        //common
        public static final String READ = "READ";
        public static final String UPDATEFRIEND = "UPDATEFRIEND";

        //profile
        public static final String PDELETE = "PDELETE";
        public static final String PCHANGE = "PCHANGE";
        public static final String PROFILEBOTCHANGE = "PBCHANGE";
        public static final String PBROADCAST = "PBROADCAST";
        public static final String JOIN = "JOIN";
        public static final String UBROADCAST = "UBROADCAST";
        public static final String UINVITE = "UINVITE";

        //moment
        public static final String MOMENT_ADD = "MOMENTADD";
        public static final String MOMENT_MODIFY = "MOMENTMODIFY";
        public static final String MOMENT_DELETE = "MOMENTDELETE";
        public static final String COMMENT_ADD = "COMMENTADD";
        public static final String REMARK_ADD = "REMARKADD";

        public static final String SETTING = "SETTING";
    }
    public class ProfileEventType {
        public static final String JOINED_GROUP = "JoinedGroup";
        public static final String LEFT_GROUP = "LeftGroup";
        public static final String MEMBER_JOINED = "MemberJoined";
        public static final String MEMBER_LEFT = "MemberLeft";
        public static final String PROFILE_CHANGE = "ProfileChange";
        public static final String INVITATION = "Invitation";
        public static final String INVITATION_ACCEPTED = "InvitationAccepted";
        public static final String JOINED_MULTI_GROUP = "JoinedMultiGroup";
        public static final String LEFT_MULTI_GROUP = "LeftMultiGroup";
        public static final String MEMBER_MULTI_JOINED = "MemberMultiJoined";
        public static final String MEMBER_MULTI_LEFT = "MemberMultiLeft";
        public static final String RANDOM_CALL_TIMEOUT = "RandomCallTimeout";
        public static final String PROFILE_DELETE = "ProfileDelete";
        public static final String PROFILEBOTCHANGE = "ProfileBotChange";
        public static final String UPDATEFRIENDLIST = "UpdateFriendList";
        public static final String USERBROAD_FINISH = "UserBroadFinish";
        public static final String MEETING_START = "MeetingStart";
        public static final String MEETING_UPDATE = "MeetingUpdate";
        public static final String MEETING_STOP = "MeetingStop";
        public static final String FRIEND_ADD = "FriendAdd";
        public static final String SETTING_GROUP = "SettingGroup";
    }

    public class BroadcastEventType {
        public static final String PROFILE_BROADCAST = "PBROADCAST";
        public static final String PUBLIC_TO_USER = "PublishToUser";
    }

    public class UserEventType {
        public static final String USER_INVITATION = "UserInvitation";
        public static final String ADD_DEVICE_BINDING = "AddDeviceBinding";
        public static final String REMOVE_DEVICE_BINDING = "DeviceBindingRemoved";
        public static final String USER_GET_PROFILE_DELETE = "UserGetProfileDelete";
        public static final String UPLOADLOG = "UploadLog";
        public static final String DEVICE_SETTING_NOTIFY = "DeviceSettingNotify";
    }

    public class MomentType {
        public static final String MOMENT_ADD = "MomentAdd";
        public static final String MOMENT_MODIFY = "MomentModify";
        public static final String MOMENT_DELETE = "MomentDelete";
        public static final String COMMENT_ADD = "CommentAdd";
        public static final String REMARK_ADD = "RemarkAdd";
    }

    /**
     * Call-log states; CALLING and NEW_CALL mark the entry whose time getMinimumStateTime reports.
     */
    public class CallLogState {
        public static final String CALLING = "Calling";
        public static final String NEW_CALL = "NewCall";
        public static final String CANCELLED = "Cancelled";
        public static final String TALKING = "Talking";
        public static final String NO_ANSWER = "NoAnswer";
    }

    public class CmdType {
        public static final String CMD_ACK = "CmdAck";
        public static final String RLT = "rlt";
    }

    /**
     * Adds a message to the list for its type and creates the list on first use; null messages are
     * dropped.
     */
    private void checkMessageResult(PushMessage message, Map<String, List<PushMessage>> messageCache) {
        if (message == null) {
            return ;
        }

        List<PushMessage> messageList = messageCache.get(message.getType());
        if (messageList == null) {
            messageList = new ArrayList<PushMessage>();
            messageCache.put(message.getType(), messageList);
        }
        messageList.add(message);
        Print.e(TAG, "checkMessageResult: "+messageList.size());
        Print.e(TAG, "checkMessageResult   messageCache:     "+messageCache.size());

    }

    /**
     * For each grouped type, every listener registered for that type gets the type and its whole
     * list in one processMsgs call; types with no listener are dropped. It runs under the caller's
     * lock when called from the synchronized parse methods. A listener must not change that type's
     * set from inside processMsgs, since the set is being iterated.
     */
    private void notifyMessageResult(Iterator<Map.Entry<String, List<PushMessage>>> it) {
        while (it.hasNext()) {
            Map.Entry<String, List<PushMessage>> entry = it.next();
            Set<ProcessMessageListener> processMessageListeners = listeners.get(entry.getKey());
            if (processMessageListeners != null) {
                for (ProcessMessageListener listener : processMessageListeners) {
                    listener.processMsgs(entry.getKey(), entry.getValue());
                }
            }
        }
    }

    /**
     * Groups the deferred read events by type, dispatches them, then clears the list; unlike the
     * parse methods, it is not synchronized.
     */
    public void handleReadMsg() {
        //for handle when get msgs finished and the new msg of READASK has arrived
        Print.d(TAG, "[Re-connection mechanism] get msgs finished, readMessageList ==== "+readMessageList);
        Map<String, List<PushMessage>> messageCache = new HashMap<String, List<PushMessage>>();
        if (readMessageList == null) {
            readMessageList = new ArrayList<PushMessage>();
        }
        for (PushMessage message : readMessageList) {
            checkMessageResult(message, messageCache);
        }
        notifyMessageResult(messageCache.entrySet().iterator());
        readMessageList.clear();
    }

    //Store momery Start

    public void saveMsgResults(JSONArray jsonArray, final String profileId) {
        profileMsgMap.put(profileId, jsonArray);
    }
    public void saveHistoryResults(JSONArray jsonArray, final String profileId) {
        profileHistoryMap.put(profileId, jsonArray);
    }
    /**
     * With canSave true, each stored array is parsed and dispatched, and the map keeps its
     * entries, so another true call dispatches them again. With false, the stored arrays and the
     * deferred reads are discarded unparsed.
     */
    public void saveMsgResultsToDb(boolean canSave) {
        if (canSave) {
            for (Map.Entry<String, JSONArray> item : profileMsgMap.entrySet()) {
                String key = item.getKey();
                parseMsgResults(item.getValue(), key);
            }
        } else {
            profileMsgMap.clear();
            if (readMessageList != null) {
                readMessageList.clear();
            }
        }

    }
    /**
     * History counterpart of saveMsgResultsToDb, replaying through parseHistoryResults; its false
     * branch also clears the shared readMessageList.
     */
    public void saveHistoryResultsToDb(boolean canSave) {
        if (canSave) {
            for (Map.Entry<String, JSONArray> item : profileHistoryMap.entrySet()) {
                String key = item.getKey();
                parseHistoryResults(item.getValue(), key);
            }
        } else {
            profileHistoryMap.clear();
            if (readMessageList != null) {
                readMessageList.clear();
            }
        }
    }
    //Store momery End
}
