/*
 * Shares a moment by building a ShareMoment command inside an MNT envelope addressed to pid, with
 * the stored uid and token at the top level. The value carries the moment id and the public flag,
 * plus a message only when one was given.
 */
package com.elvefen.faces.android.http.command;

import com.elvefen.faces.android.http.HttpUiMessage;
import com.elvefen.faces.android.system.Freepp;
import com.elvefen.faces.android.utility.Util;

import org.json.JSONObject;

public class ShareMoment extends Command {

    private String pid;
    private String mntId;
    private boolean isPublic;
    private String msg;

    public ShareMoment(String pid, String mntId, boolean isPublic, String msg) {
        this.pid = pid;
        this.mntId = mntId;
        this.isPublic = isPublic;
        this.msg = msg;
    }

    @Override
    public JSONObject buildCommand() {
        try {
            JSONObject request = new JSONObject();
            request.put("uid", Freepp.getConfig().getString("key.user.id", ""));
            request.put("tok",
                    Freepp.getConfig().getString("key.token", ""));

            JSONObject value = new JSONObject();
            value.put("mntId", mntId);
            // The flag is always written, so false is sent explicitly rather than left out.
            value.put("public", isPublic);

            // An empty msg leaves the msg key out entirely. msg must not be null: a null msg
            // throws inside the try, and buildCommand then returns null.
            if (!msg.equals("")) {
                value.put("msg", msg);
            }

            JSONObject cmd = new JSONObject();
            cmd.put("type", "ShareMoment");
            cmd.put("value", value);

            JSONObject mnt = new JSONObject();
            mnt.put("cid", Util.getClientID(Freepp.context));
            mnt.put("tag", getTag());
            // pid goes on the MNT level next to cid and tag, not into the moment value.
            mnt.put("pid", pid);
            mnt.put("cmd", cmd);

            JSONObject req = new JSONObject();
            req.put("type", "MNT");
            req.put("value", mnt);

            request.put("req", req);
            return request;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    @Override
    public String getType() {
        return ShareMoment.class.getSimpleName();
    }

    @Override
    public int getApiType() {
        return HttpUiMessage.TYPE_SHARE_MNT;
    }

}
