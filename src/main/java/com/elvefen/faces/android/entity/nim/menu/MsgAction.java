/*
 * Menu button that sends its stored value as a text message from the current profile. The message
 * is addressed with the friend ID and sent through the message manager with the group ID.
 */
package com.elvefen.faces.android.entity.nim.menu;

import android.content.Context;
import android.os.Parcel;
import android.text.TextUtils;

import com.elvefen.faces.android.entity.nim.MessageOfText;
import com.elvefen.faces.android.manager.nim.MessageManager;
import com.elvefen.faces.android.utility.Print;
import com.elvefen.faces.android.utility.Util;

/** 送出文字訊息的按鍵 */
public class MsgAction extends MenuAction {
    private String TAG = getClass().getSimpleName();

    protected MsgAction(Parcel in) {
        super(in);
    }

    public MsgAction(String type, String label, String value, String image) {
        super(type, label, value, image);
    }

    public static final Creator<MenuAction> CREATOR = new Creator<MenuAction>() {
        @Override
        public MenuAction createFromParcel(Parcel in) {
            // Restores only the base fields; this class adds none of its own.
            return new MsgAction(in);
        }

        @Override
        public MenuAction[] newArray(int size) {
            return new MsgAction[size];
        }
    };

    /** 送出按鍵設定的文字訊息 */
    @Override
    public void execute(Context context, String friendID, String groupID) {
        Print.d(TAG, "execute MsgAction");

        // An empty or null value sends nothing, so a button built from JSON with no "text" field
        // is inert.
        if(!TextUtils.isEmpty(mValue)) {
            MessageOfText mms = MessageOfText.buildSendTextMsg(friendID, mValue, friendID, Util.getCurrentProfileId());
            MessageManager.getInstance().sendMms(mms, groupID);
        }
    }
}
