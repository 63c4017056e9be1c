/*
 * Drives two server-sync flows for the current account, each guarded by its own AtomicBoolean lock
 * so a second start is dropped while one is running. The reconnection flow loads three timestamps
 * from config, pushes a SyncOfflineDatas command for all profile ids, and later walks the profile
 * ids by index with checkSyncStatus issuing one GetMsgs per profile; it ends by posting
 * RECONNECT_FINISH to UiEventCenter. The lost-message flow walks its own copy of the profile ids
 * the same way, but its GetMsgs responses return through callBackListener, which pages through
 * full batches and advances the index on denial or any other result.
 */
package com.elvefen.faces.android.manager.nim;

import android.os.Message;

import com.elvefen.faces.android.http.HttpUiMessage;
import com.elvefen.faces.android.http.HttpUtil;
import com.elvefen.faces.android.http.NIMHttpCallbackListener;
import com.elvefen.faces.android.http.NIMReqResponse;
import com.elvefen.faces.android.http.ProcessGetMessageResults;
import com.elvefen.faces.android.http.command.GetMsgs;
import com.elvefen.faces.android.http.command.SyncOfflineDatas;
import com.elvefen.faces.android.manager.impl.UiEventCenter;
import com.elvefen.faces.android.manager.message.nim.MessageUiMessage;
import com.elvefen.faces.android.system.Freepp;
import com.elvefen.faces.android.utility.DateUtil;
import com.elvefen.faces.android.utility.FileLog;
import com.elvefen.faces.android.utility.Print;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONArray;
import org.json.JSONObject;

public class SyncMessageManager implements NIMHttpCallbackListener {

	private static final String TAG = "SyncMessageManager";
	/**
	 * Sentinel for the profile index meaning no reconnection sync is stepping through profiles;
	 * resetDataAndNotify and handleEventCallbackError put it back.
	 */
	public static final int NO_NEED_GET_EVENTS = -1;

	private static SyncMessageManager instance = null;

	/**
	 * Snapshot of the account's profile ids; syncProfileIndex selects which one checkSyncStatus
	 * requests next.
	 */
	private Object[] allProfileIds;
	private long lastEventTimeStamp;
	private long lastMsgTimeStamp;
	private long lastHistoryTimeStamp;

	private int syncProfileIndex = NO_NEED_GET_EVENTS;
	private JSONArray msgJsonArray;
	private String currentTime;
	private boolean isFromLogin = false;

	public int syncInitFlag = 0;
	public int syncMsgProcessFlag = 0;

	private AtomicBoolean isLockForReconnect = new AtomicBoolean(false);

	private Object[] allProfileIdsForGetLost;
	private long lastMsgTimeStampForGetLost;

	private int syncProfileIndexForGetLost = NO_NEED_GET_EVENTS;
	private JSONArray msgJsonArrayForGetLost;
	private String currentTimeForGetLost;
	private AtomicBoolean isLockForGetLost = new AtomicBoolean(false);
	/**
	 * Emptied each time the reconnect lock is taken (setReconnectLock(true)) and handed out live
	 * by getSyncPeerList.
	 */
	private List<String> syncPeerList = new ArrayList<String>();

	/**
	 * Both locks start released; setReconnectLock(false) leaves syncPeerList untouched.
	 */
	private SyncMessageManager() {
		setReconnectLock(false);
		setGetLostMsgLock(false);
	}

	/**
	 * Lazily builds the shared instance on first call; later calls return the same object, so all
	 * flow state lives in that one instance.
	 */
	public static SyncMessageManager getInstance() {
		if (instance == null) {
			instance = new SyncMessageManager();
		}
		return instance;
	}

	public long getOnlyAfetrTimeStampForEvents() {
		return lastEventTimeStamp;
	}

	public long getOnlyAfterTimeStamp() {
		return lastMsgTimeStamp;
	}

	public long getOnlyAfterTimeStampForHistories() {
		return lastHistoryTimeStamp;
	}

	private void setLastEventTimeStamp() {

		// A stored 0 means no event time was saved, so the current time is used instead; a sync
		// from a fresh install thus asks only for data after now.
		lastEventTimeStamp = Freepp.getConfig().getLong("key.last.event.time", 0L);

		if (lastEventTimeStamp == 0) {
			lastEventTimeStamp = getInitLastTimeStamp();
		}

		Print.d(TAG, "[Re-connection mechanism] lastEventTime: " + lastEventTimeStamp);
	}

	/**
	 * Updates the cache and persists it, so the next reconnectionStart reloads this value.
	 */
	public void setLastEventTimeStamp(long value) {
		lastEventTimeStamp = value;
		Freepp.getConfig().put("key.last.event.time", value);
	}

