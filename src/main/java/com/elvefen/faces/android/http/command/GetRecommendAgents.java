/*
 * Builds the recommended-agents request for the profile mPid. The cmd value carries only the
 * device's default locale from Util. The request goes out under "PFL" with uid, tok, client id and
 * tag, and getApiType reports a bare numeric constant rather than an HttpUiMessage field.
 */
package com.elvefen.faces.android.http.command;

import com.elvefen.faces.android.system.Freepp;
import com.elvefen.faces.android.utility.Util;

import org.json.JSONObject;

public class GetRecommendAgents extends Command {
	private String mPid;
	private int mLimit;
	private int mStart;
	
    /**
     * Arguments are pid, limit, start, in that order.
     */
    public GetRecommendAgents(String pid, int limit, int start) {
    	mPid = pid;
		mLimit = limit;
		mStart = start;
    }
	
	@Override
	public JSONObject buildCommand() {
		try {
			JSONObject common = new JSONObject();

			common.put("uid", Freepp.getConfig().getString(
					"key.user.id", ""));
			common.put("tok", Freepp.getConfig().getString(
					"key.token", ""));

			// value
			JSONObject value = new JSONObject();
			// The locale is the only field placed in value.
			value.put("locale", Util.getDefaultLocale());

			// cmd
			JSONObject cmd = new JSONObject();
			cmd.put("type", "GetRecommendAgents");
			cmd.put("value", value);

			// contact
			JSONObject contact = new JSONObject();
			contact.put("cid", Util.getClientID(Freepp.context));
			contact.put("tag", getTag());
			// With org.json, putting a null mPid removes the key, so the contact is then sent
			// without a pid.
			contact.put("pid", mPid);
			contact.put("cmd", cmd);

			JSONObject req = new JSONObject();
			req.put("type", "PFL");
			req.put("value", contact);

			common.put("req", req);
			return common;
		} catch (Exception e) {
			// Any build failure is printed and yields null.
			e.printStackTrace();
			return null;
		}
	}

	@Override
	public String getType() {
		return GetRecommendAgents.class.getSimpleName();
	}

	@Override
	public int getApiType() {
		return 10136;
	}
}
