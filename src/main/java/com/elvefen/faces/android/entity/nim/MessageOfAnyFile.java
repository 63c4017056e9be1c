/*
 * Models a chat message that carries an arbitrary file, built either from a pushed Msg or from one
 * of four static factories for outgoing and incoming messages. Each factory logs a warning and
 * returns null when its required arguments are empty. Otherwise it fills the inherited BaseMessage
 * fields through setters and stores the mime as AnyFile. Where a combined value arrives, it is
 * split on commas into a file path and an optional thumbnail path. The CREATOR and the protected
 * Parcel constructor restore an instance through the inherited readFromParcel, and the list
 * summary is finished by MessageOfText.getMsgForWithdraw.
 */
package com.elvefen.faces.android.entity.nim;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import com.elvefen.faces.android.R;
import com.elvefen.faces.android.push.message.Msg;
import com.elvefen.faces.android.utility.FileChooser;
import com.elvefen.faces.android.utility.Print;
import com.elvefen.faces.android.utility.Util;

import java.util.Locale;

public class MessageOfAnyFile extends BaseMessage {

    private final static String TAG = MessageOfAnyFile.class.getSimpleName();

    /**
     * Lets Android rebuild instances from a Parcel; newArray returns a MessageOfAnyFile array
     * typed as BaseMessage[].
     */
    public static final Parcelable.Creator<BaseMessage> CREATOR = new Parcelable.Creator<BaseMessage>() {

        @Override
        public BaseMessage createFromParcel(Parcel source) {
            return new MessageOfAnyFile(source);
        }

        @Override
        public BaseMessage[] newArray(int size) {
            return new MessageOfAnyFile[size];
        }
    };

    public MessageOfAnyFile() {

    }

    protected MessageOfAnyFile(Parcel in) {
        readFromParcel(in);
    }

    /**
     * super(msg) fills the shared fields first; the length, file name and paths then come from the
     * message body.
     */
    public MessageOfAnyFile(Msg msg) {
        super(msg);

        setMime("AnyFile");
        setLength(msg.getBody().getLength());
        setFileName(msg.getBody().getFileName());

        // The value holds the file path, optionally followed by a thumbnail path
        String[] paths = msg.getBody().getValue().split("\\,");

        // For "dir/a.pdf,dir/a.jpg" the split gives two parts, so the file path is dir/a.pdf and
        // the thumb path is dir/a.jpg. A value with no comma, or one ending in a comma
        // (String.split drops trailing empty parts), leaves the thumb path unset, and any parts
        // after the second are ignored.
        if (paths.length < 2) {
            setFilePath(paths[0]);
        } else {
            setFilePath(paths[0]);
            setThumbPath(paths[1]);
        }

    }

    @Override
    public int getLastMsgIconRes() {
        return R.drawable.ic_mms_msg_list_file;
    }

    @Override
    public CharSequence getLastMsgContent(Context context, BaseMessage message) {

        String nameOrAlias;

        // The send factories set direction 1 and the receive factory sets 2; the order of the two
        // IDs passed to Util.getNameOrAlias flips with it.
        if (getDirection() == 1) {

            nameOrAlias = Util.getNameOrAlias(getMyProfileId(), getAnotherProfileId());

        } else {

            nameOrAlias = Util.getNameOrAlias(getAnotherProfileId(), getMyProfileId());
        }

        String summary = "";

        // Only group messages get the name and " : " in front of the bracketed file label.
        if (isGroup()) {

            summary = nameOrAlias + " : ";
        }

        summary += "[" + context.getString(R.string.STRID_051_008) + "]";

        // The built summary and the name go, with the message, to MessageOfText.getMsgForWithdraw,
        // which returns the final text.
        return MessageOfText.getMsgForWithdraw(context, message, nameOrAlias, summary);
    }

