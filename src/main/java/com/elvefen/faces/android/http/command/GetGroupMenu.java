/*
 * Builds a GetGroupMenu request for one group on behalf of a session profile. The request carries
 * the group id and the device's default locale in the PFL envelope, with user id, token, client id
 * and tag; any error while building returns null.
 */
package com.elvefen.faces.android.http.command;

import com.elvefen.faces.android.http.HttpUiMessage;
import com.elvefen.faces.android.system.Freepp;
import com.elvefen.faces.android.utility.Util;

import org.json.JSONObject;

public class GetGroupMenu extends Command {

	private String pid;
	
	private String gid;

	/**
	 * 
	 * @param pid Session's prifile id
	 * @param gid group id you want to get
	 */
	public GetGroupMenu(String pid, String gid) {
		super();
		this.pid = pid;
		this.gid = gid;
	}

	@Override
	public JSONObject buildCommand() {
		try {
			JSONObject command = new JSONObject();
			command.put("uid",
					Freepp.getConfig().getString("key.user.id", ""));
			command.put("tok", Freepp.getConfig().getString("key.token", ""));
			
			// Value
			JSONObject value = new JSONObject();
			value.put("gid", gid);
			// The locale is read at build time, so each build picks up the current default.
			value.put("locale", Util.getDefaultLocale());
			
			// Cmd
			JSONObject cmd = new JSONObject();
			cmd.put("type", "GetGroupMenu");
			cmd.put("value", value);

			JSONObject reqValueInner = new JSONObject();
			reqValueInner.put("cid", Util.getClientID(Freepp.context));
			// The tag lets the response be matched back to this command.
			reqValueInner.put("tag", getTag());
			reqValueInner.put("pid", pid);
			reqValueInner.put("cmd", cmd);

			JSONObject reqValue = new JSONObject();
			reqValue.put("type", "PFL");
			reqValue.put("value", reqValueInner);
			command.put("req", reqValue);
			return command;
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}

	@Override
	public String getType() {
		return GetGroupMenu.class.getSimpleName();
	}
	
	@Override
	public int getApiType() {
		return HttpUiMessage.TYPE_GET_GROUP_MENU;
	}
}
