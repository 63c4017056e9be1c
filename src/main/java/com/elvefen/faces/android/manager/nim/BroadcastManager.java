/*
 * Stores pushed broadcast messages locally and keeps each local profile's conversation pointing at
 * its newest message. Batches come in through processMsgs. Only "PublishToUser" events under owner
 * "USR" are handled: the broadcaster is saved, then each message goes through addBroadcastMsg. For
 * each message, a missing conversation is created first, the message is inserted, and a positive
 * row id leads to a last-message update, a UI handler message and a "message" change signal.
 * getBroadcastMsgs instead queues a seven-day fetch command on CommandManager.
 */
package com.elvefen.faces.android.manager.nim;

import android.text.TextUtils;

import com.elvefen.faces.android.db.nimdao.BroadcastDao;
import com.elvefen.faces.android.db.nimdao.BroadcasterDao;
import com.elvefen.faces.android.entity.nim.BaseMessage;
import com.elvefen.faces.android.entity.nim.Broadcast;
import com.elvefen.faces.android.entity.nim.Broadcaster;
import com.elvefen.faces.android.entity.nim.Conversation;
import com.elvefen.faces.android.entity.nim.MyProfile;
import com.elvefen.faces.android.http.ProcessMessageListener;
import com.elvefen.faces.android.http.command.RequestGetBroadcastMsgs;
import com.elvefen.faces.android.manager.message.nim.MessageUiMessage;
import com.elvefen.faces.android.push.message.PushMessage;
import com.elvefen.faces.android.push.message.UserBroadcast;
import com.elvefen.faces.android.system.Freepp;
import com.elvefen.faces.android.utility.FileLog;
import com.elvefen.faces.android.utility.Print;

import java.util.HashMap;
import java.util.List;

public class BroadcastManager implements ProcessMessageListener {

	private static final String TAG = "BroadcastManager";

	private static BroadcastManager instance = null;

	private BroadcasterDao broadcasterDao = null;

	private BroadcastDao broadcastDao = null;

	/**
	 * Builds the shared instance on the first call and returns that same one afterwards.
	 */
	public static BroadcastManager getInstance() {
		if (instance == null) {
			instance = new BroadcastManager();
		}
		return instance;
	}

	private BroadcastManager() {

	}

	/**
	 * Each DAO is built on its first request and reused after that.
	 */
	public BroadcasterDao getBroadcasterDao() {
		if (broadcasterDao == null) {
			broadcasterDao = new BroadcasterDao();
		}
		return broadcasterDao;
	}

	public BroadcastDao getBroadcastDao() {
		if (broadcastDao == null) {
			broadcastDao = new BroadcastDao();
		}
		return broadcastDao;
	}

	public void getBroadcastMsgs() {
		// The window ends 60*60*1000*24*7 = 604,800,000 ms before this time; that product stays
		// below Integer.MAX_VALUE, so the int arithmetic is exact before it widens to long.
		long maxTime = System.currentTimeMillis();
		// 7 days
		long minTime = maxTime - 60 * 60 * 1000 * 24 * 7;
		// The request is only queued here; CommandManager's worker thread runs it later, in
		// priority order.
		RequestGetBroadcastMsgs command = new RequestGetBroadcastMsgs(50, maxTime, minTime);
		CommandManager.getInstance().pushCommand(command);
	}

	public void addBroadcaster(Broadcaster broadcaster) {
		getBroadcasterDao().addBroadcaster(broadcaster);
	}

	/**
	 * Messages that are null or have an empty conversation id are logged and dropped. The
	 * conversation is ensured before the insert so that checkAndUpdateConversation can query it
	 * afterwards.
	 */
	public void addBroadcastMsg(BaseMessage msg) {
		if (msg == null) {
			FileLog.log(TAG, "addBroadcastMsg has null msg");
			return;
		}
		if (TextUtils.isEmpty(msg.getConvId())) {
			FileLog.log(TAG, "addBroadcastMsg has null convId");
			return;
		}
		checkAndAddConversation(msg.getConvId(), msg.getMyProfileId(), msg.getAnotherProfileId());
		long id = getBroadcastDao().addBroadcastMsgs(msg);
		// Only a positive id from the DAO counts as stored; otherwise no conversation update, UI
		// message or change signal happens.
		if (id > 0) {
			checkAndUpdateConversation(msg, id);
			MessageManager.getInstance().sendHandlerMsg(MessageUiMessage.MSG_RECEIVE_MMS,
					0, msg.getConvId(),
					msg.getMsgSerialNum(), msg, msg.getMyProfileId());
			Freepp.notifyChange("message");
		}
	}

	public HashMap<String, BaseMessage> queryLastMsgs(List<Long> notifyBroadcastIds) {
		return getBroadcastDao().queryLastMsgs(notifyBroadcastIds);
	}

	public List<BaseMessage> queryBroadcastMsgs(String profileId, String broadcastId, long time) {
		return getBroadcastDao().queryBroadcastMsgs(profileId, broadcastId, time);
	}

