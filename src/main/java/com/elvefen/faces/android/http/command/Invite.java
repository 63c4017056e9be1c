/*
 * Builds a request inviting one person into a group: uid and tok from config, then a "PFL"
 * envelope with client id, tag and the acting pid, holding an "Invite" command with the group id
 * and the guest.
 */
package com.elvefen.faces.android.http.command;

import com.elvefen.faces.android.http.HttpUiMessage;
import com.elvefen.faces.android.system.Freepp;
import com.elvefen.faces.android.utility.Util;

import org.json.JSONObject;

public class Invite extends Command {

	private String pid;
	private String gid;
	private String operatePid;

	/**
	 * pid is the sender placed on the envelope; operatePid is the guest being invited.
	 */
	public Invite(String pid, String gid, String operatePid) {
		super();
		this.pid = pid;
		this.gid = gid;
		this.operatePid = operatePid;
	}

	@Override
	public JSONObject buildCommand() {

		try {
			JSONObject request = new JSONObject();
			request.put("uid", Freepp.getConfig().getString("key.user.id", ""));
			request.put("tok", Freepp.getConfig().getString("key.token", ""));

			JSONObject InviteValue = new JSONObject();
			InviteValue.put("gid", gid);
			// The guest is sent under "guestPid", taken from operatePid, not from pid.
			InviteValue.put("guestPid", operatePid);

			JSONObject cmd_get_profile = new JSONObject();
			cmd_get_profile.put("type", "Invite");
			cmd_get_profile.put("value", InviteValue);

			JSONObject PFL = new JSONObject();
			PFL.put("cid", Util.getClientID(Freepp.context));
			PFL.put("tag", this.getTag());
			PFL.put("pid", pid);
			PFL.put("cmd", cmd_get_profile);

			JSONObject req = new JSONObject();
			req.put("type", "PFL");
			req.put("value", PFL);

			request.put("req", req);

			return request;

		} catch (Exception e) {
			// Any exception yields null after the stack trace is printed.
			e.printStackTrace();
			return null;
		}
	}

	@Override
	public String getType() {
		return Invite.class.getSimpleName();
	}

	@Override
	public int getApiType() {
		return HttpUiMessage.TYPE_INVITE;
	}
}
