/*
 * Builds the request asking for one agent's information. The agent id and the lower-cased language
 * code form the command value. That value is nested in a USR request carrying the client id and
 * tag, and then in an outer object holding the stored user id and token.
 */
package com.elvefen.faces.android.http.command;

import com.elvefen.faces.android.http.HttpUiMessage;
import com.elvefen.faces.android.system.Freepp;
import com.elvefen.faces.android.system.SystemInfo;
import com.elvefen.faces.android.utility.Util;

import org.json.JSONException;
import org.json.JSONObject;

public class GetAgentInfo extends Command {
	private String mAgid;

	public GetAgentInfo(String agid) {
		this.mAgid = agid;
	}

	@Override
	public JSONObject buildCommand() {
		try {
			JSONObject cmdValObj = new JSONObject();
			cmdValObj.put("agid", mAgid);
			cmdValObj.put("locale", SystemInfo.getLanguageCodes()
					.toLowerCase());

			JSONObject cmdObj = new JSONObject();
			cmdObj.put("type", "GetAgentInfo");
			cmdObj.put("value", cmdValObj);

			JSONObject reqValObj = new JSONObject();
			reqValObj.put("cid", Util.getClientID(Freepp.context));
			reqValObj.put("tag", getTag());
			reqValObj.put("cmd", cmdObj);

			JSONObject reqObj = new JSONObject();
			reqObj.put("type", "USR");
			reqObj.put("value", reqValObj);

			JSONObject mainObj = new JSONObject();
			// User id and token come from config and default to empty strings when not stored.
			mainObj.put("uid", Freepp.getConfig().getString("key.user.id", ""));
			mainObj.put("tok",
					Freepp.getConfig().getString("key.token", ""));
			mainObj.put("req", reqObj);

			return mainObj;
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return null;
	}

	@Override
	public String getType() {
		return GetAgentInfo.class.getSimpleName();
	}

	@Override
	public int getApiType() {
		return HttpUiMessage.TYPE_GET_AGENT_INFO;
	}

}
