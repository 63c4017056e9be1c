/*
 * Sends a password reset request for an email identity to a separate system path. The body has no
 * uid, tok or req envelope: cid, tag and the command sit at the top level, and needTokenCheck
 * returns false for this command.
 */
package com.elvefen.faces.android.http.command;

import com.elvefen.faces.android.http.HttpUiMessage;
import com.elvefen.faces.android.system.Freepp;
import com.elvefen.faces.android.utility.Util;

import org.json.JSONObject;

public class ForgetPassword extends Command {
    private String identity;

    public ForgetPassword(String identity) {
        this.identity = identity;

        // Overrides apiHost so that this request goes to the "/rest/sys" path.
        apiHost = "/rest/sys";
    }

    @Override
    public JSONObject buildCommand() {
        try {
            JSONObject jo = new JSONObject();
            JSONObject id = new JSONObject();
            // The identity type is fixed to email, so any identity string passed in is labelled as
            // an email.
            id.put("type", "email");
            id.put("id", identity);

            JSONObject _id = new JSONObject();
            _id.put("id", id);

            JSONObject cmd = new JSONObject();
            cmd.put("type", ForgetPassword.class.getSimpleName());
            cmd.put("value", _id);

            jo.put("cid", Util.getClientID(Freepp.context));
            jo.put("tag", getTag());
            jo.put("cmd", cmd);

            return jo;
        } catch (Exception e) {
            e.printStackTrace();

            return null;
        }
    }

    @Override
    public String getType() {
        return ForgetPassword.class.getSimpleName();
    }

    @Override
    public int getApiType() {
        return HttpUiMessage.TYPE_FORGET_PWD;
    }

    @Override
    protected boolean needTokenCheck() {
        return false;
    }

}
