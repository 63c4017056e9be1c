/*
 * Builds the request that rejects a user invitation, identified by a target pid and a key. The
 * stored user id and token go at the top level. A "USR" request carries the client id, the tag and
 * a "UserInvitationReject" command with pid and key. Building errors are printed, and the method
 * returns null.
 */
package com.elvefen.faces.android.http.command;

import com.elvefen.faces.android.http.HttpUiMessage;
import com.elvefen.faces.android.system.Freepp;
import com.elvefen.faces.android.utility.Util;

import org.json.JSONObject;

public class RejectUserInvitation extends Command {

    private String pid;
    private String key;

    public RejectUserInvitation(String gotoPid, String hash) {
        pid = gotoPid;
        key = hash;
    }

    @Override
    public JSONObject buildCommand() {
        try {
            // construct
            JSONObject result = new JSONObject();
            result.put("uid", Freepp.getConfig().getString("key.user.id", ""));
            result.put("tok", Freepp.getConfig().getString("key.token", ""));

            // Both identifying values go only in the command value; unlike profile-level requests,
            // this request has no pid at the request level.
            JSONObject jcmdValue = new JSONObject();
            jcmdValue.put("pid", pid);
            jcmdValue.put("key", key);

            JSONObject jcmd = new JSONObject();
            jcmd.put("type", "UserInvitationReject");
            jcmd.put("value", jcmdValue);

            JSONObject jreqValue = new JSONObject();
            jreqValue.put("cid", Util.getClientID(Freepp.context));
            jreqValue.put("tag", getTag());
            jreqValue.put("cmd", jcmd);

            JSONObject jreq = new JSONObject();
            jreq.put("type", "USR");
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
        return RejectUserInvitation.class.getSimpleName();
    }

    @Override
    public int getApiType() {
        return HttpUiMessage.TYPE_REJECT_USER_INVITATION;
    }
}