	private void setLastMsgTimeStamp() {

		lastMsgTimeStamp = Freepp.getConfig().getLong("key.last.message.time", 0L);

		if (lastMsgTimeStamp == 0) {
			lastMsgTimeStamp = getInitLastTimeStamp();
		}

		Print.d(TAG, "[Re-connection mechanism] lastMsgTime: " + lastMsgTimeStamp);
	}

	private long getInitLastTimeStamp() {
		// Returns the current wall-clock millis unchanged; all three loaders use it as their
		// fallback.
		return System.currentTimeMillis() - 0L;
	}

	public void setLastMsgTimeStamp(long value) {
		lastMsgTimeStamp = value;
		Freepp.getConfig().put("key.last.message.time", value);
	}

	private void setLastHistoryTimeStamp() {

		lastHistoryTimeStamp = Freepp.getConfig().getLong("key.last.history.time", 0L);

		if (lastHistoryTimeStamp == 0) {
			lastHistoryTimeStamp = getInitLastTimeStamp();
		}

		Print.d(TAG, "[Re-connection mechanism] lastHistoryTimeStamp: " + lastHistoryTimeStamp);
	}

	public void setLastHistoryTimeStamp(long value) {
		lastHistoryTimeStamp = value;
		Freepp.getConfig().put("key.last.history.time", value);
	}

	// ////////////////////////
	// Reconnection mechanism
	// ////////////////////////

	public void reconnectionStart(String currentTime, boolean isFromLogin) {

		// A call made while the flow holds the lock is logged and discarded, not queued.
		if (isReconnectLock()) {
			Print.w(TAG, "Sync process has been called, please wait.");
		} else {

			// Taking the lock also clears syncPeerList for this run.
			setReconnectLock(true);
			this.isFromLogin = isFromLogin;
			this.currentTime = currentTime;

			// ////////////////////////
			// Load last time stamps
			// ////////////////////////
			setLastMsgTimeStamp();
			// All three timestamps are reloaded from config before the check below, so values
			// saved by the setters since the last run take effect.
			setLastHistoryTimeStamp();
			setLastEventTimeStamp();

			if (getOnlyAfetrTimeStampForEvents() != 0) {
				Object[] allProfileIds = null;
				// Requires a current account with at least one profile id; otherwise allProfileIds
				// stays null and the flow finishes at once.
				if (null != NIMAccountManager.getInstance().getCurrentAccount()
						&& null != NIMAccountManager.getInstance().getCurrentAccount().getProfileIdList()
						&& NIMAccountManager.getInstance().getCurrentAccount().getProfileIdList().size() > 0) {
					allProfileIds = NIMAccountManager.getInstance().getCurrentAccount().getProfileIdList().toArray();
				}

				if (allProfileIds != null && allProfileIds.length != 0) {
					// Send http request for syncing offline data
					CommandManager.getInstance().pushCommand(new SyncOfflineDatas(allProfileIds));
				} else {
					FileLog.log(TAG, "All profile ids is null" + "allProfileIds:" + allProfileIds);
					// Each early exit goes through finishReconnectMechanism so the lock is
					// released and listeners still get RECONNECT_FINISH.
					finishReconnectMechanism();
				}
			} else {
				Print.w(TAG, "No msg in db, return!!!!");
				finishReconnectMechanism();
			}
		}
	}

	/** Start syncing messages for all profiles of the current account. */
	public void syncMsg() {

		Print.d(TAG, "[Re-connection mechanism] syncMsg");

		// Takes a fresh array of profile ids and restarts at index 0, so checkSyncStatus requests
		// the first profile.
		allProfileIds = NIMAccountManager.getInstance().getCurrentAccount().getProfileIdList().toArray();
		syncProfileIndex = 0;
		checkSyncStatus();
	}

	public void checkSyncStatus() {
		// With no network the flow ends immediately through resetDataAndNotify, which also
		// releases the lock.
		if (!HttpUtil.isInternetAvailable()) {
			resetDataAndNotify();
			return;
		}

		// A new array is made for each profile step.
		msgJsonArray = new JSONArray();
		Print.d(TAG, "[Re-connection mechanism] checkSyncStatus ,syncProfileIndex: " + syncProfileIndex);

		// The index passing the last id means every profile is done; for example with two ids,
		// index 2 ends the flow.
		if (syncProfileIndex < allProfileIds.length) {
			// currentTime is passed as the afterTime argument and lastMsgTimeStamp, converted to a
			// time string, as afterMs.
			requestGetMsgs((String) allProfileIds[syncProfileIndex], null, currentTime,
					DateUtil.convertTimestampToTime(getOnlyAfterTimeStamp()));
		} else {
			resetDataAndNotify();
		}
	}

