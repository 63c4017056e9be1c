/*
 * Runs an email sign-up screen: it offers the device's email accounts for the email field, checks
 * the typed email and password, and then chains three server calls. A successful Register response
 * is parsed into gsonRegister and triggers Activate; Activate success shows a dialog whose OK
 * button requests a token; the token response saves the new account and token and opens the
 * profile-creation screen. Every call goes through CommandManager and returns through
 * callBackUIListener, which drops any response whose tag is not currentRequestId. Fields id,
 * password, email, info and gsonRegister carry state between the steps, and each failure dialog
 * retries only the step that failed.
 */
package com.elvefen.faces.android.ui.reg;

import android.Manifest;
import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.FragmentManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Patterns;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.elvefen.faces.android.R;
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
import com.elvefen.faces.android.ui.widget.EmailEditText;
import com.elvefen.faces.android.ui.widget.PasswordConfirmText;
import com.elvefen.faces.android.ui.widget.PasswordEditText;
import com.elvefen.faces.android.utility.DeviceUtil;
import com.elvefen.faces.android.utility.NetworkDetector;
import com.elvefen.faces.android.utility.PermissionUtil;
import com.elvefen.faces.android.utility.Print;
import com.elvefen.faces.android.utility.Util;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

import org.json.JSONObject;

