/*
 * Manages chat conversations and messages on top of local DAOs, an HTTP kit and a UI notification
 * channel. Outgoing messages go through sendMms or sendForwardMms: they are stored,
 * reference-counted for their files, handed to the HTTP kit, and announced to the UI; the send
 * results come back through callBackListener. Incoming push batches arrive through processMsgs,
 * which orders MMS/MMG messages against JMG/LMG membership events and defers group messages whose
 * conversation is unknown until conversation info is fetched. The instance shares state across
 * calls: an MD5 set for handled events, a map of pending group infos, a set of notified
 * conversation ids and one suppressed conversation id. A logout clears most of this state.
 */
package com.quarovex.freeppmobile.android.manager.impl;

import android.content.Context;
import android.content.Intent;
import android.database.DatabaseUtils;
import android.graphics.Bitmap;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.widget.Toast;

import com.quarovex.freeppmobile.android.R;
import com.quarovex.freeppmobile.android.db.dao.ConvDao;
import com.quarovex.freeppmobile.android.db.dao.DraftsDao;
import com.quarovex.freeppmobile.android.db.dao.IndexedList;
import com.quarovex.freeppmobile.android.db.dao.MembersDao;
import com.quarovex.freeppmobile.android.db.dao.MsgDao;
import com.quarovex.freeppmobile.android.db.dao.ResStatDao;
import com.quarovex.freeppmobile.android.db.dao.SeviceDao;
import com.quarovex.freeppmobile.android.entity.Account;
import com.quarovex.freeppmobile.android.entity.BaseConv;
import com.quarovex.freeppmobile.android.entity.BaseMsg;
import com.quarovex.freeppmobile.android.entity.Contact;
import com.quarovex.freeppmobile.android.entity.ConvMMSConstant;
import com.quarovex.freeppmobile.android.entity.Draft;
import com.quarovex.freeppmobile.android.entity.MsgOfAudio;
import com.quarovex.freeppmobile.android.entity.MsgOfEvent;
import com.quarovex.freeppmobile.android.entity.MsgOfFile;
import com.quarovex.freeppmobile.android.entity.MsgOfImage;
import com.quarovex.freeppmobile.android.entity.MsgOfSticker;
import com.quarovex.freeppmobile.android.entity.MsgOfText;
import com.quarovex.freeppmobile.android.entity.SpecialService;
import com.quarovex.freeppmobile.android.entity.Sticker;
import com.quarovex.freeppmobile.android.entity.VcardUiEntity;
import com.quarovex.freeppmobile.android.http.HttpCallbackListener;
import com.quarovex.freeppmobile.android.http.NewHttpKit;
import com.quarovex.freeppmobile.android.http.ProcessMessageListener;
import com.quarovex.freeppmobile.android.http.ProgressCache;
import com.quarovex.freeppmobile.android.http.ReqResponse;
import com.quarovex.freeppmobile.android.manager.LogoutManager;
import com.quarovex.freeppmobile.android.push.message.JMG;
import com.quarovex.freeppmobile.android.push.message.LMG;
import com.quarovex.freeppmobile.android.push.message.MMG;
import com.quarovex.freeppmobile.android.push.message.MMS;
import com.quarovex.freeppmobile.android.push.message.MRD;
import com.quarovex.freeppmobile.android.push.message.MRV;
import com.quarovex.freeppmobile.android.push.message.PushMessage;
import com.quarovex.freeppmobile.android.system.Freepp;
import com.quarovex.freeppmobile.android.ui.Navigator;
import com.quarovex.freeppmobile.android.utility.AudioHelper;
import com.quarovex.freeppmobile.android.utility.ConvMMSUtil;
import com.quarovex.freeppmobile.android.utility.ImageUtil;
import com.quarovex.freeppmobile.android.utility.Md5Util;
import com.quarovex.freeppmobile.android.utility.Print;
import com.quarovex.freeppmobile.android.utility.SDCardUtil;

import java.io.File;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.lang.ref.WeakReference;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A single instance serves as the logout listener, the push-message listener (through processMsgs)
 * and the HTTP response listener (through callBackListener). Its UI messages reach a bound Handler
 * and UiEventCenter at the same time.
 */
public class MmsManager implements LogoutManager.LogoutListener, ProcessMessageListener, HttpCallbackListener {

	private final static String TAG = MmsManager.class.getSimpleName();

	/**
	 * Created lazily by getInstance. All later callers share this one instance and its caches.
	 */
	private static MmsManager manager;

	/**
	 * Message's data field.
	 */
	public static final String KEY_MESSAGE_ID = "key.message.id";
	
	/**
	 * Bundle key for the list of serial numbers. Only the List overloads of sendHandlerMsg set it,
	 * and they do not set KEY_MESSAGE_ID.
	 */
	public static final String KEY_MESSAGE_IDS = "key.message.ids";

	/**
	 * Set by every sendHandlerMsg variant. It can hold null for the MRV/MRD batch notifications,
	 * which pass a null conversation id.
	 */
	public static final String KEY_CONVERSION_ID = "key.conversation.id";

	/**
	 * Success.
	 */
	public static final int DB_RESULT_SUCCESS = 0;

	/**
	 * Database operate failed.
	 */
	public static final int DB_RESULT_FAILED = -100;

	/**
	 * Message serial numbers, cleared on logout.
	 */
	public static List<String> repeatMsgSerials = new ArrayList<String>();

	/**
	 * UI handler. When the information updates, a message is sent to the user
	 * interface.
	 */
	private WeakReference<Handler> mHandler;

	/**
	 * MD5 digests of handled JMG and LMG json. If contained, the event is
	 * dropped.
	 */
	private List<String> mEventMsgs;

	/**
	 * Received group messages whose conversation is not known locally yet.
	 */
	private ConcurrentHashMap<String, MMG> mPendingConvInfos;

	/**
	 * Conversations that currently have a notification shown.
	 */
	private HashSet<String> mConvIdCache;

	/**
	 * Database management.
	 */
	private ConvDao mConvDao;
	private MsgDao mMsgDao;
	private MembersDao mUserDao;
	private ResStatDao mResDao;
	/**
	 * SeviceDao holds special-service records keyed by number, including the receipt flag that
	 * decides whether MRV/MRD receipts are sent to that number.
	 */
	private SeviceDao mServiceDao;
	private DraftsDao mDraftDao;

	/**
	 * Network management.
	 */
	private NewHttpKit mHttpKit;
	/**
	 * Used only by autoRetrieveAttachment, to check the Wi-Fi state before an automatic download
	 * starts.
	 */
	private ConnectivityManager mConnectManager;

	/**
	 * When this matches an incoming conversation id, the MMS, MMG, JMG, LMG and new-conversation
	 * paths skip sendNotify for it. The UI handler messages are still sent. A null value
	 * suppresses nothing, and onFreeppLogout resets it to null.
	 */
	private String notNeedSendNotifyConvId = null;

	/**
	 * Number of recent messages requested per conversation by getLastToTopMags.
	 */
	private final static int GET_LAST_TO_TOP_MSGCOUNT = 20;

	/**
	 * Freepp.http_kit and Freepp.context are read once here. Both must be initialised before the
	 * first getInstance call, or the kit reference stays null and getSystemService throws.
	 */
	private MmsManager() {
		mPendingConvInfos = new ConcurrentHashMap<String, MMG>();
		mEventMsgs = new ArrayList<String>();
		mConvIdCache = new HashSet<String>();
		mConvDao = new ConvDao();
		mMsgDao = new MsgDao();
		mUserDao = new MembersDao();
		mResDao = new ResStatDao();
		mDraftDao = new DraftsDao();
		mServiceDao = new SeviceDao();
		mHttpKit = Freepp.http_kit;
		mConnectManager = (ConnectivityManager) Freepp.context.getSystemService(Context.CONNECTIVITY_SERVICE);
	}

	/**
	 * Get the single instance.
	 */
	public static synchronized MmsManager getInstance() {
		// The synchronized static method makes concurrent first callers share a single
		// construction.
		if (manager == null) {
			manager = new MmsManager();
		}
		return manager;
	}

	@Override
	protected void finalize() throws Throwable {
		Print.d(TAG, "finalize -- executed.");
		super.finalize();
	}

	/**
	 * Clears the receipt serials, the event MD5s, the pending group infos and the suppressed id,
	 * so a new account starts without them. The notified-conversation set and the bound handler
	 * are left as they are.
	 */
	@Override
	public void onFreeppLogout() {
		Print.i(TAG, "MmsManager on freepp logout");
		repeatMsgSerials.clear();
		mEventMsgs.clear();
		mPendingConvInfos.clear();
		notNeedSendNotifyConvId = null;
	}

	/**
	 * Bind the UI handler
	 */
	public synchronized void bindUiHandler(Handler uiHandler) {
		// Replaces any earlier binding, so only the most recently bound Handler receives direct
		// messages.
		mHandler = new WeakReference<Handler>(uiHandler);
	}

	/**
	 * UnBind the UI handler
	 */
	public synchronized void unBindUiHandler() {
		// After unbinding, sendHandlerMsg still posts each message to UiEventCenter.
		if (mHandler != null) {
			mHandler = null;
		}
	}

	public void showToastMsg(Context context, String content) {
		Toast.makeText(context, content, Toast.LENGTH_SHORT).show();
	}

	public void setnotNeedSendNotifyConvId(String convid) {
		notNeedSendNotifyConvId = convid;
	}
	
	/**
	 * Called after deletes, read-state changes and incoming messages, so listeners on this key can
	 * recompute the unread total.
	 */
	public void notifyUpdateAllUnreadMsgCount() {
		Freepp.notifyChange("mms_conv_messages");
	}

	/**
	 * Get the current account info.
	 */
	public Account getCurrAccount() {
		return AccountManager.getInstance().getCurrentAccount();
	}

	/**
	 * Query all conversations.
	 * 
	 * @return All conversations.
	 */
	public IndexedList queryConvList(boolean isFilter) {
		// Returns an empty list, never null, when no account or number is available. This lets
		// callers iterate without checks.
		IndexedList convDatas;
		Account account = getCurrAccount();
		if (account == null || TextUtils.isEmpty(account.number)) {
			convDatas = new IndexedList();
		} else {
			convDatas = new IndexedList();
			convDatas.addAll(mConvDao.queryAllConvsInfo(account.number, isFilter));
		}
		return convDatas;
	}

	/**
	 * Get the unread message count of all conversations.
	 */
	public int getAllUnReadMsgCount() {
		// Reads account.number without a null check, so a current account must exist when this is
		// called.
		int iCount = 0;
		Account account = getCurrAccount();
		iCount = mConvDao.getUnReadCount(account.number);
		return iCount;
	}

	/**
	 * Query the E164 numbers of sent messages.
	 * 
	 * @param convId
	 *            ,the special conversation id.
	 */
	public List<String> getSendMsgE164Numbers(String convId) {
		return mMsgDao.getSendMsgE164Numbers(convId);
	}

	/**
	 * Query the users in conversation.
	 * 
	 * @param convId
	 *            , the special converstion id.
	 */
	public List<String> queryConvUserNumbers(String convId) {
		return mUserDao.getUserNumsInConv(convId);
	}

	/**
	 * Works in two phases. First, when asked to send receipts, an incoming message (direction 2)
	 * with status 8 and type 5 or 9 gets an MRD sent to its conversation, and status 15 is written
	 * both to the database and to the object. Second, transfer state is refreshed in memory only:
	 * incoming status 12 and outgoing (direction 1) status 1 become 14 and 5 when the HTTP kit
	 * reports FINISHED for the serial. Otherwise the download or upload progress is copied from
	 * ProgressCache. For example, an incoming type-9 message at status 8 ends at 15, and the
	 * second phase then skips it.
	 */
	public void changeStatusAndSendMRD(boolean isNeedSendMRD, BaseMsg msgObj) {
		if (isNeedSendMRD && msgObj.direction == 2) {
			boolean needSendMRD = false;
			if (msgObj.status == 8
					&& (msgObj.type == 5 || msgObj.type == 9)) {
				needSendMRD = true;
			}

			if (needSendMRD) {
				sendMRDMsg(msgObj.convId, msgObj.msgSerialNum);
				changeMsgStatus(msgObj.msgSerialNum, 15);
				msgObj.status = 15;
			}
		}

		// The status changes below are not persisted; only the returned object shows them.
		if (msgObj.direction == 2) {
			if (msgObj.status == 12) {
				NewHttpKit.Status state = Freepp.http_kit.query(msgObj.msgSerialNum);
				if (state == NewHttpKit.Status.FINISHED) {
					msgObj.status = 14;
				} else {
					msgObj.process = ProgressCache.getInstances().getDownloadProgress(msgObj.msgSerialNum);
				}
			}
		} else {
			if (msgObj.direction == 1 && msgObj.status == 1) {
				NewHttpKit.Status state = Freepp.http_kit.query(msgObj.msgSerialNum);
				if (state == NewHttpKit.Status.FINISHED) {
					msgObj.status = 5;
				} else {
					msgObj.process = ProgressCache.getInstances().getUploadProgress(msgObj.msgSerialNum);
				}
			}
		}
	}