	public List<BaseMessage> queryHistoryBroadcastMsgs(String profileId, String broadcastId,
			long time, int count) {
		return getBroadcastDao().queryHistoryMsgs(profileId, broadcastId, time, count);
	}

	/**
	 * A message whose profile id equals the account uid (ignoring case) applies to every local
	 * profile, so each profile's conversation is checked; any other id updates only that profile's
	 * conversation.
	 */
	private void checkAndUpdateConversation(BaseMessage msg, long msgId) {
		String accountId = NIMAccountManager.getInstance().getAccountDao().queryAccount().getUid();
		if (msg.getMyProfileId().equalsIgnoreCase(accountId)) {
			List<MyProfile> pList = NIMProfileManager.getInstance().getAllLocalProfiles();
			for (MyProfile p : pList) {
				Conversation conv = MessageManager.getInstance().getConversationDao()
						.querySingleConv(msg.getConvId(), p.getPid());
				// The last message only moves forward: a later time wins, and an equal time wins
				// only with a larger row id. For example, stored time 1000 with id 7 is replaced
				// by time 1000 with id 9, but not by time 999.
				if (conv.getLastMsgTime() < msg.getMsgTime() || (conv.getLastMsgTime() == msg.getMsgTime() && msgId > conv.getLastMsgId())) {
					MessageManager.getInstance().updateConvLastMsgInfo(msg.getConvId(),
							p.getPid(), msg, msgId, msg.getMsgTime());
				}
			}
		} else {
			Conversation conv = MessageManager.getInstance().getConversationDao()
					.querySingleConv(msg.getConvId(), msg.getMyProfileId());
			if (conv.getLastMsgTime() < msg.getMsgTime() || (conv.getLastMsgTime() == msg.getMsgTime() && msgId > conv.getLastMsgId())) {
				MessageManager.getInstance().updateConvLastMsgInfo(msg.getConvId(),
						msg.getMyProfileId(), msg, msgId, msg.getMsgTime());
			}
		}
	}

	/**
	 * Uses the same account-wide versus single-profile fan-out to create missing broadcast
	 * conversations. The caller passes the message's other profile id as broadcastId.
	 */
	private void checkAndAddConversation(String convId, String profileId, String broadcastId) {
		if (TextUtils.isEmpty(convId)) {
			FileLog.log(TAG, "checkAndAddConversation has null convId");
			return;
		}
		if (TextUtils.isEmpty(profileId)) {
			FileLog.log(TAG, "checkAndAddConversation has null id");
			return;
		}
		String accountId = NIMAccountManager.getInstance().getAccountDao().queryAccount().getUid();
		if (profileId.equalsIgnoreCase(accountId)) {
			List<MyProfile> pList = NIMProfileManager.getInstance().getAllLocalProfiles();
			for (MyProfile p : pList) {
				if (!MessageManager.getInstance().isExistConv(convId, p.getPid())) {
					MessageManager.getInstance().addBroadcastConv(convId, p.getPid(), broadcastId);
				}
			}
		} else {
			if (!MessageManager.getInstance().isExistConv(convId, profileId)) {
				MessageManager.getInstance().addBroadcastConv(convId, profileId, broadcastId);
			}
		}
	}

	/**
	 * Handles each message in the batch independently; an empty or null batch returns at once.
	 */
	@Override
	public void processMsgs(String ownerId, List<PushMessage> msgs) {

		Print.i(TAG, "broadcast manager processMsgs");

		if (msgs == null || msgs.size() == 0) {
			return;
		}

		for (PushMessage msg : msgs) {
			// Any owner other than "USR" and any event type other than "PublishToUser" is skipped
			// silently.
			switch (ownerId) {
				case "USR": {
					switch (msg.getEventType()) {
						case "PublishToUser": {
							// The cast relies on "PublishToUser" events always arriving as
							// UserBroadcast instances.
							UserBroadcast userBroadcast = (UserBroadcast) msg;
							processReceivedPublicToUser(userBroadcast);
							break;
						}
						default: {
							break;
						}
					}
					break;
				}
				default: {
					break;
				}
			}
		}
	}

	private void processReceivedPublicToUser(UserBroadcast msg) {
		Print.i(TAG, "processReceivedPublicToUser");

		Broadcast broadcast = msg.getBroadcast();
		if (broadcast == null) {
			Print.d(TAG, "broadcast is empty");
			return;
		}

		// The broadcaster is saved before its messages, so it is already stored when they are
		// added.
		addBroadcaster(broadcast.getBroadcaster());

		for (BaseMessage newMsg : broadcast.getMsgs()) {
			addBroadcastMsg(newMsg);
		}
	}

	/**
	 * Single pushed messages are ignored; broadcasts are only handled in batches.
	 */
	@Override
	public void processMsg(String ownerId, PushMessage msg) {
		return;
	}

}
