/*
 * Builds a USR request for the public key of a ticket, identified by an agid and a ticket id.
 * These sit in a GetTicketPublicKey command inside a body with the client id and tag. The body is
 * wrapped beside the stored user id and token. The api type is a fixed number, not an
 * HttpUiMessage constant. The fields are protected, so subclasses can read or replace them before
 * building.
 */
package com.elvefen.faces.android.http.command;

import com.elvefen.faces.android.system.Freepp;
import com.elvefen.faces.android.utility.Util;

import org.json.JSONObject;

public class GetTicketPublicKey extends Command {

    protected String agid, ticketId;

    public GetTicketPublicKey(String agid, String ticketId) {
        super();

        this.agid = agid;
        this.ticketId = ticketId;
    }

    @Override
    public JSONObject buildCommand() {
        try {
            JSONObject global = new JSONObject();

            // A missing user id or token becomes an empty string.
            global.put("uid", Freepp.getConfig().getString("key.user.id", ""));
            global.put("tok", Freepp.getConfig().getString("key.token", ""));

            JSONObject value = new JSONObject();
            value.put("agid", agid);
            // A null agid or ticketId drops its key, since JSONObject.put with null removes the
            // mapping.
            value.put("ticketId", ticketId);

            JSONObject inner = new JSONObject();
            inner.put("type", "GetTicketPublicKey");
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
            // Any exception is printed and null is returned.
            e.printStackTrace();
        }

        return null;
    }

    @Override
    public String getType() {
        return GetTicketPublicKey.class.getSimpleName();
    }

    @Override
    public int getApiType() {
        return 10139;
    }
}
