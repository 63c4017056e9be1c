/*
 * Carries a device-binding removal notice. The static build keeps the whole incoming JSON as text
 * and pulls out its did and reason strings. The getters expose these values, with the fixed type
 * "USR" and event type "DeviceBindingRemoved".
 */
package com.elvefen.faces.android.push.message;

import com.elvefen.faces.android.http.HttpUtil;

import org.json.JSONObject;

public class RemoveDeviceBinding extends PushMessage {

    public static final String DEVICE_RESET = "DeviceReset";
    public static final String SELF_DESTROY = "SelfDestroy";
    public static final String USER_REMOVE = "UserRemove";
    public static final String UNKNOWN = "Unknown";

    private String mDid;

    private String mReason;

    public String getDid() {
        return mDid;
    }

    public void setDid(String did) {
        mDid = did;
    }

    public String getReason() {
        return mReason;
    }

    public void setReason(String reason) {
        mReason = reason;
    }

    /**
     * Raw text of the message this object was built from; getJson returns it as stored.
     */
    private String mJson;

    public void setJson(String json) {
        this.mJson = json;
    }

    @Override
    public String getJson() {
        return mJson;
    }


    @Override
    public String getType() {
        return "USR";
    }

    @Override
    public String getEventType() {
        return "DeviceBindingRemoved";
    }

    /**
     * Static, so it is called on the class. It reads top-level "did" and "reason" through
     * HttpUtil.getString and stores the full message text before reading them.
     */
    public static RemoveDeviceBinding build(JSONObject jsonObject) {
        RemoveDeviceBinding removeDeviceBINding = new RemoveDeviceBinding();
        removeDeviceBINding.setJson(jsonObject.toString());
        String did = HttpUtil.getString(jsonObject, "did");
        String reason = HttpUtil.getString(jsonObject, "reason");
        removeDeviceBINding.setDid(did);
        removeDeviceBINding.setReason(reason);
        return removeDeviceBINding;
    }
}
