/*
 * Lets the user change the account password. Text watching keeps the OK button disabled until the
 * old, new and confirm fields are all non-empty. On click, the confirm field must equal the new
 * one and the new password must pass checkInput; only then is a non-cancelable progress dialog
 * shown and the request sent through Freepp.http_kit. The reply comes back through
 * callBackUIListener, registered with HttpCallbackManager in onCreate and removed in onDestroy.
 * Success stores the new password locally and closes the screen; failure shows an error dialog.
 */
package com.quarovex.freeppmobile.android.ui.setting;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.Toast;

import com.quarovex.freeppmobile.android.R;
import com.quarovex.freeppmobile.android.http.HttpCallbackManager;
import com.quarovex.freeppmobile.android.http.HttpUICallbackListener;
import com.quarovex.freeppmobile.android.http.ReqResponse;
import com.quarovex.freeppmobile.android.manager.impl.AccountManager;
import com.quarovex.freeppmobile.android.system.Freepp;
import com.quarovex.freeppmobile.android.ui.widget.SearchEditText;

/**
 * 修改密码
 */
public class AlterPasswordActivty extends Activity implements TextWatcher, HttpUICallbackListener {

	private SearchEditText mOldPassword;
	private SearchEditText mNewPassword;
	private SearchEditText mResetNewPassword;
	private Button mButtonAlertPasswordOk;
	private ProgressDialog mProDlg;
	
