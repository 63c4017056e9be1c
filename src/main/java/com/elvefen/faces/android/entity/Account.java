/*
 * Holds one account's identity and registration fields as public mutable strings and turns the
 * identity part into JSON. toString writes six fields under the KEY_ constants; userPassword and
 * registerCountryCode are not included. getSession uses none of these fields: it reads a value
 * from the app config and logs an error when that value is absent.
 */
package com.elvefen.faces.android.entity;

import com.elvefen.faces.android.system.Freepp;
import com.elvefen.faces.android.utility.Print;

import org.json.JSONException;
import org.json.JSONObject;

public class Account {

	public String userEmailAuth = null;
	public String freeppId = null;
	public String password = null;
	public String countryCode = null;
	public String number = null;

	/**
	 * Register fields
	 */
	public String userEmail = null;
	public String userPassword;
	public String registerCountryCode;

	@Deprecated
	public String getSession() {
		String session = Freepp.getConfig().getString("key.cur.account.css", null);
		if (session == null) {
			Print.e("Account", "Session is null!");
		}
		return session;
	}

	public static final String KEY_FREEPP_ID = "freepp_id";
	public static final String KEY_FREEPP_PASSWORD = "freepp_password";
	public static final String KEY_COUNTRY_CODE = "country_code";
	public static final String KEY_MOBILE_NUMBER = "mobile_number";
	public static final String KEY_FREEPP_EMAIL = "freepp_email";
	public static final String KEY_AUTH = "auth";
	public static final String AUTH_YES = "1";
	public static final String AUTH_NO = "0";

	@Override
	public String toString() {
		// Android's org.json removes a key when put is given null, so unset fields are missing
		// from the output rather than written as null.
		JSONObject obj = new JSONObject();
		try {
			obj.put(KEY_FREEPP_ID, freeppId);
			obj.put(KEY_FREEPP_PASSWORD, password);
			obj.put(KEY_COUNTRY_CODE, countryCode);
			obj.put(KEY_MOBILE_NUMBER, number);
			obj.put(KEY_FREEPP_EMAIL, userEmail);
			obj.put(KEY_AUTH, userEmailAuth);
		} catch (JSONException e) {
			Print.e("Account", "data error");
		}
		return obj.toString();
	}
}
