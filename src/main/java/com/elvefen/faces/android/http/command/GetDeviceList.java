/*
 * Builds a USR request for the device list. Only the limit is sent as the command value, inside
 * the usual envelope of client id, tag, user id and token.
 */
package com.elvefen.faces.android.http.command;

import com.elvefen.faces.android.http.HttpUiMessage;
import com.elvefen.faces.android.system.Freepp;
import com.elvefen.faces.android.utility.Util;

import org.json.JSONObject;

public class GetDeviceList extends Command {

	protected int mLimit;
	protected int mStart;

	/**
	 * Only the limit is taken, so the request carries no start offset.
	 */
	public GetDeviceList(int limit) {
		mLimit = limit;
	}

	@Override
	public JSONObject buildCommand() {
		JSONObject mainObj = new JSONObject();
		try {
			mainObj.put("uid", Freepp.getConfig().getString("key.user.id", ""));
			mainObj.put("tok", Freepp.getConfig().getString("key.token",
					""));

			JSONObject cmdValObj = new JSONObject();
			cmdValObj.put("limit", mLimit);

			JSONObject cmdObj = new JSONObject();
			cmdObj.put("type", "GetDeviceList");
			cmdObj.put("value", cmdValObj);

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
		return GetDeviceList.class.getSimpleName();
	}

	@Override
	public int getApiType() {
		return HttpUiMessage.TYPE_GET_DEVICE_LIST;
	}
}
