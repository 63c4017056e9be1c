/*
 * Holds one user's account identity and serializes part of it as JSON through toString. The
 * session is not stored in the object. getSession reads it from the shared Freepp configuration on
 * every call.
 */
package com.quarovex.freeppmobile.android.entity;

import com.quarovex.freeppmobile.android.system.Freepp;
import com.quarovex.freeppmobile.android.utility.Print;

import org.json.JSONException;
import org.json.JSONObject;

public class Account 
{
	public static final String KEY_FREEPP_ID = "freepp_id";
	public static final String KEY_FREEPP_PASSWORD = "freepp_password";
	public static final String KEY_COUNTRY_CODE = "country_code";
	public static final String KEY_MOBILE_NUMBER = "mobile_number";
	public static final String KEY_FREEPP_EMAIL = "freepp_email";
	public static final String KEY_AUTH = "auth";
	/**
	 * AUTH_YES and AUTH_NO are the string values that userEmailAuth is compared against and
	 * written under KEY_AUTH.
	 */
	public static final String AUTH_YES = "1";
	public static final String AUTH_NO = "0";

	
	public String userEmailAuth = null;
	public String registerCountryCode;
	
	public String freeppId = null;
	public String password = null;
	public String countryCode = null;
	public String number = null;
	public String userEmail = null;
	public String userPassword;


	@Deprecated
	public String getSession()
	{
		// Returns null when the config has no value for this key, after logging an error; callers
		// must handle that null.
		String session = Freepp.getConfig().getString("key.cur.account.css", null);
		if(session == null)
			Print.e("Account", "Session is null!");
		return session;
	}

	@Override
	public String toString()
	{
		// org.json removes a key when put gets a null value, so unset fields are left out of the
		// output entirely. registerCountryCode and userPassword are never written, but password
		// is.
		JSONObject obj = new JSONObject();
		try
		{
			obj.put(KEY_FREEPP_ID, freeppId);
			obj.put(KEY_FREEPP_PASSWORD, password);
			obj.put(KEY_COUNTRY_CODE, countryCode);
			obj.put(KEY_MOBILE_NUMBER, number);
			obj.put(KEY_FREEPP_EMAIL, userEmail);
			obj.put(KEY_AUTH, userEmailAuth);
		} catch (JSONException e)
		{
			// If a put throws, the keys added before it stay in the object, so the returned JSON
			// can be partial.
			Print.e("Account", "data error");
		}
		return obj.toString();
	}
}