	public void resetDataAndNotify() {
		Print.d(TAG, "[Re-connection mechanism] resetDataAndNotify");
		// Returns the index to the sentinel and clears currentTime to an empty string before
		// releasing the lock.
		syncProfileIndex = NO_NEED_GET_EVENTS;
		currentTime = "";
		finishReconnectMechanism();
	}

	public void finishReconnectMechanism() {
		Print.d(TAG, "[Re-connection mechanism] finishReconnectMechanism");
		setReconnectLock(false);
		sendHandlerMsg(MessageUiMessage.RECONNECT_FINISH, 0);
	}

	private void sendHandlerMsg(int what, int arg1) {

		// Message.obtain takes a message from Android's pool; it is delivered to listeners of
		// "NIM_RECONNECT_TOPIC" with arg1 0.
		Message message = Message.obtain();
		message.what = what;
		message.arg1 = arg1;

		UiEventCenter.post("NIM_RECONNECT_TOPIC", message);
	}

	/**
	 * Call back error, if network is connected then query message from server else reset data.
	 */
	private void handleEventCallbackError() {

		Print.d(TAG, "[Re-connection mechanism] handleEventCallbackError");
		// With network up the flow falls back to querying messages per profile; otherwise the
		// index is reset and the flow finishes.
		if (HttpUtil.isInternetAvailable()) {
			queryMsgFromServer();
		} else {
			syncProfileIndex = NO_NEED_GET_EVENTS;
			finishReconnectMechanism();
		}
	}

	/**
	 * If msg timestamp is not zero then query from server else finish the reconnection.
	 */
	private void queryMsgFromServer() {

		Print.d(TAG, "[Re-connection mechanism] queryMsgFromServer");

		if (lastMsgTimeStamp != 0) {
			syncMsg();
		} else {
			finishReconnectMechanism();
		}
	}

	// ////////////////////////
	// Get lost message mechanism
	// ////////////////////////

	public long getOnlyAfterTimeStampForGetLost() {
		return lastMsgTimeStampForGetLost;
	}

	/**
	 * A syncFrom of 0 falls back to the stored last login time; if that key is also missing the
	 * value stays 0.
	 */
	private void setLastMsgTimeStampForLostMessage(long lastMsgTimeStampForGetLost) {

		this.lastMsgTimeStampForGetLost = lastMsgTimeStampForGetLost;

		if (this.lastMsgTimeStampForGetLost == 0) {
			this.lastMsgTimeStampForGetLost = Freepp.getConfig().getLong("key.last.login.time", 0L);
		}

		Print.d(TAG, "[Get lost message] lastMsgTimeStampForGetLost: " + this.lastMsgTimeStampForGetLost);
	}

	public void syncMsgForGetLost(String currentTime, long syncFrom) {

		// This lock is independent of the reconnect lock, so this flow can run while a
		// reconnection is in progress.
		if (isGetLostMsgLock()) {
			Print.w(TAG, "[Get lost message] GetLostMessage mechanism is processing, please wait.");
		} else {

			Print.d(TAG, "[Get lost message] syncMsgForGetLost");
			setGetLostMsgLock(true);
			this.currentTimeForGetLost = currentTime;
			setLastMsgTimeStampForLostMessage(syncFrom);

			// Takes its own array and index so it does not disturb the reconnection flow's
			// position.
			allProfileIdsForGetLost = NIMAccountManager.getInstance().getCurrentAccount().getProfileIdList().toArray();
			syncProfileIndexForGetLost = 0;

			checkSyncStatusForGetLost();
		}
	}

	public void checkSyncStatusForGetLost() {

		msgJsonArrayForGetLost = new JSONArray();

		Print.d(TAG, "[Get lost message] checkSyncStatusForGetLost ,reconnectSyncProfileIndex: "
				+ syncProfileIndexForGetLost);

		// Once the index passes the last id the lock is released; the exception handler below is
		// the only other place this flow releases it.
		if (syncProfileIndexForGetLost < allProfileIdsForGetLost.length) {

			requestGetMsgsForLostMessage((String) allProfileIdsForGetLost[syncProfileIndexForGetLost], null,
					currentTimeForGetLost, DateUtil.convertTimestampToTime(getOnlyAfterTimeStampForGetLost()));
		} else {
			Print.d(TAG, "[Get lost message] finish.");
			setGetLostMsgLock(false);
		}
	}

	public void increaseSyncProfileIndexForGetLost() {
		this.syncProfileIndexForGetLost++;
	}

	/**
	 * Request GetMsgs for the reconnection mechanism.
	 */
	public void requestGetMsgs(String toPid, String from, String afterTime, String afterMs) {

		// Tagged TYPE_GET_MSGS, which callBackListener here does not handle.
		CommandManager.getInstance().pushCommand(
				new GetMsgs(toPid, from, afterTime, MessageUiMessage.LIMIT_FOR_GET_MSGS,
						afterMs, HttpUiMessage.TYPE_GET_MSGS));
	}

