/*
 * Builds a device-setting notice from JSON. The raw text is kept for getJson and the top-level did
 * is stored. toggle1 and toggle2 from the nested "setting" object go into a DeviceConfig that is
 * created with the message.
 */
package com.elvefen.faces.android.push.message;

import com.elvefen.faces.android.entity.nim.DeviceConfig;
import com.elvefen.faces.android.http.HttpUtil;

import org.json.JSONObject;

public class DeviceSettingNotify extends PushMessage {
	private String mJson;
	private String mDid;
	/**
	 * Created at construction so build can fill it through getDeviceConfig; setDeviceConfig
	 * replaces it as a whole.
	 */
	private DeviceConfig mDeviceConfig = new DeviceConfig();

	public String getDid() {
		return mDid;
	}

	public void setDid(String did) {
		mDid = did;
	}

	public DeviceConfig getDeviceConfig() {
		return mDeviceConfig;
	}

	public void setDeviceConfig(DeviceConfig mDeviceConfig) {
		this.mDeviceConfig = mDeviceConfig;
	}

	public DeviceSettingNotify() {
	}

	public void setJson(String json) {
		mJson = json;
	}

	@Override
	public String getJson() {
		return mJson;
	}

	public static DeviceSettingNotify build(JSONObject json) {
		DeviceSettingNotify msg = new DeviceSettingNotify();
		// The text is captured before any field is read, so getJson returns the incoming object as
		// a string.
		msg.setJson(json.toString());
		String did = HttpUtil.getString(json, "did");
		msg.setDid(did);
		JSONObject settingJsonObject = HttpUtil.getJsonObject(json, "setting");
		String toggle1 = HttpUtil.getString(settingJsonObject, "toggle1");
		String toggle2 = HttpUtil.getString(settingJsonObject, "toggle2");
		msg.getDeviceConfig().setToggle1(toggle1);
		msg.getDeviceConfig().setToggle2(toggle2);
		return msg;
	}

	@Override
	public String getEventType() {
		return "DeviceSettingNotify";
	}

	@Override
	public String getType() {
		return "USR";
	}
}
