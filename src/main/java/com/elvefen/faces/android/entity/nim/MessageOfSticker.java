/*
 * Models a sticker chat message as a BaseMessage with mime "Sticker", where the content holds the
 * sticker identifier or the stored sticker text. It is built from a pushed Msg, from a Sticker
 * object, from stored send fields or from received fields, and restored from a Parcel through
 * CREATOR. Sent stickers use type 4 and direction 1, while received ones use type 14 and direction
 * 2. Builders log a warning and return null on missing input, and the list preview goes through
 * MessageOfText.getMsgForWithdraw like the image and rule variants.
 */
package com.elvefen.faces.android.entity.nim;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import com.elvefen.faces.android.R;
import com.elvefen.faces.android.entity.Sticker;
import com.elvefen.faces.android.push.message.Msg;
import com.elvefen.faces.android.utility.Print;
import com.elvefen.faces.android.utility.Util;

public class MessageOfSticker extends BaseMessage {

    /**
     * Parcel factory: each instance is rebuilt via the protected Parcel constructor and
     * readFromParcel.
     */
    public static final Parcelable.Creator<BaseMessage> CREATOR = new Parcelable.Creator<BaseMessage>() {

        @Override
        public BaseMessage createFromParcel(Parcel source) {
            return new MessageOfSticker(source);
        }

        @Override
        public BaseMessage[] newArray(int size) {
            return new MessageOfSticker[size];
        }
    };

    public MessageOfSticker() {

    }

    protected MessageOfSticker(Parcel in) {
        readFromParcel(in);
    }

    public MessageOfSticker(Msg msg) {
        super(msg);
        // Only the mime is forced, after super(msg) copies the shared fields. No sticker data is
        // parsed from the body here.
        setMime("Sticker");
    }

    private final static String TAG = MessageOfSticker.class.getSimpleName();

    /**
     * Rebuilds a sent sticker from stored fields; it is tagged as mime "Sticker" with type 4.
     */
    public static MessageOfSticker buildSendStickerMsg(String convid, String msgid, String content, long msgTime, int sendingStatus,
            String receiverNumber, String senderName, int readCnt) {

        // Part 1. Input parameters validation
        if (TextUtils.isEmpty(convid)) {
            // convid is checked first, then content is checked with its own warning, so either
            // check can end the build with null.
            Print.w(TAG, String.format("buildSendStickerMsg: Some parameters are empty. convid=%s", convid));
            return null;
        }

        if (TextUtils.isEmpty(content)) {
            Print.w(TAG, "buildSendStickerMsg: Sticker object is null, or it's content are empty. ");
            return null;
        }

        MessageOfSticker message = new MessageOfSticker();

        message.setMsgSerialNum(msgid);

        // Part 2. Set preperies
        message.setConvId(convid);
        // senderName becomes my profile id and receiverNumber the other party.
        message.setMyProfileId(senderName);
        message.setAnotherProfileId(receiverNumber);
        message.setMime("Sticker");

        message.setType(4);
        message.setDirection(1);

        message.setSenderStatus(sendingStatus);

        message.setContent(content);
        message.setMsgCreateTime(System.currentTimeMillis());
        // A non-positive msgTime falls back to the creation time. Either value is divided by
        // Consts.ONE_THOUSAND.
        long msgTimeBySec = msgTime > 0 ? msgTime / Consts.ONE_THOUSAND
                : (message.getMsgCreateTime() / Consts.ONE_THOUSAND);
        message.setMsgTime(msgTimeBySec);
        message.setReadCount(readCnt);

        // The group flag is derived from the conversation id: it is true only when Util.getIDType
        // returns 7.
        message.setGroup((Util.getIDType(convid) == 7));

        return message;
    }

