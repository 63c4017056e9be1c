/*
 * Sends a text-only edit of an existing moment. The request carries the user id and token, then an
 * "MNT" request whose "ModifyMoment" command holds mntId and the new text under
 * moment.content.msg. The Moment passed in is stored as the command's object through setObject,
 * and sending is left to the inherited doCommand.
 */
package com.elvefen.faces.android.http.command;

import com.elvefen.faces.android.entity.moment.Moment;
import com.elvefen.faces.android.http.HttpUiMessage;
import com.elvefen.faces.android.system.Freepp;
import com.elvefen.faces.android.utility.Util;

import org.json.JSONObject;

public class ModifyMoment extends MomentCommand<Moment> {

	private String pid;
	private String mntId;
	private String msg;

	public ModifyMoment(String pid, String mntId, String msg, Moment object) {
		this.pid = pid;
		this.mntId = mntId;
		this.msg = msg;
		setObject(object);
	}
	
	@Override
	public JSONObject buildCommand() {
		try {
			JSONObject json = new JSONObject();

			json.put("uid", Freepp.getConfig().getString("key.user.id", ""));
			json.put("tok", Freepp.getConfig().getString("key.token", ""));

			JSONObject msgJson = new JSONObject();
			msgJson.put("msg", msg);
			JSONObject content = new JSONObject();
			content.put("content", msgJson);
			JSONObject share = new JSONObject();
			share.put("mntId", mntId);
			share.put("moment", content);
			JSONObject cmd = new JSONObject();
			cmd.put("type", "ModifyMoment");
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
		return ModifyMoment.class.getSimpleName();
	}

	
	@Override
	public int getApiType() {
		return HttpUiMessage.TYPE_MODIFY_MNT;
	}

}
