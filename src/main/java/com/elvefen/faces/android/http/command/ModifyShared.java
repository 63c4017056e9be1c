/*
 * Sends an edit of a shared post as a "ModifySharing" command inside an "MNT" request, with the
 * share id and, when non-empty, the new message. The user id and token come from config, and
 * sending is left to the base Command.
 */
package com.elvefen.faces.android.http.command;

import com.elvefen.faces.android.http.HttpUiMessage;
import com.elvefen.faces.android.system.Freepp;
import com.elvefen.faces.android.utility.Util;

import org.json.JSONObject;

public class ModifyShared extends Command {

	private String pid;
	private String shareId;
	private String msg;

	public ModifyShared(String pid, String shareId, String msg) {
		this.pid = pid;
		this.shareId = shareId;
		this.msg = msg;
	}
	
	@Override
	public JSONObject buildCommand() {
		try {
			JSONObject json = new JSONObject();

			json.put("uid", Freepp.getConfig().getString("key.user.id", ""));
			json.put("tok", Freepp.getConfig().getString("key.token", ""));

			JSONObject share = new JSONObject();
			share.put("shareId", shareId);
			// An empty message leaves the "msg" key out entirely. A null msg throws here, which
			// the catch below turns into a null return.
			if (!msg.equals("")) {
				share.put("msg", msg);
			}
			JSONObject cmd = new JSONObject();
			cmd.put("type", "ModifySharing");
			cmd.put("value", share);
			JSONObject value = new JSONObject();
			value.put("cid", Util.getClientID(Freepp.context));
			value.put("tag", getTag());
			value.put("pid", pid);
			value.put("cmd", cmd);
			JSONObject req = new JSONObject();
			req.put("type", "MNT");
			req.put("value", value);
			json.put("req", req);
			return json;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}

	@Override
	public String getType() {
		return ModifyShared.class.getSimpleName();
	}

	
	@Override
	public int getApiType() {
		return HttpUiMessage.TYPE_MODIFY_SHARE;
	}


}
