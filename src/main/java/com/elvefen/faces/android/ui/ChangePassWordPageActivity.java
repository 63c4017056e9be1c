/*
 * Screen for setting a new password after a verification step. The identity and token arrive as
 * intent extras, and the user types the password twice. The continue button validates the pair and
 * posts a ResetPassword command to the system endpoint, returning to login on success. Back, from
 * either the on-screen row or the system key, instead posts a ForgetPwd command and, on success,
 * reopens ChangeVerifyActivity as a fresh task. Both requests choose "email" or "mobile" as the id
 * type by whether the identity contains "@".
 */
package com.elvefen.faces.android.ui;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.elvefen.faces.android.R;
import com.elvefen.faces.android.bean.Forgetpws.ResponsePws;
import com.elvefen.faces.android.bean.Forgetpws.requestPws;
import com.elvefen.faces.android.bean.ResetPwd.RequestResetPwd;
import com.elvefen.faces.android.bean.ResetPwd.ResponseResetPwd;
import com.elvefen.faces.android.http.HttpApi;
import com.elvefen.faces.android.http.HttpUtil;
import com.elvefen.faces.android.system.Freepp;
import com.elvefen.faces.android.ui.base.BaseActivity;
import com.elvefen.faces.android.ui.reg.EditorListener;
import com.elvefen.faces.android.ui.reg.SignUpActivity;
import com.elvefen.faces.android.ui.widget.PasswordConfirmText;
import com.elvefen.faces.android.ui.widget.PasswordEditText;
import com.elvefen.faces.android.utility.DeviceUtil;
import com.elvefen.faces.android.utility.FileLog;
import com.elvefen.faces.android.utility.Util;
import com.google.gson.Gson;
import com.lzy.okgo.OkGo;
import com.lzy.okgo.callback.StringCallback;
import com.lzy.okgo.model.Response;

public class ChangePassWordPageActivity extends BaseActivity implements View.OnFocusChangeListener, EditorListener {

    public static final String TAG = "ChangePassWordPageActivity";
    private LinearLayout mLlBack;
    private LinearLayout mLlChangePwd;
    private PasswordEditText mEdChangePwd;
    private View mPwsFoucsFalseChange;
    private View mPwsFoucsChange;
    private LinearLayout mLlPwsConfrim;
    private PasswordConfirmText mPwdConfrimText;
    private ImageView mIvConfrimPws;
    private View mConPassFoucsFalseChange;
    private View mConPassFoucsChange;
    private View mBtnCtnChange;

