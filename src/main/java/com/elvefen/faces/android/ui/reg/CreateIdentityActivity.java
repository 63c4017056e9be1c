/*
 * Runs the sign-up step that attaches an email address or a mobile number to the account and asks
 * the server to verify it. onCreate registers this screen for command responses and, once the
 * accounts permission is settled, initViews finds the views, pre-fills the email box from device
 * accounts and wires the listeners. The email path pushes an AddIdentity command and then a
 * VerifyIdentity command through CommandManager, and callBackUIListener accepts only the response
 * whose tag equals currentRequestId before opening RegEmailVerifyActivity. The phone path builds a
 * VerifyIdentity JSON request itself, posts it with OkGo and opens RegPhoneVerifyActivity on an
 * auth-required or restricted result. Values handed to the next screens travel through Freepp's
 * config store.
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
import com.elvefen.faces.android.bean.reg.RequestJson;
import com.elvefen.faces.android.bean.reg.ResponseJson;
import com.elvefen.faces.android.entity.nim.Identity;
import com.elvefen.faces.android.http.HttpApi;
import com.elvefen.faces.android.http.HttpUiMessage;
import com.elvefen.faces.android.http.HttpUtil;
import com.elvefen.faces.android.http.NIMHttpCallbackManager;
import com.elvefen.faces.android.http.NIMHttpUICallbackListener;
import com.elvefen.faces.android.http.NIMReqResponse;
import com.elvefen.faces.android.http.command.AddIdentity;
import com.elvefen.faces.android.http.command.VerifyIdentity;
import com.elvefen.faces.android.http.object.ID;
import com.elvefen.faces.android.manager.impl.SynToDbImpl;
import com.elvefen.faces.android.manager.impl.UiEventCenter;
import com.elvefen.faces.android.manager.message.nim.NIMProfileUiMessage;
import com.elvefen.faces.android.manager.nim.CommandManager;
import com.elvefen.faces.android.manager.nim.NIMAccountManager;
import com.elvefen.faces.android.system.Freepp;
import com.elvefen.faces.android.ui.MainActivity;
import com.elvefen.faces.android.ui.base.BaseActivity;
import com.elvefen.faces.android.utility.FileLog;
import com.elvefen.faces.android.utility.PermissionUtil;
import com.elvefen.faces.android.utility.Print;
import com.elvefen.faces.android.utility.Util;
import com.google.gson.Gson;
import com.lzy.okgo.OkGo;
import com.lzy.okgo.callback.StringCallback;
import com.lzy.okgo.model.Response;

import java.util.ArrayList;
import java.util.List;

/**
 * One object serves three roles: it receives NIM command responses, takes choices from
 * EmailSelectDialog through onPositiveClick and getPosition, and handles focus changes on both
 * edit boxes.
 */
public class CreateIdentityActivity extends BaseActivity implements NIMHttpUICallbackListener, EmailSelectDialog.AlertPositiveListener, View.OnFocusChangeListener {

