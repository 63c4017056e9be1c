/*
 * A read-only holder for a WeChat account: it has no setters or constructor, so its fields can
 * only be filled reflectively. The field names use the answers' snake case, so a mapper that
 * matches by name needs no annotations. Both lifetimes stay text, so a caller parses them before
 * doing any arithmetic.
 */
package com.elvefen.faces.android.sso.wx.qq;

/**
 * A WeChat account as the OAuth answers give it: tokens, their lifetimes in seconds (as text), the
 * open and union IDs and the nickname.
 */
public class UserModel {

	private String access_token;
	private String expires_in;
	private String refresh_token;
	private String expires_refresh;
	private String openid;
	private String unionid;
	private String nickname;

	public String getAccess_token() {
		return access_token;
	}

	public String getExpires_in() {
		return expires_in;
	}

	public String getRefresh_token() {
		return refresh_token;
	}

	public String getExpires_refresh() {
		return expires_refresh;
	}

	public String getOpenid() {
		return openid;
	}

	public String getUnionid() {
		return unionid;
	}

	public String getNickname() {
		return nickname;
	}
}
