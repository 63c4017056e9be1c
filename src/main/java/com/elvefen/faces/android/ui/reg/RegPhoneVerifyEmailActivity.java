/*
 * Lets the user type the verification code sent to an email address so a mobile-number account can
 * be activated, then logs that account in. onCreate registers the activity as a NIM UI listener,
 * initData reads the intent extras and country index, and initViews loads the stored mobile
 * number, country code and password and wires the buttons. Resend posts a SendPincode JSON request
 * and Next posts an ActiveAccount request, both through OkGo. A successful activation pushes a
 * GetToken command through CommandManager, and its answer returns through callBackUIListener. That
 * answer is matched by currentRequestId, and the handler then saves the account and token and
 * opens CreateProfileInfoActivity.
 */
package com.elvefen.faces.android.ui.reg;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.elvefen.faces.android.R;
import com.elvefen.faces.android.bean.register.ActiveAccount.ReqActiveAccount;
import com.elvefen.faces.android.bean.register.ActiveAccount.RspActiveAccount;
import com.elvefen.faces.android.bean.register.sendPincode.ReqSendPincode;
import com.elvefen.faces.android.bean.register.sendPincode.RspSendPinCode;
import com.elvefen.faces.android.entity.nim.NIMAccount;
import com.elvefen.faces.android.http.HttpApi;
import com.elvefen.faces.android.http.HttpUiMessage;
import com.elvefen.faces.android.http.HttpUtil;
import com.elvefen.faces.android.http.NIMHttpCallbackManager;
import com.elvefen.faces.android.http.NIMHttpUICallbackListener;
import com.elvefen.faces.android.http.NIMReqResponse;
import com.elvefen.faces.android.http.command.GetToken;
import com.elvefen.faces.android.http.object.ID;
import com.elvefen.faces.android.http.result.GsonRequestToken;
import com.elvefen.faces.android.manager.impl.LogoutManagerImpl;
import com.elvefen.faces.android.manager.nim.CommandManager;
import com.elvefen.faces.android.manager.nim.NIMAccountManager;
import com.elvefen.faces.android.system.Freepp;
import com.elvefen.faces.android.ui.base.BaseActivity;
import com.elvefen.faces.android.utility.CCodeUtil;
import com.elvefen.faces.android.utility.DeviceUtil;
import com.elvefen.faces.android.utility.FileLog;
import com.elvefen.faces.android.utility.Print;
import com.elvefen.faces.android.utility.RandomUtil;
import com.elvefen.faces.android.utility.Util;
import com.elvefen.faces.android.utility.e164.E164Util;
import com.elvefen.faces.ktlibs.crypto.CryptoHelper;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.lzy.okgo.OkGo;
import com.lzy.okgo.callback.StringCallback;
import com.lzy.okgo.model.Response;
import com.lzy.okgo.request.PostRequest;

import java.io.UnsupportedEncodingException;
import java.security.NoSuchAlgorithmException;

/**
 * Implements OnFocusChangeListener for the code field's focused and unfocused styling, and
 * NIMHttpUICallbackListener to receive the GetToken result pushed through NIMHttpCallbackManager.
 */
public class RegPhoneVerifyEmailActivity extends BaseActivity implements View.OnFocusChangeListener, NIMHttpUICallbackListener {
    public static final String TAG = "RegPhoneVerifyEmailActivity";

    private TextView mPhoneDesc;
    private EditText mEditVerify;
    private View mFoucsFalseVerify;
    private View mFoucsVerify;
    private TextView mBtnResend;
    private ImageView mIvTime;
    private Button mBtnNext;
    private LinearLayout mLlBack;
    private LinearLayout mLLEditVerify;

    /**
     * Taken from the "info" intent extra and appended last to the string hashed into the secret of
     * both SendPincode and ActiveAccount.
     */
    private String info;
    /**
     * Read from the "type" intent extra; it is shown after the description text and sent as the
     * email validId of SendPincode.
     */
    private String email;

