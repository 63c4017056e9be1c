/*
 * Builds a paged request for the sticker package list. limit and start are sent as given, together
 * with the device locale, in a GetStickerPkgList command. That command is wrapped in the USR
 * envelope with the stored user id and token, the client id and the tag. No range check is made on
 * either number.
 */
package com.elvefen.faces.android.http.command;

import com.elvefen.faces.android.http.HttpUiMessage;
import com.elvefen.faces.android.system.Freepp;
import com.elvefen.faces.android.utility.Util;

import java.util.Locale;

import org.json.JSONObject;

public class GetStickerPkgList extends Command {
    /**
     * Both are copied into the request unchanged, so zero or negative values are sent exactly as
     * given.
     */
    private int limit, start;

    public GetStickerPkgList(int limit, int start) {
        super();
        this.limit = limit;
        this.start = start;
    }

    @Override
    public JSONObject buildCommand() {
        try {
            JSONObject global = new JSONObject();

            global.put("uid", Freepp.getConfig().getString("key.user.id", ""));
            global.put("tok", Freepp.getConfig().getString("key.token", ""));

            JSONObject value = new JSONObject();
            value.put("limit", limit);
            value.put("start", start);
            // The default locale's string form, e.g. en_US, goes with every page request.
            value.put("locale", Locale.getDefault().toString());

            JSONObject inner = new JSONObject();
            inner.put("type", "GetStickerPkgList");
            inner.put("value", value);

            JSONObject body = new JSONObject();
            body.put("cid", Util.getClientID(Freepp.context));
            // The tag lets the reply be matched to this command.
            body.put("tag", getTag());
            body.put("cmd", inner);

            JSONObject req = new JSONObject();
            req.put("type", "USR");
            req.put("value", body);

            global.put("req", req);

            return global;
        } catch (Exception e) {
            // Any build error leaves buildCommand returning null.
            e.printStackTrace();
        }

        return null;
    }

    @Override
    public String getType() {
        return GetStickerPkgList.class.getSimpleName();
    }

    @Override
    public int getApiType() {
        return HttpUiMessage.TYPE_GET_STICKER_PKG_LIST;
    }

}
