/*
 * Builds an MNT request for the timeline index of one pid, carrying a time and a limit. It reads
 * the user id from Util.getUid() and the token from NIMSettingManager's key.token setting, where
 * the sibling timeline commands use the config store. The outer uid, tok and req keys are added
 * last, after the inner parts are built. Sending goes through the base doCommand with no check on
 * time.
 */
package com.elvefen.faces.android.http.command;

import com.elvefen.faces.android.http.HttpUiMessage;
import com.elvefen.faces.android.manager.nim.NIMSettingManager;
import com.elvefen.faces.android.system.Freepp;
import com.elvefen.faces.android.utility.Util;

import org.json.JSONObject;

public class GetTimelineIndex extends Command {

    private String time, pid;
    private int limit;

    public GetTimelineIndex(String pid, String time, int limit) {
        this.pid = pid;
        this.time = time;
        this.limit = limit;
    }

    @Override
    public JSONObject buildCommand() {
        try {
            JSONObject requestbody = new JSONObject();

            JSONObject value = new JSONObject();
            value.put("time", time);
            // No check is made on time or limit; they are sent as given.
            value.put("limit", limit);

            JSONObject inner = new JSONObject();
            inner.put("type", "GetTimelineIndex");
            inner.put("value", value);

            JSONObject body = new JSONObject();
            body.put("cid", Util.getClientID(Freepp.context));
            body.put("tag", getTag());
            body.put("pid", pid);
            body.put("cmd", inner);

            JSONObject req = new JSONObject();
            req.put("type", "MNT");
            req.put("value", body);

            requestbody.put("uid", Util.getUid());
            // getValue() is called on the setting directly; if quickGetSetting returns null, the
            // NullPointerException is caught below and buildCommand returns null.
            requestbody.put("tok", NIMSettingManager.quickGetSetting("key.token").getValue());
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
        return super.doCommand();
    }

    @Override
    public int getApiType() {
        return HttpUiMessage.TYPE_GET_TIMELINE_INDEX;
    }

}
