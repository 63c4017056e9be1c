/*
 * Builds the request that sets a device live stream. The five constructor values go into a
 * SetDevLiveStream command. That command is wrapped with the client id and this command's tag in a
 * USR request, which sits beside the stored user id and token, and a missing user id or token
 * becomes an empty string.
 */
package com.elvefen.faces.android.http.command;

import com.elvefen.faces.android.http.HttpUiMessage;
import com.elvefen.faces.android.system.Freepp;
import com.elvefen.faces.android.utility.Util;

import org.json.JSONObject;

/**
 * set live stream command for OpenAPI
 */
public class SetDevLiveStream extends Command {
    private String mWatchUrl;
    private String mPushUrl;
    private String mDid;
    private String mMsg;
    private boolean mIsPublic;

    public SetDevLiveStream(String watch_url, String push_url, String did, String msg, boolean isPublic) {
        super();
        mWatchUrl = watch_url;
        mPushUrl = push_url;
        mDid = did;
        mMsg = msg;
        mIsPublic = isPublic;
    }

    @Override
    public JSONObject buildCommand() {
        // Any exception while building yields null, so callers must handle a null request.
        try {
            JSONObject value = new JSONObject();
            value.put("watchurl", mWatchUrl);
            value.put("pushurl", mPushUrl);
            value.put("did", mDid);
            value.put("msg", mMsg);
            value.put("public", mIsPublic);
            JSONObject cmd = new JSONObject();
            cmd.put("type", "SetDevLiveStream");
            cmd.put("value", value);

            JSONObject value2 = new JSONObject();
            value2.put("cid", Util.getClientID(Freepp.context));
            value2.put("tag", this.getTag());
            value2.put("cmd", cmd);

            JSONObject req = new JSONObject();
            req.put("type", "USR");
            req.put("value", value2);

            JSONObject result = new JSONObject();
            result.put("uid", Freepp.getConfig().getString("key.user.id", ""));
            result.put("tok", Freepp.getConfig().getString("key.token", ""));
            result.put("req", req);

            return result;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    @Override
    public String getType() {
        // The simple class name equals the cmd type string written in buildCommand.
        return SetDevLiveStream.class.getSimpleName();
    }

    @Override
    public int getApiType() {
        return HttpUiMessage.TYPE_SET_DEV_LIVE_STREAM;
    }
}
