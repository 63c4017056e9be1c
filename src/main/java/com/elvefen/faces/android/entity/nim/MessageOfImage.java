/*
 * Models an image chat message as a BaseMessage, built from a pushed Msg, from outgoing or stored
 * send fields, or from received fields, and restored from a Parcel through CREATOR. The Msg
 * constructor and two of the builders read one comma-joined string as a file path plus an optional
 * thumbnail path, while the short send path stores a local file path instead. Builders log a
 * warning and return null when required strings are empty. Message time is divided by
 * Consts.ONE_THOUSAND, taken from the caller's value when positive and otherwise from the creation
 * clock. getLastMsgContent and getLastMsgIconRes supply the conversation-list preview text and
 * icon.
 */
package com.elvefen.faces.android.entity.nim;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import com.elvefen.faces.android.R;
import com.elvefen.faces.android.push.message.Msg;
import com.elvefen.faces.android.utility.DateUtil;
import com.elvefen.faces.android.utility.Print;
import com.elvefen.faces.android.utility.Util;

import java.util.Locale;
import java.util.UUID;

public class MessageOfImage extends BaseMessage {

    /**
     * Parcel factory: createFromParcel goes through the protected Parcel constructor, so every
     * field comes back via readFromParcel, and newArray hands out a MessageOfImage array typed as
     * BaseMessage[].
     */
    public static final Parcelable.Creator<BaseMessage> CREATOR = new Parcelable.Creator<BaseMessage>() {

        @Override
        public BaseMessage createFromParcel(Parcel source) {
            return new MessageOfImage(source);
        }

        @Override
        public BaseMessage[] newArray(int size) {
            return new MessageOfImage[size];
        }
    };

    /**
     * Empty constructor used by the static builders, which then set each field themselves.
     */
    public MessageOfImage() {

    }

    protected MessageOfImage(Parcel in) {
        readFromParcel(in);
    }

    /**
     * super(msg) fills the shared fields, then the mime is forced to "Image". An empty body value
     * returns early, leaving the paths unset and the download statuses untouched.
     */
    public MessageOfImage(Msg msg) {
        super(msg);
        setMime("Image");

        if (TextUtils.isEmpty(msg.getBody().getValue())) {
            return;
        }

        // the value holds the file path and optionally the thumbnail path, separated by a comma
        String[] vals = msg.getBody().getValue().split("\\,");
        // Worked cases: "a.jpg" gives one element, so only the file path is set; "a.jpg,t.jpg"
        // sets file a.jpg and thumb t.jpg. Parts after the second are ignored, and "a.jpg," yields
        // one element because split drops trailing empty strings.
        if (vals.length < 2) {
            setFilePath(vals[0]);
        } else {
            setFilePath(vals[0]);
            setThumbPath(vals[1]);
        }

        // When the value carried no thumbnail, the full file path doubles as the thumbnail, so
        // "a.jpg" ends with thumb a.jpg.
        if (TextUtils.isEmpty(getThumbPath())) {
            setThumbPath(vals[0]);
        }
        
        // Both download statuses start at 0 for a message built from a push. The local-file send
        // builder uses 2 for the file instead.
        setThumbnailDownloadStatus(0);
        setFileDownloadStatus(0);
    }

    private final static String TAG = MessageOfImage.class.getSimpleName();

    /**
     * Shortcut for a fresh outgoing image: empty msgid, sending status 1 and msgTime 0, so the
     * message time falls back to the creation clock.
     */
    public static MessageOfImage buildSendImageMsg(String convid, String filePath, String receiverNumber, String senderNumber) {
        return buildSendImageMsg(convid, "", filePath, receiverNumber, senderNumber, 1, 0L);
    }

    /**
     * Only convid is checked, so an empty path or profile id still produces a message. Outgoing
     * messages use type 1 and direction 1, and the sender id is stored as my profile.
     */
    public static MessageOfImage buildSendImageMsg(String convid, String msgid, String onDiskFilePath, String receiverNumber,
            String senderNumber, int sendingStatus, long msgTime) {
        if (TextUtils.isEmpty(convid)) {
            Print.w(TAG, String.format(Locale.ENGLISH, "buildSendImageMsg: Some parameters are empty. convid=%s, imagePath=%s",
                    convid, onDiskFilePath));
            return null;
        }

        MessageOfImage message = new MessageOfImage();
        message.setMsgSerialNum(msgid);

        // Part 2. Set preperies
        message.setConvId(convid);
        message.setMyProfileId(senderNumber);
        message.setAnotherProfileId(receiverNumber);
        message.setMime("Image");

        message.setType(1);
        message.setDirection(1);

        message.setSenderStatus(sendingStatus);

        message.setMsgCreateTime(System.currentTimeMillis());
        // With msgTime 0 or negative, the time becomes System.currentTimeMillis() from the line
        // above divided by Consts.ONE_THOUSAND. A positive msgTime is divided the same way.
        long msgTimeBySec = msgTime > 0 ? msgTime / Consts.ONE_THOUSAND : (message.getMsgCreateTime() / Consts.ONE_THOUSAND);
        message.setMsgTime(msgTimeBySec);

        // The path goes into the local-file field with file download status 2, and no comma split
        // or thumbnail is applied here.
        message.setFileLocal(onDiskFilePath);
        message.setFileDownloadStatus(2);
        // The group flag is derived from the conversation id: it is true only when Util.getIDType
        // returns 7.
        message.setGroup((Util.getIDType(convid) == 7));

        return message;
    }

