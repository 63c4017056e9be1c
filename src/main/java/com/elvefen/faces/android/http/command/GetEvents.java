/*
 * Builds a USR request for events after a given time, filtered to a fixed set of event types. The
 * command value carries time, the type array and limit, plus onlyAfter when it is non-empty. It is
 * wrapped with the client id, tag, user id and token.
 */
package com.elvefen.faces.android.http.command;

import com.elvefen.faces.android.http.HttpUiMessage;
import com.elvefen.faces.android.system.Freepp;
import com.elvefen.faces.android.utility.Util;

import org.json.JSONArray;
import org.json.JSONObject;

public class GetEvents extends Command {

	protected String time;
	protected int limit;
	protected String onlyAfter;

	public GetEvents(String time, int limit, String onlyAfter) {
		this.time = time;
		this.limit = limit;
		this.onlyAfter = onlyAfter;
	}

	@Override
	public JSONObject buildCommand() {
		JSONObject mainObj = new JSONObject();
		try {
			mainObj.put("uid", Freepp.getConfig().getString("key.user.id", ""));
			mainObj.put("tok", Freepp.getConfig().getString("key.token", ""));

			// These thirteen type names form the filter sent with every request; adding or
			// removing one changes which event kinds are requested.
			JSONArray typeVal = new JSONArray();
			typeVal.put("READ");
			typeVal.put("MLEAVE");
			typeVal.put("INVITE");
			typeVal.put("JOIN");
			typeVal.put("UINVITE");
			typeVal.put("LEAVE");
			typeVal.put("MJOIN");
			typeVal.put("IACCEPT");
			typeVal.put("SETTING");
			typeVal.put("PCHANGE");
			typeVal.put("PDELETE");
			typeVal.put("UPDATEFRIEND");
			typeVal.put("UBROADCAST");

			JSONObject cmdValObj = new JSONObject();
			cmdValObj.put("time", time);
			cmdValObj.put("type", typeVal);
			cmdValObj.put("limit", limit);
			// An empty onlyAfter is left out of the command value; time and limit are always put.
			if (!onlyAfter.isEmpty()) {
				cmdValObj.put("onlyAfter", onlyAfter);
			}

			JSONObject cmdObj = new JSONObject();
			cmdObj.put("type", "GetEvents");
			cmdObj.put("value", cmdValObj);

			JSONObject reqValObj = new JSONObject();
			reqValObj.put("cid", Util.getClientID(Freepp.context));
			reqValObj.put("tag", getTag());
			reqValObj.put("cmd", cmdObj);

			JSONObject reqObj = new JSONObject();
			reqObj.put("type", "USR");
			reqObj.put("value", reqValObj);
			mainObj.put("req", reqObj);
		} catch (Exception e) {
			// Any exception discards the partly built request and returns null.
			e.printStackTrace();
			mainObj = null;
		}
		return mainObj;
	}

	@Override
	public String getType() {
		return GetEvents.class.getSimpleName();
	}

	@Override
	public int getApiType() {
		return HttpUiMessage.TYPE_GET_EVENTS;
	}

}
