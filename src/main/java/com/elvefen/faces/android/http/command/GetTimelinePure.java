/*
 * Builds the same GetTimeline command as GetTimeline: pid, time, optional onlyAfter and limit,
 * sent in an MNT request. It reports a separate api type, TYPE_GET_TIMELINE_PURE, so its replies
 * carry a different api type from the ordinary timeline command. doCommand rejects a null or empty
 * time with COMMAND_ERROR_TIME_EMPTY before building; otherwise it defers to the base class.
 */
package com.elvefen.faces.android.http.command;

import com.elvefen.faces.android.http.HttpUiMessage;
import com.elvefen.faces.android.system.Freepp;
import com.elvefen.faces.android.utility.Print;
import com.elvefen.faces.android.utility.Util;

import org.json.JSONObject;

public class GetTimelinePure extends Command {

    private String time, onlyAfter, pid;
    private int limit;

    public GetTimelinePure(String pid, String time, String onlyAfter, int limit) {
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
            // A null or empty onlyAfter leaves the key out; for example onlyAfter "" with limit 20
            // sends only time and a limit of 20.
            if (onlyAfter != null && !onlyAfter.equals("")) {
                value.put("onlyAfter", onlyAfter);
            }
            value.put("limit", limit);

            JSONObject inner = new JSONObject();
            // The command type on the wire is GetTimeline, the same as the GetTimeline class
            // sends; only getApiType tells the two apart.
            inner.put("type", "GetTimeline");
            inner.put("value", value);

            JSONObject body = new JSONObject();
            body.put("cid", Util.getClientID(Freepp.context));
            body.put("tag", getTag());
            // The pid goes in the body beside cid and tag, not in the command value.
            body.put("pid", pid);
            body.put("cmd", inner);

            JSONObject req = new JSONObject();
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
        return GetTimelinePure.class.getSimpleName();
    }

    @Override
    protected int doCommand() {
        // Rejected before any JSON is built; the log text uses the same wording as GetTimeline.
        if (time == null || time.equals("")) {
            Print.w(TAG, "time is empty, so GetTimeline do nothing.");
            return Command.COMMAND_ERROR_TIME_EMPTY;
        }

        return super.doCommand();
    }

    @Override
    public int getApiType() {
        return HttpUiMessage.TYPE_GET_TIMELINE_PURE;
    }
}
