/*
 * Lets the user choose a password after phone-number verification, either to register a new
 * account or to set or reset the password of an existing one, and then logs in with it. The intent
 * action read in initData decides the tip text, the title wording, the analytics event names,
 * whether continue calls register or setPwd, and which page comes next. The country code and
 * mobile number come from config and are converted to E.164 for every request. Requests go out
 * through Freepp.http_kit and replies come back through callBackListener, which routes them by
 * type. A successful register or setPwd chains into login, and a successful login saves the
 * account data and opens the next page.
 */
package com.quarovex.freeppmobile.android.ui.reg;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;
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
import com.quarovex.freeppmobile.android.system.Freepp;
import com.quarovex.freeppmobile.android.system.NotifiProcess;
import com.quarovex.freeppmobile.android.ui.MainActivity;
import com.quarovex.freeppmobile.android.ui.widget.SearchEditText;
import com.quarovex.freeppmobile.android.utility.AnalyticsUtil;
import com.quarovex.freeppmobile.android.utility.DeviceUtil;
import com.quarovex.freeppmobile.android.utility.Print;
import com.quarovex.freeppmobile.android.utility.e164.E164Util;

import java.util.Map;

public class PwdSetActivity extends Activity implements View.OnClickListener,TextWatcher,HttpCallbackListener{
public static final String TAG = PwdSetActivity.class.getSimpleName();
public static final String ACTION_PWD_SET_OLD_ACC="action.pwd.set.old.acc";
public static final String ACTION_PWD_SET_NEW_ACC="action.pwd.set.new.acc";
public static final String ACTION_PWD_RESET="action.pwd.reset.old.acc";
/**
 * Intent extra holding the challenge string that setPwd sends with reset_password; a missing extra
 * is sent as an empty string.
 */
public static final String KEY_CHANLLENGE="challenge";
public static final String ACTION_PWD_SET_OLD_EXPIRED="action.pwd.set.old.expired";


private TextView mTxtTitle;
private TextView mTxtPrompting;
private SearchEditText mEditorPwd1;
private SearchEditText mEditorPwd2;
private Button mBtnContinue;
private ProgressDialog mProDlg;
private TextView m_tipTextView;

/**
 * Starts as an empty string but is replaced by the intent action in initData, and every branch in
 * the screen compares against it.
 */
private String mActionFlag = "";
/**
 * Trimmed country code and mobile number loaded from config; the E.164 number is rebuilt from
 * these two each time it is needed.
 */
private String mCCode = "";
private String mRawNum = "";





@Override
protected void onCreate(Bundle savedInstanceState) {
	super.onCreate(savedInstanceState);
	setContentView(R.layout.pwd_set);
	// Paired with unRegistListener in onDestroy, so replies reach this screen only while it
	// exists.
	HttpCallbackManager.getInstance().registListener(this);
	initViews();
	initData();
	 // Computed after initData because that is where mRawNum and mCCode are loaded; before it both
	 // would still be empty strings.
	 String e164 = E164Util.getInstance().convertToE164NoUserCache(mRawNum, mCCode);   
	if (mActionFlag.equals(ACTION_PWD_SET_OLD_ACC)) {
		AnalyticsUtil.onEvent(this, "UI_PASSWORDRESET_SETPASSWORD");
		m_tipTextView.setText(getString(R.string.STR_USER_NOT_SETPASSWORD, e164));
	} else if (mActionFlag.equals(ACTION_PWD_SET_NEW_ACC))  {
	    m_tipTextView.setText(getString(R.string.STR_USER_NOT_REGISTER_SETPASSWORD, e164));
	} else if(mActionFlag.equals(ACTION_PWD_SET_OLD_EXPIRED)) {
		m_tipTextView.setText(getString(R.string.STR_PWD_SET_TIP, e164));
	} else {
    	// Any other action, including ACTION_PWD_RESET, hides the tip instead of filling it.
    	m_tipTextView.setVisibility(View.GONE);
	}
}


@Override
protected void onResume() {
	super.onResume();
	AnalyticsUtil.onResume(this);
	// Runs on every resume, so the reset-mode title, prompt and button text are applied again each
	// time.
	bindUiData();
}


@Override
protected void onPause() {
	super.onPause();
	AnalyticsUtil.onPause(this);
}

@Override
protected void onDestroy() {
	HttpCallbackManager.getInstance().unRegistListener(this);
	hideProDlg();
	super.onDestroy();
}

@Override
public void onBackPressed() {
	super.onBackPressed();
	// The default back handling finishes this screen first; the previous step is then reopened:
	// password input for a reset, RegisterActivity for every other action.
	openLastPage();
}

public void initViews() {
	mTxtTitle = (TextView)findViewById(R.id.txt_title);
	mTxtPrompting = (TextView)findViewById(R.id.txt_prompting);
	mEditorPwd1 = (SearchEditText)findViewById(R.id.editor_pwd1);
	mEditorPwd1.requestFocus();
	mEditorPwd2 = (SearchEditText)findViewById(R.id.editor_pwd2);
	mBtnContinue = (Button)findViewById(R.id.btn_continue);
	mBtnContinue.setOnClickListener(this);
	mEditorPwd1.addTextChangedListener(this);
	mEditorPwd2.addTextChangedListener(this);	
	// Enter on the second field is consumed on both key down and key up, and the keyboard is
	// hidden only on key up, so Enter never submits the form.
	mEditorPwd2.setOnKeyListener(new View.OnKeyListener() {
		@Override
		public boolean onKey(View v, int keyCode, KeyEvent event) {
			boolean ret = false;
			switch (keyCode) {
			case KeyEvent.KEYCODE_ENTER:
				ret = true;
				if (event.getAction() == KeyEvent.ACTION_UP) {
					IBinder binder =  v.getWindowToken();
					DeviceUtil.hideSoftInput(binder);						
				}
				break;
			}
			return ret;
		}
	});	
	// Setting empty text fires afterTextChanged, which sees two empty fields and disables the
	// continue button, so the screen starts with it disabled.
	mEditorPwd1.setText("");
	m_tipTextView = (TextView) findViewById(R.id.tip);
}

public void initData() {
	mActionFlag = getIntent().getAction();
	// Config keys for the account being registered or changed; a missing key yields an empty
	// string.
	mCCode = Freepp.getConfig().getString("key.cur.account.ccode", "").trim();
	mRawNum = Freepp.getConfig().getString("key.cur.account.mobile", "").trim();
}

public void bindUiData() {
	// The isEmpty check keeps a null action from reaching equals here.
	if((!TextUtils.isEmpty(mActionFlag))&&(mActionFlag.equals(ACTION_PWD_RESET))) {
		mTxtTitle.setText(R.string.STR_RESET_PASSWORD);
		mTxtPrompting.setTextColor(getResources().getColor(R.color.trgb_ff999999));
		mTxtPrompting.setText(R.string.STR_INPUT_6_to_20_DIGITS_LETTERS);
		mBtnContinue.setText(R.string.STR_SUBMIT);
	}
}

@Override
public void onClick(View v) {
	switch (v.getId()) {
	case R.id.btn_continue:
		if (mActionFlag.equals(ACTION_PWD_RESET)) {
			AnalyticsUtil.onEvent(this, "UI_PASSWORDRESET_SETPASSWORD");
		} else if (mActionFlag.equals(ACTION_PWD_SET_NEW_ACC)) {
		    AnalyticsUtil.onEvent(this, "UI_REGISTER_SETPASSWORD");
		} else {
			AnalyticsUtil.onEvent(this, "UI_ACCOUNT_SETPASSWORD");
		}
		// The progress dialog and request start only after validation passes; the new-account
		// action registers, while old, expired and reset actions all go through setPwd.
		if (checkInput()) {
			showProDlg(getString(R.string.STR_SETTING_WAIT_LOGIN));
			DeviceUtil.hideSoftInput(v.getWindowToken());	
			if (mActionFlag.equals(ACTION_PWD_SET_NEW_ACC)) {
				register();
			} else {
				setPwd();
			}
		}
		break;
	}
}

/**
 * Checks run in order: both fields non-empty, each at least 6 characters, then equal; the first
 * failure sets the message and focuses that field. For example, "abc12" and "abc123" fail the
 * length check on the first field before any mismatch is noticed. On failure a dialog is shown and
 * false is returned.
 */
public boolean checkInput() {
	boolean ret = true;
	String pwd1 = mEditorPwd1.getText().toString();
	String pwd2 = mEditorPwd2.getText().toString();
	String errorStr = "";
	if (TextUtils.isEmpty(pwd1)) {
		errorStr = getString(R.string.STR_PASSWORD_LENGTH_NOT_EMPTY);
	
		mEditorPwd1.requestFocus();
	} else if (TextUtils.isEmpty(pwd2)) {
		errorStr = getString(R.string.STR_PASSWORD_LENGTH_NOT_EMPTY);
		mEditorPwd2.requestFocus();
	} else if (pwd1.length() < 6) {
		errorStr = getString(R.string.STR_PASSWORD_LENGTH_NOT_ENOUGH);
		mEditorPwd1.requestFocus();
	} else if (pwd2.length() < 6) {
		errorStr = getString(R.string.STR_PASSWORD_LENGTH_NOT_ENOUGH);
		mEditorPwd2.requestFocus();
	} else if (!pwd1.equals(pwd2)) {
		errorStr = getString(R.string.STR_TWO_TIMES_INCONSISTENT);
	}
	if (!TextUtils.isEmpty(errorStr)) {
		prompt(errorStr, R.color.trgb_ffff0000);
		ret = false;
	}
	
	return ret;
}

/**
 * After a login, the new-account and old-account actions go to the email page, while reset and
 * expired go to the local country page when config asks for it and otherwise to the main page.
 */
public void openNextPage() {
	if (mActionFlag.equals(ACTION_PWD_SET_NEW_ACC)||mActionFlag.equals(ACTION_PWD_SET_OLD_ACC)) {
		openEmailPage();
	} else {
		boolean needSetLocal = Freepp.getConfig().isNeedSetLocalCountry();
		if (needSetLocal) {
			openLocalSetPage();
		} else {
			openMainPage();
		}
	}
		
}

public void openLastPage() {
	if (mActionFlag.equals(ACTION_PWD_RESET)) {
		openPwdInputPage();
	} else {
		openCheckPage();
	}
}

private void openLocalSetPage() {
	Intent intent = new Intent(PwdSetActivity.this,LocalSetActivity.class);
	intent.setAction("aciton_local_set");
	startActivity(intent);
}

/**
 * Posted with runOnUiThread so it can be called from the HTTP reply path as well as from onClick.
 * The dialog cannot be cancelled by back or outside touch; only the OK button dismisses it.
 */
private void prompt(final String msg,int color){
    runOnUiThread(new Runnable() {
    	@Override
    	public void run() {
        AlertDialog.Builder builder=new AlertDialog.Builder(PwdSetActivity.this);
        builder.setMessage(msg)
                .setPositiveButton(R.string.STR_VALIDATE_OK,new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog,int which) {
                        if (dialog!=null) {
                            dialog.dismiss();
                        }                            
        }
                });

        AlertDialog dialog=builder.create();
        dialog.setCancelable(false);
        dialog.setCanceledOnTouchOutside(false);
        dialog.show();
    	}
    });
}

