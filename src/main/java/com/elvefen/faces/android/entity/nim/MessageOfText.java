/*
 * Builds and describes plain-text chat messages on top of BaseMessage. Static builders check the
 * key strings and return null with a warning when one is empty. Otherwise they fill a new instance
 * with send-side or receive-side values, storing the creation time in milliseconds and the message
 * time in seconds. getLastMsgContent produces the conversation-list preview: it prefixes the
 * counterpart's display name in group chats and swaps in a recall notice through
 * getMsgForWithdraw, which the video message type reuses. The Parcelable CREATOR rebuilds
 * instances through readFromParcel.
 */
package com.elvefen.faces.android.entity.nim;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import com.elvefen.faces.android.R;
import com.elvefen.faces.android.push.message.Msg;
import com.elvefen.faces.android.utility.Print;
import com.elvefen.faces.android.utility.Util;

import java.util.ArrayList;
import java.util.Locale;

public class MessageOfText extends BaseMessage {
	private static final String TAG = MessageOfText.class.getSimpleName();

	/**
	 * Chooses the display name from the direction: for direction 1 the own profile id is passed
	 * first, otherwise the other profile id goes first. The name appears as a prefix only in
	 * groups, but it is always passed to the recall check. Example: in a group, name "X" and
	 * content "hi" give "X : hi".
	 */
	@Override
    public CharSequence getLastMsgContent(Context context, BaseMessage recalledMessage) {
    	String content = getContent();
		String str = null;
		
		if (getDirection() == 1) {
			str = Util.getNameOrAlias(getMyProfileId(), getAnotherProfileId());
		} else {
			str = Util.getNameOrAlias(getAnotherProfileId(), getMyProfileId());
		}
		
		String s = isGroup() ? (str + " : ") : "";
		content = s + content;
    	content = getMsgForWithdraw(context, recalledMessage, str, content);
    	
    	return content;
    }
	
	/**
	 * Returns content unchanged unless the given message is non-null and has withdraw status 1. In
	 * that case direction 1 yields a fixed string and direction 2 a format string filled with str;
	 * any other direction keeps content. The context is read only in the recall case.
	 */
	public static String getMsgForWithdraw(Context context, BaseMessage baseMessage, String str, String content) {
		if (baseMessage != null && baseMessage.getWithdrawStatus() == 1) {
			if (baseMessage.getDirection() == 1) {
				content = context.getString(R.string.STRID_081_086);
			} else if (baseMessage.getDirection() == 2) {
				content = String.format(context.getString(R.string.STRID_081_087), str);
			}
		}
		return content;
	}
	
	@Override
    public int getLastMsgIconRes() {
    	return 0;
    }
	
	public MessageOfText() {
		
	}
	
	/**
	 * BaseMessage's Msg constructor copies the common fields, then the mime is forced to Text.
	 */
	public MessageOfText(Msg msg) {
		super(msg);
		setMime("Text");
	}

	/**
	 * Delegates with a null serial number and msgTime 0, so the message time falls back to the
	 * creation time.
	 */
	public static MessageOfText buildSendTextMsg(String convid, String content, String anotherProfileId, String myProfileId) {
		return buildSendTextMsg(convid, null, content, 0, anotherProfileId, myProfileId);
	}
	
	/**
	 * Delegates with a null serial number and msgTime 0, passing the command data through
	 * unchanged.
	 */
	public static MessageOfText buildSendTextCommondMsg(String convid, String content, String anotherProfileId, String myProfileId, String command, String cmdProviderAgid, ArrayList participants) {
		return buildSendTextCommondMsg(convid,  null, content, 0, anotherProfileId, myProfileId, command, cmdProviderAgid,participants);
	}
	
	/**
	 * TextUtils.isEmpty rejects both null and "" for convid and content. The builder then logs and
	 * returns null, so callers must check the result. The id may be null.
	 */
	public static MessageOfText buildSendTextMsg(String convid, String id, String content, long msgTime,String anotherProfileId, String myProfileId) {
		if (TextUtils.isEmpty(convid) || TextUtils.isEmpty(content)) {
			Print.w(TAG, String.format("buildSendTextMsg: Some parameters are empty. convid=%s, content=%s", convid, content));
			return null;
		}
		
		MessageOfText msg = new MessageOfText();
		msg.setMsgSerialNum(id);
		msg.setConvId(convid);
		msg.setMyProfileId(myProfileId);
		msg.setAnotherProfileId(anotherProfileId);
		msg.setMime("Text");
		msg.setType(0);
		msg.setDirection(1);
		msg.setSenderStatus(1);
		msg.setContent(content);
		msg.setMsgCreateTime(System.currentTimeMillis());
		// msgTime is taken as milliseconds and stored as seconds: 1500000 gives 1500. Zero or a
		// negative value uses the creation time, also truncated to seconds.
		msg.setMsgTime(msgTime > 0 ? msgTime/1000 : msg.getMsgCreateTime()/1000);
		// ID type 7 denotes a group conversation
		msg.setGroup(Util.getIDType(convid)== 7? true: false);
		
		return msg;
	}
	

	
	/**
	 * Sets the same fields as the six-argument buildSendTextMsg, plus optional command data.
	 */
	public static MessageOfText buildSendTextCommondMsg(String convid,String id, String content, long msgTime,String anotherProfileId, String myProfileId,String command,String cmdProviderAgid,ArrayList participants) {
		if (TextUtils.isEmpty(convid) || TextUtils.isEmpty(content)) {
			Print.w(TAG, String.format("buildSendTextMsg: Some parameters are empty. convid=%s, content=%s", convid, content));
			return null;
		}
		
		MessageOfText msg = new MessageOfText();
		msg.setMsgSerialNum(id);
		msg.setConvId(convid);
		msg.setMyProfileId(myProfileId);
		msg.setAnotherProfileId(anotherProfileId);
		msg.setMime("Text");
		msg.setType(0);
		msg.setDirection(1);
		msg.setSenderStatus(1);
		msg.setContent(content);
		msg.setMsgCreateTime(System.currentTimeMillis());
		msg.setMsgTime(msgTime > 0 ? msgTime/1000 : msg.getMsgCreateTime()/1000);
		msg.setGroup(Util.getIDType(convid) == 7 ? true: false);
		
		// Command, participants and provider id are stored together only when command is non-null.
		// The other two are stored as given, even if null.
		if (command != null) {
			msg.setCommand(command);
			msg.setParticipants(participants);
			msg.setCmdProviderAgid(cmdProviderAgid);
		}
		
		return msg;
	}
	
