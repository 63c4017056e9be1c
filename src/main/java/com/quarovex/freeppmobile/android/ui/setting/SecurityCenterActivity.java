/*
 * Shows the current account's email and whether it is verified, opens the password and email
 * change screens, and asks the server to send a verification email. Server responses arrive
 * through callBackUIListener, which is registered with HttpCallbackManager in onCreate and
 * unregistered in onDestroy; only response type 10026 is handled, by setEmailRes. initViews
 * re-reads the account on create, on every resume and after each email response, so the display
 * updates when the user returns from the change screens.
 */
package com.quarovex.freeppmobile.android.ui.setting;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.quarovex.freeppmobile.android.R;
import com.quarovex.freeppmobile.android.http.HttpCallbackManager;
import com.quarovex.freeppmobile.android.http.HttpUICallbackListener;
import com.quarovex.freeppmobile.android.http.ReqResponse;
import com.quarovex.freeppmobile.android.manager.impl.AccountManager;
import com.quarovex.freeppmobile.android.system.Freepp;
import com.quarovex.freeppmobile.android.ui.BaseActivity;

public class SecurityCenterActivity extends BaseActivity implements
		HttpUICallbackListener {
	/**
	 * These are local values for userEmailAuth. The server reports a verified email with its own
	 * value, SERVER_USER_EMAIL_AUTH_OK, which setEmailRes maps to USER_EMAIL_AUTH_OK.
	 */
	public static final String USER_EMAIL_AUTH_NO = "0";
	public static final String USER_EMAIL_AUTH_OK = "1";

	public static final String SERVER_USER_EMAIL_AUTH_OK = "3";
	private RelativeLayout mRelativeLayout;
	private TextView mIsVerification;
	private TextView mEmailNumber;
	private Button mButtonPassword;
	private Button mButtonEmail;
	private ProgressDialog mProDlg;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.security_center);
		HttpCallbackManager.getInstance().registUIListener(this);
		initViews();
		viewListener();
	}

	/**
	 * 初始化控件
	 */
	public void initViews() {
		mEmailNumber = (TextView) findViewById(R.id.email_number);
		mIsVerification = (TextView) findViewById(R.id.verification);
		mRelativeLayout = (RelativeLayout) findViewById(R.id.email_number_tip);
		mButtonPassword = (Button) findViewById(R.id.button_password);
		mButtonEmail = (Button) findViewById(R.id.button_email);

		// The auth value is compared against the constant, so a null value counts as unverified.
		String mIsOkAccount = AccountManager.getInstance().getCurrentAccount().userEmailAuth;
		mEmailNumber.setText(AccountManager.getInstance().getCurrentAccount().userEmail);
		// The verify button appears only for a non-empty email that is not yet verified; an empty
		// email hides it.
		if (!TextUtils.isEmpty(AccountManager.getInstance()
				.getCurrentAccount().userEmail)
				&& !USER_EMAIL_AUTH_OK.equals(mIsOkAccount)) {
			mButtonEmail.setVisibility(View.VISIBLE);
		} else {
			mButtonEmail.setVisibility(View.GONE);
		}
		if (USER_EMAIL_AUTH_OK.equals(mIsOkAccount)) {
			mIsVerification.setTextColor(getResources().getColor(R.color.trgb_ff39b100));
			mIsVerification.setText(R.string.STR_VERIFIED);
		} else {
			mIsVerification.setTextColor(getResources().getColor(R.color.trgb_ff999999));
			mIsVerification.setText(R.string.STR_UNVERIFIED);
		}

	}

	/**
	 * 加载ProgressDialog对话框
	 * 
	 * @param msg
	 *            对话框主题
	 */
	public void showProDlg(String msg) {
		// Each call creates a new dialog that the back key and outside taps cannot dismiss, so it
		// stays up until hideProDlg dismisses it.
		mProDlg = new ProgressDialog(this);
		mProDlg.setMessage(msg);
		mProDlg.setCancelable(false);
		mProDlg.setCanceledOnTouchOutside(false);

		mProDlg.show();

	}

	/**
	 * 隐藏ProgressDialog遮罩
	 */
	public void hideProDlg() {
		// Does nothing when no dialog has been shown yet.
		if (mProDlg != null) {
			mProDlg.dismiss();
		}
	}

	/**
	 * View监听
	 */
	public void viewListener() {
		mButtonPassword.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent mIntent = new Intent();
				mIntent.setClass(Freepp.context, AlterPasswordActivty.class);
				startActivity(mIntent);
			}
		});
		mRelativeLayout.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				Intent mIntent = new Intent();
				mIntent.setClass(Freepp.context, AlterEmailActivty.class);
				startActivity(mIntent);
			}
		});
		mButtonEmail.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// The progress dialog stays up until setEmailRes or httpFailed hides it when the
				// response arrives.
				showProDlg(getString(R.string.STR_CALL_PROGRESS_TEXT));
				Freepp.http_kit.apply_email();
			}
		});
	}

	@Override
	protected void onResume() {
		super.onResume();
		initViews();
	}

	@Override
	public void callBackUIListener(ReqResponse reqResponse) {
		if (reqResponse != null) {
			switch (reqResponse.getType()) {
			case 10026:
				setEmailRes(reqResponse);
				break;
			default:
				break;
			}
		}
	}

	/**
	 * 绑定邮箱响应
	 */
	public void setEmailRes(ReqResponse reqResponse) {
		if (reqResponse != null) {
			int result = reqResponse.getResultCode();
			// Result code 0 means the request succeeded. A status of "3" means the email is
			// already verified, so the account is stored with the local value "1" and the screen
			// then shows it as verified with the button hidden. Any other status means a
			// verification message was sent.
			if (result == 0) {
				String status = (String) reqResponse.getHttpValue().get("status");
				if (status.equals(SERVER_USER_EMAIL_AUTH_OK)) {
					AccountManager.getInstance().updateEmailAndEmailValidate(AccountManager.getInstance().getCurrentAccount().userEmail, USER_EMAIL_AUTH_OK);
					hideProDlg();
					Toast.makeText(this, R.string.STR_EMAILBOX_HAS_BEEN_VERIFIED,
							Toast.LENGTH_LONG).show();
				} else {
					hideProDlg();
					Toast.makeText(this,
							R.string.STR_VERIFY_THAT_THE_MESSAGE_HAS_BEEN_SENT_CHEK_IT,
							Toast.LENGTH_LONG).show();
				}
				// Redraws from the updated account after either outcome.
				initViews();
			} else {
				httpFailed(result);
			}
		}

	}

	public void httpFailed(int result) {
		String msg = "";
		// Listed network and server codes get the retry message with the code appended, so -404
		// gives that text followed by -404. Every other code gets a fixed English message.
		switch (result) {

		case -9999:
		case -404:
		case 1002:
		case 1007:
		case 1011:
		case 399999:
			msg = getString(R.string.STR_CONNECT_FAILED_PLEASE_TRY_AGAIN)
					+ result;
			break;
		default:
			msg = "Undefined error code!";
			break;
		}
		// The progress dialog is hidden before the toast in every failure case.
		hideProDlg();
		Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
	}

	@Override
	protected void onDestroy() {
		// Pairs with the listener registration in onCreate.
		HttpCallbackManager.getInstance().unReisterUIListener(this);
		super.onDestroy();
	}
}
