/*
 * Sends a moment with one audio attachment as an upload to /rest/usr/upload. The constructor ties
 * both the Attachment and the Moment to this request's tag and makes that attachment the Moment's
 * only one. doCommand builds the body, rejects an empty pids set or a missing local file, and then
 * passes the JSON and the file together to httpKit.
 */
package com.elvefen.faces.android.http.command;

import com.elvefen.faces.android.entity.moment.Attachment;
import com.elvefen.faces.android.entity.moment.Moment;
import com.elvefen.faces.android.http.HttpUiMessage;
import com.elvefen.faces.android.system.Freepp;
import com.elvefen.faces.android.utility.Print;
import com.elvefen.faces.android.utility.Util;

import java.io.File;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

public class CreateMomentWithAudio extends MomentCommand<Moment> {
		
	private Set<String> pids;
	private String publicType;
	private String msg;
	private String type;
	private Attachment attachment;
	private boolean isPublic;

	public CreateMomentWithAudio(Set<String> pids, boolean isPublic, Moment moment, String type, Attachment attachment) {
		
		this.isPublic = isPublic;
		this.msg = moment.getMsg();
		this.type = type;
				
		this.pids = new HashSet<String>();
		this.pids.addAll(pids);
		
		this.apiHost = "/rest/usr/upload";
		this.publicType = moment.getPublicType();
		
		attachment.setMomentId(String.valueOf(getTag()));
		this.attachment = attachment;

		// singletonList returns an immutable list, so the Moment's attachment list cannot be added
		// to afterwards.
		moment.setAttachList(Collections.singletonList(attachment));
		moment.setMomentId(String.valueOf(getTag()));
		setObject(moment);

	}

	@Override
	public JSONObject buildCommand() {
		
		try {

			JSONObject ret = new JSONObject();
			ret.put("uid", Freepp.getConfig().getString("key.user.id", ""));
			ret.put("tok", Freepp.getConfig().getString("key.token", ""));
			
			// Duration in seconds is sent as mm:ss, for example 125 gives 2 and 5, written
			// "02:05". Durations of 100 minutes or more produce three or more minute digits, such
			// as 6000 giving "100:00".
			int minutes = attachment.getDuration() / 60;
			int seconds = attachment.getDuration() % 60;
			
			String min = String.format("%02d", minutes);
			String sec = String.format("%02d", seconds);
			
			String duration = min + ":" + sec;
			
			JSONObject value = new JSONObject();
			value.put("duration", duration);
			
			JSONObject attachement = new JSONObject();
			attachement.put("type", type);
			attachement.put("value", value);
			
			JSONObject content_obj = new JSONObject();
			content_obj.put("msg", msg);
			content_obj.put("attachment", attachement);
			
			JSONObject moment = new JSONObject();
			moment.put("content", content_obj);

			JSONArray pids_array = new JSONArray();
			// Unlike CreateMoment, the set is not cleared here, so repeated builds send the same
			// pids.
			if (pids.size() != 0) {
				for (String pid : pids) {
					pids_array.put(pid);
					this.pids.add(pid);
				}
			}
			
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
		return CreateMomentWithAudio.class.getSimpleName();
	}
	
	@Override
	protected int doCommand() {

		// The JSON is built before the checks, so a build failure is reported as
		// COMMAND_ERROR_JSON_FORMAT even when pids are empty as well.
		JSONObject json = buildCommand();

		if(json == null ){
			return COMMAND_ERROR_JSON_FORMAT;
		}
		
		if (pids == null|| pids.size() == 0 ) {
			Print.w(TAG, "pids is empty, so CreateMoment do nothing.");
			return Command.COMMAND_ERROR_WRONG_PID;
		}

		// The file is taken from the first attachment of the stored Moment, which is the one set
		// in the constructor unless the object was replaced since.
		Attachment attach = ((Moment) getObject()).getAttachList().get(0);
		File attachFile = new File(attach.getPathLocal());
		if (!attachFile.exists()) {
			return Command.COMMAND_ERROR_ATTACH_NOT_EXIST;
		}
		
		// The file is passed with the body so that httpKit sends both to the upload path.
		Freepp.httpKit.doCommand(getTag(), getApiType(), apiHost, json, attachFile);
		
		return getTag();
	}

	@Override
	public int getApiType() {		
		return HttpUiMessage.TYPE_CREATE_MNT_WITH_AUDIO;
	}
}