    public static final String BIRTHDAY = "birthday";
    public static final String COUNTRY_CODE = "country_code";
    public static final String EMAIL = "email";
    public static final String GENDER = "gender";
    public static final String ID = "phoneNum";
    public static final String NAME = "name";
    public static final String NICKNAME = "nickname";
    public static final String PASSWORD = "password";
    public static final String PROFILE_ID = "profileId";
    public static final String PROFILE_INDEX = "profileIndex";
    /**
     * Request code for GET_ACCOUNTS, matched in onRequestPermissionsResult so that the views get
     * built once the user answers.
     */
    private static final int READ_PERMISSION_GET_ACCOUNT = 44;
    private Button btnNext;
    private Button btnSkip;
    private String email;
    private EditText mEditEmail;
    private EditText mEditPhone;
    /**
     * Holds distinct email-shaped device account names in the order they were found, and the index
     * passed to onPositiveClick points into it. getEmail does not clear it, so a second call only
     * appends names not already present.
     */
    private ArrayList<String> emailList = new ArrayList<>();
    private int position;
    private boolean isEmailEmpty;
    /**
     * Holds the value returned by CommandManager.pushCommand for the latest command. addIdentity
     * sets it and verifyIdentity overwrites it, so callBackUIListener drops responses to any
     * earlier command.
     */
    private int currentRequestId;
    private boolean mEmailAccExist = false;
    /**
     * Equals the size of emailList when at least one device account in the last getEmail call
     * looked like an email, and 0 otherwise. initViews pre-fills the email box only when it is
     * non-zero.
     */
    private int mEmailAccCount = 0;
    private String profileId;
    private int profileIndex = 0;
    /**
     * Set to 1 when the phone Next button is pressed and copied into config under "Clickflag",
     * where onBackPressed reads it. Nothing in this class sets the stored value back to 0.
     */
    private int Clickflag = 0;
    public static final String TYPE_MOBILE = "mobile";
    private static String TAG = "CreateIdentity";
    /**
     * Mobile number read from config in initViews. It refills the phone box each time the user
     * switches to the phone panel.
     */
    private String preEditPhoneNum;
    private Button mBtnNextPhone;
    private LinearLayout mLlPhoneVerify;
    private LinearLayout mLlEmailVerify;
    private LinearLayout mLlShortMessage;
    private LinearLayout mLlEmail;
    private TextView mTvTitle;
    private View mLLEditEmail;
    private View mFoucsFalseEmail;
    private View mFoucsEmail;
    private LinearLayout mLLEditPhone;
    private View mFoucsFalsePhone;
    private View mFoucsPhone;
    private LinearLayout mllBack;

    /**
     * Holds the mobile number in the form produced by Util.generateIDByType. initViews loads the
     * last saved value, and RegBeanJson replaces it using the country code in code and writes it
     * back under "key.verify.mobile".
     */
    private String codePhone;
    private String code;

    @Override
    public void callBackUIListener(NIMReqResponse response) {
        // Three early exits filter the input: a null response, a tag that differs from
        // currentRequestId, and a response with no result object. Only a response that passes all
        // three reaches the handlers.
        if (response == null) {
            return;
        } else {
            if (currentRequestId != response.getTag()) {
                return;
            }
            int requestId = Integer.valueOf(response.getRequestId());
            if (response.getResult() == null) {
                return;
            }
            // This type string decides success or failure in the handlers. If it is null, their
            // equals call or string switch throws, and the catch block reports the failure through
            // HttpUtil.showError.
            String result = response.getResult().getType();
            Print.d(TAG, "tag : " + response.getTag());
            switch (requestId) {
                //add id
                case HttpUiMessage.TYPE_ADD_IDENTITY:
                    handleAddIdentityResult(result, response);
                    break;
                //verify id
                case HttpUiMessage.TYPE_VERIFY_IDENTITY:
                    handleVerifyIdentityResult(result, response);
                    break;
                default:
                    break;
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Pan mode shifts the window to keep the focused box visible instead of resizing the
        // layout when the keyboard opens.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
        setContentView(R.layout.create_new_identity);
        // The listener is registered here and unregistered in onDestroy, so command responses
        // reach callBackUIListener only while this screen exists.
        NIMHttpCallbackManager.getInstance().registUIListener(this);
        // checkPermission either builds the views now, when the permission is already held, or
        // leaves that to onRequestPermissionsResult. In the second case the view fields are still
        // null when onCreate returns.
        checkPermission();
        initValues();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        NIMHttpCallbackManager.getInstance().unReisterUIListener(this);
    }

    public void initViews() {
        mllBack = (LinearLayout) findViewById(R.id.iv_back);
        // These stored values are read before the views are set up, so the phone-panel switch and
        // RegBeanJson have the saved number, country code and verify number ready.
        preEditPhoneNum = Freepp.getConfig().getString("key.cur.account.mobile", "");
        code = Freepp.getConfig().getString("key.cur.account.ccode", "");
        codePhone = Freepp.getConfig().getString("key.verify.mobile", "");
        // Fills emailList and mEmailAccCount before the prefill check below reads them.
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
        // Pre-fills the box with the first device account. This runs before setListeners, so the
        // text watcher does not fire and the email field is assigned directly.
        if (mEmailAccCount != 0) {
            email = emailList.get(0);
            mEditEmail.setText(email);
        }
        btnNext = (Button) findViewById(R.id.btnNext);
        // Called after any prefill, so the Next button starts enabled when an address was filled
        // in and disabled when the box is empty.
        setBtnNext();
        btnSkip = (Button) findViewById(R.id.btnSkip);
        // The skip button is made clickable but hidden, and no click listener is attached to it
        // here.
        btnSkip.setEnabled(true);
        btnSkip.setVisibility(View.GONE);
        setListeners();
        // Runs last, so an "email" extra overwrites the email field set by the prefill. The text
        // shown in the box stays as it was pre-filled.
        getBundle();
    }

    public void initValues() {
        isEmailEmpty = false;
    }

    private void checkPermission() {
        // PermissionUtil returns the permissions still missing. An empty list means GET_ACCOUNTS
        // is already held, so the views can be built straight away.
        List<String> needPermission = PermissionUtil.checkPermission(this, Manifest.permission.GET_ACCOUNTS);
        if (needPermission.size() != 0) {
            ActivityCompat.requestPermissions(this, needPermission.toArray(new String[needPermission.size()]), READ_PERMISSION_GET_ACCOUNT);
        } else {
            initViews();
        }
    }

    private void checkContactPermission() {
        // When the permission is already held, uploadContacts runs directly. Otherwise the user's
        // answer arrives in onRequestPermissionsResult under request code 49.
        if (!PermissionUtil.isPermissionGranted(this, Manifest.permission.READ_CONTACTS)) {
            // 49: request code for the contacts permission
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.READ_CONTACTS}, 49);
        } else {
            uploadContacts();
        }
    }

