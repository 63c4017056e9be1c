package com.elvefen.faces.android.db;

import android.text.TextUtils;

import com.elvefen.faces.android.db.dao.AccountDao;
import com.elvefen.faces.android.entity.Account;
import com.elvefen.faces.android.system.Freepp;
import com.elvefen.faces.android.utility.Print;
import com.elvefen.faces.android.utility.e164.E164Util;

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
		// Log-in and sign-up keep the account's country code, and a mobile account's number, in
		// the config: with no country code there is no current account.
		String ccode = Freepp.getConfig().getString("key.cur.account.ccode", null);
		if (TextUtils.isEmpty(ccode)) {
			Print.i(TAG, "getCurrentAccount ccode is null.");
			return null;
		}
		Account account = new Account();
		account.countryCode = ccode;
		String mobile = Freepp.getConfig().getString("key.cur.account.mobile", null);
		if ("mobile".equals(Freepp.getConfig().getString("key.cur.account.type", "mobile")) && !TextUtils.isEmpty(mobile)) {
			account.number = E164Util.getInstance().convertToE164(mobile, ccode);
		}
		return account;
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
