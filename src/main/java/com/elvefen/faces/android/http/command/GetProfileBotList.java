/*
 * Builds the request that lists the user's bot profiles. Unlike the per-profile requests, it
 * carries no pid and is sent under the "USR" request type. Its cmd value is empty, so no limit or
 * start fields are sent.
 */
package com.elvefen.faces.android.http.command;

import com.elvefen.faces.android.http.HttpUiMessage;
import com.elvefen.faces.android.system.Freepp;
import com.elvefen.faces.android.utility.Util;

import org.json.JSONObject;

public class GetProfileBotList extends Command {

	@Override
	public JSONObject buildCommand() {
		try {
			JSONObject common = new JSONObject();

			common.put("uid", Freepp.getConfig().getString("key.user.id", ""));
			common.put("tok", Freepp.getConfig().getString("key.token", ""));

			JSONObject value = new JSONObject();

			// cmd
			JSONObject cmd = new JSONObject();
			cmd.put("type", "GetProfileBotList");
			cmd.put("value", value);

			// contact
			JSONObject contact = new JSONObject();
			// The contact has only the client id, tag and cmd, because the list is scoped by uid
			// and tok rather than by a profile.
			contact.put("cid", Util.getClientID(Freepp.context));
			contact.put("tag", getTag());
			contact.put("cmd", cmd);

			JSONObject req = new JSONObject();
			req.put("type", "USR");
			req.put("value", contact);

			common.put("req", req);
			return common;
		} catch (Exception e) {
			// Build errors are printed and reported as a null request.
			e.printStackTrace();
			return null;
		}
	}

	@Override
	public String getType() {
		return GetProfileBotList.class.getSimpleName();
	}

	@Override
	public int getApiType() {
		return HttpUiMessage.TYPE_GET_PROFILE_BOT_LIST;
	}
}