	/**
	 * Query the conversation's messages.
	 * 
	 * @param convId
	 *            ,the conversation id.
	 * @param msgId
	 *            , the message's id.
	 * @param limit
	 *            , the message's amount be needed.
	 * @return the associated messages.
	 */
	public List<BaseMsg> queryMmsList(boolean needSendMRD, String convId, long msgId, int limit) {
		// With needSendMRD true, each qualifying message in the page triggers a network receipt
		// and a database update during the query.
		List<BaseMsg> msgList = mMsgDao.queryMsgs(convId, msgId, limit);
		for (BaseMsg msgObj : msgList) {
			changeStatusAndSendMRD(needSendMRD, msgObj);
		}
		return msgList;
	}

	/**
	 * Query the conversation's old messages.
	 * 
	 * @param convId
	 *            , the conversation id.
	 * @param msgId
	 *            , the start message id.
	 * @param limit
	 *            , the message's amount be needed.
	 */
	public List<BaseMsg> queryHistoryMmsList(String convId, long msgId, int limit) {
		// Unlike queryMmsList, no receipts are sent and no transfer state is refreshed.
		return mMsgDao.queryHistoryMsgs(convId, msgId, limit);
	}

	/**
	 * Query the single conversation.
	 * 
	 * @param convId
	 *            ,the conversation's id.
	 */
	public BaseConv queryConv(String convId) {
		BaseConv convObj = null;
		Account account = getCurrAccount();
		if (account == null || TextUtils.isEmpty(account.number)) {
			convObj = null;
		} else {
			convObj = mConvDao.querySingleConv(convId, account.number);
		}
		return convObj;
	}

	/**
	 * Skips the current-account lookup; the caller supplies the owner number directly.
	 */
	public BaseConv queryConv(String ownNum, String convId) {
		BaseConv convObj = mConvDao.querySingleConv(convId, ownNum);
		return convObj;
	}

	/**
	 * If the conversation is exist.
	 * 
	 * @param convId
	 *            , the conversation's id.
	 * @return true or false.
	 */
	public boolean isExistConv(String convId) {
		boolean flag = false;
		Account account = getCurrAccount();
		if (account == null || TextUtils.isEmpty(account.number)) {
			flag = false;
		} else {
			flag = mConvDao.isExistConv(convId, account.number);
		}
		return flag;
	}

	/**
	 * Add single conversation.
	 * 
	 * @param dstNumber
	 *            , the number of the other party, used as conversation id.
	 */
	private long addSingleConv(String dstNumber) {
		// Creates a one-to-one conversation (type 1) whose id is the other party's number, with
		// reminders on and createTime in milliseconds. The other party is added as its only member
		// only when the insert returns a positive row id; otherwise -1 or the DAO result is
		// returned. Requires a current account.
		long rowId = -1;
		Account currAccount = getCurrAccount();
		BaseConv convObj = new BaseConv();
		convObj.convId = dstNumber;
		convObj.convType = 1;
		convObj.createrNumber = currAccount.number;
		convObj.createTime = System.currentTimeMillis();
		convObj.isRemind = 1;
		convObj.regNumber = currAccount.number;
		convObj.regFreePPID = currAccount.freeppId;

		rowId = mConvDao.addConv(convObj);
		if (rowId > 0) {
			mUserDao.addConvUser(dstNumber, dstNumber);
		}
		return rowId;
	}

	/**
	 * Delete current conversation.
	 * 
	 * @param convId
	 *            , current conversation's id, "-1" deletes all.
	 */
	public long delConv(String convId) {
		// The id "-1" means every conversation. In that case no per-file lookup happens, and
		// clearAllResStatFiles drops all reference counts. For a single conversation, its file
		// paths are collected before the delete call and each is released through delResFile
		// afterwards.
		List<String> resFiles = null;
		if (!convId.equals("-1")) {
			resFiles = mMsgDao.getFiles(convId, 2);
		}

		long delRes = mConvDao.delConv(convId);
		if (delRes > 0) {
			if (convId.equals("-1")) {
				mResDao.clearAllResStatFiles();
			} else {
				if (resFiles != null) {
					for (int i = 0; i < resFiles.size(); i++) {
						delResFile(resFiles.get(i));
					}
				}
			}
			// The UI code depends on whether all conversations or one was deleted. It is sent only
			// when the DAO reports deleted rows.
			sendHandlerMsg(convId.equals("-1") ? 9030022 : 9030021,
					DB_RESULT_SUCCESS, convId, "");
			// recalculate AllUnreadMsgCount
			notifyUpdateAllUnreadMsgCount();
		}
		return delRes;
	}

	/**
	 * If current conversation is remind.
	 * 
	 * @param convId
	 *            , current conversation's id.
	 * @param isRemind
	 *            , the remind flag, true is sure, otherwise not.
	 */
	public long isRemindInConv(String convId, boolean isRemind) {
		// A missing conversation is created first so the reminder flag has a row to update. The
		// update uses a BaseConv carrying only the id, the flag (1 or 0) and the owner number.
		long rowId = -1;
		Account account = getCurrAccount();
		if (!isExistConv(convId)) {
			addSingleConv(convId);
		}

		BaseConv convObj = new BaseConv();
		convObj.convId = convId;
		convObj.isRemind = isRemind ? 1 : 0;
		convObj.regNumber = account.number;
		rowId = mConvDao.updateConv(convObj);
		return rowId;
	}

	/**
	 * Modify the name of current conversation.
	 * 
	 * @param convId
	 *            , current conversation's id.
	 * @param convName
	 *            , current conversation's new name.
	 * @return the affected rows
	 */
	public long modifyConvName(String convId, String convName) {
		// No existence check is made here; the DAO's updated-row count is returned as is, for
		// example 0 for an unknown id.
		long rowId = -1;
		Account account = getCurrAccount();

		BaseConv convObj = new BaseConv();
		convObj.convId = convId;
		convObj.convName = convName;
		convObj.regNumber = account.number;
		rowId = mConvDao.updateConv(convObj);
		return rowId;
	}

	/**
	 * update the background of current conversation.
	 */
	public long updateConvBgImg(String convId, String img) {
		// A conversation is auto-created only when a non-empty image is being set. Clearing the
		// background of an unknown conversation does not create one.
		long rowId = -1;
		Account account = getCurrAccount();
		if (!TextUtils.isEmpty(img)) {
			if (!isExistConv(convId)) {
				addSingleConv(convId);
			}
		}
		rowId = mConvDao.updateConvBgImg(convId, account.number, img);
		return rowId;
	}

	/**
	 * Query the single message.
	 * 
	 * @param msgSerialNum
	 *            , current message's serial number.
	 */
	public BaseMsg queryMsg(String msgSerialNum) {
		BaseMsg msg = mMsgDao.querySingleMsg(msgSerialNum);
		return msg;
	}

	/**
	 * If current message is exist.
	 * 
	 * @param msgSerialNum
	 *            , current message's serial number.
	 * @return true or fase.
	 */
	public boolean isExistMsg(String msgSerialNum) {
		boolean flag = false;
		flag = mMsgDao.isExistMsg(msgSerialNum);
		return flag;
	}

	/**
	 * Delete messages in current conversation.
	 * 
	 * @param convId
	 *            , current conversation's id.
	 */
	public long delMsgsByConv(String convId) {
		long delRes = -1;
		// File paths are fetched before the messages are deleted. After a successful delete, the
		// conversation's lastMsgId is reset to 0 and each file's reference count is decremented.
		List<String> resFiles = mMsgDao.getFiles(convId, 2);
		delRes = mMsgDao.delMsgs(convId);
		if (delRes > 0) {
			BaseConv convObj = new BaseConv();
			convObj.convId = convId;
			convObj.lastMsgId = 0;
			Account account = getCurrAccount();
			convObj.regNumber = account.number;
			long updateConvRes = mConvDao.updateConv(convObj);
			Print.d(TAG, "delMsgByConv: Update last message id in conv, and the result is " + updateConvRes);

			if (resFiles != null) {
				for (String file : resFiles) {
					delResFile(file);
				}
			}
		}
		// Sent even when nothing was deleted, unlike delConv, which notifies only on success.
		sendHandlerMsg(9030064, DB_RESULT_SUCCESS, convId, "");
		// recalculate AllUnreadMsgCount
		notifyUpdateAllUnreadMsgCount();
		return delRes;
	}

	/**
	 * Change the status of current message.
	 * 
	 * @param msgSerialNum
	 *            , current message's serial number.
	 * @param status
	 *            , the new status of current message.
	 */
	public long changeMsgStatus(String msgSerialNum, int status) {
		// Writes a BaseMsg that carries only the serial number and the new status. No UI message
		// is sent; callers that need one use sendHandlerMsgWhenChangeMsgStatus.
		BaseMsg msgObj = new BaseMsg();
		msgObj.msgSerialNum = msgSerialNum;
		msgObj.status = status;
		return mMsgDao.updateMsg(msgObj);
	}

	private void sendHandlerMsgWhenChangeMsgStatus(String msgSerialNum, int status, String convId) {
		sendHandlerMsgWhenChangeMsgStatus(msgSerialNum, status, convId, null, 0);
	}

