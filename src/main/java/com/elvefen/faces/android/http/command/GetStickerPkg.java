/*
 * Builds the request for one sticker package by its id. The GetStickerPkg command, with that id
 * and the device locale, sits in a body with the client id and tag. That body is wrapped as a USR
 * req beside the stored user id and token. Sending uses the inherited command flow, and the api
 * type identifies the reply.
 */
package com.elvefen.faces.android.http.command;

import com.elvefen.faces.android.http.HttpUiMessage;
import com.elvefen.faces.android.system.Freepp;
import com.elvefen.faces.android.utility.Util;

import java.util.Locale;

import org.json.JSONObject;

public class GetStickerPkg extends Command {
    private String spId = null;

    public GetStickerPkg(String spId) {
        super();
        this.spId = spId;
    }

    @Override
    public JSONObject buildCommand() {
        try {
            JSONObject global = new JSONObject();

            // A missing user id or token is sent as an empty string rather than left out.
            global.put("uid", Freepp.getConfig().getString("key.user.id", ""));
            global.put("tok", Freepp.getConfig().getString("key.token", ""));

            JSONObject value = new JSONObject();
            value.put("spId", spId);
            // Sends Locale.getDefault().toString(), which gives forms such as en_US.
            value.put("locale", Locale.getDefault().toString());

            JSONObject inner = new JSONObject();
            inner.put("type", "GetStickerPkg");
            inner.put("value", value);

            JSONObject body = new JSONObject();
            body.put("cid", Util.getClientID(Freepp.context));
            // The tag lets the reply be matched to this command instance.
            body.put("tag", getTag());
            body.put("cmd", inner);

            JSONObject req = new JSONObject();
            req.put("type", "USR");
            req.put("value", body);

            global.put("req", req);

            return global;
        } catch (Exception e) {
            // Any failure while building returns null instead of a partly built object.
            e.printStackTrace();
        }

        return null;
    }

    @Override
    public String getType() {
        return GetStickerPkg.class.getSimpleName();
    }

    @Override
    public int getApiType() {
        return HttpUiMessage.TYPE_GET_STICKER_PKG;
    }

}
