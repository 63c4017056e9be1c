/*
 * Lets a user whose country code and mobile number are already stored in config log in with a
 * password, or ask for a pincode to reset it. Button clicks send HTTP requests through
 * Freepp.http_kit. Replies come back through callBackListener, which is registered with
 * HttpCallbackManager in onCreate and removed in onDestroy, and are routed by response type to the
 * login or pincode handlers. A successful login clears data of a different earlier account, saves
 * the new account data and opens either the local-country page or the main page. A successful
 * pincode request opens PincodeActivity, and failures show a message in the prompt text view.
 */
package com.quarovex.freeppmobile.android.ui.reg;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.quarovex.freeppmobile.android.R;
import com.quarovex.freeppmobile.android.http.HttpCallbackListener;
import com.quarovex.freeppmobile.android.http.HttpCallbackManager;
import com.quarovex.freeppmobile.android.http.ReqResponse;
import com.quarovex.freeppmobile.android.manager.impl.AccountManager;
import com.quarovex.freeppmobile.android.manager.impl.NavigationManager;
import com.quarovex.freeppmobile.android.system.Freepp;
import com.quarovex.freeppmobile.android.system.NotifiProcess;
import com.quarovex.freeppmobile.android.ui.MainActivity;
import com.quarovex.freeppmobile.android.ui.widget.SearchEditText;
import com.quarovex.freeppmobile.android.utility.AnalyticsUtil;
import com.quarovex.freeppmobile.android.utility.DeviceUtil;
import com.quarovex.freeppmobile.android.utility.Print;
import com.quarovex.freeppmobile.android.utility.e164.E164Util;

import java.util.Map;

/**
 * Description: User input his login password. If the user forgot his login
 * password, he can request a verification code and go on to the pincode page.
 */
