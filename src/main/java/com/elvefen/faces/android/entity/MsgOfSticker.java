/*
 * Builds sticker message objects for both directions of a conversation. For an outgoing sticker,
 * the sender fields and serial number come from the current account in AccountManager. For an
 * incoming sticker, the caller supplies the message ID, sender and time. Each builder returns null
 * and logs a warning when any required input is missing. The sticker ID becomes the message
 * content and its MIME type becomes the message mime.
 */
package com.elvefen.faces.android.entity;

import android.content.Context;
import android.text.TextUtils;

import com.elvefen.faces.android.db.AccountManager;
import com.elvefen.faces.android.utility.ConvMMSUtil;
import com.elvefen.faces.android.utility.Print;

public class MsgOfSticker extends BaseMsg
{
    private static final String TAG = MsgOfSticker.class.getSimpleName();

    /**
     * Build a sticker message being sent out.
     * 
     * @param convid Converstaion ID
     * @param sticker Sticker object
     * @return If parameters are empty, return null.
     */
    public static MsgOfSticker buildSendStickerMsg(Context context, String convid, Sticker sticker)
    {
        // Stays null unless every check passes, so each warning branch falls through to the final
        // return of null.
        MsgOfSticker msg = null;

        if (null == context || TextUtils.isEmpty(convid))
        {
            Print.w(TAG,
                    String.format("buildSendStickerMsg: Some parameters are empty. convid=%s",
                            convid));
        }
        else if (null != sticker && !TextUtils.isEmpty(sticker.stickerId)
                && !TextUtils.isEmpty(sticker.stickerMime))
        {
            // The sender identity comes from the current account, so no message is built unless
            // that account has both a FreePPID and a number.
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
                msg = new MsgOfSticker();
                msg.convId = convid;
                // Outgoing messages get a serial number generated locally from the sender's
                // FreePPID. Received ones instead keep the ID given by the peer.
                msg.msgSerialNum = ConvMMSUtil.createMsgSerialNum(regFreePPID);
                msg.senderNumber = regNumber;
                msg.senderFreePPID = regFreePPID;
                msg.mime = sticker.stickerMime;
                msg.direction = 1;
                msg.status = 1;
                // Only the sticker ID is stored as content, not the image itself. The sticker's
                // type travels separately in mime.
                msg.content = sticker.stickerId;
                msg.msgCreateTime = System.currentTimeMillis();
                // Creation time is kept in milliseconds and msgTime in whole seconds. For example,
                // a creation time of 12345 ms gives msgTime 12.
                msg.msgTime = msg.msgCreateTime / 1000;
                msg.type = 4;
            }
        }
        else
        {
            Print.w(TAG, "buildSendStickerMsg: Sticker object is null, "
                    + "or it's content are empty. ");
        }
        return msg;
    }

    /**
     * Build a sticker message being received.
     * 
     * @param convid Converstion ID
     * @param msgid Message ID
     * @param senderNumber Sender phone number
     * @param stickerMime Sticker MIME type
     * @param sticker Sticker ID, stored as the message content
     * @return When building failed, return null.
     */
    public static MsgOfSticker buildReceiveStickerMsg(String convid, String msgid,
            String senderNumber, String stickerMime, String sticker, long msgTime)
    {
        MsgOfSticker msg = null;
        if (TextUtils.isEmpty(convid) || TextUtils.isEmpty(msgid) || TextUtils.isEmpty(senderNumber)
                || TextUtils.isEmpty(stickerMime) || TextUtils.isEmpty(sticker))
        {
            Print.w(TAG,
                    String.format("buildReceiveAudioMsg: Some parameters are empty. "
                            + "convid=%s, msgid=%s, senderNumber=%s, mime=%s, content=%s", convid,
                            msgid, senderNumber, stickerMime, sticker));
        }
        else
        {
            msg = new MsgOfSticker();
            msg.convId = convid;
            // The peer's message ID is used as the serial number, and senderFreePPID is left unset
            // for received stickers.
            msg.msgSerialNum = msgid;
            msg.senderNumber = senderNumber;
            msg.mime = stickerMime;
            msg.direction = 2;
            msg.status = 8;
            msg.content = sticker;
            msg.msgCreateTime = System.currentTimeMillis();
            // A msgTime of zero or less counts as not supplied, so the local creation time in
            // seconds is used instead. For example, msgTime 0 with a creation time of 12345 ms
            // gives 12.
            msg.msgTime = msgTime > 0 ? msgTime : msg.msgCreateTime / 1000;
            msg.type = 9;
        }
        return msg;
    }

}
