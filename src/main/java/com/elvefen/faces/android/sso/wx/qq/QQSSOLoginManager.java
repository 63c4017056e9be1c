/*
 * Runs QQ login through the Tencent SDK and keeps the resulting credentials in the app config.
 * loginSSO creates the shared Tencent object on first use and opens the login UI unless a session
 * is already valid. BaseUiListener then records openid, access token and expiry and fetches the
 * nickname. Only after that does it write everything to config and ask TokenManager for a server
 * token. isQQAccessTokenInValid and autoUpdateSSOAccessToken read the stored expiry to decide when
 * to log in again, and logoutSSO clears the stored fields.
 */
package com.elvefen.faces.android.sso.wx.qq;

import android.app.Activity;
import android.content.Context;
import android.util.Log;

import com.elvefen.faces.android.manager.impl.TokenManager;
import com.elvefen.faces.android.system.Freepp;
import com.tencent.connect.UserInfo;
import com.tencent.connect.auth.QQToken;
import com.tencent.tauth.IUiListener;
import com.tencent.tauth.Tencent;
import com.tencent.tauth.UiError;

import org.json.JSONException;
import org.json.JSONObject;

public class QQSSOLoginManager {

	public static QQSSOLoginManager instance;
	
	private String accessToken;
	private String openID;
	/**
	 * Seconds until expiry as a string from the login reply, for example "3600"; it is parsed in
	 * saveQQUserAccountInfo.
	 */
	private String expires;

	private String strNickName;
	 /**
     *  登陆时创建Tencent     
     * 
     */
    public static Tencent mTencent;
    private String TAG = QQSSOLoginManager.class.getSimpleName();

	 public String QQ_LOGIN_APPID  = "YOUR_QQ_APP_ID"; 

	 
    public IUiListener listener;
    
    /**
     * Set by loginSSO and autoUpdateSSOAccessToken; the listener builds UserInfo with it and
     * logoutSSO passes it to the SDK.
     */
    private Context mContext;
    
	public static QQSSOLoginManager getInstance() {
		if (instance == null) {
			instance = new QQSSOLoginManager();
		}
		return instance;
	}
	
	/**
	 *   sso登录
	 * @param baseAct
	 */
	public void loginSSO(Context baseAct) {
		mContext = baseAct ;
		
	    if (mTencent == null) {
	        mTencent = Tencent.createInstance(QQ_LOGIN_APPID, baseAct);
	    }
	    // A new listener on each call; its callbacks write into this singleton's fields.
	    listener = new BaseUiListener();
		
		if (!mTencent.isSessionValid()) {
			// The cast requires baseAct to be an Activity; an application context throws
			// ClassCastException here.
			mTencent.login((Activity) baseAct, "all", listener);
		}else{
			Log.e(TAG,"此QQ账号已经登录过");
		}
	
	}
	
	/**
	 *  保存qq帐号信息
	 */
	public void saveQQUserAccountInfo(){
		Freepp.getConfig().put("key.sso.type", "qq");
		Freepp.getConfig().put("key.sso.openid", openID);
		Freepp.getConfig().put("key.sso.token", accessToken);
		Freepp.getConfig().put("key.sso.nickname", strNickName);
		// Stored as an absolute time in milliseconds: expires "3600" at now = 1,000,000 ms gives
		// 1,000,000 + 3,600,000 = 4,600,000. expires must be a decimal string, or Long.parseLong
		// throws.
		Freepp.getConfig().put("key.sso.expiretime", System.currentTimeMillis() + Long.parseLong(expires) * 1000);
		Log.e(TAG, "保存的数据： "+openID+"------"+strNickName+"------"+expires);
		
	}

	/**
	 *   做server端的sso登录处理
	 */	
	public void serverSSOLogin(String SSOToken,String SSOOpenId,String account){
		//进行服务器注册登录逻辑
		TokenManager.getInstance().requestTokenSSO(account, SSOToken, SSOOpenId);
	}
	