    /**
     * All six string parameters must be non-empty, otherwise the builder returns null. readStatus
     * and msgTime are not checked.
     */
    public static MessageOfImage buildReceiveImageMsg(String convid, String msgid, String senderNumber, String receiverNumber,
            String mime, String fileName, int readStatus, long msgTime, boolean isGroup) {
        if (TextUtils.isEmpty(convid) || TextUtils.isEmpty(msgid) || TextUtils.isEmpty(senderNumber) || TextUtils.isEmpty(receiverNumber)
                || TextUtils.isEmpty(mime) || TextUtils.isEmpty(fileName)) {
            Print.w(
                    TAG,
                    String.format(Locale.ENGLISH,
                            "buildReceiveImageMsg: Some parameters are empty. convid=%s, msgid=%s, senderNumber=%s, mime=%s, fileName=%s, msgTime=%d",
                            convid, msgid, senderNumber, mime, fileName, msgTime));
            return null;
        }

        // msgid must be a valid UUID
        DateUtil.getTimeFromUUID(UUID.fromString(msgid));

        // Getting here means msgid parsed as a UUID. A malformed msgid makes UUID.fromString throw
        // IllegalArgumentException out of this builder instead of returning null, and the time
        // read from it is discarded.
        MessageOfImage message = new MessageOfImage();
        message.setMsgSerialNum(msgid);
        message.setConvId(convid);
        // For an incoming message the roles swap: the receiver is my profile and the sender is the
        // other profile.
        message.setMyProfileId(receiverNumber);
        message.setAnotherProfileId(senderNumber);
        message.setMime("Image");
        // Type 8 with direction 2 marks an incoming image. The group flag is taken from the caller
        // rather than derived from convid.
        message.setType(8);
        message.setDirection(2);
        message.setReadStatus(readStatus);
        message.setMsgCreateTime(System.currentTimeMillis());
        long msgTimeBySec = msgTime > 0 ? msgTime / Consts.ONE_THOUSAND : (message.getMsgCreateTime() / Consts.ONE_THOUSAND);
        message.setMsgTime(msgTimeBySec);
        message.setGroup(isGroup);

        // fileName holds the file path and optionally the thumbnail path, separated by a comma
        String[] vals = fileName.split("\\,");
        // This uses the same split as the Msg constructor but without the thumbnail fallback, so a
        // value with no comma leaves the thumb path unset.
        if (vals.length < 2) {
            message.setFilePath(vals[0]);
        } else {
            message.setFilePath(vals[0]);
            message.setThumbPath(vals[1]);
        }

        return message;
    }

    /**
     * Overload for a stored outgoing image. convid and fileName are required, the raw fileName is
     * also kept as content, readCnt is stored, and the group flag is left at its default.
     */
    public static MessageOfImage buildSendImageMsg(String convid, String msgid, String fileName, long msgTime, int sendingStatus,
            String receiverNumber, String senderName, int readCnt) {
        if (TextUtils.isEmpty(convid) || TextUtils.isEmpty(fileName)) {
            Print.w(TAG, String.format("buildSendImageMsg: Some parameters are empty. convid=%s, content=%s", convid, fileName));
            return null;
        }

        MessageOfImage message = new MessageOfImage();
        message.setMsgSerialNum(msgid);

        // Part 2. Set preperies
        message.setConvId(convid);
        message.setMyProfileId(senderName);
        message.setAnotherProfileId(receiverNumber);
        message.setMime("Image");

        message.setType(1);
        message.setDirection(1);

        message.setSenderStatus(sendingStatus);

        message.setContent(fileName);
        message.setMsgCreateTime(System.currentTimeMillis());
        long msgTimeBySec = msgTime > 0 ? msgTime / Consts.ONE_THOUSAND : (message.getMsgCreateTime() / Consts.ONE_THOUSAND);
        message.setMsgTime(msgTimeBySec);
        message.setReadCount(readCnt);

        String[] vals = fileName.split("\\,");
        if (vals.length < 2) {
            message.setFilePath(vals[0]);
        } else {
            message.setFilePath(vals[0]);
            message.setThumbPath(vals[1]);
        }

        return message;
    }

	@Override
	public CharSequence getLastMsgContent(Context context, BaseMessage baseMessage) {
		String anotherProfileName;
		// Direction 1 means this side sent the message, so my id is passed first. Otherwise the
		// other party's id is passed first.
		if (getDirection() == 1) {
			anotherProfileName = Util.getNameOrAlias(getMyProfileId(), getAnotherProfileId());
		} else {
			anotherProfileName = Util.getNameOrAlias(getAnotherProfileId(), getMyProfileId());
		}
		
		// Group chats prefix the name, giving "Name : [label]", while one-to-one chats show just
		// "[label]".
		String hint = (isGroup() ? anotherProfileName + " : " : "") + "[" + context.getString(R.string.STRID_051_005) + "]";
		
		// The final text comes from MessageOfText.getMsgForWithdraw, which receives the list's
		// baseMessage, the resolved name and the default hint.
		return MessageOfText.getMsgForWithdraw(context, baseMessage, anotherProfileName, hint);
	}

	@Override
	public int getLastMsgIconRes() {
		return R.drawable.ic_mms_msg_list_pic;
	}
}
