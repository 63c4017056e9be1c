/*
 * Facebook provider for the single sign-on flow: login stores the open id, access token and expiry
 * handed in by the caller in the shared name.sso.sp preferences and in mData, logout signs out of
 * the Facebook SDK and reports success, and refreshToken either clears the session on expiry or
 * returns the stored id and token. Outcomes reach the caller through callbacks looked up in
 * SSOManager by action name; login reports none. isExpired judges expiry from the stored value,
 * not the constructor arguments.
 */
package com.quarovex.singlesignon;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import com.elvefen.faces.android.utility.FileLog;

import com.facebook.CallbackManager;
import com.facebook.login.LoginManager;

class FbSSO extends BaseSSO {

    private final static String TAG = "FbSSO";

    private long expiration;

    private Activity mActivity;

    private CallbackManager callbackManager;
    private String openID,accessToken,expireTime;

    FbSSO(Context context, String action, Activity activity, CallbackManager callbackManager,String openID,String accessToken,String expireTime) {
        super(context, action);

        mData = new SSOData("facebook", action);

        mActivity = activity;

        this.callbackManager = callbackManager;
        this.openID = openID;
        this.accessToken = accessToken;
        this.expireTime = expireTime;
    }


    /**
     * Leaves mData and the login fields unset; logout and refreshToken use only mContext and
     * SSOManager, so this form is enough for those actions.
     */
    FbSSO(Context context, String action) {
        super(context, action);
        Log.e(TAG, "FbSSO: "+mData );
    }

    @Override
    void login() {
        Log.d(TAG, "login.");

        // Parsed before anything is stored, so a null or non-numeric expireTime throws
        // NumberFormatException and leaves preferences and mData unchanged.
        long expirationTime = Long.parseLong(expireTime);
        SharedPreferences sp = mContext.getSharedPreferences("name.sso.sp", Context.MODE_PRIVATE);
        sp.edit().putString("key.sso.openid", openID).apply();
        sp.edit().putString("key.sso.token", accessToken).apply();
        sp.edit().putLong("key.sso.token.expiration", expirationTime).apply();

        mData.setToken(accessToken);
        mData.setOpenId(openID);
        mData.setExpireTime(Long.parseLong(expireTime));

        // the token itself is kept out of the file log
        FileLog.log(TAG,"accessToken: "+(accessToken == null ? "null" : "<hidden>"));
        FileLog.log(TAG,"userId: "+openID);
        FileLog.log(TAG,"expireTime: "+Long.parseLong(expireTime));
    }

    @Override
    void logout() {
        Log.d(TAG, "logout.");

        LoginManager.getInstance().logOut();

        SSOData logoutData = new SSOData("facebook", "logout");

        SSOCallback ssoCallback = SSOManager.getInstance().getSSOCallback("logout");
        if (ssoCallback != null) {
            FileLog.log(TAG,"logout: "+ssoCallback);
            ssoCallback.onSuccess(logoutData);
        }

    }

    @Override
    void refreshToken() {
        FileLog.log(TAG, "refreshToken." + CallbackManager.Factory.create());

        if (isExpired()) {
            FileLog.log(TAG, "refreshToken." + callbackManager);
            LoginManager.getInstance().logOut();

            removeAllConfig();

            SSOCallback ssoCallback = SSOManager.getInstance().getSSOCallback("refresh.token");
            if (ssoCallback != null) {
                ssoCallback.onFailed(new SSOError("facebook", "refresh.token", -901, "Token expired."));
            }
        } else {
            SSOCallback ssoCallback = SSOManager.getInstance().getSSOCallback("refresh.token");
            if (ssoCallback != null) {
                FileLog.log(TAG, "refreshToken.");

                SharedPreferences sp = mContext.getSharedPreferences("name.sso.sp", Context.MODE_PRIVATE);
                String openId = sp.getString("key.sso.openid", "");
                String token = sp.getString("key.sso.token", "");
                // Missing keys come back as empty strings; the result object is built with action
                // logout.
                SSOData logoutData = new SSOData("facebook", "logout");
                logoutData.setOpenId(openId);
                logoutData.setToken(token);

                ssoCallback.onSuccess(logoutData);
            }
        }
    }

    @Override
    boolean isExpired() {
        boolean expired = false;
        SharedPreferences sp = mContext.getSharedPreferences("name.sso.sp", Context.MODE_PRIVATE);
        // The value is compared with currentTimeMillis, so it is read as epoch milliseconds; with
        // nothing stored the default 0 makes the token expired.
        long expiration = sp.getLong("key.sso.token.expiration", 0);
        long dValue = expiration - System.currentTimeMillis();
        // Integer division truncates toward zero, so expiry counts only from one full second past
        // the stored time: dValue -500 gives 0 (not expired), -1500 gives -1 (expired).
        if (dValue / 1000 < 0) {
            expired = true;
            FileLog.log(TAG,"过期");
        }else {
            FileLog.log(TAG,"未过期："+dValue);
        }

        return expired;
    }
}