    /**
     * Builds an outgoing message from a local file. convId and localPath must be non-empty or null
     * is returned. The length is read through FileChooser.getFileSize, and no remote file path is
     * set.
     */
    public static MessageOfAnyFile buildSendAnyFileMsg(String convId, String localPath, String destination, String myProfileId) {

        if (TextUtils.isEmpty(convId) || TextUtils.isEmpty(localPath)) {

            Print.w(TAG, String.format("buildSendAnyFileMsg: Some parameters are empty. convid=%s, filePath=%s", convId,
                    localPath));
            return null;
        }

        MessageOfAnyFile messageOfAnyFile = new MessageOfAnyFile();
        messageOfAnyFile.setConvId(convId);
        // The serial number starts empty, while the receive factory stores the given msgId.
        messageOfAnyFile.setMsgSerialNum("");
        messageOfAnyFile.setMyProfileId(myProfileId);
        messageOfAnyFile.setAnotherProfileId(destination);
        messageOfAnyFile.setMime("AnyFile");
        messageOfAnyFile.setType(5);
        messageOfAnyFile.setDirection(1);
        messageOfAnyFile.setSenderStatus(1);
        // Creation time is kept in milliseconds and message time in whole seconds, e.g. 12,345 ms
        // gives 12.
        messageOfAnyFile.setMsgCreateTime(System.currentTimeMillis());
        messageOfAnyFile.setMsgTime(messageOfAnyFile.getMsgCreateTime() / 1000L);

        messageOfAnyFile.setFileLocal(localPath);
        messageOfAnyFile.setLength(FileChooser.getFileSize(localPath));
        messageOfAnyFile.setFileDownloadStatus(2);

        // The group flag is true only when Util.getIDType(convId) returns 7.
        messageOfAnyFile.setGroup(Util.getIDType(convId) == 7);

        return messageOfAnyFile;
    }

    /**
     * Takes the length and file name from the caller instead of reading the file. Only convId is
     * required, so the result may have neither a local nor a remote path.
     */
    public static MessageOfAnyFile buildSendAnyFileMsg(String convId, String localPath, String anotherProfileId,
            String myProfileId,
            long length, String filePath, String fileName) {

        if (TextUtils.isEmpty(convId)) {

            Print.w(TAG, String.format("buildSendAnyFileMsg: Some parameters are empty. convid=%s, filePath=%s", convId,
                    filePath));
            return null;
        }

        MessageOfAnyFile messageOfAnyFile = new MessageOfAnyFile();
        messageOfAnyFile.setConvId(convId);
        messageOfAnyFile.setMsgSerialNum("");
        messageOfAnyFile.setMyProfileId(myProfileId);
        messageOfAnyFile.setAnotherProfileId(anotherProfileId);
        messageOfAnyFile.setMime("AnyFile");
        messageOfAnyFile.setType(5);
        messageOfAnyFile.setDirection(1);
        messageOfAnyFile.setSenderStatus(1);
        messageOfAnyFile.setMsgCreateTime(System.currentTimeMillis());
        messageOfAnyFile.setMsgTime(messageOfAnyFile.getMsgCreateTime() / 1000L);

        // Empty paths are skipped rather than stored, leaving those fields as the new instance had
        // them.
        if (!TextUtils.isEmpty(localPath)) {

            messageOfAnyFile.setFileLocal(localPath);
        }

        if (!TextUtils.isEmpty(filePath)) {

            messageOfAnyFile.setFilePath(filePath);
        }

        messageOfAnyFile.setLength(length);
        messageOfAnyFile.setFileName(fileName);
        messageOfAnyFile.setFileDownloadStatus(2);
        messageOfAnyFile.setGroup(Util.getIDType(convId) == 7);

        return messageOfAnyFile;
    }

