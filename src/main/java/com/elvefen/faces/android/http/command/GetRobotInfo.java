/*
 * Builds the request for information about the robot identified by mRid. Unlike the profile
 * requests, the id travels inside the cmd value as "rid" rather than on the contact, and the
 * request type is "USR".
 */
package com.elvefen.faces.android.http.command;

import com.elvefen.faces.android.http.HttpUiMessage;
import com.elvefen.faces.android.system.Freepp;
import com.elvefen.faces.android.utility.Util;

import org.json.JSONObject;

public class GetRobotInfo extends Command{
	String mRid;
	
	public GetRobotInfo(String rid) {
		mRid = rid;
	}
	
	@Override
	public JSONObject buildCommand() {
		try {
			JSONObject common = new JSONObject();

			common.put("uid", Freepp.getConfig().getString(
					"key.user.id", ""));
			common.put("tok", Freepp.getConfig().getString(
					"key.token", ""));
			
			// value
			JSONObject value = new JSONObject();
			// With org.json, a null mRid removes the key, leaving value as an empty object.
			value.put("rid", mRid);
			
			// cmd
			JSONObject cmd = new JSONObject();
			cmd.put("type", "GetRobotInfo");
			cmd.put("value", value);

			// contact
			JSONObject contact = new JSONObject();
			contact.put("cid", Util.getClientID(Freepp.context));
			// The tag lets the reply be matched back to this command.
			contact.put("tag", getTag());
			contact.put("cmd", cmd);

			JSONObject req = new JSONObject();
			req.put("type", "USR");
			req.put("value", contact);

			common.put("req", req);
			return common;
		} catch (Exception e) {
			// Exceptions are printed and the method returns null.
			e.printStackTrace();
			return null;
		}
	}

	@Override
	public String getType() {
		// Returns "GetRobotInfo", the same string used as the cmd type.
		return GetRobotInfo.class.getSimpleName();
	}

	@Override
	public int getApiType() {
		return HttpUiMessage.TYPE_GET_ROBOT_INFO;
	}

}
