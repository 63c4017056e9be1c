/*
 * Builds a "USR" request typed "Associate". Its command value joins a profile pid with a nested
 * {type, id} object taken from the ID. In the "PFL" commands pid is a request-level field, but
 * here it sits inside the command value. Any exception is printed and null is returned, and that
 * includes a null id.
 */
package com.elvefen.faces.android.http.command;

import com.elvefen.faces.android.http.HttpUiMessage;
import com.elvefen.faces.android.http.object.ID;
import com.elvefen.faces.android.system.Freepp;
import com.elvefen.faces.android.utility.Util;

import org.json.JSONObject;

public class Associate extends Command
{
	private ID id;
	private String pid;
	
	public Associate(ID id, String pid)
	{
		super();
		this.id = id;
		this.pid = pid;
	}

	@Override
	public int getApiType()
	{
		return HttpUiMessage.TYPE_ASSOCIATE;
	}

	@Override
	public JSONObject buildCommand()
	{
		try {
			JSONObject command = new JSONObject();
			command.put("uid", Freepp.getConfig().getString("key.user.id", ""));
			command.put("tok", Freepp.getConfig().getString("key.token", ""));
		
			/* Command Value Begin */

			
			JSONObject ID = new JSONObject();
			ID.put("type", id.getType());
			ID.put("id", id.getId());
			
			JSONObject cmdValue = new JSONObject();
			// A null pid is left out of the value because org.json drops null entries.
			cmdValue.put("pid", pid);
			cmdValue.put("id", ID);
			
			
			JSONObject cmdContent = new JSONObject();
			cmdContent.put("type", "Associate");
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
	public String getType() {
		return Associate.class.getSimpleName();
	}


}
