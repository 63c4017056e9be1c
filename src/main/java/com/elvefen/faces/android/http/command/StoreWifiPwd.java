/*
 * Stores a Wi-Fi password for a given MAC address and SSID by sending a StoreAPWifiPwd command
 * inside a USR envelope, with the stored uid and token at the top level.
 */
package com.elvefen.faces.android.http.command;

import com.elvefen.faces.android.http.HttpUiMessage;
import com.elvefen.faces.android.system.Freepp;
import com.elvefen.faces.android.utility.Util;

import org.json.JSONObject;

public class StoreWifiPwd extends Command {

	private String mMac;
	private String mPwd;
	private String mSsid;

	public StoreWifiPwd(String mac , String pwd , String ssid) {
		this.mMac = mac;
		this.mPwd = pwd;
		this.mSsid = ssid;
	}

	@Override
	public JSONObject buildCommand() {
		try {
			JSONObject request = new JSONObject();
			request.put("uid", Freepp.getConfig().getString("key.user.id", ""));
			request.put("tok",
					Freepp.getConfig().getString("key.token", ""));

			JSONObject value = new JSONObject();
			// The values are sent exactly as passed. A null one leaves its key out, because
			// JSONObject.put with a null value removes the key.
			value.put("mac", mMac);
			value.put("pwd", mPwd);
			value.put("ssid", mSsid);

			JSONObject cmd = new JSONObject();
			// The command type on the wire differs from the class name that getType reports.
			cmd.put("type", "StoreAPWifiPwd");
			cmd.put("value", value);

			JSONObject usr = new JSONObject();
			usr.put("cid", Util.getClientID(Freepp.context));
			usr.put("tag", getTag());
			usr.put("cmd", cmd);

			JSONObject req = new JSONObject();
			req.put("type", "USR");
			req.put("value", usr);

			request.put("req", req);
			return request;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}

	@Override
	public String getType() {
		return StoreWifiPwd.class.getSimpleName();
	}

	@Override
	public int getApiType() {
		return HttpUiMessage.TYPE_STORE_WIFI_PWD;
	}

}
