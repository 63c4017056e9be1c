// Stand-in for the Tencent (QQ) SDK's UserInfo (not served): QQ is not reachable, so the request fails.
package com.tencent.connect;

import android.content.Context;

import com.tencent.connect.auth.QQToken;
import com.tencent.tauth.IUiListener;
import com.tencent.tauth.UiError;

public class UserInfo {

    public UserInfo(Context context, QQToken token) {
    }

    public void getUserInfo(IUiListener listener) {
        // onError runs at once, before getUserInfo returns; the real SDK answers the listener
        // later, after its network request.
        listener.onError(new UiError(-1, "QQ user info is not available", null));
    }
}