public void register() {
	String e164 = E164Util.getInstance().convertToE164NoUserCache(mRawNum, mCCode);
	String pwd = mEditorPwd1.getText().toString();
	Print.i(TAG, "---Reg(),e164:" + e164 + ",num:" + mRawNum + ",ccode:" + mCCode);
	// The reply arrives in callBackListener as type 10020 and is handled by registerRes.
	Freepp.http_kit.register_account(e164, mCCode, pwd);
}
/**
 * A null response is ignored. Result code 0 means success and chains into login; any other code
 * goes to httpFailed.
 */
public void registerRes(ReqResponse res) {
	if (null != res) {
		int result = res.getResultCode();
		if (result == 0) {
			registerSucc();
		} else {
			httpFailed(result);
		}
	}
}
public void registerSucc() {
	login();
}
public void setPwd() {
	String e164 = E164Util.getInstance().convertToE164NoUserCache(mRawNum, mCCode);
	String pwd = mEditorPwd1.getText().toString();
	String ch = getIntent().getStringExtra(KEY_CHANLLENGE);
	if (null == ch) {
		ch = "";
	}
	Print.i(TAG, "--setPwd(),e164:" + e164);
	// The reply arrives as type 10029 and is handled by setPwdRes.
	Freepp.http_kit.reset_password(e164, pwd, ch);
}
public void setPwdRes(ReqResponse res) {
	if (null != res) {
		int result = res.getResultCode();
		if (result == 0) {
			setPwdSucc();
		} else {
			httpFailed(result);
		}
	}
}
public void setPwdSucc() {
	login();
}
/**
 * Starts a timed analytics event that is chosen by the action and ended in loginSucc. It uses the
 * same E.164 number and first-field password that were just registered or set. The reply arrives
 * as type 10021.
 */
