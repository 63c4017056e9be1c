/*
 * Builds and sends a third-party sign-in request whose identity is an SSO type plus the provider's
 * id token, instead of a password proof. The device and capability block matches the password
 * login request. Like that request, the build writes the request-token lock flag into config
 * first. doCommand sends on the single-thread queue, with priority 2 and no token check. A failed
 * build yields null, and doCommand then returns COMMAND_ERROR_JSON_FORMAT.
 */
package com.elvefen.faces.android.http.command;

import com.elvefen.faces.android.http.HttpKit;
import com.elvefen.faces.android.http.HttpUiMessage;
import com.elvefen.faces.android.system.Freepp;
import com.elvefen.faces.android.system.SystemInfo;
import com.elvefen.faces.android.utility.FileLog;
import com.elvefen.faces.android.utility.Util;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * To request third-party account login and receive token from faces server.
 */
public class RequestTokenSSO extends Command {

    /**
     * Provider name that a caller can pass as ssoType, which becomes the "type" of the ssoid
     * object.
     */
    public static final String SSO_TYPE_GOOGLE = "google";

    String ssoType;
    String idToken;
    String openId;

    /**
     * openId may be null, in which case the "openid" field is left out of the request.
     */
    public RequestTokenSSO(String ssoType, String idToken, String openId) {
        this.ssoType = ssoType;
        this.idToken = idToken;
        this.openId = openId;
        apiHost = "/rest/sys";
    }

    @Override
    public JSONObject buildCommand() {
        FileLog.log(TAG, " buildCommand() set KEY_REQ_TOKEN_LOCK to lock");
        // Written before the try, so a build that fails still leaves the lock set.
        Freepp.getConfig().put("key.req.token.lock", "lock");
        try {
            JSONObject command = new JSONObject();
            command.put("cid", Util.getClientID(Freepp.context));
            command.put("tag", getTag());

            JSONObject json = new JSONObject();

            JSONObject dev = new JSONObject();
            dev.put("type", SystemInfo.getOsName());
            dev.put("model", SystemInfo.getDeviceModel());
            dev.put("ver", SystemInfo.getOsVersion());

            json.put("dev", dev);
            json.put("swVer", SystemInfo.getVersionName());
            json.put("locale", SystemInfo.getLanguageCodes());
            JSONArray cap = new JSONArray();
            cap.put("WebSocket");
            cap.put("GCM");
            json.put("cap", cap);

            JSONObject idenJson = new JSONObject();
            idenJson.put("type", ssoType);
            idenJson.put("token", idToken);
            // ssoType and idToken are put without checks; openid is the only optional key.
            if(openId != null) {
                idenJson.put("openid", openId);
            }

            JSONObject cmd = new JSONObject();
            cmd.put("ssoid", idenJson);

            cmd.put("info", json);
            // A missing Firebase token goes out as an empty string.
            cmd.put("fcmToken", Freepp.getConfig().getString("key.firebase.token", ""));

            JSONObject reqobj = new JSONObject();
            reqobj.put("type", "RequestTokenSSO");
            reqobj.put("value", cmd);

            command.put("cmd", reqobj);

            return command;
        } catch (Exception e) {
            e.printStackTrace();
        }

        return null;
    }

    @Override
    public String getType() {
        return RequestTokenSSO.class.getSimpleName();
    }

    @Override
    protected int doCommand() {
        JSONObject command = buildCommand();
        if (command == null)
            return Command.COMMAND_ERROR_JSON_FORMAT;

        Freepp.httpKit.doCommand(getTag(), getApiType(), apiHost, command, HttpKit.THREAD_TYPE_SINGLE);

        // Returns the same tag that was placed in the payload and passed to httpKit.
        return getTag();
    }

    @Override
    public int getApiType() {
        return HttpUiMessage.TYPE_REQUEST_TOKEN_SSO;
    }

    @Override
    public int getPriority() {
        // Overrides the base priority with 2; how the value is applied is decided in Command.
        return 2;
    }

    @Override
    protected boolean needTokenCheck() {
        return false;
    }

}
