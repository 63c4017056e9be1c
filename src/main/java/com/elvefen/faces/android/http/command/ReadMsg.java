/*
 * Builds the request that marks message `mid` as read for profile `pid`. The request carries the
 * stored user id and token at the top level. Inside a "MSG" request it sends the client id, the
 * command's tag, the pid and a "ReadMsg" command that holds the mid.
 */
package com.elvefen.faces.android.http.command;

import com.elvefen.faces.android.http.HttpUiMessage;
import com.elvefen.faces.android.system.Freepp;
import com.elvefen.faces.android.utility.Util;

import org.json.JSONObject;

public class ReadMsg extends Command {

    private String pid, mid;

    public ReadMsg(String pid, String mid) {
        this.pid = pid;
        this.mid = mid;
    }

    @Override
    public JSONObject buildCommand() {
        // construct
        try {
            // Missing config values are sent as empty strings, not left out.
            JSONObject result = new JSONObject();
            result.put(
                    "uid",
                    Freepp.getConfig().getString("key.user.id", ""));
            result.put(
                    "tok",
                    Freepp.getConfig()
                            .getString("key.token", ""));

            JSONObject jcmdValue = new JSONObject();
            jcmdValue.put("mid", mid);

            JSONObject jcmd = new JSONObject();
            jcmd.put("type", "ReadMsg");
            jcmd.put("value", jcmdValue);

            JSONObject jreqValue = new JSONObject();
            jreqValue.put("cid", Util.getClientID(Freepp.context));
            jreqValue.put("tag", getTag());
            jreqValue.put("pid", pid);
            jreqValue.put("cmd", jcmd);

            JSONObject jreq = new JSONObject();
            jreq.put("type", "MSG");
            jreq.put("value", jreqValue);

            result.put("req", jreq);

            // Any exception while building is printed, and the method returns null instead of a
            // request.
            return result;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    @Override
    public String getType() {
        return ReadMsg.class.getSimpleName();
    }


    @Override
    public int getApiType() {
        return HttpUiMessage.TYPE_READ_MSG;
    }
}