public void login() {
	if (mActionFlag.equals(ACTION_PWD_RESET)) {
		AnalyticsUtil.onEventBegin(this, "BG_PASSWORDRESET_LOGINACCOUNT");
	} else if (mActionFlag.equals(ACTION_PWD_SET_NEW_ACC)) {
		AnalyticsUtil.onEventBegin(this, "BG_REGISTER_LOGINACCOUNT");
	} else {
		AnalyticsUtil.onEventBegin(this, "BG_ACCOUNT_LOGINACCOUNT");
	}

	String e164 = E164Util.getInstance().convertToE164NoUserCache(mRawNum, mCCode);
	String pwd = mEditorPwd1.getText().toString();
	Print.i(TAG, "--Login(),e164:" + e164);
	Freepp.http_kit.login_account(e164, pwd);
}
public void loginRes(ReqResponse res) {
	if (null != res) {
		int result = res.getResultCode();
		if (result == 0) {
			loginSucc(res);
		} else {
			httpFailed(result);
		}
	}
}
public void loginSucc(ReqResponse res) {
	AnalyticsUtil.onEventEnd(this, "BL_USER_ENTER");

	if (mActionFlag.equals(ACTION_PWD_RESET)) {
		AnalyticsUtil.onEventEnd(this, "BG_PASSWORDRESET_LOGINACCOUNT");
	} else if (mActionFlag.equals(ACTION_PWD_SET_NEW_ACC)) {
		AnalyticsUtil.onEventEnd(this, "BG_REGISTER_LOGINACCOUNT");
	} else {
		AnalyticsUtil.onEventEnd(this, "BG_ACCOUNT_LOGINACCOUNT");
	}

	// Old data is cleared before the new login data is saved, so the freshly saved account is not
	// wiped. The next page opens before finish so the flow continues.
	clearAccountData();
	saveLoginData(res);
	openNextPage();
	hideProDlg();
	finish();
}

