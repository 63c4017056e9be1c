/*
 * Manages chat conversations and messages for the signed-in profiles. It keeps a lazily loaded
 * in-memory map of conversations that mirrors rows read and written through the conversation,
 * message and draft DAOs. Outgoing messages go to the WebSocket daemon or to queued HTTP commands,
 * and each is tracked by an integer tag in waitingAckMsgs until an ack, a failure broadcast or a
 * daemon restart resolves it. Pushed server events (messages, read receipts, acks, group, profile,
 * meeting and invitation events) are routed by processMsgs to handlers that store event messages,
 * refresh the cached conversation, raise notifications and post UI events on the event center
 * topics. HTTP responses reach their handlers only when the command's tag was first recorded in
 * mRequestCommandMap. Group creation and invitation walk the invitee list one request at a time
 * through shared fields.
 */
package com.elvefen.faces.android.manager.nim;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;

import com.elvefen.faces.android.R;
import com.elvefen.faces.android.db.FreeppDb;
import com.elvefen.faces.android.db.dao.DraftsDao;
import com.elvefen.faces.android.db.dao.IndexedList;
import com.elvefen.faces.android.db.nimdao.ConversationDao;
import com.elvefen.faces.android.db.nimdao.MessageDao;
import com.elvefen.faces.android.entity.Draft;
import com.elvefen.faces.android.entity.nim.BaseDevice;
import com.elvefen.faces.android.entity.nim.BaseMessage;
import com.elvefen.faces.android.entity.nim.BaseProfile;
import com.elvefen.faces.android.entity.nim.Conversation;
import com.elvefen.faces.android.entity.nim.FriendProfile;
import com.elvefen.faces.android.entity.nim.FriendSetting;
import com.elvefen.faces.android.entity.nim.Group;
import com.elvefen.faces.android.entity.nim.GroupMemberProfile;
import com.elvefen.faces.android.entity.nim.GroupMemberSetting;
import com.elvefen.faces.android.entity.nim.MessageOfAnyFile;
import com.elvefen.faces.android.entity.nim.MessageOfAudio;
import com.elvefen.faces.android.entity.nim.MessageOfContact;
import com.elvefen.faces.android.entity.nim.MessageOfEvent;
import com.elvefen.faces.android.entity.nim.MessageOfGroupOnly;
import com.elvefen.faces.android.entity.nim.MessageOfImage;
import com.elvefen.faces.android.entity.nim.MessageOfRule;
import com.elvefen.faces.android.entity.nim.MessageOfText;
import com.elvefen.faces.android.entity.nim.MessageOfVideo;
import com.elvefen.faces.android.entity.nim.MyProfile;
import com.elvefen.faces.android.entity.nim.Rule;
import com.elvefen.faces.android.http.HttpUiMessage;
import com.elvefen.faces.android.http.HttpUtil;
import com.elvefen.faces.android.http.NIMHttpCallbackListener;
import com.elvefen.faces.android.http.NIMReqResponse;
import com.elvefen.faces.android.http.ProcessMessageListener;
import com.elvefen.faces.android.http.command.Command;
import com.elvefen.faces.android.http.command.DeleteMsg;
import com.elvefen.faces.android.http.command.ForwardMessage;
import com.elvefen.faces.android.http.command.GetLastMsg;
import com.elvefen.faces.android.http.command.HangUpConferenceState;
import com.elvefen.faces.android.http.command.SearchProfileByPidTool;
import com.elvefen.faces.android.http.command.SendMsg;
import com.elvefen.faces.android.http.command.SendMsgWithFile;
import com.elvefen.faces.android.http.command.SyncOfflineDatas;
import com.elvefen.faces.android.manager.JscManager;
import com.elvefen.faces.android.manager.impl.UiEventCenter;
import com.elvefen.faces.android.manager.message.SystemNotificationMessage;
import com.elvefen.faces.android.manager.message.nim.FilePushMessage;
import com.elvefen.faces.android.manager.message.nim.GroupUiMessage;
import com.elvefen.faces.android.manager.message.nim.InvitationUiMessage;
import com.elvefen.faces.android.manager.message.nim.MessageUiMessage;
import com.elvefen.faces.android.manager.message.nim.NIMProfileUiMessage;
import com.elvefen.faces.android.push.message.Ack;
import com.elvefen.faces.android.push.message.Delete;
import com.elvefen.faces.android.push.message.FriendAdd;
import com.elvefen.faces.android.push.message.History;
import com.elvefen.faces.android.push.message.Invitation;
import com.elvefen.faces.android.push.message.InvitationAccepted;
import com.elvefen.faces.android.push.message.JoinedGroup;
import com.elvefen.faces.android.push.message.JoinedMultiGroup;
import com.elvefen.faces.android.push.message.LeftGroup;
import com.elvefen.faces.android.push.message.LeftMultiGroup;
import com.elvefen.faces.android.push.message.MeetingStart;
import com.elvefen.faces.android.push.message.MeetingStop;
import com.elvefen.faces.android.push.message.MeetingUpdate;
import com.elvefen.faces.android.push.message.MemberJoined;
import com.elvefen.faces.android.push.message.MemberLeft;
import com.elvefen.faces.android.push.message.MemberMultiJoined;
import com.elvefen.faces.android.push.message.MemberMultiLeft;
import com.elvefen.faces.android.push.message.Msg;
import com.elvefen.faces.android.push.message.ProfileChange;
import com.elvefen.faces.android.push.message.ProfileDelete;
import com.elvefen.faces.android.push.message.PushMessage;
import com.elvefen.faces.android.push.message.Read;
import com.elvefen.faces.android.push.message.ReadAck;
import com.elvefen.faces.android.push.message.ReadMultiAck;
import com.elvefen.faces.android.push.message.SettingGroup;
import com.elvefen.faces.android.push.message.UpdateFriendList;
import com.elvefen.faces.android.push.message.UserBroadFinish;
import com.elvefen.faces.android.push.message.UserGetProfileDelete;
import com.elvefen.faces.android.push.message.UserInvitation;
import com.elvefen.faces.android.push.service.WebSocketOperateMessage;
import com.elvefen.faces.android.push.service.WebSocketOperator;
import com.elvefen.faces.android.system.Freepp;
import com.elvefen.faces.android.ui.mms.makefriend.RandomCallTimeout;
import com.elvefen.faces.android.ui.mms.mass.GetUserBroadcastListResponseBean;
import com.elvefen.faces.android.ui.mms.mass.dao.MassDao;
import com.elvefen.faces.android.ui.mms.mass.dao.MassDaobean;
import com.elvefen.faces.android.ui.notification.NotificationReceiver;
import com.elvefen.faces.android.utility.AudioHelper;
import com.elvefen.faces.android.utility.DateUtil;
import com.elvefen.faces.android.utility.ExecutorUtil;
import com.elvefen.faces.android.utility.FileLog;
import com.elvefen.faces.android.utility.FileUtil;
import com.elvefen.faces.android.utility.ImageUtil;
import com.elvefen.faces.android.utility.JsonUtil;
import com.elvefen.faces.android.utility.Print;
import com.elvefen.faces.android.utility.SDCardUtil;
import com.elvefen.faces.android.utility.Util;
import com.elvefen.faces.android.utility.nim.ConvMsgUtil;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Process-wide singleton with three roles: it receives HTTP command callbacks (callBackListener),
 * handles event-center messages it subscribes to in the constructor (handleMessage), and processes
 * pushed server message batches (processMsgs). Most state lives in plain fields and maps shared by
 * all three roles.
 */
public class MessageManager implements NIMHttpCallbackListener, Handler.Callback, ProcessMessageListener {
	
	private static final String TAG = "MessageManager";
	/**
	 * Hangup reason that makes saveCallLog return without writing a call-log message.
	 */
	private static final int HANGUP_NO_ANSWER = 18;
	
	/**
	 * Created on first use by getInstance; the constructor registers a receiver and event
	 * subscriptions, so only one instance should exist.
	 */
	private static MessageManager instance = null;

	/**
	 * The three DAO fields start null and are created on first call to their getters, so code
	 * inside this class reaches them through those getters rather than the fields.
	 */
	private ConversationDao mConvDao;
	private MessageDao mMsgDao;
	private DraftsDao mDraftDao;
	
	/**
	 * Stored by setProgressHandler.
	 */
	private Handler handler;
	
	/**
	 * Cache of conversations keyed by conversation id, null until getCurrentConversations first
	 * loads it. cleanData clears it and sets it back to null on logout or profile change, so the
	 * next access reloads from the database.
	 */
	private Map<String, Conversation> conversations;
	
	// 创建群组时待邀请的成员
	private List<String> currentRequestProfileIds = new LinkedList<String>();
	
	/**
	 * Holds convId concatenated with profileId, for example "g1" and "p1" give "g1p1"; every
	 * notify path compares against the same concatenation and skips the notification on a match.
	 * Only one conversation can be suppressed at a time, since each call replaces the value.
	 */
	private String notNeedSendNotifyConvId = null;
	
	/**
	 * Group conversations whose group info request is still outstanding, keyed by convId with the
	 * message that triggered it. An entry blocks a second request for the same group until
	 * handleGetGroupInfo(String, String) removes it or the 30-second timeout in
	 * processMSGandNotifyForGroup drops it.
	 */
	private HashMap<String, Msg> mPendingConvInfos = new HashMap<>();

	/**
	 * Group id from the last successful create-group event, used by handleInviteMessage(Message)
	 * to send the remaining invitations.
	 */
	private String currentRequestGid;

	/**
	 * Position in currentRequestProfileIds of the invitee whose invitation is being sent; reset to
	 * 0 on each group creation and advanced only on a successful invite.
	 */
	private int currentIndexOfRequestProfileId;

	/**
	 * Recreated by processReceivedMemberMultiJoined with one count per profile search it fires;
	 * handleSearchProfileByPidForMemberJoined counts it down once per response, including failed
	 * ones.
	 */
	private CountDownLatch latch;

	// 保存需要确认的消息
	private Map<Integer, BaseMessage> waitingAckMsgs = new ConcurrentHashMap<Integer, BaseMessage>();

	// 缓存ConvId的集合
	private HashSet<String> mConvIdCache = new HashSet<String>();

	// Msg download
	private HashMap<Integer, BaseMessage> downloadFileMsgs = new HashMap<Integer, BaseMessage>();
	/**
	 * Messages whose send failed, keyed by the same tag as waitingAckMsgs. A late ack can still
	 * match them in processReceivedAck and mark them sent.
	 */
	private HashMap<Integer, BaseMessage> failedMsgs = new HashMap<Integer, BaseMessage>();

	/**
	 * Counts consecutive offline messages seen by sendNotify; only the first of a run produces a
	 * notification and any live message resets it to 0.
	 */
	private int offlineNotificationCounter = 0;
	
	/**
	 * Commands whose HTTP response this class wants, keyed by command tag. callBackListener
	 * ignores responses whose tag is absent and removes the entry before dispatch, so each command
	 * is handled at most once.
	 */
	private Map<Integer, Command> mRequestCommandMap;
	
	/**
	 * Command tag of a pending DeleteMsg request mapped to the serial number of the message being
	 * withdrawn.
	 */
	private Map<Integer, String> waitingWithdrawMsgs = new HashMap<Integer, String>();

	/**
	 * Built with the no-argument Handler constructor, so it binds to the Looper of whichever
	 * thread first calls getInstance; that thread needs a Looper. It runs the pending-group
	 * timeout and the MyRunable retries.
	 */
	private Handler myHandler = new Handler();
	
	/**
	 * Registers a receiver for send-result broadcasts and subscribes this instance to the profile,
	 * system notification and group UI topics plus the non-UI file topic; events on those topics
	 * arrive in handleMessage.
	 */
	private MessageManager() {
		Context ctx = Freepp.context;
		// Only failure broadcasts are acted on here; successful sends are resolved when the server
		// ack arrives through processReceivedAck.
		BroadcastReceiver receiver = new BroadcastReceiver() {
			
			@Override
			public void onReceive(Context context, Intent intent) {
				if (intent == null) {
					return;
				}
				// The tag extra is the key the message was stored under in waitingAckMsgs; a
				// missing extra reads as 0.
				int tag = intent.getIntExtra("tag", 0);
				boolean isSuccess = intent.getBooleanExtra("isSuccess", false);
				int isDelete = intent.getIntExtra("isdelete", -1);
				Print.d(TAG, "[Receiver]isSuccess=" + isSuccess + ", tag=" + tag + ",  isdelete = " + isDelete);
				if (!isSuccess) {
					BaseMessage msgObj = waitingAckMsgs.get(tag);
					if (msgObj == null) {
						// Nothing to do when the tag is unknown, for example when the ack has
						// already moved the message out of waitingAckMsgs.
						return;
					}
					// The message goes into failedMsgs before it leaves waitingAckMsgs, so an ack
					// that arrives later still finds it.
					failedMsgs.put(tag, msgObj);
					waitingAckMsgs.remove(tag);
					// An isdelete extra of 1 sets sender status 2; any other value, including the
					// default -1, sets sender status 5.
					if (isDelete == 1) {
						msgObj.setSenderStatus(2);
					} else {
						msgObj.setSenderStatus(5);
					}
					// The UI is told about the state change only when the database row was
					// actually updated.
					long rowId = getMessageDao().updateMsg(msgObj);
					if (rowId > 0) {
						sendHandlerMsg(MessageUiMessage.MSG_STATE_CHANGE, 0, msgObj.getConvId(), String.valueOf(tag), msgObj, msgObj.getMyProfileId());
					}
				}
			}
		};
		
		IntentFilter filter = new IntentFilter("com.quarovex.freeppmobile.android.result.sendmessage");
		ctx.registerReceiver(receiver, filter);
		
		// Each subscription routes that topic's messages into handleMessage; the file topic is
		// subscribed through the non-UI variant.
		UiEventCenter.subscribe("NIM_PROFILE_TOPIC", this);
		UiEventCenter.subscribe("SYSTEM_NOTIFICATION_TOPIC", this);
		UiEventCenter.subscribe("NIM_GROUP_TOPIC", this);
		UiEventCenter.subscribeNonUi("NIM_FILE_NON_UI_TOPIC", this);
		
		mRequestCommandMap = new HashMap<>();
	}
	
	/**
	 * Double-checked creation under the class lock; after the first call it returns the cached
	 * instance without locking.
	 */
	public static MessageManager getInstance() {
		if (instance == null) {
			synchronized (MessageManager.class) {
				if (instance == null) {
					instance = new MessageManager();
				}
			}
		}
	
		return instance;
	}
	
	/**
	 * Lazy creation without locking; the same pattern is used by getMessageDao and getDraftDao.
	 */
	public ConversationDao getConversationDao() {
		if (mConvDao == null) {
			mConvDao = new ConversationDao();
		}
		return mConvDao;
	}
	
	public MessageDao getMessageDao() {
		if (mMsgDao == null) {
			mMsgDao = new MessageDao();
		}
		return mMsgDao;
	}
	
	private DraftsDao getDraftDao() {
		if (mDraftDao == null) {
			mDraftDao = new DraftsDao();
		}
		return mDraftDao;
	}
	
	/**
	 * 设置不需要发通知convId
	 */
	public void setNotNeedSendNotifyConvId(String convId, String profileId) {
		// Only the most recent convId and profileId pair is suppressed. The value is compared in
		// every processing path that raises a notification.
		this.notNeedSendNotifyConvId = convId + profileId;
	}
	
	/**
	 * Lets other components register a message they are sending under its tag, so the failure
	 * receiver, doSendFailMsgForDeamonHalt and processReceivedAck can resolve it like messages
	 * sent from this class.
	 */
	public void putMsgToWaitingAckMap(int key, BaseMessage msg) {
		waitingAckMsgs.put(key, msg);
	}
	
	public BaseMessage getMsgFromWaitingAckMap(int key) {
		return waitingAckMsgs.get(key);
	}
	
	public void removeMsgFromWaitingAckMap(int key) {
		waitingAckMsgs.remove(key);
	}
	
	/**
	 * Loads the cache on the first call only: conversations for profileId, their last messages,
	 * group member lists and unread counts, each fetched in one batch query. Once loaded, the same
	 * map is returned whatever profileId later calls pass, until cleanData sets it back to null.
	 */
	public Map<String, Conversation> getCurrentConversations(String profileId) {
		if (conversations == null) {
			conversations = new ConcurrentHashMap<String, Conversation>();
			List<Conversation> convs = getConversationDao().queryAllConvs(profileId);
			
			// Conversations with lastMsgId 0 have no last message and are left out of the batch
			// lookup.
			List<Long> msgIds = new ArrayList<Long>();
			for (Conversation conv : convs) {
				if (conv.getLastMsgId() > 0L) {
					msgIds.add(conv.getLastMsgId());
				}
			}
			HashMap<String, BaseMessage> msgs = getMessageDao().queryLastMsgs(msgIds);
			// Last messages are looked up in both the message store and the broadcast store,
			// because conversations of type 3 keep theirs in the broadcast store.
			HashMap<String, BaseMessage> broadcastMsgs = BroadcastManager.getInstance().queryLastMsgs(msgIds);
			HashMap<String, String> convMemberPids = GroupManager.getInstance().getGroupMemberDao().queryGroupMembers();
			HashMap<String, Integer> unreadCounts = getMessageDao().queryUnreadCounts(profileId);
			
			for (Conversation conv : convs) {
				// Type 3 conversations, the type addBroadcastConv creates, take only a last
				// message; they get no unread count or member list here.
				if (conv.getConvType() == 3){
					if (conv.getLastMsgId() > 0L) {
						BaseMessage lastMsg = broadcastMsgs.containsKey(conv.getConvId()) ? broadcastMsgs.get(conv.getConvId()) : null;
						conv.setLastMsg(lastMsg);
					}
				} else {
					if (conv.getLastMsgId() > 0L) {
						BaseMessage lastMsg = msgs.containsKey(conv.getConvId()) ? msgs.get(conv.getConvId()) : null;
						conv.setLastMsg(lastMsg);
					}
					// A conversation with no entry in the unread query gets an unread count of 0.
					conv.setUnReadMsgCnt(unreadCounts.containsKey(conv.getConvId()) ? unreadCounts.get(conv.getConvId()) : 0);
					
					if (convMemberPids.containsKey(conv.getConvId())) {
						// The stored member string is parsed into a pid list and the current
						// profile is removed, so convUserPids holds only the other members.
						conv.setConvUserPids(ConvMsgUtil.parseMemberPids(convMemberPids.get(conv.getConvId())));
						conv.getConvUserPids().remove(profileId);
					} else {
						// Without a group member entry, only type 1 conversations (the type
						// addSingleConv creates) get a member list, which holds the peer, since a
						// single conversation's id is the peer's pid.
						List<String> currentPid = new ArrayList<String>();
						if(conv.getConvType() == 1){
							currentPid.add(conv.getConvId());
							conv.setConvUserPids(currentPid);
						}
					}

				}
				conversations.put(conv.getConvId(), conv);
			}
		}
		
		return conversations;
	}
	
	private List<Conversation> getCurrentConversationList(String profileId) {
		// Copies the cached values and sorts them by Conversation's own ordering; the cached map
		// is not reordered.
		List<Conversation> convs = new ArrayList<Conversation>(getCurrentConversations(profileId).values());
		Collections.sort(convs);
		return convs;
	}
	
	public IndexedList queryConvList(String profileId) {
		IndexedList retList = new IndexedList();
		retList.addAll(getCurrentConversationList(profileId));
		return retList;
	}
	
	public IndexedList queryConvListExceptBroadcast(String profileId) {
		IndexedList retList = new IndexedList();
		// Reads straight from the conversation DAO rather than from the cached map.
		retList.addAll(getConversationDao().queryConvsExceptBroadcast(profileId));
		return retList;
	}

	public Set<String> queryAllConvIds(String profileId) {
		Set<String> ids = new HashSet<String>();
		// Returns a copy, so callers can change the set without touching the cache's key set.
		ids.addAll(getCurrentConversations(profileId).keySet());
		return ids;
	}

	public Conversation querySingleConv(String convId, String profileId) {
		return getConversationDao().querySingleConv(convId, profileId);
	}
	
	/**
	 * Creates a type 1 conversation whose id is the peer's pid. The name comes from the stored
	 * profile, falling back to the local own-profile map; for ID type 13 a robot's main name
	 * replaces it when DeviceManager knows the robot. The cache gets the object only for the
	 * current profile, and it is put there before the database insert whose row id is returned.
	 */
	public long addSingleConv(String convId, String profileId) {
		Conversation conv = new Conversation(); 
		conv.setConvId(convId);
		conv.setConvType(1);
		conv.setMyProfileId(profileId);
		conv.setCreateTime(System.currentTimeMillis());
		conv.setIsRemind(1);
		BaseProfile profile = NIMProfileManager.getInstance().getProfileDao().getBaseProfile(convId);
		if(profile == null){
			profile = NIMProfileManager.getInstance().getCurrentLocalProfiles().get(convId);
		}
		if(profile != null){
			conv.setConvName(profile.getName());
		}
		
		// for robot
		if(Util.getIDType(convId) == 13){
			BaseDevice currentDevices = DeviceManager.getInstance().getRobot(convId);
			if(currentDevices != null){
				conv.setConvName(currentDevices.getMainRobot().getName());
			}
		}
		
		if (TextUtils.equals(profileId, Util.getCurrentProfileId())) {
			getCurrentConversations(profileId).put(conv.getConvId(), conv);
		}
		long rowId = getConversationDao().addConv(conv);
		return rowId;
	}
	
	/**
	 * Creates a type 3 conversation named by the caller; like addSingleConv it caches the object
	 * only for the current profile and returns the insert row id.
	 */
	public long addBroadcastConv(String convId, String profileId, String name) {
		Conversation conv = new Conversation();
		conv.setConvId(convId);
		conv.setConvType(3);
		conv.setMyProfileId(profileId);
		conv.setCreateTime(System.currentTimeMillis());
		conv.setIsRemind(1);
		NIMProfileManager.getInstance().getProfileDao().getBaseProfile(convId);
		conv.setConvName(name);
		if (TextUtils.equals(profileId, Util.getCurrentProfileId())) {
			getCurrentConversations(profileId).put(conv.getConvId(), conv);
		}
		return getConversationDao().addConv(conv);
	}
	
	public long addGroupConv(Conversation conv, String myProfileId) {

		// Only the current profile's conversations are cached; conversations for other local
		// profiles are written to the database only.
		if (TextUtils.equals(myProfileId, Util.getCurrentProfileId())) {
			getCurrentConversations(myProfileId).put(conv.getConvId(), conv);
		}
		
		return getConversationDao().addConv(conv);
	}
	
	/**
	 * 重新查询会话的最后一条消息，更新会话表中的lastMsgId、lastMsgTime
	 */
	public long updateConvLastMsgInfo(String convId, String myProfileId) {
		// The DAO first recomputes the stored last-message fields. On success the cached object is
		// replaced by a fresh copy from the database that keeps the old member list, and the last
		// message is reloaded and written back. The conversation is expected to be in the cache
		// for myProfileId already.
		long rows = getConversationDao().updateConvLastMsgInfo(convId, myProfileId);
		if (rows > 0L) {
			Conversation newObj = getConversationDao().querySingleConv(convId, myProfileId);
			Conversation oldObj = getCurrentConversations(myProfileId).get(convId);
			BaseMessage msgObj = getMessageDao().queryLastMsg(convId, myProfileId);
			newObj.setConvUserPids(oldObj.getConvUserPids());
			if(msgObj != null){
				newObj.setLastMsg(msgObj);
				newObj.setLastMsgTime(msgObj.getMsgTime());
				newObj.setLastMsgId(msgObj.getId());
				getConversationDao().updateConvLastMsgInfo(convId, myProfileId, msgObj.getId(), msgObj.getMsgTime());
			}
			// Removing and re-putting under the same key leaves exactly one cached entry, now the
			// fresh object.
			getCurrentConversations(myProfileId).remove(oldObj.getConvId());
			getCurrentConversations(myProfileId).put(newObj.getConvId(), newObj);
		}
		return rows;
	}
	
