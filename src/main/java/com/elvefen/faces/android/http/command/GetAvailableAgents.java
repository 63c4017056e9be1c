/*
 * Builds a paged PFL request for available agents under the profile id mPid. The paging values
 * mLimit and mStart, plus the lower-cased language code, form the command value. pid, client id
 * and tag sit beside the command in the request value, and the stored user id and token wrap it
 * all.
 */
package com.elvefen.faces.android.http.command;

import com.elvefen.faces.android.http.HttpUiMessage;
import com.elvefen.faces.android.system.Freepp;
import com.elvefen.faces.android.system.SystemInfo;
import com.elvefen.faces.android.utility.Util;

import org.json.JSONObject;

public class GetAvailableAgents extends Command {

	private String mPid;
	private int mLimit;
	private int mStart;

	public GetAvailableAgents(String pid, int limit, int start) {
		this.mPid = pid;
		this.mLimit = limit;
		this.mStart = start;
	}

	@Override
	public JSONObject buildCommand() {
		JSONObject mainObj = new JSONObject();
		try {
			mainObj.put("uid", Freepp.getConfig().getString("key.user.id", ""));
			mainObj.put("tok", Freepp.getConfig().getString("key.token", ""));

			JSONObject cmdValObj = new JSONObject();
			cmdValObj.put("limit", mLimit);
			cmdValObj.put("start", mStart);
			cmdValObj
					.put("locale", SystemInfo.getLanguageCodes().toLowerCase());

			JSONObject cmdObj = new JSONObject();
			cmdObj.put("type", "GetAvailableAgents");
			cmdObj.put("value", cmdValObj);

			JSONObject reqValObj = new JSONObject();
			reqValObj.put("cid", Util.getClientID(Freepp.context));
			reqValObj.put("tag", getTag());
			// pid belongs to the request value, not to the command value where limit and start go.
			reqValObj.put("pid", mPid);
			reqValObj.put("cmd", cmdObj);

			JSONObject reqObj = new JSONObject();
			reqObj.put("type", "PFL");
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
		return GetAvailableAgents.class.getSimpleName();
	}

	@Override
	public int getApiType() {
		return HttpUiMessage.TYPE_GET_AVAILABLE_AGENTS;
	}
}
