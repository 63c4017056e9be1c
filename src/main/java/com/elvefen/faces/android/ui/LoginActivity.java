/*
 * The mobile number login screen, and the base for LoginByEmailActivity through isEmailLogin.
 * Tapping login validates the input, saves the typed account to Freepp's config and pushes a
 * GetToken command, keeping its request id. Replies arrive in callBackUIListener: a matching token
 * reply stores the account, token and expiry, then pushes LoginLoaderProcess, and its reply opens
 * MainActivity. Failures come back through handleError or the fail result and show alerts. The
 * listener is registered in onCreate and removed in onDestroy, so replies stop once the screen is
 * gone.
 */
package com.elvefen.faces.android.ui;

import android.content.Intent;
import android.os.Bundle;
import android.os.Message;
import android.text.InputType;
import android.text.TextUtils;
import android.util.Patterns;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.elvefen.faces.android.R;
import com.elvefen.faces.android.entity.CountryCode;
import com.elvefen.faces.android.entity.nim.NIMAccount;
import com.elvefen.faces.android.http.HttpUiMessage;
import com.elvefen.faces.android.http.HttpUtil;
import com.elvefen.faces.android.http.NIMHttpCallbackManager;
import com.elvefen.faces.android.http.NIMHttpUICallbackListener;
import com.elvefen.faces.android.http.NIMReqResponse;
import com.elvefen.faces.android.http.command.Command;
import com.elvefen.faces.android.http.command.Commands;
import com.elvefen.faces.android.http.command.GetToken;
import com.elvefen.faces.android.http.command.LoginLoaderProcess;
import com.elvefen.faces.android.manager.impl.LogoutManagerImpl;
import com.elvefen.faces.android.manager.nim.CommandManager;
import com.elvefen.faces.android.manager.nim.NIMAccountManager;
import com.elvefen.faces.android.system.Freepp;
import com.elvefen.faces.android.ui.base.BaseActivity;
import com.elvefen.faces.android.ui.reg.CCodeActivity;
import com.elvefen.faces.android.ui.reg.CCodeInsideActivity;
import com.elvefen.faces.android.ui.setting.ChangePasswordActivity;
import com.elvefen.faces.android.utility.CCodeUtil;
import com.elvefen.faces.android.utility.DeviceUtil;
import com.elvefen.faces.android.utility.Print;
import com.elvefen.faces.android.utility.e164.E164Util;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Signs in a mobile account (or, in {@link LoginByEmailActivity}, an e-mail account): country
 * code, number and password go to GetToken; the token reply
 * (10107) saves the account and token and runs the login loader (4358), whose success opens the
 * main screen. Opened with "is_logout" after a logout, and with "is_wrong_password" or
 * "is_security_level_invilid" when the server refused the stored credentials.
 */
public class LoginActivity extends BaseActivity implements NIMHttpUICallbackListener, View.OnClickListener {

    private static final String TAG = LoginActivity.class.getSimpleName();

    /**
     * Request code for the country picker, checked in onActivityResult.
     */
    public static final int REQ_CODE_SELECT_COUNTRY = 1;

    private EditText mEditorCountry;
    private EditText mEditorRawNum;
    private EditText mEditorPwd;

