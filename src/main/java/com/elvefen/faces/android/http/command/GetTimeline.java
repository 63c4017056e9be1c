/*
 * Requests a page of timeline entries for a profile pid as an MNT request. The request gives a
 * start time, an optional onlyAfter bound and a count limit. doCommand refuses to go on when time
 * is null or empty and returns COMMAND_ERROR_TIME_EMPTY. Otherwise it defers to the base class
 * doCommand with the JSON that buildCommand produces.
 */
package com.elvefen.faces.android.http.command;

import com.elvefen.faces.android.http.HttpUiMessage;
import com.elvefen.faces.android.system.Freepp;
import com.elvefen.faces.android.utility.Print;
import com.elvefen.faces.android.utility.Util;

import org.json.JSONObject;

public class GetTimeline extends Command {

    private String time, onlyAfter, pid;
    private int limit;

    public GetTimeline(String pid, String time, String onlyAfter, int limit) {
        super();

        this.pid = pid;
        this.time = time;
        this.onlyAfter = onlyAfter;
        this.limit = limit;
    }

    @Override
    public JSONObject buildCommand() {
        try {
            JSONObject global = new JSONObject();

            global.put("uid", Freepp.getConfig().getString("key.user.id", ""));
            global.put("tok", Freepp.getConfig().getString("key.token", ""));

            JSONObject value = new JSONObject();
            value.put("time", time);
            // onlyAfter is optional: both null and an empty string omit the key, so only time and
            // limit are sent.
            if (onlyAfter != null && !onlyAfter.equals("")) {
                value.put("onlyAfter", onlyAfter);
            }
            value.put("limit", limit);

            JSONObject inner = new JSONObject();
            inner.put("type", "GetTimeline");
            inner.put("value", value);

            JSONObject body = new JSONObject();
            body.put("cid", Util.getClientID(Freepp.context));
            body.put("tag", getTag());
            // The pid goes in the body beside cid and tag, not in the command value.
            body.put("pid", pid);
            body.put("cmd", inner);

            JSONObject req = new JSONObject();
            // The outer request type is MNT here, where the sticker and ticket commands use USR.
            req.put("type", "MNT");
            req.put("value", body);

            global.put("req", req);

            return global;
        } catch (Exception e) {
            e.printStackTrace();
        }

        return null;
    }

    @Override
    public String getType() {
        return GetTimeline.class.getSimpleName();
    }

    @Override
    protected int doCommand() {
        // Checked before anything is built, so an empty time never reaches buildCommand; the
        // caller gets the error code back.
        if (time == null || time.equals("")) {
            Print.w(TAG, "time is empty, so GetTimeline do nothing.");
            return Command.COMMAND_ERROR_TIME_EMPTY;
        }

        return super.doCommand();
    }

    @Override
    public int getApiType() {
        return HttpUiMessage.TYPE_GET_TIMELINE;
    }

}
