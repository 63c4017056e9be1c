/*
 * Starts WeChat login through the Tencent open SDK and stores the returned credentials in the app
 * config, including a refresh token and both expiry times. WeChatLogin registers the app and sends
 * an auth request only when the WeChat app is installed; otherwise it shows a toast.
 * saveWeChatUserAccountInfo takes the token data as a UserModel and writes it to config. The two
 * validity checks compare the stored times with the clock, and autoUpdateSSOAccessToken starts a
 * new login when the access token has run out.
 */
package com.elvefen.faces.android.sso.wx.qq;

import android.content.Context;
import android.widget.Toast;

import com.elvefen.faces.android.R;
import com.elvefen.faces.android.system.Freepp;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

import java.net.URLEncoder;

public class WeChatSSOLoginManager {
	public static WeChatSSOLoginManager instance;
	/**
	 * Static and replaced on every WeChatLogin call, so it stays null until the first login;
	 * judgeCanGo depends on it.
	 */
	private static IWXAPI api;
	
	private String TAG = WeChatSSOLoginManager.class.getSimpleName();
	
	/**
	 * Template whose APPID and REFRESH_TOKEN markers are filled in by getTokenRefresh, which
	 * stores its result back into this field.
	 */
	private String GetTokenRefresh = "https://api.weixin.qq.com/sns/oauth2/refresh_token?appid=APPID&grant_type=refresh_token&refresh_token=REFRESH_TOKEN";
	
	private Context mContext;
	 
	private UserModel userModel;
		
	public static WeChatSSOLoginManager getInstance() {
		if (instance == null) {
			instance = new WeChatSSOLoginManager();
		}
		return instance;
	}
	
	/**
	 *   weChat登录
	 */
	public void WeChatLogin(Context aPPContext) {
		mContext = aPPContext ;
		
		// The third argument turns on the SDK's app signature check.
		api = WXAPIFactory.createWXAPI(aPPContext, ConfigID.APP_ID, true);
		api.registerApp(ConfigID.APP_ID);
		
		if(judgeCanGo()){
			SendAuth.Req req = new SendAuth.Req();
			// snsapi_userinfo asks for profile access, and state comes back in the reply so it can
			// be matched to this request.
			req.scope = "snsapi_userinfo";
			req.state = "app_wechat";
			api.sendReq(req);
		}
	}
	
	private boolean judgeCanGo(){
		if(api.isWXAppInstalled()) {
			return true;
		}else{
			// Shows the toast with mContext, which WeChatLogin sets before calling this method.
			Toast.makeText(mContext, R.string.STRID_022_006, Toast.LENGTH_SHORT).show();
			return false;
		}
	}
	
	/**
	 *   保存weChat帐号信息
	 */
	public void saveWeChatUserAccountInfo(UserModel user){
		userModel = user;
		// Both expiry values arrive in seconds and become absolute millisecond times: expires_in
		// "7200" at now = 1,000,000 ms stores 8,200,000. A non-numeric expires_refresh throws
		// here, before any key is written.
		long expires_refresh = Long.parseLong(user.getExpires_refresh());
		long refreshtime = (long) (System.currentTimeMillis() + (expires_refresh) * 1000);
		
		Freepp.getConfig().put("key.sso.type", "wechat");
		Freepp.getConfig().put("key.sso.openid", user.getOpenid());
		Freepp.getConfig().put("key.sso.token", user.getAccess_token());
		Freepp.getConfig().put("key.sso.nickname", user.getNickname());
		Freepp.getConfig().put("key.sso.refreshtoken", user.getRefresh_token());
		Freepp.getConfig().put("key.sso.unionid", user.getUnionid());
		Freepp.getConfig().put("key.sso.expiretime", System.currentTimeMillis() + Long.parseLong(user.getExpires_in()) * 1000);
		Freepp.getConfig().put("key.sso.expirerefresh", refreshtime);
	}
	
	/**
	 *   登出微信账号
	 */
	public void WeChaTLogoutSSO() {
		// key.sso.type and key.sso.unionid keep their values.
		Freepp.getConfig().put("key.sso.openid", null);
		Freepp.getConfig().put("key.sso.token", null);
		Freepp.getConfig().put("key.sso.nickname", null);
		Freepp.getConfig().put("key.sso.expiretime", 0);
		Freepp.getConfig().put("key.sso.refreshtoken", null);
		Freepp.getConfig().put("key.sso.expirerefresh", 0);
	}

	
	/**
	 *   微信accessToken验证，主要启动刷新token数据耐用时间
	 * @return
	 */
	public boolean isWeChatAccessTokenInValid(){
		// Missing keys read as 0 and "", so with no saved login the token counts as invalid.
		long expiretime = Freepp.getConfig().getLong("key.sso.expiretime", 0);
		String refreshToken = Freepp.getConfig().getString("key.sso.refreshtoken", "");
		String openId = Freepp.getConfig().getString("key.sso.openid", "");
		// Division truncates toward zero, so up to 999 ms past expiry still gives 0 and counts as
		// valid.
		long remainLongTime = (expiretime - System.currentTimeMillis()) / 1000;
		if (remainLongTime < 0) {
			// 失效了，走刷新token
			getTokenRefresh(ConfigID.APP_ID, "refresh_token", refreshToken);
			return true ;
		}
		return false;
	}
	
	
	/**
	 * 获取refresh_token
	 */
	 private String getTokenRefresh(String appid,String grant_type,String refresh_token) {
		 GetTokenRefresh = GetTokenRefresh.replace("REFRESH_TOKEN", urlEnodeUTF8(refresh_token));
		 GetTokenRefresh = GetTokenRefresh.replace("APPID", urlEnodeUTF8(appid));
		 GetTokenRefresh = GetTokenRefresh.replace("refresh_token", urlEnodeUTF8(grant_type));
		 
		 return GetTokenRefresh;
	    }
	 
	 /**
	  * Falls back to the input if encoding throws; a null str makes URLEncoder.encode throw
	  * NullPointerException, which is caught, so the method returns null.
	  */
	 private String urlEnodeUTF8(String str){
	        String result = str;
	        try {
	            result = URLEncoder.encode(str, "UTF-8");
	        } catch (Exception e) {
	        	e.printStackTrace();
	        	
	        }
	        return result;
	    }
	
	/**
	 *   refresh_token是否失效
	 */
	
	public boolean isWeChatRefreshTokenInValid(){
		// A missing key reads as 0, so a refresh token that was never saved counts as invalid.
		long expirerefresh = Freepp.getConfig().getLong("key.sso.expirerefresh", 0);
		long remainLongTime = (expirerefresh - System.currentTimeMillis()) / 1000;
		if (remainLongTime < 0) {
			return true ;
		}
		return false;
	}
	
	/**
	 *   重登
	 * @param aPPContext
	 */
	public void autoUpdateSSOAccessToken(Context aPPContext) {
		// Stores the context so that judgeCanGo can show its toast if WeChatLogin runs.
		mContext = aPPContext ;
		// 账号失效
		if (isWeChatAccessTokenInValid()) {
			// 重新登录，走请求token逻辑
			 WeChatLogin(aPPContext);
		}
	}
	
}
