/*
 * Runs the sign-up step where an email address is added for the account's stored mobile identity.
 * onCreate registers with NIMHttpCallbackManager, and once the GET_ACCOUNTS permission is settled,
 * initViews binds views, fills the email field from device accounts, wires listeners and reads
 * intent extras. Pressing Next checks the address and posts a SendPincode JSON request through
 * OkGo, signed with a token hashed from the mobile identity; an accepted request opens
 * RegPhoneVerifyEmailActivity. A separate command path through callBackUIListener handles
 * AddIdentity and VerifyIdentity results, matched by currentRequestId. Freepp.getConfig() carries
 * the phone number, country code and email between screens.
 */
package com.elvefen.faces.android.ui.reg;

import android.Manifest;
import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.FragmentManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Message;
import android.support.v4.app.ActivityCompat;
import android.support.v7.app.AlertDialog;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.util.Patterns;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.elvefen.faces.android.R;
import com.elvefen.faces.android.bean.register.sendPincode.ReqSendPincode;
import com.elvefen.faces.android.bean.register.sendPincode.RspSendPinCode;
import com.elvefen.faces.android.entity.nim.Identity;
import com.elvefen.faces.android.http.HttpApi;
import com.elvefen.faces.android.http.HttpUiMessage;
import com.elvefen.faces.android.http.HttpUtil;
import com.elvefen.faces.android.http.NIMHttpCallbackManager;
import com.elvefen.faces.android.http.NIMHttpUICallbackListener;
import com.elvefen.faces.android.http.NIMReqResponse;
import com.elvefen.faces.android.http.command.VerifyIdentity;
import com.elvefen.faces.android.http.object.ID;
import com.elvefen.faces.android.http.object.Register;
import com.elvefen.faces.android.manager.impl.SynToDbImpl;
import com.elvefen.faces.android.manager.impl.UiEventCenter;
import com.elvefen.faces.android.manager.nim.CommandManager;
import com.elvefen.faces.android.manager.nim.NIMAccountManager;
import com.elvefen.faces.android.system.Freepp;
import com.elvefen.faces.android.ui.MainActivity;
import com.elvefen.faces.android.ui.base.BaseActivity;
import com.elvefen.faces.android.utility.FileLog;
import com.elvefen.faces.android.utility.PermissionUtil;
import com.elvefen.faces.android.utility.Print;
import com.elvefen.faces.android.utility.RandomUtil;
import com.elvefen.faces.android.utility.Util;
import com.elvefen.faces.ktlibs.crypto.CryptoHelper;
import com.google.gson.Gson;
import com.lzy.okgo.OkGo;
import com.lzy.okgo.callback.StringCallback;
import com.lzy.okgo.model.Response;
import com.lzy.okgo.request.PostRequest;

import java.io.UnsupportedEncodingException;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.List;

/**
 * Serves as the UI listener for NIM HTTP responses, as the callback target of EmailSelectDialog
 * when a device email is picked, and as the focus listener for both input fields.
 */
public class CreateIdentityEmailActivity extends BaseActivity implements NIMHttpUICallbackListener, EmailSelectDialog.AlertPositiveListener, View.OnFocusChangeListener {

    private static String TAG = "CreateIdentity";
    public static final String PROFILE_ID = "profileId";
    public static final String PROFILE_INDEX = "profileIndex";
    public static final String EMAIL = "email";
    public static final String NAME = "name";
    public static final String BIRTHDAY = "birthday";
    public static final String GENDER = "gender";

    public static final String NICKNAME = "nickname";

