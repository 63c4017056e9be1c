/*
 * Builds the JSON request that asks the server to delete one profile, identified by the pid given
 * to the constructor. buildCommand nests the pid inside a "DeleteProfile" command, wraps that with
 * the client id and this command's tag in a "USR" envelope, and puts it under "req" next to the
 * stored user id and token. getApiType links the reply to TYPE_DELETE_PROFILE.
 */
package com.elvefen.faces.android.http.command;

import com.elvefen.faces.android.http.HttpUiMessage;
import com.elvefen.faces.android.system.Freepp;
import com.elvefen.faces.android.utility.Util;

import org.json.JSONObject;

public class DeleteProfile extends Command {
    private String pid;

    public DeleteProfile(String pid) {
        this.pid = pid;
    }

    @Override
    public JSONObject buildCommand() {
        // Any failure while building is printed and turns into a null result rather than a thrown
        // exception.
        try {
            JSONObject jo = new JSONObject();

            jo.put("uid", Freepp.getConfig().getString("key.user.id", ""));
            jo.put("tok", Freepp.getConfig().getString("key.token", ""));

            JSONObject cmd = new JSONObject();
            JSONObject value = new JSONObject();
            value.put("pid", pid);
            cmd.put("type", DeleteProfile.class.getSimpleName());
            cmd.put("value", value);

            JSONObject value_2 = new JSONObject();
            value_2.put("cid", Util.getClientID(Freepp.context));
            value_2.put("tag", getTag());
            value_2.put("cmd", cmd);

            JSONObject usr = new JSONObject();
            usr.put("type", "USR");
            usr.put("value", value_2);

            jo.put("req", usr);

            return jo;

        } catch (Exception e) {
            e.printStackTrace();

            return null;
        }
    }

    @Override
    public String getType() {
        return DeleteProfile.class.getSimpleName();
    }

    @Override
    public int getApiType() {
        return HttpUiMessage.TYPE_DELETE_PROFILE;
    }

}
