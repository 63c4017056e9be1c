/*
 * Builds a USR request for the live stream of device did. The device id is the only command value;
 * it is nested under the client id and tag and then wrapped with the user id and token read from
 * config.
 */
package com.elvefen.faces.android.http.command;

import com.elvefen.faces.android.http.HttpUiMessage;
import com.elvefen.faces.android.system.Freepp;
import com.elvefen.faces.android.utility.Util;

import org.json.JSONObject;

public class GetDevLiveStream extends Command {

	private String did;

	public GetDevLiveStream(String did) {
		this.did = did;
	}

	@Override
	public JSONObject buildCommand() {
		JSONObject mainObj = new JSONObject();
		try {
			mainObj.put("uid", Freepp.getConfig().getString("key.user.id", ""));
			mainObj.put("tok", Freepp.getConfig().getString("key.token", ""));

			JSONObject cmdValObj = new JSONObject();
			// did is put unchecked; a null value leaves the key out of the command value.
			cmdValObj.put("did", did);

			JSONObject cmdObj = new JSONObject();
			cmdObj.put("type", "GetDevLiveStream");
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
		return GetDevLiveStream.class.getSimpleName();
	}

	@Override
	public int getApiType() {
		return HttpUiMessage.TYPE_GET_DEV_LIVE_STREAM;
	}
}
