/*
 * Sends an edit of an already sent chat message under request type "MSG". The message's serial
 * number becomes "mid", and its MIME type and content become the body's type and value, next to
 * the user id, token, client id, tag and pid. Sending and validation are left to the base Command.
 */
package com.elvefen.faces.android.http.command;

import com.elvefen.faces.android.entity.nim.BaseMessage;
import com.elvefen.faces.android.http.HttpUiMessage;
import com.elvefen.faces.android.system.Freepp;
import com.elvefen.faces.android.utility.Util;

import org.json.JSONObject;

public class ModifyMsg extends Command {

	private String pid;
	private BaseMessage baseMessage;

	public ModifyMsg(String pid, BaseMessage baseMessage) {
		this.pid = pid;
		this.baseMessage = baseMessage;
	}
	
	@Override
	public JSONObject buildCommand() {
		try {
			JSONObject json = new JSONObject();

			json.put("uid", Freepp.getConfig().getString("key.user.id", ""));
			json.put("tok", Freepp.getConfig().getString("key.token", ""));
			JSONObject body = new JSONObject();
			// Body type and value are copied unchanged from the message; a null getter result here
			// leaves the key out, as org.json put does with null.
			body.put("type", baseMessage.getMime());
			body.put("value", baseMessage.getContent());
			JSONObject msg = new JSONObject();
			msg.put("mid", baseMessage.getMsgSerialNum());
			msg.put("body", body);
			JSONObject cmd = new JSONObject();
			cmd.put("type", "ModifyMsg");
			cmd.put("value", msg);
			JSONObject value = new JSONObject();
			value.put("cid", Util.getClientID(Freepp.context));
			value.put("tag", getTag());
			value.put("pid", pid);
			value.put("cmd", cmd);
			JSONObject req = new JSONObject();
			req.put("type", "MSG");
			req.put("value", value);
			json.put("req", req);
			return json;
		} catch (Exception e) {
			e.printStackTrace();
		}
		// Reached only when building throws; the exception is printed first.
		return null;
	}

	@Override
	public String getType() {
		return ModifyMsg.class.getSimpleName();
	}

	
	@Override
	public int getApiType() {
		return HttpUiMessage.TYPE_MODIFY_MSG;
	}

}
