/*
 * Builds the JSON request that asks the server to remove one device. The device id goes in a
 * "RemoveDevice" command inside a "USR" envelope, which also carries the stored user id and token,
 * the client id and this command's tag.
 */
package com.elvefen.faces.android.http.command;

import com.elvefen.faces.android.http.HttpUiMessage;
import com.elvefen.faces.android.system.Freepp;
import com.elvefen.faces.android.utility.Util;

import org.json.JSONObject;

public class RemoveDevice extends Command {

    /** The Device ID */
    private String mDid;

    public RemoveDevice(String did) {
        mDid = did;
    }

    @Override
    public JSONObject buildCommand() {

        // Any JSON or lookup failure is printed and turns into a null return, so callers must
        // handle a null request.
        try {
            JSONObject req = new JSONObject();
            req.put("uid", Freepp.getConfig().getString("key.user.id", ""));
            req.put("tok", Freepp.getConfig().getString("key.token", ""));

            JSONObject devIdObj = new JSONObject();
            devIdObj.put("did", mDid);

            JSONObject rd = new JSONObject();
            rd.put("type", "RemoveDevice");
            rd.put("value", devIdObj);

            JSONObject rdPack = new JSONObject();
            rdPack.put("cid", Util.getClientID(Freepp.context));
            rdPack.put("tag", getTag());
            rdPack.put("cmd", rd);

            JSONObject reqPack = new JSONObject();
            reqPack.put("type", "USR");
            reqPack.put("value", rdPack);

            req.put("req", reqPack);

            return req;
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    @Override
    public String getType() {

        return RemoveDevice.class.getSimpleName();
    }

    @Override
    public int getApiType() {
        return HttpUiMessage.TYPE_REMOVE_DEVICE;
    }
}
