/*
 * Builds the JSON request that asks for URL filters: user id and token from config at the top
 * level, then a "USR" envelope holding the client id, this command's tag and a "GetUrlFilters"
 * command with an empty value object.
 */
package com.elvefen.faces.android.http.command;

import com.elvefen.faces.android.http.HttpUiMessage;
import com.elvefen.faces.android.system.Freepp;
import com.elvefen.faces.android.utility.Util;

import org.json.JSONObject;

public class GetUrlFilters extends Command {

	@Override
	public JSONObject buildCommand() {
		// Any exception while building is printed and turns into a null return, so callers must
		// handle null.
		try {
			JSONObject request = new JSONObject();
			request.put("uid", Freepp.getConfig().getString("key.user.id", ""));
			request.put("tok", Freepp.getConfig().getString("key.token", ""));

			JSONObject GetUrlFilters = new JSONObject();
			JSONObject cmd_get_url_filters = new JSONObject();
			cmd_get_url_filters.put("type", "GetUrlFilters");
			cmd_get_url_filters.put("value", GetUrlFilters);

			JSONObject USR = new JSONObject();
			USR.put("cid", Util.getClientID(Freepp.context));
			USR.put("tag", getTag());
			USR.put("cmd", cmd_get_url_filters);

			JSONObject req = new JSONObject();
			req.put("type", "USR");
			req.put("value", USR);

			request.put("req", req);
			return request;

		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}

	}

	@Override
	public String getType() {
		return GetUrlFilters.class.getSimpleName();
	}

	@Override
	public int getApiType() {
		return HttpUiMessage.TYPE_GET_URL_FILTERS;
	}

}
