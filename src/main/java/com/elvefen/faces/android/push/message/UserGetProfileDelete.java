/*
 * Wraps a notice that a profile was deleted: build copies "delPid" from the JSON, and getType
 * "USR" with getEventType "UserGetProfileDelete" identify the event.
 */
package com.elvefen.faces.android.push.message;

import com.elvefen.faces.android.http.HttpUtil;

import org.json.JSONObject;

public class UserGetProfileDelete extends PushMessage {

	/**
	 * Package-private, so code in this package can read or set it without the accessors.
	 */
	String delPid;

	public String getDelPid() {
		return delPid;
	}

	public void setDelPid(String delPid) {
		this.delPid = delPid;
	}

	public static UserGetProfileDelete build(JSONObject dataJson) {
		UserGetProfileDelete userGetProfileDelete = new UserGetProfileDelete();
		userGetProfileDelete.setDelPid(HttpUtil.getString(dataJson, "delPid"));
		return userGetProfileDelete;
	}

	@Override
	public String getType() {
		return "USR";
	}

	@Override
	public String getEventType() {
		return "UserGetProfileDelete";
	}

	@Override
	public String getJson() {
		return null;
	}

}
