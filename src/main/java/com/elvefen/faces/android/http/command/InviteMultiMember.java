/*
 * Builds one request inviting several people into a group: a "PFL" envelope with client id, tag
 * and the acting pid, holding an "InviteMultiMember" command whose value has the group id and a
 * JSON array of guest pids.
 */
package com.elvefen.faces.android.http.command;

import com.elvefen.faces.android.http.HttpUiMessage;
import com.elvefen.faces.android.system.Freepp;
import com.elvefen.faces.android.utility.Util;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class InviteMultiMember extends Command {

	private String pid;
	private String gid;
	private List<String> guestsList;

	public InviteMultiMember(String pid, String gid, List<String> guestsPids) {
		this.pid = pid;
		this.gid = gid;
		// The guests go into a new list, so later changes to the caller's list are not sent; a
		// null list becomes empty.
		guestsList = new ArrayList<String>();
		if (guestsPids != null) {
			guestsList.addAll(guestsPids);
		}
	}

	@Override
	public JSONObject buildCommand() {
		try {
			JSONObject request = new JSONObject();
			request.put("uid", Freepp.getConfig().getString("key.user.id", ""));
			request.put("tok", Freepp.getConfig().getString("key.token", ""));

			JSONObject value = new JSONObject();
			value.put("gid", gid);

			JSONArray array = new JSONArray();
			// Guests are added in list order with duplicates kept, and an empty list sends an
			// empty "guests" array; the loop variable shadows the pid field only inside the loop.
			for (String pid : guestsList) {
				array.put(pid);
			}

			value.put("guests", array);

			JSONObject cmd_get_profile = new JSONObject();
			cmd_get_profile.put("type", "InviteMultiMember");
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
			e.printStackTrace();
		}

		// Reached only after an exception, which is printed first.
		return null;
	}

	@Override
	public String getType() {

		return InviteMultiMember.class.getSimpleName();
	}

	@Override
	public int getApiType() {
		return HttpUiMessage.TYPE_INVITE_MULTI_MEMBER;
	}
}