    /**
     * Index 0 is treated as "no country yet", and initUiData falls back to the default country
     * code in that case.
     */
    private int mCIndex = 0;
    private String mCCode = "";
    private String mCName = "";
    private String mIdentity;
    /**
     * -1 until a request is sent, so a token reply that does not belong to this screen's request
     * is ignored.
     */
    private int currentRequestId = -1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);
        // Must be balanced by the unregister call in onDestroy, or the manager would keep calling
        // a destroyed screen.
        NIMHttpCallbackManager.getInstance().registUIListener(this);

        mEditorCountry = (EditText) findViewById(R.id.editor_country);
        // TYPE_NULL keeps the keyboard from opening; tapping the field opens the country picker
        // instead.
        mEditorCountry.setInputType(InputType.TYPE_NULL);
        mEditorRawNum = (EditText) findViewById(R.id.editor_num);
        mEditorPwd = (EditText) findViewById(R.id.editor_pwd);
        Button btnLogin = (Button) findViewById(R.id.btn_login);
        TextView tvSignUp = (TextView) findViewById(R.id.tv_sign_up);
        TextView tvForget = (TextView) findViewById(R.id.tv_forget_pwd);
        mEditorCountry.setOnClickListener(this);
        btnLogin.setOnClickListener(this);
        tvSignUp.setOnClickListener(this);
        tvForget.setOnClickListener(this);

        // The email form hides the country field and prefills the stored e-mail, so mCCode stays
        // empty and only the email checks apply.
        if (isEmailLogin()) {
            mEditorCountry.setVisibility(View.GONE);
            mEditorRawNum.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
            mEditorRawNum.setHint(R.string.STR_VERIFY_EMAIL_EMPTY);
            mEditorRawNum.setText(Freepp.getConfig().getString("key.cur.account.email", ""));
        } else {
            initUiData();
        }

        Intent intent = getIntent();
        // The wrong-password flag takes precedence; the security-level alert shows only when it is
        // absent.
        if (intent.getBooleanExtra("is_wrong_password", false)) {
            showErrorAlertDialog(getString(R.string.STRID_998_003), "RequestToken.WrongPassword", null);
        } else if (intent.getBooleanExtra("is_security_level_invilid", false)) {
            showErrorAlertDialog(getString(R.string.STRID_998_003), "RequestToken.InvalidSecurityLevel", null);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        NIMHttpCallbackManager.getInstance().unReisterUIListener(this);
    }

    /**
     * Whether the account is an e-mail address rather than a mobile number.
     */
    protected boolean isEmailLogin() {
        return false;
    }

    private void initUiData() {
        String ccr = Freepp.getConfig().getString("key.cur.account.ccode", "");
        if (!TextUtils.isEmpty(ccr)) {
            // A stored code with no known index leaves 0, which the next check replaces with the
            // default.
            mCIndex = CCodeUtil.getIndexByCc(ccr);
        }
        if (mCIndex == 0) {
            mCIndex = CCodeUtil.getDefaultCCode().getIndex();
        }
        CountryCode cc = CCodeUtil.getCCode(mCIndex);
        // If no entry exists for the index, the name and code stay empty, and checkInput then
        // refuses the login for the empty country code.
        if (cc != null) {
            mCName = cc.getCountryName();
            mCCode = cc.getCountryCode();
        }
        // Shown as "(+code)name", for example "(+1)Canada"; onActivityResult writes the same
        // format.
        mEditorCountry.setText("(+" + mCCode + ")" + mCName);
        String mobile = Freepp.getConfig().getString("key.cur.account.mobile", "");
        // A stored value containing '@' is not put into the number field.
        if (!mobile.contains("@")) {
            mEditorRawNum.setText(mobile);
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.editor_country:
                // The keyboard is hidden first so it is not left over the picker.
                DeviceUtil.hideSoftInput(v.getWindowToken());
                startActivityForResult(new Intent(this, CCodeActivity.class), REQ_CODE_SELECT_COUNTRY);
                break;
            case R.id.btn_login:
                if (checkInput()) {
                    requestLogin();
                }
                break;
            case R.id.tv_sign_up:
                Intent signUp = new Intent(this, SelectAccountTypeActivity.class);
                // false marks the sign-up path for SelectAccountTypeActivity.
                signUp.putExtra(SelectAccountTypeActivity.IS_LOGING, false);
                startActivity(signUp);
                break;
            case R.id.tv_forget_pwd:
                startForgetPassword();
                break;
            default:
                break;
        }
    }

    /**
     * Empty country code, empty number, a number written with the 00 prefix and an empty
     * password are refused with an alert before anything is sent.
     */
    private boolean checkInput() {
        String rawNum = mEditorRawNum.getText().toString().trim();
        // 0 means no problem found. The checks run in order and only the first failure is
        // reported, so a user sees one message at a time.
        int strId = 0;
        if (isEmailLogin()) {
            // The trimmed text must match Android's e-mail address pattern.
            if (!Patterns.EMAIL_ADDRESS.matcher(rawNum).matches()) {
                strId = R.string.STRID_066_018;
            } else if (TextUtils.isEmpty(mEditorPwd.getText().toString())) {
                strId = R.string.STRID_023_012;
            }
        } else if (TextUtils.isEmpty(mCCode)) {
            strId = R.string.STRID_023_016;
        } else if (TextUtils.isEmpty(rawNum)) {
            strId = R.string.STRID_023_017;
        } else if (rawNum.startsWith("00")) {
            strId = R.string.STRID_023_018;
        } else if (TextUtils.isEmpty(mEditorPwd.getText().toString())) {
            strId = R.string.STRID_023_012;
        }
        if (strId != 0) {
            showAlertDialogWithOK("", getString(strId), null);
            return false;
        }
        return true;
    }

    /**
     * The password reset screen for the account typed here: it masks the identity it shows, sends
     * the code and sets the new password.
     */
    private void startForgetPassword() {
        String rawNum = mEditorRawNum.getText().toString().trim();
        if (TextUtils.isEmpty(rawNum)) {
            // An empty field gets the same message checkInput uses for a missing e-mail or number.
            showAlertDialogWithOK("", getString(isEmailLogin() ? R.string.STRID_066_018 : R.string.STRID_023_017), null);
            return;
        }
        Intent intent = new Intent(this, ChangePassWordPageActivity.class);
        if (isEmailLogin()) {
            intent.putExtra("loginType", "email");
            intent.putExtra("email", rawNum);
            intent.putExtra("identity", rawNum);
        } else {
            // The number is converted to E.164 with the picked country code and then stripped of
            // '+', the form sent as the reset identity.
            String identity = E164Util.getInstance().convertToE164(rawNum, mCCode).replace("+", "");
            intent.putExtra("loginType", "mobile");
            intent.putExtra("phone", identity);
            intent.putExtra("identity", identity);
        }
        // The raw text as typed goes under "type", and ChangeVerifyActivity hands it back
        // unchanged.
        intent.putExtra("type", rawNum);
        startActivity(intent);
    }

    private void requestLogin() {
        // Without a network nothing is saved or sent.
        if (!HttpUtil.isInternetAvailable()) {
            handleNoNetworkState();
            return;
        }
        String rawNum = mEditorRawNum.getText().toString().trim();
        if (isEmailLogin()) {
            // The account is saved before the request, so the typed account is prefilled on the
            // next visit even if this login fails.
            Freepp.getConfig().put("key.cur.account.email", rawNum);
            Freepp.getConfig().put("key.cur.account.type", "email");
            mIdentity = rawNum;
        } else {
            Freepp.getConfig().put("key.cur.account.mobile", rawNum);
            Freepp.getConfig().put("key.cur.account.ccode", mCCode);
            Freepp.getConfig().put("key.cur.account.type", "mobile");
            // mIdentity keeps its '+' for saveAccount; it is stripped only in the GetToken
            // argument.
            mIdentity = E164Util.getInstance().convertToE164(rawNum, mCCode);
        }
        showProDlg(getString(R.string.STRID_998_002), null);
        // The returned id is kept so callBackUIListener can match the reply through its tag.
        currentRequestId = CommandManager.getInstance().pushCommand(
                new GetToken(mIdentity.replace("+", ""), mEditorPwd.getText().toString()));
    }

    @Override
    public void callBackUIListener(NIMReqResponse response) {
        // A response with no result is ignored without hiding the progress dialog.
        if (response == null || response.getResult() == null) {
            return;
        }
        int requestId = Integer.valueOf(response.getRequestId());
        // Token replies are handled only when their tag equals the id of this screen's last
        // request; older or foreign replies are dropped.
        if (requestId == HttpUiMessage.TYPE_GET_TOKEN && response.getTag() == currentRequestId) {
            handleGetTokenResult(response);
        } else if (requestId == Commands.API_TYPE_LOGIN_LOADER_PROCESS) {
            hideProDlg();
            if ("LoginLoaderProcess.Fail".equals(response.getResult().getType())) {
                showAlertDialogWithOK(getString(R.string.STRID_998_012), response.getResult().getType(), null);
            } else {
                Intent intent = new Intent(this, MainActivity.class);
                // NEW_TASK with CLEAR_TASK empties the task, so back from the main screen cannot
                // return to login.
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                startActivity(intent);
                finish();
            }
        }
    }

    /**
     * A reply without "uid", "token" or an integer "ttl" throws JSONException, which is handled in
     * the catch below.
     */
    private void handleGetTokenResult(NIMReqResponse response) {
        try {
            JSONObject object = new JSONObject(response.getResult().getValue());
            String uid = object.getString("uid");
            String saltedPassword = null;
            // The salted password comes from the values sent with the request; if none was sent,
            // null is saved.
            if (response.getTransmissionValue() != null && response.getTransmissionValue().get("saltedPWD") != null) {
                saltedPassword = response.getTransmissionValue().get("saltedPWD").toString();
            }
            // The account is saved before the token and times are written, so any clearing that
            // changeAccount does happens before the new values are stored.
            saveAccount(uid, saltedPassword);
            Freepp.getConfig().put("key.token", object.getString("token"));
            // Stored as an absolute expiry in epoch seconds: at 1000 s with a ttl of 3600,
            // "key.ttl" becomes 4600.
            Freepp.getConfig().put("key.ttl", System.currentTimeMillis() / 1000 + object.getInt("ttl"));
            Freepp.getConfig().put("key.last.login.time", System.currentTimeMillis());
            // Its reply comes back to callBackUIListener under API_TYPE_LOGIN_LOADER_PROCESS.
            CommandManager.getInstance().pushCommand(new LoginLoaderProcess());
            Freepp.create(this).initClient();
        } catch (JSONException e) {
            Print.w(TAG, "token reply", e);
            // The progress dialog is hidden only on this failure; on success it stays up until the
            // loader reply.
            hideProDlg();
            showAlertDialogWithOK(getString(R.string.STRID_998_012), response.getResult().getType(), null);
        }
    }

    /**
     * Another identity than the stored account's clears the old account's local data first. A
     * number is stored with a leading '+' by some screens and without by others: compared without.
     */
    private void saveAccount(String uid, String saltedPassword) {
        NIMAccount current = NIMAccountManager.getInstance().getCurrentAccount();
        // Both sides drop every '+', so "+4412" and "4412" count as the same account.
        // String.valueOf turns a null stored identity into "null", which differs from any typed
        // identity.
        if (current != null && mIdentity != null
                && !mIdentity.replace("+", "").equals(String.valueOf(current.getIdentity()).replace("+", ""))) {
            LogoutManagerImpl.getInstance().changeAccount();
        }
        // The identity is saved with its '+', and the two empty strings fill the remaining account
        // fields.
        NIMAccountManager.getInstance().saveAccount(uid, saltedPassword, "", "", mIdentity);
    }

    @Override
    public void handleError(Message message) {
        // arg1 carries the command error code; codes not handled here go to BaseActivity's
        // handling.
        switch (message.arg1) {
            case Command.COMMAND_ALERT_TEMP_LOGIN:
                hideProDlg();
                // The flag is saved before ChangePasswordActivity opens, so a temporary password
                // forces a change.
                Freepp.getConfig().put("key.force.change.pwd", true);
                startActivity(new Intent(this, ChangePasswordActivity.class));
                break;
            case Command.COMMAND_ERROR_WRONG_PASSWORD:
                hideProDlg();
                showErrorAlertDialog(getString(R.string.STRID_998_003), "RequestToken.WrongPassword", null);
                break;
            case Command.COMMAND_ERROR_USER_NOT_FOUND:
                hideProDlg();
                showErrorAlertDialog(getString(R.string.STRID_998_003), "RequestToken.UserNotFound", null);
                break;
            default:
                super.handleError(message);
                break;
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A cancelled picker or one that returned no data leaves the current country unchanged.
        if (resultCode == RESULT_CANCELED || data == null) {
            return;
        }
        if (requestCode == REQ_CODE_SELECT_COUNTRY) {
            // An index missing from the result falls back to 0.
            mCIndex = data.getIntExtra(CCodeInsideActivity.KEY_COUNTRY_INDEX, 0);
            mCName = data.getStringExtra(CCodeInsideActivity.KEY_COUNTRY_NAME);
            mCCode = data.getStringExtra(CCodeInsideActivity.KEY_CCODE);
            mEditorCountry.setText("(+" + mCCode + ")" + mCName);
        }
    }
}
