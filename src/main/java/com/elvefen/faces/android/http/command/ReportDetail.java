/*
 * Builds a report against another profile and sends it as a "Report" command in a "PFL" envelope.
 * The request carries a reason, free-text info and optional message ids. The reported target is a
 * "peer" object whose type is the report type and whose value holds the reported pid. For
 * "Message" reports the value also holds the first message id; for "Moment" reports it holds the
 * moment id.
 */
package com.elvefen.faces.android.http.command;

import android.text.TextUtils;

import com.elvefen.faces.android.http.HttpUiMessage;
import com.elvefen.faces.android.system.Freepp;
import com.elvefen.faces.android.utility.Util;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class ReportDetail extends Command {

    private String pid;
    /**
     * Report type. It also selects the extra peer field; only "Message" and "Moment" add one, and
     * other values send just the pid.
     */
    private String type;
    private String reportedPid;
    private List<String> msgIdList;
    private String reason;
    private String info;
    private String momentId;

    public ReportDetail(String pid, String reportType, String reportedPid, String reason,
                        String info, List<String> msgIdList, String momentId) {

        this.pid = pid;
        this.type = reportType;
        this.reportedPid = reportedPid;
        this.reason = reason;
        this.info = info;
        // The ids are copied into a new list. Later changes to the caller's list do not affect the
        // request, and a null argument becomes an empty list.
        this.msgIdList = new ArrayList<String>();
        if (msgIdList != null) {
            this.msgIdList.addAll(msgIdList);
        }

        this.momentId = momentId;

    }

    @Override
    public JSONObject buildCommand() {

        try {
            JSONObject req = new JSONObject();
            req.put("uid", Freepp.getConfig().getString("key.user.id", ""));
            req.put("tok", Freepp.getConfig().getString("key.token", ""));

            JSONObject objContent = new JSONObject();
            objContent.put("reason", reason);
            objContent.put("info", info);

            // Every id goes into "msgIds" in list order; an empty list sends [].
            JSONArray msgIds = new JSONArray();
            for (String msgId : msgIdList) {
                msgIds.put(msgId);
            }
            objContent.put("msgIds", msgIds);

            JSONObject peerContent = new JSONObject();
            peerContent.put("pid", reportedPid);

            // type must not be null: a null type throws here and buildCommand returns null. Only
            // the first id becomes "mid"; with ids ["m1","m2"], a "Message" report gets mid "m1".
            if (type.equals("Message") && msgIdList != null && msgIdList.size() > 0) {
                peerContent.put("mid", msgIdList.get(0));
            }

            if (type.equals("Moment")) {
                // A null or empty momentId is left out, so the peer value then carries only the
                // pid.
                if (!TextUtils.isEmpty(momentId)) {
                    peerContent.put("mtid", momentId);
                }
            }

            JSONObject peer = new JSONObject();
            peer.put("value", peerContent);
            peer.put("type", type);
            objContent.put("peer", peer);

            JSONObject objCommand = new JSONObject();
            objCommand.put("type", "Report");
            objCommand.put("value", objContent);

            JSONObject objCommandPack = new JSONObject();
            objCommandPack.put("cid", Util.getClientID(Freepp.context));
            objCommandPack.put("tag", getTag());
            objCommandPack.put("pid", pid);
            objCommandPack.put("cmd", objCommand);

            JSONObject objReqPack = new JSONObject();
            objReqPack.put("type", "PFL");
            objReqPack.put("value", objCommandPack);

            req.put("req", objReqPack);

            return req;

        } catch (Exception e) {
            e.printStackTrace();

            return null;
        }
    }

    @Override
    public String getType() {

        return ReportDetail.class.getSimpleName();
    }

    @Override
    public int getApiType() {
        return HttpUiMessage.TYPE_REPORT_DETAIL;
    }
}
