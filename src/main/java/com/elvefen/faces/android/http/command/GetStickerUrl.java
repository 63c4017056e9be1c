/*
 * Builds the request for a sticker's URL from a sticker id and a sticker type, plus the device
 * locale. The GetStickerUrl command sits in a body with the client id and tag. That body is
 * wrapped as a USR req beside the stored user id and token. Sending uses the inherited command
 * flow.
 */
package com.elvefen.faces.android.http.command;

import com.elvefen.faces.android.http.HttpUiMessage;
import com.elvefen.faces.android.system.Freepp;
import com.elvefen.faces.android.utility.Util;

import java.util.Locale;

import org.json.JSONObject;

public class GetStickerUrl extends Command {
    private String stkId, stkType;

    public GetStickerUrl(String stkId, String stkType) {
        super();
        this.stkId = stkId;
        this.stkType = stkType;
    }

    @Override
    public JSONObject buildCommand() {
        try {
            JSONObject global = new JSONObject();

            // Missing config values are sent as empty strings.
            global.put("uid", Freepp.getConfig().getString("key.user.id", ""));
            global.put("tok", Freepp.getConfig().getString("key.token", ""));

            JSONObject value = new JSONObject();
            // The sticker id goes out under spId, the same key the package commands use for a
            // package id.
            value.put("spId", stkId);
            // The type goes under lower-case stktype; a null type leaves the key out, since
            // JSONObject.put with a null value removes the mapping.
            value.put("stktype", stkType);
            value.put("locale", Locale.getDefault().toString());

            JSONObject inner = new JSONObject();
            inner.put("type", "GetStickerUrl");
            inner.put("value", value);

            JSONObject body = new JSONObject();
            body.put("cid", Util.getClientID(Freepp.context));
            body.put("tag", getTag());
            body.put("cmd", inner);

            JSONObject req = new JSONObject();
            req.put("type", "USR");
            req.put("value", body);

            global.put("req", req);

            return global;
        } catch (Exception e) {
            // Any failure while building returns null.
            e.printStackTrace();
        }

        return null;
    }

    @Override
    public String getType() {
        return GetStickerUrl.class.getSimpleName();
    }

    @Override
    public int getApiType() {
        return HttpUiMessage.TYPE_GET_STICKER_URL;
    }

}