	/**
	 * When forward JSON is present, originalStatus is written into the first array element under
	 * the forward-status key before the row is updated. For example, forward [{…,status:0}] with
	 * originalStatus 10 and status 12 stores status 12 with forward status 10. A JSON parse
	 * failure keeps the forward text unchanged. The UI is told only when a row was updated.
	 */
	private void sendHandlerMsgWhenChangeMsgStatus(String msgSerialNum, int status, String convId, String forward, int originalStatus) {
		BaseMsg msgObj = new BaseMsg();
		msgObj.msgSerialNum = msgSerialNum;
		msgObj.forward = forward;
		if(!TextUtils.isEmpty(msgObj.forward)) {
			JSONArray jsonArray = null;
			try {
				jsonArray = new JSONArray(msgObj.forward);
				JSONObject jsonObj = jsonArray.getJSONObject(0);
				jsonObj.put(ConvMMSUtil.FROWARD_STATUS, originalStatus);
				jsonArray.put(0, jsonObj);
				msgObj.forward = jsonArray.toString();
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		msgObj.status = status;
		if(mMsgDao.updateMsg(msgObj) > 0) {
			sendHandlerMsg(9030067, DB_RESULT_SUCCESS, convId, msgSerialNum);
		}
	}
	/**
	 * Delete current message.
	 * 
	 * @param msgSerialNum
	 *            , current message's serial number.
	 * @param convId
	 *            , current conversation's id.
	 */
	public long delMsg(String msgSerialNum, String convId) {
		// The serial number with mode 1 selects this message's files, where delMsgsByConv uses a
		// conversation id with mode 2. After deletion, the conversation's last-message info is
		// recomputed in case the removed message was the latest one.
		long delRes = -1;
		List<String> resFiles = mMsgDao.getFiles(msgSerialNum, 1);
		delRes = mMsgDao.delSingleMsg(msgSerialNum);
		if (delRes > 0) {
			Account account = getCurrAccount();
			mConvDao.updateConvLastMsgInfo(convId, account.number);

			if (resFiles != null) {
				for (String file : resFiles) {
					delResFile(file);
				}
			}
			sendHandlerMsg(9030063, DB_RESULT_SUCCESS, convId, msgSerialNum);
		}
		return delRes;
	}

	/**
	 * The UI receives the serial list under KEY_MESSAGE_IDS. The caller's list must be an
	 * ArrayList because of the cast in sendHandlerMsg.
	 */
	public long delMultMsg(List<String> serialnumList, String convid) {
		long delRes = -1;

		delRes = mMsgDao.delMultMsg(serialnumList);
		if (delRes > 0) {
			Account account = getCurrAccount();
			mConvDao.updateConvLastMsgInfo(convid, account.number);

			sendHandlerMsg(9030073, DB_RESULT_SUCCESS, convid, serialnumList);
		}
		return delRes;
	}

	/**
	 * If the message has been read.
	 * 
	 * @param convId
	 *            ,the message's conversation id.
	 * @return the updated raws.
	 */
	public long updateMsgHasRead(String convId) {
		// The unread total is announced only if at least one row changed, so repeated calls on an
		// already-read conversation stay silent.
		long result = mMsgDao.updateMsgHasRead(convId);
		if (result > 0) {
			// recalculate AllUnreadMsgCount
			notifyUpdateAllUnreadMsgCount();
		}
		return result;
	}

	/**
	 * Add resource file.
	 * 
	 * @param resFilePath
	 *            , the path of resource.
	 */
	private void addResFile(String resFilePath) {
		// A file shared by several messages keeps one row with a count. For example, a second
		// message using the same path raises the count from 1 to 2 instead of adding a row.
		int cnt = mResDao.queryResStatCnt(resFilePath);
		if (cnt >= 1) {
			mResDao.updateResStatCnt(resFilePath, cnt + 1);
		} else {
			mResDao.addResStatFile(resFilePath);
		}
	}

	/**
	 * Delete resource file.
	 * 
	 * @param resFilePath
	 *            , the path of resource.
	 */
	private void delResFile(String resFilePath) {
		int cnt = mResDao.queryResStatCnt(resFilePath);
		// A count of 1 or less, including 0 for an unknown path, removes the row. With count 2,
		// one release leaves 1, and the next release deletes it.
		if (cnt <= 1) {
			mResDao.deleteResStatFile(resFilePath);
		} else {
			mResDao.updateResStatCnt(resFilePath, cnt - 1);
		}
	}

	/**
	 * Query the details of special service account.
	 * 
	 * @param number
	 *            , E164 number
	 */
	public SpecialService getSpecialServiceInfo(String number) {
		return mServiceDao.querySpecialService(number);
	}

	/**
	 * Save the draft of top message.
	 * 
	 * @param draft
	 *            . a draft object.
	 */
	public long saveDraft(Draft draft) {
		// Returns -1 when the conversation does not exist. Any existing draft is removed first, so
		// empty text clears the draft and returns 0. Otherwise the insert result is returned.
		long result = -1;

		if (!isExistConv(draft.convId)) {
			result = -1;
		} else {
			if (mDraftDao.queryMmsDraft(draft.convId) != null) {
				mDraftDao.deleMmsDraft(draft.convId);
			}

			result = 0;
			if (!TextUtils.isEmpty(draft.text)) {
				result = mDraftDao.addMmsDraft(draft);
			}
		}

		return result;
	}

	/**
	 * get the draft of top message .
	 * 
	 * @param convId
	 *            the top conversation id.
	 */
	public Draft loadDraft(String convId) {
		return mDraftDao.queryMmsDraft(convId);
	}

	/**
	 * transmit single message
	 */
	public void transmitMsgOne(BaseMsg msgObj, String convId, boolean forwardMsg) {
		// Types i and i+5 for i in 0..4 share the same builder. Any other type leaves transmitObj
		// null, and nothing is sent. Group status comes from the target conversation's convType 2.
		// An unknown conversation is treated as single and not a service.
		boolean isGroup = false;
		boolean isService = false;
		BaseMsg transmitObj = null;
		switch (msgObj.type) {
		case 0:
		case 5:
			transmitObj = MsgOfText.buildSendTextMsg(Freepp.context, convId, msgObj.content);
			break;
		case 1:
		case 6:
			transmitObj = MsgOfImage.buildSendImageMsgOne(Freepp.context, convId, msgObj.filePath, msgObj.isDoodle);
			break;
		case 2:
		case 7:
			transmitObj = MsgOfAudio.buildSendAudioMsgOne(Freepp.context, convId, msgObj.filePath, msgObj.duration);
			break;
		case 3:
		case 8:
			transmitObj = MsgOfFile.buildSendFileMsgOne(Freepp.context, convId, msgObj.filePath);
			break;
		case 4:
		case 9:
			transmitObj = MsgOfSticker.buildSendStickerMsg(Freepp.context, convId, new Sticker(msgObj.content, msgObj.mime));
			break;
		}

		if (transmitObj != null) {
			transmitObj.fileName = msgObj.fileName;
			if (!TextUtils.isEmpty(msgObj.mime)) {
				transmitObj.mime = msgObj.mime;
			}

			BaseConv receivedConvObj = queryConv(convId);
			if (receivedConvObj == null) {
				isGroup = false;
				isService = false;
			} else {
				isGroup = receivedConvObj.convType == 2 ? true : false;
				isService = receivedConvObj.isService;
			}
			transmitObj.setGroupMsg(isGroup);
			transmitObj.setServiceMsg(isService);
			transmitObj.isForwardMsg = forwardMsg;
			sendMms(transmitObj);
		}
	}

	/**
	 * transmit message.
	 */
	public void transmitMsg(BaseMsg msgObj, String convId, boolean forwardMsg) {
		// Unlike transmitMsgOne, media builders receive the original size and forward JSON, and
		// thumb and server are copied over. Text and sticker types go straight to sendMms. Image,
		// audio and file types go through a text carrier built by buildSendForwardMsg and are sent
		// with sendForwardMms.
		BaseMsg transmitObj = null;
		switch (msgObj.type) {
		case 0:
		case 5:
			transmitObj = MsgOfText.buildSendTextMsg(Freepp.context, convId, msgObj.content);
			break;
		case 1:
		case 6:
			transmitObj = MsgOfImage.buildSendImageMsg(Freepp.context, convId, msgObj.filePath, msgObj.fileSize, msgObj.isDoodle, msgObj.forward, true);
			break;
		case 2:
		case 7:
			transmitObj = MsgOfAudio.buildSendAudioMsg(Freepp.context, convId, msgObj.filePath, msgObj.fileSize, msgObj.duration, msgObj.forward, true);
			break;
		case 3:
		case 8:
			transmitObj = MsgOfFile.buildSendFileMsg(Freepp.context, convId, msgObj.filePath, msgObj.fileSize, msgObj.forward, true);
			break;
		case 4:
		case 9:
			transmitObj = MsgOfSticker.buildSendStickerMsg(Freepp.context, convId, new Sticker(msgObj.content, msgObj.mime));
			break;
		}

		if (transmitObj != null) {
			transmitObj.fileName = msgObj.fileName;
			if (!TextUtils.isEmpty(msgObj.mime)) {
				transmitObj.mime = msgObj.mime;
			}
			if (!TextUtils.isEmpty(msgObj.thumbPath)) {
				transmitObj.thumbPath = msgObj.thumbPath;
			}

			if (!TextUtils.isEmpty(msgObj.server)) {
				transmitObj.server = msgObj.server;
			}

			BaseConv receivedConvObj = queryConv(convId);
			boolean isGroup = false;
			boolean isService = false;
			if (receivedConvObj == null) {
				isGroup = false;
				isService = false;
			} else {
				isGroup = receivedConvObj.convType == 2 ? true : false;
				isService = receivedConvObj.isService;
			}
			transmitObj.setGroupMsg(isGroup);
			transmitObj.setServiceMsg(isService);
			transmitObj.isForwardMsg = forwardMsg;
			switch (msgObj.type) {
			case 0:
			case 4:
			case 5:
			case 9:
				sendMms(transmitObj);
				break;
			case 1:
			case 2:
			case 3:
			case 6:
			case 7:
			case 8: {
				// The carrier can be null: with no usable account, or when the original was resent
				// directly. sendForwardMms then returns at its null check.
				BaseMsg forwardMsgObj = buildSendForwardMsg(transmitObj, msgObj);
				sendForwardMms(forwardMsgObj, transmitObj);
			}
				break;
			}
		}
	}

	/**
	 * Chooses between building a carrier and resending. Incoming originals, and outgoing ones
	 * whose status is neither 5 nor 1, always get a carrier. Outgoing originals at status 1 or 5
	 * get a carrier only when transmitObj has no forward JSON; otherwise the original itself goes
	 * through sendMms and null is returned.
	 */
	private MsgOfText buildSendForwardMsg(BaseMsg transmitObj, BaseMsg originalMsg) {
		MsgOfText text = null;
		Account currAccount = AccountManager.getInstance().getCurrentAccount();
		if (currAccount == null || TextUtils.isEmpty(currAccount.freeppId) || TextUtils.isEmpty(currAccount.number)) {
			Print.w(TAG, "buildSendAudioMsg: Current account is null, or freeppid or number is empty. ");
		} else {
			if(originalMsg.direction == 1) {
				if(originalMsg.status != 5 && originalMsg.status != 1) {
					text = buildSendForwardMsgText(transmitObj, originalMsg);
				} else if(TextUtils.isEmpty(transmitObj.forward)) {
					text = buildSendForwardMsgText(transmitObj, originalMsg);
				} else {
					sendMms(originalMsg);
				}
			} else {
				text = buildSendForwardMsgText(transmitObj, originalMsg);
			}
		}
		return text;
	}
	
	/**
	 * Builds an outgoing type-0 "text/plain" message with empty content that reuses transmitObj's
	 * conversation and serial number. The forward data is copied from transmitObj when present.
	 * Otherwise it becomes a one-element array naming the original serial and the transmitted
	 * mime, size, duration and file name, with modified and status set to 0. msgTime is the
	 * creation time in seconds, for example 5000 ms giving 5.
	 */
	private MsgOfText buildSendForwardMsgText(BaseMsg transmitObj, BaseMsg originalMsg) {
		MsgOfText text = null;
		String regFreePPID;
		Account currAccount = AccountManager.getInstance().getCurrentAccount();
		if (currAccount == null || TextUtils.isEmpty(currAccount.freeppId) || TextUtils.isEmpty(currAccount.number)) {
			Print.w(TAG, "buildSendAudioMsg: Current account is null, or freeppid or number is empty. ");
			text = null;
		} else {
			regFreePPID = currAccount.freeppId;
			String regNumber = currAccount.number;
			text = new MsgOfText();
			text.convId = transmitObj.convId;
			text.msgSerialNum = transmitObj.msgSerialNum;
			text.senderNumber = regNumber;
			text.senderFreePPID = regFreePPID;
			text.mime = "text/plain";
			text.direction = 1;
			text.status = 1;
			text.content = "";
			text.msgCreateTime = System.currentTimeMillis();
			text.msgTime = text.msgCreateTime / 1000;
			text.type = 0;
			text.isForwardMsg = transmitObj.isForwardMsg;
			if(!TextUtils.isEmpty(transmitObj.forward)) {
				text.forward =  transmitObj.forward;
			} else {
				JSONArray jsonArray = new JSONArray();
				JSONObject jsonObject = new JSONObject();
				try {
					jsonObject.put(ConvMMSUtil.FROWARD_ID, originalMsg.msgSerialNum);
					jsonObject.put(ConvMMSUtil.FROWARD_MIME, transmitObj.mime);
					jsonObject.put(ConvMMSUtil.FROWARD_SIZE, transmitObj.fileSize);
					jsonObject.put(ConvMMSUtil.FROWARD_DURATION, transmitObj.duration);
					jsonObject.put(ConvMMSUtil.FROWARD_FILENAME, transmitObj.fileName);
					jsonObject.put(ConvMMSUtil.FROWARD_MODIFIED, 0);
					jsonObject.put(ConvMMSUtil.FROWARD_STATUS, 0);
					jsonArray.put(0, jsonObject);
					text.forward = jsonArray.toString();
				} catch (JSONException e) {
					e.printStackTrace();
				}				
			}
			text.setGroupMsg(transmitObj.isGroupMsg());
			text.setServiceMsg(transmitObj.isServiceMsg());
		}
		return text;
	}

	/**
	 * Stop voice message for top conversation.
	 * 
	 * @param convId
	 *            , the special conversation.
	 * @param msgSerialNumber
	 *            , the special message.
	 */
	public void stopMsgVoice(String convId, String msgSerialNumber) {
		// Stops playback through AudioHelper before telling the UI, so the UI sees the stopped
		// state.
		AudioHelper.getInstance().stopVoiceMessage();
		sendHandlerMsg(9030070, DB_RESULT_SUCCESS, convId, msgSerialNumber);
	}

	/**
	 * Play voice message for top conversation.
	 * 
	 * @param convId
	 *            , the special conversation.
	 * @param msgSerialNumber
	 *            , the special message.
	 */
	public void playMsgVoice(String convId, String msgSerialNumber) {
		// Starts no audio here; it only posts the play request to the UI with the message's serial
		// number.
		sendHandlerMsg(9030069, DB_RESULT_SUCCESS, convId, msgSerialNumber);
	}

	/**
	 * Send messgae to the UI.
	 * 
	 * @param msgWhat
	 *            , message flag.
	 * @param result
	 *            , db result.
	 * @param convId
	 *            , the handled conversation.
	 * @param messageId
	 *            , the handled message's serial number.
	 */
	public void sendHandlerMsg(int msgWhat, int result, String convId, String messageId) {
		// Uses the conversation id as msg.obj.
		sendHandlerMsg(msgWhat, result, convId, messageId, convId);
	}

	/**
	 * Send message to the uI.
	 * 
	 * @param msgWhat
	 *            , message flag.
	 * @param result
	 *            , db result.
	 * @param convId
	 *            , the handled conversation.
	 * @param messageIdlist
	 *            , the handled message's serial numbers.
	 */
	public void sendHandlerMsg(int msgWhat, int result, String convId, List<String> messageIdlist) {
		sendHandlerMsg(msgWhat, result, convId, messageIdlist, convId);
	}

	/**
	 * The Handler receives a copy made by Message.obtain(msg) because the same Message is also
	 * posted to UiEventCenter. A Message instance can sit in only one queue.
	 */
	public void sendHandlerMsg(int msgWhat, int result, String convId, String messageId, Object object) {
		Message msg = Message.obtain();
		msg.what = msgWhat;
		msg.arg1 = result;
		msg.obj = object;

		Bundle bundle = new Bundle();
		bundle.putString(KEY_MESSAGE_ID, messageId);
		bundle.putString(KEY_CONVERSION_ID, convId);

		msg.setData(bundle);
		if (mHandler != null && mHandler.get() != null) {
			mHandler.get().sendMessage(Message.obtain(msg));
		}
		UiEventCenter.post("MMS_IN_EVENT_CENTER", msg);
	}

	public void sendHandlerMsg(int msgWhat, int result, String convId, List<String> messageIdlist, Object object) {
		Message msg = Message.obtain();
		msg.what = msgWhat;
		msg.arg1 = result;
		msg.obj = object;

		Bundle bundle = new Bundle();
		// The cast requires an ArrayList; any other List implementation throws ClassCastException
		// here.
		bundle.putStringArrayList(KEY_MESSAGE_IDS, (ArrayList<String>) messageIdlist);
		bundle.putString(KEY_CONVERSION_ID, convId);

		msg.setData(bundle);
		if (mHandler != null && mHandler.get() != null) {
			mHandler.get().sendMessage(Message.obtain(msg));
		}

		UiEventCenter.post("MMS_IN_EVENT_CENTER", msg);
	}

	/**
	 * enter to message list.
	 */
	public void enterMsgListUI(Context context, String convId) {
		Navigator.navigateToMessage(context, convId);
	}

	/**
	 * Get the state of SD card.
	 */
	private int checkSDCardInfo() {
		// Returns 0 when storage is usable, 9030002 when there is no card, and 9030003 when space
		// is lacking. retrieveAttachment forwards a non-zero value directly as a UI message code.
		int result = 0;
		if (!SDCardUtil.getExternalStorageCard()) {
			Print.w(TAG, "SD card is not exist.");
			result = 9030002;
		} else {
			if (!SDCardUtil.diskSpaceAvailable()) {
				Print.w(TAG, "SD card is full or unused.");
				result = 9030003;
			}
		}
		return result;
	}

	/**
	 * Send graffiti message.
	 */
	public void sendGraffitiMsg(String convId, Bitmap bitmap, boolean isGroup, boolean isService) {
		// Scales the drawing to fit within 1920×1920 and saves it as a timestamped JPEG under the
		// graffiti path, then sends it as an image message. The caller's bitmap is recycled before
		// the resize result is checked, so it is unusable after this call even when nothing is
		// sent.
		float factor = ImageUtil.get2DResizeFactor(bitmap, 1920, 1920);
		Bitmap pic = ImageUtil.resizeBitmap(bitmap, factor);

		bitmap.recycle();
		if (null == pic) {
			return;
		}

		File fileDir = new File(ConvMMSConstant.GRAFFITI_SAVE_PATH);
		if (!fileDir.exists()) {
			fileDir.mkdirs();
		}
		// The file name is the current millisecond time, for example 1234.jpg after the configured
		// directory prefix.
		String path = String.format(Locale.US, "%s%s.jpg", ConvMMSConstant.GRAFFITI_SAVE_PATH, System.currentTimeMillis());
		File sendPicFile;
		try {
			sendPicFile = ImageUtil.saveBitmap(pic, path);
		} catch (IOException e) {
			Print.d(TAG, "save graffiti picture failured");
			e.printStackTrace();
			return;
		}
		pic.recycle();

		String picPath = sendPicFile.getAbsolutePath();

		if (!TextUtils.isEmpty(picPath)) {
			MsgOfImage graffitiMessage = MsgOfImage.buildSendImageMsg(Freepp.context, convId, picPath, 0, 1, "" , false);
			graffitiMessage.setGroupMsg(isGroup);
			graffitiMessage.setServiceMsg(isService);
			sendMms(graffitiMessage);
		}
		System.gc();
	}

	/**
	 * Cancel the notification for current conversation.
	 * 
	 * @param convid
	 *            the current conversation's id.
	 */
	public void cancelNotify(String convid) {
		// When the conversation has a tracked notification, the whole set is cleared and a single
		// hide broadcast covers all tracked conversations.
		if (!TextUtils.isEmpty(convid)) {
			if (mConvIdCache.contains(convid)) {
				mConvIdCache.clear();
				Intent hideNotification = new Intent("action.hide.mms.notification");
				Freepp.context.sendBroadcast(hideNotification);
			}
		}
	}

	/**
	 * Show notification.
	 * 
	 * @param noticeConvObj
	 *            , the conversation of the message.
	 * @param noticeMsgObj
	 *            , the message to notify about.
	 */
	private void sendNotify(BaseConv noticeConvObj, BaseMsg noticeMsgObj) {
		// Shows nothing unless the single-chat notification setting is on (default true) and the
		// conversation has isRemind 1. The conversation is added to the tracked set. Only when
		// exactly one conversation is tracked does the broadcast ask to open the message list and
		// carry its id. For example, after notifications for two different conversations, the size
		// is 2 and no id is attached.
		String title;
		String content;
		if (noticeConvObj == null || noticeMsgObj == null) {
			return;
		}

		boolean isShow = Freepp.getConfig().getBoolean("key.single.chat.notification", true);
		if (isShow && noticeConvObj.isRemind == 1) {
			if (!mConvIdCache.contains(noticeConvObj.convId)) {
				mConvIdCache.add(noticeConvObj.convId);
			}
			title = getNotificationTitle();
			content = getNotificationContent(noticeMsgObj);
			boolean isEnterMsgUI = false;
			if (mConvIdCache.size() == 1) {
				isEnterMsgUI = true;
			}

			Intent showNotification = new Intent("action.show.mms.notification");
			showNotification.putExtra("key.mms.notification.title", title);
			showNotification.putExtra("key.mms.notification.content", content);
			showNotification.putExtra("key.mms.notification.is.group", noticeConvObj.convType == 2 ? true : false);
			showNotification.putExtra("key.mms.notification.enter.msglist", isEnterMsgUI);
			if (isEnterMsgUI) {
				showNotification.putExtra("key.mms.notification.conv.id", noticeMsgObj.convId);
			}
			Freepp.context.sendBroadcast(showNotification);
		}
	}

	/**
	 * Appends the current unread count when it is positive, for example "… (3)". Requires a
	 * current account.
	 */
	private String getNotificationTitle() {
		String title;
		Account account = getCurrAccount();
		int unReadCount = mConvDao.getUnReadCount(account.number);
		if (unReadCount > 0) {
			title = String.format(Locale.US, "%s %s (%d)", "FreePP", Freepp.context.getString(R.string.STR_MMS_MMS_MESSAGE),
					unReadCount);
		} else {
			title = "FreePP " + Freepp.context.getString(R.string.STR_MMS_MMS_MESSAGE);
		}
		return title;
	}

	/**
	 * The sender label falls back in order: special-service name, contact display name, vCard
	 * nickname, then the raw number. Type 5 gives label plus text with faces converted to aliases.
	 * Types 13 and 14 give the raw content without a label. Types 6–9 give "label: [type title]".
	 * Any other type returns null.
	 */
	public String getNotificationContent(BaseMsg msg) {
		if (msg == null)
			return null;
		String content = null;
		String labelName = msg.senderNumber;
		if (ConvMMSUtil.isServiceNum(msg.senderNumber)) {
			SpecialService ss = getSpecialServiceInfo(msg.senderNumber);
			if (ss != null) {
				if (!TextUtils.isEmpty(ss.name)) {
					labelName = ss.name;
				}
			}
		} else {
			Contact tempContact = ContactManagerImpl.getInstance().getContactByE164Num(msg.senderNumber);
			if (tempContact != null) {
				if (!TextUtils.isEmpty(tempContact.getDisplayName())) {
					labelName = tempContact.getDisplayName();
				}
			} else {
				VcardUiEntity tempVcard = VcardManagerImpl.getInstances().getVcardUiEntity(msg.senderNumber);
				if (tempVcard != null) {
					if (!TextUtils.isEmpty(tempVcard.getNickname())) {
						labelName = tempVcard.getNickname();
					}
				}
			}
		}
		labelName += ": ";
		if (msg.type == 5) {
			content = labelName + (String) ConvMMSUtil.parseMsgFaceToAlias(msg.content);
		} else if(msg.type == 13 || msg.type == 14 ) {
			content = msg.content;
		} else {
			String typeString = null;
			if (msg.type == 6) {
				typeString = Freepp.context.getString(R.string.STR_IMG_TITLE);
			} else if (msg.type == 7) {
				typeString = Freepp.context.getString(R.string.STR_VMS_TITLE);
			} else if (msg.type == 8) {
				typeString = Freepp.context.getString(R.string.STR_FILE_TITLE);
			} else if (msg.type == 9) {
				typeString = Freepp.context.getString(R.string.STR_MMS_MSG_TYPE_STICKER);
			}
			if(!TextUtils.isEmpty(typeString)) {
				content = String.format("%s[%s]", labelName, typeString);
			}
		}

		return content;
	}

	/**
	 * Create conversation.
	 * 
	 * @param numbers
	 *            , numbers array.
	 * @param convName
	 *            , the name of conversation.
	 */
	public void createConv(List<String> numbers, String convName) {
		// The current account number is prepended to the member list. The server's answer arrives
		// as response type 10053 and is handled by processCreateConv, which removes that number
		// again.
		Print.d(TAG, String.format("createConv --enter-- convName=%s, numbers=%s", convName, numbers.toString()));
		Account account = getCurrAccount();
		List<String> allNumbers = new ArrayList<String>();
		allNumbers.add(account.number);
		allNumbers.addAll(numbers);
		mHttpKit.createConversation(allNumbers, convName);
	}

	/**
	 * Get the effective members of conversation, if the number already in the
	 * conversation, can not be inserted.
	 */

	public List<String> getRealInvitedNumbers(String convId, List<String> members) {
		// Keeps the members not already stored for the conversation, in their given order,
		// duplicates included. An empty id or empty list yields an empty list.
		List<String> canInviteNums;
		if (TextUtils.isEmpty(convId) || members == null || members.size() == 0) {
			Print.w(TAG, "getRealInvitedNumbers: Convid or members's number is null. ");
			canInviteNums = new ArrayList<String>();
		} else {
			List<String> allNumbersInConv = mUserDao.getUserNumsInConv(convId);
			canInviteNums = new ArrayList<String>(members.size());
			for (String num : members) {
				if (!allNumbersInConv.contains(num)) {
					canInviteNums.add(num);
				}
			}
		}
		return canInviteNums;
	}

	/**
	 * Invite people to join in conversation.
	 * 
	 * @param convId
	 *            , the number's conversation.
	 * @param members
	 *            , new members.
	 */
	public void inviteMembers(String convId, List<String> members) {
		// Sends the invitation to the server address stored for the conversation. The response
		// arrives as type 10052 in processInviteConvUsers.
		Print.d(TAG, String.format("inviteMembers --enter-- convid=%s, members=%s", convId, members.toString()));
		String serverIp = mConvDao.getServerIpInConv(convId);
		mHttpKit.inviteToConversation(members, convId, serverIp);
	}

	/**
	 * Exit conversation information.
	 * 
	 * @param convId
	 *            , current conversation's id.
	 */
	public void leaveConv(String convId) {
		// The local deletion happens only when the type 10051 response succeeds, in
		// processLeaveConv.
		Print.d(TAG, String.format("leaveConv --enter-- convid=%s", convId));
		String serverIp = mConvDao.getServerIpInConv(convId);
		mHttpKit.leaveConversation(convId, serverIp);
	}

	/**
	 * Re Send message.
	 * 
	 * @param msgSerialNum
	 *            , current message's serial number.
	 * @param isGroup
	 *            , current message's destination conversation if a group, true;
	 *            otherwise, false.
	 */
	public void reSendMms(String msgSerialNum, boolean isGroup, boolean isService) {
		// Requires the stored message to exist. Only outgoing messages at status 5, or whose
		// transfer the kit reports FINISHED, are resent. Status returns to 1, msgTime is reset in
		// seconds, and a non-zero file size is recomputed from disk. The UI and the network are
		// used only when the update succeeds.
		Print.d(TAG, String.format("reSendMms --enter-- msgSerialNum=%s, isGroup=%s, isService=%s", msgSerialNum, isGroup, isService));
		BaseMsg msgObj = queryMsg(msgSerialNum);
		if ((msgObj.direction == 1) && ((msgObj.status == 5) || 
				(Freepp.http_kit.query(msgObj.msgSerialNum) == NewHttpKit.Status.FINISHED))) {
			msgObj.setGroupMsg(isGroup);
			msgObj.setServiceMsg(isService);
			msgObj.msgTime = System.currentTimeMillis() / 1000;
			msgObj.status = 1;
			if(msgObj.fileSize > 0) {
				msgObj.fileSize = ConvMMSUtil.getFileSize(msgObj.filePath);
			}
			long resultCode = mMsgDao.updateMsg(msgObj);
			if (resultCode > 0) {
				sendHandlerMsg(9030056, DB_RESULT_SUCCESS, msgObj.convId, msgSerialNum, msgObj);

                msgObj.setGroupMsg(isGroup);
                msgObj.setServiceMsg(isService);
                // Group messages must carry the conversation's server address for the kit to send
                // them.
                if (isGroup) {
                    msgObj.server = mConvDao.getServerIpInConv(msgObj.convId);
                }

                mHttpKit.sendMms(msgObj);
			}
		}
	}

	/**
	 * Send message.
	 * 
	 * @param msgObj
	 *            , the object of message should be sent.
	 */

	public void sendMms(final BaseMsg msgObj) {
		// A message addressed to the account's own number is not stored or sent; the UI only
		// receives 9030001. Otherwise a single conversation is created if needed, or a group
		// message gets its server address. Then the message is inserted. Only a positive row id
		// leads to the last-message update, file reference counting, sending, and UI 9030055. The
		// send result returns as type 10058.
		if (msgObj == null || TextUtils.isEmpty(msgObj.convId)) {
			Print.w(TAG, "sendMms: Message object is null. ");
			return;
		} else {
			Print.d(TAG, String.format("sendMms --enter-- msgObj=%s", msgObj.toString()));
		}
		Account account = getCurrAccount();
		if (msgObj.convId.equals(account.number)) {
			sendHandlerMsg(9030001, DB_RESULT_SUCCESS, msgObj.convId, msgObj.msgSerialNum);
		} else {
			if (!msgObj.isGroupMsg()) {
				if (!isExistConv(msgObj.convId)) {
					addSingleConv(msgObj.convId);
				}
			} else {
				msgObj.server = mConvDao.getServerIpInConv(msgObj.convId);
			}
			long addResult = mMsgDao.addMsg(msgObj);
			if (addResult > 0) {
				mConvDao.updateConvLastMsgInfo(msgObj.convId, account.number, addResult, msgObj.msgCreateTime);
				if (!TextUtils.isEmpty(msgObj.filePath)) {
					addResFile(msgObj.filePath);
				}
				if (!TextUtils.isEmpty(msgObj.thumbPath)) {
					addResFile(msgObj.thumbPath);
				}
				mHttpKit.sendMms(msgObj);
				sendHandlerMsg(9030055, DB_RESULT_SUCCESS, msgObj.convId, msgObj.msgSerialNum, msgObj);
			}
		}
	}
	
	/**
	 * Send forward message.
	 * 
	 * @param transmitObj
	 *            , the object of message should be sent.
	 * @param forwardMsgObj
	 *            , the object of message saved locally.
	 */

	public void sendForwardMms(BaseMsg transmitObj, BaseMsg forwardMsgObj) {
		// transmitObj is the text carrier that goes to the network, and forwardMsgObj is the media
		// message stored locally and shown in the UI. The carrier's forward JSON is copied onto
		// the stored message so both describe the same attachment.
		if (transmitObj == null || TextUtils.isEmpty(transmitObj.convId)) {
			Print.w(TAG, "sendMms: Message object is null. ");
			return;
		} else {
			Print.d(TAG, String.format("sendMms --enter-- msgObj=%s", transmitObj.toString()));
		}
		Account account = getCurrAccount();
		if (transmitObj.convId.equals(account.number)) {
			sendHandlerMsg(9030001, DB_RESULT_SUCCESS, transmitObj.convId, transmitObj.msgSerialNum);
		} else {
			if (!transmitObj.isGroupMsg()) {
				if (!isExistConv(transmitObj.convId)) {
					addSingleConv(transmitObj.convId);
				}
			} else {
				transmitObj.server = mConvDao.getServerIpInConv(transmitObj.convId);
			}
			forwardMsgObj.forward = transmitObj.forward;
			long addResult = mMsgDao.addMsg(forwardMsgObj);
			if (addResult > 0) {
				mConvDao.updateConvLastMsgInfo(transmitObj.convId, account.number, addResult, transmitObj.msgCreateTime);
				if (!TextUtils.isEmpty(forwardMsgObj.filePath)) {
					addResFile(forwardMsgObj.filePath);
				}
				if (!TextUtils.isEmpty(forwardMsgObj.thumbPath)) {
					addResFile(forwardMsgObj.thumbPath);
				}
				mHttpKit.sendMms(transmitObj);
				sendHandlerMsg(9030055, DB_RESULT_SUCCESS, transmitObj.convId, transmitObj.msgSerialNum, forwardMsgObj);
			}
		}
	}

	/**
	 * Send MRV message.
	 * 
	 * @param dstNumber
	 *            , message's destination number.
	 * @param msgSerialNum
	 *            , message's serial number in server.
	 */
	private void sendMRVMsg(String dstNumber, String msgSerialNum) {
		// Sends an MRV receipt for a received message: the server serial number plus the current
		// Unix time in seconds, addressed to the sender's number.
		Print.d(TAG, String.format("sendMRVMsg --enter-- dstNumber=%s, msgSerialNum=%s", dstNumber, msgSerialNum));
		MRV msg = new MRV();
		msg.id = msgSerialNum;
		msg.time = String.valueOf(System.currentTimeMillis() / 1000);
		mHttpKit.sendMessage(dstNumber, msg);
	}

	/**
	 * Send MRD message.
	 * 
	 * @param dstNumber
	 *            , message's destination number.
	 * @param msgSerialNum
	 *            , message's serial number in server.
	 */
	public void sendMRDMsg(String dstNumber, String msgSerialNum) {
		// Same layout as the MRV receipt. It is sent from queryMmsList and after manual attachment
		// downloads.
		Print.d(TAG, String.format("sendMRDMsg --enter-- dstNumber=%s, msgSerialNum=%s", dstNumber, msgSerialNum));
		MRD msg = new MRD();
		msg.id = msgSerialNum;
		msg.time = String.valueOf(System.currentTimeMillis() / 1000);
		mHttpKit.sendMessage(dstNumber, msg);
	}

	/**
	 * Download the thumbnail of a message.
	 * 
	 * @param msgObj
	 *            , the message.
	 */
	public void retriveThumbImg(BaseMsg msgObj) {
		// Does nothing when storage is unusable. An existing thumbnail file only triggers a UI
		// message. Otherwise, if a target file can be prepared, statuses below 11 move to 9 and
		// the download starts, with the result arriving as type 10035. If no file is available,
		// statuses up to 11 are set to 11.
		if (msgObj != null) {
			Print.d(TAG, String.format("retriveThumbImg --enter-- msgObj=%s", msgObj.toString()));
			int checkSDCard = checkSDCardInfo();
			if (checkSDCard == 0) {
				if (!TextUtils.isEmpty(msgObj.thumbPath)) {
					File thumbFile = new File(msgObj.thumbPath);
					if (thumbFile.exists()) {
						sendHandlerMsg(9030065, DB_RESULT_SUCCESS, msgObj.convId, msgObj.msgSerialNum, msgObj);
						return;
					}
				}

				File file = ConvMMSUtil.getFile(msgObj.fileName, msgObj.mime, true);
				if ((file != null) && file.exists()) {
					if (msgObj.status < 11) {
						sendHandlerMsgWhenChangeMsgStatus(msgObj.msgSerialNum, 9, msgObj.convId);
					}
					msgObj.filePath = file.getPath();
					mHttpKit.downloadThumbnail(msgObj);
				} else {
					if (msgObj.status <= 11) {
						sendHandlerMsgWhenChangeMsgStatus(msgObj.msgSerialNum, 11, msgObj.convId);
					}
				}
			}
		}
	}

	/**
	 * Download the attachment of a message.
	 * 
	 * @param msgObj
	 *            , the message.
	 */
	public void retrieveAttachment(BaseMsg msgObj) {
		// Re-reads the message so stale status is not used. Only incoming messages or ones with
		// forward JSON qualify, and statuses 13, 15 and 17 are skipped. With usable storage and a
		// target file, the status becomes 12, with the old status recorded in forward JSON.
		// Otherwise it becomes 14, and the UI gets the storage code or 9030003.
		if (msgObj != null) {
			Print.d(TAG, String.format("retrieveAttachment --enter-- msgObj=%s", msgObj.toString()));
			BaseMsg newMsgObj = queryMsg(msgObj.msgSerialNum);
			if (newMsgObj != null && (!TextUtils.isEmpty(newMsgObj.forward) || newMsgObj.direction == 2)) {
				if (newMsgObj.status == 13 || newMsgObj.status == 15 || newMsgObj.status == 17) {
					return;
				}
				int checkSDCard = checkSDCardInfo();
				File file = ConvMMSUtil.getFile(newMsgObj.fileName, newMsgObj.mime, false);
				if ((checkSDCard == 0) && (file != null) && file.exists()) {
					sendHandlerMsgWhenChangeMsgStatus(newMsgObj.msgSerialNum, 12, newMsgObj.convId, newMsgObj.forward, newMsgObj.status);
					newMsgObj.filePath = file.getPath();
					
					NewHttpKit.Status state = mHttpKit.query(newMsgObj.msgSerialNum);
					// The download is started only when the kit reports FINISHED for this serial,
					// so a transfer still running for it is not started twice.
					if(NewHttpKit.Status.FINISHED == state)
						mHttpKit.downloadAttachment(newMsgObj);
				} else {
					sendHandlerMsgWhenChangeMsgStatus(newMsgObj.msgSerialNum, 14, newMsgObj.convId);
					if (checkSDCard != 0) {
						sendHandlerMsg(checkSDCard, DB_RESULT_SUCCESS, newMsgObj.convId, newMsgObj.msgSerialNum);
					} else {
						sendHandlerMsg(9030003, DB_RESULT_SUCCESS, newMsgObj.convId, newMsgObj.msgSerialNum);
					}
				}
			}
		}
	}

	/**
	 * Retrieve conversations information.
	 * 
	 * @param serverIp
	 *            , the server's ip.
	 * @param convId
	 *            , the conversation's id.
	 */
	public void retrieveConvInfo(String serverIp, String convId) {
		mHttpKit.retrieveConvInfo(serverIp, convId);
	}

	/**
	 * Retrieve special service information.
	 * 
	 * @param number
	 *            , the number of special service.
	 */
	private void retriveSpecialServiceInfo(String number) {
		mHttpKit.retrieveServiceInfo(number);
	}

	/**
	 * Single push messages are ignored; every handled type arrives in batches through processMsgs.
	 */
	@Override
	public void processMsg(String type, PushMessage msg) {
	}

	/**
	 * Handles MRV and MRD batches by collecting the non-empty ids, updating them in one DAO call,
	 * and sending the id list as msg.obj when rows changed. A DTYM batch is processed in arrival
	 * order: MMS/MMG are buffered, and each JMG/LMG first flushes the buffer. For example, [MMS,
	 * MMG, JMG, MMS] becomes a batch of two, then the join, then a batch of one. Other types are
	 * ignored.
	 */
	@Override
	public void processMsgs(String type, List<PushMessage> msgs) {
		Print.i(TAG, "===============================================");
		if (msgs == null || msgs.size() == 0) {
			return;
		}

		if ("MRV".equals(type)) {
			List<String> data = new ArrayList<String>(msgs.size());
			for (PushMessage msg : msgs) {
				// Every element of an MRV batch must be an MRV, or the cast throws
				// ClassCastException. The same applies to MRD below.
				MRV mrvObj = (MRV) msg;
				if ((mrvObj != null) && !TextUtils.isEmpty(mrvObj.id)) {
					data.add(mrvObj.id);
				}
			}

			if (mMsgDao.processBatchMrvs(data) > 0) {
				sendHandlerMsg(9030060, DB_RESULT_SUCCESS, null, "", data);
			}
			return;
		}

		if ("MRD".equals(type)) {
			List<String> data = new ArrayList<String>(msgs.size());
			for (PushMessage msg : msgs) {
				MRD mrdObj = (MRD) msg;
				if ((mrdObj != null) && !TextUtils.isEmpty(mrdObj.id)) {
					data.add(mrdObj.id);
				}
			}
			if (mMsgDao.processBatchMrds(data) > 0) {
				sendHandlerMsg(9030061, DB_RESULT_SUCCESS, null, "", data);
			}
			return;
		}

		if ("DTYM".equals(type)) {
			List<PushMessage> datas = new ArrayList<PushMessage>(msgs.size());
			for (PushMessage msg : msgs) {
				if ("MMS".equals(msg.getType()) || "MMG".equals(msg.getType())) {
					datas.add(msg);
				} else if ("JMG".equals(msg.getType())) {
					processBatchMMSAndMMG(datas);
					processReceivedJMG((JMG) msg);
					datas.clear();
				} else if ("LMG".equals(msg.getType())) {
					processBatchMMSAndMMG(datas);
					processReceivedLMG((LMG) msg);
					datas.clear();
				}
			}
			processBatchMMSAndMMG(datas);
			// update conv
			if (mPendingConvInfos.size() != 0) {
				mHttpKit.retrieveConvInfo(mPendingConvInfos.values());
				mPendingConvInfos.clear();
			}
			return;
		}
	}

	/**
	 * Needs id, inviter and join. Duplicates are detected by the MD5 of the event JSON, which is
	 * recorded before any filtering, so the same event never runs twice until logout. Members
	 * already in the conversation are removed. If nobody is left, nothing is stored. For an
	 * unknown conversation, only conversation info is requested after storing the event message.
	 */
	private void processReceivedJMG(JMG jmg) {
		if ((jmg == null) || TextUtils.isEmpty(jmg.id) || TextUtils.isEmpty(jmg.inviter) || TextUtils.isEmpty(jmg.join)) {
			return;
		}
		Print.d(TAG, String.format("processReceivedJMG -- enter -- JsonString = %s", jmg.getJson()));

		String md5JMG = Md5Util.getMD5(jmg.getJson());
		if (mEventMsgs.contains(md5JMG)) {
			return;
		}

		// remember the event and drop members already in the conversation
		mEventMsgs.add(md5JMG);
		List<String> users = ConvMMSUtil.parseNumbers(jmg.join);
		List<String> existNums = mUserDao.getExistsNums(jmg.id, users);
		if ((existNums != null) && (existNums.size() > 0)) {
			for (String num : existNums) {
				users.remove(num);
			}
		}

		if (users.size() == 0) {
			return;
		}

		// insert a join msg
		MsgOfEvent msgObj = MsgOfEvent.buildJoinEventMsg(Freepp.context, jmg.id, jmg.inviter, ConvMMSUtil.joinNumbers(users), null, Long.valueOf(jmg.time), jmg.server);
		long addMsgRes = 0;
		if (msgObj != null) {
			addMsgRes = mMsgDao.addMsg(msgObj);
		}
		if (addMsgRes > 0) {
			BaseConv convObj = queryConv(jmg.id);
			if (convObj == null) {
				// unknown conversation, retrieve its info
				retrieveConvInfo(jmg.server, jmg.id);
			} else {
				VcardManagerImpl.getInstances().loadVcard(users);
				Account account = getCurrAccount();
				mConvDao.updateConvLastTime(msgObj.convId, account.number, msgObj.msgCreateTime);
				mUserDao.addConvUsers(jmg.id, users);
				if (notNeedSendNotifyConvId == null || !notNeedSendNotifyConvId.equals(jmg.id)) {
					sendNotify(convObj, msgObj);
				}
				sendHandlerMsg(9030026, DB_RESULT_SUCCESS, msgObj.convId, msgObj.msgSerialNum, msgObj);
			}
		}
	}

	private void processReceivedLMG(LMG lmg) {
		if (lmg == null || TextUtils.isEmpty(lmg.id) || TextUtils.isEmpty(lmg.leave)) {
			return;
		}

		Print.d(TAG, String.format("onReceivedLMG -- enter -- JsonString = %s", lmg.getJson()));

		String md5LMG = Md5Util.getMD5(lmg.getJson());
		if (mEventMsgs.contains(md5LMG)) {
			return;
		}

		mEventMsgs.add(md5LMG);
		Account currAccount = getCurrAccount();
		// The leave string is parsed into numbers. If the current number is one of them, the whole
		// conversation is deleted instead of removing members.
		int pos = ConvMMSUtil.parseNumbers(lmg.leave).indexOf(currAccount.number);
		if (pos != -1) {
			if (delConv(lmg.id) > 0) {
				sendHandlerMsg(9030030, DB_RESULT_SUCCESS, lmg.id, "");
			}
		} else {
			List<String> users = ConvMMSUtil.parseNumbers(lmg.leave);
			List<String> existNums = mUserDao.getExistsNums(lmg.id, users);
			if ((existNums == null) || (existNums.size() == 0)) {
				return;
			}
			// insert a leave relation message
			MsgOfEvent msgObj = MsgOfEvent.buildLeaveEventMsg(lmg.id, ConvMMSUtil.joinNumbers(existNums), Long.valueOf(lmg.time), lmg.server);
			long addMsgRes = 0;
			if (msgObj != null) {
				addMsgRes = mMsgDao.addMsg(msgObj);
			}
			if (addMsgRes > 0) {
				BaseConv convObj = queryConv(lmg.id);
				if (convObj == null) {
					// unknown conversation, retrieve its info
					retrieveConvInfo(lmg.server, lmg.id);
				} else {
					mConvDao.updateConvLastTime(msgObj.convId, currAccount.number, msgObj.msgCreateTime);
					mUserDao.delConvUsers(lmg.id, existNums);
					if (notNeedSendNotifyConvId == null || !notNeedSendNotifyConvId.equals(lmg.id)) {
						sendNotify(convObj, msgObj);
					}
					sendHandlerMsg(9030027, DB_RESULT_SUCCESS, msgObj.convId, msgObj.msgSerialNum, msgObj);
				}
			}
		}
	}

	/**
	 * Synchronized, so two batches do not interleave their inserts. For MMG, the group's server
	 * address is saved before processing. After processing, a BaseMsg is rebuilt from the same
	 * push object. Because processReceivedMMS/MMG may have replaced mime, size and file from
	 * forward JSON, the auto-download check sees those replaced values.
	 */
	private synchronized void processBatchMMSAndMMG(List<PushMessage> data) {
		if ((data == null) || (data.size() == 0)) {
			return;
		}

		Account account = getCurrAccount();
		if (account == null) {
			return;
		}

		for (PushMessage msg : data) {
			BaseMsg msgObj = null;
			if (msg.getType().equals("MMS")) {
				processReceivedMMS((MMS) msg);
				msgObj = ConvMMSUtil.buildReceivedMsgFromMMS((MMS) msg);
			} else {
				updateConvServer((MMG) msg, account.number);
				processReceivedMMG((MMG) msg);
				msgObj = ConvMMSUtil.buildReceivedMsgFromMMG((MMG) msg);
			}
			// Automatic download is considered only for messages that have a server address and a
			// mime other than text/plain.
			if (!TextUtils.isEmpty(msgObj.server) && !msgObj.mime.equalsIgnoreCase("text/plain")) {
				autoRetrieveAttachment(msgObj);
			}
		}
	}

	/**
	 * Runs only when the auto-download setting is on (default true) and Wi-Fi is connected. The
	 * message must still exist, be incoming and not be at status 13, 15 or 17. The download is
	 * flagged autodown, so processDownAttachment stores status 17 and sends no MRD.
	 */
	private void autoRetrieveAttachment(BaseMsg msgObj) {
		boolean isAutoDown = Freepp.getConfig().getBoolean("key.chat.auotdown", true);
		if (!isAutoDown) {
			return;
		}
		if (msgObj == null) {
			return;
		}
		NetworkInfo.State wifi = mConnectManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI).getState();
		if (wifi == NetworkInfo.State.CONNECTED) {
			Print.d(TAG, String.format("retrieveAttachment --enter-- msgObj=%s", msgObj.toString()));
			BaseMsg newMsgObj = queryMsg(msgObj.msgSerialNum);
			// skip missing messages and already downloaded attachments
			if (newMsgObj != null) {
				if (newMsgObj.direction != 2) {
					return;
				}
				if (newMsgObj.status == 13 || newMsgObj.status == 17 || newMsgObj.status == 15) {
					return;
				}

				Print.d(TAG, "autoRetrieveAttachment  msgSerialNum = " + newMsgObj.msgSerialNum);

				int checkSDCard = checkSDCardInfo();
				File file = ConvMMSUtil.getFile(newMsgObj.fileName, newMsgObj.mime, false);
				if ((checkSDCard == 0) && (file != null) && file.exists()) {
					mMsgDao.updateMsg(newMsgObj);
					newMsgObj.filePath = file.getPath();
					mHttpKit.downloadAttachment(newMsgObj, true);
				}
			}
		}
	}

	/**
	 * Stores the MMG's group address on an already-known conversation with a full-row update.
	 * Unknown conversations and MMGs missing the address or group are skipped.
	 */
	public void updateConvServer(MMG mmg, String accNum) {
		if (mmg == null) {
			return;
		}

		String server = mmg.groupAddr;
		String convId = mmg.group;
		if (TextUtils.isEmpty(server) || TextUtils.isEmpty(convId)) {
			return;
		}

		BaseConv conv = mConvDao.querySingleConv(convId, accNum);
		if (conv != null) {
			conv.server = server;
			mConvDao.updateConv(conv);
		}
	}

	/**
	 * Returns the inserted row id, or -1 for missing id, mime or sender. MRV receipts go to
	 * ordinary senders always. For service numbers, a receipt goes only when the stored service
	 * has receipt > 0; an unknown service triggers an info request and no receipt this time.
	 * Forward JSON overrides mime, size, duration, the URL-decoded file name and the doodle flag,
	 * with the last array element winning.
	 */
	public long processReceivedMMS(MMS mms) {
		long addRes = -1;
		if ((mms == null) || TextUtils.isEmpty(mms.id) || TextUtils.isEmpty(mms.mime) || TextUtils.isEmpty(mms.srcm)) {
			return addRes;
		}
		Print.d(TAG, String.format("processReceivedMMS -- enter -- jsonString = %s", mms.getJson()));

		// send mrv message if need
		if (ConvMMSUtil.isServiceNum(mms.srcm)) {
			SpecialService serviceObj = mServiceDao.querySpecialService(mms.srcm);
			if (serviceObj == null) {
				retriveSpecialServiceInfo(mms.srcm);
			} else if (serviceObj.receipt > 0) {
				sendMRVMsg(mms.srcm, mms.id);
			}
		} else {
			sendMRVMsg(mms.srcm, mms.id);
		}

		String forwardID = "";
		int isDoodle = 0;
		if (!TextUtils.isEmpty(mms.forward)) {
			JSONArray jsonArray = null;
			try {
				jsonArray = new JSONArray(mms.forward);
				for (int index = 0; index < jsonArray.length(); index++) {
					JSONObject forwardObj = jsonArray.getJSONObject(index);
					forwardID = forwardObj.optString(ConvMMSUtil.FROWARD_ID);
					mms.mime = forwardObj.optString(ConvMMSUtil.FROWARD_MIME);
					mms.size = forwardObj.optString(ConvMMSUtil.FROWARD_SIZE);
					mms.duration = forwardObj.optString(ConvMMSUtil.FROWARD_DURATION);
					String fileName = forwardObj.optString(ConvMMSUtil.FROWARD_FILENAME);
					isDoodle = forwardObj.optInt(ConvMMSUtil.FROWARD_MODIFIED);
					if (!TextUtils.isEmpty(fileName)) {
						try {
							mms.file = URLDecoder.decode(fileName, "UTF-8");
						} catch (UnsupportedEncodingException e) {
							e.printStackTrace();
						}
					}
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}

		BaseConv convObj = queryConv(mms.srcm);
		// The sender's number becomes the conversation id, and their vCard is loaded the first
		// time they write.
		if (convObj == null) {
			// Add new conv
			long addConvResult = addSingleConv(mms.srcm);
			Print.d(TAG, "onReceivedMMS: Add single conversation's result is " + addConvResult);
			VcardManagerImpl.getInstances().loadVcard(mms.srcm);
		}
		BaseMsg msgObj = ConvMMSUtil.buildReceivedMsgFromMMS(mms);
		msgObj.forwardID = forwardID;
		msgObj.isDoodle = isDoodle;
		addRes = mMsgDao.addMsg(msgObj);
		if (addRes > 0) {

			if (TextUtils.isEmpty(mms.forward)) {

				if (msgObj instanceof MsgOfSticker) {
					StickerManager.getInstances().onReceivedStickerMessage((MsgOfSticker) msgObj);
				}

				Account account = getCurrAccount();
				mConvDao.updateConvLastMsgInfo(msgObj.convId, account.number, addRes, msgObj.msgCreateTime);

				// queryConv ran before the conversation was created, so a minimal single
				// conversation with reminders on is built here to let sendNotify proceed.
				if (convObj == null) {
					convObj = new BaseConv();
					convObj.convId = mms.srcm;
					convObj.convType = 1;
					convObj.isRemind = 1;
				}
				if (notNeedSendNotifyConvId == null || !notNeedSendNotifyConvId.equals(mms.srcm)) {
					sendNotify(convObj, msgObj);
				}

				sendHandlerMsg(9030057, DB_RESULT_SUCCESS, msgObj.convId, msgObj.msgSerialNum, msgObj);
				notifyUpdateAllUnreadMsgCount();

			} else {

				if (msgObj instanceof MsgOfSticker) {
					StickerManager.getInstances().onReceivedStickerMessage((MsgOfSticker) msgObj);
				}

				Account account = getCurrAccount();
				mConvDao.updateConvLastMsgInfo(msgObj.convId, account.number, addRes, msgObj.msgCreateTime);

				if (convObj == null) {
					convObj = new BaseConv();
					convObj.convId = mms.srcm;
					convObj.convType = 1;
					convObj.isRemind = 1;
				}
				if (notNeedSendNotifyConvId == null || !notNeedSendNotifyConvId.equals(mms.srcm)) {
					sendNotify(convObj, msgObj);
				}

				sendHandlerMsg(9030057, DB_RESULT_SUCCESS, msgObj.convId, msgObj.msgSerialNum, msgObj);
				notifyUpdateAllUnreadMsgCount();
			}
		}
		return addRes;
	}

	/**
	 * Group messages trigger no MRV. The message is stored even when its group is unknown. In that
	 * case it is parked in mPendingConvInfos keyed by group, so later messages for the same group
	 * overwrite the entry and only one info request per group is made. The notification then comes
	 * from processGetConvInfo.
	 */
	public long processReceivedMMG(MMG mmg) {
		long addRes = -1;
		if ((mmg == null) || TextUtils.isEmpty(mmg.group) || TextUtils.isEmpty(mmg.id) || TextUtils.isEmpty(mmg.mime)) {
			return addRes;
		}
		Print.d(TAG, String.format("processReceivedMMG -- enter -- jsonString = %s", mmg.getJson()));
		String forwardID = "";
		int isDoodle = 0;
		if (!TextUtils.isEmpty(mmg.forward)) {
			JSONArray jsonArray = null;
			try {
				jsonArray = new JSONArray(mmg.forward);
				for (int index = 0; index < jsonArray.length(); index++) {
					JSONObject forwardObj = jsonArray.getJSONObject(index);
					forwardID = forwardObj.optString(ConvMMSUtil.FROWARD_ID);
					mmg.mime = forwardObj.optString(ConvMMSUtil.FROWARD_MIME);
					mmg.size = forwardObj.optString(ConvMMSUtil.FROWARD_SIZE);
					mmg.duration = forwardObj.optString(ConvMMSUtil.FROWARD_DURATION);
					String fileName = forwardObj.optString(ConvMMSUtil.FROWARD_FILENAME);
					isDoodle = forwardObj.optInt(ConvMMSUtil.FROWARD_MODIFIED);
					if (!TextUtils.isEmpty(fileName)) {
						try {
							mmg.file = URLDecoder.decode(fileName, "UTF-8");
						} catch (UnsupportedEncodingException e) {
							e.printStackTrace();
						}
					}
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		
		BaseMsg msgObj = ConvMMSUtil.buildReceivedMsgFromMMG(mmg);
		msgObj.forwardID = forwardID;
		msgObj.isDoodle = isDoodle;
		addRes = mMsgDao.addMsg(msgObj);
		if (addRes > 0) {
			if (TextUtils.isEmpty(mmg.forward)) {
				if (msgObj instanceof MsgOfSticker) {
					StickerManager.getInstances().onReceivedStickerMessage((MsgOfSticker) msgObj);
				}

				BaseConv convObj = queryConv(mmg.group);
				if (convObj == null) {
					mPendingConvInfos.put(mmg.group, mmg);
				} else {
					Account account = getCurrAccount();
					mConvDao.updateConvLastMsgInfo(msgObj.convId, account.number, addRes, msgObj.msgCreateTime);
					if (notNeedSendNotifyConvId == null || !notNeedSendNotifyConvId.equals(mmg.group)) {
						sendNotify(convObj, msgObj);
					}
					sendHandlerMsg(9030057, DB_RESULT_SUCCESS, msgObj.convId, msgObj.msgSerialNum, msgObj);
					notifyUpdateAllUnreadMsgCount();
				}
			} else {
				if (msgObj instanceof MsgOfSticker) {
					StickerManager.getInstances().onReceivedStickerMessage((MsgOfSticker) msgObj);
				}

				BaseConv convObj = queryConv(mmg.group);
				if (convObj == null) {
					mPendingConvInfos.put(mmg.group, mmg);
				} else {
					Account account = getCurrAccount();
					mConvDao.updateConvLastMsgInfo(msgObj.convId, account.number, addRes, msgObj.msgCreateTime);
					if (notNeedSendNotifyConvId == null || !notNeedSendNotifyConvId.equals(mmg.group)) {
						sendNotify(convObj, msgObj);
					}
					sendHandlerMsg(9030057, DB_RESULT_SUCCESS, msgObj.convId, msgObj.msgSerialNum, msgObj);
					notifyUpdateAllUnreadMsgCount();
				}
			}
		}
		return addRes;
	}

	/**
	 * Dispatches on the response type code. Codes not listed are ignored.
	 */
	@Override
	public void callBackListener(ReqResponse reqResponse) {
		if (reqResponse != null) {
			switch (reqResponse.getType()) {
			case 10053:
				processCreateConv(reqResponse);
				break;
			case 10050:
				processGetConvInfo(reqResponse);
				break;
			case 10052:
				processInviteConvUsers(reqResponse);
				break;
			case 10051:
				processLeaveConv(reqResponse);
				break;
			case 10058:
				processSendMms(reqResponse);
				break;
			case 10035:
				processDownThumbnail(reqResponse);
				break;
			case 10034:
				processDownAttachment(reqResponse);
				break;
			case 10049:
				processGetSpecialInfo(reqResponse);
				break;
			case 10036:
				processGetSpecialIcon(reqResponse);
				break;
			}
		}
	}

	/**
	 * A failure sends 9030023 with the server's result code in arg1. On success, attendeemax must
	 * be numeric, or Integer.parseInt throws. The own number that createConv prepended is removed.
	 * The group conversation (type 2, createTime in seconds) is inserted, its members are stored,
	 * and a join event lists them together with the numbers the server reported as failed.
	 */
	private void processCreateConv(ReqResponse reqResponse) {
		int result = reqResponse.getResultCode();
		Map<String, String> httpValues = reqResponse.getHttpValue();
		Map<String, Object> extraValues = reqResponse.getTransmissionValue();

		if (result != 0) {
			sendHandlerMsg(9030023, result, null, "");
		} else {

			String convid = httpValues.get("group");
			int maxcnt = Integer.parseInt(httpValues.get("attendeemax"));
			String failedNumbers = httpValues.get("failure");

			String convName = (String) extraValues.get("name");
			List<String> convNumbers = (List<String>) extraValues.get("numbers");
			Print.d(TAG, String.format("processCreateConv -- enter -- paramters: result=%d, convid=%s, maxcnt=%d, failedNumbers=%s", new Object[] { result, convid, maxcnt, failedNumbers }));

			Account currAccount = getCurrAccount();
			convNumbers.remove(currAccount.number);

			BaseConv convObj = new BaseConv();
			convObj.convId = convid;
			convObj.convName = convName;
			convObj.convType = 2;
			convObj.createrNumber = currAccount.number;
			convObj.createTime = System.currentTimeMillis() / 1000;
			convObj.isRemind = 1;
			convObj.regNumber = currAccount.number;
			convObj.regFreePPID = currAccount.freeppId;
			convObj.maxUsersCnt = maxcnt;
			convObj.convUserNumbers = convNumbers;

			long addConvRes = mConvDao.addConv(convObj);
			if (addConvRes <= 0) {
				sendHandlerMsg(9030023, DB_RESULT_FAILED, convObj.convId, "", convObj);
			} else {
				mUserDao.addConvUsers(convid, convNumbers);

				BaseMsg msgObj = MsgOfEvent.buildJoinEventMsg(Freepp.context, convObj.convId, currAccount.number, ConvMMSUtil.joinNumbers(convNumbers),
						failedNumbers, 0, "");
				mMsgDao.addMsg(msgObj);
				mConvDao.updateConvLastTime(convid, currAccount.number, msgObj.msgCreateTime);

				sendHandlerMsg(9030023, DB_RESULT_SUCCESS, convObj.convId, "", convObj);
			}
		}
	}

	/**
	 * Numbers already stored in the conversation are removed from both the added list and the
	 * failed list, so the join event shows only real changes. The extras must hold the convid and
	 * numbers passed by the invite request.
	 */
	private void processInviteConvUsers(ReqResponse reqResponse) {
		int result = reqResponse.getResultCode();
		Map<String, String> httpValues = reqResponse.getHttpValue();
		Map<String, Object> extraValues = reqResponse.getTransmissionValue();

		String convid = (String) extraValues.get("convid");
		if (result != 0) {
			sendHandlerMsg(9030028, result, convid, "");
		} else {
			String failedNumbers = httpValues.get("failure");
			List<String> convNumbers = (List<String>) extraValues.get("numbers");

			Print.d(TAG, String.format("processInviteConvUsers -- enter -- paramters: result=%d, convid=%s, failedNumbers=%s",
					new Object[] { result, convid, failedNumbers }));

			if (!isExistConv(convid)) {
				Print.w(TAG, "processInviteConvUsers: Convid is not exist in db.");
				sendHandlerMsg(9030028, DB_RESULT_FAILED, convid, "");
			} else {
				List<String> existNums = mUserDao.getExistsNums(convid, convNumbers);
				List<String> failedNums = ConvMMSUtil.parseNumbers(failedNumbers);
				if ((existNums != null) && (existNums.size() > 0)) {
					for (String num : existNums) {
						convNumbers.remove(num);
						failedNums.remove(num);
					}
				}

				long addConvUsersRes = mUserDao.addConvUsers(convid, convNumbers);
				if (addConvUsersRes <= 0) {
					sendHandlerMsg(9030028, DB_RESULT_FAILED, convid, "");
				} else {
					Account currAccount = getCurrAccount();
					BaseMsg msgObj = MsgOfEvent.buildJoinEventMsg(Freepp.context, convid, currAccount.number, ConvMMSUtil.joinNumbers(convNumbers),
							ConvMMSUtil.joinNumbers(failedNums), 0, "");
					long addMsgRes = 0;
					if (msgObj != null) {
						addMsgRes = mMsgDao.addMsg(msgObj);
					}
					if (addMsgRes > 0) {
						mConvDao.updateConvLastTime(convid, currAccount.number, msgObj.msgCreateTime);
					}
					sendHandlerMsg(9030028, DB_RESULT_SUCCESS, convid, "");
				}
			}
		}
	}

	/**
	 * A successful leave for a conversation that is already gone locally still reports success.
	 */
	private void processLeaveConv(ReqResponse reqResponse) {
		int result = reqResponse.getResultCode();
		Map<String, Object> extraValues = reqResponse.getTransmissionValue();
		String convid = (String) extraValues.get("convid");
		Print.d(TAG, String.format("processLeaveConv -- enter -- paramters: result=%d, convid=%s", new Object[] { result, convid }));

		if (result != 0) {
			sendHandlerMsg(9030029, result, convid, "");
		} else {
			boolean isExist = isExistConv(convid);
			if (!isExist) {
				sendHandlerMsg(9030029, DB_RESULT_SUCCESS, convid, "");
			} else {
				long delConvRes = delConv(convid);
				if (delConvRes <= 0) {
					sendHandlerMsg(9030029, DB_RESULT_FAILED, convid, "");
				} else {
					sendHandlerMsg(9030029, DB_RESULT_SUCCESS, convid, "");
				}
			}

		}
	}

	/**
	 * Non-zero results are ignored without a UI message. The conversation id, a positive attendee
	 * maximum, the owner, the server and the members are all required. For an unknown
	 * conversation, the group is inserted and a notification is shown for its latest stored
	 * message, which is where deferred MMG messages get their notification. For a known
	 * conversation, only missing or changed fields are updated.
	 */
	private void processGetConvInfo(ReqResponse reqResponse){
		int result = reqResponse.getResultCode();
		if(result == 0){
			Map<String, String> httpValues = reqResponse.getHttpValue();
			Map<String, Object> extraValues = reqResponse.getTransmissionValue();

			String convid = (String) extraValues.get("convid");
			String groupname = httpValues.get("groupname");
			// A missing maximum becomes 0, which makes the required-field check below return.
			int maxcnt = TextUtils.isEmpty(httpValues.get("attendeemax")) ? 0 : Integer.parseInt(httpValues.get("attendeemax"));
			String creater = httpValues.get("owner");
			String server = httpValues.get("server");
			long createtime = TextUtils.isEmpty(httpValues.get("create_time")) ? 0 : Long.parseLong(httpValues.get("create_time"));
			String numbers = httpValues.get("member");

			Print.d(TAG, String.format("processGetConvInfo -- enter -- paramters: convid=%s, groupname=%s, maxcnt=%d, creater=%s, server=%s, createtime=%d, numbers=%s",
					new Object[]{convid, groupname, maxcnt, creater, server, createtime, numbers}));

			if(TextUtils.isEmpty(convid) || (maxcnt <= 0) || TextUtils.isEmpty(creater) || TextUtils.isEmpty(server) || TextUtils.isEmpty(numbers)){
				return;
			}

			try {
				if (!TextUtils.isEmpty(groupname)) {
					groupname = URLDecoder.decode(groupname, "UTF-8");
				}
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}

			Account currAccount = getCurrAccount();
			List<String> members = ConvMMSUtil.parseNumbers(numbers);
			members.remove(currAccount.number);
			if(members.size() > 0){
				VcardManagerImpl.getInstances().loadVcard(members);
			}

			// add conv, update if need or insert if necessary
			BaseConv convObj = queryConv(convid);
			if(convObj == null){
				BaseConv newConvObj = new BaseConv();
				newConvObj.convId = convid;
				newConvObj.convName = groupname;
				newConvObj.convType = 2;
				newConvObj.createrNumber = creater;
				if (createtime <= 0) {
					createtime = System.currentTimeMillis() / 1000;
				}
				newConvObj.createTime = createtime;
				newConvObj.isRemind = 1;
				newConvObj.regNumber = currAccount.number;
				newConvObj.regFreePPID = currAccount.freeppId;
				newConvObj.maxUsersCnt = maxcnt;
				newConvObj.server = server;

				long addConvRes = mConvDao.addConv(newConvObj);
				if(addConvRes > 0){
					mUserDao.addConvUsers(convid, members);
					mConvDao.updateConvLastMsgInfo(newConvObj.convId, currAccount.number);
					BaseMsg lastMsgObj = mMsgDao.queryLastMsg(convid);
					if (notNeedSendNotifyConvId == null || !notNeedSendNotifyConvId.equals(convid)) {
						sendNotify(newConvObj, lastMsgObj);
					}

					sendHandlerMsg(9030024, DB_RESULT_SUCCESS, convid, "");
					notifyUpdateAllUnreadMsgCount();
				}
			} else {
				Print.d(TAG, "processGetConvInfo -- update conv info");
				String updateName = null;
				String updateIp = null;
				// if exist groupname and it's empty in db, update
				if (!TextUtils.isEmpty(groupname)) {
					if (TextUtils.isEmpty(convObj.convName)) {
						updateName = groupname;
					}
				}

				// if no ip yet or it's different from previous, update
				if (TextUtils.isEmpty(convObj.server) || !convObj.server.equals(server)) {
					updateIp = server;
				}

				long updateBaseInfoRes = 0;
				long updateMemberRes = 0;
				if (!TextUtils.isEmpty(updateName) || !TextUtils.isEmpty(updateIp)) {
					Print.d(TAG, String.format("processGetConvInfo -- update conv base info, updateName=%s, updateIp=%s", new Object[] { updateName, updateIp }));
					BaseConv updateObj = new BaseConv();
					updateObj.convId = convid;
					updateObj.regNumber = currAccount.number;
					updateObj.convName = updateName;
					updateObj.server = updateIp;
					updateBaseInfoRes = mConvDao.updateConv(updateObj);
				}

				if (members.size() > 0) {
					updateMemberRes = mUserDao.syncMembers(convid, members);
				}
				if (updateBaseInfoRes > 0 || updateMemberRes > 0) {
					sendHandlerMsg(9030150, DB_RESULT_SUCCESS, convid, "");
				}
			}
		}
	}
	
	/**
	 * The extras must contain serialnum, convId and an Integer isForwardMsg; unboxing a missing
	 * value throws NullPointerException. Result 0 stores status 2 and any other result stores 5. A
	 * forwarded message shows a success or failure prompt. Result 1000 also shows the busy prompt,
	 * so a failed forward with result 1000 opens two prompts.
	 */
	private void processSendMms(ReqResponse reqResponse) {
		int result = reqResponse.getResultCode();
		Map<String, Object> extraValues = reqResponse.getTransmissionValue();
		String msgSerialNum = (String) extraValues.get("serialnum");
		String converId = String.valueOf(extraValues.get("convId"));
		int isForward = (Integer) extraValues.get("isForwardMsg");

		int newStatus = result == 0 ? 2 : 5;
		BaseMsg msgObj = new BaseMsg();
		msgObj.msgSerialNum = msgSerialNum;
		msgObj.status = newStatus;

		long rowId = mMsgDao.updateMsg(msgObj);
		if (rowId > 0) {
			sendHandlerMsg(9030067, DB_RESULT_SUCCESS, converId, msgSerialNum);
		}
		
		if (1 == isForward) {
			Intent toast = new Intent("action.remind.forward.msg");
			String msg = Freepp.context.getString(R.string.STR_FORWARD_MSG_SUCESS);
			if (result != 0) {
				msg = Freepp.context.getString(R.string.STR_FORWARD_MSG_FAILED);
			}
			toast.putExtra("key.toast.content", msg);
			toast.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			Freepp.context.startActivity(toast);
		}
		if (1000 == result) {
			Intent toast = new Intent("action.remind.forward.msg");
			String msg = Freepp.context.getString(R.string.STR_SYSTEM_BUSY_TIP);
			toast.putExtra("key.toast.content", msg);
			toast.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			Freepp.context.startActivity(toast);
		}
	}

	/**
	 * If the message no longer exists, the downloaded file is deleted. A successful non-empty
	 * download sets thumbPath, moves status 9 to 10, and counts the file reference. An empty file
	 * or a failure moves status 9 to 11 and deletes the file.
	 */
	private void processDownThumbnail(ReqResponse reqResponse) {
		int result = reqResponse.getResultCode();
		Map<String, Object> extraValues = reqResponse.getTransmissionValue();

		String msgSerialNum = (String) extraValues.get("serialnum");
		String path = (String) extraValues.get("filepath");
		String convId = (String) extraValues.get("convId");
		File file = new File(path);

		Print.d(TAG, String.format("processDownThumbnail -- enter -- paramters: msgSerialNum=%s, path=%s, resultcode=%d", new Object[] { msgSerialNum, path, result }));

		BaseMsg msgObj = queryMsg(msgSerialNum);
		if (msgObj == null) {
			if (file.exists()) {
				file.delete();
				return;
			}
		} else {
			if (result == 0) {
				if (file.length() == 0) {
					if (msgObj.status == 9) {
						sendHandlerMsgWhenChangeMsgStatus(msgSerialNum, 11, convId);
					}

					if (file.exists()) {
						file.delete();
					}
				} else {
					msgObj.thumbPath = path;
					if (msgObj.status == 9) {
						msgObj.status = 10;
					}
					long rowId = mMsgDao.updateMsg(msgObj);
					if (rowId > 0) {
						addResFile(path);
						sendHandlerMsg(9030065, DB_RESULT_SUCCESS, msgObj.convId, msgSerialNum, msgObj);
					}
				}
			} else {
				if (msgObj.status == 9) {
					sendHandlerMsgWhenChangeMsgStatus(msgSerialNum, 11, convId);
				}

				if (file.exists()) {
					file.delete();
				}
			}
		}
	}

	/**
	 * An empty or failed download sets status 14 and deletes the file. On success, an MRD is sent
	 * only for non-forwarded messages in single conversations whose service, if any, wants
	 * receipts, and never for autodown. The status becomes 15 when an MRD was sent, 17 for
	 * autodown, and 13 otherwise. For example, a manual download in a group stores 13.
	 */
	private void processDownAttachment(ReqResponse reqResponse) {
		int result = reqResponse.getResultCode();
		Map<String, Object> extraValues = reqResponse.getTransmissionValue();

		String msgSerialNum = (String) extraValues.get("serialnum");
		String path = (String) extraValues.get("filepath");
		boolean autodown = false;
		if (extraValues.containsKey("autodown")) {
			autodown = (Boolean) extraValues.get("autodown");
		}
		File file = new File(path);

		Print.d(TAG, String.format("processDownAttachment -- enter -- paramters: msgSerialNum=%s, path=%s, resultcode=%d", new Object[] { msgSerialNum, path, result }));

		BaseMsg msgObj = queryMsg(msgSerialNum);
		if (msgObj == null) {
			if (file.exists()) {
				file.delete();
				return;
			}
		} else {
			if (result == 0) {
				if (file.length() == 0) {
					sendHandlerMsgWhenChangeMsgStatus(msgSerialNum, 14, msgObj.convId);
					if (file.exists()) {
						file.delete();
					}
				} else {
					BaseConv convObj = queryConv(msgObj.convId);
					boolean needSendMrd = false;
					if (TextUtils.isEmpty(msgObj.forward)) {
						if (convObj != null && convObj.convType == 1) {
							if (convObj.isService) {
								SpecialService ss = getSpecialServiceInfo(msgObj.convId);
								if (ss != null && ss.receipt > 0) {
									needSendMrd = true;
								} else {
									needSendMrd = false;
								}
							} else {
								needSendMrd = true;
							}
						}
					}

					if (autodown) {
						needSendMrd = false;
					}

					if (TextUtils.isEmpty(msgObj.forward)) {
						if (needSendMrd) {
							if (!autodown) {
								sendMRDMsg(msgObj.convId, msgSerialNum);
							}
						}
					}

					msgObj.filePath = path;
					msgObj.status = needSendMrd ? 15 : autodown ? 17 : 13;
					long rowId = mMsgDao.updateMsg(msgObj);
					if (rowId > 0) {
						addResFile(path);
						sendHandlerMsg(9030066, DB_RESULT_SUCCESS, msgObj.convId, msgSerialNum);
					}
				}
			} else {
				sendHandlerMsgWhenChangeMsgStatus(msgSerialNum, 14, msgObj.convId);
				if (file.exists()) {
					file.delete();
				}
				if (1000 == result) {
					Intent toast = new Intent("action.remind.forward.msg");
					String msg = Freepp.context.getString(R.string.STR_SYSTEM_BUSY_TIP);
					toast.putExtra("key.toast.content", msg);
					toast.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					Freepp.context.startActivity(toast);
				}
			}
		}
	}

	/**
	 * The service JSON must contain name.cn, name.tw and name.default as needed, plus face, freepp
	 * and need-mrv-mrd. A missing key aborts without storing. The name is picked by the default
	 * locale's country code: "CN", "TW", or the default entry.
	 */
	private void processGetSpecialInfo(ReqResponse reqResponse) {
		if (reqResponse.getResultCode() == 0) {
			Map<String, String> httpValues = reqResponse.getHttpValue();
			Map<String, Object> extraValues = reqResponse.getTransmissionValue();

			String serviceNum = (String) extraValues.get("number");
			String json = httpValues.get("info");
			Print.d(TAG, String.format("processGetSpecialInfo -- enter -- paramters: serviceNum=%s, json=%s", new Object[] { serviceNum, json }));
			if (TextUtils.isEmpty(serviceNum) || TextUtils.isEmpty(json)) {
				return;
			}

			String ssName;
			String headerUrl;
			SpecialService ss;
			try {
				JSONObject jsonObj = new JSONObject(json);
				JSONObject name = jsonObj.getJSONObject("name");
				String language = Locale.getDefault().getCountry();
				if (language.equals("CN")) {
					ssName = name.getString("cn");
				} else if (language.equals("TW")) {
					ssName = name.getString("tw");
				} else {
					ssName = name.getString("default");
				}
				headerUrl = jsonObj.getString("face");
				ss = new SpecialService();
				ss.name = ssName;
				ss.number = serviceNum;
				ss.freeppNumber = jsonObj.getString("freepp");
				ss.receipt = jsonObj.getInt("need-mrv-mrd");
			} catch (JSONException e) {
				Print.w(TAG, "processGetSpecialInfo: Parse json string is error. info=" + e.getMessage());
				return;
			}

			long addServiceRes = mServiceDao.addSpecialService(ss);
			if (addServiceRes > 0) {
				// download speical icon
				if (!TextUtils.isEmpty(headerUrl)) {
					int checkSDCard = checkSDCardInfo();
					if (checkSDCard == 0) {
						// The icon file is named after the last path segment of the URL, for
						// example a/b/icon.png gives icon.png. The download starts only when
						// storage is usable and the target file exists.
						String imageName = headerUrl.substring(headerUrl.lastIndexOf("/") + 1);
						File file = ConvMMSUtil.getFile(imageName, "spec", false);
						if ((file != null) && file.exists()) {
							mHttpKit.downloadServiceIcon(ss.number, headerUrl, file.getPath());
						}

					}
				}
				sendHandlerMsg(9030010, DB_RESULT_SUCCESS, ss.number, "");
			}
		}
	}

	/**
	 * A non-empty downloaded icon path is saved on the service record. A failed or empty download
	 * is deleted instead.
	 */
	private void processGetSpecialIcon(ReqResponse reqResponse) {
		int result = reqResponse.getResultCode();
		Map<String, Object> extraValues = reqResponse.getTransmissionValue();

		String number = (String) extraValues.get("number");
		String path = (String) extraValues.get("filepath");
		File imageFile = new File(path);
		Print.d(TAG, String.format("processGetSpecialIcon -- enter -- paramters: number=%s, path=%s, resultcode=%d", new Object[] { number, path, result }));

		if ((result == 0) && (imageFile.length() != 0)) {
			SpecialService ss = new SpecialService();
			ss.number = number;
			ss.image = path;
			long updateServiceRes = mServiceDao.updateSpecialService(ss);
			if (updateServiceRes > 0) {
				sendHandlerMsg(9030011, DB_RESULT_SUCCESS, number, "");
			}
		} else {
			if (imageFile.exists()) {
				imageFile.delete();
			}
		}
	}

	/**
	 * The ids are copied, SQL-quoted with DatabaseUtils.sqlEscapeString and joined with commas for
	 * the DAO. For example, a and b'c become 'a','b''c'. A null or empty list returns an empty map
	 * without a query.
	 */
	public Map<String, Draft> getDraftMsg(List<String> convID){
		Map<String, Draft> draftMap = new HashMap<String, Draft>();
		if(convID == null || convID.size() <= 0){
			return draftMap;
		} else {
			List<String> convid = new ArrayList<String>();
			convid.addAll(convID);
			StringBuffer sb = new StringBuffer();
			for (String id : convid) {
				sb.append(DatabaseUtils.sqlEscapeString(String.valueOf(id))).append(",");
			}
			String quotedIds = sb.substring(0, sb.length() - 1);
			
			draftMap = mDraftDao.getDrafts(quotedIds);
		}
		return draftMap;
	}
	
	/**
	 * Builds the same quoted id list as getDraftMsg and asks for the latest
	 * GET_LAST_TO_TOP_MSGCOUNT messages per conversation.
	 */
	public Map<String, List<BaseMsg>> getLastToTopMags(List<String> convID) {
		Map<String, List<BaseMsg>> msgMap = new HashMap<String, List<BaseMsg>>();
		if(convID == null || convID.size() <= 0){
			return msgMap;
		} else {
			List<String> convid = new ArrayList<String>();
			convid.addAll(convID);
			StringBuffer sb = new StringBuffer();
			for (String id : convid) {
				sb.append(DatabaseUtils.sqlEscapeString(String.valueOf(id))).append(",");
			}
			String quotedIds = sb.substring(0, sb.length() - 1);
			
			msgMap = mMsgDao.getLastToTopMsgs(quotedIds, GET_LAST_TO_TOP_MSGCOUNT);
		}
		return msgMap;
	}
	
	/**
	 * An empty id returns an empty list instead of querying.
	 */
	public List<BaseMsg> queryImageMessages(String convid){
		if(TextUtils.isEmpty(convid)){
			Print.w(TAG, "queryImageMessages convid was null.");
			return new ArrayList<BaseMsg>();
		} 
		
		Print.i(TAG, "queryImageMessages convid = " + convid);
		return mMsgDao.queryImageMsgs(convid);
	}
	
	/**
	 * The current account only decides whether the DAO is queried; the DAO call takes no account
	 * number, and its map replaces the one allocated above.
	 */
	public HashMap<String, String> queryConvMap() {
		HashMap<String, String> map;
		Account account = getCurrAccount();
		if (account == null || TextUtils.isEmpty(account.number)) {
			map = new HashMap<String,String>();
		} else {
			map = new HashMap<String,String>();
			map = mConvDao.queryAllConvsInfoMap();
		}
		return map;
	}
	
	/**
	 * Same request as retrieveConvInfo; the answer is handled by processGetConvInfo.
	 */
	public void getRetrieveConvInfo(String ip, String convId) {
		mHttpKit.retrieveConvInfo(ip,convId);
	}
	
	/**
	 * As in queryConvMap, the account only gates the query, and the DAO's map is returned as is.
	 */
	public HashMap<String, String> queryMsgMap() {
		HashMap<String, String> map;
		Account account = getCurrAccount();
		if (account == null || TextUtils.isEmpty(account.number)) {
			map = new HashMap<String,String>();
		} else {
			map = new HashMap<String,String>();
			map = mMsgDao.queryAllMsgInfoMap();
		}
		return map;
	}


}
