/*
 * Builds a request reporting a conference hang-up for a group: uid and tok from config, then a
 * "SIG" envelope carrying the client id, tag, the caller-supplied pid and a
 * "HangUpConferenceState" command whose value holds the group id.
 */
package com.elvefen.faces.android.http.command;

import com.elvefen.faces.android.http.HttpUiMessage;
import com.elvefen.faces.android.system.Freepp;
import com.elvefen.faces.android.utility.Util;

import org.json.JSONObject;

public class HangUpConferenceState extends Command {

	/**
	 * Fields are protected, so subclasses may read or replace pid and groupId before buildCommand
	 * runs.
	 */
	protected String pid;
	protected String groupId;

	public HangUpConferenceState(String pid, String groupId) {
		super();
		this.pid = pid;
		this.groupId = groupId;

	}

	@Override
	public JSONObject buildCommand() {

		try {
			JSONObject request = new JSONObject();
			request.put("uid", Freepp.getConfig().getString("key.user.id", ""));
			request.put("tok", Freepp.getConfig().getString("key.token", ""));

			JSONObject value = new JSONObject();
			value.put("groupId", groupId);

			JSONObject cmd_get_call_histories = new JSONObject();
			cmd_get_call_histories.put("type", "HangUpConferenceState");
			cmd_get_call_histories.put("value", value);

			JSONObject SIG = new JSONObject();
			SIG.put("cid", Util.getClientID(Freepp.context));
			SIG.put("tag", getTag());
			// Unlike the "USR" commands, this envelope also names a pid.
			SIG.put("pid", pid);
			SIG.put("cmd", cmd_get_call_histories);

			JSONObject req = new JSONObject();
			req.put("type", "SIG");
			req.put("value", SIG);

			request.put("req", req);
			return request;

		} catch (Exception e) {
			// Build failures print the stack trace and return null.
			e.printStackTrace();
			return null;
		}
	}

	@Override
	public String getType() {
		return HangUpConferenceState.class.getSimpleName();
	}

	@Override
	public int getApiType() {
		return HttpUiMessage.TYPE_HANDUP_CONFERENCE_STATE;
	}
}
