/*
 * Constants for the WeChat login app ID and app secret; WeChatSSOLoginManager reads APP_ID.
 */
package com.elvefen.faces.android.sso.wx.qq;

public class ConfigID {
		//微信登录用的账号ID号
	public static final String APP_ID = "YOUR_WECHAT_APP_ID";
	
	//微信登录用账号的秘钥ID号
	
	public static final String APP_SERECET="YOUR_WECHAT_APP_SECRET";
	
}
