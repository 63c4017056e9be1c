package com.elvefen.faces.android.db;

import com.elvefen.faces.android.db.dao.AccountDao;
import com.elvefen.faces.android.entity.Account;
import com.elvefen.faces.android.system.Freepp;
import com.elvefen.faces.android.utility.Print;

public class AccountManager {
	private static final String TAG = AccountManager.class.getSimpleName();
	/**
	 * Built when the class loads. AccountDao opens FreeppDb then, so Freepp.context must already
	 * be set.
	 */
	private static final AccountManager instance = new AccountManager();
	private AccountDao dao;
	
	/**
	 * This class should be a singleton class
	 * @see #getInstance()
	 */
	private AccountManager() {
		dao = new AccountDao();
	}
	
	public static AccountManager getInstance(){
		return instance;
	}
	
	/**
	 * Get the account which is using currently.
	 * @return This current account.
	 */
	public Account getCurrentAccount() {
		// With no current number configured, nothing is queried: null here, -1 in
		// getDeleteAccount.
		String currentE164 = Freepp.getConfig().getString("key.cur.account.e164", null);
		if (currentE164 == null) {
			Print.i(TAG, "getCurrentAccount currentE164 is null.");
			return null;
		}
		Print.e(TAG, "測試dao  ："+dao);
		Account info = dao.queryAccount(currentE164);
		// the account's string form holds the password, so only its presence is logged
		Print.e(TAG, "測試返回的"+(info != null));
		return dao.queryAccount(currentE164);
	}
	
	public int getDeleteAccount() {
		String currentE164 = Freepp.getConfig().getString("key.cur.account.e164", null);
		if (currentE164 == null) {
			Print.i(TAG, "getCurrentAccount currentE164 is null.");
			return -1;
		}
		Print.e(TAG, "測試dao  ："+dao);
		// Rows deleted, 0 when none match, or -1 on an SQLite error.
		int resut =dao.deleAccount(currentE164);
		Print.e(TAG, "測試返回的"+resut);
		return resut;
	}
}
