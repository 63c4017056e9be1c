/*
 * Edits a moment and uploads one audio attachment with it. The constructor links the attachment to
 * the moment, makes it the moment's only attachment and points the request at the upload endpoint.
 * buildCommand writes the text and a formatted duration into the JSON. doCommand checks that the
 * local audio file exists before passing the JSON and the file to httpKit.
 */
package com.elvefen.faces.android.http.command;

import com.elvefen.faces.android.entity.moment.Attachment;
import com.elvefen.faces.android.entity.moment.Moment;
import com.elvefen.faces.android.http.HttpUiMessage;
import com.elvefen.faces.android.system.Freepp;
import com.elvefen.faces.android.utility.Util;

import java.io.File;
import java.util.Collections;
import java.util.List;

import org.json.JSONObject;

public class ModifyMomentWithAudio extends MomentCommand<Moment> {

	private String pid;
	private String mntId;
	private String msg;

	private String type;

	private Attachment attachment;

	public ModifyMomentWithAudio(String pid, String mntId, String msg, Moment object, String type, Attachment attachment) {
		this.pid = pid;
		this.mntId = mntId;
		this.msg = msg;
		this.apiHost = "/rest/usr/upload";
		this.type = type;
		// The attachment takes the moment's id before it becomes the moment's only attachment.
		// Collections.singletonList gives an immutable one-element list.
		attachment.setMomentId(object.getMomentId());
		this.attachment = attachment;
		object.setAttachList(Collections.singletonList(attachment));

		this.setObject(object);
	}

	@Override
	public JSONObject buildCommand() {
		try {
			JSONObject json = new JSONObject();

			json.put("uid", Freepp.getConfig().getString("key.user.id", ""));
			json.put("tok", Freepp.getConfig().getString("key.token", ""));

			JSONObject value = new JSONObject();
			// Duration in seconds is shown as minutes:seconds, each zero-padded to at least two
			// digits. 125 gives "02:05", and 6000 gives "100:00".
			value.put("duration", String.format("%02d", attachment.getDuration() / 60) + ":" + String.format("%02d", attachment.getDuration() % 60));
			JSONObject attachmentJsonObject = new JSONObject();
			attachmentJsonObject.put("type", type);
			attachmentJsonObject.put("value", value);

			JSONObject contentJsonObject = new JSONObject();
			contentJsonObject.put("msg", msg);
			contentJsonObject.put("attachment", attachmentJsonObject);

			JSONObject momentJsonObject = new JSONObject();
			momentJsonObject.put("content", contentJsonObject);

			JSONObject moment = new JSONObject();
			moment.put("mntId", mntId);
			moment.put("moment", momentJsonObject);
			JSONObject cmd = new JSONObject();
			cmd.put("type", "ModifyMoment");
			cmd.put("value", moment);
			JSONObject value2 = new JSONObject();
			value2.put("cid", Util.getClientID(Freepp.context));
			value2.put("tag", getTag());
			value2.put("pid", pid);
			value2.put("cmd", cmd);
			JSONObject req = new JSONObject();
			req.put("type", "MNT");
			req.put("value", value2);
			json.put("req", req);
			return json;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}

	@Override
	public String getType() {
		return ModifyMomentWithAudio.class.getSimpleName();
	}

	@Override
	protected int doCommand() {
		JSONObject json = buildCommand();
		if (json == null) {
			return Command.COMMAND_ERROR_JSON_FORMAT;
		} else {
			Moment mParams = this.getObject();
			List<Attachment> attach = mParams.getAttachList();
			String path = attach.get(0).getPathLocal();
			File audioFile = new File(path);
			if (!audioFile.exists()) {
				return Command.COMMAND_ERROR_ATTACH_NOT_EXIST;
			}
			Freepp.httpKit.doCommand(getTag(), this.getApiType(), apiHost, json, audioFile);
		}
		return this.getTag();
	}

	@Override
	public int getApiType() {
		return HttpUiMessage.TYPE_MODIFY_MNT_WITH_AUDIO;
	}

}
