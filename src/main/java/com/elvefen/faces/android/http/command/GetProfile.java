/*
 * Builds the JSON request that fetches the profile identified by pid, wrapped in the signed-in
 * user's id and token from config. The outer object holds uid, tok and req. req holds the "PFL"
 * type and a contact object. contact holds the client id, this command's tag, the pid and a cmd of
 * type "GetProfile" with an empty value.
 */
package com.elvefen.faces.android.http.command;

import com.elvefen.faces.android.http.HttpUiMessage;
import com.elvefen.faces.android.system.Freepp;
import com.elvefen.faces.android.utility.Util;

import org.json.JSONObject;

public class GetProfile extends Command {
	private String pid;

	public GetProfile(String pid) {
		this.pid = pid;
	}

	@Override
	public JSONObject buildCommand() {
		try {
			JSONObject common = new JSONObject();

			// Missing config keys become empty strings, so the build does not fail when no user is
			// signed in.
			common.put("uid", Freepp.getConfig().getString("key.user.id", ""));
			common.put("tok", Freepp.getConfig().getString("key.token", ""));

			// contact
			JSONObject contact = new JSONObject();

			// cmd
			JSONObject cmd = new JSONObject();

			JSONObject value = new JSONObject();

			cmd.put("type", "GetProfile");
			cmd.put("value", value);

			// contact
			contact.put("cid", Util.getClientID(Freepp.context));
			// The sequence handlers compare a response's tag with the current command's tag, so
			// the tag is what ties a reply to this instance.
			contact.put("tag", getTag());
			contact.put("pid", pid);
			contact.put("cmd", cmd);

			JSONObject req = new JSONObject();
			req.put("type", "PFL");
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
		return GetProfile.class.getSimpleName();
	}

	@Override
	public int getApiType() {
		return HttpUiMessage.TYPE_GET_PROFILE;
	}
}
