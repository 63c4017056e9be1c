/*
 * Reports the device's call type setting to the server. buildCommand places calltype inside an
 * info object, labels it as a "DeviceSetting" value of a "Feedback" command, and wraps that in the
 * usual "USR" envelope with client id and tag, beside the user id and token.
 */
package com.elvefen.faces.android.http.command;

import com.elvefen.faces.android.http.HttpUiMessage;
import com.elvefen.faces.android.system.Freepp;
import com.elvefen.faces.android.utility.Util;

import org.json.JSONObject;

public class FeedbackAudioMode extends Command {

    /**
     * Sent as a bare integer; the constructor does not check its range.
     */
    private int callType;

    public FeedbackAudioMode(int callType) {
        this.callType = callType;
    }

    @Override
    public JSONObject buildCommand() {
        try {
            JSONObject jo = new JSONObject();

            jo.put("uid", Freepp.getConfig().getString("key.user.id", ""));
            jo.put("tok", Freepp.getConfig().getString("key.token", ""));

            JSONObject info = new JSONObject();
            info.put("calltype", callType);

            JSONObject value = new JSONObject();
            value.put("type", "DeviceSetting");
            value.put("info", info);

            JSONObject cmd = new JSONObject();
            // The command type is the fixed string "Feedback", not the class name that getType
            // returns, so the two differ for this command.
            cmd.put("type", "Feedback");
            cmd.put("value", value);

            JSONObject _value = new JSONObject();
            _value.put("cid", Util.getClientID(Freepp.context));
            _value.put("tag", getTag());
            _value.put("cmd", cmd);

            JSONObject req = new JSONObject();
            req.put("type", "USR");
            req.put("value", _value);

            jo.put("req", req);

            return jo;
        } catch (Exception e) {
            e.printStackTrace();

            return null;
        }
    }

    @Override
    public String getType() {
        return FeedbackAudioMode.class.getSimpleName();
    }

    @Override
    public int getApiType() {
        return HttpUiMessage.TYPE_FEEDBACK_AUDIO_MODE;
    }

}
