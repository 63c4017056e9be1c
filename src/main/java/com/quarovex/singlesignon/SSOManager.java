/*
 * Singleton that runs SSO actions. login talks to the Facebook LoginManager directly: it registers
 * a callback on a fresh CallbackManager and then starts the login. logout and refresh.token go
 * through run, which builds a BaseSSO for the current type and executes it. The last callback for
 * each action is kept in a map that getSSOCallback exposes within the package. setSSOType must be
 * called first, since with no type or an unknown one every action fails with ERROR_UNSUPPORTED.
 */
package com.quarovex.singlesignon;

import android.app.Activity;
import android.content.Context;

import com.elvefen.faces.android.utility.FileLog;
import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

/**
 * Entry point of the sign-on library: keeps the current SSO type ("facebook", ...) and one
 * callback per action, and runs "login", "logout" and "refresh.token" through the provider's
 * {@link BaseSSO}. A type without a provider here fails with {@link #ERROR_UNSUPPORTED}.
 */
public class SSOManager {

    private final static String TAG = "SSOManager";

    public static final int ERROR_LOGIN_FAILED = -900;

    public static final int ERROR_TOKEN_EXPIRED = -901;

    public static final int ERROR_LOGIN_CANCELED = -902;

    public static final int ERROR_UNSUPPORTED = -903;

    private static final SSOManager sInstance = new SSOManager();

    /**
     * One slot per action name; a new call for the same action replaces the earlier callback.
     */
    private final Map<String, SSOCallback> mCallbacks = new HashMap<>();

    private String mSSOType;

    /**
     * Made anew on each login and handed to FbSSO on success.
     */
    private CallbackManager mCallbackManager;

    public static SSOManager getInstance() {
        return sInstance;
    }

    public void setSSOType(String type) {
        FileLog.log(TAG, "setSSOType: " + type);
        mSSOType = type;
    }

    public String getSSOType() {
        return mSSOType;
    }

    SSOCallback getSSOCallback(String action) {
        return mCallbacks.get(action);
    }

    public void login(final Context context, final SSOCallback callback) {
        // Stored before the checks, so even a rejected login leaves this callback registered.
        mCallbacks.put("login", callback);
        // Captured so the error objects name the type current when login began, even if setSSOType
        // changes it later.
        final String type = mSSOType;
        // Facebook login needs an Activity to show its screen, so a plain Context is treated as
        // unsupported.
        if (!"facebook".equals(type) || !(context instanceof Activity)) {
            unsupported("login", callback);
            return;
        }
        final Activity activity = (Activity) context;
        mCallbackManager = CallbackManager.Factory.create();
        // Registered before logInWithReadPermissions, so the login result has a callback to arrive
        // at.
        LoginManager.getInstance().registerCallback(mCallbackManager, new FacebookCallback<LoginResult>() {
            @Override
            public void onSuccess(LoginResult result) {
                AccessToken token = result.getAccessToken();
                FbSSO sso = new FbSSO(context, "login", activity, mCallbackManager, token.getUserId(),
                        token.getToken(), String.valueOf(token.getExpires().getTime()));
                sso.execute();
                if (callback != null) {
                    // The caller gets sso.mData as it stands once execute returns.
                    callback.onSuccess(sso.mData);
                }
            }

            @Override
            public void onCancel() {
                FileLog.log(TAG, "login canceled");
                if (callback != null) {
                    callback.onCancel(new SSOError(type, "login", ERROR_LOGIN_CANCELED, "Login canceled."));
                }
            }

            @Override
            public void onError(FacebookException error) {
                FileLog.log(TAG, "login failed: " + error.getMessage());
                if (callback != null) {
                    callback.onFailed(new SSOError(type, "login", ERROR_LOGIN_FAILED, error.getMessage()));
                }
            }
        });
        // Asks only for the public profile and email read permissions.
        LoginManager.getInstance().logInWithReadPermissions(activity, Arrays.asList("public_profile", "email"));
    }

    public void logout(Context context, SSOCallback callback) {
        run(context, "logout", callback);
    }

    public void refreshToken(Context context, SSOCallback callback) {
        run(context, "refresh.token", callback);
    }

    private void run(Context context, String action, SSOCallback callback) {
        // Stored first, so the callback is in place before execute starts.
        mCallbacks.put(action, callback);
        BaseSSO sso = create(context, action);
        if (sso == null) {
            unsupported(action, callback);
            return;
        }
        sso.execute();
    }

    /**
     * Only "facebook" maps to a provider; anything else, null included, yields null and so
     * ERROR_UNSUPPORTED.
     */
    private BaseSSO create(Context context, String action) {
        if ("facebook".equals(mSSOType)) {
            return new FbSSO(context, action);
        }
        return null;
    }

    private void unsupported(String action, SSOCallback callback) {
        FileLog.log(TAG, action + ": no sign-on provider for type " + mSSOType);
        if (callback != null) {
            // Reported through onFailed, not onCancel, and the type in the error may be null.
            callback.onFailed(new SSOError(mSSOType, action, ERROR_UNSUPPORTED, "SSO type not supported: " + mSSOType));
        }
    }
}
