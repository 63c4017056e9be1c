/*
 * Builds a paged request for the user's invitations, wrapping a "UserGetInvitations" command in
 * the same "USR" envelope as the other user commands, with uid and tok taken from config.
 */
package com.elvefen.faces.android.http.command;

import com.elvefen.faces.android.http.HttpUiMessage;
import com.elvefen.faces.android.system.Freepp;
import com.elvefen.faces.android.utility.Util;

import org.json.JSONObject;

public class GetUserInvitations extends Command {

	private int limit;
	private int start;

	/**
	 * Arguments are limit then start; for example (20, 40) yields the value
	 * {"limit":20,"start":40}.
	 */
	public GetUserInvitations(int limit, int start) {
		super();
		this.limit = limit;
		this.start = start;
	}

	@Override
	public JSONObject buildCommand() {

		try {
			JSONObject request = new JSONObject();
			// Missing config entries fall back to empty strings rather than failing.
			request.put("uid", Freepp.getConfig().getString("key.user.id", ""));
			request.put("tok", Freepp.getConfig().getString("key.token", ""));

			JSONObject GetUserInvitationsValue = new JSONObject();

			GetUserInvitationsValue.put("limit", limit);
			GetUserInvitationsValue.put("start", start);

			JSONObject cmd_get_user_invitations = new JSONObject();
			// The wire type differs from the class name that getType returns.
			cmd_get_user_invitations.put("type", "UserGetInvitations");
			cmd_get_user_invitations.put("value", GetUserInvitationsValue);

			JSONObject USR = new JSONObject();
			USR.put("cid", Util.getClientID(Freepp.context));
			USR.put("tag", this.getTag());
			USR.put("cmd", cmd_get_user_invitations);

			JSONObject req = new JSONObject();
			req.put("type", "USR");
			req.put("value", USR);

			request.put("req", req);

			return request;

		} catch (Exception e) {
			// Failure is reported only by the stack trace and a null result.
			e.printStackTrace();
			return null;
		}

	}

	@Override
	public String getType() {
		return GetUserInvitations.class.getSimpleName();
	}

	@Override
	public int getApiType() {
		return HttpUiMessage.TYPE_GET_USER_INVITATIONS;
	}
}
