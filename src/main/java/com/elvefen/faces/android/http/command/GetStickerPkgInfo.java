/*
 * Builds the request for information about one sticker package. It uses the same envelope as the
 * other sticker commands. The GetStickerPkgInfo command carries the package id and locale and sits
 * in a body with the client id and tag, wrapped as a USR req beside the stored user id and token.
 * No send logic is overridden, so the inherited command flow sends it.
 */
package com.elvefen.faces.android.http.command;

import com.elvefen.faces.android.http.HttpUiMessage;
import com.elvefen.faces.android.system.Freepp;
import com.elvefen.faces.android.utility.Util;

import java.util.Locale;

import org.json.JSONObject;

public class GetStickerPkgInfo extends Command {
    private String spId = null;

    public GetStickerPkgInfo(String spId) {
        super();
        this.spId = spId;
    }

    @Override
    public JSONObject buildCommand() {
        try {
            JSONObject global = new JSONObject();

            // A missing user id or token becomes an empty string.
            global.put("uid", Freepp.getConfig().getString("key.user.id", ""));
            global.put("tok", Freepp.getConfig().getString("key.token", ""));

            JSONObject value = new JSONObject();
            value.put("spId", spId);
            // Locale.getDefault().toString() yields forms such as en_US or zh_TW.
            value.put("locale", Locale.getDefault().toString());

            JSONObject inner = new JSONObject();
            inner.put("type", "GetStickerPkgInfo");
            inner.put("value", value);

            JSONObject body = new JSONObject();
            body.put("cid", Util.getClientID(Freepp.context));
            // The tag ties the server reply back to this command instance.
            body.put("tag", getTag());
            body.put("cmd", inner);

            JSONObject req = new JSONObject();
            req.put("type", "USR");
            req.put("value", body);

            global.put("req", req);

            return global;
        } catch (Exception e) {
            // On any exception the stack trace is printed and null is returned.
            e.printStackTrace();
        }

        return null;
    }

    @Override
    public String getType() {
        return GetStickerPkgInfo.class.getSimpleName();
    }

    @Override
    public int getApiType() {
        return HttpUiMessage.TYPE_GET_STICKER_PKG_INFO;
    }

}
