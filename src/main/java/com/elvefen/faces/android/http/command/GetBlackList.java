/*
 * Builds a PFL request for the black list of profile pid, limited to limit entries. The command
 * value carries the limit and the default locale. The request value adds pid, client id and tag,
 * and is wrapped in the user id and token from config.
 */
package com.elvefen.faces.android.http.command;

import com.elvefen.faces.android.http.HttpUiMessage;
import com.elvefen.faces.android.system.Freepp;
import com.elvefen.faces.android.utility.Util;

import org.json.JSONObject;

public class GetBlackList extends Command {

	private int limit;
	private String pid;

	public GetBlackList(String pid, int limit) {
		this.pid = pid;
		this.limit = limit;
	}

	@Override
	public JSONObject buildCommand() {
		JSONObject mainObj = new JSONObject();
		try {
			mainObj.put("uid", Freepp.getConfig().getString("key.user.id", ""));
			mainObj.put("tok", Freepp.getConfig().getString("key.token", ""));

			JSONObject cmdValObj = new JSONObject();
			cmdValObj.put("limit", limit);
			// Locale comes from Util.getDefaultLocale here, not from the lower-cased language
			// codes used by the agent commands.
			cmdValObj.put("locale", Util.getDefaultLocale());

			JSONObject cmdObj = new JSONObject();
			cmdObj.put("type", "GetBlackList");
			cmdObj.put("value", cmdValObj);

			JSONObject reqValObj = new JSONObject();
			reqValObj.put("cid", Util.getClientID(Freepp.context));
			reqValObj.put("tag", getTag());
			reqValObj.put("pid", pid);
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
	public int getApiType() {
		return HttpUiMessage.TYPE_GET_BLACK_LIST;
	}

	@Override
	public String getType() {
		return GetBlackList.class.getSimpleName();
	}
}