	/**
	 * Takes the sender status and read count from the caller instead of the fixed status 1. This
	 * overload does not call setGroup.
	 */
	public static MessageOfText buildSendTextMsg(String convid, String id, String content, long msgTime,int senderStatus,String anotherProfileId, String myProfileId,int readCount) {
		if (TextUtils.isEmpty(convid) || TextUtils.isEmpty(content)) {
			Print.w(TAG, String.format("buildSendTextMsg: Some parameters are empty. convid=%s, content=%s", convid, content));
			return null;
		}
		
		MessageOfText msg = new MessageOfText();
		msg.setMsgSerialNum(id);
		msg.setConvId(convid);
		msg.setMyProfileId(myProfileId);
		msg.setAnotherProfileId(anotherProfileId);
		msg.setMime("Text");
		msg.setType(0);
		msg.setDirection(1);
		msg.setSenderStatus(senderStatus);
		msg.setContent(content);
		msg.setMsgCreateTime(System.currentTimeMillis());
		msg.setMsgTime(msgTime > 0 ? msgTime/1000 : msg.getMsgCreateTime()/1000);
		msg.setReadCount(readCount);


		return msg;
	}
	
	/**
	 * Receive-side builder that requires convid, id, content and both profile ids. It sets type 7,
	 * direction 2 and receive status 0, and does not call setGroup. The log uses Locale.ENGLISH so
	 * that %d formats the same on every device locale.
	 */
	public static MessageOfText buildReceiveTextMsg(String convid, String id, String content, long msgTime, String anotherProfileId, String myProfileId) {
		if (TextUtils.isEmpty(convid) || TextUtils.isEmpty(id) || TextUtils.isEmpty(content) || TextUtils.isEmpty(myProfileId) || TextUtils.isEmpty(anotherProfileId)) {
			Print.w(TAG,
					String.format(Locale.ENGLISH, "buildReceiveTextMsg: Some parameters are empty. convid=%s, msgid=%s, content=%s, msgTime=%d, senderNumber=%s",
							convid, id, content, msgTime, anotherProfileId));
			return null;
		}
		
		MessageOfText msg = new MessageOfText();
		msg.setMsgSerialNum(id);
		msg.setConvId(convid);
		msg.setMyProfileId(myProfileId);
		msg.setAnotherProfileId(anotherProfileId);
		msg.setMime("Text");
		msg.setType(7);
		msg.setDirection(2);
		msg.setReceiveStatus(0);
		msg.setContent(content);
		msg.setMsgCreateTime(System.currentTimeMillis());
		msg.setMsgTime(msgTime > 0 ? msgTime/1000 : msg.getMsgCreateTime()/1000);
		
		return msg;
	}
	/**
	 * Same checks and fields as the receive builder above, plus a read status and a group flag
	 * supplied by the caller rather than derived from convid.
	 */
	public static MessageOfText buildReceiveTextMsg(String convid, String id, String content, long msgTime,int readStatus ,String anotherProfileId, String myProfileId,boolean isGroup) {
		if (TextUtils.isEmpty(convid) || TextUtils.isEmpty(id) || TextUtils.isEmpty(content) || TextUtils.isEmpty(myProfileId) || TextUtils.isEmpty(anotherProfileId)) {
			Print.w(TAG,
					String.format(Locale.ENGLISH, "buildReceiveTextMsg: Some parameters are empty. convid=%s, msgid=%s, content=%s, msgTime=%d, senderNumber=%s",
							convid, id, content, msgTime, anotherProfileId));
			return null;
		}
		
		MessageOfText msg = new MessageOfText();
		msg.setMsgSerialNum(id);
		msg.setConvId(convid);
		msg.setMyProfileId(myProfileId);
		msg.setAnotherProfileId(anotherProfileId);
		msg.setMime("Text");
		msg.setType(7);
		msg.setDirection(2);
		msg.setReceiveStatus(0);
		msg.setReadStatus(readStatus);
		msg.setContent(content);
		msg.setMsgCreateTime(System.currentTimeMillis());
		msg.setMsgTime(msgTime > 0 ? msgTime/1000 : msg.getMsgCreateTime()/1000);
		msg.setGroup(isGroup);
		
		return msg;
	}
	
	/**
	 * Used by CREATOR. All state comes from BaseMessage.readFromParcel, so the read order must
	 * match the order in which the parcel was written.
	 */
	protected MessageOfText(Parcel in) {
		readFromParcel(in);
	}
	
	/**
	 * Typed as a BaseMessage creator, while both methods produce MessageOfText objects and arrays.
	 */
	public static final Parcelable.Creator<BaseMessage> CREATOR = new Parcelable.Creator<BaseMessage>() {
		
		@Override
		public BaseMessage createFromParcel(Parcel source) {
			return new MessageOfText(source);
		}

		@Override
		public BaseMessage[] newArray(int size) {
			return new MessageOfText[size];
		}
	};
	
}
