/*
 * Declares logout, data clearing and re-login, with listeners notified when a Freepp logout
 * happens.
 */
package com.quarovex.freeppmobile.android.manager;

import android.app.Activity;

public interface LogoutManager {
	public interface LogoutListener {
		public void onFreeppLogout();
	}

	public void cancelLogoutListener(LogoutListener listener);

	public void clearData();

	public void doReLogin(Activity activity);

	public void logout();
	
	public void setLogoutListener(LogoutListener listener);
}
