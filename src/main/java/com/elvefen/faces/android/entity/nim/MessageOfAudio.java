/*
 * Models a voice message, built from a pushed Msg or from three static factories, two for outgoing
 * and one for incoming audio. Each factory logs a warning and returns null when its required
 * arguments are empty. Otherwise it fills the inherited BaseMessage fields with mime Audio, and
 * the type, direction and download status it sets tell the cases apart. Durations that arrive as
 * strings are turned into longs through DateUtil.convertTimeToLongValue. The list summary is built
 * as a name plus a bracketed label and finished by MessageOfText.getMsgForWithdraw.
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
import com.elvefen.faces.android.utility.nim.ConvMsgUtil;

import java.util.Locale;

public class MessageOfAudio extends BaseMessage {

    private final static String TAG = MessageOfAudio.class.getSimpleName();

    public static final Parcelable.Creator<BaseMessage> CREATOR = new Parcelable.Creator<BaseMessage>() {

        @Override
        public BaseMessage createFromParcel(Parcel source) {
            return new MessageOfAudio(source);
        }

        @Override
        public BaseMessage[] newArray(int size) {
            return new MessageOfAudio[size];
        }
    };

    public MessageOfAudio() {

    }

    protected MessageOfAudio(Parcel in) {
        readFromParcel(in);
    }

    /**
     * Download status is 0 here, while the second send factory uses 2 and the receive factory uses
     * 1.
     */
    public MessageOfAudio(Msg msg) {
        super(msg);

        setMime("Audio");

        // The value holds the file path, optionally followed by a thumbnail path
        String[] paths = msg.getBody().getValue().split("\\,");

        // "a,b" gives file path a and thumb path b; without a comma only the file path is set.
        if (paths.length < 2) {
            setFilePath(paths[0]);
        } else {
            setFilePath(paths[0]);
            setThumbPath(paths[1]);
        }

        setDuration(DateUtil.convertTimeToLongValue(msg.getBody().getDuration()));
        setFileDownloadStatus(0);
    }

    @Override
    public int getLastMsgIconRes() {
        return R.drawable.ic_mms_msg_list_voice;
    }

    @Override
    public CharSequence getLastMsgContent(Context context, BaseMessage message) {

        String nameOrAlias;

        // The ID order passed to Util.getNameOrAlias depends on direction: 1 for the send
        // factories, 2 for the receive factory.
        if (getDirection() == 1) {

            nameOrAlias = Util.getNameOrAlias(getMyProfileId(), getAnotherProfileId());

        } else {

            nameOrAlias = Util.getNameOrAlias(getAnotherProfileId(), getMyProfileId());
        }

        String summary = "";

        if (isGroup()) {

            summary = nameOrAlias + " : ";
        }

        summary += "[" + context.getString(R.string.STRID_051_006) + "]";

        return MessageOfText.getMsgForWithdraw(context, message, nameOrAlias, summary);
    }

    /**
     * Builds an outgoing audio message from a stored path. convId and filePathWithThumb must be
     * non-empty, and ConvMsgUtil.getFileSize must report a positive size, or null is returned. The
     * whole string is stored as the file path without being split.
     */
    public static MessageOfAudio buildSendAudioMsg(String convId, String msgId, String filePathWithThumb, long duration,
                                                   int senderStatus,
            String anotherProfileId, String myProfileId) {

        if (TextUtils.isEmpty(convId) || TextUtils.isEmpty(filePathWithThumb)) {

            Print.w(TAG, String.format(Locale.ENGLISH, "buildSendAudioMsg: Some parameters are empty. convid=%s, audioPath=%s",
                    convId, filePathWithThumb));
            return null;
        }

        if (ConvMsgUtil.getFileSize(filePathWithThumb) <= 0) {

            Print.w(TAG, "buildSendAudioMsg: Audio's size is zero.");
            return null;
        }

        MessageOfAudio messageOfAudio = new MessageOfAudio();
        messageOfAudio.setConvId(convId);
        messageOfAudio.setMime("Audio");
        messageOfAudio.setFilePath(filePathWithThumb);
        messageOfAudio.setDirection(1);
        messageOfAudio.setSenderStatus(1);
        messageOfAudio.setType(2);
        messageOfAudio.setMsgCreateTime(System.currentTimeMillis());
        messageOfAudio.setMsgTime(messageOfAudio.getMsgCreateTime() / 1000L);
        messageOfAudio.setMyProfileId(myProfileId);
        messageOfAudio.setAnotherProfileId(anotherProfileId);
        // The group flag is true only when Util.getIDType(convId) is 7.
        messageOfAudio.setGroup(Util.getIDType(convId) == 7);

        return messageOfAudio;
    }

    /**
     * Builds an outgoing message for a local recording. Only convId is checked, the path goes to
     * fileLocal with download status 2, and the duration is limited before it is stored.
     */
    public static MessageOfAudio buildSendAudioMsg(String convId, String localPath, long duration, String destination, String myProfileId) {
        if (TextUtils.isEmpty(convId)) {
            Print.w(TAG, String.format(Locale.ENGLISH, "buildSendAudioMsg: Some parameters are empty. convid=%s, duration=%d",
                convId, duration));
            return null;
        }

        MessageOfAudio messageOfAudio = new MessageOfAudio();
        messageOfAudio.setConvId(convId);
        messageOfAudio.setMyProfileId(myProfileId);
        messageOfAudio.setAnotherProfileId(destination);
        messageOfAudio.setMime("Audio");
        messageOfAudio.setType(2);
        messageOfAudio.setDirection(1);
        messageOfAudio.setSenderStatus(1);
        messageOfAudio.setMsgCreateTime(System.currentTimeMillis());
        messageOfAudio.setMsgTime(messageOfAudio.getMsgCreateTime() / 1000L);
        messageOfAudio.setFileLocal(localPath);
        messageOfAudio.setFileDownloadStatus(2);
        // Durations of a minute or more are capped at 60 seconds
        long audioDuration = duration * 1000 >= ConvMsgConstant.MAX_RECORD_TIME ? 60 : duration;
        // The test scales duration by 1000 before comparing it with
        // ConvMsgConstant.MAX_RECORD_TIME; a duration whose scaled value stays below that constant
        // is stored unchanged.
        messageOfAudio.setDuration(audioDuration);
        messageOfAudio.setGroup(Util.getIDType(convId) == 7);
        return messageOfAudio;
    }

    /**
     * Builds an incoming audio message. convId, msgId, senderNumber, myProfileId and content must
     * be non-empty. The content is stored whole as the file path, the receive status starts at 0
     * and the download status at 1.
     */
    public static MessageOfAudio buildReceiveAudioMsg(String convId, String msgId, String senderNumber, String myProfileId,
                                                      String content, String duration, long msgTime, int readStatus,
            boolean isPublicAccount) {

        if (TextUtils.isEmpty(convId) || TextUtils.isEmpty(msgId) || TextUtils.isEmpty(senderNumber) ||
            TextUtils.isEmpty(myProfileId) || TextUtils.isEmpty(content)) {
            Print.w(TAG, String.format(Locale.ENGLISH, "buildReceiveAudioMsg: Some parameters are empty. " +
                            "convid=%s, msgid=%s, senderNumber=%s, msgTime=%d, url=%s",
                    convId, msgId, senderNumber, msgTime, content));
            return null;
        }
        MessageOfAudio messageOfAudio = new MessageOfAudio();
        messageOfAudio.setMsgSerialNum(msgId);
        messageOfAudio.setConvId(convId);
        messageOfAudio.setMyProfileId(myProfileId);
        messageOfAudio.setAnotherProfileId(senderNumber);
        messageOfAudio.setMime("Audio");
        messageOfAudio.setDuration(DateUtil.convertTimeToLongValue(duration));
        messageOfAudio.setType(9);
        messageOfAudio.setDirection(2);
        messageOfAudio.setReadStatus(readStatus);
        messageOfAudio.setReceiveStatus(0);
        messageOfAudio.setFileDownloadStatus(1);
        messageOfAudio.setMsgCreateTime(System.currentTimeMillis());
        // A positive msgTime is divided by 1000, e.g. 4,200 gives 4; otherwise the local creation
        // time in seconds is used.
        messageOfAudio.setMsgTime(msgTime > 0 ? (msgTime / 1000L)
            : (messageOfAudio.getMsgCreateTime() / 1000L));
        // The group flag comes from isPublicAccount here rather than from the convId.
        messageOfAudio.setGroup(isPublicAccount);

        messageOfAudio.setFilePath(content);

        return messageOfAudio;
    }

}