    public void getBundle() {
        // Extras are optional, and each key is read only when present. Missing keys leave
        // profileIndex at 0 and leave profileId and email unchanged.
        Bundle param = getIntent().getExtras();
        if (param != null && param.containsKey(PROFILE_INDEX)) {
            profileIndex = param.getInt(PROFILE_INDEX);
        }
        if (param != null && param.containsKey(EMAIL)) {
            email = param.getString(EMAIL);
        }
        if (param != null && param.containsKey(PROFILE_ID)) {
            profileId = param.getString(PROFILE_ID);
        }
    }

    public void getEmail() {
        Account[] accounts = AccountManager.get(getApplicationContext())
                .getAccounts();
        mEmailAccExist = false;
        mEmailAccCount = 0;
        for (Account account : accounts) {
            if (Patterns.EMAIL_ADDRESS.matcher(account.name).matches()) {
                mEmailAccExist = true;
                boolean isRepeat = false;
                // Linear scan against the names already collected, including those from any
                // earlier call.
                for (int i = 0; i < emailList.size(); i++) {
                    if (emailList.get(i).equals(account.name)) {
                        isRepeat = true;
                    }
                }
                if (!isRepeat) {
                    emailList.add(account.name);
                }
            }
        }
        // When no account matched in this call the count is 0, even if emailList still holds names
        // from an earlier call.
        if (!mEmailAccExist) {
            mEmailAccCount = 0;
        } else {
            mEmailAccCount = emailList.size();
        }
    }