	/**
	 * Holds the new password captured at click time, so the success handler stores the value that
	 * was actually sent even if the field changes meanwhile.
	 */
	private String mNewPasswordNumber;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.alert_password);
		HttpCallbackManager.getInstance().registUIListener(this);
		initViews();
		viewListener();
	}
	
	public void showProDlg(String msg){
		mProDlg = new ProgressDialog(this);
		mProDlg.setMessage(msg);
		mProDlg.setCancelable(false);
		mProDlg.setCanceledOnTouchOutside(false);
		mProDlg.show();
	}
	
	public void hideProDlg(){
		if(mProDlg != null)
			mProDlg.dismiss();
	}

	public void initViews() {
		mOldPassword = (SearchEditText) findViewById(R.id.old_password);
		mNewPassword = (SearchEditText) findViewById(R.id.new_password);
		mResetNewPassword = (SearchEditText) findViewById(R.id.reset_new_password);
		mButtonAlertPasswordOk = (Button) findViewById(R.id.button_alert_password_ok);
		// Starts disabled because all three fields begin empty; afterTextChanged enables it.
		mButtonAlertPasswordOk.setEnabled(false);
		//设置编辑框长按无响应
		mOldPassword.setLongClickable(false);
		mNewPassword.setLongClickable(false);
		mResetNewPassword.setLongClickable(false);
		if(mNewPassword.isFocusable())
		mNewPassword.clearComposingText();
		if(mResetNewPassword.isFocusable())
		mResetNewPassword.clearComposingText();
	}

	public void viewListener() {
		mOldPassword.addTextChangedListener(this);
		mNewPassword.addTextChangedListener(this);
		mResetNewPassword.addTextChangedListener(this);

		mButtonAlertPasswordOk.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {

				// The new password is read without trimming, so leading or trailing spaces are
				// part of it.
				mNewPasswordNumber = AlterPasswordActivty.this.mNewPassword.getText().toString();
				String phone = AccountManager.getInstance().getCurrentAccount().number;

				// An empty old password does nothing here; the button is normally disabled in that
				// case anyway.
				if (!TextUtils.isEmpty(mOldPassword.getText())){

					// The comparison is exact, e.g. "secret1" and "Secret1" are treated as
					// inconsistent.
					if (mResetNewPassword.getText().toString().equals(mNewPasswordNumber)) {
						if (checkInput())
						{
							showProDlg(getString(R.string.STR_CALL_PROGRESS_TEXT));
							// Sends the current account's number along with the old and new
							// passwords as typed.
							Freepp.http_kit.change_password(
									phone,
									mOldPassword.getText().toString(),
									mNewPasswordNumber);
						}
					}
					else
					{
						/* 两次密码不一致 */
						showErrorDialog(R.string.STR_TWO_TIMES_INCONSISTENT);
					}
				}
			}
		});
	}

	/**
	 * Both showErrorDialog variants build a dialog that can only be closed with its OK button,
	 * since back and outside touches are disabled.
	 */
	private void showErrorDialog(int msgInt)
	{
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setMessage(msgInt).setPositiveButton(R.string.STR_VALIDATE_OK, new DialogInterface.OnClickListener()
		{
			@Override
			public void onClick(DialogInterface dialog, int which)
			{
				if (dialog != null)
					dialog.dismiss();
			}
		});

		AlertDialog dialog = builder.create();
		dialog.setCancelable(false);
		dialog.setCanceledOnTouchOutside(false);
		dialog.show();
	}

	private void showErrorDialog(String msg)
    {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(msg).setPositiveButton(R.string.STR_VALIDATE_OK, new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog, int which)
            {
                if (dialog != null)
                    dialog.dismiss();
            }
        });

        AlertDialog dialog = builder.create();
        dialog.setCancelable(false);
        dialog.setCanceledOnTouchOutside(false);
        dialog.show();
    }
	
	/**
	 * Result code 0 means success; any other code goes to httpFailed, which also closes the
	 * progress dialog.
	 */
	public void checkPasswordRes(ReqResponse reqResponse) {
		int result = reqResponse.getResultCode();
		if (0 == result)
		{
			if(!TextUtils.isEmpty(mNewPasswordNumber)) {
			    AccountManager.getInstance().changeLocalUserPassword(mNewPasswordNumber);
			}
			hideProDlg();
			Toast.makeText(this, R.string.STR_PASSWORD_CHANGE_SUCCESS, Toast.LENGTH_LONG).show();
			finish();
		}
		else
		{
			httpFailed(result);
		}
	}

	/**
	 * Appends the code to the message, e.g. 1050 gives the original-password-incorrect text
	 * followed by "1050". Unknown codes fall back to the connect-failed text and still show the
	 * code.
	 */
	public void httpFailed(int result)
	{
		String msg;
		switch (result)
        {
		case 1000:
			msg = getString(R.string.STR_SYSTEM_BUSY_TIP) + result;
			break;
		case 1007:
		case 1050:
			msg = getString(R.string.STR_ORIGINAL_PASSWORD_INCORRECT) + result;
			break;
		case -9999:
			msg = getString(R.string.STR_NEWCALL_CONNECTSERVICE_FAILED) + result;
			break;
		default:
			msg = getString(R.string.STR_CONNECT_FAILED_PLEASE_TRY_AGAIN) + result;
			break;
		}
		hideProDlg();
		showErrorDialog(msg);
	}

	/**
	 * Only the new password is checked here: it must be non-empty and at least 6 characters, so
	 * "abc12", of length 5, gets the length message.
	 */
	public boolean checkInput() {

		boolean flag = false;
		String pwd = mNewPassword.getText().toString();
		String msg = "";
		if (TextUtils.isEmpty(pwd))
		{
			msg = getString(R.string.TOAST_INPUTPASSWORD_SETTINGS);
		}
		else if (pwd.length() < 6)
		{
			msg = getString(R.string.STR_PASSWORD_LENGTH_NOT_ENOUGH);
		}
        if (!TextUtils.isEmpty(msg))
        {
            showErrorDialog(msg);
        }
        else
        {
            flag = true;
        }
		return flag;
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
	public void beforeTextChanged(CharSequence s, int start, int count, int after) {
	}

	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count) {
	}

	/**
	 * Runs after any of the three fields changes, since the activity is the watcher for each. The
	 * argument is ignored and all three fields are re-read.
	 */
	@Override
	public void afterTextChanged(Editable s) {
		if (!TextUtils.isEmpty(mNewPassword.getText().toString())
				&& !TextUtils.isEmpty(mOldPassword.getText().toString()) && !TextUtils.isEmpty(mResetNewPassword.getText().toString())) {
			mButtonAlertPasswordOk.setEnabled(true);
		} else {
			mButtonAlertPasswordOk.setEnabled(false);
		}
	}

	@Override
	public void callBackUIListener(ReqResponse reqResponse) {

		// Only responses of type 10028 are handled; others are ignored.
		if (reqResponse != null)
		{
			switch (reqResponse.getType())
            {
			case 10028:
				checkPasswordRes(reqResponse);
				break;

			}
		}

	}
	
	@Override
	protected void onDestroy() {
		HttpCallbackManager.getInstance().unReisterUIListener(this);
		super.onDestroy();
	}
}