	/**
	 * Request GetMsgs for lost messages; the response is handled by this manager's callBackListener.
	 */
	public void requestGetMsgsForLostMessage(String toPid, String from, String afterTime, String afterMs) {

		CommandManager.getInstance().pushCommand(
				new GetMsgs(toPid, from, afterTime, MessageUiMessage.LIMIT_FOR_GET_MSGS,
						afterMs, HttpUiMessage.TYPE_GET_MSGS_FOR_LOST_MESSAGE));
	}

	@Override
	public void callBackListener(NIMReqResponse msg) {

		if (msg == null) {
			return;
		}

		int apiType = msg.getRequestId();
		Print.d(TAG, "tag : " + msg.getTag() + " apiType : " + apiType);

		// Responses of any other request id are ignored here.
		if (apiType == HttpUiMessage.TYPE_GET_MSGS_FOR_LOST_MESSAGE) {
			handleGetMsgsForLostMessageResponse(msg);
		}
	}

	/**
	 * Handle the GetMsgs response for lost messages: on success parse the msg results, otherwise move on to the
	 * next profile id.
	 * 
	 * @param msg
	 */
	private void handleGetMsgsForLostMessageResponse(NIMReqResponse msg) {

		try {

			Print.d(TAG, "[Get lost message mechanism] handleGetMsgsForLostMessageResponse");
			// The result's type string selects the branch below.
			String simpleName = msg.getResult().getType();

			switch (simpleName) {

			case "GetMsgs.Success":

				JSONObject json = new JSONObject(msg.getResult().getValue());
				if (json.has("msgs")) {

					Print.e(TAG, simpleName + " json:" + json.getJSONArray("msgs").toString());
					JSONArray jsonArray = json.getJSONArray("msgs");

					String pid = msg.getPid();

					// A batch holding at least LIMIT_FOR_GET_MSGS messages may have more behind
					// it, so after parsing it the same pid is requested again with the batch's
					// minimum message time as afterTime, paging further back; a smaller batch is
					// parsed as the last page.
					if (jsonArray.length() >= MessageUiMessage.LIMIT_FOR_GET_MSGS) {
						ProcessGetMessageResults.getInstance().parseMsgResultsForGetLost(jsonArray, pid);
						requestGetMsgsForLostMessage(pid, null,
								ProcessGetMessageResults.getInstance().getMinimumMsgTime(jsonArray),
								DateUtil.convertTimestampToTime(getOnlyAfterTimeStampForGetLost()));
					} else {
						ProcessGetMessageResults.getInstance().parseMsgResultsForGetLost(jsonArray, pid);
					}
				}
				break;

			// Denied and every other result type move to the next profile and immediately request
			// it, then show a toast for the result.
			case "GetMsgs.Denied":
			default:
				increaseSyncProfileIndexForGetLost();
				checkSyncStatusForGetLost();
				Print.toastForHttpCallback(simpleName, "GetMsgs");
				break;
			}

		} catch (Exception e) {
			e.printStackTrace();
			Print.d(TAG, "[GetLostMessage mechanism] Get msg but cause exception"
					+ " then reset data and notify");
			// Any exception, such as malformed JSON, releases the lock so a later
			// syncMsgForGetLost can start again.
			setGetLostMsgLock(false);
		}
	}

	public boolean isReconnectLock() {
		// Synchronizing on the AtomicBoolean lets setReconnectLock set the flag and clear
		// syncPeerList as one step with respect to this read.
		synchronized (this.isLockForReconnect) {
			return isLockForReconnect.get();
		}
	}

	public void setReconnectLock(boolean value) {
		synchronized (this.isLockForReconnect) {
			isLockForReconnect.set(value);
			if (value) {
				syncPeerList.clear();
			}
		}
	}

	/**
	 * Returns the live list, which is emptied when the next reconnection takes the lock.
	 */
	public List<String> getSyncPeerList() {
		return syncPeerList;
	}

	private boolean isGetLostMsgLock() {
		synchronized (this.isLockForGetLost) {
			return isLockForGetLost.get();
		}
	}

	private void setGetLostMsgLock(boolean value) {
		synchronized (this.isLockForGetLost) {
			isLockForGetLost.set(value);
		}
	}

	/**
	 * Empty after resetDataAndNotify; set again by reconnectionStart or setCurrentTime.
	 */
	public String getCurrentTime() {
		return currentTime;
	}

	public void setCurrentTime(String currentTime) {
		this.currentTime = currentTime;
	}
}
