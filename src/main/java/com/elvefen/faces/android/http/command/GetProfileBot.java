/*
 * Builds the request for the bot profile of pid. It has the same shape as the plain profile
 * request, including the "PFL" request type and an empty cmd value. It differs only in the cmd
 * type "GetProfileBot" and the API type it reports, and credentials default to empty strings when
 * absent from config.
 */
package com.elvefen.faces.android.http.command;

import com.elvefen.faces.android.http.HttpUiMessage;
import com.elvefen.faces.android.system.Freepp;
import com.elvefen.faces.android.utility.Util;

import org.json.JSONObject;

public class GetProfileBot extends Command {
	private String pid;

	public GetProfileBot(String pid) {
		this.pid = pid;
	}

	@Override
	public JSONObject buildCommand() {
		try {
			JSONObject common = new JSONObject();

			common.put("uid", Freepp.getConfig().getString("key.user.id", ""));
			common.put("tok", Freepp.getConfig().getString("key.token", ""));

			// contact
			JSONObject contact = new JSONObject();

			// cmd
			JSONObject cmd = new JSONObject();

			JSONObject value = new JSONObject();

			cmd.put("type", "GetProfileBot");
			cmd.put("value", value);

			// contact
			contact.put("cid", Util.getClientID(Freepp.context));
			// getTag() is what the sequence handlers compare with a response's tag to match the
			// reply to this command.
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
		return GetProfileBot.class.getSimpleName();
	}

	@Override
	public int getApiType() {
		return HttpUiMessage.TYPE_GET_PROFILE_BOT;
	}
}
