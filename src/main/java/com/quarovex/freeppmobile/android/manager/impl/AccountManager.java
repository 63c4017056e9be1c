/*
 * Keeps the signed-in account's local state in two places: the config store holds the current
 * E.164 number under "key.cur.account.e164" and the session under "key.cur.account.css", and
 * AccountDao holds the Account row keyed by that number. Most getters and updaters first read the
 * current number from config and then read or write that row, so they only log until
 * saveAccountData has stored a number. saveAccountData turns a login response map into server
 * endpoints, feature flags and the account row. callBackListener refreshes flags and email from
 * profile-check responses, and changeLocalCountryCode re-normalizes contacts and starts a sync.
 */
package com.quarovex.freeppmobile.android.manager.impl;

import android.content.Intent;
import android.text.TextUtils;

import com.quarovex.freeppmobile.android.config.Config;
import com.quarovex.freeppmobile.android.db.dao.AccountDao;
import com.quarovex.freeppmobile.android.entity.Account;
import com.quarovex.freeppmobile.android.http.HttpCallbackListener;
import com.quarovex.freeppmobile.android.http.ReqResponse;
import com.quarovex.freeppmobile.android.manager.ContactManager;
import com.quarovex.freeppmobile.android.system.Freepp;
import com.quarovex.freeppmobile.android.system.FreeppLoaderService;
import com.quarovex.freeppmobile.android.system.UiOtherOperator;
import com.quarovex.freeppmobile.android.system.UiSharePreferencesConfigMonitor;
import com.quarovex.freeppmobile.android.utility.CsLoginAESUtil;
import com.quarovex.freeppmobile.android.utility.FileLog;
import com.quarovex.freeppmobile.android.utility.Print;

import java.util.Map;

public class AccountManager implements HttpCallbackListener {

	private final static String TAG = AccountManager.class.getSimpleName();
	/**
	 * Built eagerly when the class loads, so the config field below is captured from
	 * Freepp.getConfig() once at that moment; getSession, saveAccountData and callBackListener
	 * call Freepp.getConfig() afresh instead.
	 */
	private static final AccountManager instance = new AccountManager();
	private Config config = Freepp.getConfig();
	private AccountDao dao = new AccountDao();

	private AccountManager() {
	}

	public static AccountManager getInstance() {
		return instance;
	}

	/**
	 * Returns null both when no current number is stored and when the DAO has no row for it; an
	 * empty stored number is still queried.
	 */
	public Account getCurrentAccount() {
		String currentE164 = config.getString("key.cur.account.e164", null);
		Account account = null;
		if (currentE164 == null) {
			Print.i(TAG, "getCurrentAccount currentE164 is null.");
		} else {
			account = dao.queryAccount(currentE164);
		}
		return account;
	}

	public void changeLocalUserPassword(String userPwd) {
		String currentE164 = config.getString("key.cur.account.e164", null);
		// Null and empty numbers are both skipped here, unlike getCurrentAccount, which only skips
		// null.
		if (!TextUtils.isEmpty(currentE164)) {
			dao.updateUserPassword(currentE164, userPwd);
		} else {
			Print.i(TAG, "changeLocalUserPassword currentE164 is null.");
		}
	}

	public void changeLocalUserEmail(String email) {
		String currentE164 = config.getString("key.cur.account.e164", null);
		if (!TextUtils.isEmpty(currentE164)) {
			dao.updateUserEmail(currentE164, email);
		} else {
			Print.i(TAG, "changeLocalUserEmail currentE164 is null.");
		}
	}

	/**
	 * A null result means no session is stored; hasRegisterd treats null and empty alike as not
	 * registered.
	 */
	public static String getSession() {
		String session = Freepp.getConfig().getString("key.cur.account.css",
				null);
		if (session == null) {
			Print.w(TAG, "Session is null!");
		}
		return session;
	}

	public Account queryAccountFromDb(String e164Number) {
		return dao.queryAccount(e164Number);
	}

