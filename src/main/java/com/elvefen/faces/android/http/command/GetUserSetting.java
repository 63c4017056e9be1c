/*
 * Builds a request for the user's settings: uid and tok from config, then a "USR" envelope with
 * client id, tag and a "GetUserSetting" command whose value is an empty object.
 */
package com.elvefen.faces.android.http.command;

import com.elvefen.faces.android.http.HttpUiMessage;
import com.elvefen.faces.android.system.Freepp;
import com.elvefen.faces.android.utility.Util;

import org.json.JSONObject;

public class GetUserSetting extends Command {

	@Override
	public JSONObject buildCommand() {

		try {
			JSONObject request = new JSONObject();
			request.put("uid", Freepp.getConfig().getString("key.user.id", ""));
			request.put("tok", Freepp.getConfig().getString("key.token", ""));

			// Sent as an empty object; no parameters are added to it, but the "value" key is still
			// present.
			JSONObject GetUserSettingValue = new JSONObject();

			JSONObject cmd_get_user_setting = new JSONObject();
			cmd_get_user_setting.put("type", "GetUserSetting");
			cmd_get_user_setting.put("value", GetUserSettingValue);

			JSONObject USR = new JSONObject();
			USR.put("cid", Util.getClientID(Freepp.context));
			USR.put("tag", getTag());
			USR.put("cmd", cmd_get_user_setting);

			JSONObject req = new JSONObject();
			req.put("type", "USR");
			req.put("value", USR);

			request.put("req", req);

			return request;

		} catch (Exception e) {
			// Any exception while building yields null after the stack trace is printed.
			e.printStackTrace();
			return null;
		}

	}

	@Override
	public String getType() {
		return GetUserSetting.class.getSimpleName();
	}

	@Override
	public int getApiType() {
		return HttpUiMessage.TYPE_GET_USER_SETTING;
	}

}