	/**
	 * 当接收新消息或者发送新消息时，根据情况，更新会话表中的lastMsgId、unReadMsgCnt等
	 */
	public long updateConvLastMsgInfo(String convId, String myProfileId, BaseMessage msgObj, long msgId, long msgTime) {
		// Returns 0 without changes for messages with a via value, for a profile other than the
		// current one, and for conversations not in the cache. Otherwise it updates the cached
		// unread count and last-read marker, then moves the last-message fields forward only when
		// this message is at least as new as the current last message, returning the DAO row count
		// in that case.
		Print.d(TAG, "updateConvLastMsgInfo");
		if (!TextUtils.isEmpty(msgObj.getVia())) {
			//如果是群组单播消息，不更新会话
			return 0L;
		}
		if (!myProfileId.equals(Util.getCurrentProfileId())) {
			return 0L;
		}
		if (!getCurrentConversations(myProfileId).containsKey(convId)) {
			return 0L;
		}
		Conversation conv = getCurrentConversations(myProfileId).get(convId);
		boolean needUpdate = true;
		// An incoming message (direction 2) with read status 0 only triggers a recount of unread
		// messages; it does not move the last-read marker.
		if (msgObj.getDirection() == 2 && msgObj.getReadStatus() == 0) {
			//接收未读消息
			long unreadCount = getMessageDao().getUnreadCount(convId, myProfileId);
			conv.setUnReadMsgCnt(unreadCount);
		} else if (conv.getLastReadedMsg() == null) {
			// With no last-read marker yet, any other message becomes the marker and, unless it is
			// a bot auto-reply, everything up to its time is marked read before recounting.
			conv.setLastReadedMsg(msgObj);
			if (!msgObj.isBotAutoReply()) {
				getInstance().getMessageDao().updateMsgHasReadBeforeTime(convId, myProfileId, msgObj.getMsgTime());
			}
			long unreadCount = getMessageDao().getUnreadCount(convId, myProfileId);
			conv.setUnReadMsgCnt(unreadCount);
		} else if (msgObj.getMsgTime() > conv.getLastReadedMsg().getMsgTime()
				|| (msgObj.getMsgTime() == conv.getLastReadedMsg().getMsgTime() 
						&& msgObj.getMsgSerialNum().compareTo(conv.getLastReadedMsg().getMsgSerialNum()) >= 0)) {
			// A message newer than the marker moves it. Newer means a later msgTime, or the same
			// msgTime with a serial number that sorts equal or higher as a string; for example
			// time 100 with serial "b" beats time 100 with serial "a".
			conv.setLastReadedMsg(msgObj);
			if (!msgObj.isBotAutoReply()) {
				getInstance().getMessageDao().updateMsgHasReadBeforeTime(convId, myProfileId, msgObj.getMsgTime());
			}
			long unreadCount = getMessageDao().getUnreadCount(convId, myProfileId);
			conv.setUnReadMsgCnt(unreadCount);
		} else {
			// An older message leaves the read state alone; the cache is then re-put below only if
			// the message is also the newest.
			needUpdate = false;
		}

		// Same ordering rule as the read marker: for example a conversation whose lastMsgTime is
		// 100 takes a message at time 101 outright, and a message at time 100 only when its serial
		// number does not sort below the current last message's serial number.
		if (msgTime >= conv.getLastMsgTime() 
				&& (msgTime != conv.getLastMsgTime() || msgObj.getMsgSerialNum().compareTo(conv.getLastMsg().getMsgSerialNum()) >= 0)) {
			/* 当前对象比会话对象更新 */
			conv.setLastMsgId(msgId);
			conv.setLastMsgTime(msgTime);
			conv.setLastMsg(msgObj);
			getCurrentConversations(myProfileId).put(convId, conv);
			return getConversationDao().updateConvLastMsgInfo(convId, myProfileId, msgId, msgTime);
		} else if (needUpdate){
			// Only the in-memory read state changed, so the object is re-put in the cache without
			// a database write and 0 is returned.
			getCurrentConversations(myProfileId).put(convId, conv);
		}
		return 0L;
	}
	
	/**
	 * 删除了会话中(全部)的消息后，更新会话表中的LastMsgId等
	 */
	private long updateConvLastMsgInfoAfterDeleteAllConvMsgs(String convId, String profileId) {
		// The conversation is read back from the database with lastMsgId forced to 0 and put in
		// the cache for any profile before the DAO recomputes the stored last-message fields.
		Conversation conv = getConversationDao().querySingleConv(convId, profileId);
		conv.setLastMsgId(0L);
		getCurrentConversations(profileId).put(convId, conv);
		return getConversationDao().updateConvLastMsgInfo(convId, profileId);
	}
	
	public long deleteConv(String convId, String profileId) {
		// The cache and the UI change only after at least one database row was deleted; 0 or a
		// negative count is returned unchanged.
		long rows = getConversationDao().deleteConv(convId, profileId);
		if (rows <= 0L) {
			return rows;
		}
		
		getCurrentConversations(profileId).remove(convId);
		
		sendHandlerMsg(MessageUiMessage.CONV_DELETE_SINGLE, 0, convId, null, profileId);
		
		return rows;
	}
	
	/**
	 * 查询一个会话是否存在
	 */
	public boolean isExistConv(String convId, String profileId) {
		// Checks the database, not the cached map.
		return getConversationDao().isConvExist(convId, profileId);
	}
	
	public long queryLastMsgTime(String convId, String myProfileId) {
		return getMessageDao().queryLastMsgTime(convId, myProfileId);
	}
	
	public BaseMessage querySingleMsg(String msgSerialNum, String profileId) {
		return getMessageDao().querySingleMsg(msgSerialNum, profileId);
	}
	
	public List<BaseMessage> queryMmsList(String convId, String myProfileId, long beforeTime, boolean needRetrieve, String via) {
		// Loading a page of messages also sends read receipts for those that qualify, through
		// changeStatusAndSendMRDMulti.
		List<BaseMessage> listMsgs = getMessageDao().queryMsgs(myProfileId, convId, beforeTime, via);
		
		FileLog.log(TAG, "queryMmsList-->changeStatusAndSendMRD: 发送读消息数=" + listMsgs.size());
		changeStatusAndSendMRDMulti(listMsgs, true);
		
		return listMsgs;
	}

	public List<BaseMessage> queryHistoryMmsList(String convId, String profileId, String firstMsgId, long firstMsgTime, int size, String via) {
		// Pages by the first loaded message's id and time; the overload below pages by a number of
		// days and passes profileId before convId to its DAO method.
		return getMessageDao().queryHistoryMsgs(convId, profileId, firstMsgId, firstMsgTime, size, via);
	}

	public List<BaseMessage> queryHistoryMmsList(String convId, String profileId, int beforeDays, int size, String via) {
		return getMessageDao().queryHistoryMsgs(profileId, convId, beforeDays, size, via);
	}
	
	/**
	 * 获取未读消息总数
	 */
	public int getUnReadCount(String profileId) {
		// Sums the cached unread counts, so it loads the conversation cache first if needed; it
		// does not query the message table.
		int cnt = 0;
		Map<String, Conversation> convs =  MessageManager.getInstance().getCurrentConversations(profileId);
		Iterator<String> iterator = convs.keySet().iterator();
		while (iterator.hasNext()) {
			String convId = iterator.next();
			cnt += convs.get(convId).getUnReadMsgCnt();
		}
		return cnt;
	}
	
	private int getAllUnReadCount() {
		// Counts unread messages across the whole message table rather than from the cached
		// conversations.
		return getMessageDao().getAllUnReadCount();
	}

	public BaseMessage getFirstUnReadMsg(String convId, String myProfileId) {
		return getMessageDao().getFirstUnReadMsg(convId, myProfileId);
	}

	public HashMap<String, Integer> getAllUnReadCounts(Set<String> convIds) {
		return getMessageDao().getAllUnReadCounts(convIds);
	}
	
	public Set<String> queryAllMsgConvIds(String profileId) {
		return getMessageDao().queryAllMsgConvIds(profileId);
	}

	public List<String> getAllMsgProfileIdsByConvId(String convId, String profileId) {
		return getMessageDao().getAllMsgProfileIdsByConvId(profileId, convId);
	}

	/**
	 * Group messages never get a receipt. For an incoming message (direction 2) with receive
	 * status 0, types 7, 14 and 27 send the receipt directly; other types send it only once the
	 * file or the thumbnail has download status 2.
	 */
	public void changeStatusAndSendMRD(BaseMessage msg, boolean sendMRD) {
		
		if (msg.isGroup()) {
			return;
		}
		
		if (sendMRD && msg.getDirection() == 2) {
			if (msg.getType() == 7 || msg.getType() == 14 || msg.getType() == 27) {
				if (msg.getReceiveStatus() == 0) {
					sendMRD(msg, msg.getMsgSerialNum());
				}
			} else {
				if ((msg.getFileDownloadStatus() == 2 || msg.getThumbnailDownloadStatus() == 2)
						&& msg.getReceiveStatus() == 0) {
					sendMRD(msg, msg.getMsgSerialNum());
				}
			}
		}
		
		if (msg.getDirection() == 2) {
			msg.getFileDownloadStatus();
		} else if (msg.getDirection() == 1) {
			msg.getSenderStatus();
		}
	}
	
	/**
	 * Applies the same rules as changeStatusAndSendMRD but collects every qualifying message and
	 * sends them as one batch receipt through sendMRDMulti, which does nothing for an empty list.
	 */
	public void changeStatusAndSendMRDMulti(List<BaseMessage> listMsgs, boolean sendMRD) {
		List<BaseMessage> listNeedSend = new ArrayList<BaseMessage>();
		for (BaseMessage msg : listMsgs) {
			if (sendMRD && msg.getDirection() == 2) {
				if (msg.getType() == 7 || msg.getType() == 14 || msg.getType() == 27) {
					if (msg.getReceiveStatus() == 0 && !msg.isGroup()) {
						listNeedSend.add(msg);
					}
				} else {
					if ((msg.getFileDownloadStatus() == 2 || msg.getThumbnailDownloadStatus() == 2)
							&& msg.getReceiveStatus() == 0 && !msg.isGroup()) {
						listNeedSend.add(msg);
					}
				}
			}
			
			if (msg.getDirection() == 2) {
				msg.getFileDownloadStatus();
			} else if (msg.getDirection() == 1) {
				msg.getSenderStatus();
			}
		}
		sendMRDMulti(listNeedSend);
	}
	
	/**
	 * 转发消息
	 * @param srcMsgObj			原消息
	 * @param profileId			转发的目标
	 */
	public void transmitMms(BaseMessage srcMsgObj, String profileId, boolean isGroup) {
		// Builds a new outgoing message of the same subclass addressed to profileId, reusing the
		// source's content, local file, duration or rule, and sends it through sendMms. Any other
		// subclass, for example an event message, throws RuntimeException before anything is sent.
		ConvMsgUtil.getCurrentTagNumber();
		BaseMessage msgObj = null;
		if (srcMsgObj instanceof MessageOfText) {
			msgObj = MessageOfText.buildSendTextMsg(profileId, srcMsgObj.getContent(), profileId, srcMsgObj.getMyProfileId());
		} else if (srcMsgObj instanceof MessageOfContact) {
			msgObj = MessageOfContact.buildSendContactMsg(profileId, srcMsgObj.getContent(), profileId, srcMsgObj.getMyProfileId(), srcMsgObj.getThumbPath(), srcMsgObj.getFilePath());
		} else if (srcMsgObj instanceof MessageOfImage) {
			msgObj = MessageOfImage.buildSendImageMsg(profileId, srcMsgObj.getFileLocal(), profileId, srcMsgObj.getMyProfileId());
		} else if (srcMsgObj instanceof MessageOfAudio) {
			msgObj = MessageOfAudio.buildSendAudioMsg(profileId, srcMsgObj.getFileLocal(), srcMsgObj.getDuration(), profileId, srcMsgObj.getMyProfileId());
		} else if (srcMsgObj instanceof MessageOfAnyFile) {
			msgObj = MessageOfAnyFile.buildSendAnyFileMsg(profileId, srcMsgObj.getFileLocal(), profileId, srcMsgObj.getMyProfileId());
		} else if (srcMsgObj instanceof MessageOfVideo) {
			msgObj = MessageOfVideo.buildSendVideoMsg(profileId, srcMsgObj.getFileLocal(), profileId, srcMsgObj.getMyProfileId(), srcMsgObj.getDuration());
		} else if (srcMsgObj instanceof MessageOfRule) {
			msgObj = MessageOfRule.buildSendRuleMsg(profileId, srcMsgObj.getRule().getId(), profileId, srcMsgObj.getMyProfileId(), srcMsgObj.getRule());
		} else {
			throw new RuntimeException("Unsupported Message Type");
		}
		// An empty via sends the copy as an ordinary tracked message, not a group-only one.
		sendMms(msgObj, "");
	}
	
	/**
	 * Saves the bitmap as a JPEG named after the current millisecond under the graffiti folder and
	 * sends it as an image message. If saving throws IOException it logs and returns without
	 * sending anything.
	 */
	public void sendGraffitiMsg(String myProfileId, String convId, Bitmap bitmap, boolean isGroup) {
		File dir = new File(SDCardUtil.GRAFFITI_SAVE_PATH);
		if (!dir.exists()) {
			// mkdirs is attempted only when the folder is missing, and its result is just logged;
			// saveBitmap is what reports a failed write.
			Print.d(TAG, "make directories successfully ? " + dir.mkdirs());
		}
		// Locale.US keeps the millisecond digits in ASCII whatever the device locale.
		String filePath = String.format(Locale.US, "%s%s.jpg", SDCardUtil.GRAFFITI_SAVE_PATH, System.currentTimeMillis());
		File newFile = null;

		try {
			newFile = ImageUtil.saveBitmap(bitmap, filePath);
		} catch (IOException e) {
			Print.d(TAG, "save graffiti picture failured");
			e.printStackTrace();
			return;
		}
		
		String fileLocal = newFile.getAbsolutePath();
		
		if (!TextUtils.isEmpty(fileLocal)) {
			BaseMessage msgObj = MessageOfImage.buildSendImageMsg(convId, fileLocal, convId, myProfileId);
			if (msgObj != null) {
				msgObj.setGroup(isGroup);
			}
			sendMms(msgObj, "");
		}
		
		System.gc();
	}
	
	/**
	 * 转发消息
	 */
	public void forwardMsg(BaseMessage msgObj, List<String> listProfileIds) {
		// The tag returned by pushCommand becomes the waitingAckMsgs key, so a failure broadcast
		// or an ack carrying that tag resolves the forwarded message.
		Command request = new ForwardMessage(msgObj, listProfileIds);
		int tag = CommandManager.getInstance().pushCommand(request);
		waitingAckMsgs.put(tag, msgObj);
	}

	/**
	 * 发送一条消息
	 */
	public void sendMms(BaseMessage msgObj, String via) {
		// Makes sure a single conversation row exists first; group messages skip this check.
		// Image, audio, any-file and video messages are handed to sendMsgWithFile and return
		// before the MSG_SEND_MMS event. Other messages get the tag as serial number, are inserted
		// and the conversation updated, then sent either as a group-only signal when via is set or
		// as a tracked message through the daemon.
		if (!msgObj.isGroup()) {
			if (!isExistConv(msgObj.getConvId(), msgObj.getMyProfileId())) {
				addSingleConv(msgObj.getConvId(), msgObj.getMyProfileId());
			}
		}

		// The tag is drawn before the type check, so every call advances the tag counter,
		// including file messages.
		int newTag = ConvMsgUtil.getCurrentTagNumber();
 
		if (msgObj instanceof MessageOfImage) {
			sendMsgWithFile(msgObj);
			return;
		} else if (msgObj instanceof MessageOfAudio) {
			sendMsgWithFile(msgObj);
			return;
		} else if(msgObj instanceof MessageOfAnyFile){
			sendMsgWithFile(msgObj);
			return;
		} else if (msgObj instanceof MessageOfVideo) {
			sendMsgWithFile(msgObj);
			return;
		} else {
			// The serial number becomes the tag as a decimal string; sendMsgByWebSocket parses it
			// back with Integer.valueOf, and processReceivedAck later swaps it for the server's
			// id.
			msgObj.setMsgSerialNum(String.valueOf(newTag));
			if (msgObj instanceof MessageOfRule) {
				// A rule message also stores its rule, so the rule is available locally alongside
				// the message row.
				JscManager.getInstance().getRuleDao().insertRule(msgObj.getRule());
			}
			if (!TextUtils.isEmpty(via) ) {
				// With via set, the message is wrapped as group-only, given sender status 2 before
				// insert and sent as a signal; it is not added to waitingAckMsgs, so no ack is
				// matched for it.
				MessageOfGroupOnly msgOfGroupOnly = new MessageOfGroupOnly(msgObj, msgObj.getMyProfileId(), via);
				msgOfGroupOnly.getMessage().setSenderStatus(2);
				//插入数据库
				long id = getMessageDao().addMsg(msgOfGroupOnly.getMessage());
				// A failed insert returns before sending and before any UI event.
				if (id <= 0) {
					return;
				}
				updateConvLastMsgInfo(msgObj.getConvId(), msgObj.getMyProfileId(), msgObj, id, msgObj.getMsgTime());
				
				//发送请求
				String onlyMsgJson = JsonUtil.generateGroupOnlyMsgJson(msgObj.getMyProfileId(), msgOfGroupOnly, newTag).toString();
				sendSigByWebSocket(onlyMsgJson, newTag);
				
			} else {
				//插入数据库
				long id = getMessageDao().addMsg(msgObj);
				// A failed insert returns before the message is registered or sent.
				if (id <= 0) {
					return;
				}
				updateConvLastMsgInfo(msgObj.getConvId(), msgObj.getMyProfileId(), msgObj, id, msgObj.getMsgTime());
				
				//发送请求
				FileLog.log(TAG, "sendMms TAG: " + newTag + " | CONTENT: " + msgObj.getContent());
				// The message is registered under its tag before the send call, so an immediate
				// failure broadcast or ack already finds it.
				waitingAckMsgs.put(newTag, msgObj);
				sendMsgByWebSocket(msgObj.getMyProfileId(), msgObj);
			}
		}
		
		sendHandlerMsg(MessageUiMessage.MSG_SEND_MMS, 0, msgObj.getConvId(), msgObj.getMsgSerialNum(), msgObj, msgObj.getMyProfileId());
	}

	public void sendMmsPostback(String convId, String actionId, String data, String actionType, String refId,
			String selectedProfileId) {
		if (convId != null) {			
			// Postbacks are sent as signals; the tag is drawn here but nothing is stored in
			// waitingAckMsgs, and a null convId sends nothing.
			int newTag = ConvMsgUtil.getCurrentTagNumber();
			// When data is an ID of type 7 (the type setMsgIsSingleAndIsGroup treats as a group),
			// selectedProfileId takes the second position and data the fourth; otherwise data
			// takes the second and an empty string the fourth.
			if(Util.getIDType(data) == 7){
				JSONObject jsonObj;
				jsonObj = JsonUtil.generateTmpActionJson(convId, selectedProfileId, actionType, data, refId, false, newTag);
				Print.e(TAG, "群组发送postback的Json " + jsonObj);
				sendSigByWebSocket(jsonObj.toString(), newTag);
			}else{
				JSONObject jsonObj;
				jsonObj = JsonUtil.generateTmpActionJson(convId, data, actionType, "", refId, false, newTag);
				Print.e(TAG, "发送postback的Json " + jsonObj);
				sendSigByWebSocket(jsonObj.toString(), newTag);
			}
		}

	}
	

	public void sendRuleMessage(String convId, Rule rule) {
		// The conversation is looked up under the rule owner's profile, while creatNewConvOfGroup
		// creates it under the current profile; the rule message is then sent through sendMms like
		// any other message.
		Conversation conv = querySingleConv(convId, rule.getOwnerId());
		Group group = GroupManager.getInstance().getGroupDao().getGroup(convId);
		if (conv == null) {
			creatNewConvOfGroup(convId, group);
		}
		String text = Freepp.context.getString(R.string.STRID_056_012);
		String fallbackText = text;
		if (!TextUtils.isEmpty(rule.getDescription()) && !"null".equals(rule.getDescription())) {
			fallbackText = text + ": " + rule.getDescription();
		}
		MessageOfRule msg = MessageOfRule.buildSendRuleMsg(convId, rule.getId(), convId, rule.getOwnerId(), rule);
		sendMms(msg, "");
	}
	
	/**
	 * 重新发送消息
	 */
	public void reSendMms(BaseMessage msgObj) {
		// Refreshes the message's create time, and its msgTime in seconds, before sending again.
		// File messages go through sendMsgWithFile, which updates the existing row. Other messages
		// have their old row deleted and are reinserted under a new tag with sender status 1
		// before being sent and registered for ack.
		if (!msgObj.isGroup()) {
			if (!isExistConv(msgObj.getConvId(), msgObj.getMyProfileId())) {
				addSingleConv(msgObj.getConvId(), msgObj.getMyProfileId());
			}
		}
		
		String oldMsgId = msgObj.getMsgSerialNum();
		if (waitingAckMsgs.containsKey(oldMsgId)) {
			return;
		}
		if (failedMsgs.containsKey(oldMsgId)) {
			failedMsgs.remove(oldMsgId);
		}
		int newTag = ConvMsgUtil.getCurrentTagNumber();
		msgObj.setMsgCreateTime(System.currentTimeMillis());
		// msgTime is the create time in whole seconds, for example 1700000000123 ms becomes
		// 1700000000.
		msgObj.setMsgTime(msgObj.getMsgCreateTime() / 1000L);
		
		if (msgObj instanceof MessageOfImage) {
			sendMsgWithFile(msgObj);
			return;
		} else if (msgObj instanceof MessageOfAudio) {
			sendMsgWithFile(msgObj);
			return;
		} else if(msgObj instanceof MessageOfAnyFile){
			sendMsgWithFile(msgObj);
			return;
		} else if (msgObj instanceof MessageOfVideo) {
			sendMsgWithFile(msgObj);
			return;
		} else {
			// The old row is deleted before the insert; deleteMsg also recomputes the
			// conversation's last message and posts MSG_DELETE_SINGLE, and the insert below then
			// moves the last message forward again.
			deleteMsg(oldMsgId, msgObj.getConvId(), msgObj.getMyProfileId());
			
			msgObj.setSenderStatus(1);
			msgObj.setMsgSerialNum(String.valueOf(newTag));
			//插入数据库
			long id = getMessageDao().addMsg(msgObj);
			
			//发送请求
			updateConvLastMsgInfo(msgObj.getConvId(), msgObj.getMyProfileId(), msgObj, id, msgObj.getMsgTime());
			// Registered under the new tag so its ack or failure broadcast resolves it.
			waitingAckMsgs.put(newTag, msgObj);
			sendMsgByWebSocket(msgObj.getMyProfileId(), msgObj);
		}
		
		boolean needShowProgress = TextUtils.isEmpty(msgObj.getFilePath()) && TextUtils.isEmpty(msgObj.getThumbPath()); 
		sendHandlerMsg(MessageUiMessage.MSG_SEND_MMS, 0, msgObj.getConvId(), msgObj.getMsgSerialNum(), msgObj, msgObj.getMyProfileId());
	}