    /**
     * Builds an incoming file message. convId, msgId, senderNumber, myProfileId and mime must be
     * non-empty; content and fileName are not checked.
     */
    public static MessageOfAnyFile buildReceiveAnyFileMsg(String convId, String msgId, String senderNumber,
                                            String myProfileId,
                                            String mime, String content, int readStatus, long msgTime,
                                            boolean isPublicAccount, long length, String fileName) {
        if (TextUtils.isEmpty(convId) || TextUtils.isEmpty(msgId) || TextUtils.isEmpty(senderNumber) ||
            TextUtils.isEmpty(myProfileId) || TextUtils.isEmpty(mime)) {

            Print.w(TAG, String.format(Locale.ENGLISH,
                "buildReceiveAnyFileMsg: Some parameters are empty. convid=%s, msgid=%s, senderNumber=%s, mime=%s, fileName=%s, fileSize=%d, msgTime=%d, server=%s",
                convId, msgId, senderNumber, mime, fileName, length, msgTime, isPublicAccount));
            return null;
        }

        MessageOfAnyFile messageOfAnyFile = new MessageOfAnyFile();
        messageOfAnyFile.setMsgSerialNum(msgId);
        messageOfAnyFile.setConvId(convId);
        messageOfAnyFile.setMyProfileId(myProfileId);
        messageOfAnyFile.setAnotherProfileId(senderNumber);
        // The mime argument only takes part in the emptiness check above; the stored mime is
        // AnyFile.
        messageOfAnyFile.setMime("AnyFile");
        messageOfAnyFile.setType(11);
        messageOfAnyFile.setDirection(2);
        messageOfAnyFile.setReadStatus(readStatus);
        messageOfAnyFile.setMsgCreateTime(System.currentTimeMillis());
        // A positive msgTime is divided by 1000, e.g. 90,500 gives 90. Zero or a negative value
        // falls back to the local creation time in seconds.
        messageOfAnyFile.setMsgTime(msgTime > 0 ? (msgTime / 1000L) : (messageOfAnyFile
                .getMsgCreateTime() / 1000L));
        // Unlike the send factories, the group flag comes from the caller's isPublicAccount, not
        // from the convId.
        messageOfAnyFile.setGroup(isPublicAccount);
        messageOfAnyFile.setLength(length);
        messageOfAnyFile.setFileName(fileName);

        String[] paths = content.split("\\,");

        if (paths.length < 2) {
            messageOfAnyFile.setFilePath(paths[0]);
        } else {
            messageOfAnyFile.setFilePath(paths[0]);
            messageOfAnyFile.setThumbPath(paths[1]);
        }

        return messageOfAnyFile;
    }

    /**
     * Rebuilds an outgoing file message from given values. The raw comma-joined value is kept as
     * content and is also split into the two paths, and senderStatus and readCount come from the
     * caller.
     */
    public static MessageOfAnyFile buildSendAnyFileMsg(String convId, String msgId, String filePathWithThumb, long msgTime,
                                                       int senderStatus,
            String anotherProfileId, String myProfileId, int readCount, long length, String fileName) {

        if (TextUtils.isEmpty(convId) || TextUtils.isEmpty(filePathWithThumb)) {

            Print.w(TAG, String.format("buildSendAnyFileMsg: Some parameters are empty. convid=%s, content=%s", convId,
                    filePathWithThumb));
            return null;
        }

        MessageOfAnyFile messageOfAnyFile = new MessageOfAnyFile();
        messageOfAnyFile.setMsgSerialNum(msgId);
        messageOfAnyFile.setConvId(convId);
        messageOfAnyFile.setMyProfileId(myProfileId);
        messageOfAnyFile.setAnotherProfileId(anotherProfileId);
        messageOfAnyFile.setMime("AnyFile");
        messageOfAnyFile.setType(5);
        messageOfAnyFile.setDirection(1);
        messageOfAnyFile.setSenderStatus(senderStatus);
        messageOfAnyFile.setContent(filePathWithThumb);
        messageOfAnyFile.setMsgCreateTime(System.currentTimeMillis());
        messageOfAnyFile.setMsgTime(msgTime > 0 ? (msgTime / 1000L) : (messageOfAnyFile
                .getMsgCreateTime() / 1000L));
        messageOfAnyFile.setReadCount(readCount);
        messageOfAnyFile.setLength(length);
        messageOfAnyFile.setFileName(fileName);

        String[] paths = filePathWithThumb.split("\\,");

        if (paths.length < 2) {
            messageOfAnyFile.setFilePath(paths[0]);
        } else {
            messageOfAnyFile.setFilePath(paths[0]);
            messageOfAnyFile.setThumbPath(paths[1]);
        }

        return messageOfAnyFile;
    }
    
}
