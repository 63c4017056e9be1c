/*
 * Builds a device-binding notice from JSON. The raw text is kept for getJson. The "device"
 * object's did and alias, plus its nested "id" object's group, model and id, are copied onto one
 * device instance. That device exists from construction, so build fills it through getDevice
 * instead of making a new one.
 */
package com.elvefen.faces.android.push.message;

import com.elvefen.faces.android.entity.nim.BaseDevice;
import com.elvefen.faces.android.entity.nim.ZmerDevice;
import com.elvefen.faces.android.http.HttpUtil;

import org.json.JSONObject;

public class AddDeviceBinding extends PushMessage {
	/**
	 * Holds the whole incoming object as text, set by build from json.toString() before any field
	 * is read.
	 */
	private String mJson;
	private BaseDevice mDevice = new ZmerDevice();

	public AddDeviceBinding() {
	}

	public BaseDevice getDevice() {
		return mDevice;
	}

	public void setDevice(BaseDevice device) {
		mDevice = device;
	}

	public void setJson(String json) {
		mJson = json;
	}

	@Override
	public String getJson() {
		return mJson;
	}

	public static AddDeviceBinding build(JSONObject json) {
		AddDeviceBinding msg = new AddDeviceBinding();
		msg.setJson(json.toString());
		JSONObject deviceJsonObject = HttpUtil.getJsonObject(json, "device");
		String did = HttpUtil.getString(deviceJsonObject, "did");
		String alias = HttpUtil.getString(deviceJsonObject, "alias");
		msg.getDevice().setDid(did);
		msg.getDevice().setAlias(alias);
		JSONObject idJsonObject = HttpUtil.getJsonObject(deviceJsonObject, "id");
		String group = HttpUtil.getString(idJsonObject, "group");
		String model = HttpUtil.getString(idJsonObject, "model");
		String id = HttpUtil.getString(idJsonObject, "id");
		msg.getDevice().setGroup(group);
		msg.getDevice().setModel(model);
		msg.getDevice().setId(id);
	
		return msg;
	}

	@Override
	public String getEventType() {
		return "AddDeviceBinding";
	}

	@Override
	public String getType() {
		return "USR";
	}
}
