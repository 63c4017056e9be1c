/*
 * Runs sign-up for a mobile number as three commands chained through callBackUIListener: Register,
 * then Activate with the activation info and uid from Register's reply, then GetToken once the
 * user accepts the success dialog. Each request method checks the network, shows progress and
 * stores the pushed command's id, so only the newest command's reply is handled. Register and
 * Activate failures open a retry dialog that repeats the failed step, and a token failure retries
 * GetToken. A token success clears older account data, saves the new account, token and expiry,
 * then opens the profile screen.
 */
package com.elvefen.faces.android.ui.reg;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.InputType;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.elvefen.faces.android.R;
import com.elvefen.faces.android.entity.CountryCode;
import com.elvefen.faces.android.entity.nim.NIMAccount;
import com.elvefen.faces.android.http.HttpUiMessage;
import com.elvefen.faces.android.http.NIMHttpCallbackManager;
import com.elvefen.faces.android.http.NIMHttpUICallbackListener;
import com.elvefen.faces.android.http.NIMReqResponse;
import com.elvefen.faces.android.http.command.Activate;
import com.elvefen.faces.android.http.command.GetToken;
import com.elvefen.faces.android.http.command.Register;
import com.elvefen.faces.android.http.object.ID;
import com.elvefen.faces.android.http.result.GsonRegister;
import com.elvefen.faces.android.http.result.GsonRequestToken;
import com.elvefen.faces.android.manager.impl.LogoutManagerImpl;
import com.elvefen.faces.android.manager.nim.CommandManager;
import com.elvefen.faces.android.manager.nim.NIMAccountManager;
import com.elvefen.faces.android.system.Freepp;
import com.elvefen.faces.android.ui.SelectAccountTypeActivity;
import com.elvefen.faces.android.ui.base.BaseActivity;
import com.elvefen.faces.android.ui.widget.PasswordConfirmText;
import com.elvefen.faces.android.ui.widget.PasswordEditText;
import com.elvefen.faces.android.utility.CCodeUtil;
import com.elvefen.faces.android.utility.DeviceUtil;
import com.elvefen.faces.android.utility.NetworkDetector;
import com.elvefen.faces.android.utility.Print;
import com.elvefen.faces.android.utility.Util;
import com.elvefen.faces.android.utility.e164.E164Util;
import com.google.gson.Gson;

/**
 * Registers a mobile account: country code, number and password (typed twice) go to Register;
 * the activation info it returns goes to Activate, then GetToken signs the new account in and the
 * profile screen follows. The mobile counterpart of {@link SignUpByEmailActivity}.
 */
public class SignUpActivity extends BaseActivity implements NIMHttpUICallbackListener {

	public static final String TAG = SignUpActivity.class.getSimpleName();

	/**
	 * Request code for the country picker, matched in onActivityResult.
	 */
	public static final int REQ_CODE_SELECT_COUNTRY = 1;

	/**
	 * These only tell showRegisterFailedDialog which step to retry; the values matter only in
	 * being different from each other.
	 */
	private static final int REGISTER_FLOW_STEP_REGISTER = 17;
	private static final int REGISTER_FLOW_STEP_ACTIVATE = 18;

	private EditText mEditorCountry;
	private EditText mEditorRawNum;
	private PasswordEditText mEditorPwd;
	private PasswordConfirmText mEditorPwdConfirm;
	private TextView mTxtPrompting;

	/**
	 * These stay empty if no country is found, and checkInput then refuses to go on.
	 */
	private String mCCode = "";
	private String mCName = "";
	/**
	 * Starts at 0 and is replaced by every push.
	 */
	private int currentRequestId;
	private ID id;
	private String password;
	/**
	 * Set by a successful Register reply; Activate and the token handling read its uid and pid, so
	 * they run only after it.
	 */
	private GsonRegister gsonRegister;
	private String info;

	/**
	 * Converts density-independent pixels to pixels for this device, rounded to the nearest pixel.
	 */
	public static int dip2px(Context context, float dpValue) {
		final float scale = context.getResources().getDisplayMetrics().density;
		// Example: 7 dp on a screen with density 1.5 gives 10.5, plus 0.5 is 11.0, cast to 11.
		return (int) (dpValue * scale + 0.5f);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_signup);
		NIMHttpCallbackManager.getInstance().registUIListener(this);

		mEditorCountry = (EditText) findViewById(R.id.editor_country);
		// TYPE_NULL keeps the keyboard from opening, so the country can only be changed through
		// the picker.
		mEditorCountry.setInputType(InputType.TYPE_NULL);
		mEditorRawNum = (EditText) findViewById(R.id.editor_num);
		mTxtPrompting = (TextView) findViewById(R.id.txt_prompting);
		mEditorPwd = (PasswordEditText) findViewById(R.id.editor_pwd);
		mEditorPwdConfirm = (PasswordConfirmText) findViewById(R.id.confirm_pwd);
		mEditorPwdConfirm.initPasswordEditText();
		mEditorPwd.setConfirmEditText(mEditorPwdConfirm);