	/**
	 * 发送带多媒体数据的消息
	 */
	private void sendMmsWithFile(String convId, boolean isGroup, String myProfileId, List<BaseMessage> msgList, boolean refreshListWhenAllSend) {
		// Queues one SendMsgWithFile command for the list and records it so callBackListener
		// accepts its response; the single conversation row is ensured first, as in sendMms.
		if (!isGroup) {
			if (!isExistConv(convId, myProfileId)) {
				addSingleConv(convId, myProfileId);
			}
		}

		Command command = new SendMsgWithFile(myProfileId, msgList, refreshListWhenAllSend);
		CommandManager.getInstance().pushCommand(command);
		
		mRequestCommandMap.put(command.getTag(), command);
	}
	
	public void sendMmsWithFile(String convId, boolean isGroup, String myProfileId, List<SendMsg> msgList) {
		if (!isGroup) {
			if (!isExistConv(convId, myProfileId)) {
				addSingleConv(convId, myProfileId);
			}
		}

		// Same as the private overload but built from SendMsg items, without the refresh flag.
		Command command = new SendMsgWithFile(myProfileId, msgList);
		CommandManager.getInstance().pushCommand(command);
		mRequestCommandMap.put(command.getTag(), command);
	}

	/**
	 * 发送带多媒体数据的消息
	 */
	private void sendMsgWithFile(BaseMessage msgObj) {
		// refreshListWhenAllSend is true only for a message that previously had sender status 5,
		// so that check must run before the status is overwritten with 1. The row is updated and
		// the UI told before the upload command is queued.
		List<BaseMessage> msgList = new ArrayList<BaseMessage>();
		msgList.add(msgObj);
		boolean refreshListWhenAllSend = false;
		if (msgObj.getSenderStatus() == 5) {
			refreshListWhenAllSend = true;
		}
		msgObj.setSenderStatus(1);
		long rowId = getMessageDao().updateMsg(msgObj);
		if (rowId > 0) {
			sendHandlerMsg(MessageUiMessage.MSG_STATE_CHANGE, 0, msgObj.getConvId(), msgObj.getMsgSerialNum(), msgObj, msgObj.getMyProfileId());
		}
		
		sendMmsWithFile(msgObj.getConvId(), msgObj.isGroup(), msgObj.getMyProfileId(), msgList, refreshListWhenAllSend);
	}

	/**
	 * 发送mrd消息
	 */
	private void sendMRD(BaseMessage msgObj, String msgId) {
		// The message is only used for its owning profile id; msgId is what is reported as read.
		sendReadByWebSocket(msgObj.getMyProfileId(), msgId);
	}
	
	/**
	 * 发送mrd消息
	 */
	private void sendMRDMulti(List<BaseMessage> listMsgs) {
		// A null or empty list sends nothing.
		if (listMsgs != null && listMsgs.size() > 0) {
			sendReadByWebSocketMulti(listMsgs);
		}
	}
	
	public long updateMsgHasRead(String convId, String myProfileId) {
		// The cached count is cleared even if no rows change; the global unread badge refresh is
		// sent only when rows were updated.
		if (getCurrentConversations(myProfileId).get(convId) != null) {
			getCurrentConversations(myProfileId).get(convId).setUnReadMsgCnt(0);
		}

		long rows = getMessageDao().updateMsgHasRead(convId, myProfileId);
		if (rows > 0L) {
			notifyUpdateAllUnreadMsgCount();
		}

		return rows;
	}
	
	public void checkHasReadSent(final String convId, final String myPid) {
		// The Thread is handed to the executor as a Runnable, so its run() executes on an executor
		// thread and the thread name given here is not applied. It re-sends receipts for messages
		// whose earlier receipt is recorded as failed.
		Thread thdCheckHasReadSent = new Thread("checkHasReadSentThread") {
			@Override
			public void run() {
				List<BaseMessage> listMsgs = getMessageDao().querySendReadFailedMsgs(convId, myPid);
				int size = listMsgs.size();
				FileLog.log(TAG, "checkHasReadSent-->changeStatusAndSendMRD: 发送读消息数=" + size);
				changeStatusAndSendMRDMulti(listMsgs, true);
			}
		};
		ExecutorUtil.getLocalExecutor().execute(thdCheckHasReadSent);
	}

	public long deleteMsg(String msgSerialNum, String convId, String profileId) {
		// After a delete that removed at least one row, the conversation's last message is
		// recomputed, which expects the conversation to be cached, and MSG_DELETE_SINGLE is
		// posted.
		long rows = getMessageDao().deleteSingleMsg(msgSerialNum, profileId);
		if (rows <= 0L) {
			return rows;
		}

		updateConvLastMsgInfo(convId, profileId);

		sendHandlerMsg(MessageUiMessage.MSG_DELETE_SINGLE, 0, convId, msgSerialNum, profileId);

		return rows;
	}

	/**
	 * Linear scan of the map returning the key of the last entry whose value equals the given
	 * message, or -1 when none does.
	 */
	private static Integer getKey(Map<Integer, BaseMessage> map, BaseMessage value) {
		Integer temp = -1;
		for (Map.Entry<Integer, BaseMessage> entry : map.entrySet()) {
			if(value.equals(entry.getValue())){
				temp = entry.getKey() ;
			}
		}
		return  temp;
	}
	
	public long deleteMsgsByConv(String convId, String profileId) {
		// On success the conversation keeps its row with lastMsgId reset, MSG_DELETE_ALL is posted
		// and the unread badge refreshed; 0 or fewer deleted rows return without any of that.
		long rows = getMessageDao().deleteMsgsByConvId(convId, profileId);
		if (rows <= 0L) {
			return rows;
		}
		updateConvLastMsgInfoAfterDeleteAllConvMsgs(convId, profileId);
		
		sendHandlerMsg(MessageUiMessage.MSG_DELETE_ALL, 0, convId, null, profileId);
		notifyUpdateAllUnreadMsgCount();
		return rows;
	}

	public long deleteMsg(String profileId) {
		// Deletes every message of the profile with no cache or UI update.
		long rows = getMessageDao().deleteMsgsByPid(profileId);
		return rows;
	}
	
	public long deleteDummyMsgs() {
		// Returns -1 without deleting when no account is signed in; otherwise removes dummy
		// messages for all local profiles at once.
		if (NIMAccountManager.getInstance().getCurrentAccount() == null) {
			return -1L;
		}
		
		List<MyProfile> listProfiles = NIMProfileManager.getInstance().getAllLocalProfiles();
		List<String> listPids = new ArrayList<String>();
		for (MyProfile profile : listProfiles) {
			listPids.add(profile.getPid());
		}
		
		long rows = getMessageDao().deleteAllDummyMsg(listPids);
		return rows;
	}
	
	public void notifyUpdateAllUnreadMsgCount() {
		Freepp.notifyChange("message");
	}

	private void notifyShowContactDot() {
		// Sets the contact dot flag before notifyChange so observers read the new flag.
		NIMFriendManager.getInstance().setContactShowDot(true);
		Freepp.notifyChange("message");
	}
	
	private void notifyShowPhoneContactDot() {
		NIMFriendManager.getInstance().setPhoneContactShowDot(true);
		Freepp.notifyChange("message");
	}

	//server push
	@Override
	public void processMsgs(String messageType, List<PushMessage> listPushMessages) {
		// Sorts one pushed batch by outer type and event type. Ordinary messages (MSG "msg"
		// events, unknown MSG events and SIG events with event type "SIG") are collected and
		// processed together after the loop, as are read receipts; acks, deletions and every PFL
		// or USR event are handled immediately in list order.
		Print.i(TAG, "processMsgs");
		int listSize = 0;
		// A null or empty batch returns at once; listSize is assigned inside the condition and
		// sizes the two buffer lists.
		if(listPushMessages == null || (listSize = listPushMessages.size()) == 0){
			return;
		}
		List<PushMessage> commonMsgList = new ArrayList<PushMessage>(listSize);
		List<Read> listMRD = new ArrayList<Read>(listSize);
		for (PushMessage pushMsg : listPushMessages) {
			switch (messageType) {//external type
				case "MSG":{
					String eventType = pushMsg.getEventType();
					switch (eventType) {
						case "msg":{
							commonMsgList.add(pushMsg);
							break;
						}
						case "read":{
							Read read = (Read)pushMsg;
							Print.d(TAG, "get read msg : " + read.getInfo().getMid());
							// Read events without a message id are dropped.
							if (!TextUtils.isEmpty(read.getInfo().getMid())) {
								listMRD.add(read);
							}
							break;
						}
						case "ack":{
							Ack ack = (Ack)pushMsg;
							processReceivedAck(ack);
							break;
						}
						case "readAck":{
							ReadAck ra = (ReadAck)pushMsg;
							processReceivedReadAck(ra);
							break;
						}
						case "readMultiAck":{
							ReadMultiAck rma = (ReadMultiAck)pushMsg;
							processReceivedReadMultiAck(rma);
							break;
						}
						case "peerNF":{
							processReceivedPeerNF(pushMsg);
							break;
						}
						// Modify events are accepted and ignored.
						case "modify":{
							break;
						}
						case "delete":{
							Delete delete = (Delete) pushMsg;
							processReceivedDelete(delete);
							break;
						}
						// Unknown MSG event types are treated as ordinary messages.
						default:
							commonMsgList.add(pushMsg);
							break;
					}
					break;
				}
				case "PFL":{
					String eventType = pushMsg.getEventType();
					switch (eventType) {
						case "JoinedGroup":{
							JoinedGroup jg = (JoinedGroup)pushMsg;
							processReceivedJoinedGroup(jg);
							break;
						}
						case "JoinedMultiGroup":{
							JoinedMultiGroup jg = (JoinedMultiGroup)pushMsg;
							// true marks the first attempt, which may request group info and
							// schedule MyRunable retries; the returned flag is not used here.
							processReceivedJoinedMultiGroupPre(jg, true);
							break;
						}
						case "MemberMultiJoined":{
							MemberMultiJoined mmj = (MemberMultiJoined)pushMsg;
							processReceivedMemberMultiJoined(mmj);
							break;
						}
						case "LeftGroup":{
							LeftGroup leftGroup = (LeftGroup)pushMsg;
							processReceivedLeftGroup(leftGroup);
							break;
						}
						case "MemberJoined":{
							MemberJoined mj = (MemberJoined)pushMsg;
							processReceivedMemberJoined(mj);
							break;
						}
						case "MemberMultiLeft":{
							MemberMultiLeft mj = (MemberMultiLeft)pushMsg;
							processReceivedMemberMultiLeft(mj);
							break;
						}
						case "LeftMultiGroup":{
							LeftMultiGroup mj = (LeftMultiGroup)pushMsg;
							processReceivedLeftMultiGroup(mj);
							break;
						}
						case "MemberLeft":{
							MemberLeft ml = (MemberLeft)pushMsg;
							processReceivedMemberLeft(ml);
							break;
						}
						case "ProfileChange":{
							ProfileChange profileChange = (ProfileChange)pushMsg;
							processReceivedProfileChange(profileChange);
							break;
						}
						case "ProfileDelete":{
							ProfileDelete profileDelete = (ProfileDelete)pushMsg;
							processReceivedProfileDelete(profileDelete);
							break;
						}
						case "UpdateFriendList":{
							UpdateFriendList updateFriendList = (UpdateFriendList) pushMsg;
							processReceivedUpdateFriendList(updateFriendList);
							break;
						}
						case "MeetingUpdate":
							MeetingUpdate mu = (MeetingUpdate) pushMsg;
							processReceivedMeetingUpdate(mu);
							break;
						case "MeetingStop":
							MeetingStop ms = (MeetingStop) pushMsg;
							processReceivedMeetingStop(ms);
							break;
						case "MeetingStart":
							MeetingStart msr = (MeetingStart) pushMsg;
							processReceivedMeetingStart(msr);
							break;
						case "RandomCallTimeout":
							RandomCallTimeout rct = (RandomCallTimeout) pushMsg;
							processReceivedRandomCallTimeout(rct);
							break;
						case "Invitation":
							Invitation invitation = (Invitation) pushMsg;
							processReceivedInvitation(invitation);
							break;
						case "InvitationAccepted":
							InvitationAccepted invitationAccepted = (InvitationAccepted) pushMsg;
							processReceivedInvitationAccepted(invitationAccepted);
							break;
						case "UserBroadFinish":
							UserBroadFinish userBroadFinish = (UserBroadFinish) pushMsg;
							processReceivedUserBroadFinish(userBroadFinish);
							break;
						case "FriendAdd":
							FriendAdd friendAdd = (FriendAdd) pushMsg;
							processReceivedFriendAdd(friendAdd);
							break;
						case "SettingGroup":
							SettingGroup settingGroup = (SettingGroup) pushMsg;
							processReceivedSettingGroup(settingGroup);
							break;
						default:
							break;
					}
					break;
				}
				case "USR":{
					String eventType = pushMsg.getEventType();
					switch (eventType) {
						case "UserInvitation":{
							UserInvitation ui = (UserInvitation)pushMsg;
							processReceivedUserInvitation(ui);
							break;
						}
						case "UserGetProfileDelete":{
							UserGetProfileDelete ui = (UserGetProfileDelete)pushMsg;
							processReceivedUserGetProfileDelete(ui);
							break;
						}
						default:
							break;
					}
					break;
				}
				case "SIG":
					// A SIG outer type is batched only when its event type is also "SIG"; others
					// are dropped.
					if (pushMsg.getEventType().equals("SIG")) {
						commonMsgList.add(pushMsg);
					}
					break;
				default:
					break; 
			}
		}
		
		// Messages are stored after the loop, so acks, deletions and group events from the same
		// batch have already been applied, whatever their position in the list.
		processBatchMSG(commonMsgList);
		FileLog.log(TAG, "readDatas size : " + listMRD.size());
		if (listMRD.size() > 0) {
			List<Read> verifiedMRDList = new ArrayList<Read>();
			for (Read mrdObj : listMRD) {
				BaseMessage msg = querySingleMsg(mrdObj.getInfo().getMid(), mrdObj.getPid());
				// A receipt is applied only when the message exists locally and the receipt's
				// count is at least the stored read count; for example a count of 3 against a
				// stored 5 is ignored.
				if (msg != null && mrdObj.getCount() >= msg.getReadCount()) { 
					getMessageDao().updateMrdWithCount(mrdObj);
					verifiedMRDList.add(mrdObj);
				}
			}
			// Posted whenever any read event was collected, even if none passed verification.
			sendHandlerMsg(MessageUiMessage.PROCESS_BATCH_MRD, 0, null, null, verifiedMRDList, null);
		}
	}

	/**
	 * Single pushes are not handled by this listener; only batches go through processMsgs.
	 */
	@Override
	public void processMsg(String messageType, PushMessage pushMessage) {
	}
	
	/**
	 * 收到MSG的处理
	 */
	private synchronized void processBatchMSG(List<PushMessage> listPushObj) {
		// Synchronized so batches are stored one at a time. With one or two messages each may
		// notify; with more, only the last item may notify, so a burst of 5 messages uses
		// needSendNotify true only for index 4. History items become call-log entries and every
		// other item is cast to Msg.
		if (listPushObj == null || listPushObj.size() == 0) {
			return;
		}
		
		if (listPushObj.size() <= 2) {
			for (PushMessage push : listPushObj) {
				if (push instanceof History) {
					generateMsgFromHistory((History) push);
				} else {
					Msg msg = (Msg)push;
					setMsgIsSingleAndIsGroup(msg);
					if (!msg.isGroup()) {
						processMSGandNotifyForSingle(msg, true, false);
					} else {
						processMSGandNotifyForGroup(msg, true);
					}
				}
			}
		} else {
			for (int i = 0; i < listPushObj.size(); i++) {
				if (listPushObj.get(i) instanceof History) {
					generateMsgFromHistory((History) (listPushObj.get(i)));
				} else {
					Msg msg = (Msg)listPushObj.get(i);
					setMsgIsSingleAndIsGroup(msg);
					if (!msg.isGroup()) {
						if (i == listPushObj.size() - 1) {
							processMSGandNotifyForSingle(msg, true, false);
						} else {
							processMSGandNotifyForSingle(msg, false, false);
						}
					} else {
						if (i == listPushObj.size() - 1) {
							processMSGandNotifyForGroup(msg, true);
						} else {
							processMSGandNotifyForGroup(msg, false);
						}
					}
				}
			}
		}
	}
	
	private void setMsgIsSingleAndIsGroup(Msg msg) {
		// When the source is the owning profile the message was sent by that profile (possibly
		// from another device) and is a group message only if the destination ID has type 7;
		// otherwise it is single only when the destination is the owning profile. For example src
		// "p1", owner "p1", dst of type 7 gives a sent group message.
		if (TextUtils.equals(msg.getInfo().getSrc(), msg.getMyProfileId())) {//Cp发送或同步
			msg.setSendOrReceive(true);
			if (Util.getIDType(msg.getInfo().getDst()) == 7) {
				msg.setGroup(true);
			} else {
				msg.setGroup(false);
			}
		} else {
			if (TextUtils.equals(msg.getInfo().getDst(), msg.getMyProfileId())) {//CP接收
				msg.setGroup(false);
			} else {
				msg.setGroup(true);
			}
		}
		// A non-empty "only" body field forces single handling, whatever the checks above decided.
		if (!TextUtils.isEmpty(msg.getBody().getOnly())) {//群广播single消息
			msg.setGroup(false);
		}
	}
	
	public synchronized long processMSGandNotifyForSingle(Msg msg, boolean needSendNotify, boolean isHistoryMsg) {
		Print.d(TAG, "processMSGandNotifyForSingle");
		// Returns -1 for missing pid, type, source or destination; a value of 0 or less when the
		// insert fails; 0 when the serial number is already stored; otherwise the new row id.
		// Notifications go out only for incoming unread messages when needSendNotify is true and
		// the conversation is not the suppressed one.
		if (msg == null 
				|| TextUtils.isEmpty(msg.getPid()) 
				|| TextUtils.isEmpty(msg.getBody().getType()) 
				|| TextUtils.isEmpty(msg.getInfo().getSrc()) 
				|| TextUtils.isEmpty(msg.getInfo().getDst())) {
			//数据无效
			return -1L;
		}
		

		BaseMessage msgObj = BaseMessage.createMsg(msg);
		String convId = msgObj.getConvId();
		if (querySingleConv(convId, msg.getMyProfileId()) == null) {
			addSingleConv(convId, msg.getMyProfileId());
		}
		// Queried after the possible insert, so the conversation passed to sendNotify is the
		// database row.
		Conversation conv = querySingleConv(convId, msg.getMyProfileId());
		
		long rowId = 0L;
		// Duplicates, for example the same message delivered twice, are skipped without touching
		// the row, the conversation or the UI.
		if (!getMessageDao().isMsgExist(msgObj.getMsgSerialNum(), msgObj.getMyProfileId())) {
			if (msgObj.getDirection() == 2 && msgObj.getReadStatus() == 0) {
				Conversation oldConv = getCurrentConversations(msgObj.getMyProfileId()).get(convId);
				if (oldConv != null && oldConv.getLastReadedMsg() != null
						&& msgObj.getMsgTime() < oldConv.getLastReadedMsg().getMsgTime()) {
					// An incoming message older than the cached last-read marker is stored already
					// read; for example a marker at time 200 and a message at time 150 give read
					// status 1, so it adds no unread count or notification.
					msgObj.setReadStatus(1);
				}
			}
			rowId = getMessageDao().addMsg(msgObj);
			if (TextUtils.equals(msgObj.getMime(), "Rule")) {
				// The rule is stored before the insert result is checked, so it is written even
				// when the message insert fails.
				JscManager.getInstance().getRuleDao().insertRule(msgObj.getRule());
			}
			if (rowId <= 0L) {
				return rowId;
			}

			updateConvLastMsgInfo(msgObj.getConvId(), msgObj.getMyProfileId(), msgObj, rowId, msgObj.getMsgTime());

			if (notNeedSendNotifyConvId == null || !notNeedSendNotifyConvId.equals(convId + msgObj.getMyProfileId())) {
				if (needSendNotify) {
					if (msgObj.getDirection() == 2 && msgObj.getReadStatus() == 0) {
						sendNotify(conv, msgObj);
					}
				}
			}

			sendHandlerMsg(MessageUiMessage.MSG_RECEIVE_MMS, 0, msgObj.getConvId(), msgObj.getMsgSerialNum(), msgObj,
					msgObj.getMyProfileId());
			notifyUpdateAllUnreadMsgCount();
		}

		return rowId;
	}

	/**
	 * Builds an unsaved type 2 conversation for the group, with members other than the group's own
	 * pid. createTime is stored in seconds here, whereas addSingleConv uses milliseconds.
	 */
	public Conversation buildGroupFirstConv(Group group) {
		String myPid = group.getMyPid();
		String groupId = group.getGroupId();
		List<String> convUserPids = new ArrayList<String>();
		convUserPids.addAll(GroupManager.getInstance().getGroupMemberPidsByGid(groupId));
		convUserPids.remove(myPid);
		Conversation conv = new Conversation();
		conv.setConvId(group == null ? "" : groupId);
		conv.setMyProfileId(myPid);
		conv.setConvName(group != null ? group.getGroupName() : "");
		conv.setConvType(2);
		conv.setCreateTime(System.currentTimeMillis() / 1000L);
		conv.setIsRemind(1);
		conv.setConvUserPids(convUserPids);
		return conv;
	}
	
