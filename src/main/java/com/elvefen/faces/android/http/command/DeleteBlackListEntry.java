/*
 * Builds a "DeleteBlackListEntry" PFL request asking that operatePid be removed from the blacklist
 * of profile pid. Sending is left to the inherited Command logic. DeleteFriendAndDeleteBlockEntry
 * runs it as its second step.
 */
package com.elvefen.faces.android.http.command;

import com.elvefen.faces.android.http.HttpUiMessage;
import com.elvefen.faces.android.system.Freepp;
import com.elvefen.faces.android.utility.Util;

import org.json.JSONObject;

public class DeleteBlackListEntry extends Command {

    /**
     * pid is the acting profile and goes at packet level. operatePid is the entry to remove and
     * goes inside the command value.
     */
    private String pid;
    private String operatePid;

    public DeleteBlackListEntry(String pid, String operatePid) {
        this.pid = pid;
        this.operatePid = operatePid;
    }

    @Override
    public JSONObject buildCommand() {
        try {
            JSONObject reqDataObj = new JSONObject();
            // A missing user id or token is sent as an empty string.
            reqDataObj
                    .put("uid",
                            Freepp.getConfig().getString("key.user.id", ""));
            reqDataObj
                    .put("tok",
                            Freepp.getConfig().getString("key.token", ""));

            JSONObject value = new JSONObject();
            value.put("pid", operatePid);

            JSONObject cmd = new JSONObject();
            cmd.put("type", "DeleteBlackListEntry");
            cmd.put("value", value);

            JSONObject validPacket = new JSONObject();
            validPacket.put("cid", Util.getClientID(Freepp.context));
            validPacket.put("tag", getTag());
            validPacket.put("pid", pid);
            validPacket.put("cmd", cmd);

            JSONObject req = new JSONObject();
            req.put("type", "PFL");
            req.put("value", validPacket);

            reqDataObj.put("req", req);

            return reqDataObj;

        } catch (Exception e) {
            // A build failure prints the trace and returns null.
            e.printStackTrace();
        }
        return null;
    }

    @Override
    public String getType() {
        return DeleteBlackListEntry.class.getSimpleName();
    }

    @Override
    public int getApiType() {
        return HttpUiMessage.TYPE_DELETE_BLACK_LIST_ENTRY;
    }

}
