/*
 * Builds plain-text message objects for sending and receiving. The flow matches the sticker
 * builders: inputs are checked, a warning is logged and null is returned on failure, and otherwise
 * a new message is filled in. Outgoing messages take the sender number, FreePPID and serial number
 * from the current account. Incoming ones take the message ID, sender, server and time from the
 * caller. The MIME type is always text/plain.
 */
package com.elvefen.faces.android.entity;

import android.content.Context;
import android.text.TextUtils;

import com.elvefen.faces.android.db.AccountManager;
import com.elvefen.faces.android.utility.ConvMMSUtil;
import com.elvefen.faces.android.utility.Print;

public class MsgOfText extends BaseMsg
{
    private static final String TAG = MsgOfText.class.getSimpleName();

    /**
     * Build a text message being sent.
     * 
     * @param convid Conversation ID
     * @param content Text content
     */
    public static MsgOfText buildSendTextMsg(Context context, String convid, String content)
    {
        MsgOfText msg = null;

        // Empty text is rejected here together with a null context or an empty convid, and in each
        // case the method returns null.
        if (null == context || TextUtils.isEmpty(convid) || TextUtils.isEmpty(content))
        {
            Print.w(TAG,
                    String.format("buildSendTextMsg: Some parameters are empty. "
                            + "convid=%s, content=%s", convid, content));
        }
        else
        {
            // Without a current account that has both a FreePPID and a number, the sender fields
            // can't be filled, so null is returned.
            Account currAccount = AccountManager.getInstance().getCurrentAccount();
            if (null == currAccount || TextUtils.isEmpty(currAccount.freeppId)
                    || TextUtils.isEmpty(currAccount.number))
            {
                Print.w(TAG, "buildSendAudioMsg: Current account is null, "
                        + "or freeppid or number is empty. ");
            }
            else
            {
                String regFreePPID = currAccount.freeppId;
                String regNumber = currAccount.number;
                msg = new MsgOfText();
                msg.convId = convid;
                // The serial number is generated locally from the sender's FreePPID, unlike
                // received messages, which reuse the peer's message ID.
                msg.msgSerialNum = ConvMMSUtil.createMsgSerialNum(regFreePPID);
                msg.senderNumber = regNumber;
                msg.senderFreePPID = regFreePPID;
                msg.mime = "text/plain";
                msg.direction = 1;
                msg.status = 1;
                msg.content = content;
                msg.msgCreateTime = System.currentTimeMillis();
                // msgTime is the creation time cut to whole seconds. For example, 12345 ms becomes
                // 12.
                msg.msgTime = msg.msgCreateTime / 1000;
                msg.type = 0;
            }
        }
        return msg;
    }

    /**
     * Build a text message being received.
     * 
     * @param convid Converstion ID
     * @param msgid Message ID
     * @param content Text content
     * @param msgTime Message time
     * @param senderNumber Sender phone number
     * @param server Server of the message
     * @return When parameters are empty, return null.
     */
    public static MsgOfText buildReceiveTextMsg(String convid, String msgid, String content,
            long msgTime, String senderNumber, String server, String forward)
    {
        MsgOfText msg = null;

        // server isn't checked, so it may be empty or null and is stored as given.
        if (TextUtils.isEmpty(convid) || TextUtils.isEmpty(msgid) || TextUtils.isEmpty(content)
                || TextUtils.isEmpty(senderNumber))
        {
            Print.w(TAG, String.format(
                    "buildReceiveTextMsg: Some parameters are empty. "
                            + "convid=%s, msgid=%s, content=%s, msgTime=%d, senderNumber=%s",
                    convid, msgid, content, msgTime, senderNumber));
        }
        else
        {
            msg = new MsgOfText();
            msg.msgSerialNum = msgid;
            msg.convId = convid;
            // Only received text messages record a server. The send builder never sets this field.
            msg.server = server;
            msg.senderNumber = senderNumber;
            msg.mime = "text/plain";
            msg.direction = 2;
            msg.status = 8;
            msg.content = content;
            msg.msgCreateTime = System.currentTimeMillis();
            // A msgTime of zero or less means none was supplied, so the local creation time in
            // seconds is used. For example, msgTime 0 at 12345 ms gives 12.
            msg.msgTime = msgTime > 0 ? msgTime : msg.msgCreateTime / 1000;
            msg.type = 5;
        }
        return msg;
    }

}
