/*
 * Builds a pooled Android Message with what set to REQUEST_TOKEN_SSO, puts the uid and the
 * new-account and change-account flags in its Bundle under the KEY_ constants, and posts it to
 * UiEventCenter under "NIM_ACCOUNT_TOPIC".
 */
package com.elvefen.faces.android.manager.message.nim;

import android.os.Bundle;
import android.os.Message;

import com.elvefen.faces.android.manager.impl.UiEventCenter;

public class AccountPushMessage {
    public static final int REQUEST_TOKEN_SSO = 9210001;
    public static final String KEY_UID = "key.uid";
    public static final String KEY_NEW_ACCOUNT = "key.new.account";
    public static final String KEY_CHANGE_ACCOUNT = "key.change.account";

    /**
     * Receivers must read the Bundle with the same three keys; the code 9210001 lies outside the
     * number ranges of the sibling message classes.
     */
    public static void sendRequestTokenSSOMessage(String uid, boolean newAccount, boolean changeAccount) {
        Message un = Message.obtain();
        un.what = REQUEST_TOKEN_SSO;
        Bundle data = new Bundle();
        data.putString(KEY_UID, uid);
        data.putBoolean(KEY_NEW_ACCOUNT, newAccount);
        data.putBoolean(KEY_CHANGE_ACCOUNT, changeAccount);
        un.setData(data);
        UiEventCenter.post("NIM_ACCOUNT_TOPIC", un);
    }
}
