/*
 * Builds a request for the given pid to leave a group, optionally naming a new admin: a "PFL"
 * envelope with client id, tag and pid, holding a "Leave" command with the group id and, when
 * given, a candidate pid.
 */
package com.elvefen.faces.android.http.command;

import android.text.TextUtils;

import com.elvefen.faces.android.http.HttpUiMessage;
import com.elvefen.faces.android.system.Freepp;
import com.elvefen.faces.android.utility.Util;

import org.json.JSONObject;

public class Leave extends Command {

	private String pid;
	private String gid;
	private String newAdminPid;

	/**
	 * nPid may be null or empty when no successor is named.
	 */
	public Leave(String pid, String gid, String nPid) {
		super();
		this.pid = pid;
		this.gid = gid;
		newAdminPid = nPid;
	}

	@Override
	public JSONObject buildCommand() {
		try {
			JSONObject request = new JSONObject();
			request.put("uid", Freepp.getConfig().getString("key.user.id", ""));
			request.put("tok", Freepp.getConfig().getString("key.token", ""));

			JSONObject value = new JSONObject();
			value.put("gid", gid);

			// TextUtils.isEmpty is true for null and for an empty string, so either leaves
			// "candidatePid" out of the value entirely instead of sending an empty value.
			if (!TextUtils.isEmpty(newAdminPid)) {
				value.put("candidatePid", newAdminPid);
			}

			JSONObject cmd_get_profile = new JSONObject();
			cmd_get_profile.put("type", "Leave");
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
			// Returns null after printing the stack trace on any exception.
			e.printStackTrace();
			return null;
		}

	}

	@Override
	public String getType() {
		return Leave.class.getSimpleName();
	}

	@Override
	public int getApiType() {
		return HttpUiMessage.TYPE_LEAVE;
	}
}
