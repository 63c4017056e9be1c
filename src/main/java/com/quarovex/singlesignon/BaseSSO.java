/*
 * Shared base for single sign-on providers: execute dispatches the action string given at
 * construction to login, logout or refreshToken, ignoring any other value, and removeAllConfig
 * clears the five session keys that subclasses store in the private name.sso.sp preferences. mData
 * is left for subclasses to set.
 */
package com.quarovex.singlesignon;

import android.content.Context;
import android.content.SharedPreferences;

abstract class BaseSSO {

    Context mContext;

    String mAction;

    SSOData mData;

    BaseSSO(Context context, String action) {
        mContext = context;
        mAction = action;
    }

    void execute() {
        // A null action throws NullPointerException from the string switch.
        switch (mAction) {
            case "login":
                login();
                break;
            case "logout":
                logout();
                break;
            case "refresh.token":
                refreshToken();
                break;
            default:
                break;
        }
    }

    void removeAllConfig() {
        SharedPreferences sp = mContext.getSharedPreferences("name.sso.sp", Context.MODE_PRIVATE);
        sp.edit().remove("key.sso.openid").apply();
        sp.edit().remove("key.sso.token").apply();
        sp.edit().remove("key.sso.token.expiration").apply();
        sp.edit().remove("key.sso.refresh.token").apply();
        sp.edit().remove("key.sso.refresh.token.expiration").apply();
    }

    /**
     * 登录
     */
    abstract void login();

    /**
     * 登出
     */
    abstract void logout();

    /**
     * 刷新token
     */
    abstract void refreshToken();

    /**
     * token是否过期
     */
    abstract boolean isExpired();
}