    private FrameLayout mFl;
    private TextView mTxtPrompting;
    /**
     * Account identity from the "identity" extra; an "@" in it marks it as an email for both
     * requests.
     */
    private String identity;
    /**
     * Auth token from the intent, sent with the new password in ResetPassword.
     */
    private String mToken;
    private TextView mTvShow;
    /**
     * Value of the "type" extra, passed on unchanged as "type" to ChangeVerifyActivity.
     */
    private String preEditPhoneNum;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_change_pass_word_page);
        // initView must run first, since inOnClick sets listeners on the views it binds.
        initView();
        inOnClick();

    }

    private void inOnClick() {
        mBtnCtnChange.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                boolean checkInput = checkInput();
                if (checkInput) {
                    // Input is validated before the network check, so bad input shows a prompt
                    // even when offline.
                    if (HttpUtil.isInternetAvailable()) {
                        // Hides any earlier validation prompt before sending.
                        mFl.setVisibility(View.GONE);
                        if (identity.contains("@")) {
                            requestResetPassword("email");
                        } else {
                            requestResetPassword("mobile");
                        }
                    } else {
                        // Without a network the screen closes instead of sending.
                        handleNoNetworkState();
                        finish();
                    }
                }
            }
        });
        // The on-screen back row behaves like onBackPressed: it requests a new ForgetPwd code
        // rather than simply closing.
        mLlBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (HttpUtil.isInternetAvailable()) {
                    if (identity.contains("@")) {
                        requestForgetPws("email");
                    } else {
                        requestForgetPws("mobile");
                    }
                } else {
                    handleNoNetworkState();
                    finish();
                }

            }
        });
    }

    private void initView() {

        mLlBack = (LinearLayout) findViewById(R.id.ll_back);
        mLlChangePwd = (LinearLayout) findViewById(R.id.ll_change_password);
        mEdChangePwd = (PasswordEditText) findViewById(R.id.editor_change_pwd);
        mPwsFoucsFalseChange = findViewById(R.id.pass_foucs_false_change);
        mPwsFoucsChange = findViewById(R.id.pass_foucs_change);
        mLlPwsConfrim = (LinearLayout) findViewById(R.id.ll_password_confrim_change);
        mPwdConfrimText = (PasswordConfirmText) findViewById(R.id.confirm_pwd_change);
        mIvConfrimPws = (ImageView) findViewById(R.id.iv_confirm_pwd_change);
        mConPassFoucsFalseChange = findViewById(R.id.con_pass_foucs_false_change);
        mConPassFoucsChange = findViewById(R.id.con_pass_foucs_change);
        mBtnCtnChange = findViewById(R.id.btn_ctn_change);
        mFl = (FrameLayout) findViewById(R.id.fl);
        mTxtPrompting = (TextView) findViewById(R.id.txt_prompting);
        mTvShow = (TextView) findViewById(R.id.tv_show);

        // The loginType, "email" and "phone" extras only drive the masked contact line; the
        // identity and token read below drive the requests.
        String loginType = getIntent().getStringExtra("loginType");
        String identi = getIntent().getStringExtra("email");
        String identi1 = getIntent().getStringExtra("phone");
        String show4 = "";
        String phoneShow = "";
        // The masked contact text is shown only for email logins with a non-empty email; every
        // other case hides it.
        if (loginType.equals("email")) {
            if (!TextUtils.isEmpty(identi)) {
                if (identi.length() > 2) {
                    String show1 = identi.substring(0, 1);
                    String ss = identi.split("@")[1];
                    String show2 = "" + identi.split("@")[identi.split("@").length - 2].charAt(identi.split("@")[identi.split("@").length - 2].length() - 1);
                    String show3 = "***";
                    show4 = show1 + show3 + show2 + "@" + ss;
                }
                // Phone is shown as "+", the first six digits, "****" and the last three, so
                // "123456789012" gives "+123456****012". Nine or fewer characters are shown in
                // full after "+".
                if (!TextUtils.isEmpty(identi1)) {
                    if (identi1.length() > 9) {
                        phoneShow = "+" + identi1.substring(0, 6) + "****" + identi1.substring(identi1.length() - 3, identi1.length());
                    } else {
                        phoneShow = "+" + identi1;
                    }
                }
                String string = getResources().getString(R.string.STRID_081_071);
                // Fills the two placeholders of the string resource with the masked email and
                // phone; the phone part stays empty when no phone extra is given.
                String format = String.format(string, show4, phoneShow);
                mTvShow.setVisibility(View.VISIBLE);
                mTvShow.setText(format);
            } else {
                mTvShow.setVisibility(View.GONE);
            }
        } else {
            mTvShow.setVisibility(View.GONE);
        }
        mEdChangePwd.setOnFocusChangeListener(this);
        mPwdConfrimText.setOnFocusChangeListener(this);
        mIvConfrimPws.setOnFocusChangeListener(this);
        // Enter hides the keyboard on key down and is consumed on both down and up, so it never
        // reaches the field.
        mEdChangePwd.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                if (keyCode == KeyEvent.KEYCODE_ENTER) {
                    if (event.getAction() == KeyEvent.ACTION_DOWN) {
                        DeviceUtil.hideSoftInput(v.getWindowToken());
                    }
                    return true;
                }
                return false;
            }
        });
        mEdChangePwd.setText("");
        mPwdConfrimText.setOnKeyListener(new View.OnKeyListener() {

            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                if (keyCode == KeyEvent.KEYCODE_ENTER) {
                    if (event.getAction() == KeyEvent.ACTION_DOWN) {
                        DeviceUtil.hideSoftInput(v.getWindowToken());
                    }
                    return true;
                }
                return false;
            }
        });
        mPwdConfrimText.setText("");
        mEdChangePwd.setConfirmEditText(mPwdConfrimText);
        mPwdConfrimText.initPasswordEditText();
        // Validity changes in the confirm field come back through isContentValid, which switches
        // the icon between the check mark and the cross.
        mPwdConfrimText.setEditorListener(this);
        mPwdConfrimText.setEditorListener(this);
        identity = getIntent().getStringExtra("identity");
        mToken = getIntent().getStringExtra("token");
        preEditPhoneNum = getIntent().getStringExtra("type");


    }

    @Override
    public void onBackPressed() {
        // Same path as the back row, so leaving this screen while online always goes through a
        // ForgetPwd request.
        if (HttpUtil.isInternetAvailable()) {
            if (identity.contains("@")) {
                requestForgetPws("email");
            } else {
                requestForgetPws("mobile");
            }
        } else {
            handleNoNetworkState();
            finish();
        }
    }

    public boolean checkInput() {
        // Only the first field is trimmed; the confirm field's raw text is what gets checked and
        // later sent as the new password.
        String charSequence = mEdChangePwd.getText().toString().trim();
        String s = mPwdConfrimText.getText().toString();
        // Either field empty gives the empty-input message; 0 means no error so far.
        int msgRes = (TextUtils.isEmpty(charSequence) || TextUtils.isEmpty(s)) ? (R.string.STRID_023_012) : 0;
        if (msgRes != 0) {
            prompt(msgRes);
            return false;
        }
        // Password rules are checked on the confirm text, and a non-zero id is the message to
        // show. The match check runs only when the rules pass, so a rule error takes priority over
        // a mismatch.
        msgRes = Util.getPasswordErrorMsgId(s);
        if (msgRes == 0 && !mPwdConfrimText.isPwdEqual()) {
            msgRes = R.string.STRID_023_011;
        }

        if (msgRes != 0) {
            prompt(msgRes);
            return false;
        }
        return true;

    }

    public void prompt(final int msgId) {
        // Posts to the UI thread so it can be called from any thread. It shows the prompt frame,
        // which the continue button hides again before sending.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                mFl.setVisibility(View.VISIBLE);
                mTxtPrompting.setText(msgId);
            }
        });

    }

    @Override
    public void onFocusChange(View v, boolean hasFocus) {
        int i = v.getId();
        // The focused field grows to 60 dp with 25 sp text and shows its focused underline. Losing
        // focus returns it to 48 dp and 17 sp with the plain underline.
        if (i == R.id.editor_change_pwd) {
            if (hasFocus) {
                LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) mLlChangePwd.getLayoutParams();
                layoutParams.height = SignUpActivity.dip2px(Freepp.context, 60);
                mLlChangePwd.setLayoutParams(layoutParams);
                mEdChangePwd.setTextSize(25);
                mPwsFoucsFalseChange.setVisibility(View.GONE);
                mPwsFoucsChange.setVisibility(View.VISIBLE);
                mEdChangePwd.requestFocus();
                InputMethodManager imm = (InputMethodManager) mEdChangePwd.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.showSoftInput(mEdChangePwd, 0);
            } else {
                LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) mLlChangePwd.getLayoutParams();
                layoutParams.height = SignUpActivity.dip2px(Freepp.context, 48);
                mLlChangePwd.setLayoutParams(layoutParams);
                mEdChangePwd.setTextSize(17);
                mPwsFoucsChange.setVisibility(View.GONE);
                mPwsFoucsFalseChange.setVisibility(View.VISIBLE);
            }
        } else if (i == R.id.confirm_pwd_change) {
            // The confirm field gets the same treatment; focus changes on any other registered
            // view, such as the icon, change nothing.
            if (hasFocus) {
                LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) mLlPwsConfrim.getLayoutParams();
                layoutParams.height = SignUpActivity.dip2px(Freepp.context, 60);
                mLlPwsConfrim.setLayoutParams(layoutParams);
                mPwdConfrimText.setTextSize(25);
                mConPassFoucsFalseChange.setVisibility(View.GONE);
                mConPassFoucsChange.setVisibility(View.VISIBLE);
                mPwdConfrimText.requestFocus();
                InputMethodManager imm = (InputMethodManager) mPwdConfrimText.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.showSoftInput(mPwdConfrimText, 0);
            } else {
                LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) mLlPwsConfrim.getLayoutParams();
                layoutParams.height = SignUpActivity.dip2px(Freepp.context, 48);
                mLlPwsConfrim.setLayoutParams(layoutParams);
                mPwdConfrimText.setTextSize(17);
                mConPassFoucsChange.setVisibility(View.GONE);
                mConPassFoucsFalseChange.setVisibility(View.VISIBLE);
            }
        }
    }

    @Override
    public void isContentValid(View v, boolean isValid) {
        if (isValid) {
            mIvConfrimPws.setImageResource(R.drawable.login_ico_checkmark);
        } else {
            mIvConfrimPws.setImageResource(R.drawable.login_ico_wrong);
        }
    }

    /**
     * The parameter carries the id type, "email" or "mobile", not an address. The method builds
     * cid, tag and a cmd of type "ResetPassword" whose value holds the auth token (identity, id
     * type, token) and the new password.
     */
    private void requestResetPassword(String email) {
        RequestResetPwd resetPwd = new RequestResetPwd();
        RequestResetPwd.CmdBean cmd = new RequestResetPwd.CmdBean();
        RequestResetPwd.CmdBean.ValueBean value = new RequestResetPwd.CmdBean.ValueBean();
        RequestResetPwd.CmdBean.ValueBean.AuthTokenBean authToken = new RequestResetPwd.CmdBean.ValueBean.AuthTokenBean();
        RequestResetPwd.CmdBean.ValueBean.AuthTokenBean.IdBean id = new RequestResetPwd.CmdBean.ValueBean.AuthTokenBean.IdBean();

        resetPwd.setCid(Util.getClientID(Freepp.context));
        resetPwd.setCmd(cmd);
        resetPwd.setTag(generateNextTag());

        cmd.setType("ResetPassword");
        cmd.setValue(value);
        value.setAuthToken(authToken);
        // Sends the confirm field's text, which checkInput has already compared with isPwdEqual.
        value.setPw(mPwdConfrimText.getText().toString());

        authToken.setId(id);
        authToken.setToken(mToken);
        id.setId(identity);
        id.setType(email);
        // The bean tree is serialized in one call, so the JSON nesting mirrors the bean nesting
        // built above.
        String json = new Gson().toJson(resetPwd);
        requestReset(json);


    }

    private void requestReset(String json) {
        // The progress dialog stays until onSuccess or onError hides it.
        showProDlg(getString(R.string.STRID_000_043));
        String url = Freepp.convertUrlByForceUseHttp(HttpApi.ROOT_REQUEST_SYS);//reset
        OkGo.<String>post(url)
                .tag(this)
                .upJson(json)
                .execute(new StringCallback() {
                    @Override
                    public void onSuccess(Response<String> response) {
                        hideProDlg();
                        ResponseResetPwd responsePws = new Gson().fromJson(response.body(), ResponseResetPwd.class);
                        String type = responsePws.getRlt().getType();
                        // Only success leaves the screen. IdentityNotFound and InvalidAuth show a
                        // toast and stay, and any other result type gives no feedback.
                        if ("ResetPassword.Success".equals(type)) {
                            Intent intent = new Intent(ChangePassWordPageActivity.this, LoginActivity.class);
                            startActivity(intent);
                            // Calling finish after starting LoginActivity removes this screen from
                            // the back stack.
                            finish();

                        } else if ("ResetPassword.IdentityNotFound".equals(type)) {
                            Toast.makeText(ChangePassWordPageActivity.this, R.string.STRID_024_055, Toast.LENGTH_SHORT).show();
                        } else if ("ResetPassword.InvalidAuth".equals(type)) {
                            Toast.makeText(ChangePassWordPageActivity.this, R.string.STRID_999_101, Toast.LENGTH_SHORT).show();
                            FileLog.log(TAG, "ResetPassword异常:  " + response.body());
                        }
                    }

                    @Override
                    public void onError(Response<String> response) {
                        // A transport failure hides the dialog, shows a generic error toast and
                        // logs the exception.
                        hideProDlg();
                        Toast.makeText(ChangePassWordPageActivity.this, R.string.STRID_999_101, Toast.LENGTH_SHORT).show();
                        FileLog.log(TAG, "ResetPassword失败:  " + response.getException());
                    }
                });

    }

    /**
     * Builds a "ForgetPwd" command for the identity and its id type, with the same cid and tag
     * fields as ResetPassword but no token or password.
     */
    private void requestForgetPws(String email) {
        requestPws requestPws = new requestPws();
        requestPws.CmdBean cmd = new requestPws.CmdBean();
        requestPws.CmdBean.ValueBean value = new requestPws.CmdBean.ValueBean();
        requestPws.CmdBean.ValueBean.IdBean id = new requestPws.CmdBean.ValueBean.IdBean();
        requestPws.setCid(Util.getClientID(Freepp.context));
        requestPws.setCmd(cmd);
        requestPws.setTag(generateNextTag());

        cmd.setType("ForgetPwd");
        cmd.setValue(value);
        value.setId(id);
        id.setId(identity);
        id.setType(email);

        String json = new Gson().toJson(requestPws);
        RegHttp(json);
    }

    private void RegHttp(String json) {
        // Both commands go to ROOT_REQUEST_SYS; only the JSON body differs.
        String url = Freepp.convertUrlByForceUseHttp(HttpApi.ROOT_REQUEST_SYS);//forget
        OkGo.<String>post(url)
                .tag(this)
                .upJson(json)
                .execute(new StringCallback() {
                    @Override
                    public void onSuccess(Response<String> response) {
                        // Unlike requestReset, no progress dialog is shown while this request
                        // runs.
                        ResponsePws responsePws = new Gson().fromJson(response.body(), ResponsePws.class);
                        ResponsePws.RltBean rlt = responsePws.getRlt();
                        if (rlt.getType() == null && !"".equals(rlt.getType())) {
                            Toast.makeText(ChangePassWordPageActivity.this, R.string.STRID_999_102, Toast.LENGTH_SHORT).show();
                        } else {
                            String type = rlt.getType();
                            // Success opens ChangeVerifyActivity with the identity, and mobile
                            // identities also get a fixed ttl of "300". The NEW_TASK and
                            // CLEAR_TASK flags clear the current task, this screen included.
                            if ("ForgetPwd.Success".equals(type)) {
                                Intent intent = new Intent(ChangePassWordPageActivity.this, ChangeVerifyActivity.class);
                                if (identity.contains("@")) {
                                    intent.putExtra("identity", identity);
                                } else {
                                    intent.putExtra("identity", identity);
                                    intent.putExtra("ttl", "300");
                                }
                                intent.putExtra("type", preEditPhoneNum);
                                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                                startActivity(intent);
                            } else if ("ForgetPwd.RestrictedAccess".equals(type)) {
                                // RestrictedAccess passes on the ttl the server returned instead
                                // of 300, so 120 becomes the string "120". This branch also calls
                                // finish.
                                int ttll = rlt.getValue().getAuthInfo().getTtl();
                                Intent intent = new Intent(ChangePassWordPageActivity.this, ChangeVerifyActivity.class);
                                if (identity.contains("@")) {
                                    intent.putExtra("identity", identity);
                                } else {
                                    intent.putExtra("identity", identity);
                                    intent.putExtra("ttl", "" + ttll);
                                }
                                intent.putExtra("type", preEditPhoneNum);
                                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                                startActivity(intent);
                                finish();
                            } else if ("ForgetPwd.IdentityNotFound".equals(type)) {
                                Toast.makeText(ChangePassWordPageActivity.this, R.string.STRID_024_055, Toast.LENGTH_SHORT).show();
                            } else {
                                Toast.makeText(ChangePassWordPageActivity.this, R.string.STRID_999_102, Toast.LENGTH_SHORT).show();
                            }
                        }
                    }

                    @Override
                    public void onError(Response<String> response) {
                        hideProDlg();
                        Toast.makeText(ChangePassWordPageActivity.this, R.string.STRID_999_101, Toast.LENGTH_SHORT).show();
                        FileLog.log(TAG, "ForgetPwd失败:  " + response.getException());
                    }
                });

    }
}
