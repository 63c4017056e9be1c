/*
 * Lets the user change the account email address. The OK button validates the input locally, shows
 * a non-cancelable progress dialog and sends the update through Freepp.http_kit. The reply arrives
 * later through callBackUIListener, so the activity registers with HttpCallbackManager in onCreate
 * and unregisters in onDestroy. On success the local account is updated and a dialog says a mail
 * was sent; on failure the progress dialog is closed and an error text is shown inline.
 */
package com.quarovex.freeppmobile.android.ui.setting;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.TextView;

import com.quarovex.freeppmobile.android.R;
import com.quarovex.freeppmobile.android.http.HttpCallbackManager;
import com.quarovex.freeppmobile.android.http.HttpUICallbackListener;
import com.quarovex.freeppmobile.android.http.ReqResponse;
import com.quarovex.freeppmobile.android.manager.impl.AccountManager;
import com.quarovex.freeppmobile.android.system.Freepp;
import com.quarovex.freeppmobile.android.ui.BaseActivity;
import com.quarovex.freeppmobile.android.ui.widget.SearchEditText;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * 修改邮箱
 */
public class AlterEmailActivty extends BaseActivity implements HttpUICallbackListener {
	public static final String ACTION_SET_EMAIL = "action.set.email";
	private SearchEditText mEmailEditText;
	private Button mEmailOkButton;
	private Button mEmailCanceButton;
	private TextView mCheckTextView, mErrorTextView;
	private ProgressDialog mProDlg;
	/**
	 * Never reassigned in this class, so it stays ACTION_SET_EMAIL and the success dialog's OK
	 * button finishes the activity.
	 */
	private String mActionFlag = ACTION_SET_EMAIL;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.alert_email);
		HttpCallbackManager.getInstance().registUIListener(this);
		initViews();
		viewListener();
	}

	public void initViews() {
		mCheckTextView = (TextView) findViewById(R.id.txt_check);
		mErrorTextView = (TextView) findViewById(R.id.txt_error);
		mEmailEditText = (SearchEditText) findViewById(R.id.email_editText);
		mEmailEditText.requestFocus();
		// Prefills the field with the current email and puts the cursor at its end; an empty
		// stored email leaves the field blank.
		String userEmail = AccountManager.getInstance().getCurrentAccount().userEmail;
		if (!TextUtils.isEmpty(userEmail)) {
			mEmailEditText.setText(userEmail);
			mEmailEditText.setSelection(userEmail.length());
		}
		mEmailOkButton = (Button) findViewById(R.id.email_ok);
		mEmailCanceButton = (Button) findViewById(R.id.email_cancel);
	}

	public void viewListener() {
		mEmailOkButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if (checkInput()) {
					// Clears any earlier error text before the request goes out.
					mErrorTextView.setText("");
					showProDlg(getString(R.string.STR_CALL_PROGRESS_TEXT));
					setEmail();
				}
			}
		});
		mEmailCanceButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
	}
	
	/**
	 * Runs on result code 0. It reads the field again, so the address that is stored and shown is
	 * the trimmed text now in the field, saved with a validation flag of "0".
	 */
	public void setEmailSucc(){
		hideProDialog();
		AccountManager.getInstance().updateEmailAndEmailValidate(mEmailEditText.getText().toString().trim(),"0");
	    showSkipDlg(getString(R.string.STR_EMAIL_HAS_BEEN_SENT_TO)+mEmailEditText.getText().toString().trim()+getString(R.string.STR_PLEASE_CHECK_IT));
	}
	
	public void showSkipDlg(String msg)
    {
    	new AlertDialog.Builder(this).setTitle(R.string.STR_DIALOG_NOTE).setMessage(msg).setPositiveButton(R.string.STR_VALIDATE_OK, new DialogInterface.OnClickListener()
    	{
    		
    		@Override
    		public void onClick(DialogInterface dialog, int which)
    		{	
    			if(mActionFlag.equals(ACTION_SET_EMAIL)){
    			    finish();				
    			}
    		}
    	}).show();
    }
	
	/**
	 * Maps a nonzero result code to a message with the code appended, e.g. 1033 gives the
	 * email-format text followed by "1033". Codes not listed get a fixed English text without the
	 * code.
	 */
	public void httpFailed(int result){
		String msg = "";
		switch(result){
		case 1000:
			msg = getString(R.string.STR_SYSTEM_BUSY_TIP) +result;
			break;
		case 1033:
			msg = getString(R.string.STR_EMAIL_FORMAT_INCRRECT) +result;
			break;
		case -9999:
		case -404:
		case 1002:
		case 1007:
		case 1011:
		case 399999:
			msg = getString(R.string.STR_CONNECT_FAILED_PLEASE_TRY_AGAIN) + result;
			break;
		default:
			msg = "Undefined error code!";
			break;
		}
		
		hideProDialog();
		prompt(msg);
	}

	public boolean checkInput() {
		boolean flag = false;
		String email = mEmailEditText.getText().toString().trim();
		String oldEmail = AccountManager.getInstance().getCurrentAccount().userEmail;
		if (TextUtils.isEmpty(email)) {
			prompt(R.string.STR_EMAIL_CAN_NOT_BE_EMPTY);
		} else {
			Pattern pattern = Pattern
					.compile("[A-Z0-9a-z._%+-]+@[A-Za-z0-9.-]+\\.[A-Za-z]{2,}");
			Matcher matcher = pattern.matcher(email);
			if (!matcher.matches()) {
				prompt(R.string.STR_EMAIL_FORMAT_INCRRECT);
			} else {
				// The comparison is case-sensitive, so changing only the letter case counts as a
				// new address.
				if(email.equals(oldEmail))
					prompt(R.string.STR_MODIFY_THE_SAME_MAILBOX);
				else
					flag = true;
			}
		}
		return flag;
	}

	/**
	 * Both prompt variants hide the check hint, show the error text and return focus to the email
	 * field.
	 */
	private void prompt(int resId) {
		mCheckTextView.setVisibility(View.GONE);
		mErrorTextView.setVisibility(View.VISIBLE);
		mErrorTextView.setText(resId);
		mEmailEditText.requestFocus();
	}
	
	private void prompt(String msg) {
		mCheckTextView.setVisibility(View.GONE);
		mErrorTextView.setVisibility(View.VISIBLE);
		mErrorTextView.setText(msg);
		mEmailEditText.requestFocus();
	}

	public void showProDlg(String msg) {
		mProDlg = new ProgressDialog(this);
		mProDlg.setMessage(msg);
		mProDlg.setCancelable(false);
		mProDlg.setCanceledOnTouchOutside(false);
		mProDlg.show();
	}
	
	public void hideProDialog() {
		// Guards against a call before showProDlg has created a dialog.
		if(mProDlg != null ) {
			mProDlg.cancel();
		}
	}

	public void setEmail() {
		String email = mEmailEditText.getText().toString().trim();
		Freepp.http_kit.update_email(email);
	}
	
	public void setEmailRes(ReqResponse res){
		if(res != null){
			int result = res.getResultCode();
			if(0 == result){
				setEmailSucc();
			}
			else{
				httpFailed(result);
			}
		}
	}

	@Override
	public void callBackUIListener(ReqResponse reqResponse) {
		
		// Only responses of type 10022 are handled; all others are ignored.
		if(reqResponse != null){
			switch(reqResponse.getType()){
			case 10022: 
				setEmailRes(reqResponse);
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