    public static final String PASSWORD = "password";
    private EditText mEditEmail, mEditPhone;
    private View mLLEditEmail;
    private LinearLayout mLLEditPhone;
    private View mFoucsFalseEmail, mFoucsFalsePhone, mFoucsEmail, mFoucsPhone;
    private LinearLayout mLlPhoneVerify, mLlEmailVerify;
    private Button btnSkip, btnNext, mBtnNextPhone;
    private LinearLayout mllBack, mLlShortMessage, mLlEmail;
    private TextView mTvTitle;
    /**
     * The email watcher sets this to true when the field is cleared; initValues resets it to
     * false.
     */
    private boolean isEmailEmpty;
    /**
     * True when at least one device account name looks like an email address; the touch listener
     * opens the picker only when it is true.
     */
    private boolean mEmailAccExist = false;
    /**
     * Equals emailList.size() when matching accounts exist, and 0 otherwise.
     */
    private int mEmailAccCount = 0;
    /**
     * Distinct email-shaped account names, in the order getAccounts returned them; the picker's
     * chosen position indexes into this list.
     */
    private ArrayList<String> emailList = new ArrayList<>();
    /**
     * email holds the last non-empty field text, or the bundle value, and is saved for the verify
     * screen; phone, mCCode, password and info come from intent extras in getBundle.
     */
    private String email, profileId, phone, mCCode, info;
    /**
     * The mobile number read from config in initViews; together with code it forms the mobile
     * identity used by the pin request and by back navigation.
     */
    private String preEditPhoneNum;
    private int profileIndex = 0;
    /**
     * The id returned by CommandManager.pushCommand; callBackUIListener drops any response whose
     * tag differs from it.
     */
    private int currentRequestId;
    private int Clickflag = 0;
    private String password;
    /**
     * Index last chosen in EmailSelectDialog, handed back to the dialog through getPosition.
     */
    private int position;
    public static final String TYPE_MOBILE = "mobile";

    /**
     * Request code for the GET_ACCOUNTS request; onRequestPermissionsResult matches it to run
     * initViews.
     */
    private static final int READ_PERMISSION_GET_ACCOUNT = 0x2C;

    /**
     * The mobile ID built in getBundle from preEditPhoneNum and code.
     */
    private ID id;

    public static final String COUNTRY_CODE = "country_code";

    /**
     * code is the country code from key.cur.account.ccode; it is put directly in front of
     * preEditPhoneNum in the pin request id and hash.
     */
    private String code, codePhone;

    /**
     * Filters in order: a null response, a tag that is not currentRequestId, and a null result all
     * return early. Only then does it dispatch by request id. Request types other than the two
     * cases fall through the switch and nothing happens.
     */
    @Override
    public void callBackUIListener(NIMReqResponse rsp) {
        if (rsp == null) {
            return;
        }
        if (currentRequestId != rsp.getTag()) {
            return;
        }
        int reqId = Integer.valueOf(rsp.getRequestId());
        if (rsp.getResult() == null) {
            return;
        }
        String result = rsp.getResult().getType();
        Print.d(TAG, "tag : " + rsp.getTag());
        switch (reqId) {

            case HttpUiMessage.TYPE_ADD_IDENTITY://添加identity的返回结果

                handleAddIdentityResult(result, rsp);

                break;

            case HttpUiMessage.TYPE_VERIFY_IDENTITY://验证identity的返回结果

                handleVerifyIdentityResult(result, rsp);

                break;
        }


    }


    /**
     * Registers for callbacks before any view exists. View setup is left to checkPermission, which
     * either calls initViews at once or waits for onRequestPermissionsResult.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // ADJUST_PAN keeps the layout size fixed and pans the window so the focused field stays
        // above the keyboard.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
        setContentView(R.layout.create_new_identity_email);
        NIMHttpCallbackManager.getInstance().registUIListener(this);
        checkPermission();
        initValues();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Unregisters so the callback manager stops delivering responses to a destroyed activity.
        NIMHttpCallbackManager.getInstance().unReisterUIListener(this);
    }

    /**
     * Order matters here. Config values and getEmail run before the email field is bound so it can
     * be filled from the first account. Button states are set before listeners exist. getBundle
     * runs last: it may overwrite email, profileId and profileIndex, and it builds id from the
     * preEditPhoneNum and code read at the top.
     */
    public void initViews() {
        mllBack = (LinearLayout) findViewById(R.id.iv_back);
        preEditPhoneNum = Freepp.getConfig().getString("key.cur.account.mobile", "");
        code = Freepp.getConfig().getString("key.cur.account.ccode", "");
        codePhone = Freepp.getConfig().getString("key.verify.mobile", "");
        getEmail();
        mEditEmail = (EditText) findViewById(R.id.edtEmail);
        mEditEmail.setOnFocusChangeListener(this);
        mLLEditEmail = findViewById(R.id.ll_edtEmail);
        mFoucsFalseEmail = findViewById(R.id.foucs_false_email);
        mFoucsEmail = findViewById(R.id.foucs_email);
        mLlPhoneVerify = (LinearLayout) findViewById(R.id.ll_phone_verify);
        mLlEmailVerify = (LinearLayout) findViewById(R.id.ll_email_verify);
        mEditPhone = (EditText) findViewById(R.id.edtPhone);
        mEditPhone.setOnFocusChangeListener(this);
        mLLEditPhone = (LinearLayout) findViewById(R.id.ll_edtPhone);
        mFoucsFalsePhone = findViewById(R.id.foucs_false_phone);
        mFoucsPhone = findViewById(R.id.foucs_phone);
        mBtnNextPhone = (Button) findViewById(R.id.btnNext_phone);
        mLlShortMessage = (LinearLayout) findViewById(R.id.ll_short_message);
        mLlEmail = (LinearLayout) findViewById(R.id.ll_email);
        mTvTitle = (TextView) findViewById(R.id.tv_title);
        setBtnNextPhone();
        if (mEmailAccCount != 0) {
            email = emailList.get(0);
            mEditEmail.setText(email);
        }
        btnNext = (Button) findViewById(R.id.btnNext);
        setBtnNext();
        btnSkip = (Button) findViewById(R.id.btnSkip);
        btnSkip.setEnabled(true);
        // The Skip button is enabled but hidden.
        btnSkip.setVisibility(View.GONE);
        setListeners();
        getBundle();
    }

