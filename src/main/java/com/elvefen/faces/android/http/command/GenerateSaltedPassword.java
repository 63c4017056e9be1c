/*
 * Produces a salted password value locally instead of sending a request. doCommand either derives
 * a PBKDF2 hash from the given password or reuses the current account's stored password. It then
 * wraps the value in a response tagged with this command's tag and hands it straight to the
 * callback manager. The result type tells listeners which path ran: SUCCESS for a new derivation
 * and GET_EXIST for the stored value.
 */
package com.elvefen.faces.android.http.command;

import android.text.TextUtils;

import com.elvefen.faces.android.http.HttpUiMessage;
import com.elvefen.faces.android.http.NIMHttpCallbackManager;
import com.elvefen.faces.android.http.NIMReqResponse;
import com.elvefen.faces.android.http.security.SecurityFactory;
import com.elvefen.faces.android.http.security.SecurityLevel;
import com.elvefen.faces.android.manager.nim.NIMAccountManager;
import com.elvefen.faces.android.system.Freepp;
import com.elvefen.faces.android.utility.FileLog;
import com.elvefen.faces.android.utility.Print;
import com.elvefen.faces.ktlibs.crypto.CryptoHelper;

import org.json.JSONObject;

public class GenerateSaltedPassword extends Command {
	public static final String SUCCESS = "generate.success";
	public static final String GET_EXIST = "get.exist";

	/**
	 * A null or empty value selects the stored-password path in doCommand.
	 */
	private String rawPassword;

	public GenerateSaltedPassword(String rawPassword) {
		super();
		this.rawPassword = rawPassword;
	}

	@Override
	public String getType() {
		return GenerateSaltedPassword.class.getSimpleName();
	}

	@Override
	public JSONObject buildCommand() {
		// doCommand never calls this method, so no request object is needed.
		return null;
	}

	@Override
	protected int doCommand() {
		// Result type; it is switched to GET_EXIST only when no raw password was given.
		String type = SUCCESS;
		SecurityLevel level = SecurityFactory.getSecurityLevel(10);
		String passwordSalt = Freepp.getConfig().getString(
				"key.password.salt", "");
		String saltedPassword;
		if (TextUtils.isEmpty(rawPassword)) {
			type = GET_EXIST;
			saltedPassword = NIMAccountManager.getInstance()
					.getCurrentAccount().getPassword();
		} else {
			FileLog.log(TAG, "[GenSaltedPWD]Start");
			long start = System.currentTimeMillis();
			// Derives the hash with the third algorithm name and the iteration count of the chosen
			// security level, salted with the configured salt; the elapsed milliseconds around
			// this call are logged as the cost.
			saltedPassword = CryptoHelper.pbkdf2(level.getAlgorithms()[2],
					rawPassword, passwordSalt, level.getIteration(), 32);
			long end = System.currentTimeMillis();
			FileLog.log(TAG, "[GenSaltedPWD]Done, cost=" + (end - start));
		}
		Print.d(TAG, "[GenSaltedPWD]type=" + type);
		NIMReqResponse response = new NIMReqResponse(getApiType());
		response.setTag(getTag());
		response.createResult(type);
		response.getResult().setValue(saltedPassword);
		// The response is delivered here, before doCommand returns, with the same tag that is
		// returned below.
		NIMHttpCallbackManager.getInstance().reqResponse(response);
		return getTag();
	}

	@Override
	protected boolean needTokenCheck() {
		// No token check is requested; the work uses only local config and account data.
		return false;
	}

	@Override
	public int getApiType() {
		return HttpUiMessage.TYPE_GENERATE_SALTED_PWD;
	}

}
