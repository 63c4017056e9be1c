/*
 * Second step of phone sign-up: the user types the code they received, and the activity checks it
 * and then activates the account. Intent extras set the phone number, country code, password, info
 * string, resend countdown and which check to use. A "Firebase" check signs in through Firebase
 * phone auth first when Google Play services are available; every other path sends the typed code
 * straight to the server's ActiveAccount command. After activation and a confirmation dialog, a
 * GetToken command is pushed. Its matching callback wipes old account data, saves the new account
 * and token, and opens profile creation. A shared CountDownTime object locks the resend button
 * until the current wait runs out.
 */
package com.elvefen.faces.android.ui.reg;

import android.app.Service;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.support.annotation.NonNull;
import android.text.TextUtils;
import android.util.Log;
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
import com.elvefen.faces.android.http.object.Register;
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
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.FirebaseException;
import com.google.firebase.FirebaseNetworkException;
import com.google.firebase.FirebaseTooManyRequestsException;
import com.google.firebase.auth.AuthResult;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseAuthInvalidCredentialsException;
import com.google.firebase.auth.PhoneAuthCredential;
import com.google.firebase.auth.PhoneAuthProvider;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.lzy.okgo.OkGo;
import com.lzy.okgo.callback.StringCallback;
import com.lzy.okgo.model.Response;
import com.lzy.okgo.request.PostRequest;

import java.io.UnsupportedEncodingException;
import java.security.NoSuchAlgorithmException;
import java.util.concurrent.TimeUnit;

/**
 * Listens for focus on the code field and for NIM command replies, which arrive through
 * callBackUIListener once onCreate has registered this activity.
 */
public class RegPhoneVerifyTwoActivity extends BaseActivity implements View.OnFocusChangeListener, NIMHttpUICallbackListener {
    public static final String TAG = RegPhoneVerifyTwoActivity.class.getSimpleName();

    private EditText mEditVerify;
    private LinearLayout mLLEditPhone;
    private LinearLayout mLLEditVerify;
    private TextView mBtnResend;
    private TextView mPhoneDesc;
    private Button mBtnNext;
    private View mFoucsFalseVerify;
    private View mFoucsVerify;
    private LinearLayout mLlBack;
    /**
     * Replaced by a new timer after each successful send, restricted reply or Firebase code
     * delivery; its ticks lock the resend button.
     */
    private CountDownTime countDownTime;

    /**
     * Tag returned when GetToken is pushed; replies whose tag differs are ignored in
     * callBackUIListener.
     */
    private int currentRequestId;
    /**
     * Account ID of type "mobile" built in initData from the local number and country code; its id
     * string feeds the hashed secret, both request bodies and the token request.
     */
    private ID id;
    /**
     * Filled from a successful ActiveAccount reply and stored in the new NIMAccount by
     * saveAccount.
     */
    private String pid;
    private String uid;
    private ImageView mIvTime;
    private int mCIndex;
    private String codePhone;
    /**
     * "Firebase" selects the Firebase path; any other value, including null in the click handlers,
     * selects the server pin-code path.
     */
    private String validateType;
    /**
     * Comes from the previous screen; it is mixed into every request secret and forwarded to the
     * email screen.
     */
    private String info;
    private String password;
    private String code;
    private String preEditPhoneNum;

