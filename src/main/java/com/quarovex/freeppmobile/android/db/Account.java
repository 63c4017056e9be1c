/*
 * Holds one account's credentials and contact details as public fields, with key constants naming
 * the JSON properties that toString writes.
 */
package com.quarovex.freeppmobile.android.db;

import com.elvefen.faces.android.utility.Print;

import org.json.JSONException;
import org.json.JSONObject;

public class Account {

	public static final String AUTH_NO = "0";
	public static final String AUTH_YES = "1";
	
	public static final String KEY_FREEPP_ID = "freepp_id";
	public static final String KEY_FREEPP_PASSWORD = "freepp_password";
	public static final String KEY_COUNTRY_CODE = "country_code";
	public static final String KEY_MOBILE_NUMBER = "mobile_number";
	public static final String KEY_FREEPP_EMAIL = "freepp_email";
	public static final String KEY_AUTH = "auth";
	
	/**
	 * userPassword and registerCountryCode are never written by toString. AccountDao.queryAccount
	 * fills only userPassword, from the excol_2 column.
	 */
	public String userPassword;
	public String registerCountryCode;
    public String userEmailAuth = null; 
    public String freeppId = null;
    public String password = null;
    public String countryCode = null;
    public String number = null;
    public String userEmail = null;

	/**
	 * Always logs an error and returns null.
	 */
	@Deprecated public String getSession() {
		Print.e(Account.class.getSimpleName(), "Session is null!");
		return null;
	}

	/**
	 * Serializes six fields under the KEY_ constants. org.json's put drops the key when the value
	 * is null, so an account with only countryCode set yields just {"country_code":...}.
	 */
	@Override public String toString() {
		JSONObject json = new JSONObject();
		try {
			json.put(KEY_FREEPP_ID, this.freeppId);
			json.put(KEY_FREEPP_PASSWORD, this.password);
			json.put(KEY_COUNTRY_CODE, this.countryCode);
			json.put(KEY_MOBILE_NUMBER, this.number);
			json.put(KEY_FREEPP_EMAIL, this.userEmail);
			json.put(KEY_AUTH, this.userEmailAuth);
		} catch (JSONException e) {
			Print.e(Account.class.getSimpleName(), "data error");
		}
		return json.toString();
	}
}