/**
 * Compares the entered number with the current account, or with the previous account when there is
 * no current one, and clears the old account data only when they differ. For example, current
 * "+111" and entered "+222" clear the data; equal numbers, or both stored numbers empty, clear
 * nothing.
 */
public void clearAccountData() {
	String uiE164 = E164Util.getInstance().convertToE164NoUserCache(mRawNum, mCCode);
	String curE164 = Freepp.getConfig().getString("key.cur.account.e164", "");
	String oldE164 = Freepp.getConfig().getString("key.old.account.e164", "");

	if (!TextUtils.isEmpty(curE164)) {
		/* 
		 * when switch user,should clear old user data
		 */
		if (!uiE164.equalsIgnoreCase(curE164)) {
			AccountManager.getInstance().clearOldAccountData();
		}
	} else {
		/*
		 * no current account, so compare with the previous account.
		 */
		if (!TextUtils.isEmpty(oldE164)) {
			if (!uiE164.equalsIgnoreCase(oldE164)) {
				AccountManager.getInstance().clearOldAccountData();
			}
		}
	}
}
/**
 * Adds the country code, E.164 number and password to the value map from the login reply, then
 * hands the whole map to AccountManager.
 */
public void saveLoginData(ReqResponse res) {
	String e164 = E164Util.getInstance().convertToE164NoUserCache(mRawNum, mCCode);
	String pwd = mEditorPwd1.getText().toString();
	Map<String, String> values = res.getHttpValue();
	values.put("ccode", mCCode);
	values.put("e164", e164);
	values.put("upwd", pwd);
	AccountManager.getInstance().saveAccountData(values);
}
/**
 * Known result codes map to specific messages and unknown ones to a generic connect-failed text.
 * The code is appended in parentheses, so 300003 shows the wrong-password text followed by
 * "(300003)". Code 1019 hides the progress dialog but shows no prompt.
 */