    public void initValues() {
        isEmailEmpty = false;
    }

    /**
     * 检测获取邮箱账户权限
     */
    private void checkPermission() {
        // The returned list is used as the permissions still to request. When it is empty,
        // initViews runs immediately; otherwise the system dialog appears and initViews waits for
        // the result callback.
        List<String> check = PermissionUtil.checkPermission(this, Manifest.permission.GET_ACCOUNTS);
        String[] permissions = new String[check.size()];
        permissions = check.toArray(permissions);
        if (permissions.length != 0) {
            ActivityCompat.requestPermissions(this, permissions, READ_PERMISSION_GET_ACCOUNT);
        } else {
            initViews();
        }

    }

    /**
     * Uses request code 49, which onRequestPermissionsResult routes to uploading contacts or going
     * to the main screen; if the permission is already granted, the upload starts at once.
     */
    private void checkContactPermission() {
        if (!PermissionUtil.isPermissionGranted(this, Manifest.permission.READ_CONTACTS)) {
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.READ_CONTACTS}, 49);
        } else {
            uploadContacts();
        }
    }

    /**
     * 获取传递过来的数据
     */
    public void getBundle() {
        // Each bundle key is checked with containsKey, so a missing key keeps the current value
        // (profileIndex 0, email as prefilled). The getStringExtra values below are null when
        // absent.
        Bundle bundle = getIntent().getExtras();
        if (bundle != null && bundle.containsKey(PROFILE_INDEX)) {
            profileIndex = bundle.getInt(PROFILE_INDEX);
        }
        if (bundle != null && bundle.containsKey(EMAIL)) {
            email = bundle.getString(EMAIL);
        }
        if (bundle != null && bundle.containsKey(PROFILE_ID)) {
            profileId = bundle.getString(PROFILE_ID);
        }
        // Needs preEditPhoneNum and code, which initViews reads before calling this method.
        id = Util.generateIDByType("mobile", preEditPhoneNum, code);
        phone = getIntent().getStringExtra("type");
        mCCode = getIntent().getStringExtra("mCCode");
        password = getIntent().getStringExtra("password");
        info = getIntent().getStringExtra("info");
    }

    /**
     * 获取邮箱列表
     */
    public void getEmail() {
        Account[] accounts = AccountManager.get(getApplicationContext()).getAccounts();
        mEmailAccExist = false;
        mEmailAccCount = 0;
        for (Account account : accounts) {
            if (Patterns.EMAIL_ADDRESS.matcher(account.name).matches()) {
                mEmailAccExist = true;
                boolean isExist = false;
                for (int i = 0; i < emailList.size(); i++) {
                    if (emailList.get(i).equals(account.name)) {
                        isExist = true;
                    }
                }
                if (!isExist) {
                    emailList.add(account.name);
                }
            }
        }
        if (!mEmailAccExist) {
            mEmailAccCount = 0;
        } else {
            mEmailAccCount = emailList.size();
        }
    }

    /**
     * Does not call super. It relaunches RegPhoneVerifyTwoActivity with ttl "0", the stored phone,
     * info from config, the country code and the password. NEW_TASK together with CLEAR_TASK
     * removes this activity and the rest of the task.
     */
    @Override
    public void onBackPressed() {
        String info = Freepp.getConfig().getString("info", "");
        Intent intent = new Intent(this, RegPhoneVerifyTwoActivity.class);
        intent.putExtra("ttl", "0");
        intent.putExtra("type", preEditPhoneNum);
        intent.putExtra("info", info);
        intent.putExtra("mCCode", code);
        intent.putExtra("password", password);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK |
                Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(intent);
    }

    public void setListeners() {
        mllBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
        mEditEmail.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                if (s.toString().length() > 0 && !s.toString().matches("[^\\\\\"\\'\\<\\>]+$")) {
                    mEditEmail.setError("It can't support \\, \", <, >, and ' characters.");
                } else {
                    mEditEmail.setError(null);
                }
            }

            @Override
            public void afterTextChanged(Editable editable) {
                // Clearing the field only flips isEmailEmpty; email keeps its earlier value
                // because it is updated only for non-empty text.
                if (TextUtils.isEmpty(editable.toString())) {
                    isEmailEmpty = true;
                } else {
                    isEmailEmpty = false;
                    email = editable.toString();
                }
                setBtnNext();
            }
        });
        mEditPhone.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                if (s.toString().length() > 0 && !s.toString().matches("[^\\\\\"\\'\\<\\>]+$")) {
                    mEditPhone.setError("It can't support \\, \", <, >, and ' characters.");
                } else {
                    mEditPhone.setError(null);
                }
            }

            @Override
            public void afterTextChanged(Editable editable) {
                // The phone watcher only toggles the phone Next button.
                setBtnNextPhone();
            }
        });
        btnNext.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Log.d(TAG, "Action btn next");
                // checkData shows an alert and returns false on a bad format, so addIdentity runs
                // only for text that Util.isEmailValid accepts.
                if (TextUtils.isEmpty(mEditEmail.getText().toString())) {
                    return;
                }
                if (checkData()) {
                    addIdentity();
                }
            }
        });

        mLlShortMessage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Leaves the short-message choice: shows the email choice, hides both verify
                // panels, puts the stored number back into the phone field and changes the title.
                mLlShortMessage.setVisibility(View.GONE);
                mLlEmail.setVisibility(View.VISIBLE);
                mLlPhoneVerify.setVisibility(View.GONE);
                mLlEmailVerify.setVisibility(View.GONE);
                mEditPhone.setText(preEditPhoneNum);
                mTvTitle.setText(R.string.STRID_024_039);
            }
        });
        mLlEmail.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Shows only the email verify panel and sets its title.
                mLlShortMessage.setVisibility(View.GONE);
                mLlEmail.setVisibility(View.GONE);
                mLlPhoneVerify.setVisibility(View.GONE);
                mLlEmailVerify.setVisibility(View.VISIBLE);
                mTvTitle.setText(R.string.STRID_024_023);
            }
        });
        mEditEmail.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                // Opens EmailSelectDialog only on ACTION_UP inside the right compound drawable
                // (index 2 of left, top, right, bottom), and only when device emails were found.
                // Returning true consumes that touch; false lets normal editing proceed.
                if (motionEvent.getAction() == MotionEvent.ACTION_UP) {
                    if (mEmailAccExist) {
                        if (mEditEmail.getCompoundDrawables()[2] != null) {
                            if (motionEvent.getRawX() >= (mEditEmail.getRight() - mEditEmail.getCompoundDrawables()[2].getBounds().width())) {
                                FragmentManager fm = getFragmentManager();
                                EmailSelectDialog myDialog = new EmailSelectDialog();
                                myDialog.show(fm, "Email");
                                return true;
                            }
                        }
                    }
                }
                return false;
            }
        });
    }

    /**
     * Returns true only when Util.isEmailValid accepts the field text; otherwise it logs and shows
     * a dialog whose OK button just dismisses it.
     */
    public boolean checkData() {
        boolean isValid = false;
        if (Util.isEmailValid(mEditEmail.getText().toString())) {
            isValid = true;
        } else {
            isValid = false;
            Log.e(TAG, "e-mail format error");
            new AlertDialog.Builder(this, R.style.AppCompatAlertDialogStyle)
                    .setTitle("")
                    .setMessage(getString(R.string.STRID_066_018))
                    .setPositiveButton(R.string.STRID_000_001, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {
                        }
                    })
                    .show();
        }
        return isValid;
    }

    /**
     * Next is enabled only when the field is non-empty and has no error from the character
     * watcher; when disabled, its background also turns gray. setBtnNextPhone applies the same
     * rule to the phone field.
     */
    public void setBtnNext() {
        if ((mEditEmail.getError() != null) || (TextUtils.isEmpty(mEditEmail.getText()))) {
            disableBtnNext();
        } else {
            enableBtnNext();
        }
    }

    public void setBtnNextPhone() {
        if ((mEditPhone.getError() != null) || (TextUtils.isEmpty(mEditPhone.getText()))) {
            disableBtnNextPhone();
        } else {
            enableBtnNextPhone();
        }
    }

    private void enableBtnNextPhone() {
        mBtnNextPhone.setEnabled(true);
        mBtnNextPhone.setBackgroundColor(getResources().getColor(R.color.RGB_3AB101));
    }

    private void disableBtnNextPhone() {
        mBtnNextPhone.setEnabled(false);
        mBtnNextPhone.setBackgroundColor(getResources().getColor(R.color.trgb_ffcccccc));
    }

    public void enableBtnNext() {
        btnNext.setEnabled(true);
        btnNext.setBackgroundColor(getResources().getColor(R.color.RGB_3AB101));
    }

    public void disableBtnNext() {
        btnNext.setEnabled(false);
        btnNext.setBackgroundColor(getResources().getColor(R.color.trgb_ffcccccc));
    }

    /**
     * 联网添加邮箱
     */
    private void addIdentity() {
        // The progress dialog shown here is hidden by the requestEmail callbacks. The info value
        // from config goes into the token hash and is passed on to the next screen.
        showProDlg(getString(R.string.STRID_998_006), null);
        if (HttpUtil.isInternetAvailable()) {
            new ID("email", mEditEmail.getText().toString());
            String fonts = Freepp.getConfig().getString("info", "");
            requestSendPinCodeEmail(fonts);
        } else {
            handleNoNetworkState();
        }
    }

    /**
     * On success, records an Identity for the field text with a second argument of 0, then chains
     * verifyIdentity(null); its result returns through callBackUIListener as TYPE_VERIFY_IDENTITY.
     * Any other result string opens the error dialog, and an exception goes to HttpUtil.showError.
     */
    private void handleAddIdentityResult(String result, NIMReqResponse response) {
        hideProDlg();
        try {
            switch (result) {
                case "AddIdentity.Success"://成功
                    Identity identity = new Identity(mEditEmail.getText().toString(), 0);
                    NIMAccountManager.getInstance().addIdentity(identity);
                    verifyIdentity(null);
                    break;
                default://添加identity失败,统一展示错误界面
                    showErrorAlertDialog(getString(R.string.STRID_998_006), result, null);
                    break;
            }
        } catch (Exception e) {
            e.printStackTrace();
            HttpUtil.showError(response.getResult(), "AddIdentity");
        }
    }

    private void handleVerifyIdentityResult(String result, NIMReqResponse response) {
        //展示验证界面 隐藏加载框
        hideProDlg();
        try {
            switch (result) {
                // These three outcomes all lead to the email verify screen; anything else shows
                // the error dialog.
                case "VerifyIdentity.Success": //成功
                case "VerifyIdentity.VerificationSent": //发送验证信息,
                case "VerifyIdentity.AuthRequired": //需要认证
                    startRegEmailVerifyActivity();
                    break;
                default:
                    showErrorAlertDialog(getString(R.string.STRID_998_014), result, null);
                    break;
            }
        } catch (Exception e) {
            e.printStackTrace();
            HttpUtil.showError(response.getResult(), "VerifyIdentity");
        }


    }

    private void sendMessage(Message msg) {
        // Posts the message to the UiEventCenter topic NIM_PROFILE_TOPIC.
        UiEventCenter.post("NIM_PROFILE_TOPIC", msg);
    }

    /**
     * 启动主界面
     */
    private void startMainActivity() {
        hideProDlg();
        Intent intent = new Intent(this,MainActivity.class);
        // Clears the task so the main screen becomes its only activity.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(intent);
    }

    /**
     * 显示邮箱验证界面
     */
    private void startRegEmailVerifyActivity() {
        hideProDlg();

        Intent intent = new Intent(this, RegEmailVerifyActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        // The email is saved under both config keys before launch so the verify screen can read
        // it; CLEAR_TASK and finish then remove this screen.
        Freepp.getConfig().put("key.verify.email", email);
        Freepp.getConfig().put("key.cur.account.email", email);
        startActivity(intent);
        finish();
    }

    /**
     * Pushes a VerifyIdentity command for the field's email and stores the returned id in
     * currentRequestId, so only this command's response passes the filter in callBackUIListener.
     * When offline, it reports the state and finishes the activity.
     */
    private void verifyIdentity(String info) {
        showProDlg(null, null);
        if (HttpUtil.isInternetAvailable()) {
            ID id = new ID("email", mEditEmail.getText().toString());
            VerifyIdentity verifyIdentity = new VerifyIdentity(id, info);
            currentRequestId = CommandManager.getInstance().pushCommand(verifyIdentity);
        } else {
            handleNoNetworkState();
            finish();
        }
    }

    /**
     * Starts a background sync when online, or sets key.is.upload.contact to 0 when offline.
     * Either way it opens the main screen right away, without waiting for the sync.
     */
    private void uploadContacts() {
        showProDlg(null, null);
        if (HttpUtil.isInternetAvailable()) {
            syncContact();
        } else {
            Freepp.getConfig().put("key.is.upload.contact", 0);
        }
        startMainActivity();
    }

    private void syncContact() {
        // Runs SynToDbImpl.requestSyn(true) on a non-daemon thread at minimum priority, keeping
        // the sync off the UI thread.
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                SynToDbImpl.getInstance().requestSyn(true);
            }
        });
        thread.setDaemon(false);
        thread.setPriority(Thread.MIN_PRIORITY);
        thread.start();
    }

    @Override
    public void onPositiveClick(int position) {
        // Setting the text fires the email watcher, which updates email and the Next button;
        // position must be a valid index into emailList.
        this.position = position;
        mEditEmail.setText(emailList.get(position));
    }

    @Override
    public int getPosition() {
        return position;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // For code 49 (contacts), contacts are uploaded only when the single result is granted. A
        // denial or an unexpected array length marks contacts as not uploaded and still opens the
        // main screen.
        switch (requestCode) {
            case 49:
                if (grantResults.length == 1) {
                    if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                        uploadContacts();
                    } else {
                        Freepp.getConfig().put("key.is.upload.contact", 0);
                        startMainActivity();
                    }
                } else {
                    Print.d(TAG, "Permission get error!!!");
                    Freepp.getConfig().put("key.is.upload.contact", 0);
                    startMainActivity();
                }
                break;
            case READ_PERMISSION_GET_ACCOUNT:
                // A denied GET_ACCOUNTS request only shows a toast; initViews runs in every case,
                // so the screen is built from whatever accounts getAccounts returns.
                if (grantResults.length == 1) {
                    if (grantResults[0] != PackageManager.PERMISSION_GRANTED) {
                        Toast.makeText(this, getResources().getString(R.string.STRID_000_048), Toast.LENGTH_SHORT).show();
                    }
                } else {
                    // Reached when grantResults does not have exactly one entry. For example, an
                    // empty array from an interrupted request has length 0, which is less than 2,
                    // so the toast appears.
                    if (grantResults.length < 2 || grantResults[0] != PackageManager.PERMISSION_GRANTED || grantResults[1] != PackageManager.PERMISSION_GRANTED) {
                        Toast.makeText(this, getResources().getString(R.string.STRID_000_048), Toast.LENGTH_SHORT).show();
                    }
                }
                initViews();
            // After initViews, control falls into default, which only breaks.
            default:
                break;
        }
    }

    /**
     * Resets key.skip.upload.time to 0 and then runs the contact permission check, which leads to
     * the upload or to the main screen.
     */
    private void showDialogForUploadContact() {
        long curTime = System.currentTimeMillis() / 1000;
        long skipTime = 0;
        Freepp.getConfig().put("key.skip.upload.time", skipTime);
        checkContactPermission();
    }

    /**
     * A focused field's row grows to 60 dp with 25 sp text, shows its focused indicator and opens
     * the keyboard. On losing focus, the row shrinks to 48 dp with 17 sp text and the indicators
     * swap back. Heights are converted with SignUpActivity.dip2px, and setTextSize(float) takes sp
     * units.
     */
    @Override
    public void onFocusChange(View v, boolean hasFocus) {
        switch (v.getId()) {
            case R.id.edtEmail:
                if (hasFocus) {
                    LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) mLLEditEmail.getLayoutParams();
                    layoutParams.height = (int) SignUpActivity.dip2px(Freepp.context, 60);
                    mLLEditEmail.setLayoutParams(layoutParams);
                    mEditEmail.setTextSize(25);
                    mFoucsFalseEmail.setVisibility(View.GONE);
                    mFoucsEmail.setVisibility(View.VISIBLE);
                    mEditEmail.requestFocus();
                    InputMethodManager inputMethodManager = (InputMethodManager) mEditEmail.getContext()
                            .getSystemService(Context.INPUT_METHOD_SERVICE);
                    inputMethodManager.showSoftInput(mEditEmail, 0);
                } else {
                    LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) mLLEditEmail.getLayoutParams();
                    layoutParams.height = (int) SignUpActivity.dip2px(Freepp.context, 48);
                    mLLEditEmail.setLayoutParams(layoutParams);
                    mEditEmail.setTextSize(17);
                    mFoucsEmail.setVisibility(View.GONE);
                    mFoucsFalseEmail.setVisibility(View.VISIBLE);
                }
                break;
            case R.id.edtPhone:
                if (hasFocus) {
                    LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) mLLEditPhone.getLayoutParams();
                    layoutParams.height = (int) SignUpActivity.dip2px(Freepp.context, 60);
                    mLLEditPhone.setLayoutParams(layoutParams);
                    mEditPhone.setTextSize(25);
                    mFoucsFalsePhone.setVisibility(View.GONE);
                    mFoucsPhone.setVisibility(View.VISIBLE);
                    mEditPhone.requestFocus();
                    InputMethodManager inputMethodManager = (InputMethodManager) mEditPhone.getContext()
                            .getSystemService(Context.INPUT_METHOD_SERVICE);
                    inputMethodManager.showSoftInput(mEditPhone, 0);
                } else {
                    LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) mLLEditPhone.getLayoutParams();
                    layoutParams.height = (int) SignUpActivity.dip2px(Freepp.context, 48);
                    mLLEditPhone.setLayoutParams(layoutParams);
                    mEditPhone.setTextSize(17);
                    mFoucsPhone.setVisibility(View.GONE);
                    mFoucsFalsePhone.setVisibility(View.VISIBLE);
                }
                break;
        }
    }


    /**
     * Builds the nested ReqSendPincode bean. cid comes from Util.getClientID and tag from
     * generateNextTag; cmd type is SendPincode. id is the mobile identity, validId is the email
     * from the field, and actToken holds the nonce and the secret. If hashing throws, the stack
     * trace is printed and no request is sent.
     */
    private void requestSendPinCodeEmail(String info) {
        Register register = new Register(id, password, null);
        ID idVaild = new ID("email", mEditEmail.getText().toString());
        String realNonce = RandomUtil.generatePassword(21);
        try {
            String realSecret = CryptoHelper.hash(
                    "mobile:"
                            + code + preEditPhoneNum + realNonce + info,
                    "SHA-256");
            ReqSendPincode reqSendPincode = new ReqSendPincode();
            ReqSendPincode.CmdBean cmdBean = new ReqSendPincode.CmdBean();
            ReqSendPincode.CmdBean.ValueBean valueBean = new ReqSendPincode.CmdBean.ValueBean();
            ReqSendPincode.CmdBean.ValueBean.ActTokenBean actTokenBean = new ReqSendPincode.CmdBean.ValueBean.ActTokenBean();
            ReqSendPincode.CmdBean.ValueBean.IdBean idBean = new ReqSendPincode.CmdBean.ValueBean.IdBean();
            ReqSendPincode.CmdBean.ValueBean.ValidIdBean validIdBean = new ReqSendPincode.CmdBean.ValueBean.ValidIdBean();

            reqSendPincode.setCid(Util.getClientID(Freepp.context));
            reqSendPincode.setTag(generateNextTag());
            reqSendPincode.setCmd(cmdBean);
            cmdBean.setType("SendPincode");
            cmdBean.setValue(valueBean);
            valueBean.setActToken(actTokenBean);
            valueBean.setId(idBean);
            valueBean.setValidId(validIdBean);
            actTokenBean.setNonce(realNonce);
            actTokenBean.setSecret(realSecret);
            // The country code and number are joined with no separator, matching the text hashed
            // above.
            idBean.setId(code + preEditPhoneNum);
            idBean.setType("mobile");
            validIdBean.setType("email");
            validIdBean.setId(idVaild.getId());
            Gson gson = new Gson();
            String json = gson.toJson(reqSendPincode);
            requestEmail(json, info);
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
    }

    /**
     * 请求发送邮箱验证码
     */
    private void requestEmail(String json, final String info) {

        // POSTs the JSON to HttpApi.ROOT_REQUEST_SYS, passed through
        // Freepp.convertUrlByForceUseHttp, and tags the request with this activity. Both callbacks
        // hide the progress dialog first.
        OkGo.<String>post(Freepp.convertUrlByForceUseHttp(HttpApi.ROOT_REQUEST_SYS)).//
                tag(this).//
                upJson(json).//
                execute(new StringCallback() {
                    @Override
                    public void onSuccess(Response<String> response) {
                        hideProDlg();
                        Gson gson = new Gson();
                        RspSendPinCode rsSendPinCode = gson.fromJson(response.body(), RspSendPinCode.class);
                        RspSendPinCode.RltBean rlt = rsSendPinCode.getRlt();
                        String type = rlt.getType();
                        // Success and RestrictedAccess both open RegPhoneVerifyEmailActivity with
                        // the same extras. They differ only in the ttl source: value.sendTtl for
                        // success, value.authInfo.ttl for restricted access, turned into a string
                        // by concatenation. CLEAR_TASK removes this screen.
                        if (type.equals("SendPincode.Success")) {
                            Intent intent = new Intent(CreateIdentityEmailActivity.this, RegPhoneVerifyEmailActivity.class);
                            intent.putExtra("type", mEditEmail.getText().toString());
                            intent.putExtra("ttl", rlt.getValue().getSendTtl() + "");
                            intent.putExtra("info", info);
                            intent.putExtra("mCCode", code);
                            intent.putExtra("password", password);
                            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK |
                                    Intent.FLAG_ACTIVITY_CLEAR_TASK);
                            CreateIdentityEmailActivity.this.startActivity(intent);
                        } else if (type.equals("SendPincode.RestrictedAccess")) {
                            Intent intent = new Intent(CreateIdentityEmailActivity.this, RegPhoneVerifyEmailActivity.class);
                            int ttl = rlt.getValue().getAuthInfo().getTtl();
                            intent.putExtra("type", mEditEmail.getText().toString());
                            intent.putExtra("ttl", ttl + "");
                            intent.putExtra("info", info);
                            intent.putExtra("mCCode", code);
                            intent.putExtra("password", password);
                            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK |
                                    Intent.FLAG_ACTIVITY_CLEAR_TASK);
                            CreateIdentityEmailActivity.this.startActivity(intent);
                        } else if (type.equals("SendPincode.ValidIdAlreadyInUse")) {
                            // The address is already used by another account: a toast appears and
                            // the user stays here to enter a different one.
                            Toast.makeText(CreateIdentityEmailActivity.this, R.string.STRID_999_043, Toast.LENGTH_SHORT).show();
                        } else {
                            // Any other result type shows a general toast and logs the response's
                            // exception.
                            Toast.makeText(CreateIdentityEmailActivity.this, R.string.STRID_999_101, Toast.LENGTH_SHORT).show();
                            FileLog.log(TAG, "SendPincode(CreateIdentityEmailActivity)异常:  " + response.getException());
                        }
                    }

                    @Override
                    public void onError(Response<String> response) {
                        // On request failure, shows the same general toast and logs the exception;
                        // the user stays on this screen.
                        hideProDlg();
                        Toast.makeText(CreateIdentityEmailActivity.this, R.string.STRID_999_101, Toast.LENGTH_SHORT).show();
                        FileLog.log(TAG, "SendPincode失败(CreateIdentityEmailActivity):  " + response.getException());
                    }
                });
    }


}