    @Override
    public void onBackPressed() {
        // Two cases ask before leaving: the email panel is showing (mLlShortMessage visible), or
        // the stored Clickflag is non-zero. Confirming calls the base onBackPressed and the other
        // button's listener does nothing; when neither case holds, back leaves at once.
        if (mLlShortMessage.getVisibility() == View.VISIBLE) {
            showAlertDialogWithOKAndCancel(getString(R.string.STRID_066_025), getString(R.string.STRID_066_027)
                    , new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            CreateIdentityActivity.super.onBackPressed();
                        }
                    }
                    , new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                        }
                    });
        } else if (Freepp.getConfig().getInt("Clickflag", 0) != 0) {
            showAlertDialogWithOKAndCancel(getString(R.string.STRID_024_039), getString(R.string.STRID_024_057)
                    , new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            CreateIdentityActivity.super.onBackPressed();
                        }
                    }
                    , new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                        }
                    });
        } else {
            super.onBackPressed();
        }
    }

    public void setListeners() {
        // The back arrow goes through onBackPressed, so it gets the same confirmation dialogs as
        // the system back key.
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
                // matches() must cover the whole text, and the class excludes backslash, both
                // quote characters, < and >. So "ab<c" sets the error and "abc" clears it, and
                // setBtnNext in afterTextChanged then reads that error.
                if (s.toString().length() > 0 && !s.toString().matches("[^\\\\\"\\'\\<\\>]+$")) {
                    mEditEmail.setError("It can't support \\, \", <, >, and ' characters.");
                } else {
                    mEditEmail.setError(null);
                }
            }

            @Override
            public void afterTextChanged(Editable s) {
                // email keeps the last non-empty text. Clearing the box sets isEmailEmpty but
                // leaves email holding the previous address.
                if (TextUtils.isEmpty(s.toString())) {
                    isEmailEmpty = true;
                } else {
                    isEmailEmpty = false;
                    email = s.toString();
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
            public void afterTextChanged(Editable s) {
                // Runs after onTextChanged has set or cleared the error, so the phone Next button
                // reflects both the empty check and the forbidden-character check.
                setBtnNextPhone();
            }
        });


        btnNext.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                Log.d(TAG, "Action btn next");
                // Stops on empty text. checkData then shows an alert for a malformed address and
                // returns false, so no request is sent.
                if (TextUtils.isEmpty(mEditEmail.getText().toString()))
                    return;
                if (checkData()) {
                    addIdentity();
                }
            }
        });

        mBtnNextPhone.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (TextUtils.isEmpty(mEditPhone.getText().toString()))
                    return;
                // Stored so that onBackPressed asks for confirmation from this point on.
                Clickflag = 1;
                Freepp.getConfig().put("Clickflag", Clickflag);
                // The number typed in the phone field is the one sent for verification.
                verifyIdentityPhone(mEditPhone.getText().toString().trim());
            }
        });

        // Tapping the short-message link switches to the phone panel and sets the phone title. It
        // also restores the saved number into the phone box, which fires the phone watcher and
        // updates the phone Next button.
        mLlShortMessage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                mLlShortMessage.setVisibility(View.GONE);
                mLlEmail.setVisibility(View.VISIBLE);
                mLlPhoneVerify.setVisibility(View.VISIBLE);
                mLlEmailVerify.setVisibility(View.GONE);
                mEditPhone.setText(preEditPhoneNum);
                mTvTitle.setText(R.string.STRID_024_039);


            }
        });
        // Switches back to the email panel and leaves the email text as it is. The visibility of
        // mLlShortMessage is what onBackPressed and RegHttp later use to tell which panel is
        // active.
        mLlEmail.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mLlShortMessage.setVisibility(View.VISIBLE);
                mLlEmail.setVisibility(View.GONE);
                mLlPhoneVerify.setVisibility(View.GONE);
                mLlEmailVerify.setVisibility(View.VISIBLE);
                mTvTitle.setText(R.string.STRID_024_023);
            }
        });

        mEditEmail.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_UP) {
                    // Index 2 of getCompoundDrawables is the right-hand drawable. The selector
                    // opens only when some device account looked like an email and that drawable
                    // is set.
                    if (mEmailAccExist && mEditEmail.getCompoundDrawables()[2] != null) {
                        // A release whose raw x falls within the drawable's width of the box's
                        // right edge counts as a tap on the drawable. Returning true consumes that
                        // event; returning false lets normal editing handle any other touch.
                        if (event.getRawX() >= (mEditEmail.getRight() - mEditEmail.getCompoundDrawables()[2].getBounds().width())) {
                            FragmentManager fragmentManager = getFragmentManager();
                            EmailSelectDialog dialog = new EmailSelectDialog();
                            dialog.show(fragmentManager, "Email");
                            return true;
                        }
                    }
                }
                return false;
            }
        });
    }


    public boolean checkData() {
        // Util.isEmailValid decides the format. On failure an alert is shown whose OK button does
        // nothing, and returning false keeps addIdentity from running.
        if (!Util.isEmailValid(mEditEmail.getText().toString())) {
            Log.e(TAG, "e-mail format error");
            AlertDialog.Builder dialog = new AlertDialog.Builder(CreateIdentityActivity.this, R.style.AppCompatAlertDialogStyle);
            dialog.setTitle("").setMessage(getString(R.string.STRID_066_018))
                    .setPositiveButton(R.string.STRID_000_001, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {

                        }
                    }).show();
            return false;
        }
        return true;
    }

    public void setBtnNext() {
        // A forbidden-character error or empty text each disable the button. Otherwise it is
        // enabled, and the background colour changes to match.
        if (mEditEmail.getError() != null || TextUtils.isEmpty(mEditEmail.getText())) {
            disableBtnNext();
        } else {
            enableBtnNext();
        }
    }

    public void setBtnNextPhone() {
        if (mEditPhone.getError() != null || TextUtils.isEmpty(mEditPhone.getText())) {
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


    private void addIdentity() {
        // The progress dialog is shown before the network check. hideProDlg in
        // handleAddIdentityResult closes it when the response arrives.
        showProDlg(getString(R.string.STRID_998_006), null);
        if (HttpUtil.isInternetAvailable()) {
            // EMAIL doubles here as the identity type string "email", paired with the typed
            // address.
            ID id = new ID(EMAIL, mEditEmail.getText().toString());
            // The returned id is kept so that callBackUIListener can ignore responses belonging to
            // other commands.
            currentRequestId = CommandManager.getInstance().pushCommand(new AddIdentity(id));
        } else {
            handleNoNetworkState();
        }

    }

    private void handleAddIdentityResult(String result, NIMReqResponse content) {
        hideProDlg();
        try {
            // On success the identity is recorded in NIMAccountManager with 0 as its second
            // argument, and verification starts at once with no auth code. Any other result type
            // is shown as the error text.
            if (result.equals("AddIdentity.Success")) {
                Identity id = new Identity(mEditEmail.getText().toString(), 0);
                NIMAccountManager.getInstance().addIdentity(id);
                // verifyIdentity replaces currentRequestId, so the next response accepted is the
                // VerifyIdentity one.
                verifyIdentity(null);
            } else {
                showErrorAlertDialog(getString(R.string.STRID_998_006), result, null);
            }

        } catch (Exception e) {
            e.printStackTrace();
            HttpUtil.showError(content.getResult(), "AddIdentity");
        }
    }

    private void handleVerifyIdentityResult(String result, NIMReqResponse content) {
        hideProDlg();
        try {
            // Success, VerificationSent and AuthRequired all lead to the email verification
            // screen, and any other type is shown in an error dialog. A null type makes the switch
            // throw, and the catch turns that into HttpUtil.showError.
            switch (result) {
                case "VerifyIdentity.Success":
                    startRegEmailVerifyActivity();
                    break;
                case "VerifyIdentity.VerificationSent":
                    startRegEmailVerifyActivity();
                    break;
                case "VerifyIdentity.AuthRequired":
                    startRegEmailVerifyActivity();
                    break;
                default:
                    showErrorAlertDialog(getString(R.string.STRID_998_014), result, null);
            }

        } catch (Exception e) {
            e.printStackTrace();
            HttpUtil.showError(content.getResult(), "VerifyIdentity");
        }
    }


    private void sendMessage(Message message) {
        UiEventCenter.post("NIM_PROFILE_TOPIC", message);
    }

    private void notifyChangeProfile() {
        Message message = Message.obtain();
        message.what = NIMProfileUiMessage.MSG_CHANGE_PROFILE_WHAT;
        Bundle data = new Bundle();
        message.setData(data);
        sendMessage(message);
    }


    private void startMainActivity() {
        hideProDlg();
        Intent intent = new Intent(CreateIdentityActivity.this, MainActivity.class);

        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(intent);
    }

    /**
     * The email is saved under both config keys before the next screen starts. The flags clear the
     * task, and finish() closes this screen as well.
     */
    private void startRegEmailVerifyActivity() {
        hideProDlg();
        Intent intent = new Intent(CreateIdentityActivity.this, RegEmailVerifyActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        Freepp.getConfig().put("key.verify.email", email);
        Freepp.getConfig().put("key.cur.account.email", email);
        startActivity(intent);
        finish();
    }

    private void startCreateProfileInfoActivity() {
        Intent intent = new Intent(CreateIdentityActivity.this, CreateProfileInfoActivity.class);
        Bundle extras = new Bundle();
        extras.putString(PROFILE_ID, NIMAccountManager.getInstance().getCurrentAccount().getProfileId());
        intent.putExtras(extras);
        startActivity(intent);
        finish();
    }


    private void verifyIdentity(String authCode) {
        showProDlg(null, null);
        // When offline, handleNoNetworkState runs and the screen closes instead of waiting for a
        // connection.
        if (HttpUtil.isInternetAvailable()) {
            ID id = new ID(EMAIL, mEditEmail.getText().toString());
            currentRequestId = CommandManager.getInstance().pushCommand(new VerifyIdentity(id, authCode));
        } else {
            handleNoNetworkState();
            finish();
        }
    }


    private void verifyIdentityPhone(String authCode) {
        showProDlg(null, null);
        if (HttpUtil.isInternetAvailable()) {
            // The phone request bypasses CommandManager. Its reply goes to RegHttp's callback
            // rather than callBackUIListener, and currentRequestId stays unchanged.
            RegBeanJson(authCode);
        } else {
            handleNoNetworkState();
            finish();
        }
    }


    /**
     * The main screen opens right after the background sync starts, without waiting for it. When
     * offline, "key.is.upload.contact" is set to 0 and no sync runs.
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
        // requestSyn(true) runs on its own minimum-priority thread, so contact syncing does not
        // block the UI thread.
        Thread t = new Thread(new Runnable() {
            @Override
            public void run() {
                SynToDbImpl.getInstance().requestSyn(true);
            }
        });
        t.setDaemon(false);
        t.setPriority(Thread.MIN_PRIORITY);
        t.start();
    }

    @Override
    public void onPositiveClick(int position) {
        this.position = position;
        mEditEmail.setText(emailList.get(position));
    }

    @Override
    public int getPosition() {
        return position;
    }


    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case READ_PERMISSION_GET_ACCOUNT: {
                // A single result belongs to GET_ACCOUNTS alone; the two-element case reads
                // indexes 0 and 1, and an empty array on a cancelled request is treated as a
                // denial.
                if (grantResults.length == 1) {
                    if (grantResults[0] != PackageManager.PERMISSION_GRANTED) {
                        Toast.makeText(this, getResources().getString(R.string.STRID_000_048), Toast.LENGTH_SHORT).show();
                    }
                } else if (grantResults.length < 2 || grantResults[0] != PackageManager.PERMISSION_GRANTED ||
                        grantResults[1] != PackageManager.PERMISSION_GRANTED) {
                    Toast.makeText(this, getResources().getString(R.string.STRID_000_048), Toast.LENGTH_SHORT).show();
                }
                // The toast only informs the user. initViews runs in every outcome, so the screen
                // is built whether or not the permission was granted.
                initViews();
            }
            break;


            // Answer to the contacts request sent by checkContactPermission. A grant uploads
            // contacts; a denial or any result length other than one sets "key.is.upload.contact"
            // to 0 and opens the main screen anyway.
            case 49: {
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

            }
        }
    }

    private void showDialogForUploadContact() {
        long currentTime = System.currentTimeMillis() / 1000;
        Freepp.getConfig().put("key.skip.upload.time", 0L);
        checkContactPermission();
    }


    /***********************EditText点击动画**************************/
    @Override
    public void onFocusChange(View v, boolean hasFocus) {
        // Both boxes follow one pattern. Gaining focus grows the row to 60 dp, the text to 25 sp
        // and swaps in the focused indicator; losing focus returns to 48 dp, 17 sp and the
        // unfocused indicator.
        switch (v.getId()) {

            case R.id.edtEmail:
                if (hasFocus) {
                    LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) mLLEditEmail.getLayoutParams();
                    layoutParams.height = SignUpActivity.dip2px(Freepp.context, 60f);
                    mLLEditEmail.setLayoutParams(layoutParams);
                    mEditEmail.setTextSize(25f);
                    mFoucsFalseEmail.setVisibility(View.GONE);
                    mFoucsEmail.setVisibility(View.VISIBLE);

                    // The keyboard is requested explicitly for the box that has just gained focus.
                    mEditEmail.requestFocus();
                    InputMethodManager inputManager = (InputMethodManager) mEditEmail.getContext()
                            .getSystemService(Context.INPUT_METHOD_SERVICE);
                    inputManager.showSoftInput(mEditEmail, 0);
                } else {
                    LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) mLLEditEmail.getLayoutParams();
                    layoutParams.height = SignUpActivity.dip2px(Freepp.context, 48f);
                    mLLEditEmail.setLayoutParams(layoutParams);
                    mEditEmail.setTextSize(17f);
                    mFoucsEmail.setVisibility(View.GONE);
                    mFoucsFalseEmail.setVisibility(View.VISIBLE);


                }
                break;
            case R.id.edtPhone:
                if (hasFocus) {
                    LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) mLLEditPhone.getLayoutParams();
                    layoutParams.height = SignUpActivity.dip2px(Freepp.context, 60f);
                    mLLEditPhone.setLayoutParams(layoutParams);
                    mEditPhone.setTextSize(25f);
                    mFoucsFalsePhone.setVisibility(View.GONE);
                    mFoucsPhone.setVisibility(View.VISIBLE);

                    mEditPhone.requestFocus();
                    InputMethodManager inputManager = (InputMethodManager) mEditPhone.getContext()
                            .getSystemService(Context.INPUT_METHOD_SERVICE);
                    inputManager.showSoftInput(mEditPhone, 0);
                } else {
                    LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) mLLEditPhone.getLayoutParams();
                    layoutParams.height = SignUpActivity.dip2px(Freepp.context, 48f);
                    mLLEditPhone.setLayoutParams(layoutParams);
                    mEditPhone.setTextSize(17f);
                    mFoucsPhone.setVisibility(View.GONE);
                    mFoucsFalsePhone.setVisibility(View.VISIBLE);


                }
                break;
        }
    }

    /**
     * Builds the VerifyIdentity request by hand. The top level holds the token and user id from
     * config and a req bean typed "USR", whose value carries the client id, a tag and a command
     * typed "VerifyIdentity". That command's value holds the id bean with the mobile number and
     * type "mobile".
     */
    private void RegBeanJson(String verifyPhoneNum){
        RequestJson requestJson = new RequestJson();
        RequestJson.ReqBean reqBean = new RequestJson.ReqBean();
        RequestJson.ReqBean.ValueBeanX valueBeanX = new RequestJson.ReqBean.ValueBeanX();
        RequestJson.ReqBean.ValueBeanX.CmdBean cmdBean = new RequestJson.ReqBean.ValueBeanX.CmdBean();
        RequestJson.ReqBean.ValueBeanX.CmdBean.ValueBean valueBean = new RequestJson.ReqBean.ValueBeanX.CmdBean.ValueBean();
        RequestJson.ReqBean.ValueBeanX.CmdBean.ValueBean.IdBeanX idBeanX = new RequestJson.ReqBean.ValueBeanX.CmdBean.ValueBean.IdBeanX();

        requestJson.setReq(reqBean);
        // A token or user id missing from config is sent as an empty string rather than null.
        requestJson.setTok(Freepp.getConfig().getString("key.token", ""));
        requestJson.setUid(Freepp.getConfig().getString("key.user.id", ""));
        reqBean.setType("USR");
        reqBean.setValue(valueBeanX);
        valueBeanX.setCid(Util.getClientID(Freepp.context));
        valueBeanX.setCmd(cmdBean);
        valueBeanX.setTag(generateNextTag());
        cmdBean.setType("VerifyIdentity");
        cmdBean.setValue(valueBean);
        valueBean.setId(idBeanX);
        // The typed number in the account number's form (E.164 without '+'), kept for the code
        // step, which verifies the number saved here.
        codePhone = Util.generateIDByType(TYPE_MOBILE, verifyPhoneNum, code).getId();
        Freepp.getConfig().put("key.verify.mobile", codePhone);
        idBeanX.setId(codePhone);
        idBeanX.setType(TYPE_MOBILE);
        // Gson serializes the linked tree here, after every field above has been set.
        String s = new Gson().toJson(requestJson);
        RegHttp(s);
    }

    private void RegHttp(String s) {
        // Either onSuccess or onError closes this progress dialog.
        showProDlg(getString(R.string.STRID_000_043));
        // Posts the JSON body to HttpApi.ROOT_REQUEST as adjusted by
        // Freepp.convertUrlByForceUseHttp. tag(this) marks the request in OkGo with this activity.
        OkGo.<String>post(Freepp.convertUrlByForceUseHttp(HttpApi.ROOT_REQUEST))
                .tag(this)
                .upJson(s)
                .execute(new StringCallback() {
                    @Override
                    public void onSuccess(Response<String> response) {
                        hideProDlg();
                        Print.e(TAG, "response \uff1a " + response.body());
                        // A null rsp or a null rlt leads to the generic error toast. Each case is
                        // logged with its own suffix, so the failing level can be told apart in
                        // the file log.
                        ResponseJson responseJson = new Gson().fromJson(response.body(), ResponseJson.class);
                        ResponseJson.RspBean rsp = responseJson.getRsp();
                        if (rsp != null) {
                            if (rsp.getValue().getRlt() != null) {
                                Intent intent;
                                String type = rsp.getValue().getRlt().getType();
                                // For AuthRequired, the next screen gets the typed text as "type"
                                // and, from the phone panel, a fixed ttl of "300"; from the email
                                // panel no ttl is added. The flags clear the task and this screen
                                // finishes.
                                if ("VerifyIdentity.AuthRequired".equals(type)) {
                                    intent = new Intent(CreateIdentityActivity.this, RegPhoneVerifyActivity.class);
                                    if (mLlShortMessage.getVisibility() == View.VISIBLE) {
                                        intent.putExtra("type", mEditEmail.getText().toString());
                                    } else {
                                        intent.putExtra("type", mEditPhone.getText().toString());
                                        intent.putExtra("ttl","300");
                                    }
                                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                                    startActivity(intent);
                                    finish();
                                } else if ("VerifyIdentity.RestrictedAccess".equals(type)) {
                                    // RestrictedAccess carries the server's ttl. Above 300, only
                                    // an alert is shown and the user stays here; at 300 or below
                                    // the code screen opens with that value, so 120 gives ttl
                                    // "120" while 301 gives the alert.
                                    int realTtl = rsp.getValue().getRlt().getValue().getAuthInfo().getTtl();
                                    if (realTtl>300){
                                        showAlertDialogWithOK(null,getString(R.string.STRID_024_045),null);
                                    }else {
                                        intent = new Intent(CreateIdentityActivity.this, RegPhoneVerifyActivity.class);
                                        if (mLlShortMessage.getVisibility()==View.VISIBLE){
                                            intent.putExtra("type",mEditEmail.getText().toString());
                                        }else {
                                            intent.putExtra("type",mEditPhone.getText().toString());
                                            intent.putExtra("ttl",realTtl+"");
                                        }
                                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                                        startActivity(intent);
                                        finish();
                                    }


                                } else if ("VerifyIdentity.AlreadyVerified".equals(type)) {
                                    // AlreadyVerified and IdentityNotFound each get their own
                                    // toast and keep this screen open. Any other type gets the
                                    // generic toast and a file log entry.
                                    Toast.makeText(CreateIdentityActivity.this, R.string.STRID_024_059, Toast.LENGTH_SHORT).show();
                                } else if ("VerifyIdentity.IdentityNotFound".equals(type)) {
                                    Toast.makeText(CreateIdentityActivity.this, R.string.STRID_024_055, Toast.LENGTH_SHORT).show();
                                } else {
                                    Toast.makeText(CreateIdentityActivity.this, R.string.STRID_999_102, Toast.LENGTH_SHORT).show();
                                    String error = "VerifyIdentity\u5f02\u5e38:  " + response.getException();
                                    FileLog.log(TAG, error);
                                }
                            } else {
                                Toast.makeText(CreateIdentityActivity.this, R.string.STRID_999_102, Toast.LENGTH_SHORT).show();
                                String error = "VerifyIdentity\u5f02\u5e382:  " + response.getException();
                                FileLog.log(TAG, error);
                            }
                        } else {
                            String error;
                            Toast.makeText(CreateIdentityActivity.this, R.string.STRID_999_102, Toast.LENGTH_SHORT).show();
                            error = "VerifyIdentity\u5f02\u5e383:  " + response.getException();
                            FileLog.log(TAG, error);
                        }
                    }

                    @Override
                    public void onError(Response<String> response) {
                        // On a request failure, the dialog closes, a toast is shown and the
                        // exception is logged to file. The screen stays open, so the phone Next
                        // button can be pressed again.
                        hideProDlg();
                        Toast.makeText(CreateIdentityActivity.this, R.string.STRID_999_101, Toast.LENGTH_SHORT).show();
                        String error = "VerifyIdentity\u5931\u8d25:  " + response.getException();
                        FileLog.log(TAG, error);
                    }
                });
    }
}
