/*
 * Edits a moment and uploads its images as one tar file. The constructor stamps each attachment
 * with the moment id, records the attachment count on the moment and keeps its own copy of the
 * list. buildCommand lists the attachments' file names under a fixed "tar" attachment type.
 * doCommand requires the tar file at tarPath to exist before httpKit uploads it with the JSON.
 */
package com.elvefen.faces.android.http.command;

import com.elvefen.faces.android.entity.moment.Attachment;
import com.elvefen.faces.android.entity.moment.Moment;
import com.elvefen.faces.android.http.HttpUiMessage;
import com.elvefen.faces.android.system.Freepp;
import com.elvefen.faces.android.utility.Util;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class ModifyMomentWithImage extends MomentCommand<Moment> {

	private String pid;
	private String mntId;
	private String msg;

	@SuppressWarnings("unused")
	private String type;
	private String tarPath;
	private List<Attachment> attachList;

	public ModifyMomentWithImage(String pid, String mntId, String msg, Moment object, String type, String tarPath, List<Attachment> attachList) {
		this.pid = pid;
		this.mntId = mntId;
		this.msg = msg;
		this.apiHost = "/rest/usr/upload";
		this.type = type;
		this.tarPath = tarPath;

		String momentId = object.getMomentId();
		for (Attachment attachment : attachList) {
			attachment.setMomentId(momentId);
		}

		object.setAttachList(attachList);
		// The moment's attachment flag is set to the list size, so an empty list sets it to 0.
		object.setHasAttach(attachList.size());
		// A new ArrayList holds the same Attachment objects, so adding to or removing from the
		// caller's list later does not change the names sent.
		this.attachList = new ArrayList<Attachment>();
		this.attachList.addAll(attachList);
		object.setMomentId(momentId);

		this.setObject(object);
	}

	@Override
	public JSONObject buildCommand() {
		try {
			JSONObject json = new JSONObject();

			json.put("uid", Freepp.getConfig().getString("key.user.id", ""));
			json.put("tok", Freepp.getConfig().getString("key.token", ""));

			JSONArray array = new JSONArray();
			for (Attachment s : this.attachList) {
				String path = s.getPathLocal();
				// Only the part after the last "/" is sent. "/sdcard/pics/a.jpg" gives "a.jpg",
				// and a path with no "/" is sent whole, since lastIndexOf returns -1.
				array.put(path.substring(path.lastIndexOf("/") + 1, path.length()));
			}
			JSONObject owner = new JSONObject();
			owner.put("filename", array);
			JSONObject value = new JSONObject();
			value.put("type", "tar");
			value.put("value", owner);
			JSONObject content = new JSONObject();
			content.put("msg", msg);
			content.put("attachment", value);
			JSONObject momentJsonObject = new JSONObject();
			momentJsonObject.put("content", content);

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
		return ModifyMomentWithImage.class.getSimpleName();
	}

	@Override
	protected int doCommand() {
		JSONObject json = buildCommand();
		if (json == null) {
			return Command.COMMAND_ERROR_JSON_FORMAT;
		} else {
			File tarFile = new File(tarPath);
			if (!tarFile.exists()) {
				return Command.COMMAND_ERROR_ATTACH_NOT_EXIST;
			}
			Freepp.httpKit.doCommand(getTag(), this.getApiType(), apiHost, json, tarFile);
		}
		return this.getTag();
	}

	@Override
	public int getApiType() {
		return HttpUiMessage.TYPE_MODIFY_MNT_WITH_IMAGE;
	}

}
