/*
 * Builds a USR request for the details of one device id, wrapping the id in the standard envelope
 * of command, client id, tag, user id and token.
 */
package com.elvefen.faces.android.http.command;

import com.elvefen.faces.android.http.HttpUiMessage;
import com.elvefen.faces.android.system.Freepp;
import com.elvefen.faces.android.utility.Util;

import org.json.JSONObject;

public class GetDeviceInfo extends Command {
	/**
	 * Protected, so subclasses can read the stored device id.
	 */
	protected String mDid;

	public GetDeviceInfo(String did) {
		mDid = did;
	}

	@Override
	public JSONObject buildCommand() {
		JSONObject mainObj = new JSONObject();
		try {
			// User id and token default to empty strings when they are absent from config.
			mainObj.put("uid", Freepp.getConfig().getString("key.user.id", ""));
			mainObj.put("tok", Freepp.getConfig().getString("key.token", ""));

			JSONObject valObj = new JSONObject();
			valObj.put("did", mDid);

			JSONObject cmdObj = new JSONObject();
			cmdObj.put("type", "GetDeviceInfo");
			cmdObj.put("value", valObj);

			JSONObject reqValObj = new JSONObject();
			reqValObj.put("cid", Util.getClientID(Freepp.context));
			reqValObj.put("tag", getTag());
			reqValObj.put("cmd", cmdObj);

			JSONObject reqObj = new JSONObject();
			reqObj.put("type", "USR");
			reqObj.put("value", reqValObj);
			mainObj.put("req", reqObj);
		} catch (Exception e) {
			e.printStackTrace();
			mainObj = null;
		}

		return mainObj;
	}

	@Override
	public String getType() {
		return GetDeviceInfo.class.getSimpleName();
	}

	@Override
	public int getApiType() {
		return HttpUiMessage.TYPE_GET_DEVICE_INFO;
	}

}
