/*
 * Drives the e-mail code step of sign-up: the Next button sends the typed code, Resend sends none,
 * and both go through requestVerify, which records which kind was sent and the command's id.
 * Replies arrive through the callback manager's UI listener, registered in onCreate and dropped in
 * onDestroy. callBackUIListener keeps only the reply to the latest command and branches on that
 * recorded kind.
 */
package com.elvefen.faces.android.ui.reg;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.elvefen.faces.android.R;
import com.elvefen.faces.android.http.HttpUiMessage;
import com.elvefen.faces.android.http.HttpUtil;
import com.elvefen.faces.android.http.NIMHttpCallbackManager;
import com.elvefen.faces.android.http.NIMHttpUICallbackListener;
import com.elvefen.faces.android.http.NIMReqResponse;
import com.elvefen.faces.android.http.command.VerifyIdentity;
import com.elvefen.faces.android.http.object.ID;
import com.elvefen.faces.android.manager.nim.CommandManager;
import com.elvefen.faces.android.system.Freepp;
import com.elvefen.faces.android.ui.MainActivity;
import com.elvefen.faces.android.ui.base.BaseActivity;
import com.elvefen.faces.android.utility.DeviceUtil;

/**
 * Verifies the e-mail identity saved under "key.verify.email": the code from the mail goes to
 * VerifyIdentity (10088); success marks the e-mail verified and opens the main screen, a wrong code
 * is said in a toast. "Resend" asks VerifyIdentity again without a code, which mails a new one.
 */
public class RegEmailVerifyActivity extends BaseActivity implements NIMHttpUICallbackListener {

	public static final String TAG = RegEmailVerifyActivity.class.getSimpleName();

	private EditText mEditVerify;
	private String email;
	private boolean isResend;
	/**
	 * Id of the last pushed command; a newer push overwrites it, so replies to earlier ones are
	 * ignored.
	 */
	private int currentRequestId = -1;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_reg_email_verify);
		NIMHttpCallbackManager.getInstance().registUIListener(this);

		// Read once in onCreate; the same address is shown and sent with every request.
		email = Freepp.getConfig().getString("key.verify.email", "");
		((TextView) findViewById(R.id.phone_verify_desc)).setText(getString(R.string.STRID_024_042) + " " + email);
		mEditVerify = (EditText) findViewById(R.id.edtVerify);
		((Button) findViewById(R.id.btn_next)).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				DeviceUtil.hideSoftInput(v.getWindowToken());
				// Trimmed, so a code of only spaces counts as empty and no request is sent.
				String code = mEditVerify.getText().toString().trim();
				if (TextUtils.isEmpty(code)) {
					Toast.makeText(RegEmailVerifyActivity.this, R.string.STRID_024_046, Toast.LENGTH_SHORT).show();
				} else {
					requestVerify(code);
				}
			}
		});
		((TextView) findViewById(R.id.btn_resend)).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				requestVerify(null);
			}
		});
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		NIMHttpCallbackManager.getInstance().unReisterUIListener(this);
	}

	private void requestVerify(String code) {
		if (!HttpUtil.isInternetAvailable()) {
			handleNoNetworkState();
			return;
		}
		// Set before the push so the reply is read as a resend or as a check; only the latest
		// request's kind is kept.
		isResend = code == null;
		showProDlg(getString(R.string.STRID_000_003), null);
		currentRequestId = CommandManager.getInstance().pushCommand(new VerifyIdentity(new ID("email", email), code));
	}

	@Override
	public void callBackUIListener(NIMReqResponse response) {
		// Drops replies that aren't for the latest command or aren't VerifyIdentity results,
		// leaving the progress dialog up until the matching one arrives.
		if (response == null || response.getTag() != currentRequestId || response.getResult() == null
				|| response.getRequestId() != HttpUiMessage.TYPE_VERIFY_IDENTITY) {
			return;
		}
		hideProDlg();
		String type = response.getResult().getType();
		if (isResend) {
			Toast.makeText(this, "VerifyIdentity.VerificationSent".equals(type)
					? R.string.STRID_001_017 : R.string.STRID_999_101, Toast.LENGTH_SHORT).show();
		} else if ("VerifyIdentity.Success".equals(type) || "VerifyIdentity.AlreadyVerified".equals(type)) {
			Freepp.getConfig().put("key.is.verify.email", true);
			Intent intent = new Intent(this, MainActivity.class);
			// NEW_TASK with CLEAR_TASK empties the back stack, so Back from the main screen can't
			// return to the sign-up screens.
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
			startActivity(intent);
			finish();
		} else {
			// Any other reply type is shown as a wrong code.
			Toast.makeText(this, R.string.STRID_024_046, Toast.LENGTH_SHORT).show();
		}
	}
}
