/*
 * Builds the request by which the profile pid removes the member operatePid from the group gid.
 * Unlike the user-level commands, its envelope has the type "PFL", and it carries the acting pid
 * beside the client id and tag.
 */
package com.elvefen.faces.android.http.command;

import com.elvefen.faces.android.http.HttpUiMessage;
import com.elvefen.faces.android.system.Freepp;
import com.elvefen.faces.android.utility.Util;

import org.json.JSONObject;

public class Dismiss extends Command {

    private String pid;
    private String gid;
    private String operatePid;

    public Dismiss(String pid, String gid, String operatePid){
        this.pid = pid;
        this.gid = gid;
        this.operatePid = operatePid;
    }

    @Override
    public JSONObject buildCommand() {
        try {
            JSONObject jo = new JSONObject();

            jo.put("uid", Freepp.getConfig().getString("key.user.id", ""));
            jo.put("tok", Freepp.getConfig().getString("key.token", ""));

            JSONObject value = new JSONObject();
            // The server field is named memberPid; the constructor's operatePid lands here, while
            // pid goes one level up in the envelope.
            value.put("gid", gid);
            value.put("memberPid", operatePid);

            JSONObject cmd = new JSONObject();
            cmd.put("type", Dismiss.class.getSimpleName());
            cmd.put("value", value);

            JSONObject value1 = new JSONObject();
            value1.put("cid", Util.getClientID(Freepp.context));
            value1.put("tag", getTag());
            value1.put("pid", pid);
            value1.put("cmd", cmd);

            JSONObject gmv = new JSONObject();
            gmv.put("type", "PFL");
            gmv.put("value", value1);

            jo.put("req", gmv);

            return jo;

        } catch (Exception e) {
            // On any exception the stack trace is printed and null is returned instead of a
            // request.
            e.printStackTrace();

            return null;
        }
    }

    @Override
    public String getType() {
        return Dismiss.class.getSimpleName();
    }

    @Override
    public int getApiType() {
        return HttpUiMessage.TYPE_DISMISS;
    }

}