    /**
     * Builds a fresh send from a Sticker. Both stickerId and stickerMime must be non-empty, yet
     * only stickerId becomes the content and the mime stays "Sticker". No serial number or group
     * flag is set, and the sender status is 1.
     */
    public static MessageOfSticker buildSendStickerMsg(String convid, Sticker sticker, String anotherProfileId, String myProfileId) {
        if (TextUtils.isEmpty(convid)) {
            Print.w(TAG, String.format("buildSendStickerMsg: Some parameters are empty. convid=%s", convid));
            return null;
        }
        if (sticker == null || TextUtils.isEmpty(sticker.stickerId) || TextUtils.isEmpty(sticker.stickerMime)) {
            Print.w(TAG, "buildSendStickerMsg: Sticker object is null, or it's content are empty. ");
            return null;
        }

        MessageOfSticker message = new MessageOfSticker();
        message.setConvId(convid);
        message.setMyProfileId(myProfileId);
        message.setAnotherProfileId(anotherProfileId);
        message.setMime("Sticker");
        message.setType(4);
        message.setDirection(1);
        message.setSenderStatus(1);
        message.setMsgCreateTime(System.currentTimeMillis());
        message.setContent(sticker.stickerId);
        // The message time always comes from the creation clock here, because this overload takes
        // no msgTime.
        message.setMsgTime(message.getMsgCreateTime() / Consts.ONE_THOUSAND);

        return message;
    }

    /**
     * All five strings must be non-empty (convid, msgid, senderNumber, receiverNumber, content).
     * readStatus and msgTime are not checked.
     */
    public static MessageOfSticker buildReceiveStickerMsg(String convid, String msgid, String content, long msgTime, int readStatus,
            String senderNumber, String receiverNumber, boolean isGroup) {
        if (TextUtils.isEmpty(convid) || TextUtils.isEmpty(msgid) || TextUtils.isEmpty(senderNumber)
                || TextUtils.isEmpty(receiverNumber) || TextUtils.isEmpty(content)) {
            Print.w(TAG,
                    String.format(
                            "buildReceiveAudioMsg: Some parameters are empty. convid=%s, msgid=%s, senderNumber=%s, content=%s",
                            convid, msgid, senderNumber, content));
            return null;
        }

        MessageOfSticker message = new MessageOfSticker();
        message.setMsgSerialNum(msgid);
        message.setConvId(convid);
    
        // For a received sticker the receiver is my profile and the sender the other party.
        message.setMyProfileId(receiverNumber);
        message.setAnotherProfileId(senderNumber);
        
        message.setMime("Sticker");
        message.setType(14);
        message.setDirection(2);
        // Receive status starts at 0, and readStatus is taken from the caller.
        message.setReceiveStatus(0);
        message.setReadStatus(readStatus);
        message.setMsgCreateTime(System.currentTimeMillis());
        message.setContent(content);
        long msgTimeBySec = msgTime > 0 ? msgTime / Consts.ONE_THOUSAND
                : (message.getMsgCreateTime() / Consts.ONE_THOUSAND);
        message.setMsgTime(msgTimeBySec);
        message.setGroup(isGroup);

        return message;
    }
    
	@Override
    public CharSequence getLastMsgContent(Context context, BaseMessage baseMessage) {
    	String anotherProfileName;
    	// Direction 1 (sent) passes my id first; received messages pass the other party's id
    	// first.
    	if(getDirection() == 1){
    		anotherProfileName = Util.getNameOrAlias(getMyProfileId(), getAnotherProfileId());
    	}else{
    		anotherProfileName = Util.getNameOrAlias(getAnotherProfileId(), getMyProfileId());
    	}
    	
    	// Group chats render "Name : [label]", and one-to-one chats render just "[label]".
    	String hint = (isGroup() ? anotherProfileName + " : " : "") + "[" + context.getString(R.string.STRID_051_007) + "]";
    	return MessageOfText.getMsgForWithdraw(context, baseMessage, anotherProfileName, hint);
    }
    
    @Override
	public int getLastMsgIconRes() {
		// List icon specific to stickers, distinct from the image and rule icons.
		return R.drawable.ic_mms_msg_list_sticker;
	}

}