    /**
     * Loaded from config in initViews, not initData; concatenated after code to form the mobile id
     * sent to the server and used as the login name.
     */
    private String preEditPhoneNum;
    /**
     * Country code from config; prefixed to preEditPhoneNum in ids and passed to E164Util as the
     * region for conversion.
     */
    private String code;
    /**
     * Filled only from an ActiveAccount.Success response; stays null when the server answers
     * NotRegister, and is still passed to the saved NIMAccount.
     */
    private String uid;
    private String pid;
    /**
     * Resolved by initData through a fallback chain that treats 0 as unset.
     */
    private int mCIndex;
    /**
     * Stored password from config, sent as the GetToken credential.
     */
    private String password;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_reg_phone_verify_email);
        // Registered before any request can be sent, so the GetToken reply is not missed;
        // onDestroy removes the registration.
        NIMHttpCallbackManager.getInstance().registUIListener(this);
        // initData must run before initViews because initViews puts email into the description
        // text.
        initData();
        initViews();
    }

    private void initViews() {
        this.preEditPhoneNum = Freepp.getConfig().getString("key.cur.account.mobile", "");
        this.code = Freepp.getConfig().getString("key.cur.account.ccode", "");
        this.password = Freepp.getConfig().getString("PWD_TEXT", "");

        mPhoneDesc = findViewById(R.id.phone_verify_desc);
        mLlBack = findViewById(R.id.ll_back);
        mPhoneDesc.setText(getString(R.string.STRID_024_042) + " " + email);

        mLLEditVerify = findViewById(R.id.ll_edtVerify);
        mEditVerify = findViewById(R.id.edtVerify);
        mEditVerify.setOnFocusChangeListener(this);

        mFoucsFalseVerify = findViewById(R.id.foucs_false_Verify);
        mFoucsVerify = findViewById(R.id.foucs_Verify);

        mBtnResend = findViewById(R.id.btn_resend);
        mIvTime = findViewById(R.id.iv_time);

        mBtnNext = findViewById(R.id.btn_next);
        // Back opens CreateIdentityEmailActivity without calling finish, so this screen stays in
        // the back stack.
        mLlBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(RegPhoneVerifyEmailActivity.this, CreateIdentityEmailActivity.class);
                startActivity(intent);
            }
        });

        mBtnResend.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (HttpUtil.isInternetAvailable()) {
                    // Passes the info field, which requestSendPinCode mixes into the secret hash.
                    requestSendPinCode(info);
                } else {
                    handleNoNetworkState();
                }
            }
        });

        mBtnNext.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The keyboard is hidden before the network check, so it closes even when no
                // request is sent.
                DeviceUtil.hideSoftInput(v.getWindowToken());
                if (HttpUtil.isInternetAvailable()) {
                    // An empty code field only shows a toast and sends nothing; a code of spaces
                    // is not empty and is sent.
                    if (!"".equals(mEditVerify.getText().toString())) {
                        requestActiveAccount();
                    } else {
                        Toast.makeText(RegPhoneVerifyEmailActivity.this, R.string.STRID_024_056, Toast.LENGTH_SHORT).show();
                    }
                } else {
                    handleNoNetworkState();
                }
            }
        });

    }

    @Override
    public void onBackPressed() {
        // super finishes this activity before the email identity screen is started, unlike the
        // back button, which leaves this screen open.
        super.onBackPressed();
        Intent intent = new Intent(RegPhoneVerifyEmailActivity.this, CreateIdentityEmailActivity.class);
        startActivity(intent);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    private void initData() {
        // Fallback chain: use the stored country index; if it is 0, look up the index of the
        // stored country code; if that still gives 0, use the default country's index.
        this.mCIndex = Freepp.getConfig().getInt("key.register.country.index", 0);

        if (mCIndex == 0) {
            String code = Freepp.getConfig().getString("key.cur.account.ccode", "");
            if (!TextUtils.isEmpty(code)) {
                mCIndex = CCodeUtil.getIndexByCc(code);
            }
        }
        if (mCIndex == 0) {
            mCIndex = CCodeUtil.getDefaultCCode().getIndex();
        }

        Freepp.getConfig().getString("key.verify.mobile", "");
        info = getIntent().getStringExtra("info");
        email = getIntent().getStringExtra("type");
    }

    @Override
    protected void onDestroy() {
        NIMHttpCallbackManager.getInstance().unReisterUIListener(this);
        super.onDestroy();
    }

    @Override
    public void onFocusChange(View view, boolean hasFocus) {
        // Focus enlarges the code row to 60dp with 25sp text and swaps the two underline views;
        // losing focus shrinks it back to 48dp with 17sp text.
        if (view.getId() == R.id.edtVerify) {
            if (hasFocus) {
                LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) mLLEditVerify.getLayoutParams();
                params.height = SignUpActivity.dip2px(Freepp.context, 60.0f);
                mLLEditVerify.setLayoutParams(params);
                mEditVerify.setTextSize(25.0f);
                mFoucsFalseVerify.setVisibility(View.GONE);
                mFoucsVerify.setVisibility(View.VISIBLE);

                // The keyboard is shown explicitly, because a focus change alone may not open it.
                mEditVerify.requestFocus();
                InputMethodManager imm = (InputMethodManager) mEditVerify.getContext().getSystemService(INPUT_METHOD_SERVICE);
                imm.showSoftInput(mEditVerify, 0);
            } else {
                LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) mLLEditVerify.getLayoutParams();
                params.height = SignUpActivity.dip2px(Freepp.context, 48.0f);
                mLLEditVerify.setLayoutParams(params);
                mEditVerify.setTextSize(17.0f);
                mFoucsVerify.setVisibility(View.GONE);
                mFoucsFalseVerify.setVisibility(View.VISIBLE);
            }
        }
    }


    /**
     * Builds a SendPincode command whose actToken holds a 21-character random nonce and a SHA-256
     * secret of "mobile:" + code + number + nonce + info. The id is the mobile number and the
     * validId is the email that should get the code.
     */
    private void requestSendPinCode(String info) {
        ID id = new ID("email", preEditPhoneNum);
        try {
            String nonce = RandomUtil.generatePassword(21);
            String secret = CryptoHelper.hash("mobile:" + this.code + preEditPhoneNum + nonce + info, "SHA-256");
            ReqSendPincode reg = new ReqSendPincode();
            ReqSendPincode.CmdBean cmd = new ReqSendPincode.CmdBean();
            ReqSendPincode.CmdBean.ValueBean value = new ReqSendPincode.CmdBean.ValueBean();
            ReqSendPincode.CmdBean.ValueBean.ActTokenBean activeToken = new ReqSendPincode.CmdBean.ValueBean.ActTokenBean();
            ReqSendPincode.CmdBean.ValueBean.IdBean idbean = new ReqSendPincode.CmdBean.ValueBean.IdBean();
            ReqSendPincode.CmdBean.ValueBean.ValidIdBean validIdBean = new ReqSendPincode.CmdBean.ValueBean.ValidIdBean();
            reg.setCid(Util.getClientID(Freepp.context));
            // generateNextTag gives each request its own tag; the OkGo reply is handled by its
            // callback, not by this tag.
            reg.setTag(generateNextTag());
            reg.setCmd(cmd);
            cmd.setType("SendPincode");
            cmd.setValue(value);
            value.setActToken(activeToken);
            value.setId(idbean);
            value.setValidId(validIdBean);
            activeToken.setNonce(nonce);
            activeToken.setSecret(secret);
            // Country code and number are joined with no separator, e.g. code "1" and number
            // "5550100" give "15550100".
            idbean.setId(this.code + preEditPhoneNum);
            idbean.setType("mobile");
            validIdBean.setType("email");
            validIdBean.setId(email);
            request(new Gson().toJson(reg));
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
    }

    /**
     * Posts to the system request URL, which Freepp.convertUrlByForceUseHttp may rewrite. Tagging
     * with this activity lets OkGo requests be found by that tag.
     */
    private void request(String json) {
        OkGo.<String>post(Freepp.convertUrlByForceUseHttp(HttpApi.ROOT_REQUEST_SYS))
                .tag(this)
                .upJson(json)
                .execute(new StringCallback() {
                    @Override
                    public void onSuccess(Response<String> response) {
                        // Any progress dialog is hidden first, whatever the result type.
                        hideProDlg();
                        RspSendPinCode rsp = new Gson().fromJson(response.body(), RspSendPinCode.class);
                        String type = rsp.getRlt().getType();
                        // Success shows a confirmation toast; RestrictedAccess shows nothing; any
                        // other type shows a generic error toast and is logged.
                        if (type.equals("SendPincode.Success")) {
                            Toast.makeText(RegPhoneVerifyEmailActivity.this, R.string.STRID_001_017, Toast.LENGTH_SHORT).show();
                        } else if (type.equals("SendPincode.RestrictedAccess")) {
                        } else {
                            Toast.makeText(RegPhoneVerifyEmailActivity.this, R.string.STRID_999_101, Toast.LENGTH_SHORT).show();
                            FileLog.log(TAG, "SendPincode(RegPhoneVerifyEmailActivity)异常:  " + response.getException());
                        }
                    }

                    @Override
                    public void onError(Response<String> response) {
                        hideProDlg();
                        Toast.makeText(RegPhoneVerifyEmailActivity.this, R.string.STRID_999_101, Toast.LENGTH_SHORT).show();
                        FileLog.log(TAG, "SendPincode(RegPhoneVerifyEmailActivity)失败:  " + response.getException());
                    }
                });
    }

    /**
     * Builds an ActiveAccount command with the same mobile id and the same nonce and secret scheme
     * as SendPincode. The typed code goes in actValidateInfo with type "SmsOrMail".
     */
    private void requestActiveAccount() {
        ID id = new ID("email", preEditPhoneNum);
        try {
            String nonce = RandomUtil.generatePassword(21);
            String secret = CryptoHelper.hash("mobile:" + code + preEditPhoneNum + nonce + info, "SHA-256");
            ReqActiveAccount reg = new ReqActiveAccount();
            ReqActiveAccount.CmdBean cmd = new ReqActiveAccount.CmdBean();
            ReqActiveAccount.CmdBean.ValueBean value = new ReqActiveAccount.CmdBean.ValueBean();
            ReqActiveAccount.CmdBean.ValueBean.ActTokenBean activeToken = new ReqActiveAccount.CmdBean.ValueBean.ActTokenBean();
            ReqActiveAccount.CmdBean.ValueBean.ActValidateInfoBean activeAccountInfoBean = new ReqActiveAccount.CmdBean.ValueBean.ActValidateInfoBean();
            ReqActiveAccount.CmdBean.ValueBean.IdBean idbean = new ReqActiveAccount.CmdBean.ValueBean.IdBean();
            reg.setCid(Util.getClientID(Freepp.context));
            reg.setCmd(cmd);
            reg.setTag(generateNextTag());
            cmd.setType("ActiveAccount");
            cmd.setValue(value);
            value.setActToken(activeToken);
            value.setActValidateInfo(activeAccountInfoBean);
            value.setId(idbean);
            activeToken.setNonce(nonce);
            activeToken.setSecret(secret);
            activeAccountInfoBean.setInfo(mEditVerify.getText().toString());
            activeAccountInfoBean.setType("SmsOrMail");
            idbean.setId(this.code + preEditPhoneNum);
            idbean.setType("mobile");
            // Like SendPincode, the request is only sent when hashing succeeds.
            requestActiveA(new Gson().toJson(reg));
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
    }

    /**
     * Handles the ActiveAccount reply: Success stores uid and pid and asks the user to confirm,
     * NotRegister goes straight to the token request, and InvalidActValidateInfo reports a wrong
     * code.
     */
    private void requestActiveA(String json) {
        OkGo.<String>post(Freepp.convertUrlByForceUseHttp(HttpApi.ROOT_REQUEST_SYS))
                .tag(this)
                .upJson(json)
                .execute(new StringCallback() {
                    @Override
                    public void onSuccess(Response<String> response) {
                        hideProDlg();
                        RspActiveAccount rsp = new Gson().fromJson(response.body(), RspActiveAccount.class);
                        RspActiveAccount.RltBean rltBean = rsp.getRlt();
                        String type = rltBean.getType();
                        // uid and pid must be stored before the dialog, because saveAccount later
                        // reads them to build the NIMAccount.
                        if (type.equals("ActiveAccount.Success")) {
                            uid = rltBean.getValue().getUid();
                            pid = rltBean.getValue().getPid();
                            showRegisterSuccessDialog();
                        } else if (type.equals("ActiveAccount.NotRegister")) {
                            // This path skips the success dialog, and uid and pid stay unset.
                            requestGetToken();
                        } else if (type.equals("ActiveAccount.InvalidActValidateInfo")) {
                            Toast.makeText(RegPhoneVerifyEmailActivity.this, R.string.STRID_024_046, Toast.LENGTH_SHORT).show();
                        } else {
                            Toast.makeText(RegPhoneVerifyEmailActivity.this, R.string.STRID_999_101, Toast.LENGTH_SHORT).show();
                            FileLog.log(TAG, "ActiveAccount(RegPhoneVerifyEmailActivity)异常:  " + response.getException());
                        }
                    }

                    @Override
                    public void onError(Response<String> response) {
                        hideProDlg();
                        Toast.makeText(RegPhoneVerifyEmailActivity.this, R.string.STRID_999_101, Toast.LENGTH_SHORT).show();
                        FileLog.log(TAG, "ActiveAccount(RegPhoneVerifyEmailActivity)失败:  " + response.getException());
                    }
                });
    }

    /**
     * The OK button starts the token request, so login happens only after the user dismisses the
     * dialog.
     */
    private void showRegisterSuccessDialog() {
        showAlertDialogWithOK(getString(R.string.STRID_998_001), getString(R.string.STRID_998_015), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                //Do get token
                requestGetToken();
            }
        });
    }


    /**
     * Holds the id returned by CommandManager.pushCommand; callBackUIListener drops any response
     * whose tag differs, so replies to older or foreign commands are ignored.
     */
    private int currentRequestId;

    private void requestGetToken() {
        // The progress dialog is shown before the network check; on success it is hidden by the
        // GetToken handling.
        showProDlg(getString(R.string.STRID_998_003), null);
        if (HttpUtil.isInternetAvailable()) {
            currentRequestId = CommandManager.getInstance().pushCommand(
                    new GetToken(E164Util.getInstance().convertToE164(preEditPhoneNum, code).replace("+", ""), password));
        } else {
            handleNoNetworkState();
        }
    }

    /**
     * Filters in order: null response, tag not matching currentRequestId, then null result. The
     * request id string is parsed as an int to choose the handler.
     */
    @Override
    public void callBackUIListener(NIMReqResponse response) {
        if (response == null) {
            return;
        }
        if (currentRequestId != response.getTag()) {
            return;
        }
        int callBackID = Integer.valueOf(response.getRequestId());
        if (response.getResult() == null) {
            return;
        }
        String type = response.getResult().getType();
        Print.d(TAG, "tag : " + response.getTag());
        // Only the GetToken case is handled; other request ids fall through with no action.
        switch (callBackID) {
            // GetToken request
            case HttpUiMessage.TYPE_GET_TOKEN:
                // Any type other than RequestToken.Success hides the dialog, shows a generic error
                // and logs the type.
                if ("RequestToken.Success".equals(type)) {
                    handleGetTokenResult(response);
                } else {
                    hideProDlg();
                    Toast.makeText(RegPhoneVerifyEmailActivity.this, R.string.STRID_999_101, Toast.LENGTH_SHORT).show();
                    FileLog.log(TAG, "GetToken(RegPhoneVerifyEmailActivity)异常:  " + type);
                }
                break;
        }
    }

    private void handleGetTokenResult(NIMReqResponse response) {
        // All stored account data is deleted before the new account is written, so no earlier
        // login survives.
        NIMAccountManager.getInstance().deleteAllAccountData();
        String passwd = null;
        // The salted password is taken from the command's transmission values when present;
        // otherwise null is saved as the account password.
        if (response.getTransmissionValue() != null && response.getTransmissionValue().get("saltedPWD") != null) {
            passwd = response.getTransmissionValue().get("saltedPWD").toString();
        }
        //Save Account
        saveAccount(passwd);
        //Save Token and Ttl
        saveTokenAndTtl(response.getResult().getValue());
        // The verify-email flag is cleared once login completes.
        Freepp.getConfig().remove("key.is.verify.email");
        Intent intent = new Intent(RegPhoneVerifyEmailActivity.this, CreateProfileInfoActivity.class);
        Bundle bundle = new Bundle();
        // Reads the profile id of the current account, which saveAccount has just written.
        bundle.putString("profileId", NIMAccountManager.getInstance().getCurrentAccount().getProfileId());
        intent.putExtras(bundle);
        startActivity(intent);
        // finish removes this screen, so back from profile creation does not return here.
        finish();
    }

    /**
     * Builds the login name from code + number. Without "@" it records the mobile number, clears
     * the stored email, and saves the "+"-less E.164 form as the verify-mobile account with type
     * mobile. With "@" the joined string is used unchanged.
     */
    private void saveAccount(String password) {
        String account;
        String userName = code + preEditPhoneNum;
        if (!userName.contains("@")) {
            Freepp.getConfig().put("key.cur.account.mobile", preEditPhoneNum);
            Freepp.getConfig().remove("key.cur.account.email");
            account = E164Util.getInstance().convertToE164(userName, code).replace("+", "");
            Freepp.getConfig().put("key.verify.mobile", account);
            Freepp.getConfig().put("key.cur.account.type", "mobile");
        } else {
            account = userName;
        }

        Print.d(TAG, "The new account then clear db!");
        // changeAccount runs before the new NIMAccount is saved, so the save is not undone by the
        // account switch.
        LogoutManagerImpl.getInstance().changeAccount();

        // The empty fourth argument and the uid and pid from activation go into the account
        // record.
        NIMAccount newAccount = new NIMAccount(uid, password, pid, "", account);
        NIMAccountManager.getInstance().saveAccount(newAccount);
    }

    /**
     * Parses the token result JSON and stores the token and its absolute expiry.
     */
    private void saveTokenAndTtl(String json) {
        GsonRequestToken requestToken = new Gson().fromJson(json, new TypeToken<GsonRequestToken>() {
        }.getType());
        Print.d(TAG, "Request Token received");
        Freepp.getConfig().put("key.token", requestToken.getToken());

        long currentTime = System.currentTimeMillis() / 1000;
        // The ttl is turned into an absolute time in epoch seconds, e.g. current time 1000000 and
        // ttl 3600 store 1003600.
        long ttl = currentTime + requestToken.getTtl();
        Freepp.getConfig().put("key.ttl", ttl);
        Print.d(TAG, "ttl : " + ttl + " currentTime : " + currentTime);
    }
}
