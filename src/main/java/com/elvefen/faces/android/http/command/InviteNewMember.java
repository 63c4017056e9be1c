/*
 * Builds a request adding one new member to a group, producing the same "PFL" envelope and
 * "Invite" command as Invite: uid and tok from config, client id, tag and acting pid, with the
 * group id and guest pid in the value.
 */
package com.elvefen.faces.android.http.command;

import com.elvefen.faces.android.http.HttpUiMessage;
import com.elvefen.faces.android.system.Freepp;
import com.elvefen.faces.android.utility.Util;

import org.json.JSONObject;

public class InviteNewMember extends Command {

	private String pid;
	private String gid;
	private String operatePid;

	public InviteNewMember(String pid, String gid, String operatePid) {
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
			// The guest comes from operatePid under "guestPid"; pid stays on the envelope.
			InviteValue.put("guestPid", operatePid);

			JSONObject cmd_get_profile = new JSONObject();
			// The wire type is "Invite", so only getType and getApiType tell this command apart
			// from Invite.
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
			// Failures return null after printing the stack trace.
			e.printStackTrace();
			return null;
		}
	}

	@Override
	public String getType() {
		return InviteNewMember.class.getSimpleName();
	}

	@Override
	public int getApiType() {
		return HttpUiMessage.TYPE_INVITE_NEW_MEMBER;
	}
}
