/*
 * Static helpers for device properties: one turns a JSON property's "value" field into text by its
 * declared type name, one picks a string resource for a property command error code, and a
 * constant holds the SSID prefix that WifiUtil drops from its filtered scan list.
 */
package com.elvefen.faces.android.utility.nim;

import com.elvefen.faces.android.R;
import com.elvefen.faces.android.http.HttpUtil;
import com.elvefen.faces.android.manager.nim.DeviceManager;

import org.json.JSONObject;

public class NIMDeviceUtil {

    /**
     * SSID prefix that is filtered out of wifi scan results
     */
    public static final String PREFIX_ZMER = "ZMER";

    /**
     * Get value by type
     */
    public static String getValueByType(JSONObject jsonObject, String type) {
        // Type names match exactly and case-sensitively; "None" yields the text "null", not a null
        // reference.
        switch (type) {
            case "None":
                return "null";
            case "Boolean":
                return String.valueOf(HttpUtil.getBoolean(jsonObject, "value"));
            case "Integer":
                return String.valueOf(HttpUtil.getInt(jsonObject, "value"));
            case "String":
                return HttpUtil.getString(jsonObject, "value");
        }
        // Any unmatched type name, e.g. "Double", ends here with an empty string.
        return "";
    }



    /**
     * Get error msg id
     *
     * @param errorCode error code
     */
    public static int getErrorMsgIdByPropCommandError(int errorCode) {
        // EXECUTE_FAILED and every unlisted code share one message, so only NO_RESPONSE gets a
        // distinct resource.
        switch (errorCode) {
            case DeviceManager.PropCommandError.NO_RESPONSE:
                return R.string.STRID_087_011;
            case DeviceManager.PropCommandError.EXECUTE_FAILED:
                return R.string.STRID_087_012;
            default:
                return R.string.STRID_087_012;
        }
    }
}
