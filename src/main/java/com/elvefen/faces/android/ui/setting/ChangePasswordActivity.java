/*
 * Changes the signed-in account's password in one of two modes, chosen by the
 * "key.force.change.pwd" config flag. The form is checked field by field, then a
 * CheckAndChangePassword command is pushed and its request id kept. The registered HTTP UI
 * callback matches each reply against that id and passes it to handleChangePasswordResult. In
 * forced mode the old-password row is hidden and filled with the stored password. Leaving the
 * screen logs out, and success clears the flag, logs out and opens the login screen. In normal
 * mode, success stores the new salted password on the account.
 */
package com.elvefen.faces.android.ui.setting;

import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.elvefen.faces.android.R;
import com.elvefen.faces.android.entity.nim.NIMAccount;
import com.elvefen.faces.android.http.HttpUiMessage;
import com.elvefen.faces.android.http.HttpUtil;
import com.elvefen.faces.android.http.NIMHttpCallbackManager;
import com.elvefen.faces.android.http.NIMHttpUICallbackListener;
import com.elvefen.faces.android.http.NIMReqResponse;
import com.elvefen.faces.android.http.command.CheckAndChangePassword;
import com.elvefen.faces.android.http.command.Commands;
import com.elvefen.faces.android.manager.impl.LogoutManagerImpl;
import com.elvefen.faces.android.manager.nim.CommandManager;
import com.elvefen.faces.android.manager.nim.NIMAccountManager;
import com.elvefen.faces.android.system.Freepp;
import com.elvefen.faces.android.ui.LoginActivity;
import com.elvefen.faces.android.ui.LoginByEmailActivity;
import com.elvefen.faces.android.ui.base.BaseActivity;
import com.elvefen.faces.android.utility.Print;
import com.elvefen.faces.android.utility.ThemeUtils;
import com.elvefen.faces.android.utility.Util;

public class ChangePasswordActivity extends BaseActivity implements NIMHttpUICallbackListener, View.OnClickListener, View.OnFocusChangeListener {
	
	private static final String TAG = ChangePasswordActivity.class.getSimpleName();
	public static final String INTENT_KEY_FORCE_RESET_PASSWORD = "intent.key.force.reset.password";
	
