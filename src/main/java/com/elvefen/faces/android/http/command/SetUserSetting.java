/*
 * Sends a whole map of user settings as a SetUserSetting command inside a USR envelope, with the
 * stored uid and token at the top level. The map becomes the setting object as it stands, so its
 * keys and values go out unchanged, and unlike the profile commands no pid is attached.
 */
package com.elvefen.faces.android.http.command;

import com.elvefen.faces.android.http.HttpUiMessage;
import com.elvefen.faces.android.system.Freepp;
import com.elvefen.faces.android.utility.Print;
import com.elvefen.faces.android.utility.Util;

import java.util.Map;

import org.json.JSONObject;

public class SetUserSetting extends Command {

    /**
     * Only the reference is kept, so changes made to the map before buildCommand runs are included
     * in what is sent.
     */
    private Map setting;

    private static final String TAG = SetUserSetting.class.getSimpleName();

    public SetUserSetting(Map setting) {
        this.setting = setting;

    }

    @Override
    public JSONObject buildCommand() {

        try {
            JSONObject request = new JSONObject();
            request.put("uid",
                    Freepp.getConfig().getString("key.user.id", ""));
            request.put("tok",
                    Freepp.getConfig().getString("key.token", ""));

            // A null map throws here inside the try, so buildCommand returns null.
            Print.d(TAG, "setting size is : " + setting.size() );

            JSONObject value = new JSONObject();
            value.put("setting", (new JSONObject(setting)));

            JSONObject cmd = new JSONObject();
            cmd.put("type", "SetUserSetting");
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
        return SetUserSetting.class.getSimpleName();
    }

    @Override
    public int getApiType() {
        return HttpUiMessage.TYPE_SET_USER_SETTING;
    }



}
