/*
 * Builds the JSON request typed "UserInvitationAccept", which is wrapped in a "USR" request rather
 * than a "PFL" one. The pid, fid and key from the constructor all go into the command value,
 * together with the same three privacy scopes used by the profile-level accept. The request object
 * itself carries only the client id, tag and command, so there is no request-level "pid". Any
 * exception while building is printed and null is returned.
 */
package com.elvefen.faces.android.http.command;

import com.elvefen.faces.android.http.HttpUiMessage;
import com.elvefen.faces.android.system.Freepp;
import com.elvefen.faces.android.utility.Util;

import org.json.JSONArray;
import org.json.JSONObject;

public class AcceptUserInvitation extends Command
{
	private String pid;
	private String fid;
	private String key;
	
	public AcceptUserInvitation(String pid, String fid, String key)
	{
		super();
		this.pid = pid;
		this.fid = fid;
		this.key = key;
	}

	@Override
	public int getApiType()
	{
		return HttpUiMessage.TYPE_ACCEPT_USER_INVITATION;
	}

	@Override
	public JSONObject buildCommand()
	{
		try {
			JSONObject command = new JSONObject();
			command.put("uid", Freepp.getConfig().getString("key.user.id", ""));
			command.put("tok", Freepp.getConfig().getString("key.token", ""));
		
			/* Command Value Begin */

			JSONArray privacy = new JSONArray();
			privacy.put("MSG");
			privacy.put("MNT");
			privacy.put("INFO");
			
			JSONObject cmdValue = new JSONObject();
			// With org.json, putting a null value removes the key, so a null pid, fid or key is
			// simply left out of the command value instead of being sent as null.
			cmdValue.put("pid", pid);
			cmdValue.put("fid", fid);
			cmdValue.put("key", key);
			cmdValue.put("privacy", privacy);
			
			JSONObject cmdContent = new JSONObject();
			cmdContent.put("type", "UserInvitationAccept");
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
		return AcceptUserInvitation.class.getSimpleName();
	}


}