	private EditText etOldPwd, etNewPwd, etConfirmPwd;
	private NIMAccount currentAccount;
	private String currentPassword;
	private int currentRequestId;
	/**
	 * Read once in onCreate; it drives field visibility, validation, back behaviour and the
	 * success path.
	 */
	private boolean forceChangePw = false;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_account_info_change_password);
		// init data
		NIMHttpCallbackManager.getInstance().registUIListener(this);
		// Must be set before findViews, which hides the old-password row based on it.
		// getCurrentAccount must run before getCurrentPassword, which reads that account.
		forceChangePw = Freepp.getConfig().getBoolean("key.force.change.pwd",false);
		getCurrentAccount();
		getCurrentPassword();
		// init UI
		findViews();
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	protected void onPause() {
		super.onPause();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Unregisters the listener added in onCreate so that replies no longer reach this activity
		// after it is destroyed.
		NIMHttpCallbackManager.getInstance().unReisterUIListener(this);
	}

	@Override
	public void callBackUIListener(NIMReqResponse response) {
		if (response == null) {
			return;
		}

		// Only a reply whose tag equals the id returned by pushCommand is handled here; all other
		// replies are skipped. Before any submit, currentRequestId is 0.
		if (currentRequestId != response.getTag()) {
			return;
		}

		int resId = Integer.valueOf(response.getRequestId());

		if (response.getResult() == null) {
			return;
		}

		String resultCode = response.getResult().getType();

		Print.d(TAG, "tag : " + response.getTag());

		switch (resId) {
		case Commands.API_TYPE_CHECK_AND_CHANGE_PWD:
		// Both request types go to the same handler.
		case HttpUiMessage.TYPE_CHANGE_PASSWORD:
			handleChangePasswordResult(resultCode, response);
			break;

		default:
			break;
		}
	}

	@Override
	public void onClick(View v) {
		int i = v.getId();
		if (i == R.id.btn_submit) {
			if (checkAllField()) {
				changePassword();
			}
		} else if (i == R.id.ll_back) {
			onBackPressed();
		}

	}

	@Override
	public void onBackPressed() {
		// In forced mode, backing out logs the user out rather than leaving the session signed in
		// with the password that must be replaced.
		if (forceChangePw) {
			LogoutManagerImpl.getInstance().logout();
		}
		super.onBackPressed();
	}

	@Override
	public void onFocusChange(View v, boolean hasFocus) {
		if (!hasFocus) {
			return;
		}
		switch (v.getId()) {
		default:
			break;
		}
	}

	private void findViews() {
		((RelativeLayout) findViewById(R.id.rl_title_bar)).setBackgroundColor(ThemeUtils.getColorByIndex());
		((LinearLayout) findViewById(R.id.ll_back)).setOnClickListener(this);
		
		etOldPwd = (EditText) findViewById(R.id.et_old_pwd);
		// In forced mode the old password is prefilled from the stored account, so the request
		// still carries it while the user sees only the new-password fields.
		if (forceChangePw) {
			findViewById(R.id.ll_old_pwd).setVisibility(View.GONE);
			etOldPwd.setText(currentPassword);
		}
		
		etNewPwd = (EditText) findViewById(R.id.et_new_pwd);
		etNewPwd.setOnFocusChangeListener(this);

		etConfirmPwd = (EditText) findViewById(R.id.et_confirm_pwd);
		etConfirmPwd.setOnFocusChangeListener(this);

		Button btnCommit = (Button) findViewById(R.id.btn_submit);
		btnCommit.setBackgroundColor(ThemeUtils.getColorByIndex());
		btnCommit.setOnClickListener(this);
	}

	private void getCurrentAccount() {
		currentAccount = NIMAccountManager.getInstance().getCurrentAccount();
	}

	private void getCurrentPassword() {
		if (currentAccount != null) {
			currentPassword = currentAccount.getPassword();
		}
	}

	private boolean checkOldPasswordField() {
		// Skipped in forced mode, where the hidden field already holds the stored password.
		if (forceChangePw) {
			return true;
		}
		String hintMessage;
		// check empty
		if (etOldPwd.getText().toString().isEmpty()) {
			hintMessage = getString(R.string.STRID_070_007);
			Print.toast(hintMessage);
			return false;
		}
		return true;
	}

	private boolean checkNewPasswordField() {
		// A non-zero value is the string resource id of the rule the new password breaks; 0 means
		// it passes.
		int resId = Util.getPasswordErrorMsgId(etNewPwd.getText().toString());
		if (resId != 0) {
			Print.toast(getString(resId));
			return false;
		}
		
		// Also applies in forced mode, where the old field holds the stored password, so the new
		// password must differ from it.
		if (etOldPwd.getText().toString().equals(etNewPwd.getText().toString())) {
			String hintMessage = getString(R.string.STRID_070_012);
			Print.toast(hintMessage);
			return false;
		}
	
		return true;
	}
	
	private boolean checkConfirmPasswordField() {
		String hintMessage;
		if (etConfirmPwd.getText().toString().isEmpty()) {
			hintMessage = getString(R.string.STRID_070_009);
			Print.toast(hintMessage);
			return false;
		}
		if (!etConfirmPwd.getText().toString().equals(etNewPwd.getText().toString())) {
			hintMessage = getString(R.string.STRID_070_013);
			Print.toast(hintMessage);
			return false;
		}
		return true;
	}

	private boolean checkAllField() {
		// Stops at the first failing field, so only one toast is shown.
		if (!checkOldPasswordField()) {
			return false;
		}
		if (!checkNewPasswordField()) {
			return false;
		}
		if (!checkConfirmPasswordField()) {
			return false;
		}
		return true;
	}

	private void changePassword() {
		// The progress dialog is shown before the connectivity check; handleChangePasswordResult
		// hides it when the reply arrives.
		showProDlg(null, null);
		if (HttpUtil.isInternetAvailable()) {
			CheckAndChangePassword checkAndChangePassword = new CheckAndChangePassword(etOldPwd.getText().toString(), etNewPwd.getText().toString(), forceChangePw);
			// callBackUIListener compares this returned id against each reply's tag.
			currentRequestId = CommandManager.getInstance().pushCommand(checkAndChangePassword);
		} else {
			// When offline, an alert is shown and its OK button closes the screen without sending
			// anything.
			showAlertDialogWithOK(getString(R.string.STRID_070_001), getString(R.string.STRID_066_022), new DialogInterface.OnClickListener() {

				@Override
				public void onClick(DialogInterface arg0, int arg1) {
					finish();
				}
			});
		}
	}

	private void handleChangePasswordResult(String resultCode, NIMReqResponse response) {
		try {
			hideProDlg();
			// Any other result type is shown as-is in an error dialog, and the screen stays open
			// for another try.
			if (resultCode.equals("ChangePassword.Success")) {
				if (forceChangePw) {
	                NotificationManager nm = (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);
	                // Cancels all of the app's notifications before logging out.
	                nm.cancelAll();
					LogoutManagerImpl.getInstance().logout();
					LogoutManagerImpl.getInstance().changeAccount();
					// With the flag removed, a later onCreate reads false and opens in normal
					// mode.
					Freepp.getConfig().remove("key.force.change.pwd");
					// return to the login screen
					Intent intent = new Intent();
					String currAccountType = Freepp.getConfig().getString("key.cur.account.type", "mobile");
					Print.d(TAG, "currAccountType:" + currAccountType);
					// The account type picks the login screen: "mobile", which is also the
					// default, goes to LoginActivity, and any other value goes to
					// LoginByEmailActivity.
					if (TextUtils.equals(Freepp.getConfig().getString("key.cur.account.type", 
							"mobile"), 
							"mobile")) {
						intent.setClass(this, LoginActivity.class);
						intent.putExtra("is_logout", true);
					} else {
						intent.setClass(this, LoginByEmailActivity.class);
						intent.putExtra("is_logout", true);
					}
					// NEW_TASK combined with CLEAR_TASK empties the back stack, so pressing back
					// on the login screen does not return to this activity.
					intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
					startActivity(intent);
				} else {
					// In normal mode the locally stored password is updated so it matches the
					// server: the salted new password, as log-in keeps it.
					currentAccount.setPassword((String) response.getTransmissionValue().get("saltedPWD"));
					NIMAccountManager.getInstance().saveAccount(currentAccount);
				}
				Print.toast(getString(R.string.STRID_070_014));
				finish();
			} else {
				showErrorAlertDialog(getString(R.string.STRID_070_001), resultCode, null);
			}
		} catch (Exception e) {
			// Any exception thrown while handling the reply is reported through HttpUtil.showError
			// with the server result instead of propagating.
			e.printStackTrace();
			HttpUtil.showError(response.getResult(), "ChangePassword");
		}

	}

}