	/**
	 * Same validation and return values as the single path. When the conversation or the group is
	 * missing locally, the message is stored or updated and group info is requested, with no
	 * notification or UI event here; handleGetGroupInfo notifies later from the stored last
	 * message. Otherwise it behaves like processMSGandNotifyForSingle.
	 */
	private synchronized long processMSGandNotifyForGroup(Msg msg, boolean needSendNotify) {
		Print.d(TAG, "processMSGandNotifyForGroup");
		if (msg == null 
				|| TextUtils.isEmpty(msg.getPid())
				|| TextUtils.isEmpty(msg.getBody().getType()) 
				|| TextUtils.isEmpty(msg.getInfo().getSrc()) 
				|| TextUtils.isEmpty(msg.getInfo().getDst())) {
			//数据无效
			return -1L;
		}
		
		BaseMessage msgObj = BaseMessage.createMsg(msg);
		if (msgObj == null) {
			return -1L;
		}
		String convId = msgObj.getConvId();
		
		long rowId = 0L;
		Conversation conv = querySingleConv(convId, msg.getMyProfileId());
		Group group = GroupManager.getInstance().getGroupDao().getGroup(msg.getMyProfileId(), convId);
		
		if (conv == null || group == null) {
			if (!getMessageDao().isMsgExist(msgObj.getMsgSerialNum(), msgObj.getMyProfileId())) {
				if (TextUtils.equals(msgObj.getMime(), "Rule")) {
					JscManager.getInstance().getRuleDao().insertRule(msgObj.getRule());
				}
				rowId = getMessageDao().addMsg(msgObj);
				// Only the first message for a group with no pending request triggers a request,
				// so a burst of messages for an unknown group sends one request.
				if(mPendingConvInfos.get(convId)==null){
	        		mPendingConvInfos.put(convId, msg);
	        		GroupManager.getInstance().requestGetGroupInfo(msg.getPid(), convId, true);
	        		FileLog.log(TAG, "创建群组 convId="+convId);
	        		// If the group info has not arrived after 30 seconds, the pending marker is
	        		// dropped so that a later message for that group requests again.
	        		myHandler.postDelayed(new Runnable() {
						@Override
						public void run() {
							if(mPendingConvInfos.get(convId)!=null){
								FileLog.log(TAG,"创建群组失败，强制移除，下次重新申请 convId="+convId);
								mPendingConvInfos.remove(convId);
							}
						}
					}, 30*1000L);
				}
			} else {
				// A message already stored for an incomplete group overwrites its row; the
				// insert-or-update result is then checked the same way.
				rowId = getMessageDao().updateMsg(msgObj);
			}
			
			if (rowId <= 0L) {
				return rowId;
			}
		} else {
			
			if (!getMessageDao().isMsgExist(msgObj.getMsgSerialNum(), msgObj.getMyProfileId())) {
				if (TextUtils.equals(msgObj.getMime(), "Rule")) {
					JscManager.getInstance().getRuleDao().insertRule(msgObj.getRule());
				}
				if (msgObj.getDirection() == 2 && msgObj.getReadStatus() == 0) {
					Conversation oldConv = getCurrentConversations(msgObj.getMyProfileId()).get(convId);
					if (oldConv != null && oldConv.getLastReadedMsg() != null 
							&& msgObj.getMsgTime() < oldConv.getLastReadedMsg().getMsgTime()) {
						// Same rule as the single path: an incoming message older than the
						// last-read marker is stored as read.
						msgObj.setReadStatus(1);
					}
				}
				
				rowId = getMessageDao().addMsg(msgObj);
				if (rowId <= 0L) {
					return rowId;
				}
				updateConvLastMsgInfo(msgObj.getConvId(), msgObj.getMyProfileId(), msgObj, rowId, msgObj.getMsgTime());
	            //处理消息提示和桌面标记
	            if(notNeedSendNotifyConvId == null || !notNeedSendNotifyConvId.equals(convId + msgObj.getMyProfileId())){
	            	if (needSendNotify) {
	    				if (msgObj.getDirection() == 2 && msgObj.getReadStatus() == 0) {
	    					sendNotify(conv, msgObj);
	    				}
	    			}
	            }
	            
	            //通知UI
	            sendHandlerMsg(MessageUiMessage.MSG_RECEIVE_MMS, 0, msgObj.getConvId(), msgObj.getMsgSerialNum(), msgObj, msgObj.getMyProfileId());
	            notifyUpdateAllUnreadMsgCount();
			}
		}

		return rowId;
	}
	