public void httpFailed(int result) {
	String failStr = "";
	switch (result) {
	case 1000:
		failStr = getString(R.string.STR_SYSTEM_BUSY_TIP);
		break;
	case 1008:
		failStr = getString(R.string.STR_MMS_CLASSIC_NUMBER_INCORRECT);
		break;
	case 1009:
		failStr = getString(R.string.STR_COUNTRY_CODE_DOSE_NOT_EXIST);
		break;
	case 1019:
		failStr = getString(R.string.STR_NUMBER_HAS_BEEN_DISABILE);
		break;
	case 300003:
		failStr = getString(R.string.STR_WRONG_PASSWORD);
		break;
	default:
		failStr = getString(R.string.STR_CONNECT_FAILED_PLEASE_TRY_AGAIN);
		break;
	}
	hideProDlg();
	if (result != 1019) {
		failStr += "(" + result + ")";
		prompt(failStr, R.color.trgb_ffff0000);
	}
}

private void openMainPage() {
	NotifiProcess.prepareDaemon();
	Intent intent = new Intent(PwdSetActivity.this,MainActivity.class);
	startActivity(intent);
}
private void openEmailPage() {
	Intent intent = new Intent(PwdSetActivity.this,EmailSetActivity.class);
	intent.setAction("action.set.email");
	startActivity(intent);
}
private void openCheckPage() {
	Intent intent = new Intent(PwdSetActivity.this,RegisterActivity.class);
	startActivity(intent);
}
private void openPwdInputPage() {
	Intent intent = new Intent(PwdSetActivity.this,PwdInputActivity.class);
	startActivity(intent);
}

/**
 * Builds a new dialog on every call and replaces the reference. It cannot be cancelled, so the
 * user waits until hideProDlg runs.
 */
public void showProDlg(String msg) {
	mProDlg = new ProgressDialog(this);
	mProDlg.setMessage(msg);
	mProDlg.setCancelable(false);
	mProDlg.setCanceledOnTouchOutside(false);
	mProDlg.show();
}
/**
 * Cancels on the UI thread. The null check covers onDestroy running before any submit has shown a
 * dialog.
 */
public void hideProDlg() {
	PwdSetActivity.this.runOnUiThread(new Runnable() {
		@Override
		public void run() {
			if (mProDlg != null) {
				mProDlg.cancel();
			}			
		}
	});
}

@Override
public void callBackListener(ReqResponse reqResponse) {
	if (null != reqResponse) {
		// Only login, register and set-password replies are handled here; every other type is
		// ignored.
		switch (reqResponse.getType()) {
		case 10021:
			loginRes(reqResponse);
			break;
		case 10020:
			registerRes(reqResponse);
			break;
		case 10029:
			setPwdRes(reqResponse);
			break;
		default:
			break;
		}
	}
	
}

@Override
public void beforeTextChanged(CharSequence s, int start, int count, int after) {
	
}

@Override
public void onTextChanged(CharSequence s, int start, int before, int count) {
	
}

/**
 * Enables continue only while both fields are non-empty; length and match are checked later, in
 * checkInput when the button is clicked.
 */
@Override
public void afterTextChanged(Editable s) {
	String pwd1 = mEditorPwd1.getText().toString();
	String pwd2 = mEditorPwd2.getText().toString();
	if ((!TextUtils.isEmpty(pwd1)) && (!TextUtils.isEmpty(pwd2))) {
		mBtnContinue.setEnabled(true);
	} else {
		mBtnContinue.setEnabled(false);
	}
}
}
