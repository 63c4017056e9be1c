/*
 * Builds an UploadFile request for the /rest/usr/upload path and sends it together with a file.
 * The JSON carries the owner id, an optional avatar size and an optional sex value under a
 * caller-given file type. doCommand is overridden so that the File object goes to httpKit beside
 * the JSON.
 */
package com.elvefen.faces.android.http.command;

import android.text.TextUtils;

import com.elvefen.faces.android.http.HttpUiMessage;
import com.elvefen.faces.android.system.Freepp;
import com.elvefen.faces.android.utility.Util;

import java.io.File;

import org.json.JSONObject;

public class UploadFile extends Command {
	private String pid;
	private String filePath;
	private String fileType;
	private String avatarSize;
	private File file;
	private String sex;

	public UploadFile(String pid, String filePath, String fileType,
			String avatarSize, File file) {
		this.pid = pid;
		this.filePath = filePath;
		this.fileType = fileType;
		this.avatarSize = avatarSize;
		this.file = file;

		// Set here so the overloaded constructor, which chains to this one, uses the same path.
		apiHost = "/rest/usr/upload";
	}

	public UploadFile(String pid, String filePath, String fileType,
			String avatarSize, File file, String sex) {
		this(pid, filePath, fileType, avatarSize, file);

		this.sex = sex;
	}

	@Override
	public JSONObject buildCommand() {
		JSONObject jsonObject = null;

		try {
			jsonObject = new JSONObject();

			jsonObject.put("uid",
					Freepp.getConfig().getString(
							"key.user.id", ""));
			jsonObject.put(
					"tok",
					Freepp.getConfig().getString(
							"key.token", ""));

			JSONObject objFile = new JSONObject();
			objFile.put("pid", this.pid);
			// size is sent only when given; sex is left out when null or empty.
			if (avatarSize != null) {
				objFile.put("size", avatarSize);
			}
			
			if(!TextUtils.isEmpty(sex))
			{
				objFile.put("sex", sex);
			}

			JSONObject objParam = new JSONObject();
			objParam.put("type", this.fileType);
			objParam.put("value", objFile);

			JSONObject obj = new JSONObject();
			// The key "type" holds the whole {type, value} object, so the file type sits one level
			// deeper than in the other commands.
			obj.put("type", objParam);

			JSONObject objCmd = new JSONObject();
			objCmd.put("type", "UploadFile");
			objCmd.put("value", obj);

			JSONObject objReq = new JSONObject();
			objReq.put("cid", Util.getClientID(Freepp.context));
			objReq.put("tag", getTag());
			objReq.put("cmd", objCmd);

			JSONObject objRoot = new JSONObject();
			objRoot.put("type", "USR");
			objRoot.put("value", objReq);

			jsonObject.put("req", objRoot);

			return jsonObject;

		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}

	@Override
	public int getApiType() {
		return HttpUiMessage.TYPE_UPLOAD_FILE;
	}

	@Override
	public String getType() {
		return UploadFile.class.getSimpleName();
	}

	@Override
	protected int doCommand() {
		// A null build result ends with COMMAND_ERROR_JSON_FORMAT and nothing is sent; otherwise
		// the request and file go to httpKit, and the tag comes back for matching the response.
		JSONObject jsonObject = buildCommand();

		if (jsonObject == null) {
			return Command.COMMAND_ERROR_JSON_FORMAT;
		}

		Freepp.httpKit.doCommand(getTag(), getApiType(), apiHost, jsonObject,
				file);

		return getTag();
	}
}
