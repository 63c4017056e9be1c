package com.elvefen.faces.android.http.command;

import com.elvefen.faces.android.http.HttpUiMessage;
import com.elvefen.faces.android.system.Freepp;
import com.elvefen.faces.android.utility.Util;

import org.json.JSONObject;

/**
 * Requests a page of profiles, passing limit and start through unchanged under the "USR" request
 * type.
 */
public class GetProfileList extends Command {
	private int limit;
	private int start;

	public GetProfileList(int limit, int start) {
		this.limit = limit;
		this.start = start;
	}

	@Override
	public JSONObject buildCommand() {
		try {
			JSONObject common = new JSONObject();

			// Missing user id or token are sent as empty strings.
			common.put("uid", Freepp.getConfig().getString("key.user.id", ""));
			common.put("tok", Freepp.getConfig().getString("key.token", ""));

			// contact
			JSONObject contact = new JSONObject();

			// cmd
			JSONObject cmd = new JSONObject();

			// value
			JSONObject value = new JSONObject();
			// Values are not checked here; zero or negative limit and start reach the server as
			// given.
			value.put("limit", this.limit);
			value.put("start", this.start);

			cmd.put("type", "GetProfileList");
			cmd.put("value", value);

			contact.put("cid", Util.getClientID(Freepp.context));
			contact.put("tag", getTag());
			contact.put("cmd", cmd);

			JSONObject req = new JSONObject();
			req.put("type", "USR");
			req.put("value", contact);

			common.put("req", req);

			return common;
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}

	@Override
	public String getType() {
		return GetProfileList.class.getSimpleName();
	}

	@Override
	public int getApiType() {
		return HttpUiMessage.TYPE_GET_PROFILE_LIST;
	}
}
