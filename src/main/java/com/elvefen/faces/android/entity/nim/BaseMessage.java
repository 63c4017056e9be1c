/*
 * Holds the shared state of a chat message and turns incoming push messages into typed message
 * objects. A push message goes through createMsg, which picks the sent or received path. That path
 * builds the matching subclass through the constructor taking a Msg, then fills in the numeric
 * type code, direction, conversation id and status fields. instanceMessage goes the other way,
 * mapping a stored type code to an empty subclass instance that can then be filled, for example by
 * readFromParcel. writeToParcel and readFromParcel must handle the same fields in the same order,
 * since the parcel carries values by position only.
 */
package com.elvefen.faces.android.entity.nim;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import com.elvefen.faces.android.db.dao.Indexable;
import com.elvefen.faces.android.push.message.Msg;
import com.elvefen.faces.android.utility.DateUtil;

import java.sql.Timestamp;
import java.util.ArrayList;

/**
 * Abstract base of every message kind. Subclasses supply the last-message icon and preview text,
 * and the serial number serves as the key for indexing.
 */
public abstract class BaseMessage implements Indexable, Parcelable {
    private long id;
    private String msgSerialNum;
    private String convId;
    private String myProfileId;
    private String anotherProfileId;
    private String mime;
    /**
     * Starts at -1, so a message whose kind was never assigned matches no case in instanceMessage
     * and would map to null there.
     */
    private int type = -1;
    private int direction; // 1: sent, 2: received
    private int senderStatus;
    private int readStatus;
    /**
     * The Msg constructor sets readStatus to 4 or 2, the received path resets it to 1 or 0, and
     * createMsg may then set 0 or 1 for call logs.
     */
    private int receiveStatus;
    private int thumbnailDownloadStatus;
    private int fileDownloadStatus;
    private String content;
    /**
     * Stored in seconds, unlike msgCreateTime, which the Msg constructor fills in milliseconds.
     */
    private long msgTime;
    private long msgCreateTime;
    private String filePath;
    private String thumbPath;
    private String fileLocal;
    private String thumbLocal;
    public long duration;
    public long alarm; // time a timed voice message is due, in seconds (set by SetTimerActivity)
    private boolean isGroup; // false=single, true=group chat
    private boolean isBroadcast;
    private int readCount;

    private boolean isBotAutoReply;
    private String isTranslate;
    private String mCommand;
    private String cmdProviderAgid;
    /**
     * Raw list; getParticipants hands it out typed as a String list, and readFromParcel reads it
     * back with the String class loader.
     */
    private ArrayList mParticipants;

    private int withdrawStatus;
    private Rule mRule;

    public long length;
    public String fileName;
    private String mVia;

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public String getMsgSerialNum() {
        return msgSerialNum;
    }

    public void setMsgSerialNum(String msgSerialNum) {
        this.msgSerialNum = msgSerialNum;
    }

    public String getConvId() {
        return convId;
    }

    public void setConvId(String convId) {
        this.convId = convId;
    }

    public String getMyProfileId() {
        return myProfileId;
    }

    public void setMyProfileId(String myProfileId) {
        this.myProfileId = myProfileId;
    }

    public String getAnotherProfileId() {
        return anotherProfileId;
    }

    public void setAnotherProfileId(String anotherProfileId) {
        this.anotherProfileId = anotherProfileId;
    }

    public String getMime() {
        return mime;
    }

