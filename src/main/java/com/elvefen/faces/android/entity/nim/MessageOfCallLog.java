/*
 * Models a call-log entry in the message list, built from a pushed Msg or from a send or a receive
 * factory. getTypeByReason turns the call's direction and hangup reason into a type code. That
 * code alone then picks the list icon in getResourceIdByType and the summary in getTextByType.
 * Types 18 and 21 show a talk time through DateUtil.convertSecondsToTime, 19, 20 and 22 use fixed
 * strings, and 23 gets the missed-call icon and its own string.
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

public class MessageOfCallLog extends BaseMessage {

    private final static String TAG = MessageOfImage.class.getSimpleName();

    public static final Parcelable.Creator<BaseMessage> CREATOR = new Parcelable.Creator<BaseMessage>() {

        @Override
        public BaseMessage createFromParcel(Parcel source) {
            return new MessageOfCallLog(source);
        }

        @Override
        public BaseMessage[] newArray(int size) {
            return new MessageOfCallLog[size];
        }
    };

    public MessageOfCallLog() {

    }

    protected MessageOfCallLog(Parcel in) {
        readFromParcel(in);
    }

    /**
     * setDuration must run before setType, because the three-argument getTypeByReason reads
     * getDuration() to turn a talk of length zero into type 19. A duration string that
     * Long.valueOf cannot parse throws NumberFormatException.
     */
    public MessageOfCallLog(Msg msg) {
        super(msg);

        setMime("CallLog");
        setDuration(Long.valueOf(msg.getBody().getDuration()));
        setType(getTypeByReason(msg.isSendOrReceive(), msg.getHangupReason(), getDuration()));
    }

    @Override
    public int getLastMsgIconRes() {
        return getResourceIdByType(getType());
    }

    @Override
    public CharSequence getLastMsgContent(Context context, BaseMessage message) {

        String nameOrAlias;

        if (getDirection() == 1) {

            nameOrAlias = Util.getNameOrAlias(getMyProfileId(), getAnotherProfileId());

        } else {

            nameOrAlias = Util.getNameOrAlias(getAnotherProfileId(), getMyProfileId());
        }

        String text = "";

        if (isGroup()) {

            text = nameOrAlias + " : ";
        }
        // Group entries get the name prefix. The text is returned as is, without going through
        // MessageOfText.getMsgForWithdraw.
        text += getTextByType(context, getType(), getDuration());

        return text;
    }

    /**
     * Maps a call type to summary text: 18 and 21 put the duration, formatted as seconds, into
     * STRID_051_020, and any type not listed gives an empty string.
     */
    private static String getTextByType(Context context, int type, long duration) {
        String text = "";

        switch (type) {
            case 18:
            case 21: {
                text = context.getResources().getString(R.string.STRID_051_020, String.valueOf(DateUtil
                        .convertSecondsToTime(duration)));
            }
                break;
            case 19: {
                text = context.getResources().getString(R.string.STRID_051_022);
            }
                break;
            case 20:
            case 22: {
                text = context.getResources().getString(R.string.STRID_051_021);
            }
                break;
            case 23: {
                text = context.getResources().getString(R.string.STRID_051_023);
            }
                break;
        }

        return text;
    }

    /**
     * Builds an outgoing call-log entry; only context and convId are checked. The type comes from
     * the two-argument getTypeByReason, so a zero duration does not turn 18 into 19 here, and the
     * group flag is not set.
     */
    public static MessageOfCallLog buildSendCallLog(final Context context, String convId, String msgId, String anotherProfileId,
            String myProfileId,
            String duration, long msgTime, int senderStatus, int reason) {

        if (context == null || TextUtils.isEmpty(convId)) {
            Print.w(TAG, String.format(Locale.ENGLISH, "buildSendCallLog: Some parameters are empty. convid=%s", convId));
            return null;
        }

        MessageOfCallLog messageOfCallLog = new MessageOfCallLog();
        messageOfCallLog.setMsgSerialNum(msgId);
        messageOfCallLog.setConvId(convId);
        messageOfCallLog.setMyProfileId(myProfileId);
        messageOfCallLog.setAnotherProfileId(anotherProfileId);
        messageOfCallLog.setMime("CallLog");
        messageOfCallLog.setDuration(Long.valueOf(duration));

        messageOfCallLog.setType(getTypeByReason(true, reason));

        messageOfCallLog.setDirection(1);
        messageOfCallLog.setSenderStatus(senderStatus);
        messageOfCallLog.setMsgCreateTime(System.currentTimeMillis());
        messageOfCallLog.setMsgTime(msgTime > 0 ? (msgTime / 1000L)
                : (messageOfCallLog.getMsgCreateTime() / 1000L));

        return messageOfCallLog;
    }

    /**
     * Builds an incoming call-log entry. convId, msgId, senderNumber and myProfileId must be
     * non-empty, duration must parse with Long.valueOf, and the group flag comes from
     * isPublicAccount.
     */
    public static MessageOfCallLog buildReceivedCallLog(String convId, String msgId, String senderNumber, String myProfileId,
            String duration,
            long msgTime, int readStatus, boolean isPublicAccount, int reason) {

        if (TextUtils.isEmpty(convId) || TextUtils.isEmpty(msgId) || TextUtils.isEmpty(senderNumber) ||
            TextUtils.isEmpty(myProfileId)) {
            Print.w(TAG, String.format(Locale.ENGLISH, "buildReceivedCallLog: Some parameters are empty. " +
                            "convId=%s, msgid=%s, senderNumber=%s, duration=%s, msgTime=%d",
                    convId, msgId, senderNumber, duration, msgTime));
            return null;
        }
        MessageOfCallLog messageOfCallLog = new MessageOfCallLog();
        messageOfCallLog.setMsgSerialNum(msgId);
        messageOfCallLog.setConvId(convId);
        messageOfCallLog.setMyProfileId(myProfileId);
        messageOfCallLog.setAnotherProfileId(senderNumber);
        messageOfCallLog.setMime("CallLog");
        messageOfCallLog.setDuration(Long.valueOf(duration));
        messageOfCallLog.setType(getTypeByReason(false, reason));
        messageOfCallLog.setDirection(2);
        messageOfCallLog.setReadStatus(readStatus);
        messageOfCallLog.setMsgCreateTime(System.currentTimeMillis());
        messageOfCallLog.setMsgTime(msgTime > 0 ? (msgTime / 1000L)
                : (messageOfCallLog.getMsgCreateTime() / 1000L));
        messageOfCallLog.setGroup(isPublicAccount);

        return messageOfCallLog;
    }

    /**
     * Types 18 to 22 share the call icon, 23 gets the missed-call icon, and any other type returns
     * 0.
     */
    private static int getResourceIdByType(int type) {

        int id = 0;

        switch (type) {
            case 18:
            case 19:
            case 20:
            case 21:
            case 22: {
                id = R.drawable.message_list_ico_call;
            }
                break;
            case 23: {
                id = R.drawable.message_list_ico_missedcall;
            }
                break;

        }

        return id;
    }

    // Maps the reason a call ended to the call-log message type
    private static int getTypeByReason(boolean isSend, int reason) {
        // Starts from talk type 18 for sent calls and 21 for received ones, then overrides it by
        // reason. For example, reason 2 gives 22 on a received call and 19 on a sent one, reason 9
        // gives 20, and a reason not listed, such as 0, keeps 18 or 21.
        int type = isSend ? 18 : 21;
        if (reason == 14 || reason == 16 || reason == 19) {
            type = 19;
        } else if (reason == 23) {
            type = 23;
        } else {
            switch (reason) {
                case 1:
                case 3:
                case 4:
                case 5:
                case 6:
                case 7:
                case 8:
                    type = 19;
                    break;
                case 2:
                    type = isSend ? 19 : 22;
                    break;
                case 9:
                    type = 20;
                    break;
                default:
                    break;
            }
        }
        return type;
    }

    /**
     * A talk (18 or 21) of no length was never connected: type 19; for example, reason 0 with
     * duration 0 gives 19, reason 23 with duration 0 stays 23.
     */
    private static int getTypeByReason(boolean isSend, int reason, long duration) {
        // Example: a sent call with reason 9 and duration 0 stays 20, since only 18 and 21 are
        // rewritten.
        int type = getTypeByReason(isSend, reason);
        return duration != 0 || (type != 18 && type != 21) ? type : 19;
    }

}
