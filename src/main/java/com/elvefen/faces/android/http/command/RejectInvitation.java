/*
 * Builds the request that rejects an invitation from `operatePid`, acting as profile `masterPid`.
 * The stored user id and token go at the top level. A "PFL" request carries the client id, the
 * tag, the acting pid and an "InvitationReject" command. That command holds the other pid.
 * Building errors are printed, and the method returns null.
 */
package com.elvefen.faces.android.http.command;

import com.elvefen.faces.android.http.HttpUiMessage;
import com.elvefen.faces.android.system.Freepp;
import com.elvefen.faces.android.utility.Util;

import org.json.JSONObject;

public class RejectInvitation extends Command {
    private String pid;
    private String operatePid;

    public RejectInvitation(String masterPid, String operatePid) {
        // The acting profile becomes the request's pid, and `operatePid` goes inside the command
        // value.
        this.pid = masterPid;
        this.operatePid = operatePid;
    }

    @Override
    public JSONObject buildCommand() {
        try {
            // construct
            JSONObject result = new JSONObject();
            result.put("uid", Freepp.getConfig().getString("key.user.id", ""));
            result.put("tok", Freepp.getConfig().getString("key.token", ""));

            // This inner pid is the other party, not the acting profile.
            JSONObject jcmdValue = new JSONObject();
            jcmdValue.put("pid", operatePid);

            JSONObject jcmd = new JSONObject();
            jcmd.put("type", "InvitationReject");
            jcmd.put("value", jcmdValue);

            JSONObject jreqValue = new JSONObject();
            jreqValue.put("cid", Util.getClientID(Freepp.context));
            jreqValue.put("tag", getTag());
            jreqValue.put("pid", pid);
            jreqValue.put("cmd", jcmd);

            JSONObject jreq = new JSONObject();
            jreq.put("type", "PFL");
            jreq.put("value", jreqValue);

            result.put("req", jreq);
            return result;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    @Override
    public String getType() {
        return RejectInvitation.class.getSimpleName();
    }

    @Override
    public int getApiType() {
        return HttpUiMessage.TYPE_REJECT_INVITATION;
    }

}
