/*
 * Builds the JSON request that accepts an invitation from another profile. The outer object
 * carries the stored user id and token. It nests a "PFL" request whose command, typed
 * "InvitationAccept", names the other profile and grants it the privacy scopes MSG, MNT and INFO.
 * The acting profile goes in the request's own "pid", while operatePid goes inside the command
 * value. Any exception while building is printed and null is returned, so callers of buildCommand
 * must handle a null result.
 */
package com.elvefen.faces.android.http.command;

import com.elvefen.faces.android.http.HttpUiMessage;
import com.elvefen.faces.android.system.Freepp;
import com.elvefen.faces.android.utility.Util;

import org.json.JSONArray;
import org.json.JSONObject;

public class AcceptInvitation extends Command
{
	/**
	 * Acting profile, written as the request-level "pid".
	 */
	private String pid;
	/**
	 * The other profile, written as the command value's "pid".
	 */
	private String operatePid;
	
	public AcceptInvitation(String pid, String operatePid)
	{
		super();
		this.pid = pid;
		this.operatePid = operatePid;
	}

	@Override
	public int getApiType()
	{
		return HttpUiMessage.TYPE_ACCEPT_INVITATION;
	}

	@Override
	public JSONObject buildCommand()
	{
		try {
			JSONObject command = new JSONObject();
			// Missing config entries fall back to empty strings rather than failing the build.
			command.put("uid", Freepp.getConfig().getString("key.user.id", ""));
			command.put("tok", Freepp.getConfig().getString("key.token", ""));
		
			/* Command Value Begin */

			JSONArray privacy = new JSONArray();
			privacy.put("MSG");
			privacy.put("MNT");
			privacy.put("INFO");
			
			JSONObject cmdValue = new JSONObject();
			cmdValue.put("pid", operatePid);
			cmdValue.put("privacy", privacy);
			
			JSONObject cmdContent = new JSONObject();
			cmdContent.put("type", "InvitationAccept");
			cmdContent.put("value", cmdValue);

			/* Command Value End */
			
			/* Req Value Begin */
			JSONObject JSONReq = new JSONObject();
			JSONReq.put("cid", Util.getClientID(Freepp.context));
			JSONReq.put("tag", getTag());
			JSONReq.put("pid", pid);
			JSONReq.put("cmd", cmdContent);
						
			JSONObject reqContent = new JSONObject();
			reqContent.put("type", "PFL");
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
		return AcceptInvitation.class.getSimpleName();
	}


}