	/**
	 *   token失效问题
	 * @return
	 */
	public boolean isQQAccessTokenInValid(){
		// A missing key reads as 0, so with no saved login the token counts as invalid.
		long expiretime = Freepp.getConfig().getLong("key.sso.expiretime", 0);
		// Integer division truncates toward zero: expiretime 4,600,000 and now 4,600,500 give -500
		// / 1000 = 0, which is not below zero, so up to 999 ms past expiry still counts as valid.
		long remainLongTime = (expiretime - System.currentTimeMillis()) / 1000;
		if (remainLongTime < 0) {
			return true ;
		}
		return false ;
	}
	
	/**
	 *   重登
	 * @param baseAct
	 */
	public void autoUpdateSSOAccessToken( Context baseAct) {
		mContext = baseAct ;
		// 账号失效
		if (isQQAccessTokenInValid()) {
			// 重新登录，走请求token逻辑
			loginSSO(baseAct);
		}
	}
	
	public String getSSOToken() {
		return Freepp.getConfig().getString("key.sso.token", "");
		
	}
	
	public String getSSOOpenId() {
		return Freepp.getConfig().getString("key.sso.openid", "");
	}
	
	/**
	 *   登出账号
	 */
	public void logoutSSO() {
		if (mTencent != null) {
			// mTencent is set only in loginSSO, right after mContext, so mContext has a value
			// whenever this line runs.
			mTencent.logout(mContext);
		}
		Freepp.getConfig().put("key.sso.openid", null);
		Freepp.getConfig().put("key.sso.token", null);
		Freepp.getConfig().put("key.sso.nickname", null);
		// Resetting the expiry to 0 makes isQQAccessTokenInValid report invalid afterwards;
		// key.sso.type keeps its value.
		Freepp.getConfig().put("key.sso.expiretime", 0);
	}
    
    /**
     * QQ登录授权回调
     */
    private class BaseUiListener implements IUiListener {
        private UserInfo mUserInfo;
        @Override
        public void onComplete(Object response) {
            // Expects the SDK to deliver a JSONObject; any other type throws ClassCastException.
            doComplete((JSONObject)response);
        }
        private void doComplete(JSONObject values) {
			//获取开放ID
			try {
				openID = values.getString("openid");
				accessToken = values.getString("access_token");
				expires = values.getString("expires_in");
				// The SDK object gets the openid and token before getQQToken, since UserInfo is
				// built from that token.
				mTencent.setOpenId(openID);
				mTencent.setAccessToken(accessToken, expires);
			
				//获取用户信息
				QQToken qqToken = mTencent.getQQToken();
				mUserInfo = new UserInfo(mContext, qqToken);
				// The nickname is fetched asynchronously, and saving and the server login wait for
				// its reply, so if this fetch fails or is cancelled nothing is stored and no
				// server login is made.
				mUserInfo.getUserInfo(new IUiListener() {
					
					@Override
					public void onError(UiError arg0) {
						Log.e(TAG, "登录失败" + arg0.toString());
					}
					
					@Override
					public void onComplete(Object arg0) {
						JSONObject jsonObject = (JSONObject) arg0;
						try {
							// If nickname is missing, strNickName keeps its previous value (null
							// on a first login) and saving still goes ahead.
							strNickName = jsonObject.getString("nickname");
						} catch (JSONException e) {
						
							e.printStackTrace();
						}
						QQSSOLoginManager.getInstance().saveQQUserAccountInfo();
						
						// serverSSOLogin passes "qq" to TokenManager as the account argument.
						QQSSOLoginManager.getInstance().serverSSOLogin(accessToken, openID, "qq");
						
						Log.e(TAG, "登录成功" + arg0.toString());
						
					}
					
					@Override
					public void onCancel() {
						Log.e(TAG, "登录取消");
						
					}
				});
			} catch (JSONException e) {
			
				e.printStackTrace();
			}
		
		}
        /**
         * Login errors and cancellations produce no callback, log or stored change.
         */
        @Override
        public void onError(UiError e) {
        }
        @Override
        public void onCancel() {
        }
    }
    
 }