	/**
	 * An empty changeEmail keeps the stored email, but emailValidate always overwrites the auth
	 * field, even with null; e.g. ("", "1") leaves the email and sets the auth to "1". Nothing is
	 * written when there is no current account.
	 */
	public void updateEmailAndEmailValidate(String changeEmail,
			String emailValidate) {
		Account account = getCurrentAccount();
		if (account != null) {
			if (!TextUtils.isEmpty(changeEmail)) {
				account.userEmail = changeEmail;
			}
			account.userEmailAuth = emailValidate;

			saveAccount(account);
		}
	}

	/**
	 * 
	 * Identification of registration
	 * 
	 * @return boolean true if the current account has a user password and a
	 *         session, false otherwise
	 */
	public boolean hasRegisterd() {
		Account account = getCurrentAccount();
		return account != null && !TextUtils.isEmpty(account.userPassword)
				&& !TextUtils.isEmpty(getSession());
	}

	/**
	 * 
	 * Save the account to local
	 * 
	 * @param account
	 *            the account to save
	 * @return boolean true if save success, false if save fail
	 */
	public boolean saveAccount(Account account) {
		return dao.addAccount(account);
	}

	/**
	 * Delete information account
	 * 
	 * @param e164Number
	 *            the number of the account
	 * @return boolean always true; the database result is only logged
	 */
	public boolean deleAccount(String e164Number) {
		Print.i(TAG, "delete account from db result = "
				+ dao.deleAccount(e164Number));
		return true;
	}

	/**
	 * Precondition: every server, port, client_features and pw key must be present, because
	 * Integer.parseInt(null) throws NumberFormatException; config values written before a throwing
	 * step stay written.
	 */
	public void saveAccountData(Map<String, String> values) {

		if (values == null || values.size() == 0) {
			return;
		}

		Freepp.getConfig().put("key.rs.ip", values.get("rs_server"));
		Freepp.getConfig().put("key.rs.port", values.get("rs_port"));

		Freepp.getConfig().put("key.fps.ip", values.get("fps_server"));
		Freepp.getConfig().put("key.fps.port",
				Integer.parseInt(values.get("fps_server_port")));

		Freepp.getConfig().put("key.mobile.ip", values.get("mobile_api_server"));
		Freepp.getConfig().put("key.mobile.port",
				Integer.parseInt(values.get("mobile_api_server_port")));

		Freepp.getConfig().put("key.mec.ip", values.get("push_api_server"));
		Freepp.getConfig().put("key.mec.port",
				Integer.parseInt(values.get("push_api_server_port")));

		Freepp.getConfig().put("key.file.ip", values.get("file_server"));
		Freepp.getConfig().put("key.file.port",
				Integer.parseInt(values.get("file_server_port")));

		// The two https keys are optional: when absent or empty, the previously stored values are
		// left unchanged.
		if (!TextUtils.isEmpty(values.get("https_port"))) {
			Freepp.getConfig().put("key.https.port",
					Integer.parseInt(values.get("https_port")));
		}

		if (!TextUtils.isEmpty(values.get("https_switch"))) {
			Freepp.getConfig().put("key.https.switch",
					Integer.parseInt(values.get("https_switch")));
		}

		String e164Number = values.get("e164");

		Freepp.getConfig().put("key.client.features",
				Integer.parseInt(values.get("client_features")));

		// From here on getCurrentAccount and getSession resolve to this account, so these two
		// writes must come before any code that relies on the current account.
		Freepp.getConfig().put("key.cur.account.css", values.get("session"));
		Freepp.getConfig().put("key.cur.account.e164", e164Number);
		values.get("rs_proto");
		values.get("push_service_type");

		// An existing row is reused, so the object keeps any fields this method does not set
		// below.
		Account account = queryAccountFromDb(e164Number);
		if (account == null) {
			account = new Account();
		}

		account.number = e164Number;
		account.userEmail = values.get("email");
		account.userEmailAuth = values.get("email_validate");
		account.freeppId = values.get("freepp");
		account.userPassword = values.get("upwd");
		// The same code is stored as both the current and the registration country code.
		String countryCode = values.get("ccode");
		account.countryCode = countryCode;
		account.registerCountryCode = countryCode;

		String freeppPwd = values.get("pw");
		FileLog.log(TAG, "e164Number = " + e164Number);
		// Decryption is keyed with the E.164 number; the substring keeps only what precedes the
		// marker, e.g. "abc" followed by the marker yields "abc". If the marker is absent, indexOf
		// returns -1 and substring throws StringIndexOutOfBoundsException before anything is
		// saved.
		freeppPwd = CsLoginAESUtil.decryptDatas(e164Number, freeppPwd);
		// the decrypted value holds the password followed by a fixed marker
		account.password = freeppPwd.substring(0,
				freeppPwd.indexOf("929b47df661d423e89f2b694e0b4a744"));

		saveAccount(account);
		FileLog.log(TAG, "saveAccountData number = " + e164Number);
		FileLog.log(TAG, "saveAccountData freeppID = " + account.freeppId);
		FileLog.log(TAG, "saveAccountData cc = " + countryCode);

		values.get("user_nickname");
		values.get("user_profile_version");
		values.get("user_avatar_version");
		// Runs only after every config write above, so the sync sees the final values.
		UiSharePreferencesConfigMonitor.synAllKey();
	}