@Deprecated
public class SignUpByEmailActivity extends BaseActivity implements EmailSelectDialog.AlertPositiveListener,
		NIMHttpUICallbackListener {

	public static final String TAG = SignUpByEmailActivity.class.getSimpleName();
	/**
	 * Request code passed to requestPermissions and matched in onRequestPermissionsResult.
	 */
	private final static int READ_PERMISSION_GET_ACCOUNT = 44;
	private EmailEditText edtEmail;
	private Button mBtnBack;
	private Button mBtnCtn;
	private PasswordEditText mEditorPwd;
	private PasswordConfirmText mEditorPwdConfirm;
	private TextView mTxtPrompting;
	/**
	 * True once any device account name matches the email pattern; the touch listener only opens
	 * the email picker while it is true.
	 */
	private boolean mEmailAccExist = false;
	private int mEmailAccCount = 0;
	/**
	 * Distinct device account names that look like emails; it is never cleared, so a repeat call
	 * to getEmail only appends new names.
	 */
	private ArrayList<String> emailList = new ArrayList<String>();
	private int position;
	/**
	 * Id returned by the most recent pushCommand; responses carrying any other tag are ignored.
	 */
	private int currentRequestId;

	/**
	 * Step markers read only by showRegisterFailedDialog to choose which request the retry button
	 * repeats.
	 */
	private static final int REGISTER_FLOW_STEP_REGISTER = 17;
	private static final int REGISTER_FLOW_STEP_ACTIVATE = 18;
	/**
	 * Updated by the email TextWatcher on each edit and read by checkInput.
	 */
	private boolean isEmailEmpty;
	private ID id = null;
	private String password;
	private GsonRegister gsonRegister;
	/**
	 * Activation info, taken first from the register response and replaced by the one inside an
	 * InvalidActToken response, then sent with Activate.
	 */
	private String info;
	private String email;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_signup_by_email);
		// Registered before the views exist so that server responses reach callBackUIListener.
		NIMHttpCallbackManager.getInstance().registUIListener(this);
		// Views are built here only if the permission is already held; otherwise
		// onRequestPermissionsResult builds them.
		checkPermission();
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	@Override
	protected void onPause() {
		super.onPause();
	}

	private void checkPermission() {

		// PermissionUtil returns the permissions still missing, so an empty list means
		// GET_ACCOUNTS is granted.
		List<String> permissionList = PermissionUtil.checkPermission(this, Manifest.permission.GET_ACCOUNTS);

		if (permissionList.size() != 0) {

			ActivityCompat.requestPermissions(this, permissionList.toArray(new String[permissionList.size()]),
					READ_PERMISSION_GET_ACCOUNT);

		} else {
			initViews();

		}

	}

	public void initViews() {
		mBtnBack = (Button) findViewById(R.id.btn_back);

		// Must run before the email field is set up, because mEmailAccCount and emailList decide
		// whether the field is prefilled.
		getEmail();
		edtEmail = (EmailEditText) findViewById(R.id.edtEmail);

		if (mEmailAccCount == 0) {
			edtEmail.setEmailExist(false);
		} else {
			edtEmail.setEmailExist(true);
			// Prefills the first account found; the others can be picked from EmailSelectDialog.
			edtEmail.setText(emailList.get(0));
		}

		mTxtPrompting = (TextView) findViewById(R.id.txt_prompting);

		mEditorPwd = (PasswordEditText) findViewById(R.id.editor_pwd);
		mEditorPwd.setText("");

		mEditorPwdConfirm = (PasswordConfirmText) findViewById(R.id.confirm_pwd);
		mEditorPwdConfirm.setText("");
		// The confirm field is initialised before it is linked to the password field, which
		// isPwdEqual later depends on.
		mEditorPwdConfirm.initPasswordEditText();
		mEditorPwd.setConfirmEditText(mEditorPwdConfirm);

		mBtnCtn = (Button) findViewById(R.id.btn_ctn);
		setListeners();
	}

	public void setListeners() {
		mBtnBack.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				Intent intent = new Intent(SignUpByEmailActivity.this, SelectAccountTypeActivity.class);
				// The back button and onBackPressed both return to the account-type screen with
				// isLogin false and finish this activity.
				intent.putExtra("isLogin", false);
				startActivity(intent);
				finish();

			}
		});

		edtEmail.addTextChangedListener(new TextWatcher() {
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {

			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {

				if (s.toString().length() > 0 && !s.toString().matches("[^\\\\\"'<>]+$")) {
					edtEmail.setError("It can't support \\, \", <, >, and ' characters.");
				} else {

					edtEmail.setError(null);
				}

			}

			@Override
			public void afterTextChanged(Editable s) {

				if (TextUtils.isEmpty(s.toString())) {
					isEmailEmpty = true;
				} else {
					isEmailEmpty = false;
					email = s.toString();

				}

			}
		});

		edtEmail.setOnTouchListener(new View.OnTouchListener() {

			public boolean onTouch(View v, MotionEvent event) {
				// Index of the right drawable in the left, top, right, bottom array returned by
				// getCompoundDrawables.
				final int drawableRight = 2;
				if (event.getAction() == MotionEvent.ACTION_UP && mEmailAccExist) {
					if (edtEmail.getCompoundDrawables()[drawableRight] != null) {
						// A tap counts only when its x lies within the right drawable's width from
						// the field's right edge; returning true consumes it so the picker
						// replaces normal editing.
						if (event.getRawX() >= (edtEmail.getRight() - edtEmail.getCompoundDrawables()[drawableRight]
								.getBounds().width())) {
							FragmentManager fm = getFragmentManager();
							(new EmailSelectDialog()).show(fm, "Email");
							return true;
						}
					}
				}

				return false;

			}

		});

		mEditorPwd.setOnKeyListener(new View.OnKeyListener() {
			@Override
			public boolean onKey(View v, int keyCode, KeyEvent event) {
				// 66 is the Enter key code; the move to the confirm field happens on ACTION_DOWN
				// only, so one press acts once, and both down and up are consumed.
				int keyEvent_Value_Enter = 66;
				if (keyCode == keyEvent_Value_Enter) {
					if (event.getAction() == KeyEvent.ACTION_DOWN) {

						mEditorPwdConfirm.requestFocus();
						DeviceUtil.displaySoftInput(v.getWindowToken());

					}

					return true;
				}

				return false;
			}
		});

		mEditorPwdConfirm.setOnKeyListener(new View.OnKeyListener() {

			@Override
			public boolean onKey(View v, int keyCode, KeyEvent event) {
				int keyEvent_Value_Enter = 66;

				if (keyCode == keyEvent_Value_Enter) {
					if (event.getAction() == KeyEvent.ACTION_DOWN) {

						// Enter on the confirm field only hides the keyboard; registration still
						// needs the continue button.
						DeviceUtil.hideSoftInput(v.getWindowToken());
					}

					return true;
				}

				return false;
			}
		});

		mBtnCtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				DeviceUtil.hideSoftInput(v.getWindowToken());
				// The email and password are read again from the fields here, so a later retry
				// reuses exactly the values that passed the checks.
				if (checkInput()) {

					email = edtEmail.getText().toString();
					id = new ID("email", email);
					password = mEditorPwd.getText().toString();

					requestRegister();

				}
			}
		});

	}

	public void getEmail() {
		AccountManager accountManager = AccountManager.get(getApplicationContext());
		Account[] accounts = accountManager.getAccounts();
		Pattern emailPattern = Patterns.EMAIL_ADDRESS;

		mEmailAccExist = false;
		mEmailAccCount = 0;
		boolean isSame = false;

		for (Account account : accounts) {

			if (emailPattern.matcher(account.name).matches()) {

				mEmailAccExist = true;
				isSame = false;
				for (int i = 0; i < emailList.size(); i++) {

					if (emailList.get(i).equals(account.name)) {
						isSame = true;
					}

				}

				if (!isSame) {
					emailList.add(account.name);
				}
			}

		}

		if (mEmailAccExist == false) {

			mEmailAccCount = 0;

		} else {

			// Counts every entry in emailList, including ones added by earlier calls.
			mEmailAccCount = emailList.size();

		}

	}

	private boolean checkInput() {

		int inputErrorID = 0;
		// An empty email or any error left by the TextWatcher gives one shared message; the
		// password is checked only after the email passes.
		if (isEmailEmpty || !TextUtils.isEmpty(edtEmail.getError())) {

			inputErrorID = R.string.STRID_066_018;

		}

		if (inputErrorID != 0) {
			prompt(inputErrorID);

			return false;
		}

		// Zero means the password is accepted; the confirm match is tested only then, so only the
		// first error found is shown.
		inputErrorID = Util.getPasswordErrorMsgId(mEditorPwd.getText().toString());

		if (inputErrorID == 0) {
			if (!mEditorPwdConfirm.isPwdEqual()) {
				inputErrorID = R.string.STRID_023_011;
			}

		}

		if (inputErrorID != 0) {
			prompt(inputErrorID);

			return false;
		}

		return true;
	}

	public void prompt(final int strId) {
		runOnUiThread(new Runnable() {

			@Override
			public void run() {
				// Posted to the UI thread so prompt can be called from any thread.
				mTxtPrompting.setText(strId);
			}
		});

	}

	@Override
	public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {

		if (requestCode == READ_PERMISSION_GET_ACCOUNT) {

			// Any denial only shows a toast; initViews runs either way, so the screen still opens.
			if (grantResults.length == 1) {

				if (grantResults[0] != PackageManager.PERMISSION_GRANTED) {
					Toast.makeText(SignUpByEmailActivity.this, getResources().getString(R.string.STRID_000_048),
							Toast.LENGTH_SHORT).show();

				}

			} else {

				if (grantResults.length < 2 || grantResults[0] != PackageManager.PERMISSION_GRANTED
						|| grantResults[1] != PackageManager.PERMISSION_GRANTED) {

					Toast.makeText(SignUpByEmailActivity.this, getResources().getString(R.string.STRID_000_048),
							Toast.LENGTH_SHORT).show();
				}

			}

			initViews();

		}

	}

	@Override
	public void onPositiveClick(int position) {

		this.position = position;
		// Called by EmailSelectDialog with the chosen index into emailList; the index is kept and
		// returned by getPosition.
		edtEmail.setText(emailList.get(position));

	}

	@Override
	public int getPosition() {
		return position;
	}

	private void requestRegister() {
		if (NetworkDetector.isNetworkAvailable(this)) {
			showProDlg(getString(R.string.STRID_023_001), null);
			// Shows progress and records the command id so that only this Register response is
			// handled.
			currentRequestId = CommandManager.getInstance().pushCommand(new Register(id, password));
		} else {
			handleNoNetworkState();
		}
	}

	private void requestActivate() {
		if (NetworkDetector.isNetworkAvailable(this)) {
			showProDlg(getString(R.string.STRID_998_002), null);
			// Needs gsonRegister, which is set only by a successful register response, and the
			// latest info.
			currentRequestId = CommandManager.getInstance().pushCommand(new Activate(info, gsonRegister.getUid()));
		} else {
			handleNoNetworkState();
		}
	}

	private void requestGetToken() {
		showProDlg(getString(R.string.STRID_998_003), null);
		if (NetworkDetector.isNetworkAvailable(this)) {
			// Logs in with the email kept from the field and the password kept at continue.
			currentRequestId = CommandManager.getInstance().pushCommand(new GetToken(email, password));
		} else {
			handleNoNetworkState();
		}
	}

	@Override
	public void callBackUIListener(NIMReqResponse response) {

		if (response == null) {
			return;
		}

		// Responses for other screens or older commands share this listener and are dropped here.
		if (currentRequestId != response.getTag()) {
			return;
		}

		int request_id = response.getRequestId();
		if (response.getResult() == null) {
			return;
		}
		String result_code = response.getResult().getType();
		Print.d(TAG, "tag : " + response.getTag());

		// Request types other than these three are ignored.
		switch (request_id) {

			case HttpUiMessage.TYPE_REGISTER_ACCOUNT:                    // register
				handleRegisterResult(result_code, response);
				break;
			case HttpUiMessage.TYPE_ACTIVATE:                    // activate
				handleActivateResult(result_code, response);
				break;
			case HttpUiMessage.TYPE_GET_TOKEN:                    // get token
				if ("RequestToken.Success".equals(result_code)) {
					handleGetTokenResult(response);
				} else {
					hideProDlg();
					// A failed token request shows the result code with a retry that sends
					// GetToken again.
					showErrorAlertDialogWithRetry(getString(R.string.STRID_023_001), result_code, null,
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int which) {
									requestGetToken();
								}
							});
				}
				break;


		}

	}

	private void handleGetTokenResult(NIMReqResponse response) {
		hideProDlg();
		// All stored account data is deleted before the new account is saved, so the new account
		// is not wiped with it.
		NIMAccountManager.getInstance().deleteAllAccountData();
		// the account keeps the salted password, as the log-in screen saves it (token renewals send it)
		Object saltedPassword = response.getTransmissionValue() == null ? null : response.getTransmissionValue().get("saltedPWD");
		saveAccount(saltedPassword == null ? null : saltedPassword.toString());
		saveTokenAndTtl(response.getResult().getValue());

		Intent intent = new Intent(this, CreateProfileInfoActivity.class);
		Bundle bundle = new Bundle();
		// The profile id from the register response tells the next screen which profile to fill
		// in.
		bundle.putString("profileId", gsonRegister.getPid());
		intent.putExtras(bundle);
		startActivity(intent);
		finish();
	}

	private void handleRegisterResult(String result_code, NIMReqResponse response) {
		hideProDlg();
		if (result_code.equals("Register.Success")) {
			// Parsing also sets info, which requestActivate sends next.
			convertToGsonRegister(response);
			requestActivate();
		} else {
			showRegisterFailedDialog(REGISTER_FLOW_STEP_REGISTER, result_code);
		}
	}

	/**
	 * Handle response result
	 */
	private void handleActivateResult(String result_code, NIMReqResponse response) {
		hideProDlg();


		switch (result_code) {
			case "Activate.Success":
				showRegisterSuccessDialog();
				break;

			case "Activate.InvalidActToken":
				try {
					JSONObject info_jsonObj = new JSONObject(response.getResult().getValue());
					if (info_jsonObj.has("info")) {
						// The replacement info is read from the nested object info.info; if it is
						// absent or the parse fails, the retry keeps the old info.
						info = info_jsonObj.getJSONObject("info").getString("info");
					}
					showRegisterFailedDialog(REGISTER_FLOW_STEP_ACTIVATE, result_code);
				} catch (Exception e) {
					e.printStackTrace();
					showRegisterFailedDialog(REGISTER_FLOW_STEP_ACTIVATE, result_code);
				}
				break;

			// Both codes only offer an Activate retry; any unlisted code shows nothing, though the
			// progress dialog is already hidden.
			case "Activate.UserNotFound":
			case "Activate.Denied":
				showRegisterFailedDialog(REGISTER_FLOW_STEP_ACTIVATE, result_code);
				break;
		}

	}


	private void saveAccount(String saltedPassword) {
		// The account id is the email taken when continue was pressed.
		String account_id = id.getId();

		// The email becomes both the verify email and the current account, and the mobile key is
		// removed so only the email account is current.
		Freepp.getConfig().put("key.verify.email", account_id);
		Freepp.getConfig().put("key.cur.account.email", account_id);
		Freepp.getConfig().remove("key.cur.account.mobile");
		Print.d(TAG, "The new account then clear db!");
		// the password salt that this account's log-in has just stored outlives the switch
		// (the password change salts with it)
		String pwSalt = Freepp.getConfig().getString("key.password.salt", "");
		LogoutManagerImpl.getInstance().changeAccount();
		Freepp.getConfig().put("key.password.salt", pwSalt);

		// A null saltedPassword is stored as null when the token response carries no saltedPWD.
		NIMAccount account = new NIMAccount(gsonRegister.getUid(), saltedPassword, gsonRegister.getPid(), "", account_id);
		NIMAccountManager.getInstance().saveAccount(account);

	}

	private void saveTokenAndTtl(String value) {
		Gson gson = new Gson();
		Type type = new TypeToken<GsonRequestToken>() {
		}.getType();
		GsonRequestToken requestToken = gson.fromJson(value, type);
		Print.d(TAG, "Request Token received");

		String token = requestToken.getToken();
		Freepp.getConfig().put("key.token", token);
		long currentTime = System.currentTimeMillis() / 1000;
		// The relative ttl becomes an absolute expiry in epoch seconds: ttl 3600 read at
		// currentTime 1000000 stores 1003600.
		long ttl = requestToken.getTtl() + currentTime;
		Freepp.getConfig().put("key.ttl", ttl);
		Print.d(TAG, "ttl : " + ttl + " currentTime : " + currentTime);
	}

	private void convertToGsonRegister(NIMReqResponse response) {
		Gson gson = new Gson();
		Type type = new TypeToken<GsonRegister>() {
		}.getType();
		gsonRegister = gson.fromJson(response.getResult().getValue(), type);
		Print.d(TAG, "requestRegister : " + gsonRegister.toString() + " type :" + gsonRegister.getActInfo().getType()
				+ " ttl : " + gsonRegister.getActInfo().getTtl() + " info : " + gsonRegister.getActInfo().getInfo());
		// Activation info comes from the register response's actInfo.
		info = gsonRegister.getActInfo().getInfo();
	}

	private void showRegisterFailedDialog(final int step, String errorMessage) {
		DialogInterface.OnClickListener onClick = new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// The step decides the retry: register failures resend Register, activate failures
				// resend Activate with the current info.
				if (step == REGISTER_FLOW_STEP_REGISTER) {
					requestRegister();
				} else if (step == REGISTER_FLOW_STEP_ACTIVATE) {
					requestActivate();
				}
			}
		};

		showErrorAlertDialogWithRetry(getString(R.string.STRID_023_001), errorMessage, null, onClick);
	}

	private void showRegisterSuccessDialog() {

		showAlertDialogWithOK(getString(R.string.STRID_998_001), getString(R.string.STRID_998_015),
				new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						// The token is only requested after the user confirms, so the flow pauses
						// on this dialog.
						requestGetToken();
					}
				});
	}

	@Override
	public void onBackPressed() {
		Intent intent = new Intent(SignUpByEmailActivity.this, SelectAccountTypeActivity.class);
		intent.putExtra("isLogin", false);
		startActivity(intent);
		finish();
	}

}
