/*
 * Represents a contact-type chat message, built either from an incoming push Msg or locally by the
 * static builders for sending. Incoming messages copy three fields of the body's rule into the
 * generic content, thumb-path and file-path slots, and outgoing ones take those slots straight
 * from the caller. The CREATOR rebuilds instances from a Parcel through readFromParcel. The
 * conversation-list preview joins a name chosen by direction with a fixed string resource.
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

public class MessageOfContact extends BaseMessage {
    /***Static variables*/
    private static final String TAG = "MessageOfContact";

    protected MessageOfContact(Parcel in) {
        readFromParcel(in);
    }

    public static final Parcelable.Creator<BaseMessage> CREATOR = new Parcelable.Creator<BaseMessage>() {
        @Override
        public BaseMessage createFromParcel(Parcel in) {
            return new MessageOfContact(in);
        }

        @Override
        public BaseMessage[] newArray(int size) {
            return new MessageOfContact[size];
        }
    };

    /*** Public constructors*/
    public MessageOfContact() {
    }

    /*** Public constructors*/
    public MessageOfContact(Msg msg) {
        super(msg);
        setMime("Contact");

        // The rule's trigger id, description and action id are stored in the content, thumb-path
        // and file-path slots.
        Rule rule = new Rule(msg.getBody().getRule());
        setContent(rule.getTriggerId());
        setThumbPath(rule.getDescription());
        setFilePath(rule.getActionId());
    }


    @Override
    public CharSequence getLastMsgContent(Context context, BaseMessage baseMessage) {
        String name;
        // The order of the two profile ids passed to getNameOrAlias is swapped depending on
        // whether direction is 1.
        if (getDirection() == 1) {
            name = Util.getNameOrAlias(getMyProfileId(), getAnotherProfileId());
        } else {
            name = Util.getNameOrAlias(getAnotherProfileId(), getMyProfileId());
        }

        // Group conversations prefix the name and " : " before the bracketed label; one-to-one
        // previews show only the label.
        return MessageOfText.getMsgForWithdraw(context, baseMessage, name,
                (isGroup() ? name + " : " : "") + "[" + context.getString(R.string.STRID_050_144) + "]");
    }

    @Override
    public int getLastMsgIconRes() {
        // No icon resource is given for this message type.
        return 0;
    }

    public static MessageOfContact buildSendContactMsg(String convId, String content,
                                                    String anotherAccount, String owner,
                                                    String thumbPath, String filePath) {
        // Passes a null serial and time 0, so the message time falls back to the creation time.
        return buildSendContactMsg(convId, null, content, 0L, anotherAccount,
                owner, thumbPath, filePath);
    }


    public static MessageOfContact buildSendContactMsg(String convId, String serial, String content, long time,
                                                    String anotherGemchatId, String myGemchatId, String thumbPath, String filePath) {
        // Callers must handle a null return when convId or content is empty.
        if (TextUtils.isEmpty(convId) || TextUtils.isEmpty(content)) {
            Print.w(TAG, String.format(
                    "buildSendTextMsg: Some parameters are empty. convid=%s, content=%s", convId,
                    content));
            return null;
        }

        MessageOfContact msg = new MessageOfContact();
        msg.setMsgSerialNum(serial);
        msg.setConvId(convId);
        msg.setMyProfileId(myGemchatId);
        msg.setAnotherProfileId(anotherGemchatId);
        msg.setMime("Contact");
        msg.setType(35);
        msg.setDirection(1);
        msg.setSenderStatus(1);
        msg.setContent(content);
        msg.setThumbPath(thumbPath);
        msg.setFilePath(filePath);
        msg.setMsgCreateTime(System.currentTimeMillis());
        // Times are in milliseconds and stored as seconds: time=1500 gives 1, and time<=0 uses the
        // creation time instead.
        msg.setMsgTime(time > 0 ? (time / 1000) : (msg.getMsgCreateTime() / 1000));

        // ID type 7 marks a group conversation
        int iDType = Util.getIDType(convId);
        msg.setGroup(iDType == 7);

        return msg;
    }
}