	/**
	 * Clears the data of the previous account and asks the loader service to
	 * refresh its data.
	 */
	public void clearOldAccountData() {

		// Order matters: old data is cleared and default sticker packages are restored before the
		// loader service is started with the refresh action, so the service starts from the
		// cleared state.
		LogoutManagerImpl.getInstance().clearData();
		StickerManager.getInstances().handlerDefaultStickerPkgForces();
		Intent loaderServiceIntent = new Intent(Freepp.context,
				FreeppLoaderService.class);
		loaderServiceIntent
				.setAction("action.refresh.data");
		Freepp.context.startService(loaderServiceIntent);
	}

	@Override
	public void callBackListener(ReqResponse response) {
		// Only response type 10062 is acted on; every other type falls through without effect.
		switch (response.getType()) {
		case 10062:
			Print.d(TAG, "callBackListener TYPE_CHECK_MYPROFILE");
			// On a nonzero result code the check time, flags and email stay as they were, but
			// synAllKey below still runs.
			if (response.getResultCode() == 0) {
				Freepp.getConfig().put("key.check.server.time",
						System.currentTimeMillis());
				// client_features must be present as a numeric string, or the cast or parseInt
				// throws before any field is saved.
				int client_features = Integer.parseInt((String) response
						.getHttpValue().get("client_features"));
				String email = (String) response.getHttpValue().get("email");
				String email_validate = (String) response.getHttpValue().get(
						"email_validate");

				Freepp.getConfig().put("key.client.features", client_features);

				Account account = getCurrentAccount();
				if (account != null) {
					account.userEmail = email;
					account.userEmailAuth = email_validate;
					saveAccount(account);
				}
			}
			UiSharePreferencesConfigMonitor.synAllKey();
			break;

		}
	}
	
	/**
	 * Steps run in order: store the new code, convert every contact number with it, update
	 * contacts, request a server sync, then notify the UI, so each later step works on the
	 * converted numbers. Each step is timed and logged. A null current number skips all of them.
	 */
	public void changeLocalCountryCode(String countryCode) {
		String currentE164 =config.getString("key.cur.account.e164", null);;
		if (currentE164 == null) {
			Print.i(TAG, "changeLocalCountryCode currentE164 is null.");
		} else {
			dao.updateLocalCoutryCode(currentE164, countryCode);
			ContactManager contactManager = ContactManagerImpl.getInstance();
			long startTime = System.currentTimeMillis();
			contactManager.forceChangeAllNumberToE164(countryCode);
			Print.d(TAG,
					"ConverAllNumber to new E164 time = "
							+ (System.currentTimeMillis() - startTime));
			startTime = System.currentTimeMillis(); 
			contactManager.updateFreeppContact();
			Print.d(TAG, "updateFreeppContact time = "
					+ (System.currentTimeMillis() - startTime));

			ContactManager.SynToServer syn = SynToServerImpl.getInstance();
			startTime = System.currentTimeMillis();
			syn.requestSynContact(false);
			Print.d(TAG, "sysAll contact time = "
					+ (System.currentTimeMillis() - startTime));
			
			UiOtherOperator.localCountryCodeChanged(countryCode);
		}
	}

}
