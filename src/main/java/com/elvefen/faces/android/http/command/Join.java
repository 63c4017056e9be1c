/*
 * Builds a request for the given pid to join a group: uid and tok from config, then a "PFL"
 * envelope with client id, tag and pid, holding a "Join" command whose value carries only the
 * group id.
 */
package com.elvefen.faces.android.http.command;

import com.elvefen.faces.android.http.HttpUiMessage;
import com.elvefen.faces.android.system.Freepp;
import com.elvefen.faces.android.utility.Util;

import org.json.JSONObject;

public class Join extends Command {

	private String pid;
	private String gid;

	public Join(String pid, String gid) {
		super();
		this.pid = pid;
		this.gid = gid;
	}

	@Override
	public JSONObject buildCommand() {
		try {
			JSONObject request = new JSONObject();
			// Absent config values are sent as empty strings.
			request.put("uid", Freepp.getConfig().getString("key.user.id", ""));
			request.put("tok", Freepp.getConfig().getString("key.token", ""));

			JSONObject value = new JSONObject();
			// Only gid goes in the value; the joining identity travels as the envelope pid.
			value.put("gid", gid);

			JSONObject cmd_get_profile = new JSONObject();
			cmd_get_profile.put("type", "Join");
			cmd_get_profile.put("value", value);

			JSONObject PFL = new JSONObject();
			PFL.put("cid", Util.getClientID(Freepp.context));
			PFL.put("tag", getTag());
			PFL.put("pid", pid);
			PFL.put("cmd", cmd_get_profile);

			JSONObject req = new JSONObject();
			req.put("type", "PFL");
			req.put("value", PFL);

			request.put("req", req);

			return request;

		} catch (Exception e) {
			// Any exception while building gives a null result, leaving callers to handle null.
			e.printStackTrace();
			return null;
		}

	}

	@Override
	public String getType() {
		return Join.class.getSimpleName();
	}

	@Override
	public int getApiType() {
		return HttpUiMessage.TYPE_JOIN;
	}
}
