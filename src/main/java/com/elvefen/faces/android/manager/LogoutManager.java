/*
 * Contract for logging out, logging in again, switching account and clearing data, with a listener
 * told when a logout happens.
 */
package com.elvefen.faces.android.manager;

import android.app.Activity;

public interface LogoutManager {

	static interface LogoutListener {
		void onFreeppLogout();
	}

	void doReLogin(Activity activity);

	void logout();

	void changeAccount();

	void clearData();

	void setLogoutListener(LogoutListener logoutListener);

	/**
	 * Cancel UI logout listener.
	 */
	void cancelLogoutListener(LogoutListener logoutListener);
}