    public void setMime(String mime) {
        this.mime = mime;
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    public int getDirection() {
        return direction;
    }

    public void setDirection(int direction) {
        this.direction = direction;
    }

    public int getSenderStatus() {
        return senderStatus;
    }

    public void setSenderStatus(int status) {
        this.senderStatus = status;
    }

    public int getReadStatus() {
        return readStatus;
    }

    public void setReadStatus(int status) {
        this.readStatus = status;
    }

    public int getReceiveStatus() {
        return receiveStatus;
    }

    public void setReceiveStatus(int receiveStatus) {
        this.receiveStatus = receiveStatus;
    }

    public int getThumbnailDownloadStatus() {
        return thumbnailDownloadStatus;
    }

    public void setThumbnailDownloadStatus(int downloadStatus) {
        this.thumbnailDownloadStatus = downloadStatus;
    }

    public int getFileDownloadStatus() {
        return fileDownloadStatus;
    }

    public void setFileDownloadStatus(int downloadStatus) {
        this.fileDownloadStatus = downloadStatus;
    }

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public long getMsgTime() {
        return msgTime;
    }

    public void setMsgTime(long msgTime) {
        this.msgTime = msgTime;
    }

    public long getMsgCreateTime() {
        return msgCreateTime;
    }

    public void setMsgCreateTime(long msgCreateTime) {
        this.msgCreateTime = msgCreateTime;
    }

    public String getFilePath() {
        return filePath;
    }

    public void setFilePath(String filePath) {
        this.filePath = filePath;
    }

    public String getThumbPath() {
        return thumbPath;
    }

    public void setThumbPath(String thumbPath) {
        this.thumbPath = thumbPath;
    }

    public String getFileLocal() {
        return fileLocal;
    }

    public void setFileLocal(String fileLocal) {
        this.fileLocal = fileLocal;
    }

    public String getThumbLocal() {
        return thumbLocal;
    }

    public void setThumbLocal(String thumbLocal) {
        this.thumbLocal = thumbLocal;
    }

    public long getDuration() {
        return duration;
    }

    public void setDuration(long duration) {
        this.duration = duration;
    }

    public boolean isGroup() {
        return isGroup;
    }

    public void setGroup(boolean isGroup) {
        this.isGroup = isGroup;
    }

    public void setBroadcast(boolean isBroadcast) {
        this.isBroadcast = isBroadcast;
    }

    public boolean isBroadcast() {
        return isBroadcast;
    }

    public int getReadCount() {
        return readCount;
    }

    public void setReadCount(int readCount) {
        this.readCount = readCount;
    }

    public long getLength() {
        return length;
    }

    public String getFileName() {
        return fileName;
    }

    public void setLength(long length) {
        this.length = length;
    }

    public void setFileName(String fileName) {
        this.fileName = fileName;
    }

    public Rule getRule() {
        return mRule;
    }

    public void setRule(Rule mRule) {
        this.mRule = mRule;
    }

    public String getVia() {
        return mVia;
    }

    public void setVia(String via) {
        this.mVia = via;
    }

    public boolean isBotAutoReply() {
        return isBotAutoReply;
    }

    public void setBotAutoReply(boolean isBotAutoReply) {
        this.isBotAutoReply = isBotAutoReply;
    }

    public int getWithdrawStatus() {
        return withdrawStatus;
    }

    public void setWithdrawStatus(int withdrawStatus) {
        this.withdrawStatus = withdrawStatus;
    }

    public abstract int getLastMsgIconRes();

    public abstract CharSequence getLastMsgContent(Context packageContext, BaseMessage message);

    public String isTranslate() {
        return isTranslate;
    }

    public void setTranslate(String isTranslate) {
        this.isTranslate = isTranslate;
    }

    public String getCommand() {
        return mCommand;
    }

    public void setCommand(String cmd) {
        this.mCommand = cmd;
    }

    public String getCmdProviderAgid() {
        return cmdProviderAgid;
    }

    public void setCmdProviderAgid(String cmdProviderAgid) {
        this.cmdProviderAgid = cmdProviderAgid;
    }

    public ArrayList<String> getParticipants() {
        return mParticipants;
    }

    public void setParticipants(ArrayList participants) {
        this.mParticipants = participants;
    }

    /**
     * Copies the fields common to every kind from a push message; the factory methods below then
     * add type, direction, conversation and status fields.
     */
    public BaseMessage(Msg msg) {
        // The message time may fail to convert; a null timestamp leaves time at 0, which the
        // fallback below treats as missing.
        Timestamp timestamp = DateUtil.covertTimestamp(msg.getTime());
        long time = 0;
        if (timestamp != null) time = timestamp.getTime();

        setMsgSerialNum(msg.getInfo().getMid());
        setMyProfileId(msg.getMyProfileId());
        setContent(msg.getBody().getValue());
        setMsgCreateTime(System.currentTimeMillis());
        // Stores seconds. A timestamp of 5,000,123 ms gives 5,000, while a zero or negative time
        // falls back to the creation time, so 9,000,500 ms of creation time gives 9,000.
        setMsgTime(time > 0 ? time / 1000 : getMsgCreateTime() / 1000);
        setReadCount(msg.getReadCount());
        // Read gives 4 and unread 2; the received path later overwrites this with 1 or 0.
        setReadStatus(msg.isRead() ? 4 : 2);
        setGroup(msg.isGroup());
        setBotAutoReply(msg.isBotAutoReply());
        setTranslate(msg.isTranslate());
        setWithdrawStatus(msg.getWithdrawStatus());
    }

    /**
     * Leaves every field at its default, with type at -1; instanceMessage uses it to get an empty
     * object that is filled afterwards.
     */
    public BaseMessage() {
    }

    /**
     * Reads fields in exactly the order writeToParcel writes them; adding, removing or moving a
     * field on one side without the other shifts every later value.
     */
    public void readFromParcel(Parcel source) {
        this.id = source.readLong();
        this.msgSerialNum = source.readString();
        this.convId = source.readString();
        this.myProfileId = source.readString();
        this.anotherProfileId = source.readString();
        this.mime = source.readString();
        this.type = source.readInt();
        this.direction = source.readInt();
        this.senderStatus = source.readInt();
        this.readStatus = source.readInt();
        this.receiveStatus = source.readInt();
        this.thumbnailDownloadStatus = source.readInt();
        this.fileDownloadStatus = source.readInt();
        this.content = source.readString();
        this.msgTime = source.readLong();
        this.msgCreateTime = source.readLong();
        this.filePath = source.readString();
        this.thumbPath = source.readString();
        this.fileLocal = source.readString();
        this.thumbLocal = source.readString();
        this.duration = source.readLong();
        // isGroup travels as one byte, 1 for true and 0 for false.
        this.isGroup = source.readByte() != 0;
        this.readCount = source.readInt();
        this.length = source.readLong();
        this.fileName = source.readString();
        // Rule is itself a Parcelable, so its class loader is needed to rebuild it; a null rule
        // written by writeParcelable reads back as null.
        this.mRule = source.readParcelable(Rule.class.getClassLoader());

        this.mCommand = source.readString();
        this.cmdProviderAgid = source.readString();
        // Participant entries are read with the String class loader, matching the String list that
        // getParticipants exposes.
        this.mParticipants = source.readArrayList(String.class.getClassLoader());
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeLong(this.id);
        dest.writeString(this.msgSerialNum);
        dest.writeString(this.convId);
        dest.writeString(this.myProfileId);
        dest.writeString(this.anotherProfileId);
        dest.writeString(this.mime);
        dest.writeInt(this.type);
        dest.writeInt(this.direction);
        dest.writeInt(this.senderStatus);
        dest.writeInt(this.readStatus);
        dest.writeInt(this.receiveStatus);
        dest.writeInt(this.thumbnailDownloadStatus);
        dest.writeInt(this.fileDownloadStatus);
        dest.writeString(this.content);
        dest.writeLong(this.msgTime);
        dest.writeLong(this.msgCreateTime);
        dest.writeString(this.filePath);
        dest.writeString(this.thumbPath);
        dest.writeString(this.fileLocal);
        dest.writeString(this.thumbLocal);
        dest.writeLong(this.duration);
        dest.writeByte(isGroup ? (byte) 1 : (byte) 0);
        dest.writeInt(this.readCount);
        dest.writeLong(this.length);
        dest.writeString(this.fileName);
        dest.writeParcelable(this.mRule, flags);

        // A null command is written as a null string, so the reader's readString gets null back
        // and the command provider id and participant list stay at the positions the reader
        // expects.
        if (this.mCommand != null) {
            dest.writeString(this.mCommand);
            dest.writeString(this.cmdProviderAgid);
            dest.writeList(this.mParticipants);
        } else {
            dest.writeString(null);
            dest.writeString(this.cmdProviderAgid);
            dest.writeList(this.mParticipants);
        }
    }

    @Override
    public String getKey() {
        return msgSerialNum;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * isSendOrReceive true selects the sent path and false the received path; the result is null
     * when the body type is not recognised.
     */
    public static BaseMessage createMsg (Msg newMsg) {
        BaseMessage newMessage = null;
        if (newMsg.isSendOrReceive()) {
            newMessage = BaseMessage.createSendMsg(newMsg);
        }
        else {
            newMessage = BaseMessage.createReceiveMsg(newMsg);
            // Received call logs take their read status from the hangup reason: reason 23 or 2
            // gives 0 and any other reason gives 1, replacing the value set on the received path.
            if (newMessage != null && newMessage.getMime().equals("CallLog")) {
                int status = (newMsg.getHangupReason() == 23 || newMsg
                        .getHangupReason() == 2) ? 0 : 1;
                newMessage.setReadStatus(status);
            }
        }

        return newMessage;
    }

    /**
     * Builds an outgoing message whose type code depends on the body type: Text 0, Image 1, Audio
     * 2, Sticker 4, AnyFile 5, Video 6, Template 13, Rule 26, Contact 35. Call logs get no type
     * code here.
     */
    private static BaseMessage createSendMsg(final Msg msg) {
        BaseMessage message = null;

        if (TextUtils.equals(msg.getBody().getType(), "Text")) {
            message = new MessageOfText(msg);
            message.setType(0);
        } else if (TextUtils.equals(msg.getBody().getType(), "Contact")) {
            message = new MessageOfContact(msg);
            message.setType(35);
        } else if (TextUtils.equals(msg.getBody().getType(), "Sticker")) {
            message = new MessageOfSticker(msg);
            message.setType(4);
        } else if (TextUtils.equals(msg.getBody().getType(), "Image")) {
            message = new MessageOfImage(msg);
            message.setType(1);
        } else if (TextUtils.equals(msg.getBody().getType(),
                "Audio")) {
            message = new MessageOfAudio(msg);
            message.setType(2);
        } else if (TextUtils.equals(msg.getBody().getType(),
                "AnyFile")) {
            message = new MessageOfAnyFile(msg);
            message.setType(5);
        } else if (TextUtils.equals(msg.getBody().getType(),
                "Video")) {
            message = new MessageOfVideo(msg);
            message.setType(6);
        } else if (TextUtils.equals(msg.getBody().getType(),
                "Template")) {
            message = new MessageOfRobot(msg);
            message.setType(13);
        } else if (TextUtils.equals(msg.getBody().getType(),
                "Rule")) {
            message = new MessageOfRule(msg);
            message.setType(26);
            // A rule message stores the rule id as its content, replacing the body value copied by
            // the Msg constructor.
            message.setContent(msg.getBody().getRule().getId());
        } else if (TextUtils.equals(msg.getBody().getType(),
                "CallLog")) {
            message = new MessageOfCallLog(msg);
        } else {
            // Unknown body types yield no message, so callers must handle null.
            return null;
        }

        // conversationId is the destination for groups and the source otherwise.
        String conversationId = msg.isGroup() ? msg.getInfo().getDst() : msg.getInfo().getSrc();
        message.setDirection(1);
        // Read gives 4 and unread 2, the same codes the constructor uses for readStatus.
        message.setSenderStatus(msg.isRead() ? 4 : 2);

        // In a group the conversation is the destination and the other party is the source; in a
        // one-to-one message both are set to the destination.
        if (msg.isGroup()) {
            message.setConvId(conversationId);
            message.setAnotherProfileId(msg.getInfo().getSrc());
        } else {
            message.setConvId(msg.getInfo().getDst());
            message.setAnotherProfileId(msg.getInfo().getDst());
        }

        return message;
    }

    /**
     * Builds an incoming message with received type codes: Text 7, Image 8, Audio 9, AnyFile 11,
     * Video 12, Template 13, Sticker 14, Rule 27, Contact 36. Template shares 13 with the sent
     * path, and call logs again get no code here.
     */
    private static BaseMessage createReceiveMsg(final Msg msg) {
        BaseMessage message = null;
        // Read maps to 1 and unread to 0 on this path, unlike the 4 and 2 used elsewhere.
        int isRead = msg.isRead() ?  1 : 0;
        // Group messages file under the destination, one-to-one messages under the sender.
        String conversationId = msg.isGroup() ? msg.getInfo().getDst() : msg.getInfo().getSrc();

        if (TextUtils.equals(msg.getBody().getType(), "Text")) {
            message = new MessageOfText(msg);
            message.setType(7);
        } else if (TextUtils.equals(msg.getBody().getType(), "Contact")) {
            message = new MessageOfContact(msg);
            message.setType(36);
        } else if (TextUtils.equals(msg.getBody().getType(), "Sticker")) {
            message = new MessageOfSticker(msg);
            message.setType(14);
        } else if (TextUtils.equals(msg.getBody().getType(), "Image")) {
            message = new MessageOfImage(msg);
            message.setType(8);
        } else if (TextUtils.equals(msg.getBody().getType(), "Audio")) {
            message = new MessageOfAudio(msg);
            message.setType(9);
        } else if (TextUtils.equals(msg.getBody().getType(), "AnyFile")) {
            message = new MessageOfAnyFile(msg);
            message.setType(11);
        } else if (TextUtils.equals(msg.getBody().getType(), "Video")) {
            message = new MessageOfVideo(msg);
            message.setType(12);
        } else if (TextUtils.equals(msg.getBody().getType(), "Template")) {
            message = new MessageOfRobot(msg);
            message.setType(13);
        } else if (TextUtils.equals(msg.getBody().getType(), "CallLog")) {
            message = new MessageOfCallLog(msg);
        } else if (TextUtils.equals(msg.getBody().getType(), "Rule")) {
            message = new MessageOfRule(msg);
            message.setType(27);
            // As on the sent path, the rule id replaces the body value as content.
            message.setContent(msg.getBody().getRule().getId());
        } else {
            return null;
        }

        // These run after construction, so they overwrite the read count and read status the Msg
        // constructor set; for a read message all three status fields become 1.
        message.setDirection(2);
        message.setConvId(conversationId);
        message.setAnotherProfileId(msg.getInfo().getSrc());
        message.setReceiveStatus(isRead);
        message.setReadCount(isRead);
        message.setReadStatus(isRead);

        // An empty or null only field leaves the conversation as chosen above.
        if (!TextUtils.isEmpty(msg.getBody().getOnly())) {
            // a message addressed only to this user is filed under the sender's conversation
            message.setConvId(msg.getInfo().getSrc());
            // The original destination is kept as via, since convId no longer holds it once it is
            // replaced by the source.
            message.setVia(msg.getInfo().getDst());
        }

        return message;
    }

    /**
     * Maps a stored type code to an empty instance of the matching subclass, the reverse of the
     * two factory paths. For example 7 gives a text message and 27 a rule message; a code with no
     * case, including the default -1, gives null.
     */
    public static BaseMessage instanceMessage(final int type) {
        BaseMessage message;

        // each kind of message has a sent and a received type code
        switch (type) {
            case 0:
            case 7:
                message = new MessageOfText();
                break;
            case 1:
            case 8:
                message = new MessageOfImage();
                break;
            case 2:
            case 9:
                message = new MessageOfAudio();
                break;
            // Codes 3 and 10 also map to the any-file kind, besides the 5 and 11 the factory paths
            // assign.
            case 3:
            case 10:
            case 5:
            case 11:
                message = new MessageOfAnyFile();
                break;
            case 4:
            case 14:
                message = new MessageOfSticker();
                break;
            case 6:
            case 12:
                message = new MessageOfVideo();
                break;
            // Template messages use 13 on both paths, so this single code covers sent and received
            // alike.
            case 13:
                message = new MessageOfRobot();
                break;
            // Codes 18 to 23 rebuild call logs; neither factory path in this class assigns these
            // codes.
            case 18:
            case 19:
            case 20:
            case 21:
            case 22:
            case 23:
                message = new MessageOfCallLog();
                break;
            // Event messages have no factory path in this class and are only rebuilt here from
            // their codes.
            case 16:
            case 17:
            case 29:
            case 31:
            case 32:
            case 33:
            case 34:
                message = new MessageOfEvent();
                break;
            case 26:
            case 27:
                message = new MessageOfRule();
                break;
            case 35:
            case 36:
                message = new MessageOfContact();
                break;
            // Unknown codes return null, so callers must check before use.
            default:
                message = null;
        }

        return message;
    }
}
