/*
 * Builds an MNT request for detailed timeline index entries of one pid, filtered by a timeline
 * type and bounded by time and limit. The JSON is assembled from the inside out. First the value,
 * then the GetTimelineIndexDetail command, then a body with client id, tag and pid. Last comes
 * req, with uid and tok from the config store. getPriority is overridden to return 1, and sending
 * is left to the base doCommand.
 */
package com.elvefen.faces.android.http.command;

import com.elvefen.faces.android.http.HttpUiMessage;
import com.elvefen.faces.android.system.Freepp;
import com.elvefen.faces.android.utility.Util;

import org.json.JSONObject;

public class GetTimelineIndexDetail extends Command {

    private String time, pid, timelineType;
    private int limit;

    public GetTimelineIndexDetail(String pid, String timelineType, String time, int limit) {
        this.pid = pid;
        this.time = time;
        this.limit = limit;
        this.timelineType = timelineType;
    }

    @Override
    public JSONObject buildCommand() {

        try {
            JSONObject value = new JSONObject();
            value.put("time", time);
            value.put("limit", limit);
            // A null timelineType drops the key, since JSONObject.put with null removes the
            // mapping.
            value.put("timelineType", timelineType);

            JSONObject inner = new JSONObject();
            inner.put("type", "GetTimelineIndexDetail");
            inner.put("value", value);

            JSONObject body = new JSONObject();
            body.put("cid", Util.getClientID(Freepp.context));
            body.put("tag", getTag());
            // The pid is placed in the body beside cid and tag, as in the other timeline commands.
            body.put("pid", pid);
            body.put("cmd", inner);

            JSONObject req = new JSONObject();
            req.put("type", "MNT");
            req.put("value", body);

            JSONObject requestbody = new JSONObject();
            // Missing config values are sent as empty strings.
            requestbody.put("uid", Freepp.getConfig().getString("key.user.id", ""));
            requestbody.put("tok", Freepp.getConfig().getString("key.token", ""));
            requestbody.put("req", req);

            return requestbody;
        } catch (Exception e) {
            e.printStackTrace();
        }

        return null;
    }

    @Override
    public String getType() {
        return GetTimelineIndex.class.getSimpleName();
    }

    @Override
    protected int doCommand() {
        // Defers to the base class with no check on time or timelineType.
        return super.doCommand();
    }

    @Override
    public int getApiType() {
        return HttpUiMessage.TYPE_GET_TIMELINE_INDEX_DETAIL;
    }

    @Override
    public int getPriority() {
        // Fixed at 1 for every instance, whatever arguments were given.
        return 1;
    }

}
