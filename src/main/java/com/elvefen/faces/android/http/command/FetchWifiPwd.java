/*
 * Asks the server for the Wi-Fi password of the access point with the given MAC address. The MAC
 * goes into a "FetchAPWifiPwd" command, which is wrapped in a "USR" envelope with client id and
 * tag and placed under "req" beside the user id and token.
 */
package com.elvefen.faces.android.http.command;

import com.elvefen.faces.android.http.HttpUiMessage;
import com.elvefen.faces.android.system.Freepp;
import com.elvefen.faces.android.utility.Util;

import org.json.JSONObject;

public class FetchWifiPwd extends Command {
    private String mMac;

    public FetchWifiPwd(String mac) {
        mMac = mac;
    }

    @Override
    public JSONObject buildCommand() {
        try {
            JSONObject jo = new JSONObject();
            jo.put("uid", Freepp.getConfig().getString("key.user.id", ""));
            jo.put("tok", Freepp.getConfig().getString("key.token", ""));

            JSONObject value = new JSONObject();
            // The MAC string is sent exactly as passed, with no format check or normalising.
            value.put("mac", mMac);

            JSONObject cmd = new JSONObject();
            // This command name differs from getType, which reports the class name FetchWifiPwd.
            cmd.put("type", "FetchAPWifiPwd");
            cmd.put("value", value);

            JSONObject value1 = new JSONObject();
            value1.put("cid", Util.getClientID(Freepp.context));
            value1.put("tag", getTag());
            value1.put("cmd", cmd);

            JSONObject usr = new JSONObject();
            usr.put("type", "USR");
            usr.put("value", value1);

            jo.put("req", usr);

            return jo;

        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    @Override
    public String getType() {
        return FetchWifiPwd.class.getSimpleName();
    }

    @Override
    public int getApiType() {
        return HttpUiMessage.TYPE_FETCH_WIFI_PWD;
    }

}