		// The saved country code, when there is one, overrides the default country's index.
		int index = CCodeUtil.getDefaultCCode().getIndex();
		String ccode = Freepp.getConfig().getString("key.cur.account.ccode", "");
		if (!TextUtils.isEmpty(ccode)) {
			index = CCodeUtil.getIndexByCc(ccode);
		}
		CountryCode cc = CCodeUtil.getCCode(index);
		if (cc != null) {
			mCCode = cc.getCountryCode();
			mCName = cc.getCountryName();
		}
		// Shown as, for example, "(+1)Canada" for code "1" and name "Canada".
		mEditorCountry.setText("(+" + mCCode + ")" + mCName);

		mEditorCountry.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				DeviceUtil.hideSoftInput(v.getWindowToken());
				startActivityForResult(new Intent(SignUpActivity.this, CCodeActivity.class), REQ_CODE_SELECT_COUNTRY);
			}
		});
		((Button) findViewById(R.id.btn_back)).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onBackPressed();
			}
		});
		((Button) findViewById(R.id.btn_ctn)).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				DeviceUtil.hideSoftInput(v.getWindowToken());
				if (checkInput()) {
					String rawNum = mEditorRawNum.getText().toString().trim();
					// The number and code are saved before the network call, so they stay even if
					// registering fails.
					Freepp.getConfig().put("key.cur.account.mobile", rawNum);
					Freepp.getConfig().put("key.cur.account.ccode", mCCode);
					// The ID is the E.164 form with every "+" removed; the same string later goes
					// to GetToken and is saved under key.verify.mobile.
					id = new ID("mobile", E164Util.getInstance().convertToE164(rawNum, mCCode).replace("+", ""));
					// Taken untrimmed, unlike the number, so spaces count as part of the password.
					password = mEditorPwd.getText().toString();
					requestRegister();
				}
			}
		});
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		NIMHttpCallbackManager.getInstance().unReisterUIListener(this);
	}

	/**
	 * The number rules of the identity screens, then the password rules of
	 * {@link Util#getPasswordErrorMsgId} and the confirmation match; the first failure is shown.
	 */
	private boolean checkInput() {
		// Checks stop at the first failure, in this order: no country, no number, a number
		// starting with "00" such as "0044123", the password rules, then the confirmation.
		String rawNum = mEditorRawNum.getText().toString().trim();
		int inputErrorID = 0;
		if (TextUtils.isEmpty(mCCode)) {
			inputErrorID = R.string.STRID_023_016;
		} else if (TextUtils.isEmpty(rawNum)) {
			inputErrorID = R.string.STRID_023_017;
		} else if (rawNum.startsWith("00")) {
			inputErrorID = R.string.STRID_023_018;
		} else {
			// 0 means the password passed; any other value is the message id to show.
			inputErrorID = Util.getPasswordErrorMsgId(mEditorPwd.getText().toString());
			if (inputErrorID == 0 && !mEditorPwdConfirm.isPwdEqual()) {
				inputErrorID = R.string.STRID_023_011;
			}
		}
		if (inputErrorID != 0) {
			mTxtPrompting.setText(inputErrorID);
			return false;
		}
		// Clears an earlier message once everything passes.
		mTxtPrompting.setText("");
		return true;
	}

	private void requestRegister() {
		if (NetworkDetector.isNetworkAvailable(this)) {
			showProDlg(getString(R.string.STRID_023_001), null);
			// The new id replaces any earlier one, so a late reply to an older command is dropped.
			currentRequestId = CommandManager.getInstance().pushCommand(new Register(id, password));
		} else {
			handleNoNetworkState();
		}
	}

	private void requestActivate() {
		if (NetworkDetector.isNetworkAvailable(this)) {
			showProDlg(getString(R.string.STRID_998_002), null);
			// Needs gsonRegister, which is set only on Register.Success, so this runs after that
			// reply or from its retry.
			currentRequestId = CommandManager.getInstance().pushCommand(new Activate(info, gsonRegister.getUid()));
		} else {
			handleNoNetworkState();
		}
	}

	private void requestGetToken() {
		if (NetworkDetector.isNetworkAvailable(this)) {
			showProDlg(getString(R.string.STRID_998_003), null);
			// the old account's data (its password salt too) goes before the new one's log-in stores its own
			Print.d(TAG, "The new account then clear db!");
			LogoutManagerImpl.getInstance().changeAccount();
			// Signs in with the digits-only number as the identity and the password as typed.
			currentRequestId = CommandManager.getInstance().pushCommand(new GetToken(id.getId(), password));
		} else {
			handleNoNetworkState();
		}
	}

	@Override
	public void callBackUIListener(NIMReqResponse response) {
		// The request type isn't checked here; the switch below ignores any kind it doesn't list.
		if (response == null || currentRequestId != response.getTag() || response.getResult() == null) {
			return;
		}
		String resultCode = response.getResult().getType();
		switch (response.getRequestId()) {
			case HttpUiMessage.TYPE_REGISTER_ACCOUNT: // register
				hideProDlg();
				if ("Register.Success".equals(resultCode)) {
					gsonRegister = new Gson().fromJson(response.getResult().getValue(), GsonRegister.class);
					info = gsonRegister.getActInfo().getInfo();
					// The activation info is also saved under "info" in the config, besides being
					// kept for Activate.
					Freepp.getConfig().put("info", info);
					requestActivate();
				} else {
					showRegisterFailedDialog(REGISTER_FLOW_STEP_REGISTER, resultCode);
				}
				break;
			case HttpUiMessage.TYPE_ACTIVATE: // activate
				hideProDlg();
				if ("Activate.Success".equals(resultCode)) {
					// GetToken waits for OK on this dialog.
					showAlertDialogWithOK(getString(R.string.STRID_998_001), getString(R.string.STRID_998_015),
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int which) {
									requestGetToken();
								}
							});
				} else {
					showRegisterFailedDialog(REGISTER_FLOW_STEP_ACTIVATE, resultCode);
				}
				break;
			case HttpUiMessage.TYPE_GET_TOKEN: // get token
				// On success, the progress dialog stays until handleGetTokenResult hides it.
				if ("RequestToken.Success".equals(resultCode)) {
					handleGetTokenResult(response);
				} else {
					hideProDlg();
					showErrorAlertDialogWithRetry(getString(R.string.STRID_023_001), resultCode, null,
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int which) {
									requestGetToken();
								}
							});
				}
				break;
			default:
				break;
		}
	}

	private void handleGetTokenResult(NIMReqResponse response) {
		hideProDlg();
		// Runs before saveAccount, so the deletion can't remove the account saved just after it.
		NIMAccountManager.getInstance().deleteAllAccountData();
		Freepp.getConfig().put("key.verify.mobile", id.getId());
		Freepp.getConfig().put("key.cur.account.type", "mobile");
		// The account type becomes mobile, and any saved e-mail is removed.
		Freepp.getConfig().remove("key.cur.account.email");
		// the account keeps the salted password, as the log-in screen saves it (token renewals send it)
		Object saltedPassword = response.getTransmissionValue() == null ? null : response.getTransmissionValue().get("saltedPWD");
		NIMAccountManager.getInstance().saveAccount(new NIMAccount(gsonRegister.getUid(),
				saltedPassword == null ? null : saltedPassword.toString(), gsonRegister.getPid(), "", id.getId()));

		GsonRequestToken requestToken = new Gson().fromJson(response.getResult().getValue(), GsonRequestToken.class);
		Freepp.getConfig().put("key.token", requestToken.getToken());
		// Stored as an absolute time in seconds: a ttl of 3600 returned at 1000 s gives 4600.
		Freepp.getConfig().put("key.ttl", requestToken.getTtl() + System.currentTimeMillis() / 1000);

		Intent intent = new Intent(this, CreateProfileInfoActivity.class);
		Bundle bundle = new Bundle();
		// The profile screen gets the new pid under "profileId".
		bundle.putString("profileId", gsonRegister.getPid());
		intent.putExtras(bundle);
		startActivity(intent);
		finish();
	}

	private void showRegisterFailedDialog(final int step, String errorMessage) {
		showErrorAlertDialogWithRetry(getString(R.string.STRID_023_001), errorMessage, null,
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// The step captured when the dialog was built decides what OK repeats:
						// REGISTER redoes Register, and anything else redoes Activate.
						if (step == REGISTER_FLOW_STEP_REGISTER) {
							requestRegister();
						} else {
							requestActivate();
						}
					}
				});
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// A cancelled pick or missing data leaves the current country as it is.
		if (resultCode == RESULT_CANCELED || data == null) {
			return;
		}
		if (requestCode == REQ_CODE_SELECT_COUNTRY) {
			// The picker's reply carries the name and code under CCodeInsideActivity's keys.
			mCName = data.getStringExtra(CCodeInsideActivity.KEY_COUNTRY_NAME);
			mCCode = data.getStringExtra(CCodeInsideActivity.KEY_CCODE);
			mEditorCountry.setText("(+" + mCCode + ")" + mCName);
		}
	}

	@Override
	public void onBackPressed() {
		// Back returns to account-type selection with isLogin false and closes this screen,
		// instead of popping the stack.
		Intent intent = new Intent(this, SelectAccountTypeActivity.class);
		intent.putExtra("isLogin", false);
		startActivity(intent);
		finish();
	}
}
