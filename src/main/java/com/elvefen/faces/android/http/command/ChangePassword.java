/*
 * Builds a "USR" request typed "ChangePassword" that carries the new password under "pw" exactly
 * as it was given. CheckAndChangePassword queues this command either after the old password has
 * been verified or directly when the change is forced. Any exception is printed and null is
 * returned.
 */
package com.elvefen.faces.android.http.command;

import com.elvefen.faces.android.http.HttpUiMessage;
import com.elvefen.faces.android.system.Freepp;
import com.elvefen.faces.android.utility.Util;

import org.json.JSONObject;

public class ChangePassword extends Command
{
	private String newPwd;
	
	public ChangePassword(String newPwd)
	{
		super();
		this.newPwd = newPwd;
	}

	@Override
	public int getApiType()
	{
		return HttpUiMessage.TYPE_CHANGE_PASSWORD;
	}

	@Override
	public JSONObject buildCommand()
	{
		try {
			JSONObject command = new JSONObject();
			command.put("uid", Freepp.getConfig().getString("key.user.id", ""));
			command.put("tok", Freepp.getConfig().getString("key.token", ""));
		
			/* Command Value Begin */
			JSONObject cmdValue = new JSONObject();
			// Sent exactly as passed in. A null newPwd drops the "pw" key entirely, since org.json
			// omits null values.
			cmdValue.put("pw", newPwd);
						
			
			JSONObject cmdContent = new JSONObject();
			cmdContent.put("type", "ChangePassword");
			cmdContent.put("value", cmdValue);

			/* Command Value End */
			
			/* Req Value Begin */
			JSONObject JSONReq = new JSONObject();
			JSONReq.put("cid", Util.getClientID(Freepp.context));
			JSONReq.put("tag", getTag());
			JSONReq.put("cmd", cmdContent);
						
			JSONObject reqContent = new JSONObject();
			reqContent.put("type", "USR");
			reqContent.put("value", JSONReq);

			command.put("req", reqContent);
			/* Req Value End */

			return command;

		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}

	@Override
	public String getType()
	{
		return ChangePassword.class.getSimpleName();
	}

}