public class PwdInputActivity extends Activity implements View.OnClickListener,
		TextWatcher, HttpCallbackListener {
	/**
	 * Log tag passed to Print.i by login and getPincode.
	 */
	public static final String TAG = PwdInputActivity.class.getSimpleName();
	private TextView mTxtPrompting;
	private Button mBtnLogin;
	private SearchEditText mEditorPwd;

	/**
	 * Holds the most recent progress dialog; showProDlg replaces this reference on each call and
	 * hideProDlg dismisses whatever it points to.
	 */
	private ProgressDialog mProDlg;

	/**
	 * Filled and trimmed by initData; every request and the account comparison join these two
	 * values into an E.164 number.
	 */
	private String mCCode = "";
	private String mRawNum = "";

	/**
	 * Set only in openMainPage from common config, with 0 when the key is missing, and passed to
	 * the launch image request.
	 */
	private int m_width;
	private int m_height;


	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.pwd_input);
		// add listener.
		HttpCallbackManager.getInstance().registListener(this);

		// initViews wires the listeners and clears the editor; initData then reads the stored
		// country code and number used by login and getPincode.
		initViews();
		initData();
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Clears any leftover prompt message each time the page returns to the foreground.
		prompt("");
		AnalyticsUtil.onResume(this);
	}

	@Override
	protected void onPause() {
		super.onPause();
		AnalyticsUtil.onPause(this);
	}

	@Override
	protected void onDestroy() {
		// remove listener.
		HttpCallbackManager.getInstance().unRegistListener(this);
		// The listener is already unregistered here, so no later HTTP reply reaches this activity;
		// any progress dialog still showing is dismissed.
		hideProDlg();
		super.onDestroy();
	}

	@Override
	public void onBackPressed() {
		// RegisterActivity is started before the default back handling finishes this activity.
		openCheckPage();
		super.onBackPressed();
	}

	public void initViews() {
		mTxtPrompting = (TextView) findViewById(R.id.txt_prompting);
		mEditorPwd = (SearchEditText) findViewById(R.id.editor_pwd);

		TextView txtPwdLost = (TextView) findViewById(R.id.txt_pwd_lost);
		txtPwdLost.setOnClickListener(this);

		// The button's enabled state then follows the password text through afterTextChanged.
		mBtnLogin = (Button) findViewById(R.id.btn_login);
		mBtnLogin.setOnClickListener(this);

		// text watch.
		mEditorPwd.addTextChangedListener(this);
		// request focus.
		mEditorPwd.requestFocus();
		// enter.
		mEditorPwd.setOnKeyListener(new View.OnKeyListener() {
			@Override
			public boolean onKey(View v, int keyCode, KeyEvent event) {
				boolean handled = false;
				// Enter is consumed on both key-down and key-up, so the editor never acts on it
				// itself; the keyboard is hidden only on key-up, once per press.
				if (keyCode == KeyEvent.KEYCODE_ENTER) {
					if (event.getAction() == KeyEvent.ACTION_UP) {
						// hide soft input.
						DeviceUtil.hideSoftInput(v.getWindowToken());
					}
					handled = true;
				}
				return handled;
			}
		});

		// init data.
		mEditorPwd.setText("");
	}

	public void initData() {
		// A missing key yields an empty string, and surrounding spaces are trimmed.
		mCCode = Freepp.getConfig().getString(
				"key.cur.account.ccode", "").trim();
		mRawNum = Freepp.getConfig().getString(
				"key.cur.account.mobile", "").trim();
	}

	/**************************** View event ****************************/
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_login:
			AnalyticsUtil.onEvent(this, "UI_LOGIN_LOGIN"); 
			// Order here: clear the prompt, show the blocking dialog, hide the keyboard, then send
			// the request whose reply arrives later through callBackListener.
			if (checkInput()) {
				prompt("");
				showProDlg(getString(R.string.STR_SETTING_WAIT_LOGIN));
				// hide soft input.
				DeviceUtil.hideSoftInput(v.getWindowToken());
				// login account.
				login();
			}
			break;
		case R.id.txt_pwd_lost:
			prompt("");
			// A lost password only asks for confirmation; the pincode request is sent from the
			// dialog's positive button.
			showCheckDlg(getString(R.string.STR_RESET_THE_PASSWORD));
			break;
		default:
			break;
		}
	}

	/**
	 * Check the password.
	 * 
	 * @return true if the password is not empty and long enough.
	 */
	public boolean checkInput() {
		String pwd = mEditorPwd.getText().toString();
		String msg = "";
		boolean result = true;

		// The empty case is checked first so it gets its own message. For example, "abc" has
		// length 3, which is under 6, so the not-enough message is shown and false returned;
		// "abcdef" passes.
		if (TextUtils.isEmpty(pwd)) {
			msg = getString(R.string.STR_PASSWORD_LENGTH_NOT_EMPTY);
		} else if (pwd.length() < 6) {
			msg = getString(R.string.STR_PASSWORD_LENGTH_NOT_ENOUGH);
		}

		if (!TextUtils.isEmpty(msg)) {
			prompt(msg);
			result = false;
		}

		return result;
	}

	/**
	 * Show prompt msg.
	 * 
	 * @param msg
	 */
	public void prompt(final String msg) {
		// Posted through runOnUiThread so callers need not be on the UI thread; on the UI thread
		// it runs at once.
		runOnUiThread(new Runnable() {
			public void run() {
				mTxtPrompting.setText(msg);
			}
		});
	}

	/**
	 * Same as the String overload but takes a string resource id.
	 */
	public void prompt(final int msgId) {
		runOnUiThread(new Runnable() {
			public void run() {
				mTxtPrompting.setText(msgId);
			}
		});
	}

	/***************************** Http Request *****************************/

	/**
	 * Login with ccode,e164,password.
	 */
	public void login() {
		AnalyticsUtil.onEventBegin(this, "BG_LOGIN_LOGINACCOUNT");

		// The password is sent exactly as typed, without trimming; the reply is handled when
		// callBackListener routes it to LoginRes.
		String e164 = E164Util.getInstance().convertToE164NoUserCache(mRawNum,
				mCCode);
		String pwd = mEditorPwd.getText().toString();

		Print.i(TAG, "-- Login(),e164:" + e164);

		Freepp.http_kit.login_account(e164, pwd);
	}

	public void LoginRes(ReqResponse res) {
		if (res != null) {
			// Result code 0 is success; any other code goes to httpFailed, and a null response is
			// ignored.
			int result = res.getResultCode();
			if (result == 0) {
				loginSucc(res);
			} else {
				httpFailed(result);
			}
		}
	}

	public void loginSucc(ReqResponse res) {
		// Old account data is cleared before the new values are saved. The next page is chosen
		// from config, and the dialog is hidden and this page finished only after that page is
		// started.
		AnalyticsUtil.onEventEnd(this, "BL_USER_ENTER");
		AnalyticsUtil.onEventEnd(this, "BG_LOGIN_LOGINACCOUNT");
		// clear old account data first.
		clearAccountData();
		// save data.
		saveLoginData(res);
		// open next page.
		openNextPage();
		// hide progress dlg.
		hideProDlg();
		// finish self.
		finish();
	}

	/**
	 * clear old account data when another account logs in.
	 */
	public void clearAccountData() {
		String uiE164 = E164Util.getInstance().convertToE164NoUserCache(
				mRawNum, mCCode);
		String curE164 = Freepp.getConfig().getString(
				"key.cur.account.e164", "");
		String oldE164 = Freepp.getConfig().getString(
				"key.old.account.e164", "");

		// The typed number is compared, ignoring case, with the current account, or with the old
		// account when there is no current one. For example, current A and typed B clears; no
		// current, old A and typed A keeps the data; if both are empty, nothing is cleared.
		if (!TextUtils.isEmpty(curE164)) {
			// not same with old account.
			if (!uiE164.equalsIgnoreCase(curE164)) {
				AccountManager.getInstance().clearOldAccountData();
			}
		} else {
			if (!TextUtils.isEmpty(oldE164)) {
				if (!uiE164.equalsIgnoreCase(oldE164)) {
					AccountManager.getInstance().clearOldAccountData();
				}
			}
		}
	}

	/**
	 * Save login data.
	 * 
	 * @param res
	 */
	public void saveLoginData(ReqResponse res) {
		String uiE164 = E164Util.getInstance().convertToE164NoUserCache(
				mRawNum, mCCode);
		String pwd = mEditorPwd.getText().toString();
		// The server's values are extended with ccode, e164 and upwd, which overwrite any entries
		// of the same name, before the whole map is saved.
		Map<String, String> values = res.getHttpValue();
		values.put("ccode", mCCode);
		values.put("e164", uiE164);
		values.put("upwd", pwd);
		// save account data.
		AccountManager.getInstance().saveAccountData(values);
	}

	/**
	 * Get pincode.
	 */
	public void getPincode() {

		String e164 = E164Util.getInstance().convertToE164NoUserCache(mRawNum,
				mCCode);

		Print.i(TAG, "-- Get_pincode(),e164:" + e164 + ",ccode:" + mCCode
				+ ",rawNum:" + mRawNum);

		// The second argument is passed as null; the reply comes back through getPincodeRes.
		Freepp.http_kit.get_pincode(e164, null);
	}

	/**
	 * Get pincode http callback.
	 * 
	 * @param res
	 */
	public void getPincodeRes(ReqResponse res) {
		if (res != null) {
			int result = res.getResultCode();
			if (result == 0) {
				getPincodeSucc(res);
			} else {
				httpFailed(result);
			}
		}
	}

	/**
	 * Get pincode successfully.
	 * 
	 * @param res
	 */
	public void getPincodeSucc(ReqResponse res) {
		String status = (String) res.getHttpValue().get("pinstatus");

		// Status "0" means failure here. Status "3" also reads an email address to pass on, and
		// any other status passes an empty email.
		if (status.equals("0")) {
			// On this path the progress dialog is closed and the user stays on this page.
			prompt(getString(R.string.STR_FAILED_VERRIFICATION_CODE));
			hideProDlg();

		} else {

			String email = "";
			if (status.equals("3")) {
				email = (String) res.getHttpValue().get("email");
			}

			// open pincode page.
			String pinMode = (String) res.getHttpValue()
					.get("pinmode");
			// pinmode and status are forwarded as extras, and this page is finished once the
			// pincode page is started.
			openPincodePage(pinMode, status, email);
			hideProDlg();
			finish();
		}
	}

	/**
	 * If process the http request is failed, show the prompt message.
	 */

	public void httpFailed(int result) {
		String msg = "";
		// Each listed code gets its own message and any other code gets the generic connect-failed
		// text.
		switch (result) {
		case 1000:
			msg = getString(R.string.STR_SYSTEM_BUSY_TIP);
			break;
		case 1002:
			msg = getString(R.string.STR_EXCESSIVE_APPLICATION_NUMBER_PLEASE_TRY_AGAIN);
			break;
		case 1008:
			msg = getString(R.string.STR_MMS_CLASSIC_NUMBER_INCORRECT);
			break;
		case 1019:
			msg = getString(R.string.STR_NUMBER_HAS_BEEN_DISABILE);
			break;
		case 300003:
			msg = getString(R.string.STR_WRONG_PASSWORD);
			break;
		default:
			msg = getString(R.string.STR_CONNECT_FAILED_PLEASE_TRY_AGAIN);
			break;
		}
		hideProDlg();
		// prompt the error code.
		if (result != 1019) {
			msg = msg + "(" + result + ")";
			prompt(msg);
		}
	}

	/**
	 * Open next page.
	 */
	public void openNextPage() {
		// The config flag decides whether the user must set a local country before reaching the
		// main page.
		boolean needSetLocal = Freepp.getConfig().isNeedSetLocalCountry();
		if (needSetLocal) {
			openLocalSetPage();
		} else {
			// open main page.
			openMainPage();
		}
	}

	/**
	 * Open local set page.
	 */
	private void openLocalSetPage() {
		Intent intent = new Intent(this, LocalSetActivity.class);
		intent.setAction("aciton_local_set");
		startActivity(intent);
	}

	/**
	 * Open main page.
	 */
	private void openMainPage() {

		// prepare the daemon.
		NotifiProcess.prepareDaemon();

		// Both sizes come from common config and default to 0 when unset.
		m_width = Freepp.getCommonConfig().getInt("key.screen.whit", 0);		
		m_height = Freepp.getCommonConfig().getInt("key.screen.height", 0);
		Freepp.http_kit.getlaunchImage(m_width, m_height);
		
		
		// update square items.
		NavigationManager.getInstance().squareItemsGet();
		Intent intent = new Intent(this, MainActivity.class);
		startActivity(intent);
	}

	/**
	 * open pincode activity.
	 * 
	 */
	private void openPincodePage(String sendMode, String sendType, String email) {
		Intent intent = new Intent(this, PincodeActivity.class);
		// sendMode carries the server's pinmode and sendType its pinstatus, read by
		// PincodeActivity under these keys.
		intent.putExtra("key.pincode.mode", sendMode);
		intent.putExtra("key.pincode.status", sendType);
		intent.putExtra("key.email", email);
		startActivity(intent);
	}

	/**
	 * open check page.
	 */
	private void openCheckPage() {
		Intent intent = new Intent(this, RegisterActivity.class);
		startActivity(intent);
	}

	/****************************** Utils ******************************/
	/**
	 * show progress dialog.
	 */
	public void showProDlg(String msg) {
		// Neither the back key nor an outside touch can cancel the dialog, so it stays up until
		// hideProDlg is called.
		mProDlg = new ProgressDialog(this);
		mProDlg.setMessage(msg);
		mProDlg.setCancelable(false);
		mProDlg.setCanceledOnTouchOutside(false);
		mProDlg.show();
	}

	public void hideProDlg() {
		runOnUiThread(new Runnable() {
			public void run() {
				// The null check covers calls made before any dialog was shown, such as from
				// onDestroy.
				if (mProDlg != null) {
					mProDlg.dismiss();
				}
			}
		});
	}

	public void showCheckDlg(String msg) {
		// The positive button shows the progress dialog and sends the pincode request; the
		// negative button has no listener and only closes the dialog.
		new AlertDialog.Builder(this)
				.setTitle(R.string.graffiti_dialog_title).setMessage(msg)
				.setPositiveButton(R.string.STR_VALIDATE_OK,
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								showProDlg(getString(R.string.STR_CALL_PROGRESS_TEXT));
								getPincode();
								AnalyticsUtil.onEvent(PwdInputActivity.this,
										"UI_PASSWORDRESET_APPLY");
							}
						}).setNegativeButton(R.string.STR_VALIDATE_CANCEL, null)
				.create().show();
	}

	/****************************** HttpRequest callback and TextChanged listener ******************************/

	@Override
	public void callBackListener(ReqResponse reqResponse) {
		if (reqResponse != null) {
			// Only two response types are acted on: one goes to LoginRes, the other to
			// getPincodeRes. Null responses and any other types are ignored.
			switch (reqResponse.getType()) {
			case 10021:
				LoginRes(reqResponse);
				break;
			case 10024:
				getPincodeRes(reqResponse);
				break;
			}
		}
	}

	@Override
	public void beforeTextChanged(CharSequence s, int start, int count,
			int after) {

	}

	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count) {

	}

	@Override
	public void afterTextChanged(Editable s) {
		// Any non-empty text enables the button, so "abc" enables it even though checkInput will
		// still reject it for length.
		if (TextUtils.isEmpty(s.toString())) {
			mBtnLogin.setEnabled(false);
		} else {
			mBtnLogin.setEnabled(true);
		}

	}
}
