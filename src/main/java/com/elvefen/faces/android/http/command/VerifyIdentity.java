/*
 * Builds a VerifyIdentity request for one typed id. When a verification code is given, it also
 * carries an authToken pairing that id with the code, all inside the uid/tok and USR request
 * envelope.
 */
package com.elvefen.faces.android.http.command;

import com.elvefen.faces.android.http.HttpUiMessage;
import com.elvefen.faces.android.http.object.ID;
import com.elvefen.faces.android.system.Freepp;
import com.elvefen.faces.android.utility.Util;

import org.json.JSONObject;

public class VerifyIdentity extends Command {

	private ID id;
	private String verificationCode;

	public VerifyIdentity(ID id, String verificationCode) {
		this.id = id;
		this.verificationCode = verificationCode;
	}

	@Override
	public JSONObject buildCommand() {
		JSONObject jsonObject = null;

		try {
			jsonObject = new JSONObject();

			jsonObject.put("uid", Freepp.getConfig().getString("key.user.id", ""));
			jsonObject.put("tok", Freepp.getConfig().getString("key.token", ""));

			// The same id object is placed under "id" and, when a code is present, inside
			// "authToken", so both carry identical type and id values.
			JSONObject objID = new JSONObject();
			objID.put("type", id.getType());
			objID.put("id", id.getId());

			JSONObject objValue = new JSONObject();
			objValue.put("id", objID);
			
			// With a null code only the id is sent; an empty string still adds authToken.
			if (verificationCode != null) {
				
				JSONObject objToken = new JSONObject();
				objToken.put("id", objID);
				objToken.put("token", verificationCode);
				
				objValue.put("authToken", objToken);
			}

			JSONObject objCmd = new JSONObject();
			objCmd.put("type", "VerifyIdentity");
			objCmd.put("value", objValue);

			JSONObject objReq = new JSONObject();
			objReq.put("cid", Util.getClientID(Freepp.context));
			objReq.put("tag", getTag());
			objReq.put("cmd", objCmd);

			JSONObject objRoot = new JSONObject();
			objRoot.put("type", "USR");
			objRoot.put("value", objReq);

			jsonObject.put("req", objRoot);

			return jsonObject;

		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}

	@Override
	public int getApiType() {
		return HttpUiMessage.TYPE_VERIFY_IDENTITY;
	}

	@Override
	public String getType() {
		return VerifyIdentity.class.getSimpleName();
	}
}
