/*
 * Builds a "USR" request typed "AddIdentity". The request carries the given ID's type and id as a
 * nested object under "id". There is no request-level pid, so the identity is tied only to the
 * user named by the stored uid and token. A null id throws inside the try block, which makes
 * buildCommand return null.
 */
package com.elvefen.faces.android.http.command;

import com.elvefen.faces.android.http.HttpUiMessage;
import com.elvefen.faces.android.http.object.ID;
import com.elvefen.faces.android.system.Freepp;
import com.elvefen.faces.android.utility.Util;

import org.json.JSONObject;

public class AddIdentity extends Command
{
	private ID id;
	
	public AddIdentity(ID id)
	{
		super();
		this.id = id;
	}

	@Override
	public int getApiType()
	{
		return HttpUiMessage.TYPE_ADD_IDENTITY;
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
			cmdValue.put("id", ID);
			
			JSONObject cmdContent = new JSONObject();
			cmdContent.put("type", "AddIdentity");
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
		return AddIdentity.class.getSimpleName();
	}


}
