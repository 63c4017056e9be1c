/*
 * Requests one page of timeline entries for profile pid. buildCommand sends time and limit in a
 * "GetTimeline" command inside an envelope of type "MNT", with pid placed beside the client id and
 * tag. The reply is matched through TYPE_GET_TIMELINE_FETCH.
 */
package com.elvefen.faces.android.http.command;

import com.elvefen.faces.android.http.HttpUiMessage;
import com.elvefen.faces.android.system.Freepp;
import com.elvefen.faces.android.utility.Util;

import org.json.JSONObject;

public class FetchTimeline extends Command {
    private String pid;
    private int limit;
    /**
     * Kept as a string and sent unchanged; a null value leaves the key out, because JSONObject.put
     * with null removes the key.
     */
    private String time;

    public FetchTimeline(String pid, int limit, String time) {
        this.pid = pid;
        this.limit = limit;
        this.time = time;
    }

    @Override
    public JSONObject buildCommand() {
        try {
            JSONObject jo = new JSONObject();

            jo.put("uid", Freepp.getConfig().getString("key.user.id", ""));
            jo.put("tok", Freepp.getConfig().getString("key.token", ""));

            JSONObject value = new JSONObject();
            value.put("time", time);
            value.put("limit", limit);

            JSONObject cmd = new JSONObject();
            // The server command name is "GetTimeline", which is not the class name returned by
            // getType.
            cmd.put("type", "GetTimeline");
            cmd.put("value", value);

            JSONObject value1 = new JSONObject();
            value1.put("cid", Util.getClientID(Freepp.context));
            value1.put("tag", getTag());
            value1.put("pid", pid);
            value1.put("cmd", cmd);

            JSONObject mnt = new JSONObject();
            mnt.put("type", "MNT");
            mnt.put("value", value1);

            jo.put("req", mnt);

            return jo;

        } catch (Exception e) {
            e.printStackTrace();

            return null;
        }
    }

    @Override
    public String getType() {
        return FetchTimeline.class.getSimpleName();
    }

    @Override
    public int getApiType() {
        return HttpUiMessage.TYPE_GET_TIMELINE_FETCH;
    }

}
