/*
 * Lets the user set an authorization code on the device at the IP passed in the launching intent.
 * It talks to the device through CamtalkCgiUtil, using the intent's session cookie and this
 * activity as the response listener. Confirm validates the code, shows a blocking wait dialog and
 * fetches the device's web list. When that reply comes back, the code is added under auth_code and
 * the list is sent back with setWebList. A successful type 1 reply records the code through
 * NotifiProcess and closes the screen; network errors, non-200 status and parse failures close the
 * dialog and show a toast.
 */
package com.quarovex.freeppmobile.android.ui.device;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.quarovex.freeppmobile.android.R;
import com.quarovex.freeppmobile.android.system.NotifiProcess;
import com.quarovex.freeppmobile.android.ui.BaseActivity;
import com.quarovex.freeppmobile.android.ui.device.util.CamtalkCgiUtil;
import com.quarovex.freeppmobile.android.utility.Print;
import com.quarovex.freeppmobile.android.utility.UiControlBtnByEditTextEnable;

import java.util.List;
import java.util.Locale;

import org.json.JSONObject;

public class CamtalkSettingAuthCodeActivity extends BaseActivity implements View.OnClickListener,
				CamtalkCgiUtil.OnCamtalkCgiResponse {

	
	private static String TAG = CamtalkSettingAuthCodeActivity.class.getSimpleName();
	
	private String mIp;
	private String mCookie;
	private String mNumber;
	private EditText mAuthCodeEdit;
	private ProgressDialog mWaitDialog;
	private TextView mPasswordError;
	
	private CamtalkCgiUtil mCamtalkCgiUtil;
	
	/**
	 * Last text read by checkAuthCode, kept for the web-list write and for the NotifiProcess
	 * update once the device confirms.
	 */
	private String mAuthCode;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.camtalk_auth_code);
		
		mIp = getIntent().getStringExtra("ip");
		mCookie = getIntent().getStringExtra("cookie");
		mNumber = getIntent().getStringExtra("number");

		mCamtalkCgiUtil = new CamtalkCgiUtil(mIp);
		
		mCamtalkCgiUtil.setCookie(mCookie);
		mCamtalkCgiUtil.setListener(this);
		
		mAuthCodeEdit = (EditText) findViewById(R.id.auth_code_edittext);
		mPasswordError = (TextView) findViewById(R.id.txt_password_error);
		
		findViewById(R.id.btn_bottom_confirm).setOnClickListener(this);
		findViewById(R.id.btn_bottom_cancel).setOnClickListener(this);
		
		//Ui will auto control the confirm btn status by the auth code edit's text
		new UiControlBtnByEditTextEnable().control(mAuthCodeEdit, findViewById(R.id.btn_bottom_confirm));
	}

	@Override
	public void onResponse(CamtalkCgiUtil.CamtalkCgiResponse result) {
		// Replies can arrive after finish(), and dialogs and toasts are then skipped.
		if (isFinishing()) {
			Print.w(TAG, "this activity was finish, so onResponse return;");
			return;
		}
		
		if (result.exception != null || 200 != result.httpResponseCode) {
			dissMissDialog();
			Toast.makeText(this, R.string.STR_MMS_CREATE_CONV_NO_NETWORK, Toast.LENGTH_SHORT).show();
			return;
		}
		
		// The device flags an expired session with this header; the test ignores case, so "TRUE"
		// counts, and a missing header counts as not expired.
		List<String> cookies = result.httpReqponseHeader.get("x-camtalk-session-timeout");
		String string = cookies == null ? "" : cookies.get(0).toLowerCase(Locale.US);

		if ("true".equals(string)) {
			// Dropping the stored cookie keeps later requests from reusing the expired session
			// before the timeout dialog is shown.
			mCamtalkCgiUtil.setCookie(null);
			dissMissDialog();
			CamtalkCgiUtil.showCookieTimeoutDialog(this, mNumber, mIp);

		} else {
			try {
				switch (result.requestType) {
				case 1:
					// Type 1 is the final reply, so the wait dialog closes here; a JSON code of 0
					// means success, and any other value keeps the screen open for another try.
					dissMissDialog();
					JSONObject json = new JSONObject(result.content);
					if (0 == json.getInt("code")) {
						NotifiProcess.uiConfigFileChange("camtalk_verification_code", mNumber, mAuthCode);
						Toast.makeText(this, getString(R.string.STR_SETTING_SUCCESSFULL), Toast.LENGTH_SHORT).show();
						finish();
					} else {
						Toast.makeText(this, getString(R.string.STR_SETTING_FAILED), Toast.LENGTH_SHORT).show();
					}
					break;
				case 2:
					// Type 2 leaves the wait dialog up because a second request follows: the
					// fetched JSON gets auth_code set to the validated code and is posted back
					// whole through setWebList.
					JSONObject allWebJson = new JSONObject(result.content);
					allWebJson.put("auth_code", mAuthCode);
					mCamtalkCgiUtil.setWebList(allWebJson.toString());
					break;
				}
			} catch (Exception e) {
				// Also covers malformed JSON or a missing code field, so the wait dialog does not
				// stay up after a bad reply.
				dissMissDialog();
				e.printStackTrace();
				Toast.makeText(this, R.string.STR_MMS_CREATE_CONV_NO_NETWORK,Toast.LENGTH_SHORT).show();
			}
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_bottom_confirm:
			if (checkAuthCode()) {
				showWaitDialog();
				// Starts the two-step exchange; each reply comes back through onResponse.
				mCamtalkCgiUtil.getWebList();
			}
			break;
		case R.id.btn_bottom_cancel:
			finish();
			break;
		}

	}
	
	/**
	 * Returns true only for text of at least four characters; null, empty or shorter text each get
	 * a toast and an inline error. For example "123" has length 3, fails the 4 > length test and
	 * returns false. mAuthCode is set whenever the text is non-null, even if it then fails.
	 */
	private boolean checkAuthCode() {
		boolean checkPass = false;
		
		Editable ed = mAuthCodeEdit.getText();
		if (null == ed) {
			Toast.makeText(this, getString(R.string.STR_AUTHORRIZATION_CODES_CAN_NOT_BE_EMPTY), Toast.LENGTH_SHORT).show();
			mPasswordError.setText(getString(R.string.STR_AUTHORRIZATION_CODES_CAN_NOT_BE_EMPTY));
			mPasswordError.setVisibility(View.VISIBLE);
			
		} else {
			
			mAuthCode = ed.toString();
			if (TextUtils.isEmpty(mAuthCode)) {
				Toast.makeText(this, getString(R.string.STR_AUTHORRIZATION_CODES_CAN_NOT_BE_EMPTY), Toast.LENGTH_SHORT).show();
				mPasswordError.setText(getString(R.string.STR_AUTHORRIZATION_CODES_CAN_NOT_BE_EMPTY));
				mPasswordError.setVisibility(View.VISIBLE);
				return checkPass;
			} 
			
			int length = mAuthCode.length();
			if (4 > length) {
				Toast.makeText(this, getString(R.string.STR_DIGIT_AUTHORRIZATION_CODES_CAN_IS_NOT_BE_ENOUHG), Toast.LENGTH_SHORT).show();
				mPasswordError.setText(getString(R.string.STR_DIGIT_AUTHORRIZATION_CODES_CAN_IS_NOT_BE_ENOUHG));
				mPasswordError.setVisibility(View.VISIBLE);
				return checkPass;
			}
			
			checkPass = true;
		}
		
		
		return checkPass;
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// A child screen can ask to close this one: its data is passed up as RESULT_OK whenever a
		// finish extra exists, but this activity finishes only if that extra is true.
		if (null != data && data.hasExtra("finish")) {
			setResult(RESULT_OK, data);
			if (data.getBooleanExtra("finish", false)) {
				finish();
			}
		}
	}
	
	/**
	 * The dialog is built once and reused; back and outside touches cannot cancel it, so only
	 * onResponse dismisses it.
	 */
	private void showWaitDialog() {
		
		if (null == mWaitDialog) {
			mWaitDialog = new ProgressDialog(this);
			mWaitDialog.setCancelable(false);
			mWaitDialog.setCanceledOnTouchOutside(false);
			mWaitDialog.setMessage(getString(R.string.STR_CALL_PROGRESS_TEXT));
		}
		
		mWaitDialog.show();
	}
	
	private void dissMissDialog() {
		if (null != mWaitDialog) {
			mWaitDialog.dismiss();
		}
	}
}
