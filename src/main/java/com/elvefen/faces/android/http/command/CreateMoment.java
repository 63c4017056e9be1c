/*
 * Sends a text-only moment addressed to a set of pids. The constructor copies the pids, reads
 * publicType from the Moment, and stamps the Moment with this request's tag as its id before
 * storing it through setObject. The inherited doCommand then builds the USR packet and sends it.
 */
package com.elvefen.faces.android.http.command;

import com.elvefen.faces.android.entity.moment.Moment;
import com.elvefen.faces.android.http.HttpUiMessage;
import com.elvefen.faces.android.system.Freepp;
import com.elvefen.faces.android.utility.Util;

import java.util.HashSet;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

public class CreateMoment extends MomentCommand<Moment>  {
		
	private Set<String> pids;
	private String msg;
	private boolean isPublic;
	private String publicType;
	
	public CreateMoment(Set<String> pids, boolean isPublic, String msg, Moment moment) {
		this.isPublic = isPublic;
		this.msg = msg;
		
		this.pids = new HashSet<String>();
		// Passing a null set throws NullPointerException here.
		this.pids.addAll(pids);
		
		// publicType is read once, so later changes to the Moment do not reach the request.
		this.publicType = moment.getPublicType();
		
		moment.setMomentId(String.valueOf(getTag()));
		setObject(moment);
	}

	@Override
	public JSONObject buildCommand() {

		try {

			JSONObject ret = new JSONObject();
			ret.put("uid", Freepp.getConfig().getString("key.user.id", ""));
			ret.put("tok", Freepp.getConfig().getString("key.token", ""));

			JSONObject content_obj = new JSONObject();
			content_obj.put("msg", msg);

			JSONArray pids_array = new JSONArray();
			// A HashSet does not keep insertion order, so the order of pids in the array can
			// differ from the caller's order.
			if (pids.size() != 0) {
				for (String pid : pids) {
					pids_array.put(pid);
					this.pids.add(pid);
				}
				// The set is emptied after the first build, so a later buildCommand call sends an
				// empty pids array.
				this.pids.clear();
			} 
			JSONObject moment = new JSONObject();
			moment.put("content", content_obj);
			
			JSONObject momentCommand = new JSONObject();
			momentCommand.put("pids", pids_array);
			momentCommand.put("public", isPublic);
			momentCommand.put("publicType", publicType);
			momentCommand.put("moment", moment);
			
			JSONObject command_obj = new JSONObject();
			command_obj.put("type", "CreateMoment");
			command_obj.put("value", momentCommand);

			JSONObject req_obj = new JSONObject();
			req_obj.put("cid", Util.getClientID(Freepp.context));
			req_obj.put("tag", getTag());
			// Unlike the comment request, req carries no pid; the recipients travel only in the
			// pids array.
			req_obj.put("cmd", command_obj);

			JSONObject packet = new JSONObject();
			packet.put("type", "USR");
			packet.put("value", req_obj);

			ret.put("req", packet);
			return ret;
		} catch(Exception e) {
			e.printStackTrace();

		}
		return null;
	}

	@Override
	public String getType() {
		return CreateMoment.class.getSimpleName();
	}
	
	@Override
	public int getApiType() {		
		return HttpUiMessage.TYPE_CREATE_MNT;
	}
}
