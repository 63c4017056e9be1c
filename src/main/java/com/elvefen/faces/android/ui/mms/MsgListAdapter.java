/*
 * Backs the conversation message list: each BaseMessage's numeric type is mapped to one of 28 row
 * styles, a matching layout is inflated, and a MsgItem wrapper built over it is kept as the row
 * view's tag, so recycled rows are rebound instead of rebuilt. While binding, getView also records
 * the wrapper in a small LRU cache keyed by message serial number. The refresh methods and the
 * voice playback calls use that cache to update a visible row without a full rebind, and
 * notifyDataSetChanged empties it. Avatar taps open a profile page or toggle selection, and avatar
 * long presses build an action menu; both store the touched message in m_baseMsg for the popup and
 * dialog callbacks that run later. Selection mode (mIsOpen), the static delete_forword flag and a
 * pending translation all change how rows are bound.
 */
package com.elvefen.faces.android.ui.mms;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.Handler;
import android.support.v4.util.LruCache;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.elvefen.faces.android.R;
import com.elvefen.faces.android.db.dao.IndexedList;
import com.elvefen.faces.android.db.nimdao.MessageDao;
import com.elvefen.faces.android.entity.nim.BaseMessage;
import com.elvefen.faces.android.entity.nim.BaseProfile;
import com.elvefen.faces.android.entity.nim.GroupShortcut;
import com.elvefen.faces.android.entity.nim.MyProfile;
import com.elvefen.faces.android.entity.nim.menu.MenuAction;
import com.elvefen.faces.android.entity.nim.menu.MenuHelper;
import com.elvefen.faces.android.manager.message.nim.MessageUiMessage;
import com.elvefen.faces.android.manager.nim.DeviceManager;
import com.elvefen.faces.android.manager.nim.GroupManager;
import com.elvefen.faces.android.manager.nim.MessageManager;
import com.elvefen.faces.android.manager.nim.NIMFriendManager;
import com.elvefen.faces.android.manager.nim.NIMProfileManager;
import com.elvefen.faces.android.ui.Navigator;
import com.elvefen.faces.android.ui.contact.FriendInfoActivity;
import com.elvefen.faces.android.ui.dialog.DialogFactory;
import com.elvefen.faces.android.utility.JscUtil;
import com.elvefen.faces.android.utility.Print;
import com.elvefen.faces.android.utility.Util;
import com.elvefen.faces.android.utility.nim.ConvMsgUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class MsgListAdapter extends BaseAdapter {
	public static final String TAG = "MsgListAdapter";

	static final int ITEM_ID_SEND_MSG = 0;
	static final int ITEM_AUDIO_CALL_OUT = 1;
	static final int ITEM_VIDEO_CALL_OUT = 2;
	static final int ITEM_SET_ALIAS = 3;

	/**
	 * Row styles returned by getItemViewType; ListView requires each one to lie in
	 * 0..getViewTypeCount()-1, so a new style must take the next number and raise
	 * TOTAL_ITEM_STYLE.
	 */
	private static final int ITEM_STYLE_SEND_TEXT = 0;
	private static final int ITEM_STYLE_RECEIVED_TEXT = 1;
	private static final int ITEM_STYLE_SEND_IMAGE = 2;
	private static final int ITEM_STYLE_RECEIVED_IMAGE = 3;
	private static final int ITEM_STYLE_SEND_AUDIO = 4;
	private static final int ITEM_STYLE_RECEIVED_AUDIO = 5;
	private static final int ITEM_STYLE_SEND_ATTACH = 6;
	private static final int ITEM_STYLE_RECEIVED_ATTACH = 7;
	private static final int ITEM_STYLE_SEND_STICKER = 8;
	private static final int ITEM_STYLE_RECEIVED_STICKER = 9;
	private static final int ITEM_STYLE_TIMETIP = 10;
	private static final int ITEM_STYLE_EVENT = 11;
	private static final int ITEM_STYLE_SEND_NORMAL_CALL = 12;
	private static final int ITEM_STYLE_SEND_NO_ANSWER = 13;
	private static final int ITEM_STYLE_SEND_CANCEL = 14;
	private static final int ITEM_STYLE_RECEIVE_NORMAL_CALL = 15;
	private static final int ITEM_STYLE_RECEIVE_REJECT = 16;
	private static final int ITEM_STYLE_RECEIVE_MISSED_CALL = 17;
	private static final int ITEM_STYLE_SEND_ANYFILE = 18;
	private static final int ITEM_STYLE_RECEIVED_ANYFILE = 19;
	private static final int ITEM_STYLE_SEND_VIDEO = 20;
	private static final int ITEM_STYLE_RECEIVED_VIDEO = 21;
	private static final int ITEM_STYLE_RECEIVE_ROBOT_MSG = 22;
	private static final int ITEM_STYLE_SEND_RULE = 23;
	private static final int ITEM_STYLE_RECEIVED_RULE = 24;
	private static final int ITEM_STYLE_RECEIVED_CONTACT = 25;
	private static final int ITEM_STYLE_SEND_CONTACT = 26;
	private static final int ITEM_STYLE_WITHDRAW = 27;
	
	/**
	 * Must stay one above the highest style (27 here), since getViewTypeCount returns it and
	 * ListView sizes its recycle pools from it.
	 */
	private static final int TOTAL_ITEM_STYLE = 28;
	
	/**
	 * When true, a message whose withdraw status is 1 is drawn with the withdraw row whatever its
	 * type; being static, it applies to every adapter instance at once.
	 */
	public static boolean supportMsgWithdraw = true;
	
	/**
	 * Maximum entries in mContentViews; LruCache counts each entry as 1 unless sizeOf is
	 * overridden, so at most 30 serial numbers map to wrappers and the least recently used is
	 * dropped beyond that.
	 */
	private static final int CACHE_SIZE = 30;
	/**
	 * Static and so shared by all instances; when 1, getView passes mIsOpen to setCheckItem for
	 * every message type instead of forcing false for call-log and sticker rows.
	 */
	private static int delete_forword = 0;
	
	public static void setDeleteOrForWord(int delete_forword){
		MsgListAdapter.delete_forword  = delete_forword;
	}
	
	/**
	 * Serial number to the MsgItem currently showing that message, filled in getView and read by
	 * the refresh and audio methods; a miss means the message is not bound to a live, cached row.
	 */
	private LruCache<String, MsgItem> mContentViews;
	/**
	 * Read both by position (getCount, getItem, getView) and by serial number (the audio methods).
	 */
	private IndexedList mAllData;
	private MsgListActivity mMsgListActivity;
	private Handler mUiHandler;
	private int[] m_photoLocation = new int[2];
	/**
	 * Message of the most recently tapped or long-pressed avatar; the popup and menu callbacks
	 * read it when they fire, not when they were set up.
	 */
	private BaseMessage m_baseMsg;
	private LayoutInflater m_Inflater;
	private PopupWindow m_popupWindow;
	private LinearLayout m_layoutCall;
	private LinearLayout m_layoutMms;
	private LinearLayout m_layoutDetail;
	/**
	 * Id used to match group shortcuts and local profiles in the long-press menu; for robot ids it
	 * is the id returned by DeviceManager rather than the raw profile id.
	 */
	private String longClickAvatarId;
	private boolean mIsGroup;
	
	/**
	 * Selection mode; while true, avatar taps and long presses toggle the message's selection
	 * instead of opening profiles or menus.
	 */
	private boolean mIsOpen;
	private HashMap<String, Boolean> mCheckMap;
	/**
	 * Held by reference from the constructor and handed to every setCheckItem call, so the items
	 * and the caller work on the same list.
	 */
	private List<BaseMessage> mCheckList;
	
	/**
	 * Pending translation text and the serial number it belongs to; getView applies them when it
	 * binds the message with that serial number.
	 */
	private String translate;
	private String msgId;

	/**
	 * Avatar id to group shortcut; its menu actions are added to the long-press menu for ID types
	 * 13 and 23 in group chats.
	 */
	private Map<String, GroupShortcut> mGroupShortcutMap = new HashMap<String, GroupShortcut>();

	/**
	 * The popup is built once here; mIsGroup stays false until setConvType is called.
	 */
	public MsgListAdapter(MsgListActivity msgListActivity, IndexedList data, Handler uiHandler, List<BaseMessage> checklist) {
		mMsgListActivity = msgListActivity;
		mAllData = data;
		mUiHandler = uiHandler;
		mCheckList = checklist;
		mContentViews = new LruCache<String, MsgItem>(CACHE_SIZE);
		initPopuptWindow(msgListActivity);
	}
	
	/**
	 * Read at bind time and by the avatar listeners, so a change only shows on rows bound after
	 * it.
	 */
	public void setConvType(boolean isGroup) {
		mIsGroup = isGroup;
	}

	@Override
	public int getCount() {
		return mAllData.size();
	}

	@Override
	public Object getItem(int position) {
		return mAllData.get(position);
	}

	@Override
	public long getItemId(int position) {
		// Positions serve as ids, so an item's id changes whenever messages are inserted above it.
		return position;
	}

	@Override
	public int getViewTypeCount() {
		return TOTAL_ITEM_STYLE;
	}

	/**
	 * Maps message type to row style. For example, type 7 gives ITEM_STYLE_RECEIVED_TEXT (1), and
	 * types 16, 17, 24, 29 and 31 to 34 all share ITEM_STYLE_EVENT; types with no case, such as
	 * 25, 28 and 30, leave -1.
	 */
	@Override
	public int getItemViewType(int position) {
		BaseMessage msg = (BaseMessage) mAllData.get(position);
		int itemStyle = -1;
		// map the message type to its item style
		switch (msg.getType()) {
		case 0:
			itemStyle = ITEM_STYLE_SEND_TEXT;
			break;
		case 1:
			itemStyle = ITEM_STYLE_SEND_IMAGE;
			break;
		case 2:
			itemStyle = ITEM_STYLE_SEND_AUDIO;
			break;
		case 3:
			itemStyle = ITEM_STYLE_SEND_ATTACH;
			break;
		case 4:
			itemStyle = ITEM_STYLE_SEND_STICKER;
			break;
		case 5:
			itemStyle = ITEM_STYLE_SEND_ANYFILE;
			break;
		case 6:
			itemStyle = ITEM_STYLE_SEND_VIDEO;
			break;
		case 7:
			itemStyle = ITEM_STYLE_RECEIVED_TEXT;
			break;
		case 8:
			itemStyle = ITEM_STYLE_RECEIVED_IMAGE;
			break;
		case 9:
			itemStyle = ITEM_STYLE_RECEIVED_AUDIO;
			break;
		case 10:
			itemStyle = ITEM_STYLE_RECEIVED_ATTACH;
			break;
		case 11:
			itemStyle = ITEM_STYLE_RECEIVED_ANYFILE;
			break;
		case 12:
			itemStyle = ITEM_STYLE_RECEIVED_VIDEO;
			break;
		case 13:
			itemStyle = ITEM_STYLE_RECEIVE_ROBOT_MSG;
			break;
		case 14:
			itemStyle = ITEM_STYLE_RECEIVED_STICKER;
			break;
		case 15:
			itemStyle = ITEM_STYLE_TIMETIP;
			break;
		case 16:
		case 17:
		case 24:
		case 29:
		case 31:
		case 32:
		case 33:
		case 34:
			itemStyle = ITEM_STYLE_EVENT;
			break;
		case 18:
			itemStyle = ITEM_STYLE_SEND_NORMAL_CALL;
			break;
		case 19:
			itemStyle = ITEM_STYLE_SEND_NO_ANSWER;
			break;
		case 20:
			itemStyle = ITEM_STYLE_SEND_CANCEL;
			break;
		case 21:
			itemStyle = ITEM_STYLE_RECEIVE_NORMAL_CALL;
			break;
		case 22:
			itemStyle = ITEM_STYLE_RECEIVE_REJECT;
			break;
		case 23:
			itemStyle = ITEM_STYLE_RECEIVE_MISSED_CALL;
			break;
		case 26:
			itemStyle = ITEM_STYLE_SEND_RULE;
			break;
		case 27:
			itemStyle = ITEM_STYLE_RECEIVED_RULE;
			break;
		case 35:
			itemStyle = ITEM_STYLE_SEND_CONTACT;
			break;
		case 36:
			itemStyle = ITEM_STYLE_RECEIVED_CONTACT;
			break;
		default:
			break;
		}
		
		// Checked after the switch so it overrides any type: a type 0 text with withdraw status 1
		// yields 27 rather than 0 while supportMsgWithdraw is true.
		if (msg.getWithdrawStatus() == 1 && supportMsgWithdraw){
			itemStyle = ITEM_STYLE_WITHDRAW;
		}

		return itemStyle;
	}

	/**
	 * Inflates without a parent, so the root's XML layout_ attributes are dropped and ListView
	 * supplies default params when it adds the row. Attach and any-file styles share the file
	 * layouts, the three call-log styles of each direction share one layout, and the withdraw
	 * style reuses the time-tip layout; an unmatched style returns null.
	 */
	private View buildItemView(int itemStyle) {
		View v = null;
		switch (itemStyle) {
		case ITEM_STYLE_SEND_TEXT:
			v = LayoutInflater.from(mMsgListActivity).inflate(R.layout.mms_msg_list_item_text_to, null);
			break;
		case ITEM_STYLE_RECEIVED_TEXT:
			v = LayoutInflater.from(mMsgListActivity).inflate(R.layout.mms_msg_list_item_text_from, null);
			break;
		case ITEM_STYLE_SEND_IMAGE:
			v = LayoutInflater.from(mMsgListActivity).inflate(R.layout.mms_msg_list_item_pic_to, null);
			break;
		case ITEM_STYLE_RECEIVED_IMAGE:
			v = LayoutInflater.from(mMsgListActivity).inflate(R.layout.mms_msg_list_item_pic_from, null);
			break;
		case ITEM_STYLE_SEND_AUDIO:
			v = LayoutInflater.from(mMsgListActivity).inflate(R.layout.mms_msg_list_item_voice_to, null);
			break;
		case ITEM_STYLE_RECEIVED_AUDIO:
			v = LayoutInflater.from(mMsgListActivity).inflate(R.layout.mms_msg_list_item_voice_from, null);
			break;
		case ITEM_STYLE_SEND_ATTACH:
			v = LayoutInflater.from(mMsgListActivity).inflate(R.layout.mms_msg_list_item_file_to, null);
			break;
		case ITEM_STYLE_RECEIVED_ATTACH:
			v = LayoutInflater.from(mMsgListActivity).inflate(R.layout.mms_msg_list_item_file_from, null);
			break;
		case ITEM_STYLE_SEND_STICKER:
			v = LayoutInflater.from(mMsgListActivity).inflate(R.layout.mms_msg_list_item_sticker_to, null);
			break;
		case ITEM_STYLE_RECEIVED_STICKER:
			v = LayoutInflater.from(mMsgListActivity).inflate(R.layout.mms_msg_list_item_sticker_from, null);
			break;
		case ITEM_STYLE_TIMETIP:
			v = LayoutInflater.from(mMsgListActivity).inflate(R.layout.mms_msg_list_item_time, null);
			break;
		case ITEM_STYLE_EVENT:
			v = LayoutInflater.from(mMsgListActivity).inflate(R.layout.mms_msg_list_item_event, null);
			break;
		case ITEM_STYLE_SEND_NORMAL_CALL:
		case ITEM_STYLE_SEND_NO_ANSWER:
		case ITEM_STYLE_SEND_CANCEL:
			v = LayoutInflater.from(mMsgListActivity).inflate(R.layout.mms_msg_list_item_calllog_to, null);
			break;
		case ITEM_STYLE_RECEIVE_NORMAL_CALL:
		case ITEM_STYLE_RECEIVE_REJECT:
		case ITEM_STYLE_RECEIVE_MISSED_CALL:
			v = LayoutInflater.from(mMsgListActivity).inflate(R.layout.mms_msg_list_item_calllog_from, null);
			break;
		case ITEM_STYLE_SEND_ANYFILE:
			v = LayoutInflater.from(mMsgListActivity).inflate(R.layout.mms_msg_list_item_file_to, null);
			break;
		case ITEM_STYLE_RECEIVED_ANYFILE:
			v = LayoutInflater.from(mMsgListActivity).inflate(R.layout.mms_msg_list_item_file_from, null);
			break;
		case ITEM_STYLE_SEND_VIDEO:
			v = LayoutInflater.from(mMsgListActivity).inflate(R.layout.mms_msg_list_item_video_to2, null);
			break;
		case ITEM_STYLE_RECEIVED_VIDEO:
			v = LayoutInflater.from(mMsgListActivity).inflate(R.layout.mms_msg_list_item_video_from2, null);
			break;
		case ITEM_STYLE_RECEIVE_ROBOT_MSG:
			v = LayoutInflater.from(mMsgListActivity).inflate(R.layout.mms_msg_list_item_robot_msg, null);
			break;
		case ITEM_STYLE_SEND_RULE:
			v = LayoutInflater.from(mMsgListActivity).inflate(R.layout.mms_msg_list_item_rule_to, null);
			break;
		case ITEM_STYLE_RECEIVED_RULE:
			v = LayoutInflater.from(mMsgListActivity).inflate(R.layout.mms_msg_list_item_rule_from, null);
			break;
		case ITEM_STYLE_RECEIVED_CONTACT:
			v = LayoutInflater.from(mMsgListActivity).inflate(R.layout.mms_msg_list_item_contact_from, null);
			break;
		case ITEM_STYLE_SEND_CONTACT:
			v = LayoutInflater.from(mMsgListActivity).inflate(R.layout.mms_msg_list_item_contact_to, null);
			break;
		case ITEM_STYLE_WITHDRAW:
			v = LayoutInflater.from(mMsgListActivity).inflate(R.layout.mms_msg_list_item_time, null);
			break;
		default:
			break;
		}
		
		return v;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		final BaseMessage msgObj = (BaseMessage) mAllData.get(position);
		final int itemStyle = getItemViewType(position);
		// True only for the final row, e.g. position 4 when the list holds 5 messages.
		boolean isLastMsg = (mAllData.size()) == (position + 1);
		
		MsgItem itemContent = null;
		// A fresh row gets its layout and a new wrapper for the same style, stored as the tag so
		// recycling can recover it later.
		if (convertView == null) {
			convertView = buildItemView(itemStyle);
			switch (itemStyle) {
			case ITEM_STYLE_SEND_TEXT:
				itemContent = new MsgItemOfSendText(mMsgListActivity, convertView);
				break;
			case ITEM_STYLE_RECEIVED_TEXT:
				itemContent = new MsgItemOfReceivedText(mMsgListActivity, convertView);
				break;
			case ITEM_STYLE_SEND_IMAGE:
				itemContent = new MsgItemOfSendImage(mMsgListActivity, convertView);
				break;
			case ITEM_STYLE_RECEIVED_IMAGE:
				itemContent = new MsgItemOfReceivedImage(mMsgListActivity, convertView);
				break;
			case ITEM_STYLE_SEND_AUDIO:
				itemContent = new MsgItemOfSendVoice(mMsgListActivity, convertView);
				break;
			case ITEM_STYLE_RECEIVED_AUDIO:
				itemContent = new MsgItemOfReceivedVoice(mMsgListActivity, convertView);
				break;
			case ITEM_STYLE_SEND_STICKER:
				itemContent = new MsgItemOfSendSticker(mMsgListActivity, convertView);
				break;
			case ITEM_STYLE_RECEIVED_STICKER:
				itemContent = new MsgItemOfReceivedSticker(mMsgListActivity, convertView);
				break;
			case ITEM_STYLE_TIMETIP:
				itemContent = new MsgItemOfTimeTip(mMsgListActivity, convertView);
				break;
			case ITEM_STYLE_EVENT:
				itemContent = new MsgItemOfEvent(mMsgListActivity, convertView);
				break;
			case ITEM_STYLE_SEND_NORMAL_CALL:
			case ITEM_STYLE_SEND_NO_ANSWER:
			case ITEM_STYLE_SEND_CANCEL:
				itemContent = new MsgItemOfSendCallLog(mMsgListActivity, convertView);
				break;
			case ITEM_STYLE_RECEIVE_NORMAL_CALL:
			case ITEM_STYLE_RECEIVE_REJECT:
			case ITEM_STYLE_RECEIVE_MISSED_CALL:
				itemContent = new MsgItemOfReceivedCallLog(mMsgListActivity, convertView);
				break;
			case ITEM_STYLE_SEND_ATTACH:
			case ITEM_STYLE_SEND_ANYFILE:
				itemContent = new MsgItemOfSendAnyFile(mMsgListActivity, convertView);
				break;
			case ITEM_STYLE_RECEIVED_ATTACH:
			case ITEM_STYLE_RECEIVED_ANYFILE:
				itemContent = new MsgItemOfReceivedAnyFile(mMsgListActivity, convertView);
				break;
			case ITEM_STYLE_SEND_VIDEO:
				itemContent = new MsgItemOfSendVideo2(mMsgListActivity, convertView);
				break;
			case ITEM_STYLE_RECEIVED_VIDEO:
				itemContent = new MsgItemOfReceivedVideo2(mMsgListActivity, convertView);
				break;
			case ITEM_STYLE_RECEIVE_ROBOT_MSG:
				itemContent = new MsgItemOfReceiveRobotMsg(mMsgListActivity, convertView);
				break;
			case ITEM_STYLE_SEND_RULE:
				itemContent = new MsgItemOfSendRule(mMsgListActivity, convertView);
				break;
			case ITEM_STYLE_RECEIVED_RULE:
				itemContent = new MsgItemOfReceivedRule(mMsgListActivity, convertView);
				break;
			case ITEM_STYLE_RECEIVED_CONTACT:
				itemContent = new MsgItemOfReceivedContact(mMsgListActivity, convertView);
				break;
			case ITEM_STYLE_SEND_CONTACT:
				itemContent = new MsgItemOfSendContact(mMsgListActivity, convertView);
				break;
			case ITEM_STYLE_WITHDRAW:
				itemContent = new MsgItemOfSendWithdraw(mMsgListActivity, convertView);
				break;
			default:
				break;
			}

			convertView.setTag(itemContent);
		} else {
			// ListView only hands back a convertView created for the same view type, so the tag
			// here is the wrapper built for this style and each cast matches.
			switch (itemStyle) {
			case ITEM_STYLE_SEND_TEXT:
				itemContent = (MsgItemOfSendText) convertView.getTag();
				break;
			case ITEM_STYLE_RECEIVED_TEXT:
				itemContent = (MsgItemOfReceivedText) convertView.getTag();
				break;
			case ITEM_STYLE_SEND_IMAGE:
				itemContent = (MsgItemOfSendImage) convertView.getTag();
				break;
			case ITEM_STYLE_RECEIVED_IMAGE:
				itemContent = (MsgItemOfReceivedImage) convertView.getTag();
				break;
			case ITEM_STYLE_SEND_AUDIO:
				itemContent = (MsgItemOfSendVoice) convertView.getTag();
				break;
			case ITEM_STYLE_RECEIVED_AUDIO:
				itemContent = (MsgItemOfReceivedVoice) convertView.getTag();
				break;
			case ITEM_STYLE_SEND_STICKER:
				itemContent = (MsgItemOfSendSticker) convertView.getTag();
				break;
			case ITEM_STYLE_RECEIVED_STICKER:
				itemContent = (MsgItemOfReceivedSticker) convertView.getTag();
				break;
			case ITEM_STYLE_TIMETIP:
				itemContent = (MsgItemOfTimeTip) convertView.getTag();
				break;
			case ITEM_STYLE_EVENT:
				itemContent = (MsgItemOfEvent) convertView.getTag();
				break;
			case ITEM_STYLE_SEND_NORMAL_CALL:
			case ITEM_STYLE_SEND_NO_ANSWER:
			case ITEM_STYLE_SEND_CANCEL:
				itemContent = (MsgItemOfSendCallLog) convertView.getTag();
				break;
			case ITEM_STYLE_RECEIVE_NORMAL_CALL:
				itemContent = (MsgItemOfReceivedCallLog) convertView.getTag();
				break;
			case ITEM_STYLE_RECEIVE_REJECT:
				itemContent = (MsgItemOfReceivedCallLog) convertView.getTag();
				break;
			case ITEM_STYLE_RECEIVE_MISSED_CALL:
				itemContent = (MsgItemOfReceivedCallLog) convertView.getTag();
				break;
			case ITEM_STYLE_SEND_ATTACH:
			case ITEM_STYLE_SEND_ANYFILE:
				itemContent = (MsgItemOfSendAnyFile) convertView.getTag();
				break;
			case ITEM_STYLE_RECEIVED_ATTACH:
			case ITEM_STYLE_RECEIVED_ANYFILE:
				itemContent = (MsgItemOfReceivedAnyFile) convertView.getTag();
				break;
			case ITEM_STYLE_SEND_VIDEO:
				itemContent = (MsgItemOfSendVideo2) convertView.getTag();
				break;
			case ITEM_STYLE_RECEIVED_VIDEO:
				itemContent = (MsgItemOfReceivedVideo2) convertView.getTag();
				break;
			case ITEM_STYLE_RECEIVE_ROBOT_MSG:
				itemContent = (MsgItemOfReceiveRobotMsg) convertView.getTag();
				break;
			case ITEM_STYLE_SEND_RULE:
				itemContent = (MsgItemOfSendRule) convertView.getTag();
				break;
			case ITEM_STYLE_RECEIVED_RULE:
				itemContent = (MsgItemOfReceivedRule) convertView.getTag();
				break;
			case ITEM_STYLE_RECEIVED_CONTACT:
				itemContent = (MsgItemOfReceivedContact) convertView.getTag();
				break;
			case ITEM_STYLE_SEND_CONTACT:
				itemContent = (MsgItemOfSendContact) convertView.getTag();
				break;
			case ITEM_STYLE_WITHDRAW:
				itemContent = (MsgItemOfSendWithdraw) convertView.getTag();
				break;
			default:
				break;
			}
		}
		
		// Only wrappers extending MsgOfBase track whether they are the last row.
		if (itemContent instanceof MsgOfBase) {
			((MsgOfBase) itemContent).setLast(isLastMsg);
		}

		// map serial number to item view
		for (Map.Entry<String, MsgItem> entry : mContentViews.snapshot().entrySet()) {
			if (entry.getValue() == itemContent) {
				mContentViews.remove(entry.getKey());
			}
		}
		// Together with the next check, this caches every type except 15, 16 and 17, so refresh
		// and audio calls find nothing for those; the event types 24 and up are still cached.
		if (msgObj.getType() <= 14) {
			mContentViews.put(msgObj.getMsgSerialNum(), itemContent);
		}

		if (msgObj.getType() >= 18) {
			mContentViews.put(msgObj.getMsgSerialNum(), itemContent);
		}
		
		// notify the UI handler once the tip message is bound
		if((msgObj.getDirection() == 2) && !TextUtils.isEmpty(mMsgListActivity.getTipMsgSerialNum()) 
				&& msgObj.getMsgSerialNum().equals(mMsgListActivity.getTipMsgSerialNum())){
			mUiHandler.sendEmptyMessage(MessageUiMessage.HIDDEN_TIP_NEWMSG);
		}

		// Content is bound before the checkbox state. Unless delete_forword is 1, call-log types
		// 18 to 23 and sticker types 4 and 14 always receive false instead of mIsOpen; other types
		// follow mIsOpen.
		itemContent.setItemContent(msgObj, mIsGroup);		
		if(delete_forword==1){
			itemContent.setCheckItem(msgObj, mIsOpen, mCheckList);
		}else if(msgObj.getType() == 21 
				|| msgObj.getType() == 22
				|| msgObj.getType() == 23
				|| msgObj.getType() == 18
				|| msgObj.getType() == 19
				|| msgObj.getType() == 20){
			itemContent.setCheckItem(msgObj, false, mCheckList);
		}else if(msgObj.getType() == 14 || msgObj.getType() == 4)
		{
			itemContent.setCheckItem(msgObj, false, mCheckList);	
		}else{
			itemContent.setCheckItem(msgObj, mIsOpen, mCheckList);	
		}
		
		// The avatar carries the message as its tag for both listeners. The click listener is
		// attached only outside selection mode and is never removed, so a recycled avatar can keep
		// it; the handler's own mIsOpen check then routes the tap to selection.
		View contactPhotoView = convertView.findViewById(R.id.img_contactPhoto);
		if (contactPhotoView != null) {
			contactPhotoView.setTag(msgObj);
			contactPhotoView.setOnLongClickListener(avatarLongClickListerer);
			if (!mIsOpen) {
				contactPhotoView.setOnClickListener(conversationPhotoOnclickListener);
			}
		}
		
		// Both visibilities are set explicitly because a recycled row may still show the tip from
		// its previous message.
		TextView aibot = (TextView) convertView.findViewById(R.id.tv_aibot_tip);
		if (aibot != null) {
			if (msgObj.isBotAutoReply()) {
				aibot.setVisibility(View.VISIBLE);
			} else {
				aibot.setVisibility(View.GONE);
			}
		}
		
		//translate
		RelativeLayout llTranslate = (RelativeLayout)convertView.findViewById(R.id.ll_translate_tip);
		if(llTranslate != null){
			TextView tranlateTips = (TextView)convertView.findViewById(R.id.tv_translate_tip);
			// This local, the message's stored translation, hides the field of the same name; the
			// field, read as this.translate, is the pending text from setTranslate.
			String translate = msgObj.isTranslate();
			if(!TextUtils.isEmpty(translate)){
				llTranslate.setVisibility(View.VISIBLE);
				tranlateTips.setText(translate);
			}else{
				llTranslate.setVisibility(View.GONE);
			}
			// When the pending translation targets this message, it is stored on the message,
			// written through MessageDao and shown, replacing the stored text set just above.
			if(!TextUtils.isEmpty(this.translate) && TextUtils.equals(msgObj.getMsgSerialNum(), msgId)){
				msgObj.setTranslate(this.translate);
				MessageDao msgDao = MessageManager.getInstance().getMessageDao();
				msgDao.updateMsg(msgObj);
				llTranslate.setVisibility(View.VISIBLE);
				tranlateTips.setText(this.translate);
			}
		}
		
		return convertView;
	}
	/**
	 * Takes effect only when getView next binds the message with this serial number, so the row
	 * must be rebound, for example by notifyDataSetChanged, to show it.
	 */
	public void setTranslate(String text,String id){
		this.translate = text;
		this.msgId = id;
	}
	/**
	 * Only the text is stored; the target stays the serial number given by the last setTranslate.
	 */
	public void setOriginalText(String text,String id){
		this.translate = text;
	}

	/**
	 * Re-applies selection state to this message's cached row; the lookup result is used without a
	 * null check, so the message must be bound and cached when this is called.
	 */
	public void setCheck(BaseMessage msg) {

		MsgItem itemContent = mContentViews.get(msg.getMsgSerialNum());
		itemContent.setCheckItem(msg, mIsOpen, mCheckList);
	}

	/**
	 * Rebinds every row so each picks up the new mode; the overridden notifyDataSetChanged also
	 * empties the serial-number cache.
	 */
	public void openCheckBox(boolean isOpen) {
		mIsOpen = isOpen;
		notifyDataSetChanged();
	}
	
	public boolean isOpenCheckBox() {
		return mIsOpen;
	}

	/**
	 * Focusable and outside-touchable flags plus a background drawable let a touch outside close
	 * the popup; on older platform versions PopupWindow only dismisses on outside touches when it
	 * has a background. The call entry is hidden and the other two entries share
	 * m_popuptWindowOnclickListener.
	 */
	private void initPopuptWindow(Context context) {
		m_Inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View v = m_Inflater.inflate(R.layout.msg_list_popup_window, null);
		m_popupWindow = new PopupWindow(v, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		m_popupWindow.setFocusable(true);
		m_popupWindow.setOutsideTouchable(true);
		m_popupWindow.update();

		m_popupWindow.setBackgroundDrawable(new BitmapDrawable());
		m_layoutCall = (LinearLayout) v.findViewById(R.id.layout_msg_list_call);
		m_layoutMms = (LinearLayout) v.findViewById(R.id.layout_msg_list_mms);
		m_layoutDetail = (LinearLayout) v.findViewById(R.id.layout_msg_list_detail);
		m_layoutMms.setOnClickListener(m_popuptWindowOnclickListener);
		m_layoutDetail.setOnClickListener(m_popuptWindowOnclickListener);
		m_layoutCall.setVisibility(View.GONE);
	}

	/**
	 * Outside selection mode, and only while the activity reports its popup status as true, a tap
	 * opens a profile: direction 1 opens the user's own page, anything else the other party's info
	 * page with the conversation id. Otherwise the tap toggles the message's selection.
	 */
	View.OnClickListener conversationPhotoOnclickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			m_baseMsg = (BaseMessage) v.getTag();
			if (mMsgListActivity.getPopWindowStatues() && !mIsOpen) {

				if (m_baseMsg.getDirection() == 1) {
					ConvMsgUtil.startMyselfInfoPage(v, m_baseMsg.getMyProfileId());
				} else {
					if (JscUtil.isRobot(m_baseMsg.getAnotherProfileId())) {
						if (mIsGroup) {
							ConvMsgUtil.startFriendInfoPage(v, m_baseMsg.getAnotherProfileId(), m_baseMsg.getConvId(), true);
						} else {
							ConvMsgUtil.startFriendInfoPage(v, m_baseMsg.getAnotherProfileId(), m_baseMsg.getConvId(), mIsGroup);
						}
					} else {
						ConvMsgUtil.startFriendInfoPage(v, m_baseMsg.getAnotherProfileId(), m_baseMsg.getConvId(), mIsGroup);
					}
				}
			} else {
				mMsgListActivity.setCheckedItem(m_baseMsg);
			}
		}
	};

	/**
	 * Returns true only in selection mode, consuming the press; every other path returns false, so
	 * the view's normal click still runs when the press ends.
	 */
	View.OnLongClickListener avatarLongClickListerer = new View.OnLongClickListener() {
		private boolean flag;

		@Override
		public boolean onLongClick(View v) {
			m_baseMsg = (BaseMessage) v.getTag();

			if (mIsOpen) {
				mMsgListActivity.setCheckedItem(m_baseMsg);

				return true;
			}

			// Robot ids (ID type 13) are converted through DeviceManager and named from the robot
			// record; any other id is used as-is and named from the stored group member profile.
			String name = null;
			if (Util.getIDType(m_baseMsg.getAnotherProfileId()) == 13) {
				longClickAvatarId = DeviceManager.getInstance().getAgidByRid(m_baseMsg.getAnotherProfileId());
				name = DeviceManager.getInstance().getRobotName(m_baseMsg.getAnotherProfileId(), "");
			} else {
				longClickAvatarId = m_baseMsg.getAnotherProfileId();
				name = GroupManager.getInstance().getSingleMemberProfileFromDb(m_baseMsg.getAnotherProfileId()).getName();
			}

			// For ID type 5, a friend gets a messaging entry, plus voice and video calls when not
			// blocked and not one of the user's own local profiles; a non-friend gets only an
			// add-friend entry built from the group member profile, which is null when the group
			// has no such member.
			if (Util.getIDType(m_baseMsg.getAnotherProfileId()) == 5) {
				MyProfile profile = (MyProfile) NIMProfileManager.getInstance().getCurrentLocalProfiles().get(Util.getCurrentProfileId());
				TextUtils.isEmpty(profile.getServiceToken());

				name = Util.getNameOrAlias(m_baseMsg.getAnotherProfileId(), Util.getCurrentProfileId());

				List<MenuAction> menuActionList = new ArrayList<MenuAction>();

				if (NIMFriendManager.getInstance().isFriendSettingExist(Util.getCurrentProfileId(), m_baseMsg.getAnotherProfileId())) {
					menuActionList.add(MenuHelper.createMessageMenu(mMsgListActivity));
					if (!NIMFriendManager.getInstance().isBlockedFriend(Util.getCurrentProfileId(), m_baseMsg.getAnotherProfileId())
							) {
						// flag ends true only when longClickAvatarId matches no local profile id.
						// With no local profiles the loop never runs, and flag keeps the value
						// left by the previous long press, false initially.
						for (String currentProfileId : NIMProfileManager.getInstance().getCurrentLocalProfiles().keySet()) {
							flag = true;
							if (currentProfileId.equals(longClickAvatarId)) {
								flag = false;
								break;
							}
						}
						if (flag) {
							menuActionList.add(MenuHelper.createVoiceCallMenu(mMsgListActivity));
							menuActionList.add(MenuHelper.createVideoCallMenu(mMsgListActivity));
						}
					}

				} else {
					BaseProfile profile2 = null;

					Map<String, ? extends BaseProfile> groupMemberProfiles = GroupManager.getInstance().getCurrentGroupMemberProfilesByGid(m_baseMsg.getConvId());
					if (groupMemberProfiles != null) {
						profile2 = groupMemberProfiles.get(m_baseMsg.getAnotherProfileId());
					}
						
						menuActionList.add(MenuHelper.createAddFriendMenu(mMsgListActivity, profile2));
					
				}
				buildLongClickDialog(menuActionList, name, null);
			} else if (Util.getIDType(m_baseMsg.getAnotherProfileId()) == 13
					|| Util.getIDType(m_baseMsg.getAnotherProfileId()) == 23 ) {

				// ID types 13 and 23 get a menu only in group chats and only for messages whose
				// direction is not 1: messaging, the avatar's shortcut actions if any, then More.
				// The conversation id is passed on to each action's execute.
				List<MenuAction> menuActionList = new ArrayList<MenuAction>();

				if(!mIsGroup){
					return false;
				}
				
				if (m_baseMsg.getDirection() == 1) {
					return false;
				}

				menuActionList.add(MenuHelper.createMessageMenu(mMsgListActivity));

				if (mGroupShortcutMap != null && mGroupShortcutMap.get(longClickAvatarId) != null) {
					menuActionList.addAll(mGroupShortcutMap.get(longClickAvatarId).getMenuAction().getMenuActionList());
				}
				menuActionList.add(MenuHelper.createMoreMenu(mMsgListActivity));

				buildLongClickDialog(menuActionList, name, m_baseMsg.getConvId());
			}
			return false;
		}
	};

	/**
	 * Closes the popup first, then acts on m_baseMsg from the last avatar tap or long press.
	 */
	View.OnClickListener m_popuptWindowOnclickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {

			if (m_popupWindow != null && m_popupWindow.isShowing()) {
				m_popupWindow.dismiss();
			}

			String anotherProfileId = m_baseMsg.getAnotherProfileId();
			String myselfProfileId = m_baseMsg.getMyProfileId();

			// Checks the friend setting for the message's own profile id; only the one-to-one
			// detail path uses it, returning without opening anything when no setting exists.
			boolean deletedFriend = !NIMFriendManager.getInstance().isFriendSettingExist(Util.getCurrentProfileId(), myselfProfileId);

			// The message entry navigates only in group chats; in a one-to-one chat it just closes
			// the popup.
			if (v == m_layoutMms) {
				if (mIsGroup) {
					Navigator.navigateToMessage(mMsgListActivity, anotherProfileId, false);
				}

			} else if (v == m_layoutDetail) {
				// Group chats look the profile up among the conversation's members, one-to-one
				// chats among friends. FriendInfoActivity receives it under "Profile" with
				// "WhereFrom" set to "relatedMessage"; a member missing from the group arrives as
				// null.
				Intent it = new Intent(v.getContext(), FriendInfoActivity.class);
				BaseProfile profile = null;
				if (mIsGroup) {

					Map<String, ? extends BaseProfile> profiles = GroupManager.getInstance().getCurrentGroupMemberProfilesByGid(m_baseMsg.getConvId());
					if (profiles != null) {
						profile = profiles.get(anotherProfileId);
					}

				} else {

					if (deletedFriend) {
						return;
					}

					profile = NIMFriendManager.getInstance().queryFriendsProfile(Util.getCurrentProfileId(), anotherProfileId);
				}

				it.putExtra("Profile", profile);
				it.putExtra("WhereFrom", "relatedMessage");
				v.getContext().startActivity(it);
			}
		}
	};

	/**
	 * Rebinds the cached row, then sets the message's file download status to 2, so the row is
	 * drawn from the status held before that change. With no cached row the static
	 * MsgListActivity.m_isRefresh is cleared; a hit leaves it unchanged.
	 */
	public void refreshMsgStatus(BaseMessage msgObj) {
		MsgItem itemContent = mContentViews.get(msgObj.getMsgSerialNum());

		if (itemContent != null) {

			itemContent.setItemContent(msgObj, mIsGroup);
			msgObj.setFileDownloadStatus(2);

		} else {
			MsgListActivity.m_isRefresh = false;
		}
	}

	/**
	 * Handles a message whose serial number changed: the row is looked up under the old number
	 * first, then the new one, and on a hit is rebound and re-keyed. E.g. cache {a: X}, old number
	 * a, new number b becomes {b: X}. m_isRefresh ends true only when a cached row was updated.
	 */
	public void refreshMsgStatusForAck(BaseMessage msgObj, String oldMsgSerialNum) {
		MsgItem itemContent = mContentViews.get(oldMsgSerialNum);

		if (itemContent != null) {
			Print.d(TAG, "refreshMsgStatusForAck: itemContent != null -- oldMsgSerialNum");
			Print.d(TAG, "refreshMsgStatusForAck: " + msgObj.getMsgSerialNum());
			Print.d(TAG, "refreshMsgStatusForAck: " + msgObj.getSenderStatus());
			itemContent.setItemContent(msgObj, mIsGroup);

			MsgListActivity.m_isRefresh = true;

			mContentViews.remove(oldMsgSerialNum);
			mContentViews.put(msgObj.getMsgSerialNum(), itemContent);
		} else {
			Print.d(TAG, "refreshMsgStatusForAck: itemContent == null -- oldMsgSerialNum");
			MsgListActivity.m_isRefresh = false;

			itemContent = mContentViews.get(msgObj.getMsgSerialNum());
			if (itemContent != null) {
				itemContent.setItemContent(msgObj, mIsGroup);
				MsgListActivity.m_isRefresh = true;

				mContentViews.remove(oldMsgSerialNum);
				mContentViews.put(msgObj.getMsgSerialNum(), itemContent);
			} else {
				Print.d(TAG, "refreshMsgStatusForAck: itemContent == null -- msgObj.getMsgSerialNum()");
				MsgListActivity.m_isRefresh = false;
			}
		}
	}

	/**
	 * Forwards progress only to a row that is currently cached; the percent is passed through
	 * unchanged.
	 */
	public void refreshProgress(String msgSerialNum, int percent) {
		MsgItem itemContent = mContentViews.get(msgSerialNum);
		if (itemContent != null) {
			itemContent.setProgressValue(msgSerialNum, percent);
		}
	}

	public void releaseResource() {
	}

	/**
	 * Types 2 and 9 are the sent and received voice rows; the cached wrapper is cast to the
	 * matching voice class. Other types, unknown serial numbers and uncached rows are ignored.
	 */
	public void controlAudioPlay(String msgSerialNum, boolean isEnable) {

		BaseMessage msg = (BaseMessage) mAllData.get(msgSerialNum);
		if (msg == null) {
			return;
		}

		if (msg.getType() == 2) {
			MsgItemOfSendVoice itemContent = (MsgItemOfSendVoice) mContentViews.get(msgSerialNum);
			if (itemContent != null) {
				itemContent.updatePlayStatus(msg.getMsgSerialNum(), isEnable);
			}
		} else if (msg.getType() == 9) {
			MsgItemOfReceivedVoice itemContent = (MsgItemOfReceivedVoice) mContentViews.get(msgSerialNum);
			if (itemContent != null) {
				itemContent.updatePlayStatus(msg.getMsgSerialNum(), isEnable);
			}
		}
	}

	public int getCurrentPosition(String msgSerialNum) {
		BaseMessage msg = (BaseMessage) mAllData.get(msgSerialNum);
		if (msg == null) {
			return 0;
		}

		if (msg.getType() == 2) {
			return 0;
		} else if (msg.getType() == 9) {
			return 0;
		} else {
			return 0;
		}
	}

	/**
	 * Reports false when the message, a voice type or a cached row is missing, so an uncached
	 * voice message never counts as playing.
	 */
	public boolean getIsPlaying(String msgSerialNum) {
		BaseMessage msg = (BaseMessage) mAllData.get(msgSerialNum);
		if (msg == null) {
			return false;
		}
		if (msg.getType() == 2) {
			MsgItemOfSendVoice itemContent = (MsgItemOfSendVoice) mContentViews.get(msgSerialNum);
			if (itemContent != null) {
				return itemContent.getIsPlaying();
			} else {
				return false;
			}
		} else if (msg.getType() == 9) {
			MsgItemOfReceivedVoice itemContent = (MsgItemOfReceivedVoice) mContentViews.get(msgSerialNum);
			if (itemContent != null) {
				return itemContent.getIsPlaying();
			} else {
				return false;
			}
		} else {
			return false;
		}
	}

	/**
	 * Same lookup and dispatch as controlAudioPlay, pausing the matching voice row.
	 */
	public void setPause(String msgSerialNum) {
		BaseMessage msg = (BaseMessage) mAllData.get(msgSerialNum);
		if (msg == null) {
			return;
		}
		if (msg.getType() == 2) {
			MsgItemOfSendVoice itemContent = (MsgItemOfSendVoice) mContentViews.get(msgSerialNum);
			if (itemContent != null) {
				itemContent.setPause();
			}
		} else if (msg.getType() == 9) {
			MsgItemOfReceivedVoice itemContent = (MsgItemOfReceivedVoice) mContentViews.get(msgSerialNum);
			if (itemContent != null) {
				itemContent.setPause();
			}
		}
	}

	/**
	 * Same dispatch; progress goes unchanged to the voice row's setSeek.
	 */
	public void setSeek(String msgSerialNum, int progress) {
		BaseMessage msg = (BaseMessage) mAllData.get(msgSerialNum);
		if (msg == null) {
			return;
		}
		if (msg.getType() == 2) {
			MsgItemOfSendVoice itemContent = (MsgItemOfSendVoice) mContentViews.get(msgSerialNum);
			if (itemContent != null) {
				itemContent.setSeek(progress);
			}
		} else if (msg.getType() == 9) {
			MsgItemOfReceivedVoice itemContent = (MsgItemOfReceivedVoice) mContentViews.get(msgSerialNum);
			if (itemContent != null) {
				itemContent.setSeek(progress);
			}
		}
	}

	/**
	 * Same dispatch, starting playback on the matching voice row.
	 */
	public void setStart(String msgSerialNum) {
		BaseMessage msg = (BaseMessage) mAllData.get(msgSerialNum);
		if (msg == null) {
			return;
		}

		if (msg.getType() == 2) {
			MsgItemOfSendVoice itemContent = (MsgItemOfSendVoice) mContentViews.get(msgSerialNum);
			if (itemContent != null) {
				itemContent.setStart();
			}
		} else if (msg.getType() == 9) {
			MsgItemOfReceivedVoice itemContent = (MsgItemOfReceivedVoice) mContentViews.get(msgSerialNum);
			if (itemContent != null) {
				itemContent.setStart();
			}
		}
	}

	/**
	 * Same dispatch, stopping playback on the matching voice row.
	 */
	public void setStop(String msgSerialNum) {
		BaseMessage msg = (BaseMessage) mAllData.get(msgSerialNum);
		if (msg == null) {
			return;
		}

		if (msg.getType() == 2) {
			MsgItemOfSendVoice itemContent = (MsgItemOfSendVoice) mContentViews.get(msgSerialNum);
			if (itemContent != null) {
				itemContent.setStop();
			}
		} else if (msg.getType() == 9) {
			MsgItemOfReceivedVoice itemContent = (MsgItemOfReceivedVoice) mContentViews.get(msgSerialNum);
			if (itemContent != null) {
				itemContent.setStop();
			}
		}
	}

	@Override
	public void notifyDataSetChanged() {
        // drop cached item views before the list is rebound
        mContentViews.evictAll();
		super.notifyDataSetChanged();
	}

	/**
	 * Replaces the whole map; the long-press check tolerates a null map.
	 */
	public void setGroupShortcutMap(Map<String, GroupShortcut> groupShortcutMap) {
		mGroupShortcutMap = groupShortcutMap;
	}
	/**
	 * Labels are collected in list order so the dialog's chosen index maps to the same MenuAction;
	 * an empty list shows no dialog. The chosen action gets the other party id from m_baseMsg as
	 * it stands when the choice is made, plus convId, which is null for the ID type 5 menu.
	 */
	public void buildLongClickDialog(final List<MenuAction> menuActionList, String menuTitle, final String convId) {
		List<String> menuLabelList = new ArrayList<String>();
		for (int index = 0; index < menuActionList.size(); index++) {
			menuLabelList.add(menuActionList.get(index).getActionLabel());
		}

		if (!menuLabelList.isEmpty()) {
			String[] menuLabels = menuLabelList.toArray(new String[0]);

			DialogFactory.createSingleChoiceDialog(mMsgListActivity, menuTitle, menuLabels,
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							menuActionList.get(which).execute(mMsgListActivity, m_baseMsg.getAnotherProfileId(), convId);
						}
					}).show();
		}
	}
}
