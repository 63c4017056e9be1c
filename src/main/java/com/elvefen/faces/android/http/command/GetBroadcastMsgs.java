/*
 * Builds a USR request for broadcast messages, sending the limit, time and onlyAfter values as
 * given inside the usual envelope of user id, token, client id and tag.
 */
package com.elvefen.faces.android.http.command;

import com.elvefen.faces.android.http.HttpUiMessage;
import com.elvefen.faces.android.system.Freepp;
import com.elvefen.faces.android.utility.Util;

import org.json.JSONObject;

public class GetBroadcastMsgs extends Command {
	private int limit = 50;
	private String time;
	private String onlyAfter;

	public GetBroadcastMsgs(int limit, String time, String onlyAfter) {
		this.limit = limit;
		this.time = time;
		this.onlyAfter = onlyAfter;
	}

	@Override
	public JSONObject buildCommand() {
		JSONObject mainObj = new JSONObject();
		try {
			mainObj.put("uid", Freepp.getConfig().getString("key.user.id", ""));
			mainObj.put("tok", Freepp.getConfig().getString("key.token", ""));

			JSONObject cmdValObj = new JSONObject();
			cmdValObj.put("limit", limit);
			// time and onlyAfter are put without checks; with org.json, putting a null value
			// removes the key, so a null argument leaves that field out of the command value.
			cmdValObj.put("time", time);
			cmdValObj.put("onlyAfter", onlyAfter);

			JSONObject cmdObj = new JSONObject();
			cmdObj.put("type", "GetBroadcastMsgs");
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
	public int getApiType() {
		return HttpUiMessage.TYPE_GET_BROADCAST_MSG;
	}

	@Override
	public String getType() {
		return GetBroadcastMsgs.class.getSimpleName();
	}
}
