/*
 * Models a robot template message as a BaseMessage with mime "Template", built from a pushed Msg
 * or from received fields, and restored from a Parcel through CREATOR. There is only an incoming
 * builder, which uses type 13, direction 2 and receive status 0. For the conversation-list
 * preview, getLastMsgContent reads the "type" key from the JSON content of the message it is given
 * and picks one of two labels. Unlike the other message kinds, the label is returned directly,
 * without the withdraw handling in MessageOfText.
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

import org.json.JSONException;
import org.json.JSONObject;

public class MessageOfRobot extends BaseMessage {

	/**
	 * Parcel factory: each instance is rebuilt through the protected Parcel constructor and
	 * readFromParcel.
	 */
	public static final Parcelable.Creator<BaseMessage> CREATOR = new Parcelable.Creator<BaseMessage>() {

		@Override
		public BaseMessage createFromParcel(Parcel source) {
			return new MessageOfRobot(source);
		}

		@Override
		public BaseMessage[] newArray(int size) {
			return new MessageOfRobot[size];
		}
	};

	public MessageOfRobot() {
	}

	protected MessageOfRobot(Parcel in) {
		readFromParcel(in);
	}

	/**
	 * Unlike the image variant, nothing is parsed from the body here. Only the mime is forced
	 * after super(msg) copies the shared fields.
	 */
	public MessageOfRobot(Msg msg) {
		super(msg);
		setMime("Template");
	}

	private final static String TAG = MessageOfRobot.class.getSimpleName();

	/**
	 * Only convid and content are required, so msgid and the profile numbers may be empty.
	 */
	public static MessageOfRobot buildReceiveRobotMsg(String convid, String msgid, String content, long msgTime,
			int readStatus, String senderNumber, String receiverNumber, boolean isGroup) {

		if (TextUtils.isEmpty(convid) || TextUtils.isEmpty(content)) {
			Print.w(
					TAG,
					String.format(
							"buildRobotMsg : Some parameters are empty. convid=%s, content=%s",
							convid, content));
			return null;
		}

		MessageOfRobot message = new MessageOfRobot();
		message.setMsgSerialNum(msgid);
		message.setConvId(convid);
		// For an incoming message the receiver is stored as my profile and the sender as the other
		// profile.
		message.setMyProfileId(receiverNumber);
		message.setAnotherProfileId(senderNumber);
		message.setMime("Template");
		message.setType(13);
		message.setDirection(2);
		message.setReceiveStatus(0);
		message.setReadStatus(readStatus);
		message.setMsgCreateTime(System.currentTimeMillis());
		message.setContent(content);
		// A non-positive msgTime falls back to the creation time. Either way the value is divided
		// by Consts.ONE_THOUSAND.
		long msgTimeBySec = msgTime > 0 ? msgTime / Consts.ONE_THOUSAND
				: (message.getMsgCreateTime() / Consts.ONE_THOUSAND);
		message.setMsgTime(msgTimeBySec);
		message.setGroup(isGroup);

		return message;
	}


	@Override
	public CharSequence getLastMsgContent(Context context,
			BaseMessage baseMessage) {
		String anotherProfileName;
		if (getDirection() == 1) {
			anotherProfileName = Util.getNameOrAlias(getMyProfileId(),
					getAnotherProfileId());
		} else {
			anotherProfileName = Util.getNameOrAlias(getAnotherProfileId(),
					getMyProfileId());
		}
		
		// type stays null when baseMessage or its content is null, or when the content is not
		// valid JSON, because the JSONException is printed and swallowed. If the key is absent,
		// optString returns "", not null.
		String type = null;
		
		if(baseMessage != null){
			try {
				String content = baseMessage.getContent();
				if(content != null){
					JSONObject json = new JSONObject(content);
					type = json.optString("type");
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		
		// Only an exact "Broadcast" selects STRID_001_018. Any other value, "" or null selects
		// STRID_051_030, and group chats prefix "Name : " in both cases.
		if(type != null){
			if(type.equals("Broadcast")){
				String hint = (isGroup() ? anotherProfileName + " : " : "")
						+ "[" + context.getString(R.string.STRID_001_018) + "]";
				return hint;
			} else {
				String hint = (isGroup() ? anotherProfileName + " : " : "")
						+ "[" + context.getString(R.string.STRID_051_030) + "]";
				return hint;
			}
		} else {
			String hint = (isGroup() ? anotherProfileName + " : " : "")
					+ "[" + context.getString(R.string.STRID_051_030) + "]";
			return hint;
		}
	}

	@Override
	public int getLastMsgIconRes() {
		// Shares the list icon that MessageOfRule also returns.
		return R.drawable.message_list_ico_rule;
	}
}