	/**
	 * 收到ack的处理
	 */
	private void processReceivedAck(Ack ack) {
		//收到ack, 如果不属于waitingAckMsgs和failedMsgs, 丢弃不做处理
		Print.d("c,ack:", ack);
		// The message is looked up in both maps and removed from each; the entry from
		// waitingAckMsgs wins when both exist, and an ack matching neither is logged and dropped.
		BaseMessage msgObj2 = failedMsgs.get(ack.getTag());
		BaseMessage msgObj1 = waitingAckMsgs.get(ack.getTag());
		if(msgObj1 != null){
			waitingAckMsgs.remove(ack.getTag());
		}
		if (msgObj2 != null) {
			failedMsgs.remove(ack.getTag());
		}
		BaseMessage msgObj = null;
		if (msgObj1 == null && msgObj2 == null) {
			FileLog.log(TAG, "received ack, but msgObj and failedMsgObj is null in waitingAckMsgs");
			return;
		} else if (msgObj1 == null) {
			msgObj = msgObj2;
		} else {
			msgObj = msgObj1;
		}
		Print.i(TAG, "processReceivedAck");
		String oldMsgId = msgObj.getMsgSerialNum();
		// The temporary tag serial number is replaced by the server's id, which must be a UUID
		// string of at least 8 characters: UUID.fromString below rejects anything else.
		msgObj.setMsgSerialNum(ack.getInfo().getMid());
		// Characters 4 to 7 of the id are saved as the last message sequence; for example an id
		// starting "0123456789" saves "4567".
		Freepp.getConfig().put("key.last.message.seq", ack.getInfo().getMid().substring(4, 8));
		msgObj.setSenderStatus(2);
		UUID uuid = UUID.fromString(msgObj.getMsgSerialNum());
		// The time carried in the UUID is converted by DateUtil and divided by 1000 to give
		// msgTime in the same seconds unit that reSendMms uses.
		long time = DateUtil.getTimeFromUUID(uuid);
		msgObj.setMsgTime(time / 1000L);
		// Up to three attempts with a one-second sleep after each failed update, so the calling
		// thread can block for about three seconds; the UI event carries the old serial number so
		// the UI can find the row it shows.
		for(int i = 0; i < 3; i++){
			long rowId = getMessageDao().updateMsgSerialNum(msgObj, oldMsgId);
			if (rowId > 0) {
				sendHandlerMsg(MessageUiMessage.MSG_STATE_CHANGE, 0,
					msgObj.getConvId(), oldMsgId, msgObj,
					msgObj.getMyProfileId());
				break;
			} else {
				FileLog.log(TAG, "updateMsgSerialNum fail, i=" + i);
				try {
					Thread.sleep(1000L);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
		}
	}

	private void processReceivedReadAck(ReadAck ra) {
		Print.i(TAG, "processReceivedReadAck");
		// MRD
		getMessageDao().updateReceivedStatusHasRead(ra.getPid(), ra.getMid());
	}
	
	private void processReceivedReadMultiAck(ReadMultiAck rma) {
		// Runs on a new thread with all updates inside one database transaction, so a long id list
		// is committed once.
		Thread thdUpdate = new Thread(new Runnable() {
			
			@Override
			public void run() {
				FileLog.log(TAG, "processReceivedReadMultiAck");
				List<String> midList = rma.getMidList();
				if (midList != null && midList.size() > 0) {
					SQLiteDatabase sqDb = FreeppDb.getInstance().getSqlDateBase();
					sqDb.beginTransaction();
					for (String mid : midList) {
						getMessageDao().updateReceivedStatusHasRead(rma.getPid(), mid);
					}
					sqDb.setTransactionSuccessful();
					sqDb.endTransaction();
				}
			}
		});
		thdUpdate.start();
	}
	
	private void processReceivedJoinedGroup(JoinedGroup jg) {
		Print.i(TAG, "processReceivedJoinedGroup");
		// A null event or an empty group id is ignored.
		if (jg == null || TextUtils.isEmpty(jg.getGid())) {//gid不能为空
			return;
		}
		
		String convId = jg.getGid();
		String myProfileId = jg.getMyPid();
		
		MessageOfEvent msgObj = MessageOfEvent.buildJoinedGroupEventMsg(Freepp.context, jg.getGid(), jg.getTime(), jg.getMyPid());
		Conversation conv = querySingleConv(convId, myProfileId);
		Group group = GroupManager.getInstance().getGroupDao().getGroup(myProfileId, convId);
		long rowId = 0L;
		// With an incomplete local group the event is only stored and group info is requested when
		// online; the UI gets CONV_JOINED_GROUP without a notification or badge refresh. A failed
		// insert returns before the group-list flag below is set.
		if (conv == null || group == null) {
			rowId = getMessageDao().addMsg(msgObj);
			// 表示本地群组不完整，需要到服务器同步数据
			if (rowId <= 0) {
				return;
			}
			if (HttpUtil.isInternetAvailable()) {
				GroupManager.getInstance().requestGetGroupInfo(myProfileId, convId, true);
			} else {
				Print.toast("No Network");
			}
			sendHandlerMsg(MessageUiMessage.CONV_JOINED_GROUP, 0, convId, msgObj != null ? msgObj.getMsgSerialNum() : null, msgObj, myProfileId);
		} else {
			rowId = getMessageDao().addMsg(msgObj);
			if (rowId <= 0) {
				return;
			}
			// With a complete local group the event moves the conversation's last message and goes
			// through the usual notification suppression check.
			updateConvLastMsgInfo(convId, myProfileId, msgObj, rowId, msgObj != null ? msgObj.getMsgTime() : 0L);
			
			//处理消息提示和桌面标记
            if(notNeedSendNotifyConvId == null || !notNeedSendNotifyConvId.equals(convId + myProfileId)){
            	sendNotify(conv, msgObj);
            }
			
            //通知UI
			sendHandlerMsg(MessageUiMessage.CONV_JOINED_GROUP, 0, convId, msgObj != null ? msgObj.getMsgSerialNum() : null, msgObj, myProfileId);
			notifyUpdateAllUnreadMsgCount();
		}
		
		// Tells GroupManager the server group list changed for this profile whenever the event was
		// stored.
		GroupManager.getInstance().setIsServerGroupListChange(myProfileId, true);
	}
	
	private void processReceivedMemberJoined(MemberJoined mj) {
		Print.i(TAG, "processReceivedMemberJoined");
		if (mj == null || TextUtils.isEmpty(mj.getGid())) {
			return;
		}
		
		String convId = mj.getGid();
		String myProfileId = mj.getMyPid();
		String memberId = mj.getMemberPid();
		String groupId = mj.getGid();
		String proposerId = mj.getProposer();
		long time = mj.getTime();
		
		// The member's setting and a group icon change are recorded before the join event is
		// written, whatever path the event takes below.
		AvatarManager.getInstance().addChangeGroupIcons(memberId, groupId);
		GroupMemberSetting setting = new GroupMemberSetting(memberId, groupId);
		GroupManager.getInstance().addGroupMemberSetting(setting);
		// For a robot (ID type 13) already known locally, or a person whose member info is stored,
		// the join event is written now; otherwise the profile is fetched first and the event is
		// written by the response handler. Offline, a person's join event is not written at all
		// and only a toast is shown.
		if (Util.getIDType(memberId) == 13) {
			if (DeviceManager.getInstance().getRobotDao().isRobotExist(memberId)) {
				handleSearchForMemberJoinedResponse(groupId, myProfileId, memberId, proposerId, time);
			} else {
				DeviceManager.getInstance().requestGetRobotInfoForMemberJoin(groupId, myProfileId, memberId, proposerId, time);
			}
		} else {
			boolean isPre = GroupManager.getInstance().getGroupMemberInfoDao().isGroupMemberInfoExist(memberId);
			if (isPre) {
				handleSearchForMemberJoinedResponse(groupId, myProfileId, memberId, proposerId, time);
			} else {
				if (HttpUtil.isInternetAvailable()) {
					GroupManager.getInstance().requestSearchByPidForMemberJoined(myProfileId, memberId, groupId, proposerId, time);
				} else {
					Print.toast("No Network");
				}
			}
		}
		
		GroupManager.getInstance().setIsServerGroupListChange(myProfileId, true);
		Group group = GroupManager.getInstance().getGroupDao().getGroup(myProfileId, convId);
		if (group != null) {
			AvatarManager.getInstance().createGroupIconAsync(Freepp.context, group.getGroupId());
		}
	}
	
	private void processReceivedLeftGroup(LeftGroup lg) {
		Print.i(TAG, "processReceivedLeftGroup");
		// The current profile leaves through GroupManager.leaveGroup; for another local profile
		// only its group row is deleted.
		if (lg.getMyPid().equals(Util.getCurrentProfileId())) {
			Group group = GroupManager.getInstance().getGroupDao().getGroup(lg.getMyPid(), lg.getGid());
			if (group != null) {
				GroupManager.getInstance().leaveGroup(group);
			}
		} else {
			GroupManager.getInstance().getGroupDao().deleteGroup(lg.getGid(), lg.getMyPid());
		}
		GroupManager.getInstance().setIsServerGroupListChange(lg.getMyPid(), true);
	}

	private void processReceivedMemberLeft(MemberLeft ml) {
		Print.i(TAG, "processReceivedMemberLeft");
		if (ml == null || TextUtils.isEmpty(ml.getGid())) {
			return;
		}
		
		String convId = ml.getGid();
		String myProfileId = ml.getMyPid();
		String memberId = ml.getMemberPid();
		String groupId = ml.getGid();
		String proposerId = ml.getProposer();
		long time = ml.getTime();
		
		GroupMemberSetting setting = new GroupMemberSetting(memberId, groupId);
		GroupManager.getInstance().deleteGroupMemberSetting(setting);
		Group group = GroupManager.getInstance().getGroupDao().getGroup(myProfileId, convId);
		if (group != null) {
			// When the group admin leaves, group info is requested again.
			if (TextUtils.equals(memberId, group.getAdminPid())) {
				GroupManager.getInstance().requestGetGroupInfo(myProfileId, convId, true);
			}
		}
		
		Conversation conv = querySingleConv(convId, myProfileId);
		// The leave event is written only when a conversation exists; its insert result is passed
		// on without a check.
		if (conv != null){
			BaseMessage msgObj = MessageOfEvent.buildLeaveEventMsg(Freepp.context,
					convId, memberId, time, myProfileId);
			long rowId = getInstance().getMessageDao().addMsg(msgObj);
			updateConvLastMsgInfo(groupId, myProfileId, msgObj, rowId, msgObj != null ? msgObj.getMsgTime() : 0L);
			
			//处理消息提示和桌面标记
            if(notNeedSendNotifyConvId == null || !notNeedSendNotifyConvId.equals(conv.getConvId() + myProfileId)){
				sendNotify(conv, msgObj);
			}
            
            //通知UI
            sendHandlerMsg(MessageUiMessage.CONV_MEMBER_LEFT, 0, conv.getConvId(), null, msgObj, conv.getMyProfileId(), memberId);
			notifyUpdateAllUnreadMsgCount();
		}
		
		GroupManager.getInstance().setIsServerGroupListChange(myProfileId, true);
		if (group != null) {
			AvatarManager.getInstance().createGroupIconAsync(Freepp.context, group.getGroupId());
		}
	}

	private void processReceivedInvitation(Invitation invitation) {
		Print.i(TAG, "processReceivedInvitation");
		if (invitation == null || TextUtils.isEmpty(invitation.getMyPid())) {
			return;
		}
		String myProfileId = invitation.getMyPid();
		String deletePid = invitation.getInvitationReceivedProfile().getPid();
		String name = invitation.getInvitationReceivedProfile().getName();

		// An invitation from a profile that is already a friend is ignored; deletePid holds the
		// inviting profile's pid.
		if (NIMFriendManager.getInstance().isFriendSettingExist(myProfileId, deletePid)) {
			return;
		}
		
		InvitationManager.getInstance().buildAndAddInviationRevceivedProfileItem(invitation);
		// The received-invitation list is marked changed only when the event is for the current
		// profile; the notification and contact dot are raised for any profile.
		if (Util.getCurrentProfileId().equals(myProfileId)) {
			InvitationManager.getInstance().setIsServerInvitationReceivedListChange(true);
		}
		sendNotifyForInvitation(myProfileId, name);
		notifyShowContactDot();
	}
	
	private void processReceivedInvitationAccepted(InvitationAccepted invitationAccepted) {
		Print.i(TAG, "processReceivedInvitationAccepted");
		if (invitationAccepted == null || TextUtils.isEmpty(invitationAccepted.getMyPid())) {
			return;
		}
		String myProfileId = invitationAccepted.getMyPid();
		String acceptedPid = invitationAccepted.getInvitationReceivedProfile().getPid();
		String name = invitationAccepted.getInvitationReceivedProfile().getName();
		// An acceptance from an existing friend is ignored; otherwise the friend is added, a
		// notification and the contact dot raised, a single conversation ensured and an event
		// message written to it.
		if (NIMFriendManager.getInstance().isFriendSettingExist(myProfileId, acceptedPid)) {
			return;
		}

		FriendProfile newFriendProfile = new FriendProfile(invitationAccepted.getInvitationReceivedProfile());
		NIMFriendManager.getInstance().addFriend(newFriendProfile);
		NIMFriendManager.getInstance().setIsServerFriendListChange(myProfileId, true);

		sendNotifyForInvitationAccept(myProfileId, name);
		notifyShowContactDot();
		
		if (!isExistConv(acceptedPid, myProfileId)) {
			addSingleConv(acceptedPid, myProfileId);
		}
		
		MessageOfEvent msgObj = MessageOfEvent.buildInvitationAccepted(Freepp.context, invitationAccepted);
		long rowId = getMessageDao().addMsg(msgObj);
		if (rowId <= 0) {
			return;
		}
		updateConvLastMsgInfo(acceptedPid, myProfileId, msgObj, rowId, msgObj != null ? msgObj.getMsgTime() : 0L);
		sendHandlerMsg(MessageUiMessage.CONV_GET_INFO, 0, acceptedPid, null, msgObj, myProfileId, null);
		notifyUpdateAllUnreadMsgCount();
	}
	
	
	private void processReceivedPeerNF(PushMessage pushMessage) {
		Print.i(TAG, "processReceivedPeerNF");
		// Only shows a toast.
		Print.toast("Profile or group not found");
	}

	private void processReceivedUserInvitation(UserInvitation ui) {
		Print.i(TAG, "processReceivedUserInvitation");
		if (ui == null) {
			return;
		}
		// Uses the signed-in account's profile id, so it expects an account to be signed in; the
		// phone contact dot and list-change flags are set only when that profile is current.
		String accountId = NIMAccountManager.getInstance().getCurrentAccount().getProfileId();
		String currentId = Util.getCurrentProfileId();
		String name = ui.getUserInvitationReceivedProfile().getName();
		sendNotifyForInvitation(accountId, name);
		InvitationManager.getInstance().buildAndAddUserInviationRevceivedProfileItem(ui);
		if (accountId.equals(currentId)) {
			InvitationManager.getInstance().setisUpdateContactDot(true);
			InvitationManager.getInstance().setIsServerInvitationReceivedListChange(true);
			notifyShowPhoneContactDot();
		}
	}
	
	private void processReceivedUserGetProfileDelete(UserGetProfileDelete ui) {
		// Only logs.
		Print.i(TAG, "processReceivedUserGetProfileDelete");
	}
	
	private void processReceivedSettingGroup(SettingGroup message) {
		Print.i(TAG, "processReceivedSettingGroup");
		String myPid = message.getMyPid();
		String groupId = message.getGroupId();

		Conversation conv = querySingleConv(groupId, myPid);
		String newGroupName = message.getGroupName();
		long msgTimestamp = message.getTime();
		// Event time arrives in milliseconds and is turned into seconds, with anything not
		// positive treated as 0; for example 1700000000500 becomes 1700000000.
		if (msgTimestamp > 0) {
			msgTimestamp = msgTimestamp / 1000;
		} else {
			msgTimestamp = 0;
		}

		// An event older than the conversation's last message is only stored; for example event
		// time 90 against lastMsgTime 100 leaves the group name untouched.
		if (conv != null && msgTimestamp < conv.getLastMsgTime()){
			MessageOfEvent eventMsg = MessageOfEvent.buildSettingGroupEventMsg(Freepp.context, message);
			getMessageDao().addMsg(eventMsg);
			return;
		}

		// update local sqlite
		Group group = GroupManager.getInstance().getGroupDao().getGroup(myPid, groupId);

		// Without a local group row nothing is updated and no event message is stored.
		if (group == null) {
			return;
		}

		group.setMyPid(myPid);
		group.setGroupId(groupId);
		group.setGroupName(newGroupName);
		group.setIsPublic(message.isPublic());

		GroupManager.getInstance().addGroup(group);
		// The new name goes to the conversation row and, for the current profile, to the cached
		// object as well.
		if (conv != null){
			conv.setConvName(newGroupName);
			getConversationDao().updateConv(conv);
			
			if(TextUtils.equals(Util.getCurrentProfileId(), myPid) && getCurrentConversations(myPid).get(groupId) != null){
				getCurrentConversations(myPid).get(groupId).setConvName(newGroupName);
			}
		}

		MessageOfEvent eventMsg = MessageOfEvent.buildSettingGroupEventMsg(Freepp.context, message);
		long rowId =getMessageDao().addMsg(eventMsg);

		// Notification and UI update happen only when the event was stored and is not older than
		// the conversation's last message.
		if (conv != null && eventMsg != null && rowId >0 && eventMsg.getMsgTime() >= conv.getLastMsgTime()) {
			updateConvLastMsgInfo(conv.getConvId(), conv.getMyProfileId(), eventMsg, rowId, eventMsg != null ? eventMsg.getMsgTime() : 0L);
			if (notNeedSendNotifyConvId == null || !notNeedSendNotifyConvId.equals(conv.getConvId() + myPid)) {
				sendNotify(conv, eventMsg);
			}

			sendHandlerMsg(MessageUiMessage.CONV_SETTING_GROUP, 0, conv.getConvId(), null, eventMsg, conv.getMyProfileId());
			notifyUpdateAllUnreadMsgCount();
		}
	}

	private void processReceivedRandomCallTimeout(RandomCallTimeout rct) {
		Print.i(TAG, "processReceivedRandomCallTimeout");
		Print.i(TAG, "processReceivedMeetingUpdate");
		// Events without an apply time are ignored; otherwise the UI is told through
		// RANDOM_CALL_TIMEOUT.
		if (rct == null || TextUtils.isEmpty(rct.getApplyTime())) {
			return;
		}
		sendHandlerRandomCallTimeout(MessageUiMessage.RANDOM_CALL_TIMEOUT, 0, null);
		notifyUpdateAllUnreadMsgCount();
	}

	private void processReceivedMeetingStop(MeetingStop message) {
		Print.i(TAG, "processReceivedMeetingStop");
		String myPid = message.getMyPid();
		String groupId = message.getGid();
		Conversation conv = querySingleConv(groupId, myPid);
		MessageOfEvent eventMsg = null;
		long msgTimestamp = message.getTime();
		if (msgTimestamp > 0) {
			msgTimestamp = msgTimestamp / 1000;
		} else {
			msgTimestamp = 0;
		}

		// The stop event is always stored; the conversation and UI are updated only when a
		// conversation exists and the event is not older than its last message.
		eventMsg = MessageOfEvent.buildMeettingStopEventMsg(Freepp.context, message);
		long rowId =getMessageDao().addMsg(eventMsg);

		if (conv != null && eventMsg != null && rowId >0 && eventMsg.getMsgTime() >= conv.getLastMsgTime()) {
			updateConvLastMsgInfo(conv.getConvId(), conv.getMyProfileId(), eventMsg, rowId, eventMsg != null ? eventMsg.getMsgTime() : 0L);

			sendHandlerMsg(MessageUiMessage.MEETING_STOP, 0, conv.getConvId(), null, eventMsg, conv.getMyProfileId());
			notifyUpdateAllUnreadMsgCount();
		}
	}

	private void processReceivedMeetingStart(MeetingStart msr) {
		Print.i(TAG, "processReceivedMeetingStart");
		String myProfileId = msr.getPid();
		String groupId = msr.getGid();
		String instigator = msr.getInstigator();
		String conferenceId = msr.getMeetingId();

		MessageOfEvent msgObj = MessageOfEvent.buildMeettingStartEventMsg(Freepp.context, msr);
		Group group = GroupManager.getInstance().getGroupDao().getGroup(myProfileId, groupId);

		// A missing conversation is created under the current profile before the check below,
		// which still looks it up under the event's profile.
		if (querySingleConv(groupId, myProfileId) == null) {
			creatNewConvOfGroup(groupId, group);
		}

		// With both conversation and group present the event moves the last message; otherwise it
		// is stored and group info is requested when online, and either way MEETING_START is
		// posted.
		if (querySingleConv(groupId, myProfileId) != null && group != null) {
			long rowId = getMessageDao().addMsg(msgObj);
			if (rowId <= 0) {
				return;
			}
			updateConvLastMsgInfo(groupId, myProfileId, msgObj, rowId, msgObj != null ? msgObj.getMsgTime() : 0L);
			// 通知UI
			sendHandlerMsg(MessageUiMessage.MEETING_START,
					0, groupId, msgObj != null ? msgObj.getMsgSerialNum() : null, msgObj, myProfileId);
			notifyUpdateAllUnreadMsgCount();
		} else {
			long rowId = getMessageDao().addMsg(msgObj);
			if (rowId <= 0) {
				return;
			}
			if (HttpUtil.isInternetAvailable()) {
				GroupManager.getInstance().requestGetGroupInfo(myProfileId, groupId, true);
			} else {
				Print.toast("No Network");
			}
			// 表示本地群组不完整，需要到服务器同步数据
			sendHandlerMsg(MessageUiMessage.MEETING_START,
					0, groupId, msgObj != null ? msgObj.getMsgSerialNum() : null, msgObj, myProfileId);
		}

		GroupManager.getInstance().setIsServerGroupListChange(myProfileId, true);
	}

	private void processReceivedProfileChange(ProfileChange pc) {
		Print.i(TAG, "processReceivedProfileChange");
		String myPid = pc.getMyPid();
		// deletePid holds the pid of the profile that changed.
		String deletePid = pc.getBaseProfile().getPid();
		String newName = pc.getBaseProfile().getName();
		BaseProfile baseProfile = pc.getBaseProfile();
		List<String> listGroupIds = GroupManager.getInstance().getGroupMemberDao().getGroupsByPid(deletePid);
		// Every group containing the changed profile is queued for an icon change.
		if(listGroupIds != null && listGroupIds.size() > 0){
			Print.d(TAG, "[createGroupIconAsync]" + listGroupIds.size());
			AvatarManager.getInstance().addChangeGroupIcons(deletePid, listGroupIds);
		}
		// An own profile gets its base profile replaced; a stored friend profile is rewritten, and
		// for the current profile the friend entry is rebuilt from the old setting and the new
		// profile.
		if (NIMProfileManager.getInstance().getCurrentLocalProfiles().containsKey(deletePid)) {
			//Myprofile修改
			MyProfile myProfile = NIMProfileManager.getInstance().getCurrentLocalProfiles().get(deletePid);
			myProfile.setBaseProfile(baseProfile);
			NIMProfileManager.getInstance().addProfile(myProfile);
		} else if (NIMProfileManager.getInstance().getProfileDao().getBaseProfile(deletePid) != null) {
			//FriendProfile修改
			NIMProfileManager.getInstance().insertProfile(baseProfile);
			if (TextUtils.equals(Util.getCurrentProfileId(), myPid)) {
				FriendSetting oldfs = NIMFriendManager.getInstance().getCurrentFriendSettings(myPid).get(deletePid);
				if (oldfs != null) {
					FriendSetting fs = new FriendSetting(oldfs.getMyProfileId(), oldfs.getFriendProfileId(),
							oldfs.getAlias(), oldfs.getAddTime(), oldfs.getMmtPushAvailable(), oldfs.getMmsSendAvailable(),
							oldfs.getInfoAvailable(), oldfs.getInBlackList());
					FriendProfile fp = new FriendProfile(baseProfile, fs);
					NIMFriendManager.getInstance().addFriend(fp);
				}
			}
		}

		Conversation conv = querySingleConv(deletePid, myPid);
		// The conversation name is rewritten only when it differs, and the cached copy is renamed
		// only for the current profile.
		if (conv != null && !TextUtils.equals(conv.getConvName(), newName)) {
			conv.setConvName(newName);
			getConversationDao().updateConv(conv);
			
			if(TextUtils.equals(Util.getCurrentProfileId(), myPid)){
				getCurrentConversations(myPid).get(deletePid).setConvName(newName);
			}
		}
		
		// When the profile is also stored as group member info, that row is updated, and for the
		// current profile every cached group member entry for it is replaced with one holding the
		// new profile.
		if (GroupManager.getInstance().getGroupMemberInfoDao().getSingleMemberProfile(deletePid) != null) {
			GroupManager.getInstance().insertGroupMemberInfo(baseProfile);
			if (TextUtils.equals(Util.getCurrentProfileId(), myPid)) {
				Map<String, ConcurrentHashMap<String, GroupMemberProfile>> maps = GroupManager.getInstance().getCurrentGroupMemberProfiles();
				for (Map.Entry<String, ConcurrentHashMap<String, GroupMemberProfile>> entry : maps.entrySet()) {
					ConcurrentHashMap<String, GroupMemberProfile> gmps = entry.getValue();
					if (gmps.containsKey(deletePid)) {
						GroupMemberProfile oldGmp = gmps.get(deletePid);
						gmps.put(deletePid, new GroupMemberProfile(oldGmp.getGroupMemberSetting(), baseProfile));
					}
				}
			}
		}
	}

	private void processReceivedProfileDelete(ProfileDelete pd) {
		Print.i(TAG, "processReceivedProfileDelete");
		String myPid = pd.getMyPid();
		String deletePid = pd.getDeletePid();
		// Friend data is removed and the friend list marked changed before group icons are rebuilt
		// for every group containing the deleted profile.
		NIMFriendManager.getInstance().deleteFriendData(myPid, deletePid);
		NIMFriendManager.getInstance().setIsServerFriendListChange(myPid, true);

		Conversation conv = querySingleConv(deletePid, myPid);
		if (conv != null) {
			getConversationDao().updateConv(conv);
			
			if(TextUtils.equals(Util.getCurrentProfileId(), myPid)){
				Conversation oldConv = getCurrentConversations(myPid).get(deletePid);
			}
		}
		List<String> listGroupIds = GroupManager.getInstance().getGroupMemberDao().getGroupsByPid(deletePid);
		if(listGroupIds != null && listGroupIds.size() > 0){
			for(String gid : listGroupIds){
				AvatarManager.getInstance().createGroupIconAsync(Freepp.context, gid);
			}
		}
	}
	
	public void cancelNotify(String convId) {
		// Acts only for a conversation that raised a notification, then clears the whole cache and
		// broadcasts one hide action for the message notification.
		if (!TextUtils.isEmpty(convId) && mConvIdCache.contains(convId)) {
			mConvIdCache.clear();
			Intent intent = new Intent(new Intent(Freepp.context, NotificationReceiver.class));
			intent.setAction("com.quarovex.freeppmobile.android.hide.mms.notification");
			Freepp.context.sendBroadcast(intent);
		}
	}

	private void sendNotifyForInvitation(String accountId, String name) {
		Print.i(TAG, "sendNotifyForInvitation");
		// Only local own profiles trigger the invitation notification and the NIM_INVITATION_TOPIC
		// event.
		MyProfile currentMyProfile = NIMProfileManager.getInstance().getCurrentLocalProfiles().get(accountId);
		if(currentMyProfile != null){
			String content = null;
			content = Freepp.context.getString(R.string.STRID_078_005, name);
			
			Intent intent = new Intent(new Intent(Freepp.context, NotificationReceiver.class));
			intent.setAction("com.quarovex.freeppmobile.android.show.invitation.notification");
			intent.putExtra("com.elvefen.faces.key.invitation.notification.content", content);
			intent.putExtra("com.elvefen.faces.key.invitation.notification.profile.id", accountId);
			Freepp.context.sendBroadcast(intent);
			sendHandlerMsgForReceiveInvitation();
		}
	}

	private void sendNotifyForInvitationAccept(String accountId, String name) {
		Print.i(TAG, "sendNotifyForInvitationAccept");
		// Only local own profiles trigger the new-friend notification.
		MyProfile currentMyProfile = NIMProfileManager.getInstance().getCurrentLocalProfiles().get(accountId);
		if(currentMyProfile != null){
			String content = Freepp.context.getString(R.string.STRID_078_006, name);
			Intent intent = new Intent(new Intent(Freepp.context, NotificationReceiver.class));
			intent.setAction("com.quarovex.freeppmobile.android.show.new.friend.notification");
			intent.putExtra("com.elvefen.faces.key.new.friend.notification.content", content);
			intent.putExtra("com.elvefen.faces.key.new.friend.notification.profile.id", accountId);
			Freepp.context.sendBroadcast(intent);
		}
	}
	
	/**
	 * 发送消息提示
	 */
	private void sendNotify(Conversation conv, BaseMessage msgObj) {

		// The offline counter runs before every other check, so offline messages that are later
		// skipped still count. For example three offline messages in a row give counter values 1,
		// 2 and 3 and only the first may notify; any live message resets the counter to 0.
		if (SyncOfflineDatas.isOfflineMsg(msgObj)) {
			offlineNotificationCounter++;
			if (offlineNotificationCounter > 1) {
				FileLog.log(TAG, "离线消息，忽略通知: offlineNotificationCounter=" + offlineNotificationCounter);
				return;
			}
		} else {
			offlineNotificationCounter = 0;
		}
		
		// No notification without a conversation or message, for direction 1 (sent) messages, or
		// for messages with a via value.
		if (conv == null 
				|| msgObj == null 
				|| msgObj.getDirection() == 1
				|| !TextUtils.isEmpty(msgObj.getVia())) {
			return;
		}
		
		// Notifications need both the single-chat notification setting, true by default, and a
		// remind value of 1 on the conversation.
		boolean showMsgNotification = Freepp.getConfig().getBoolean("key.single.chat.notification", true)
				&& conv.getIsRemind() == 1;

		String profileId = Util.getCurrentProfileId();
		if(showMsgNotification){
			// Records the conversation so cancelNotify knows a notification was shown for it.
			if (!mConvIdCache.contains(conv.getConvId())) {
				mConvIdCache.add(conv.getConvId());
			}
			String noticeTitle = getNotificationTitle(conv);
			String noticeContent = getNotificationContent(conv, msgObj);
			if (!msgObj.getMime().startsWith("event")) {
				// Non-event messages append the total unread count of the current profile's cached
				// conversations, for example " (3)"; event messages append the conversation name
				// in parentheses instead.
				int allUnReadCount = getInstance().getUnReadCount(profileId);
				noticeContent += String.format(Locale.getDefault(), " (%d)", allUnReadCount);
			}else{
				noticeContent +=String.format("(%s)", conv.getConvName());
			}
			
			Intent intent = new Intent(new Intent(Freepp.context,NotificationReceiver.class));
			intent.setAction("com.quarovex.freeppmobile.android.show.mms.notification");
			intent.putExtra("com.elvefen.faces.key.mms.notification.title", noticeTitle);
			intent.putExtra("com.elvefen.faces.key.mms.notification.content", noticeContent);
			intent.putExtra("com.elvefen.faces.key.mms.notification.is.group", conv.getConvType() == 2);
			intent.putExtra("com.elvefen.faces.key.mms.notification.enter.msglist", true);
			intent.putExtra("com.elvefen.faces.key.mms.notification.profile.id", msgObj.getMyProfileId());
			intent.putExtra("com.elvefen.faces.key.mms.notification.ori.content", msgObj.getContent());
			intent.putExtra("com.elvefen.faces.key.mms.notification.conv.id", msgObj.getConvId());
			Freepp.context.sendBroadcast(intent);
		}
	}

	/**
	 * 获取提示title
	 */
	private String getNotificationTitle(Conversation conv){
		// Joins two string resources with a space, using the same text whatever the unread count.
		return ((int)conv.getUnReadMsgCnt() > 0 ? 
				String.format(Locale.US, "%s %s", Freepp.context.getString(R.string.STRID_000_039), Freepp.context.getString(R.string.STRID_030_001)) 
				: String.format(Locale.US, "%s %s", Freepp.context.getString(R.string.STRID_000_039), Freepp.context.getString(R.string.STRID_030_001)));
	}
	
	/**
	 * 获取Notification内容
	 */
	public String getNotificationContent(Conversation conv, BaseMessage msgObj){
		// Returns null for a null conversation. Type 7 text gets the sender name prefix after face
		// and tag parsing; types 16, 17, 29, 31 and 32 use event text without the prefix; any
		// other type gives "name: [content]", for example name "N" and content "img" give "N:
		// [img]", or null when the content text is empty.
		String noticeContent = null;
		if(conv == null){
			return noticeContent;
		}

		String name = "";
		// A group message is prefixed with the group name; a single message uses the alias or name
		// resolved for the conversation's peer.
		if (msgObj.isGroup()) {
			Group group = GroupManager.getInstance().getGroupDao().getGroup(conv.getMyProfileId(), conv.getConvId());
			name = (group != null ? group.getGroupName() : null);
		} else {
			BaseProfile profile = NIMProfileManager.getInstance().getCurrentFriendBaseProfiles().get(conv.getConvId());
			if (profile != null) {
				name = Util.getNameOrAlias(profile.getPid(), conv.getMyProfileId());
			} else {
				name = Util.getNameOrAlias(conv.getConvId(), conv.getMyProfileId());
			}
		}
		name += ": ";
		
		if(msgObj.getType() == 7){
			String originalText = ConvMsgUtil.parseMsgFaceToAlias(msgObj.getContent());
			CharSequence tagTransformedText = ConvMsgUtil.parseMsgTag(originalText);
			noticeContent = name + ConvMsgUtil.parseMsgFaceToAlias(tagTransformedText);
		}else if(msgObj.getType() == 16){
			noticeContent = ConvMsgUtil.buildJoinEventText(Freepp.context, msgObj).toString();
		}else if(msgObj.getType() == 17){
			noticeContent = ConvMsgUtil.buildLeftEventText(Freepp.context, msgObj);
		}else if(msgObj.getType() == 29){
			noticeContent = ConvMsgUtil.buildSettingGroupEventText(Freepp.context, msgObj).toString();
		}else if(msgObj.getType() == 31){
			noticeContent = ConvMsgUtil.buildEventText(Freepp.context, msgObj).toString();
		}else if(msgObj.getType() == 32){
			noticeContent = ConvMsgUtil.buildEventText(Freepp.context, msgObj).toString();
		}else{
			//最后发消息的具体内容
			String lastMsgContent = msgObj.getLastMsgContent(Freepp.context, null).toString();
			if(!TextUtils.isEmpty(lastMsgContent)){
				noticeContent = String.format("%s[%s]", name, lastMsgContent);
			}
		}
		return noticeContent;
	}
	
	public void createConv(List<String> ids, String groupName) {
		// Keeps a copy of the invitees for the invite handlers; the group is requested with size
		// ids.size() + 1 to count the creator.
		this.currentRequestProfileIds = new ArrayList<String>(ids);
		Group group = new Group();
		group.setGroupName(groupName);
		group.setIsPublic(true);
		GroupManager.getInstance().requestCreateGroup(group, ids.size() + 1, ids);
	}
	
	/**
	 * 发送单条消息,http
	 */
	public void requestSendMsgByHttp(String profileId, BaseMessage msgObj) {
		// The command is not recorded in mRequestCommandMap, so callBackListener ignores its
		// response.
		SendMsg request = new SendMsg(msgObj);
		
		
		CommandManager.getInstance().pushCommand(request);
	}

	/**
	 * 查询最后一条消息,http
	 */
	public void requestGetLastMsg(String convId, String myProfileId) {
		// Recorded so callBackListener routes the response to handleGetLastMsgResponse.
		Command request = new GetLastMsg(convId, myProfileId);
		
		CommandManager.getInstance().pushCommand(request);
		
		mRequestCommandMap.put(request.getTag(), request);
	}
	

	/**
	 * Accepts only responses for tags recorded in mRequestCommandMap and removes the tag before
	 * dispatch, so a repeated response for the same tag is ignored. The request id is parsed as an
	 * integer to pick the handler; unknown ids are dropped.
	 */
	@Override
	public void callBackListener(NIMReqResponse response) {
		if (response == null) {
			return;
		}
		
		if (!mRequestCommandMap.containsKey(response.getTag())) {
			return;
		} else {
			mRequestCommandMap.remove(response.getTag());
		}
		
		int requestCode = Integer.valueOf(response.getRequestId()).intValue();
		Print.d(TAG, "tag : " + response.getTag() + " apiType : " + requestCode);
		switch (requestCode) {
		case HttpUiMessage.TYPE_SEND_MSG:
			handleSendMsgResponse(response);
			break;
		case HttpUiMessage.TYPE_GET_LAST_MSG:
			handleGetLastMsgResponse(response);
			break;
		case HttpUiMessage.TYPE_DELETE_MSG:
			handleDeleteMsgResponse(response);
			break;
		case HttpUiMessage.TYPE_SEARCH_PROFILE_FOR_MEMBER_JOINED:
			handleSearchProfileByPidForMemberJoined(response);
			break;
		default:
			break;
		}
	}
	
	/**
	 * On success the message waiting under the response tag gets the server id and sender status
	 * 2, the row is updated and the sequence saved; it stays in waitingAckMsgs. Any exception
	 * while parsing or looking up is caught and only printed.
	 */
	private void handleSendMsgResponse(NIMReqResponse response) {
		try {
			String code = response.getResult().getType();
			String errorCode = "SendMsg";
			switch (code) {
			case "SendMsg.Success":
				JSONObject jObject = new JSONObject(response.getResult().getValue());
				if (jObject.has("mid")) {
					Print.e(TAG, "SendMsg.Success mid:" + jObject.getString("mid"));
					String mid = jObject.getString("mid");
					BaseMessage msgObj = waitingAckMsgs.get(response.getTag());
					String oldMsgId = msgObj.getMsgSerialNum();
					msgObj.setMsgSerialNum(mid);
					msgObj.setSenderStatus(2);
					long rowId = getMessageDao().updateMsgSerialNum(msgObj, oldMsgId);
					if (rowId > 0) {
						sendHandlerMsg(MessageUiMessage.MSG_STATE_CHANGE, 0, msgObj.getConvId(), oldMsgId, msgObj, msgObj.getMyProfileId());
					}
					//保存msg sequence
					Freepp.getConfig().put("key.last.message.seq", mid.substring(4, 8));
				}
				break;
			default:
				Print.toastForHttpCallback(code, errorCode);
				break;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Success follows handleSendMsgResponse; any other result removes the message from
	 * waitingAckMsgs, gives it sender status 5 and toasts the code.
	 */
	private void handleSendMsgWithFileResponse(NIMReqResponse response) {
		String code = response.getResult().getType();
		String errorCode = "SendMsg";
		JSONObject jObject = null;
		BaseMessage msgObj;
		long rowId;
		switch (code) {
		case "SendMsg.Success":
			try {
				jObject = new JSONObject(response.getResult().getValue());
			} catch (JSONException e) {
				e.printStackTrace();
			}
			if (jObject != null && jObject.has("mid")) {
				Print.e(TAG, "SendMsg.Success mid:" + jObject.optString("mid"));
				String mid = jObject.optString("mid");
				msgObj = waitingAckMsgs.get(response.getTag());
				String oldMsgId = msgObj.getMsgSerialNum();
				msgObj.setMsgSerialNum(mid);
				msgObj.setSenderStatus(2);
				rowId = getMessageDao().updateMsgSerialNum(msgObj, oldMsgId);
				if (rowId > 0) {
					sendHandlerMsg(MessageUiMessage.MSG_STATE_CHANGE, 0, msgObj.getConvId(), oldMsgId, msgObj, msgObj.getMyProfileId());
				}
				//保存msg sequence
				Freepp.getConfig().put("key.last.message.seq", mid.substring(4, 8));
			}
			break;
		default:
			msgObj = waitingAckMsgs.get(response.getTag());
			if (msgObj == null) {
				return;
			}
			waitingAckMsgs.remove(response.getTag());
			msgObj.setSenderStatus(5);
			rowId = getMessageDao().updateMsg(msgObj);
			if (rowId > 0) {
				sendHandlerMsg(MessageUiMessage.MSG_STATE_CHANGE, 0, msgObj.getConvId(), String.valueOf(response.getTag()), msgObj, msgObj.getMyProfileId());
			}
			Print.toastForHttpCallback(code, errorCode);
			break;
		}
	}
	
	private void handleRequestMsgIdsResponse(NIMReqResponse response) {
		try {
			// The waiting message is removed for any result; success does nothing further.
			int tag = response.getTag();
			BaseMessage msgObj = waitingAckMsgs.get(tag);
			waitingAckMsgs.remove(tag);
			String code = response.getResult().getType();
			String errorCode = "RequestMsgIds";
			switch (code) {
			case "RequestMsgIds.Success":
				break;
			default:
				Print.toastForHttpCallback(code, errorCode);
				break;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	private void handleGetLastMsgResponse(NIMReqResponse response) {
		try {
			// A successful response is only logged.
			String code = response.getResult().getType();
			String errorCode = "GetLastMsg";
			switch (code) {
			case "GetLastMsg.Success":
				JSONObject jObject = new JSONObject(response.getResult().getValue());
				if (jObject.has("msg")) {
					Print.e(TAG, "SendMsg.Success json:" + jObject.getJSONObject("msg").toString());
					
				}
				break;
			default:
				Print.toastForHttpCallback(code, errorCode);
				break;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	
	/**
	 * The serial number must still be the numeric tag string: it is parsed with Integer.valueOf to
	 * become the daemon request tag, and any other value throws NumberFormatException.
	 */
	private void sendMsgByWebSocket(String profileId, BaseMessage msgObj) {
		FileLog.log(TAG, "sendMsgByWebSocket TAG:" + msgObj.getMsgSerialNum() + " | CONTENT:" + msgObj.getContent());
		Bundle data = new Bundle();
		data.putString("key.profile.id", profileId);
		data.putParcelable("key.base.message", msgObj);
		WebSocketOperator.sendMsgByDaemonService(WebSocketOperateMessage.MSG_SEND_MESSAGE,
				Integer.valueOf(msgObj.getMsgSerialNum()), data);
	}
	
	private void sendSigByWebSocket(String jsonsig, int tag) {
		
		// Signals carry ready-made JSON and the caller's tag.
		Bundle data = new Bundle();
		data.putString("key.message", jsonsig);
		WebSocketOperator.sendMsgByDaemonService(WebSocketOperateMessage.MSG_SEND_SIG, tag, data);
	}
	
	public void sendReadByWebSocketMulti(List<BaseMessage> listMsgs) {
		if (listMsgs != null && listMsgs.size() > 0) {
			// All ids are reported under the first message's profile, so the list should hold
			// messages of one profile.
			String profileId = listMsgs.get(0).getMyProfileId();
			ArrayList<String> listIds = new ArrayList<String>();
			for (BaseMessage msg : listMsgs) {
				listIds.add(msg.getMsgSerialNum());
			}
			Bundle data = new Bundle();
			data.putString("key.profile.id", profileId);
			data.putStringArrayList("key.message.id.list", listIds);
			WebSocketOperator.sendMsgByDaemonService(WebSocketOperateMessage.MSG_SEND_READ_MULTI, 0, data);
		}
	}

	public void sendReadByWebSocket(BaseMessage msgObj) {
		Bundle data = new Bundle();
		data.putString("key.profile.id", msgObj.getMyProfileId());
		data.putString("key.message.id", msgObj.getMsgSerialNum());
		// Unlike the (profileId, msgId) overload, this also passes the peer's profile id.
		data.putString("key.peer.profile.id", msgObj.getAnotherProfileId());
		WebSocketOperator.sendMsgByDaemonService(WebSocketOperateMessage.MSG_SEND_READ, 0, data);
	}
	
	public void sendReadByWebSocket(String profileId, String msgId) {
		Bundle data = new Bundle();
		data.putString("key.profile.id", profileId);
		data.putString("key.message.id", msgId);
		WebSocketOperator.sendMsgByDaemonService(WebSocketOperateMessage.MSG_SEND_READ, 0, data);
	}
	
	public void stopMsgVoice(String convId, String msgId, String profileId) {
		AudioHelper.getInstance().stopVoiceMessage();
		sendHandlerMsg(MessageUiMessage.MSG_PLAY_STOP_AUDIO, 0, convId, msgId, profileId);
	}
	
	public void playMsgVoice(String convId, String msgId, String profileId) {
		sendHandlerMsg(MessageUiMessage.MSG_PLAY_PLAYING_AUDIO, 0, convId, msgId, profileId);
	}
	
	private void showMsgImage(String convId, String msgId, String profileId) {
		sendHandlerMsg(MessageUiMessage.MSG_DOWNLOAD_IMAGE_FINISH, 0, convId, msgId, profileId);
	}
	
	private void showMsgAnyFile(String convId, String msgId, String profileId){
		sendHandlerMsg(MessageUiMessage.MSG_DOWNLOAD_ANYFILE_FINISH, 0, convId, msgId, profileId);
	}

	private void showMsgVideo(String convId, String msgId, String profileId) {
		sendHandlerMsg(MessageUiMessage.MSG_DOWNLOAD_VIDEO_FINISH, 0, convId, msgId, profileId);
	}

	private void sendHandlerMsg(int what, int arg1, String convId, String msgId, String profileId) {
		// This overload passes convId as the message object as well as the conversation id.
		sendHandlerMsg(what, arg1, convId, msgId, convId, profileId);
	}

	public void retrieveAttachment(BaseMessage msgObj) {
		// Works from the stored copy: it returns when the message is not stored or the file is
		// already downloaded with a local path, and when SD card storage is unusable. Audio files
		// are named by timestamp, images by serial number, and any-file and video by the sender's
		// file name stripped of folders. The download tag is registered so
		// handleDownloadFileMessage can find the message.
		if(msgObj == null){
			return;
		}
		Print.d(TAG, String.format("retrieveAttachment --enter-- msgObj=%s", msgObj.toString()));
		BaseMessage msg = querySingleMsg(msgObj.getMsgSerialNum(), msgObj.getMyProfileId());
		if(msg == null){
			return;
		}
		if (msg.getFileDownloadStatus() == 2 && !TextUtils.isEmpty(msg.getFileLocal())) {
			return;
		}
		
		int check = FileUtil.checkSDCardInfo();
		if (check != 0) {
			Print.toastForDebug("SD card can't use or SD card don't have enough storage.");
			return;
		}
		
		String fileName = null;
		if (msgObj instanceof MessageOfAudio) {
			fileName = String.format(Locale.US, "%stempaudio_%d.mp3", SDCardUtil.AUDIO_PATH, System.currentTimeMillis());
		} else if (msgObj instanceof MessageOfImage) {
			fileName = String.format(Locale.US, "%sr_image_%s.jpg", SDCardUtil.IMAGE_PATH, msgObj.getMsgSerialNum());
		} else if(msgObj instanceof MessageOfAnyFile){
			String baseName = getDownloadFileName(msgObj.getFileName());
			fileName = baseName == null ? null : String.format(Locale.US, "%s%s", SDCardUtil.EXTERNAL_ROOT_ANYFILE_PATH, baseName);
		} else if (msgObj instanceof MessageOfVideo) {
			String baseName = getDownloadFileName(msgObj.getFileName());
			fileName = baseName == null ? null : String.format(Locale.US, "%s%s", SDCardUtil.EXTERNAL_ROOT_VIDEO_PATH, baseName);
		}
		// Unknown message types and rejected file names leave fileName empty and nothing is
		// downloaded.
		if (TextUtils.isEmpty(fileName)) {
			return;
		}
		
		File file = new File(fileName);
		int fileMsgTag = FileManager.getInstance().downloadFile(msgObj.getFilePath(), file.getPath(), "file");
		downloadFileMsgs.put(Integer.valueOf(fileMsgTag), msgObj);
		FileManager.getInstance().addMsgDownloadTag(msgObj.getMsgSerialNum(), fileMsgTag);
	}

	private static String getDownloadFileName(String name) {
		// Keeps only the last path segment, for example "a/b/c.pdf" becomes "c.pdf"; a null name
		// becomes the text "null", and "." or ".." are rejected with null.
		String baseName = new File(String.valueOf(name)).getName();
		if (".".equals(baseName) || "..".equals(baseName)) {
			return null;
		}
		return baseName;
	}

	public void retrieveMassVoiceThumbnail(GetUserBroadcastListResponseBean.RspBean.ValueBeanX.RltBean.ValueBean.DataBean bean) {
		// Downloads a broadcast voice clip under the "thumbnail" type. It is not put in
		// downloadFileMsgs, so on success handleDownloadFileMessage takes its no-message branch
		// and posts a play event carrying the path.
		if(bean == null){
			return;
		}
		Print.d(TAG, String.format("retrieveThumbnail --enter-- msgId=%s", bean.getBroadId()));

		int check = FileUtil.checkSDCardInfo();
		if (check != 0) {
			Print.toastForDebug("SD card can't use or SD card don't have enough storage.");
			return;
		}

		String fileName = String.format(Locale.US, "%stempaudio_%d.mp3", SDCardUtil.AUDIO_PATH,
				System.currentTimeMillis());

		if (TextUtils.isEmpty(fileName)) {
			return;
		}

		File file = new File(fileName);
		int fileMsgTag = FileManager.getInstance().downloadFile(bean.getMsg().getValue(), file.getPath(),
				"thumbnail");
		// Registered under the fixed id "1".
		FileManager.getInstance().addMsgDownloadTag("1", fileMsgTag);
	}
	
	public void retrieveThumbnail(BaseMessage msgObj) {
		if(msgObj == null){
			return;
		}
		Print.d(TAG, String.format("retrieveThumbnail --enter-- msgId=%s", msgObj.getMsgSerialNum()));
		// Works from the stored copy and returns when the thumbnail already has download status 2;
		// only image and video messages have a thumbnail file name.
		BaseMessage msg = querySingleMsg(msgObj.getMsgSerialNum(), msgObj.getMyProfileId());
		if(msg == null){
			return;
		}
		if (msg.getThumbnailDownloadStatus() == 2) {
			return;
		}

		int check = FileUtil.checkSDCardInfo();
		if (check != 0) {
			Print.toastForDebug("SD card can't use or SD card don't have enough storage.");
			return;
		}

		String fileName = null;
		if (msgObj instanceof MessageOfImage) {
			fileName = String.format(Locale.US, "%sr_image_%s_thumbs.jpg", SDCardUtil.THUMBNAIL_PATH, msgObj.getMsgSerialNum());
		}else if(msgObj instanceof MessageOfVideo){
			fileName = String.format(Locale.US, "%sr_video_%s_thumbs.jpg", SDCardUtil.THUMBNAIL_PATH, msgObj.getMsgSerialNum());			
		}

		if(TextUtils.isEmpty(fileName)){
			return;
		}

		File file = new File(fileName);
		int fileMsgTag = FileManager.getInstance().downloadFile(msgObj.getThumbPath(), file.getPath(), "thumbnail");
		downloadFileMsgs.put(Integer.valueOf(fileMsgTag), msgObj);
		FileManager.getInstance().addMsgDownloadTag(msgObj.getMsgSerialNum(), fileMsgTag);
	}

	/**
	 * Every UI event from this class, except reconnect and invitation ones, is a Message on
	 * NIM_MESSAGE_TOPIC with what, arg1, obj and a Bundle of message, conversation, profile and
	 * member ids.
	 */
	private void sendHandlerMsg(int msgType, int arg1, String convId, String msgId, Object obj, String profileId, String memPid) {
		Message msg = Message.obtain();
		msg.what = msgType;
		msg.arg1 = arg1;
		msg.obj = obj;
		Bundle data = new Bundle();
		data.putString("key.message.id", msgId);
		data.putString("key.conversation.id", convId);
		data.putString("key.profile.id", profileId);
		data.putString("key.member.id", memPid);
		msg.setData(data);

		UiEventCenter.post("NIM_MESSAGE_TOPIC", msg);
	}

	public void sendHandlerMsg(int msgType, int arg1, String convId, String msgId, Object obj, String profileId) {
		sendHandlerMsg(msgType, arg1, convId, msgId, obj, profileId, null);
	}

	/**
	 * Posts to NIM_RECONNECT_TOPIC with no payload; handleDeleteMsgResponse uses this for withdraw
	 * failures.
	 */
	public void sendHandlerMsg(int msgType, int arg1) {
		Message msg = Message.obtain();
		msg.what = msgType;
		msg.arg1 = arg1;
		UiEventCenter.post("NIM_RECONNECT_TOPIC", msg);
	}
	
	private void sendHandlerMsgForReceiveInvitation() {
		Message msg = Message.obtain();
		msg.what = InvitationUiMessage.MSG_GET_INVITATION_WHAT;
		UiEventCenter.post("NIM_INVITATION_TOPIC", msg);
	}
	
	/**
	 * Repairs unread messages whose conversation row is missing: a locally stored group gets a
	 * type 2 conversation carrying the message as its last message, and otherwise a stored peer
	 * profile gets a type 1 conversation. Later messages of the same conversation find the new row
	 * and are skipped.
	 */
	public void updateUnknownMessage() {
		List<BaseMessage> queryAllUnreadMessage = getMessageDao().queryAllUnreadMessage();
		for (int i = 0; i < queryAllUnreadMessage.size(); i++) {
			BaseMessage baseMessage = queryAllUnreadMessage.get(i);
			String profileId = baseMessage.getMyProfileId();
			String convId = baseMessage.getConvId();
			Boolean isConvExist = getConversationDao().isConvExist(convId, profileId);
			Boolean isGroupExist = GroupManager.getInstance().getGroupDao().isGroupExist(convId, profileId);
			if (!isConvExist) {
				if (isGroupExist) {
					FileLog.log(TAG, "[UnknownMessage] is Group, messageId:" + baseMessage.getMsgSerialNum() + ", myPid:" + profileId + ", convId:" + convId + ", anotherPid:" + baseMessage.getAnotherProfileId());

					Map<String, Group> currentGroups = GroupManager.getInstance().getGroups(
							profileId);
					Group group = currentGroups.get(convId);
				
					List<String> convUserPids = new ArrayList<String>();
					convUserPids.addAll(GroupManager.getInstance().getGroupMemberPidsByGid(convId));
					convUserPids.remove(profileId);
					
					Conversation conv = new Conversation();
					// When the group is not in GroupManager's map the conversation id is set to an
					// empty string.
					conv.setConvId(group == null ? "" : convId);
					conv.setMyProfileId(profileId);
					conv.setConvName(group != null ? group.getGroupName() : "");
					conv.setConvType(2);
					conv.setCreateTime(System.currentTimeMillis() / 1000L);
					conv.setIsRemind(1);
					conv.setConvUserPids(convUserPids);
					conv.setLastMsg(baseMessage);
					conv.setLastMsgId(baseMessage.getId());
					conv.setLastMsgTime(baseMessage.getMsgTime());
					
					addGroupConv(conv, conv.getMyProfileId());
					
					
				} else {
					if (NIMProfileManager.getInstance().getProfileDao().getBaseProfile(convId) != null) {
						FileLog.log(TAG, "[UnknownMessage] not Group, messageId:" + baseMessage.getMsgSerialNum() + ", myPid:" + profileId + ", convId:" + convId + ", anotherPid:" + baseMessage.getAnotherProfileId());

						Conversation conv = new Conversation(); 
						conv.setConvId(convId);
						conv.setConvType(1);
						conv.setMyProfileId(profileId);
						conv.setCreateTime(System.currentTimeMillis());
						conv.setIsRemind(1);
						conv.setConvName(NIMProfileManager.getInstance().getProfileDao().getBaseProfile(convId).getName());
						conv.setLastMsg(baseMessage);
						conv.setLastMsgId(baseMessage.getId());
						conv.setLastMsgTime(baseMessage.getMsgTime());
						
						// An empty stored name falls back to the name in the local own-profile
						// map.
						if (TextUtils.isEmpty(conv.getConvName())) {
							if (NIMProfileManager.getInstance().getCurrentLocalProfiles().containsKey(convId)) {
								conv.setConvName(NIMProfileManager.getInstance().getCurrentLocalProfiles().get(convId).getName());
							} 
						}
						
						if (TextUtils.equals(profileId, Util.getCurrentProfileId())) {
							getCurrentConversations(profileId).put(conv.getConvId(), conv);
						}
						getConversationDao().addConv(conv);
					}
				}
			}
		}
	}
	
	public void creatNewConvOfGroup(String convId, Group group){
		
		// Always creates the conversation under the current profile, whatever profile the group
		// belongs to; without a group the name is left unset.
		String myProfileId = Util.getCurrentProfileId();
		List<String> convUserPids = new ArrayList<String>();
		convUserPids.addAll(GroupManager.getInstance().getGroupMemberPidsByGid(convId));
		convUserPids.remove(myProfileId);
		
		Conversation conv2 = new Conversation();
		conv2.setConvId(convId);
		conv2.setMyProfileId(myProfileId);
		if(group != null){
			if (!TextUtils.isEmpty(group.getGroupName())) {
				conv2.setConvName(group.getGroupName());
			} else {
				conv2.setConvName("");
			}
		}
		conv2.setConvType(2);
		conv2.setCreateTime(System.currentTimeMillis() / 1000L);
		conv2.setIsRemind(1);
		conv2.setConvUserPids(convUserPids);
		
		getInstance().addGroupConv(conv2, conv2.getMyProfileId());
	}
	
	private void processReceivedUpdateFriendList(UpdateFriendList updateFriendList){
		long eventTime = Freepp.getConfig().getLong("key.last.UpdateFriendList.time", 0L);
		// Events older than the last stored event time are ignored; an equal time is processed
		// again.
		if(updateFriendList.getTime() < eventTime) {
			FileLog.log(TAG, "processReceivedUpdateFriendList: event is expired, ignore it");
			return;
		}
		Freepp.getConfig().put("key.last.UpdateFriendList.time", updateFriendList.getTime());
		
		String profileId  = updateFriendList.getMyPid();
		Freepp.getConfig().put("refreshflag", 0);
		if(HttpUtil.isInternetAvailable()){
			// The friend list is fetched for the current profile, while the change flag is set for
			// the event's profile.
			NIMFriendManager.getInstance().requestGetFriendList(Util.getCurrentProfileId());
		}
		NIMFriendManager.getInstance().setIsServerFriendListChange(profileId, true);
		FileLog.log(TAG, "processReceivedUpdateFriendList event");
	}
	
	public void requestSearchByPidForMemberJoined(String myPid, String memberPid, String gid, String proposer, long time) {
		Print.d(TAG, "searchProfileByPidForMemberJoined !!!");
		Command command = new SearchProfileByPidTool(myPid, 1, 0, memberPid, gid, proposer, time, HttpUiMessage.TYPE_SEARCH_PROFILE_FOR_MEMBER_JOINED);
		// Recorded so the response reaches handleSearchProfileByPidForMemberJoined, which counts
		// down the shared latch.
		CommandManager.getInstance().pushCommand(command);
		
		mRequestCommandMap.put(command.getTag(), command);
	}
	
	private void processReceivedUserBroadFinish(UserBroadFinish message) {
		Print.i(TAG, "processReceivedUserBroadFinish");
		
		// Events without a broadcast id are ignored.
		if (message == null || TextUtils.isEmpty(message.getBroadId())) {
			return;
		}
		String broadid = message.getBroadId();
		String state = message.getState();
		String myPid = message.getMyPid();
		List<MassDaobean> listshop = MassDao.queryAll();
		// state为Finished时，用当前时间重新保存对应的群发记录
		if (state.equals("Finished")) {
			// For a finished broadcast every stored record with that id is copied into a new
			// record stamped with the current time, carrying the field matching its mass type, and
			// the old record is deleted.
			for (int i = 0; i < listshop.size(); i++) {
				MassDaobean shopDao = listshop.get(i);
				if (shopDao.getBroadId().equals(broadid)) {
					MassDaobean insertdao = new MassDaobean();
					String massType = shopDao.getMasstype();
					insertdao.setBroadId(shopDao.getBroadId());
					// Formatted as "yyyy-MM-dd HH:mm", for example a time in the afternoon gives
					// "…-… 14:05" in the default locale and time zone.
					String time = data(System.currentTimeMillis());
					insertdao.setBroadId(broadid);
					insertdao.setTime(time);
					insertdao.setState(state);
					insertdao.setMasstype(shopDao.getMasstype());
					if (massType.equals("Audio")) {
						insertdao.setMasstime(shopDao.getMasstime());
					} else if (massType.equals("Sticker")) {
						insertdao.setMasspath(shopDao.getMasspath());
					} else if (massType.equals("Text")) {
						insertdao.setMasstext(shopDao.getMasstext());
					} else if (massType.equals("Image")) {
						insertdao.setMasspath(shopDao.getMasspath());
					}
					insertdao.setIdList(shopDao.getIdList());
					MassDao.insertShop(insertdao);
					MassDao.deleteShop(shopDao.getId());
				}
			}
		}
		// The broadcast id travels in the conversation id slot and the state in the message id
		// slot.
		sendHandlerMsgUserBroadFinish(MessageUiMessage.USERBROAD_FINISH, 0, broadid, state, null, myPid);
		notifyUpdateAllUnreadMsgCount();
	}
	
	private void sendHandlerMsgUserBroadFinish(int msgType, int arg1,
			String convId, String msgId, Object obj, String profileId) {
		Message msg = Message.obtain();
		msg.what = msgType;
		msg.arg1 = arg1;
		msg.obj = obj;
		Bundle data = new Bundle();
		data.putString("key.message.id", msgId);
		data.putString("key.conversation.id", convId);
		data.putString("key.profile.id", profileId);
		msg.setData(data);
		
		UiEventCenter.post("NIM_MESSAGE_TOPIC", msg);
	}
	
	private void processReceivedFriendAdd(FriendAdd friendAdd) {
		Print.i(TAG, "processReceivedFriendAdd");
		if (friendAdd == null || TextUtils.isEmpty(friendAdd.getFid())) {
			return;
		}
		
		String friendPid = friendAdd.getFid();
		String myProfileId = friendAdd.getMyPid();
		

		// A single conversation with the friend is ensured before the event message is written to
		// it.
		if (!isExistConv(friendPid, friendAdd.getMyPid())) {
			addSingleConv(friendPid, friendAdd.getMyPid());
		}
		
		MessageOfEvent msgObj = MessageOfEvent.buildFriendAdd(Freepp.context, friendAdd);
		long rowId = getMessageDao().addMsg(msgObj);
		if (rowId <= 0) {
			return;
		}
		updateConvLastMsgInfo(friendPid, myProfileId, msgObj, rowId, msgObj != null ? msgObj.getMsgTime() : 0L);
		sendHandlerMsg(MessageUiMessage.FRIEND_ADD, 0, friendPid, null, msgObj, myProfileId, null);
		notifyUpdateAllUnreadMsgCount();
	}
	
	private void processReceivedMemberMultiJoined(MemberMultiJoined mmj) {
		Print.i(TAG, "processReceivedMemberJoined");
		if (mmj == null || TextUtils.isEmpty(mmj.getGid())) {
			return;
		}
		
		String convId = mmj.getGid();
		String myProfileId = mmj.getMyPid();
		List<String> memberIds = mmj.getPidList();
		String groupId = mmj.getGid();
		String proposerId = mmj.getProposer();
		long time = mmj.getTime();
		boolean isPre;
		List<String> tempPids = new ArrayList<String>();
		// Every member gets a setting and a group icon change; members that are not robots (ID
		// type 13) and have no stored info are searched only when online.
		for (String memberId : memberIds) {
			AvatarManager.getInstance().addChangeGroupIcons(memberId,
					groupId);
			GroupMemberSetting setting = new GroupMemberSetting(memberId,
					groupId);
			GroupManager.getInstance().addGroupMemberSetting(setting);
			if (Util.getIDType(memberId) != 13) {
				isPre = GroupManager.getInstance().getGroupMemberInfoDao()
						.isGroupMemberInfoExist(memberId);
				if (!isPre) {
					if (HttpUtil.isInternetAvailable()) {
						tempPids.add(memberId);
					} else {
						Print.toast("No Network");
					}
				}
			}
		}
		
		if (tempPids.size() > 0) {
			// The calling thread blocks on the latch until every search response has counted it
			// down, so the join event below is built after all member profiles are stored.
			latch = new CountDownLatch(tempPids.size());
			for (String pid : tempPids) {
				requestSearchByPidForMemberJoined(myProfileId, pid, groupId, proposerId, time);
			}
			try {
				FileLog.log(TAG, "processReceivedMemberMultiJoined: awit gid=" + mmj.getGid() + " size=" + tempPids.size());
				latch.await();
				FileLog.log(TAG, "processReceivedMemberMultiJoined: awit finish. gid=" + mmj.getGid());
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
		
		// One event covers all joined members; the first member id is passed to the UI.
		MessageOfEvent msgObj = MessageOfEvent.buildMemberMultiJoinedEventMsg(Freepp.context, mmj);
		long rowId = getMessageDao().addMsg(msgObj);
		
		Conversation conv = querySingleConv(groupId, myProfileId);
		if (conv != null) {
			if (rowId > 0) {
				updateConvLastMsgInfo(conv.getConvId(), conv.getMyProfileId(), msgObj, rowId, msgObj != null ? msgObj.getMsgTime() : 0L);
				
				//处理消息提示和桌面标记
	            if(notNeedSendNotifyConvId == null || !notNeedSendNotifyConvId.equals(conv.getConvId() + myProfileId)){
					sendNotify(conv, msgObj);
				}

	            //通知UI
	            sendHandlerMsg(MessageUiMessage.CONV_MEMBER_JOINED, 0, conv.getConvId(), null, msgObj, conv.getMyProfileId(), memberIds.get(0));
				notifyUpdateAllUnreadMsgCount();
			}
		}
		
		GroupManager.getInstance().setIsServerGroupListChange(myProfileId, true);
		Group group = GroupManager.getInstance().getGroupDao().getGroup(myProfileId, convId);
		if (group != null) {
			AvatarManager.getInstance().createGroupIconAsync(Freepp.context, group.getGroupId());
		}
	}
	
	private void processReceivedMemberMultiLeft(MemberMultiLeft mml) {
		Print.i(TAG, "processReceivedMemberLeft");
		if (mml == null || TextUtils.isEmpty(mml.getGid())) {
			return;
		}
		
		BaseMessage msgObj = MessageOfEvent.buildLeaveMultiEventMsg(Freepp.context, mml);
		String convId = mml.getGid();
		String myProfileId = mml.getMyPid();
		String groupId = mml.getGid();
		String proposerId = mml.getProposer();
		long time = mml.getTime();
		
		List<String> listMemberIds = mml.getPidList();
		Group group = GroupManager.getInstance().getGroupDao().getGroup(myProfileId, convId);
		String memId = null;
		// The first listed member is reported to the UI; any leaving member who was the admin
		// triggers a group info refresh.
		if(listMemberIds != null && listMemberIds.size() > 0){
			memId = listMemberIds.get(0);
			for (String memberId : listMemberIds) {
				GroupMemberSetting setting = new GroupMemberSetting(memberId, groupId);
				GroupManager.getInstance().deleteGroupMemberSetting(setting);
				if (group != null) {
					if (TextUtils.equals(memberId, group.getAdminPid())) {
						GroupManager.getInstance().requestGetGroupInfo(myProfileId, convId, true);
					}
				}
			}
		}
		Conversation conv = querySingleConv(convId, myProfileId);
		if (conv != null){
			long rowId = 0L;
			// The event is written and the UI told only when the conversation exists and the event
			// could be built.
			if(msgObj != null){
				rowId = getInstance().getMessageDao().addMsg(msgObj);
				updateConvLastMsgInfo(groupId, myProfileId, msgObj, rowId, msgObj != null ? msgObj.getMsgTime() : 0L);
				
				//处理消息提示和桌面标记
	            if(notNeedSendNotifyConvId == null || !notNeedSendNotifyConvId.equals(conv.getConvId() + myProfileId)){
					sendNotify(conv, msgObj);
				}
	            
	            //通知UI
	            sendHandlerMsg(MessageUiMessage.CONV_MEMBER_LEFT, 0, conv.getConvId(), null, msgObj, conv.getMyProfileId(), memId);
				notifyUpdateAllUnreadMsgCount();
			}
			
		}
		
		GroupManager.getInstance().setIsServerGroupListChange(myProfileId, true);
		if (group != null) {
			AvatarManager.getInstance().createGroupIconAsync(Freepp.context, group.getGroupId());
		}
	}
	
	private void processReceivedMeetingUpdate(MeetingUpdate message) {
		Print.i(TAG, "processReceivedMeetingUpdate");
		if (message == null || TextUtils.isEmpty(message.getGid())) {
			return;
		}

		String convId = message.getGid();
		String myProfileId = message.getMyPid();
		String groupId = message.getGid();
		List<String> inviteeId = message.getInvitee();
		List<String> membersId = message.getMembers();
		String conferenceId = message.getMeetingId();

		// Posts invitees, members and the meeting id to the UI; nothing is stored.
		if (convId != null) {
			sendHandlerMeetingUpdate(MessageUiMessage.MEETING_UPDATE, 0,
					convId, inviteeId, null, myProfileId, membersId, conferenceId);
			notifyUpdateAllUnreadMsgCount();
		}
	}
	
	private void sendHandlerMeetingUpdate(int msgType, int arg1,
			String convId, List<String> invitees, Object obj, String profileId , List<String> memberId , String conferenceId) {
		Message msg = Message.obtain();
		msg.what = msgType;
		msg.arg1 = arg1;
		msg.obj = obj;
		Bundle data = new Bundle();
		data.putString("key.conversation.id", convId);
		data.putString("key.profile.id", profileId);
		// The invitee and member lists must be ArrayList instances, since they are cast for the
		// Bundle.
		data.putStringArrayList("meetting.update.invitee", (ArrayList<String>) invitees);
		data.putStringArrayList("meetting.update.members", (ArrayList<String>) memberId);
		data.putString("meetting.id", conferenceId);
		msg.setData(data);
		Print.e(TAG, "sendHandlerMeetingUpdate: send conference success");
		UiEventCenter.post("NIM_MESSAGE_TOPIC", msg);
	}
	
	private void sendHandlerRandomCallTimeout(int msgType, int arg1,
			Object obj) {
		Message msg = Message.obtain();
		msg.what = msgType;
		msg.arg1 = arg1;
		msg.obj = obj;
		Print.e(TAG, "sendHandlerRandomCallTimeout: send conference success");
		UiEventCenter.post("NIM_MESSAGE_TOPIC", msg);
	}
	
	public void handleCreateGroupResponse(String code, String groupId, String myProfileId, JSONArray inviteeObjs) {
		// Adds each invitee by ID type: 5 and 23 as members, 13 as robots, and any other type is
		// skipped. The conversation is then built by handleGetGroupInfo and CONV_APPLY posted.
		// Failure posts CONV_APPLY with arg1 -1, and a JSONException aborts the rest silently.
		if (code != null && code.equals("CreateGroup.Success") && inviteeObjs != null) {
			try {
				for (int i = 0; i < inviteeObjs.length(); i++) {
					JSONObject jo = inviteeObjs.getJSONObject(i);
					String inviteeId = jo.getString("invitee");
					int idType = Util.getIDType(inviteeId);
					if (idType == 5 || idType == 23) {
						GroupManager.getInstance().searchAndAddGroupMember(myProfileId, inviteeId, groupId);
					} else if (idType == 13) {
						GroupManager.getInstance().searchAndAddGroupRobot(myProfileId, inviteeId, groupId);
					}
				}
				Conversation createConv = getInstance().handleGetGroupInfo(groupId,
						myProfileId);

				sendHandlerMsg(MessageUiMessage.CONV_APPLY, 0, groupId, null, createConv, myProfileId);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		} else {
			sendHandlerMsg(MessageUiMessage.CONV_APPLY, -1, null, null, null);
		}
		
	}

	private void processReceivedLeftMultiGroup(LeftMultiGroup lmg) {
		// The dismissal is recast as a multi-member leave so it produces the same event message
		// and notification.
		MemberMultiLeft mmlg = new MemberMultiLeft();
		mmlg.setGid(lmg.getGid());
		mmlg.setMyPid(lmg.getMyPid());
		mmlg.setProposer(lmg.getProposer());
		mmlg.setTime(lmg.getTime());
		List<String> tempPids = new ArrayList<String>();
		tempPids.addAll(lmg.getDismissmembersList());
		mmlg.setPidList(tempPids);
		//处理下面消息提示
		processReceivedMemberMultiLeft(mmlg);
		// If the owning profile was among those removed, the current profile leaves the group and
		// other profiles just drop the group row.
		if (tempPids.contains(lmg.getMyPid())) {
			//处理被踢
			if (lmg.getMyPid().equals(Util.getCurrentProfileId())) {//被踢
				Group group = GroupManager.getInstance().getGroupDao().getGroup(lmg.getMyPid(), lmg.getGid());
				if (group != null) {
					GroupManager.getInstance().leaveGroup(group);
				}
			} else {
				GroupManager.getInstance().getGroupDao().deleteGroup(lmg.getGid(), lmg.getMyPid());
			}
			GroupManager.getInstance().setIsServerGroupListChange(lmg.getMyPid(), true);
		}
	}
	
	private void handleSearchProfileByPidForMemberJoined(NIMReqResponse response) {
		FileLog.log(TAG, "handleSearchProfileByPidForMemberJoined");
		try {
			String code = response.getResult().getType();
			// Gid, pid, value and time come from values stored with the command; a missing time
			// fails the unboxing, which is caught like any other error.
			String groupId = (String) response.getTransmissionValue().get("gid");
			String memberId = (String) response.getTransmissionValue().get("pid");
			String meetingId = (String)response.getTransmissionValue().get("value");
			long meetingTime = (Long) response.getTransmissionValue().get("time");
			switch (code) {
			case "SearchProfile.Success":
				JSONObject jObject = new JSONObject(response.getResult().getValue());
				if (jObject.has("result")) {
					JSONArray list = jObject.getJSONArray("result");
					// Only the first search result is used to build the member profile.
					JSONObject jo = list.getJSONObject(0);
					GroupManager.getInstance().buildAndAddGroupMemberProfile(jo, groupId);
				}
				break;
			default:
				break;
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			// Counted down in finally, so a waiting processReceivedMemberMultiJoined is released
			// even when the response fails.
			latch.countDown();
		}
	}
	
	private void processReceivedJoinedMultiGroup(JoinedMultiGroup jmg) {
		FileLog.log(TAG, "processReceivedJoinedMultiGroup");
		
		if (jmg == null || TextUtils.isEmpty(jmg.getGid())) {//gid不能为空
			return;
		}
		
		String convId = jmg.getGid();
		String myProfileId = jmg.getMyPid();
		
		MessageOfEvent msgObj = MessageOfEvent.buildJoinedMultiGroupEventMsg(Freepp.context, jmg);
		Conversation conv = querySingleConv(convId, myProfileId);
		Group group = GroupManager.getInstance().getGroupDao().getGroup(myProfileId, convId);
		long rowId = 0L;
		// Same two paths as processReceivedJoinedGroup, using the multi-member event message.
		if (conv == null || group == null) {
			rowId = getMessageDao().addMsg(msgObj);
			// 表示本地群组不完整，需要到服务器同步数据
			if (rowId <= 0) {
				return;
			}
			if (HttpUtil.isInternetAvailable()) {
				GroupManager.getInstance().requestGetGroupInfo(myProfileId, convId, true);
			} else {
				Print.toast("No Network");
			}
			sendHandlerMsg(MessageUiMessage.CONV_JOINED_GROUP, 0, convId, msgObj != null ? msgObj.getMsgSerialNum() : null, msgObj, myProfileId);
		} else {
			rowId = getMessageDao().addMsg(msgObj);
			if (rowId <= 0) {
				return;
			}
			updateConvLastMsgInfo(convId, myProfileId, msgObj, rowId, msgObj != null ? msgObj.getMsgTime() : 0L);
			
			//处理消息提示和桌面标记
            if(notNeedSendNotifyConvId == null || !notNeedSendNotifyConvId.equals(convId + myProfileId)){
            	sendNotify(conv, msgObj);
            }
			
            //通知UI
			sendHandlerMsg(MessageUiMessage.CONV_JOINED_GROUP, 0, convId, msgObj != null ? msgObj.getMsgSerialNum() : null, msgObj, myProfileId);
			notifyUpdateAllUnreadMsgCount();
		}
		
		GroupManager.getInstance().setIsServerGroupListChange(myProfileId, true);
	}
	 
	/**
	 * false 表示执行成功，true 表示尚未完成，需要稍后重试
	 * @param flag 首次进入为true，重试时为false
	 */
	private boolean processReceivedJoinedMultiGroupPre(JoinedMultiGroup jmg, boolean flag) {
		
		// Returns true while group data or member names are still missing. Only the first call
		// (flag true) requests group info and starts MyRunable after 2 seconds; when offline the
		// missing-group case falls through to the name checks. When everything is present it
		// stores the event and posts CONV_GET_INFO for an existing conversation.
		if (jmg == null || TextUtils.isEmpty(jmg.getGid())) {//gid不能为空
			return false;
		}
		
		String convId = jmg.getGid();
		String myProfileId = jmg.getMyPid();
		
		Conversation conv = querySingleConv(convId, myProfileId);
		Group group = GroupManager.getInstance().getGroupDao().getGroup(myProfileId, convId);
		if(conv == null || group == null){
			if(HttpUtil.isInternetAvailable()){
				if(flag){
					GroupManager.getInstance().requestGetGroupInfo(myProfileId, convId, true);
					MyRunable myRunable = new MyRunable(jmg, 0);
					myHandler.postDelayed(myRunable, 2000L);
					FileLog.log(TAG, "processReceivedJoinedMultiGroupPre: requestGetGroupInfo...gid="+jmg.getGid());
				}
				return true;
			}
		}
		if (jmg.getInfo().getMemberPidList() != null) {
			//当有邀请人，查询邀请人名字
			String proposerPid = jmg.getProposer();
			if(!(TextUtils.isEmpty(proposerPid))){
				BaseProfile baseProfile =  NIMProfileManager.getInstance().getProfileDao().getBaseProfile(proposerPid);
				if(baseProfile == null){
					baseProfile = GroupManager.getInstance().getGroupMemberInfoDao().getSingleMemberProfile(proposerPid);
					Print.d(TAG, "查询群组里面的所有人的名字：  " + (baseProfile != null ? baseProfile.getName() : null));
				}
				// A missing profile or one without a name means the member info has not been fetched
				// yet, so this returns true and MyRunable polls again later.
				if(baseProfile == null || TextUtils.isEmpty(baseProfile.getName())){
					// The proposer's name is looked up in stored profiles, then in group member
					// info.
					return true;
				}
			}

			//查询群成员的名字
			for (String tempPid : jmg.getInfo().getMemberPidList()) {
				BaseProfile baseProfile =  NIMProfileManager.getInstance().getProfileDao().getBaseProfile(tempPid);
				if(baseProfile == null){
					baseProfile = GroupManager.getInstance().getGroupMemberInfoDao().getSingleMemberProfile(tempPid);
					Print.d(TAG, "查询群组里面的所有人的名字：  " + (baseProfile != null ? baseProfile.getName() : null));
				}
				if(baseProfile == null || TextUtils.isEmpty(baseProfile.getName())){
					// Every listed member needs a stored name too, with the same two lookups.
					return true;
				}
			}

		}
		
		FileLog.log(TAG, "processReceivedJoinedMultiGroupPre: ------done. gid="+jmg.getGid());
		processReceivedJoinedMultiGroup(jmg);

		if (conv != null) {
			sendHandlerMsg(MessageUiMessage.CONV_GET_INFO, 0, conv.getConvId(), null, conv, conv.getMyProfileId());
		}
		
		return false;
	}
	
	private String data(long time) {
		// Formats a millisecond time as "yyyy-MM-dd HH:mm" using the default locale and time zone.
		Date date=new Date(time);
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm");
		String data = sdf.format(date);
		return data;
	  }

	private void sendHandlerMsg(int msgType, int arg1, String convId) {
		// The path is sent both as the message object and under key.message.path.
		Message msg = Message.obtain();
		msg.what = msgType;
		msg.arg1 = arg1;
		msg.obj = convId;
		Bundle data = new Bundle();
		data.putString("key.message.path", convId);
		msg.setData(data);
		
		UiEventCenter.post("NIM_MESSAGE_TOPIC", msg);
	}

	public void doSendFailMsgForDeamonHalt() {
		// Moves every waiting message to failedMsgs with sender status 5, posts a state change for
		// each updated row, and then empties the waiting map.
		if (waitingAckMsgs == null || waitingAckMsgs.size() == 0) {
			return;
		}
		for (Map.Entry<Integer, BaseMessage> entry : waitingAckMsgs.entrySet()) {
			BaseMessage msgObj = entry.getValue();
			int tag = entry.getKey().intValue();
			if (msgObj == null) {
				break;
			}
			failedMsgs.put(tag, msgObj);
			msgObj.setSenderStatus(5);
			long rowId = getMessageDao().updateMsg(msgObj);
			if (rowId > 0) {
				sendHandlerMsg(MessageUiMessage.MSG_STATE_CHANGE, 0, msgObj.getConvId(), String.valueOf(tag), msgObj, msgObj.getMyProfileId());
			}
		}
		waitingAckMsgs.clear();
	}

	public void reSendMsgForDeamonHalt() {
		FileLog.log(TAG, "DaemonService\u91cd\u542f\u540e\uff0c\u9700\u91cd\u65b0\u53d1\u9001");
		// The waiting map is snapshotted and cleared at once, so acks arriving during the delay
		// find nothing.
		final Map<Integer, BaseMessage> msgs = new HashMap<Integer, BaseMessage>();
		msgs.putAll(waitingAckMsgs);
		waitingAckMsgs.clear();
		// After 10 seconds on a Timer thread, each message's stored row is deleted and the message
		// sent again through sendMms, which gives it a new tag and row.
		TimerTask resendTask = new TimerTask() {
			@Override
			public void run() {
				if (msgs != null && msgs.size() > 0) {
					for (Map.Entry<Integer, BaseMessage> entry : msgs.entrySet()) {
						BaseMessage msgObj = entry.getValue();
						int tag = entry.getKey();
						if (msgObj == null) {
							return;
						}
						getMessageDao().deleteSingleMsg(msgObj.getMsgSerialNum(), msgObj.getMyProfileId());
						FileLog.log(TAG, "DaemonService\u91cd\u542f\u540e\uff0c\u9700\u91cd\u65b0\u53d1\u9001\uff0ctag = "
								+ tag + ", content = " + msgObj.getContent());
						sendMms(msgObj, msgObj.getVia());
					}
				}
			}
		};
		// 延迟10秒后重新发送
		new Timer().schedule(resendTask, 10000L);
	}

	public static void NotificationHangUp(final String groupID) {
		// The hangup command is queued from an executor thread for the current profile.
		ExecutorUtil.getLocalExecutor().execute(new Runnable() {
			@Override
			public void run() {
				HangUpConferenceState command = new HangUpConferenceState(Util.getCurrentProfileId(), groupID);
				CommandManager.getInstance().pushCommand(command);
			}
		});
	}

	public void withdrawMms(String profileId, String msgId) {
		// The command is recorded for the callback, and its tag is linked to the message so
		// handleDeleteMsgResponse knows which message to mark.
		Command command = new DeleteMsg(profileId, msgId);
		CommandManager.getInstance().pushCommand(command);
		mRequestCommandMap.put(command.getTag(), command);
		waitingWithdrawMsgs.put(command.getTag(), msgId);
	}

	private void handleDeleteMsgResponse(NIMReqResponse response) {
		try {
			String code = response.getResult().getType();
			int tag = response.getTag();
			// The pending entry is removed for any result. On success the current profile's copy
			// is marked withdrawn and the conversation's last message recomputed; any other result
			// posts a reconnect-topic failure event.
			String msgId = waitingWithdrawMsgs.get(tag);
			waitingWithdrawMsgs.remove(tag);
			switch (code) {
			case "DeleteMsg.Success": {
				BaseMessage msgObj = querySingleMsg(msgId, Util.getCurrentProfileId());
				if (msgObj != null) {
					msgObj.setWithdrawStatus(1);
					if (getMessageDao().updateMsgWithdrawBySerialNum(msgObj, msgId) > 0) {
						sendHandlerMsg(MessageUiMessage.MSG_STATE_CHANGE_WITHDRAW, 0, msgObj.getConvId(), msgId, msgObj, msgObj.getMyProfileId());
						updateConvLastMsgInfo(msgObj.getConvId(), Util.getCurrentProfileId());
					}
					FileLog.log(TAG, "\u6d88\u606f\u88ab\u64a4\u56demid=" + msgId);
				} else {
					FileLog.log(TAG, "\u9700\u8981\u88ab\u64a4\u56de\u7684\u6d88\u606f,\u4e4b\u524d\u5df2\u7ecf\u662f\u64a4\u56de\u72b6\u6001\uff0c\u5ffd\u7565\u6b64\u64cd\u4f5c\uff0cmid="
							+ msgId);
				}
				break;
			}
			default:
				sendHandlerMsg(MessageUiMessage.MSG_STATE_CHANGE_WITHDRAW_FAIL, 0);
				break;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public void processReceivedDelete(Delete delete) {
		processReceivedDelete(delete.getMid());
	}

	public boolean processReceivedDelete(String msgId) {
		// Returns true when the message is stored for the current profile, even if it was already
		// withdrawn; unlike handleDeleteMsgResponse it does not recompute the conversation's last
		// message.
		if (!TextUtils.isEmpty(msgId)) {
			BaseMessage msgObj = querySingleMsg(msgId, Util.getCurrentProfileId());
			if (msgObj != null) {
				if (msgObj.getWithdrawStatus() == 1) {
					FileLog.log(TAG, "\u9700\u8981\u88ab\u64a4\u56de\u7684\u6d88\u606f,\u4e4b\u524d\u5df2\u7ecf\u662f\u64a4\u56de\u72b6\u6001\uff0c\u5ffd\u7565\u6b64\u64cd\u4f5c\uff0cmid="
							+ msgId);
				} else {
					msgObj.setWithdrawStatus(1);
					if (getMessageDao().updateMsgWithdrawBySerialNum(msgObj, msgId) > 0) {
						sendHandlerMsg(MessageUiMessage.MSG_STATE_CHANGE_WITHDRAW, 0, msgObj.getConvId(), msgId, msgObj, msgObj.getMyProfileId());
					}
					FileLog.log(TAG, "\u6d88\u606f\u88ab\u64a4\u56demid=" + msgId);
				}
				return true;
			}
			FileLog.log(TAG, "\u9700\u8981\u88ab\u64a4\u56de\u7684\u6d88\u606f\u6ca1\u6709\u5728\u672c\u5730\u5b58\u50a8\uff0cmid="
					+ msgId);
		}
		return false;
	}

	@Override
	public boolean handleMessage(Message msg) {
		// Returns false for every event, including unhandled ones.
		switch (msg.what) {
		case SystemNotificationMessage.USER_LOGOUT:
		case NIMProfileUiMessage.MSG_CHANGE_PROFILE_WHAT:
			cleanData();
			break;
		case GroupUiMessage.MSG_CREATE_GROUP_WHAT:
			handleCreateGroupMessage(msg);
			break;
		case GroupUiMessage.MSG_INVITE_WHAT:
			handleInviteMessage(msg);
			break;
		case GroupUiMessage.MSG_GET_GROUP_MEMBER_WHAT:
			handleGetGroupMemberMessage(msg);
			break;
		case FilePushMessage.MSG_DOWNLOAD_FILE_WHAT:
			handleDownloadFileMessage(msg);
			break;
		case GroupUiMessage.MSG_SEARCH_PROFILE_FOR_MEMBER_JOINED_WHAT:
			handleSearchForMemberJoined(msg);
			break;
		default:
			break;
		}
		return false;
	}

	private void handleDownloadFileMessage(Message msg) {
		// The id extra must be an integer string, since it is parsed back to the download tag.
		Bundle data = msg.getData();
		String code = data.getString("key.request.code");
		String path = data.getString("key.path");
		String fileId = data.getString("key.url");
		String identity = data.getString("key.id");
		String fileType = data.getString("key.file.type");
		Print.d(TAG, "code = " + code);
		if ("DownloadFile.Success".equals(code)) {
			String msgInfo = "localPath=" + path + ", url=" + fileId + ", identity=" + identity;
			Print.d(TAG, "DOWNLOAD_FILE_SUCCESS, " + msgInfo);
			BaseMessage msgObj = downloadFileMsgs.get(Integer.valueOf(identity));
			// A tag with no message is the broadcast voice download started by
			// retrieveMassVoiceThumbnail, so only the tag is cleaned up and a play event with the
			// path is posted.
			if (msgObj == null) {
				downloadFileMsgs.remove(Integer.valueOf(identity));
				FileManager.getInstance().removeMsgDownloadTag(Integer.valueOf(identity));
				sendHandlerMsg(MessageUiMessage.MSG_PLAY_PLAYING_AUDIO, 0, path);
				return;
			}
			boolean isAudioFile = false;
			// Audio and any-file downloads always set the file fields; image and video set file or
			// thumbnail fields depending on the file type extra.
			if (msgObj instanceof MessageOfAudio) {
				msgObj.setFileDownloadStatus(2);
				msgObj.setFileLocal(path);
				isAudioFile = true;
			} else if (msgObj instanceof MessageOfImage) {
				if ("file".equals(fileType)) {
					msgObj.setFileDownloadStatus(2);
					msgObj.setFileLocal(path);
				} else if ("thumbnail".equals(fileType)) {
					msgObj.setThumbnailDownloadStatus(2);
					msgObj.setThumbLocal(path);
				}
			} else if (msgObj instanceof MessageOfAnyFile) {
				msgObj.setFileDownloadStatus(2);
				msgObj.setFileLocal(path);
			} else if (msgObj instanceof MessageOfVideo) {
				if ("file".equals(fileType)) {
					msgObj.setFileDownloadStatus(2);
					msgObj.setFileLocal(path);
				} else if ("thumbnail".equals(fileType)) {
					msgObj.setThumbnailDownloadStatus(2);
					msgObj.setThumbLocal(path);
				}
			}
			getMessageDao().updateMsg(msgObj);
			downloadFileMsgs.remove(Integer.valueOf(identity));
			FileManager.getInstance().removeMsgDownloadTag(Integer.valueOf(identity));
			// After the row is saved and the tag removed, audio starts playback and the other
			// types post their download-finished event.
			if (isAudioFile) {
				playMsgVoice(msgObj.getConvId(), msgObj.getMsgSerialNum(), msgObj.getMyProfileId());
			} else if (msgObj instanceof MessageOfImage) {
				showMsgImage(msgObj.getConvId(), msgObj.getMsgSerialNum(), msgObj.getMyProfileId());
			} else if(msgObj instanceof MessageOfAnyFile) {
				showMsgAnyFile(msgObj.getConvId(), msgObj.getMsgSerialNum(), msgObj.getMyProfileId());
			} else if (msgObj instanceof MessageOfVideo) {
				showMsgVideo(msgObj.getConvId(), msgObj.getMsgSerialNum(), msgObj.getMyProfileId());
			}
		} else {
			BaseMessage msgObj = downloadFileMsgs.get(Integer.valueOf(identity));
			// On failure only images get download status 3 on the file or thumbnail and a finish
			// event; every failure updates the row, drops the tag and shows a toast.
			if (msgObj instanceof MessageOfImage) {
				if(!(fileType == null) && !fileType.equals("")){
					if (fileType.equals("file")) {
						msgObj.setFileDownloadStatus(3);
					} else if (fileType.equals("thumbnail")) {
						msgObj.setThumbnailDownloadStatus(3);
					}
					sendHandlerMsg(MessageUiMessage.MSG_DOWNLOAD_IMAGE_FINISH, 0, msgObj.getConvId(),
							msgObj.getMsgSerialNum(), msgObj.getMyProfileId());
				}
			}
			getMessageDao().updateMsg(msgObj);
			downloadFileMsgs.remove(Integer.valueOf(identity));
			FileManager.getInstance().removeMsgDownloadTag(Integer.valueOf(identity));
			Print.toast(Freepp.context.getString(R.string.STRID_050_065));
		}
	}

	private void handleCreateGroupMessage(Message msg) {
		// Sends only the first invitation; handleInviteMessage(Message) sends the rest one at a
		// time. With no invitees CONV_APPLY succeeds at once; offline only a toast is shown.
		String code = msg.getData().getString("key.request.code");
		if (code != null && code.equals("CreateGroup.Success")) {
			currentRequestGid = msg.getData().getString("key.group.id");
			currentIndexOfRequestProfileId = 0;
			if (this.currentRequestProfileIds.size() > 0) {
				if (HttpUtil.isInternetAvailable()) {
					GroupManager.getInstance().requestInvite(currentRequestGid, this.currentRequestProfileIds.get(0));
				} else {
					Print.toast("No Network");
				}
			} else {
				sendHandlerMsg(MessageUiMessage.CONV_APPLY, 0, null, null, null);
			}
		} else {
			sendHandlerMsg(MessageUiMessage.CONV_APPLY, -1, null, null, null);
		}
	}
	
	public void handleCreateGroupResponse(String code, String gid) {
		// Creates the conversation through processCreateConv before inviting, and only when
		// invitees exist and the device is online.
		if (code != null && code.equals("CreateGroup.Success")) {
			currentIndexOfRequestProfileId = 0;
			if (this.currentRequestProfileIds.size() > 0) {
				if (HttpUtil.isInternetAvailable()) {
					processCreateConv(gid);
					GroupManager.getInstance().requestInvite(gid, this.currentRequestProfileIds.get(0));
				} else {
					Print.toast("No Network");
				}
			} else {
				sendHandlerMsg(MessageUiMessage.CONV_APPLY, 0, null, null, null);
			}
		} else {
			sendHandlerMsg(MessageUiMessage.CONV_APPLY, -1, null, null, null);
		}
	}

	private void handleGetGroupMemberMessage(Message msg) {
		// On failure, messages stored for a group that never got a conversation are deleted, and
		// CONV_GET_INFO is posted with arg1 -100.
		Bundle data = msg.getData();
		String code = data.getString("key.request.code");
		String groupId = data.getString("key.group.id");
		String profileId = data.getString("key.profile.id");
		if ("GetGroupMember.Success".equals(code)) {
			handleGetGroupInfo(msg);
		} else {
			Conversation conv = MessageManager.getInstance().getConversationDao().querySingleConv(groupId, profileId);
			if (conv == null) {
				MessageManager.getInstance().getMessageDao().deleteMsgsByConvId(groupId, profileId);
			}
			sendHandlerMsg(MessageUiMessage.CONV_GET_INFO,
					-100, null, groupId, null,  profileId);
			notifyUpdateAllUnreadMsgCount();
		}
	}
	
	public void handleGetGroupMemberResponse(String code, String groupId, String profileId) {
		if ("GetGroupMember.Success".equals(code)) {
			handleGetGroupInfo(groupId, profileId);
		} else {
			Conversation conv = getConversationDao().querySingleConv(groupId, profileId);
			if (conv == null) {
				getMessageDao().deleteMsgsByConvId(groupId, profileId);
			}
			sendHandlerMsg(MessageUiMessage.CONV_GET_INFO,
					-100, null, groupId, null,  profileId);
			notifyUpdateAllUnreadMsgCount();
		}
	}

	private void handleInviteMessage(Message msg) {
		String code = msg.getData().getString("key.request.code");
		if ("Invite.Success".equals(code)) {
			// A successful invite advances the index; a failed one removes that invitee, so the
			// same index now names the next one. For example ids [a, b, c] at index 0 with a
			// failing become [b, c] and b is invited next.
			currentIndexOfRequestProfileId++;
		} else {
			currentRequestProfileIds.remove(currentIndexOfRequestProfileId);
		}

		handleInviteMessage(currentRequestGid);
	}

	public void handleInviteResponse(String code, String groupId) {
		// Same index rule as handleInviteMessage(Message) but for the group id passed in.
		if ("Invite.Success".equals(code)) {
			currentIndexOfRequestProfileId++;
		} else {
			currentRequestProfileIds.remove(currentIndexOfRequestProfileId);
		}

		handleInviteMessage(groupId);
	}

	private void handleInviteMessage(String groupId) {
		// Stops once the index reaches the list size, which ends the invitation chain.
		if (currentRequestProfileIds.size() <= currentIndexOfRequestProfileId) {
			return;
		}

		if (HttpUtil.isInternetAvailable()) {
			GroupManager.getInstance().requestInvite(groupId, currentRequestProfileIds.get(currentIndexOfRequestProfileId));
		} else {
			Print.toast("No Network");
		}
	}

	private void processCreateConv(String gid) {
		// Expects the group to be in GroupManager's current map; the conversation is made for the
		// current profile and CONV_APPLY reports the insert result.
		Group group = GroupManager.getInstance().getCurrentGroups().get(gid);
		AvatarManager.getInstance().createGroupIconAsync(Freepp.context, group.getGroupId());
		List<String> convUserPids = GroupManager.getInstance().getGroupMemberPidsByGid(gid);
		convUserPids.remove(group.getMyPid());
		Conversation conv = new Conversation();
		conv.setConvId(group.getGroupId());
		conv.setMyProfileId(Util.getCurrentProfileId());
		conv.setConvName(group.getGroupName());
		conv.setConvType(2);
		conv.setCreateTime(System.currentTimeMillis() / 1000L);
		conv.setIsRemind(1);
		conv.setConvUserPids(convUserPids);
		
		long rowId = addGroupConv(conv, conv.getMyProfileId());
		if (rowId <= 0L) {
			sendHandlerMsg(MessageUiMessage.CONV_APPLY, MessageUiMessage.DB_RESULT_FAILED, conv.getConvId(), null, conv, conv.getMyProfileId());
			return;
		}
		
		sendHandlerMsg(MessageUiMessage.CONV_APPLY, MessageUiMessage.DB_RESULT_SUCCESS, conv.getConvId(), null, conv, conv.getMyProfileId());
	}

	private void handleGetGroupInfo(Message msg) {
		// Builds and stores a type 2 conversation for the group. A stored last message moves it
		// forward and, unless the conversation is suppressed, notifies for event types 16, 17 and
		// 29 and otherwise only for incoming unread messages.
		Print.d(TAG, "handleGetGroupInfo");
		String groupId = msg.getData().getString("key.group.id");
		String myProfileId = msg.getData().getString("key.profile.id");

		List<String> convUserPids = new ArrayList<String>();
		convUserPids.addAll(GroupManager.getInstance().getGroupMemberPidsByGid(groupId));
		convUserPids.remove(myProfileId);
		Group group = GroupManager.getInstance().getGroupDao().getGroup(myProfileId, groupId);
		
		Conversation conv = new Conversation();
		conv.setConvId(group != null ? group.getGroupId() : "");
		conv.setMyProfileId(myProfileId);
		conv.setConvName((group != null ? group.getGroupName(): ""));
		conv.setConvType(2);
		conv.setCreateTime(System.currentTimeMillis() / 1000L);
		conv.setIsRemind(1);
		conv.setConvUserPids(convUserPids);
		
		long rowId = addGroupConv(conv, conv.getMyProfileId());
		if (rowId <= 0L) {
			sendHandlerMsg(MessageUiMessage.CONV_GET_INFO, MessageUiMessage.DB_RESULT_FAILED, conv.getConvId(), null, conv, conv.getMyProfileId());
			return;
		}
		BaseMessage msgObj = getMessageDao().queryLastMsg(conv.getConvId(), myProfileId);
		if (msgObj != null) {
			updateConvLastMsgInfo(msgObj.getConvId(), myProfileId, msgObj, msgObj.getId(), msgObj.getMsgTime());
			
			if(notNeedSendNotifyConvId == null || !notNeedSendNotifyConvId.equals(conv.getConvId() + myProfileId)){
				if (msgObj.getType() == 16 || msgObj.getType() == 17
						|| msgObj.getType() == 29) {
					sendNotify(conv, msgObj);
				} else {
					if (msgObj.getDirection() == 2 && msgObj.getReadStatus() == 0) {
						sendNotify(conv, msgObj);
					}
				}
			}
    	}
		notifyUpdateAllUnreadMsgCount();
		sendHandlerMsg(MessageUiMessage.CONV_GET_INFO, MessageUiMessage.DB_RESULT_SUCCESS, conv.getConvId(), null, conv, conv.getMyProfileId());
	}
	
	/**
	 * Same as the Message variant, but it also clears the pending group marker and returns the
	 * conversation, or null when the insert fails.
	 */
	private Conversation handleGetGroupInfo(String groupId, String myProfileId) {
		Print.d(TAG, "handleGetGroupInfo");
		List<String> convUserPids = new ArrayList<String>();
		convUserPids.addAll(GroupManager.getInstance().getGroupMemberPidsByGid(groupId));
		convUserPids.remove(myProfileId);
		Group group = GroupManager.getInstance().getGroupDao().getGroup(myProfileId, groupId);
		
		Conversation conv = new Conversation();
		conv.setConvId(group != null ? group.getGroupId() : "");
		conv.setMyProfileId(myProfileId);
		conv.setConvName((group != null ? group.getGroupName(): ""));
		conv.setConvType(2);
		conv.setCreateTime(System.currentTimeMillis() / 1000L);
		conv.setIsRemind(1);
		conv.setConvUserPids(convUserPids);
		
		long rowId = addGroupConv(conv, conv.getMyProfileId());
		if (rowId <= 0L) {
			sendHandlerMsg(MessageUiMessage.CONV_GET_INFO, MessageUiMessage.DB_RESULT_FAILED, conv.getConvId(), null, conv, conv.getMyProfileId());
			return null;
		}
		if(mPendingConvInfos.get(conv.getConvId())!=null){
			mPendingConvInfos.remove(conv.getConvId());
		}

		BaseMessage msgObj = getMessageDao().queryLastMsg(conv.getConvId(), myProfileId);
		if (msgObj != null) {
			updateConvLastMsgInfo(msgObj.getConvId(), myProfileId, msgObj, msgObj.getId(), msgObj.getMsgTime());
			
			if(notNeedSendNotifyConvId == null || !notNeedSendNotifyConvId.equals(conv.getConvId() + myProfileId)){
				if (msgObj.getType() == 16 || msgObj.getType() == 17
						|| msgObj.getType() == 29) {
					sendNotify(conv, msgObj);
				} else {
					if (msgObj.getDirection() == 2 && msgObj.getReadStatus() == 0) {
						sendNotify(conv, msgObj);
					}
				}
			}
    	}
		notifyUpdateAllUnreadMsgCount();
		FileLog.log(TAG, "创建群组成功："+"ConvName="+conv.getConvName()+"ConvId="+conv.getConvId());
		sendHandlerMsg(MessageUiMessage.CONV_GET_INFO, MessageUiMessage.DB_RESULT_SUCCESS, conv.getConvId(), null, conv, conv.getMyProfileId());
		return conv;
	}

	private void handleSearchForMemberJoined(Message msg) {
		Print.d(TAG, "handleSearchForMemberJoined");
		String groupId = msg.getData().getString("key.group.id");
		String myProfileId = msg.getData().getString("key.profile.id");
		String memberId = msg.getData().getString("key.member.id");
		String proposerId = msg.getData().getString("key.proposer.id");
		
		// The join event gets time 0 and no member id is passed to the UI, unlike
		// handleSearchForMemberJoinedResponse.
		MessageOfEvent msgObj = MessageOfEvent.buildMemberJoinedEventMsg(Freepp.context, groupId, proposerId, memberId, 0L, myProfileId);
		long rowId = getMessageDao().addMsg(msgObj);

		Conversation conv = querySingleConv(groupId, myProfileId);
		if (conv != null) {
			if (rowId > 0) {
				updateConvLastMsgInfo(conv.getConvId(), conv.getMyProfileId(), msgObj, rowId, msgObj != null ? msgObj.getMsgTime() : 0L);
				
				//处理消息提示和桌面标记
	            if(notNeedSendNotifyConvId == null || !notNeedSendNotifyConvId.equals(conv.getConvId() + myProfileId)){
					sendNotify(conv, msgObj);
				}
	            
	            //通知UI
	            sendHandlerMsg(MessageUiMessage.CONV_MEMBER_JOINED, 0, conv.getConvId(), null, msgObj, conv.getMyProfileId());
				notifyUpdateAllUnreadMsgCount();
			}
		}
	}
	
	public void handleSearchForMemberJoinedResponse(String groupId, String myProfileId, String memberId, String proposerId, long joinTimeStamp) {
		Print.d(TAG, "handleSearchForMemberJoined");
		
		// Uses the join time from the original event and passes the member id to the UI.
		MessageOfEvent msgObj = MessageOfEvent.buildMemberJoinedEventMsg(Freepp.context, groupId, proposerId, memberId, joinTimeStamp, myProfileId);
		long rowId = getMessageDao().addMsg(msgObj);

		Conversation conv = querySingleConv(groupId, myProfileId);
		if (conv != null) {
			if (rowId > 0) {
				updateConvLastMsgInfo(conv.getConvId(), conv.getMyProfileId(), msgObj, rowId, msgObj != null ? msgObj.getMsgTime() : 0L);
				if(notNeedSendNotifyConvId == null || !notNeedSendNotifyConvId.equals(conv.getConvId() + myProfileId)){
					sendNotify(conv, msgObj);
				}
				
				sendHandlerMsg(MessageUiMessage.CONV_MEMBER_JOINED, 0, conv.getConvId(), null, msgObj, conv.getMyProfileId(), memberId);
				notifyUpdateAllUnreadMsgCount();
			}
		}
	}

	private void cleanData() {
		// Setting the cache to null makes the next getCurrentConversations reload from the
		// database.
		if (conversations != null) {
			conversations.clear();
			conversations = null;
		}
	}
	
	/**
	 * Retries processReceivedJoinedMultiGroupPre without re-requesting group info: the first run
	 * comes 2 seconds after the request, then every 100 ms until the call returns false or count
	 * reaches 300, about 30 seconds of retries.
	 */
	class MyRunable implements Runnable{
		private int count;
		private JoinedMultiGroup joinedMultiGroup;
		
		public MyRunable() {
		}
		
		public MyRunable(JoinedMultiGroup joinedMultiGroup, int count) {
			this.joinedMultiGroup = joinedMultiGroup;
			this.count = count;
		}

		@Override
		public void run() {
			count++;
			boolean resFlag = processReceivedJoinedMultiGroupPre(joinedMultiGroup, false);
			if (!resFlag||count>=300) {
				// Stops by removing any pending post of this runnable instead of reposting.
				myHandler.removeCallbacks(this);
			} else {
				myHandler.postDelayed(this, 100L);
			}
		}
	}
	
	public void cancelCommand(BaseMessage message) {
		int tag = -1;
		Print.d(TAG, "[Cancel Command]msgid = " + message.getMsgSerialNum());
		try {
			// A numeric serial number is the command tag of a pending upload; otherwise the tag
			// comes from the download registry. The message row is saved before the HTTP operation
			// and resampler are cancelled.
			tag = Integer.valueOf(message.getMsgSerialNum());
			FileManager.getInstance().setCancel(tag);
		} catch (NumberFormatException e) {
			tag = FileManager.getInstance().getMsgTag(message.getMsgSerialNum());
		}
		Print.d(TAG, "cancelCommand fileMsgTag : " + tag + " msgId : " + message.getMsgSerialNum());
		getMessageDao().updateMsg(message);
		Freepp.httpKit.cancelOperation(tag);
		FileManager.getInstance().stopResampler(String.valueOf(tag));
	}
	
	public List<BaseMessage> getAllImageMessage(String convId) {
		// Uses the current profile.
		return getMessageDao().queryAllImageMsg(convId, Util.getCurrentProfileId());
	}
	
	public void setProgressHandler(Handler handler) {
		this.handler = handler;
	}

	public long saveDraft(Draft draft) {
		// Returns -1 when the conversation does not exist. An existing draft is deleted first, so
		// saving empty text clears the draft and returns 0.
		if (!isExistConv(draft.convId, draft.profileId)) {
			return -1L;
		}
		if (getDraftDao().queryMmsDraft(draft.convId, draft.profileId) != null) {
			getDraftDao().deleMmsDraft(draft.convId);
		}
		if (!TextUtils.isEmpty(draft.text)) {
			long rowId = getDraftDao().addMmsDraft(draft);
			return rowId;
		} else {
			return 0L;
		}
	}

	public Draft loadDraft(String convId, String user) {
		return getDraftDao().queryMmsDraft(convId, user);
	}
	
	/**
	 * Builds a quoted, comma-separated id list for the DAO query; for example ids x and o'k give
	 * "'x','o''k'", and a null id appends the text null as "'null'".
	 */
	public Map<String, Draft> getDraftMsg(List<String> listConvIds) {
		Map<String, Draft> listDrafts = new HashMap<>();
		if (listConvIds != null && listConvIds.size() > 0) {
			List<String> convids = new ArrayList<>();
			convids.addAll(listConvIds);
			StringBuffer sb = new StringBuffer();
			for (String convId : convids) {
				sb.append("'");
				// 转义单引号，避免拼接SQL时被注入
				sb.append(convId == null ? null : convId.replace("'", "''"));
				sb.append("',");
			}
			// Drops the trailing comma.
			String orderConvIds = sb.substring(0, sb.length() - 1);
			listDrafts = getDraftDao().getDrafts(orderConvIds);
		}
		return listDrafts;
	}

	public synchronized void checkAllSendingMsg() {
		// Marks every message still stored as sending with sender status 5.
		Print.d(TAG, "[checkAllSendingMsg]");
		List<BaseMessage> listSendingMessages = getMessageDao().queryAllSendingMsg();
		Print.d(TAG, "[checkAllSendingMsg]" + listSendingMessages.size());
		if(listSendingMessages == null || listSendingMessages.size() == 0){
			return;
		}
		for (BaseMessage msgObj : listSendingMessages) {
			msgObj.setSenderStatus(5);
			getMessageDao().updateMsg(msgObj);
		}
	}
	
	private void generateMsgFromHistory(History history) {
		Print.d(TAG,"isCaller : " + history.isCaller() +
				" startTime : " + history.getStartTime() + 
				" duration : " + history.getDuration() + 
				" callId : " + history.getCallId() + 
				" hangup reason : " + history.getHangupReason() +
				" Profile id : " + history.getProfileId() +
				" Peer : " + history.getPeer() +
				" Src : " + history.getSrc() +
				" Dst : " + history.getDst());
		
		// Call history from the server is stored as a call-log message with the history flag set.
		saveCallLog(history.isCaller(), 
				history.getSrc(), 
				history.getDst(), 
				String.valueOf(history.getStartTime()), 
				history.getDuration(), 
				history.getCallId(),
				history.getHangupReason(),
				true);
	}
	
	public void saveCallLog(boolean isCaller,
			String pid, 
			String peer, 
			String startTime, 
			String duration, 
			String callId,
			int hangupreason,
			boolean isHistoryMsg) {
		FileLog.log(TAG
				,"isCaller : " + isCaller
				+ " startTime : " + startTime 
				+ " duration : " + duration 
				+ " callId : " + callId 
				+ "hangup reason : " + hangupreason 
				+ " utc time : " + DateUtil.covertTimestamp(startTime).getTime());
		// No-answer calls are not logged and do not update the last history time.
		if (hangupreason == HANGUP_NO_ANSWER) {//No answer don't save call log;
			return;
		}
		
		// The last history time is saved before the owner is resolved.
		Freepp.getConfig().put("key.last.history.time", DateUtil.covertTimestamp(startTime).getTime());

		String profileId;
		// The caller owns the entry under its pid as given; otherwise "+" suffixes are stripped
		// from both ids and the peer owns it, for example "p1+d2" becomes "p1".
		if (isCaller) {
			profileId = pid;
		} else {
			if(pid.contains("+")){
				pid = getPid(pid);
			}
			if(peer.contains("+")){
				peer = getPid(peer);
			}
			profileId = peer;
		}
		
		Msg msg = generateHistoryMsg(pid, peer, profileId);
		msg.setSendOrReceive(isCaller);
		msg.setTime(startTime);
		msg.getBody().setDuration(duration);
		msg.getInfo().setMid(callId);
		msg.setHangupReason(hangupreason);
		msg.getBody().setType("CallLog");
		FileLog.log(TAG, "src : " + msg.getInfo().getSrc() + " dst : " + msg.getInfo().getDst());
		// Stored as a single message without a notification.
		processMSGandNotifyForSingle(msg, false, isHistoryMsg);
	}

	private Msg generateHistoryMsg(String src, String dst, String profileId) {
		// Builds a bare message whose pid and owner are the resolved profile; saveCallLog fills in
		// the rest.
		Msg msg = new Msg();
		msg.getInfo().setSrc(src);
		msg.getInfo().setDst(dst);
		msg.setPid(profileId);
		msg.setMyProfileId(profileId);
		return msg;
	}
	private String getPid(String allPid){
		// Returns the text before the first "+", or the whole string when there is none.
		return allPid.split("\\+")[0];
	}
}
