/*
 * Models a rule message as a BaseMessage with mime "Rule" that carries a Rule object next to its
 * text content. It is built from a pushed Msg, from fresh or stored send fields, or from received
 * fields, and restored from a Parcel through CREATOR. Sent rules use type 26 and direction 1,
 * while received rules use type 27 and direction 2. The pushed-Msg path and the builders that take
 * the push-side Rule wrap it in the local Rule through its constructor. Builders log a warning and
 * return null on empty required strings.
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

import java.util.Locale;

public class MessageOfRule extends BaseMessage {

    /**
     * Parcel factory: createFromParcel rebuilds through readFromParcel, and newArray returns a
     * MessageOfRule array typed as BaseMessage[].
     */
    public static final Parcelable.Creator<BaseMessage> CREATOR = new Parcelable.Creator<BaseMessage>() {

        @Override
        public BaseMessage createFromParcel(Parcel source) {
            return new MessageOfRule(source);
        }

        @Override
        public BaseMessage[] newArray(int size) {
            return new MessageOfRule[size];
        }
    };

    public MessageOfRule() {

    }

    protected MessageOfRule(Parcel in) {
        readFromParcel(in);
    }

    /**
     * The push body's rule is converted into the local Rule type before being stored, after
     * super(msg) copies the shared fields.
     */
    public MessageOfRule(Msg msg) {
        super(msg);

        setMime("Rule");
        setRule(new Rule(msg.getBody().getRule()));
    }

    private final static String TAG = MessageOfText.class.getSimpleName();

    /**
     * Shortcut for a fresh send: a null serial number and msgTime 0, so the time is taken from the
     * creation clock.
     */
    public static MessageOfRule buildSendRuleMsg(String convid, String content, String anotherProfileId, String myProfileId,
            Rule rule) {
        return buildSendRuleMsg(convid, null, content, 0, anotherProfileId, myProfileId, rule);
    }

    /**
     * Only convid and content are checked, and the local Rule is stored as given. The group flag
     * comes from Util.getIDType(convid) being 7, and the sender status is fixed at 1.
     */
    public static MessageOfRule buildSendRuleMsg(String convid, String msgSerialNum, String content, long msgTime,
            String anotherProfileId, String myProfileId, Rule rule) {
        if (TextUtils.isEmpty(convid) || TextUtils.isEmpty(content)) {
            Print.w(TAG, String.format("buildSendRuleMsg: Some parameters are empty. convid=%s, content=%s", convid, content));
            return null;
        }

        MessageOfRule message = new MessageOfRule();
        message.setMsgSerialNum(msgSerialNum);

        // Part 2. Set preperies
        message.setConvId(convid);
        message.setMyProfileId(myProfileId);
        message.setAnotherProfileId(anotherProfileId);
        message.setMime("Rule");

        message.setType(26);
        message.setDirection(1);

        message.setSenderStatus(1);

        message.setContent(content);
        message.setMsgCreateTime(System.currentTimeMillis());
        // A non-positive msgTime falls back to the creation time, then the value is divided by
        // Consts.ONE_THOUSAND.
        long msgTimeBySec = msgTime > 0 ? msgTime / Consts.ONE_THOUSAND
                : (message.getMsgCreateTime() / Consts.ONE_THOUSAND);
        message.setMsgTime(msgTimeBySec);

        message.setRule(rule);
        
        message.setGroup((Util.getIDType(convid) == 7));

        return message;
    }

    /**
     * Overload for a stored outgoing rule. The caller supplies the group flag, sending status and
     * read count, and the push-side Rule is wrapped in a new local Rule.
     */
    public static MessageOfRule buildSendRuleMsg(String convid, String msgid, String content, long msgTime,
            String profileId, String senderName, boolean isGroup, com.elvefen.faces.android.push.message.Rule rule, int sendingStatus,
            int readCnt) {
        if (TextUtils.isEmpty(convid) || TextUtils.isEmpty(content)) {
            Print.w(TAG, String.format("buildSendRuleMsg: Some parameters are empty. convid=%s, content=%s", convid, content));
            return null;
        }

        MessageOfRule message = new MessageOfRule();
        message.setMsgSerialNum(msgid);

        // Part 2. Set preperies
        message.setConvId(convid);
        // senderName becomes my profile id and profileId becomes the other party.
        message.setMyProfileId(senderName);
        message.setAnotherProfileId(profileId);
        message.setMime("Rule");

        message.setType(26);
        message.setDirection(1);
        message.setSenderStatus(1);
        message.setContent(content);
        message.setMsgCreateTime(System.currentTimeMillis());
        long msgTimeBySec = msgTime > 0 ? msgTime / Consts.ONE_THOUSAND
                : (message.getMsgCreateTime() / Consts.ONE_THOUSAND);
        message.setMsgTime(msgTimeBySec);
        message.setGroup(isGroup);

        // This overrides the status of 1 set a few lines above, so the caller's sendingStatus is
        // the value kept.
        message.setSenderStatus(sendingStatus);
        message.setReadCount(readCnt);

        message.setRule(new Rule(rule));

        return message;
    }

    /**
     * Five strings must be non-empty (convid, msgid, content, receiverNumber, senderNumber).
     * msgTime, readStatus and rule are not checked.
     */
    public static MessageOfRule buildReceiveRuleMsg(String convid, String msgid, String content, long msgTime, int readStatus,
            String senderNumber, String receiverNumber, boolean isGroup, com.elvefen.faces.android.push.message.Rule rule) {
        if (TextUtils.isEmpty(convid) || TextUtils.isEmpty(msgid) || TextUtils.isEmpty(content)
                || TextUtils.isEmpty(receiverNumber) || TextUtils.isEmpty(senderNumber)) {
            Print.w(
                    TAG,
                    String.format(Locale.ENGLISH,
                            "buildReceiveRuleMsg: Some parameters are empty. convid=%s, msgid=%s, content=%s, msgTime=%d, senderNumber=%s",
                            convid, msgid, content, msgTime, senderNumber));
            return null;
        }

        MessageOfRule message = new MessageOfRule();
        message.setMsgSerialNum(msgid);
        message.setConvId(convid);
        // On receipt the roles swap: the receiver is my profile and the sender the other profile.
        // Receive status starts at 0.
        message.setMyProfileId(receiverNumber);
        message.setAnotherProfileId(senderNumber);
        message.setMime("Rule");
        message.setType(27);
        message.setDirection(2);
        message.setReceiveStatus(0);
        message.setReadStatus(readStatus);
        message.setContent(content);
        message.setMsgCreateTime(System.currentTimeMillis());
        long msgTimeBySec = msgTime > 0 ? msgTime / Consts.ONE_THOUSAND
                : (message.getMsgCreateTime() / Consts.ONE_THOUSAND);
        message.setMsgTime(msgTimeBySec);
        message.setGroup(isGroup);

        // The push-side Rule is wrapped through the local Rule constructor.
        message.setRule(new Rule(rule));

        return message;
    }

    @Override
    public CharSequence getLastMsgContent(Context context, BaseMessage baseMessage) {
        String anotherProfileName;
        if (getDirection() == 1) {
            anotherProfileName = Util.getNameOrAlias(getMyProfileId(), getMyProfileId());
        } else {
            anotherProfileName = Util.getNameOrAlias(getAnotherProfileId(), getMyProfileId());
        }

        // Group chats prefix "Name : " before the bracketed rule label.
        String hint = (isGroup() ? anotherProfileName + " : " : "") + "[" + context.getString(R.string.STRID_056_009) + "]";

        // The result comes from MessageOfText.getMsgForWithdraw, with this hint as the default
        // text.
        return MessageOfText.getMsgForWithdraw(context, baseMessage, anotherProfileName, hint);
    }
    
    @Override
	public int getLastMsgIconRes() {
		return R.drawable.message_list_ico_rule;
	}
}