    /**
     * Length of the first resend countdown in milliseconds, taken from the "ttl" extra.
     */
    private int time;
    /**
     * Starts as the intent extra and is replaced in onCodeSent, so the next Next press builds its
     * credential against the latest Firebase session.
     */
    private String mVerificationId;
    /**
     * Google Play services availability code, read once in initViews; 0 is the success code, and
     * only then is Firebase sign-in attempted.
     */
    private int ret;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_reg_phone_verify_two);
        // Registered before any command can be pushed and removed in onDestroy, so replies reach
        // this screen only while it exists.
        NIMHttpCallbackManager.getInstance().registUIListener(this);
        // initData must run first because initViews reads preEditPhoneNum for the description and
        // time for the timer.
        initData();
        initViews();

    }


    private void initViews() {
        mPhoneDesc = (TextView) findViewById(R.id.phone_verify_desc);
        mLlBack = (LinearLayout) findViewById(R.id.ll_back);
        mPhoneDesc.setText(getString(R.string.STRID_024_042) + " " + preEditPhoneNum);
        mLLEditPhone = (LinearLayout) findViewById(R.id.ll_ed_phone);
        mLLEditVerify = (LinearLayout) findViewById(R.id.ll_edtVerify);
        mEditVerify = (EditText) findViewById(R.id.edtVerify);
        mEditVerify.setOnFocusChangeListener(this);
        mFoucsFalseVerify = findViewById(R.id.foucs_false_Verify);
        mFoucsVerify = findViewById(R.id.foucs_Verify);
        mBtnResend = (TextView) findViewById(R.id.btn_resend);
        mIvTime = (ImageView) findViewById(R.id.iv_time);
        mBtnNext = (Button) findViewById(R.id.btn_next);

        ret = GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(this);



        mLlBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                  Intent intent = new Intent(RegPhoneVerifyTwoActivity.this, SignUpActivity.class);
                  startActivity(intent);
            }
        });

        // Only tappable once the countdown finishes, because onTick keeps it unclickable while
        // time remains.
        mBtnResend.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (HttpUtil.isInternetAvailable()) {
                    if ("Firebase".equals(validateType)) {
                        //重新获取
                        showProDlg(null);
                        // Builds the full international number by prefixing "+" and the country
                        // code, e.g. code "1" and number "5550100" give "+15550100".
                        startPhoneNumberVerification("+" + code + preEditPhoneNum,info);
                    } else {
                        // Server path: asks the server to send a new pin code, with the same token
                        // scheme used for activation.
                        requestSendPinCode(info);
                    }
                } else {
                    handleNoNetworkState();
                }


            }
        });

        mBtnNext.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                DeviceUtil.hideSoftInput(v.getWindowToken());
                if (HttpUtil.isInternetAvailable()) {
                    // Only an empty field is rejected here; any other text, whitespace included,
                    // is sent on for checking.
                    if(!"".equals(mEditVerify.getText().toString())) {
                        Print.e(TAG, "validateType: " + validateType);
                        //手机号在google注册，则通过google验证
                        if ("Firebase".equals(validateType)) {
                            //谷歌服务可用,则google验证
                            if (ret == 0) {
                                showProDlg(null);
                                Print.e(TAG, "onClick: google验证");
                                // Pairs the current Firebase verification id with the typed code;
                                // sign-in runs asynchronously and activation follows only on
                                // success.
                                PhoneAuthCredential credential = PhoneAuthProvider.getCredential(mVerificationId, mEditVerify.getText().toString());
                                signInWithPhoneAuthCredential(credential);
                            } else {
                                //谷歌服务不可用则防撞接口验证
                                requestActiveAccount();
                            }
                        } else {
                            //手机号在防撞服务器注册的，则通过防撞服务器验证
                            requestActiveAccount();
                        }
                    }  else {
                        Toast.makeText(RegPhoneVerifyTwoActivity.this, R.string.STRID_024_056, Toast.LENGTH_SHORT).show();
                    }

                } else {
                    handleNoNetworkState();
                }

            }
        });
        // Created but not started here; onResume starts it.
        countDownTime = new CountDownTime(time, 1000); //总时长,计时的时间间隔

    }


    @Override
    public void onBackPressed() {
        // super.onBackPressed finishes this screen, then the sign-up screen is opened fresh.
        super.onBackPressed();
        Intent intent = new Intent(this, SignUpActivity.class);
        startActivity(intent);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // CountDownTimer.start restarts the latest timer object from its full duration, so each
        // resume resets the remaining wait.
        countDownTime.start();
    }


    private void initData() {
        // 0 means "not set", so the index falls back first to the stored account country code and
        // then to the default country.
        mCIndex = Freepp.getConfig().getInt("key.register.country.index", 0);
        if (0 == mCIndex) {

            String ccode = Freepp.getConfig().getString("key.cur.account.ccode", "");
            if (!TextUtils.isEmpty(ccode)) {
                mCIndex = CCodeUtil.getIndexByCc(ccode);
            }
        }
        if (0 == mCIndex) {
            mCIndex = CCodeUtil.getDefaultCCode().getIndex();
        }
        codePhone = Freepp.getConfig().getString("key.verify.mobile", "");
        // Extras from the previous screen; "type" carries the local phone number and "mCCode" the
        // country code without "+".
        validateType = getIntent().getStringExtra("validateType");
        mVerificationId = getIntent().getStringExtra("mVerificationId");
        String ttl = getIntent().getStringExtra("ttl");
        preEditPhoneNum = getIntent().getStringExtra("type");
        info = getIntent().getStringExtra("info");
        code =  getIntent().getStringExtra("mCCode");
        password = getIntent().getStringExtra("password");
        // The ttl extra is in seconds, e.g. "60" becomes 60000 ms; a missing or non-numeric value
        // makes parseInt throw here.
        time = Integer.parseInt(ttl) * 1000;
        Log.e("","短信计时时间： "+ time);
        id = Util.generateIDByType("mobile", preEditPhoneNum, code);
    }
    @Override
    protected void onDestroy() {
        NIMHttpCallbackManager.getInstance().unReisterUIListener(this);
        super.onDestroy();
    }

    @Override
    public void onFocusChange(View v, boolean hasFocus) {
        // The braceless outer if makes the whole if/else below its body, so focus changes on other
        // views are ignored.
        if (v.getId() == R.id.edtVerify)
        if (hasFocus) {
            // Focused style: the row grows to 60 dp, the text to 25 sp, the focused underline is
            // shown and the soft keyboard opens.
            LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) mLLEditVerify.getLayoutParams();
            layoutParams.height = SignUpActivity.dip2px(Freepp.context, 60);
            mLLEditVerify.setLayoutParams(layoutParams);
            mEditVerify.setTextSize(25);
            mFoucsFalseVerify.setVisibility(View.GONE);
            mFoucsVerify.setVisibility(View.VISIBLE);
            mEditVerify.requestFocus();
            ((InputMethodManager) mEditVerify.getContext().getSystemService(Service.INPUT_METHOD_SERVICE)).showSoftInput(mEditVerify, 0);
        } else {
            // Unfocused style restores a 48 dp row, 17 sp text and the plain underline.
            LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) mLLEditVerify.getLayoutParams();
            layoutParams.height = SignUpActivity.dip2px(Freepp.context, 48);
            mLLEditVerify.setLayoutParams(layoutParams);
            mEditVerify.setTextSize(17);
            mFoucsVerify.setVisibility(View.GONE);
            mFoucsFalseVerify.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Builds and posts a "SendPincode" command so the server sends a new code to the registered
     * number.
     */
    private void requestSendPinCode(final String info) {
        showProDlg(null);
        Register register = new Register(id, password, null);
        String secret = null;
        try {
            // A fresh 21-character nonce per request, so each secret differs even for the same ID
            // and info.
            String nonce = RandomUtil.generatePassword(21);
            secret = CryptoHelper.hash("mobile" + ":" + register.getId().getId() + nonce + info, "SHA-256");
            ReqSendPincode req = new ReqSendPincode();
            ReqSendPincode.CmdBean cmd = new ReqSendPincode.CmdBean();
            ReqSendPincode.CmdBean.ValueBean value = new ReqSendPincode.CmdBean.ValueBean();
            ReqSendPincode.CmdBean.ValueBean.ActTokenBean actToken = new ReqSendPincode.CmdBean.ValueBean.ActTokenBean();
            ReqSendPincode.CmdBean.ValueBean.IdBean idBean = new ReqSendPincode.CmdBean.ValueBean.IdBean();
            req.setCid(Util.getClientID(Freepp.context));
            // Each request gets a new tag from generateNextTag.
            req.setTag(generateNextTag());
            req.setCmd(cmd);
            cmd.setType("SendPincode");
            cmd.setValue(value);
            value.setActToken(actToken);
            value.setId(idBean);
            actToken.setNonce(nonce);
            actToken.setSecret(secret);
            idBean.setId(register.getId().getId());
            idBean.setType(register.getId().getType());

            // Gson serializes the linked beans as they stand at this point, so the setters above
            // can run in any order as long as they finish first.
            String s = new Gson().toJson(req);
            request(s);
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }

    }


    private void request(String reqJson) {
        // POSTs the JSON to the system request URL, tagged with this activity; the reply callback
        // handles both pin-code send and rejection.
        PostRequest<String> post = OkGo.<String>post(Freepp.convertUrlByForceUseHttp(HttpApi.ROOT_REQUEST_SYS)).tag(this);
        post.upJson(reqJson).execute(new StringCallback() {
            @Override
            public void onSuccess(Response<String> response) {
                hideProDlg();
                Gson gson = new Gson();
                RspSendPinCode rspSendPinCode = gson.fromJson(response.body(), RspSendPinCode.class);
                RspSendPinCode.RltBean rlt = rspSendPinCode.getRlt();
                String type = rlt.getType();
                // On success the countdown restarts at a fixed 300 s, whatever send ttl the reply
                // holds.
                if (type.equals("SendPincode.Success")) {
                    rlt.getValue().getSendTtl();
                    countDownTime = new CountDownTime(300000, 1000); //总时长,计时的时间间隔
                    countDownTime.start();

                } else if (type.equals("SendPincode.RestrictedAccess")) {
                    // Restricted access carries a wait in seconds; above 300 s the user is offered
                    // email sign-up instead, otherwise the countdown runs for that wait, e.g. 120
                    // becomes 120000 ms.
                    int ttl = rlt.getValue().getAuthInfo().getTtl();
                    if (ttl > 300) {
                        showAlertDialogJumpEmail();
                    } else {
                        countDownTime = new CountDownTime(ttl * 1000, 1000); //总时长,计时的时间间隔
                        countDownTime.start();
                    }
                } else {
                    // Any other result type shows a general error toast and is logged.
                    Toast.makeText(RegPhoneVerifyTwoActivity.this, R.string.STRID_999_101, Toast.LENGTH_SHORT).show();
                    FileLog.log(TAG, "SendPincode异常:  " + response.getException());
                }
            }

            @Override
            public void onError(Response<String> response) {
                // Transport failure: the progress dialog is closed and a general error is shown.
                hideProDlg();
                Toast.makeText(RegPhoneVerifyTwoActivity.this, R.string.STRID_999_101, Toast.LENGTH_SHORT).show();
                FileLog.log(TAG, "SendPincode失败:  " + response.getException());
            }
        });

    }


    /**
     * OK switches to email sign-up with the same number, country code, password and info, and sets
     * the flag that handleGetTokenResult later clears; Cancel has no listener and only dismisses
     * the dialog.
     */
    private void showAlertDialogJumpEmail() {

        showAlertDialogWithOKAndCancel(getString(R.string.STRID_000_050), getString(R.string.STRID_024_045), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                Intent intent = new Intent(RegPhoneVerifyTwoActivity.this, CreateIdentityEmailActivity.class);
                intent.putExtra("type",preEditPhoneNum);
                intent.putExtra("mCCode",code);
                intent.putExtra("password",password);
                intent.putExtra("info",info);
                Freepp.getConfig().put("key.is.verify.email", true);
                startActivity(intent);
                finish();
            }
        }, null);
    }


    /**
     * Builds and posts an "ActiveAccount" command, using the same nonce and secret scheme as
     * requestSendPinCode plus a validate-info block.
     */
    private void requestActiveAccount() {
        Register register = new Register(id, password, null);
        String secret = null;
        try {
            String nonce = RandomUtil.generatePassword(21);
            secret = CryptoHelper.hash("mobile" + ":" + register.getId().getId() + nonce + info, "SHA-256");
            ReqActiveAccount req = new ReqActiveAccount();
            ReqActiveAccount.CmdBean cmd = new ReqActiveAccount.CmdBean();
            ReqActiveAccount.CmdBean.ValueBean value = new ReqActiveAccount.CmdBean.ValueBean();
            ReqActiveAccount.CmdBean.ValueBean.ActTokenBean actToken = new ReqActiveAccount.CmdBean.ValueBean.ActTokenBean();
            ReqActiveAccount.CmdBean.ValueBean.ActValidateInfoBean actValidateInfoBean = new ReqActiveAccount.CmdBean.ValueBean.ActValidateInfoBean();
            ReqActiveAccount.CmdBean.ValueBean.IdBean idBean = new ReqActiveAccount.CmdBean.ValueBean.IdBean();

            req.setCid(Util.getClientID(Freepp.context));
            req.setCmd(cmd);
            req.setTag(generateNextTag());
            cmd.setType("ActiveAccount");
            cmd.setValue(value);
            value.setActToken(actToken);
            value.setActValidateInfo(actValidateInfoBean);
            value.setId(idBean);
            actToken.setNonce(nonce);
            actToken.setSecret(secret);
            // Firebase with Play services sends only the type "Firebase", because the code was
            // already accepted by Firebase sign-in. Every other case sends the typed code as
            // "SmsOrMail".
            if (validateType.equals("Firebase")) {
                if (ret == 0) {
                    actValidateInfoBean.setType("Firebase");
                } else {
                    actValidateInfoBean.setInfo(mEditVerify.getText().toString());
                    actValidateInfoBean.setType("SmsOrMail");
                }
            } else {
                actValidateInfoBean.setInfo(mEditVerify.getText().toString());
                actValidateInfoBean.setType("SmsOrMail");
            }
            idBean.setId(register.getId().getId());
            idBean.setType(register.getId().getType());
            String s = new Gson().toJson(req);
            requestActiveA(s);

        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }

    }

    /**
     * Posts the ActiveAccount JSON and routes the reply by result type.
     */
    private void requestActiveA(String reqJson) {
        PostRequest<String> post = OkGo.<String>post(Freepp.convertUrlByForceUseHttp(HttpApi.ROOT_REQUEST_SYS)).tag(this);
        post.upJson(reqJson).execute(new StringCallback() {
            @Override
            public void onSuccess(Response<String> response) {
                hideProDlg();
                Gson gson = new Gson();
                RspActiveAccount rspActiveAccount = gson.fromJson(response.body(), RspActiveAccount.class);
                RspActiveAccount.RltBean rlt = rspActiveAccount.getRlt();
                String type = rlt.getType();
                // Success stores uid and pid for saveAccount and asks the user to confirm before
                // any token is requested.
                if (type.equals("ActiveAccount.Success")) {
                    uid = rlt.getValue().getUid();
                    pid = rlt.getValue().getPid();
                    showRegisterSuccessDialog();
                } else if (type.equals("ActiveAccount.InvalidActValidateInfo")) {
                    Toast.makeText(RegPhoneVerifyTwoActivity.this, R.string.STRID_024_046, Toast.LENGTH_SHORT).show();
                    FileLog.log(TAG, "ActiveAccount异常:  " + response.getException());
                } else {
                    Toast.makeText(RegPhoneVerifyTwoActivity.this, R.string.STRID_999_101, Toast.LENGTH_SHORT).show();
                    FileLog.log(TAG, "ActiveAccount异常2:  " + response.getException());
                }
            }

            @Override
            public void onError(Response<String> response) {
                hideProDlg();
                Toast.makeText(RegPhoneVerifyTwoActivity.this, R.string.STRID_999_101, Toast.LENGTH_SHORT).show();
                FileLog.log(TAG, "ActiveAccount失败:  " + response.getException());
            }
        });

    }

    /**
     * The token is requested only after the user taps OK in the success dialog.
     */
    private void showRegisterSuccessDialog() {
        showAlertDialogWithOK(getString(R.string.STRID_998_001),
                getString(R.string.STRID_998_015), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        requestGetToken();
                    }
                });

    }

    private void requestGetToken() {
        // The progress dialog stays open until the GetToken reply is handled.
        showProDlg(getString(R.string.STRID_998_003), null);
        if (HttpUtil.isInternetAvailable()) {
            // For any country code other than "66" and "65", the ID is converted to E.164 with
            // that code; for those two an empty code is passed. Either way the "+" is removed
            // before sending.
            if (!code.equals("66")&& !code.equals("65")) {
                // The returned request id is kept to match the reply in callBackUIListener.
                currentRequestId = CommandManager.getInstance().pushCommand(new GetToken(E164Util.getInstance().convertToE164(id.getId(), code).replace("+", ""), password));
            } else {
                currentRequestId = CommandManager.getInstance().pushCommand(new GetToken(E164Util.getInstance().convertToE164(id.getId(), "").replace("+", ""), password));
            }

        } else {
            handleNoNetworkState();
        }
    }

    @Override
    public void callBackUIListener(NIMReqResponse response) {
        // Replies are dropped when null, when their tag is not the pending GetToken tag, or when
        // they carry no result.
        if (null == response) {
            return;
        }
        if (currentRequestId != response.getTag()) {
            return;
        }

        int pduType = Integer.valueOf(response.getRequestId());

        if (null == response.getResult()) {
            return;
        }
        response.getResult().getType();

        Print.d(TAG, "tag : " + response.getTag());

        // 10107: GetToken response
        if (pduType == HttpUiMessage.TYPE_GET_TOKEN) {
            if ("RequestToken.Success".equals(response.getResult().getType())) {
                handleGetTokenResult(response);
            } else {
                hideProDlg();
                Toast.makeText(this, R.string.STRID_999_101, Toast.LENGTH_SHORT).show();
            }
        }
    }

    private void handleGetTokenResult(NIMReqResponse response) {
        // Clears stored account data before the new account is written.
        NIMAccountManager.getInstance().deleteAllAccountData();

        String hashedPWD = null;
        // The salted password travels in the response's transmission values; if it is absent, null
        // is saved as the account password.
        if (null != response.getTransmissionValue()) {
            Object tv = response.getTransmissionValue().get("saltedPWD");
            if (null != tv) {
                hashedPWD = tv.toString();
            }
        }

        // The account is saved before the token, and the current account's profile id is read only
        // after saveAccount has run.
        saveAccount(hashedPWD);
        saveTokenAndTtl(response.getResult().getValue());

        // Clears the email-verify flag that the email-switch dialog may have set.
        Freepp.getConfig().remove("key.is.verify.email");
        Intent intent = new Intent(RegPhoneVerifyTwoActivity.this, CreateProfileInfoActivity.class);
        Bundle bundle = new Bundle();
        bundle.putString("profileId", NIMAccountManager.getInstance().getCurrentAccount().getProfileId());
        intent.putExtras(bundle);
        startActivity(intent);
        finish();
    }


    private void saveAccount(String hashedPWD) {
        // Only IDs without "@" update the mobile keys; the stored verify number is the E.164 form
        // without "+", and the same value becomes the account's number.
        String num = id.getId();
        if (!num.contains("@")){
            //是手机号
            Freepp.getConfig().put("key.cur.account.mobile", preEditPhoneNum);
            Freepp.getConfig().remove("key.cur.account.email");
            num = E164Util.getInstance().convertToE164(num,code).replace("+","");
            Freepp.getConfig().put("key.verify.mobile", num);
            Freepp.getConfig().put("key.cur.account.type", "mobile");
        }

        Print.d(TAG, "The new account then clear db!");
        // changeAccount runs before the new NIMAccount is saved.
        LogoutManagerImpl.getInstance().changeAccount();
        // uid and pid come from the ActiveAccount reply; the fourth field is left empty.
        NIMAccount newAccount = new NIMAccount(uid, hashedPWD, pid, "", num);
        NIMAccountManager.getInstance().saveAccount(newAccount);
    }


    private void saveTokenAndTtl(String strToken) {
        GsonRequestToken token = new Gson().fromJson(strToken, new TypeToken<GsonRequestToken>() {
        }.getType());
        Print.d(TAG, "Request Token : " + token.toString());

        Freepp.getConfig().put("key.token", token.getToken());

        // Stores an absolute expiry in epoch seconds, e.g. a current time of 1000000 s and a ttl
        // of 3600 s give 1003600.
        long currentTime = System.currentTimeMillis() / 1000;
        long ttl = currentTime + token.getTtl();

        Freepp.getConfig().put("key.ttl", ttl);
        Print.d(TAG, "ttl : " + ttl + " currentTime : " + currentTime);
    }

    private void signInWithPhoneAuthCredential(PhoneAuthCredential credential) {
        FirebaseAuth auth = FirebaseAuth.getInstance();
        // The completion listener is bound to this activity, so Play services drops it when the
        // activity stops.
        auth.signInWithCredential(credential)

                .addOnCompleteListener(this, new OnCompleteListener<AuthResult>() {
                    @Override
                    public void onComplete(@NonNull Task<AuthResult> task) {
                        if (task.isSuccessful()) {
                            Print.e(TAG, "signInWithCredential:success");

                            task.getResult().getUser();
                            // After Firebase accepts the code, the server is asked to activate the
                            // account with type "Firebase".
                            requestActiveAccount();
                            //1.登陆google成功，调用防撞接口，激活账号

                        } else {
                            // Failure closes the dialog and shows the invalid-code message.
                            hideProDlg();
                            // Sign in failed, display a message
                            Print.e(TAG, "signInWithCredential:failure", task.getException());
                            Toast.makeText(RegPhoneVerifyTwoActivity.this,R.string.STRID_024_046, Toast.LENGTH_SHORT).show();
                        }
                    }
                });
    }

    private void startPhoneNumberVerification(final String phoneNumber,final String info) {
        // Sends a new Firebase code with a 60 s auto-retrieval timeout; the callbacks run bound to
        // this activity.
        PhoneAuthProvider.getInstance().verifyPhoneNumber(
                phoneNumber,        // Phone number to verify
                60,                 // Timeout duration
                TimeUnit.SECONDS,   // Unit of timeout
                this,               // Activity (for callback binding)
                new PhoneAuthProvider.OnVerificationStateChangedCallbacks() {

                    @Override
                    public void onVerificationCompleted(PhoneAuthCredential credential) {
                        // This callback will be invoked in two situations:
                        // 1 - Instant verification. In some cases the phone number can be instantly
                        //     verified without needing to send or enter a verification code.
                        // 2 - Auto-retrieval. On some devices Google Play services can automatically
                        //     detect the incoming verification SMS and perform verification without
                        //     user action.
                        Print.e(TAG, "onVerificationCompleted:" + credential);

                    }

                    @Override
                    public void onVerificationFailed(FirebaseException e) {
                        Print.e(TAG, "onVerificationFailed", e);
                        // The dialog is always closed. Invalid requests, quota errors and network
                        // errors each show a toast, and any other exception is only logged.
                        hideProDlg();
                        if (e instanceof FirebaseAuthInvalidCredentialsException) {
                             // Invalid request
                             Toast.makeText(RegPhoneVerifyTwoActivity.this, R.string.STRID_023_015, Toast.LENGTH_SHORT).show();
                            Print.e(TAG, "onVerificationFailed: 2131624074");
                        } else if (e instanceof FirebaseTooManyRequestsException) {
                            // The SMS quota for the project has been exceeded
                            Toast.makeText(RegPhoneVerifyTwoActivity.this, R.string.STRID_000_049, Toast.LENGTH_SHORT).show();
                            Print.e(TAG, "onVerificationFailed: 网络异常");
                        } else if (e instanceof FirebaseNetworkException) {
                            Toast.makeText(RegPhoneVerifyTwoActivity.this, R.string.STRID_000_049, Toast.LENGTH_SHORT).show();
                            Print.e(TAG, "onVerificationFailed: 网络异常");
                        }
                    }

                    @Override
                    public void onCodeSent(String verificationId,
                                           PhoneAuthProvider.ForceResendingToken token) {
                        // The SMS verification code has been sent to the provided phone number, we
                        // now need to ask the user to enter the code and then construct a credential
                        // by combining the code with a verification ID.
                        mVerificationId = verificationId;

                        PhoneAuthCredential credential = PhoneAuthProvider.getCredential(verificationId, phoneNumber);
                        Print.e(TAG, "onCodeSent:" + verificationId);
                        hideProDlg();
                        countDownTime = new CountDownTime(60000, 1000); //总时长,计时的时间间隔
                        countDownTime.start();
                    }
                });

    }




    /**
     * Drives the resend button for one wait period; the interval used everywhere is one second.
     */
    class CountDownTime extends CountDownTimer {
        public CountDownTime(long millisInFuture, long countDownInterval) {
            super(millisInFuture, countDownInterval);
        }

        @Override

        public void onTick(long millisUntilFinished) {
            // The button stays locked and shows whole seconds left by integer division, e.g. 45300
            // ms remaining shows "(45)".
            mIvTime.setVisibility(View.VISIBLE);
            mBtnResend.setClickable(false);
             mBtnResend.setTextColor(getResources().getColor(R.color.trgb_7f666666));
            mBtnResend.setText(getString(R.string.STRID_024_044) + "(" + millisUntilFinished / 1000 + ")");
        }

        @Override
        public void onFinish() {
            // When time runs out, resending is enabled again and the timer icon and grey text are
            // cleared.
            mBtnResend.setClickable(true);
            mIvTime.setVisibility(View.GONE);
            mBtnResend.setText(R.string.STRID_024_044);
             mBtnResend.setTextColor(getResources().getColor(R.color.theme_color_1));
        }
    }

}
