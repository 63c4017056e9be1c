/*
 * Declares a listener that gets the raw json string together with a parsed LoginResponse on
 * success, or an error code on failure, and DEFAULT ignores both. LoginResponse is a plain holder
 * of public fields whose showInfo writes them to the log.
 */
package com.rendara.callback;

import com.rendara.utility.Log;

public interface LoginCallback {
	LoginCallback DEFAULT = new LoginCallback() {
		@Override
		public void onSuccess(String json, LoginResponse response) {
		}

		@Override
		public void onFailure(String json, int errorCode) {
		}
	};

	void onSuccess(String json, LoginResponse response);
	void onFailure(String json, int errorCode);

	static class LoginResponse {
		private static final String TAG = "Login Response";

		public String username;
		public String uid;
		public String email;
		public boolean email_vd;
		public String cc;
		public String mobile;
		public String token;
		public String expiration;
		public String[] service_list;

		/**
		 * Logs every field at info level, with the token value hidden.
		 */
		public void showInfo()
		{
			Log.i(TAG, "    username = %s", username);
			Log.i(TAG, "         uid = %s", uid);
			Log.i(TAG, "       email = %s", email);
			Log.i(TAG, "    email_vd = %s", email_vd);
			Log.i(TAG, "          cc = %s", cc);
			Log.i(TAG, "      mobile = %s", mobile);
			// A null token still prints as null, so the log shows whether a token was set without
			// showing its value.
			Log.i(TAG, "       token = %s", token == null ? null : "(hidden)");
			Log.i(TAG, "  expiration = %s", expiration);
			
			// With a null list nothing is logged for it, and an empty array logs an empty list.
			// Entries are joined with a comma and a space, e.g. {"a", "b"} becomes "a, b".
			if(service_list != null){
				String str = "";
				for (int i = 0; i < service_list.length; i ++) {
					if (i > 0) {
						str += ", ";
					}
					str += service_list[i];
				}
				Log.i(TAG, "service_list = " + str);
			}
		}
	}
}
