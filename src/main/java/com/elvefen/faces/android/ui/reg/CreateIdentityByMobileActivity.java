/*
 * Runs the registration step that adds a mobile number as an account identity. The country comes
 * from saved config or a default in initUiData, or from the picker through onActivityResult, and
 * onResume shows it in the country field. Next validates the input, converts the number to E.164
 * without "+" and pushes an AddIdentity command; on success it pushes VerifyIdentity for the saved
 * email and then opens the email-verification screen. Replies arrive through callBackUIListener,
 * registered in onCreate and removed in onDestroy, and are matched to the last pushed command by
 * currentRequestId. A separate skip path requests contact permission, may start a background
 * contact sync, then opens the main screen.
 */
package com.elvefen.faces.android.ui.reg;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.text.InputType;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;

import com.elvefen.faces.android.R;
import com.elvefen.faces.android.entity.CountryCode;
import com.elvefen.faces.android.entity.nim.Identity;
import com.elvefen.faces.android.http.HttpUiMessage;
import com.elvefen.faces.android.http.HttpUtil;
import com.elvefen.faces.android.http.NIMHttpCallbackManager;
import com.elvefen.faces.android.http.NIMHttpUICallbackListener;
import com.elvefen.faces.android.http.NIMReqResponse;
import com.elvefen.faces.android.http.command.AddIdentity;
import com.elvefen.faces.android.http.command.VerifyIdentity;
import com.elvefen.faces.android.http.object.ID;
import com.elvefen.faces.android.manager.impl.SynToDbImpl;
import com.elvefen.faces.android.manager.nim.CommandManager;
import com.elvefen.faces.android.manager.nim.NIMAccountManager;
import com.elvefen.faces.android.system.Freepp;
import com.elvefen.faces.android.ui.LoginActivity;
import com.elvefen.faces.android.ui.MainActivity;
import com.elvefen.faces.android.ui.base.BaseActivity;
import com.elvefen.faces.android.utility.CCodeUtil;
import com.elvefen.faces.android.utility.DeviceUtil;
import com.elvefen.faces.android.utility.PermissionUtil;
import com.elvefen.faces.android.utility.Print;
import com.elvefen.faces.android.utility.e164.E164Util;

public class CreateIdentityByMobileActivity extends BaseActivity implements NIMHttpUICallbackListener {

    /**
     * Request code for the country picker, matched in onActivityResult.
     */
    public static final int REQ_CODE_SELECT_COUNTRY = 1;
    public static final String TAG = LoginActivity.class.getSimpleName();

    private EditText mEditorCountry;
    private EditText mEditorRawNum;
    private Button btnNext;
    private Button btnSkip;
    /**
     * Index 0 is read as "no country chosen" by initUiData, which then falls back to other
     * sources.
     */
    private int mCIndex = 0;
    private String mCCode = "";
    private String mCName = "";
    private String mRawNum = "";
    private String mEmail = "";
    private String mMobile = "";
    /**
     * Tag of the last pushed command; replies with any other tag are ignored, so only the newest
     * request is handled.
     */
    private int currentRequestId;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.create_identity_by_mobile);
        NIMHttpCallbackManager.getInstance().registUIListener(this);

        initViews();
        setListeners();
        initUiData();
    }

    @Override
    protected void onResume() {
        CCodeUtil.getCountryCodeList(1);
        // Called here because onResume follows onActivityResult, so a country just picked appears
        // in the field.
        bindUiData();
        super.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        NIMHttpCallbackManager.getInstance().unReisterUIListener(this);
    }

    public void initViews() {
        ImageButton imageButton = (ImageButton) findViewById(R.id.btn_back);
        imageButton.setVisibility(View.GONE);
        mEditorCountry = (EditText) findViewById(R.id.editor_country);
        // TYPE_NULL keeps the keyboard from opening for this field; the country only changes
        // through the picker started by its click listener.
        mEditorCountry.setInputType(InputType.TYPE_NULL);

        mEditorRawNum = (EditText) findViewById(R.id.editor_num);
        mEditorRawNum.requestFocus();
        btnNext = (Button) findViewById(R.id.btnNext);
        setBtnNext();
        btnSkip = (Button) findViewById(R.id.btnSkip);
        btnSkip.setEnabled(true);
        btnSkip.setVisibility(View.GONE);
    }

    public void setListeners() {
        mEditorCountry.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                DeviceUtil.hideSoftInput(v.getWindowToken());
                // The picker's result is read with the CCodeInsideActivity extra keys in
                // setCountryData.
                Intent intent = new Intent(CreateIdentityByMobileActivity.this,
                        CCodeActivity.class);
                startActivityForResult(intent, REQ_CODE_SELECT_COUNTRY);
            }
        });

        mEditorRawNum.setOnKeyListener(new View.OnKeyListener() {

            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                // Enter is consumed for both key-down and key-up, so it never reaches the field's
                // default handling; on key-down the soft keyboard is shown again.
                if (keyCode == KeyEvent.KEYCODE_ENTER) {
                    if (event.getAction() == KeyEvent.ACTION_DOWN) {
                        DeviceUtil.displaySoftInput(v.getWindowToken());
                    }
                    return true;
                }
                return false;
            }
        });

        btnNext.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Log.d(TAG, "Action btn next");
                if (checkInput()) {
                    requestAddIdentity();
                }
            }
        });

        btnSkip.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Print.d(TAG, "Action btn skip");
                showDialogForUploadContact();
            }
        });
    }

    public void setBtnNext() {
        if (mEditorRawNum.getError() == null && !TextUtils.isEmpty(mEditorRawNum.getText())) {
            btnNext.setEnabled(true);
            btnNext.setBackgroundColor(ContextCompat.getColor(this, R.color.theme_color_1));
        } else {
            btnNext.setEnabled(true);
            btnNext.setBackgroundColor(ContextCompat.getColor(this, R.color.theme_color_1));
        }
    }

    /**
     * Checks run in order and the first failing one picks the message: missing country code, empty
     * number, then a number starting with "00" (e.g. "0086...") that would carry its own
     * international prefix.
     */
    public boolean checkInput() {
        String rawNum = mEditorRawNum.getText().toString().trim();
        int strId = 0;

        if (TextUtils.isEmpty(mCCode)) {
            strId = R.string.STRID_023_016;
        } else if (TextUtils.isEmpty(rawNum)) {
            strId = R.string.STRID_023_017;
        } else if (rawNum.startsWith("00")) {
            strId = R.string.STRID_023_018;
        }
        if (strId != 0) {
            showAlertDialogWithOK("", getString(strId), null);
            return false;
        }
        // mRawNum is set only after validation passes.
        mRawNum = mEditorRawNum.getText().toString().trim();
        return true;
    }

    public void initUiData() {
        // The country index is taken from the saved registration index, else looked up from the
        // account's stored dialing code, else from CCodeUtil's default. If no country exists for
        // the index, code, name and number are cleared, and checkInput will then reject the form.
        mCIndex = Freepp.getConfig().getInt("key.register.country.index", 0);
        mEmail = Freepp.getConfig().getString("key.cur.account.email", null);

        if (mCIndex == 0) {
            String ccr = Freepp.getConfig().getString("key.cur.account.ccode", "");
            if (!TextUtils.isEmpty(ccr)) {
                mCIndex = CCodeUtil.getIndexByCc(ccr);
            }
        }
        if (mCIndex == 0) {
            mCIndex = CCodeUtil.getDefaultCCode().getIndex();
        }
        CountryCode cc = CCodeUtil.getCCode(mCIndex);
        if (cc != null) {
            mCName = cc.getCountryName();
            mCCode = cc.getCountryCode();
        } else {
            mCCode = "";
            mCName = "";
            mRawNum = "";
        }
    }

    public void bindUiData() {
        // Shows code then name, e.g. code "1" gives "(+1)" followed by the name.
        mEditorCountry.setText("(+" + mCCode + ")" + mCName);
        String rawNum = mEditorRawNum.getText().toString();
        // Setting the text back and moving the cursor to its end leaves the caret after the last
        // digit when the screen resumes.
        mEditorRawNum.setText(rawNum);
        mEditorRawNum.setSelection(rawNum.length());
    }

    private void showDialogForUploadContact() {
        // Stores 0 under the skip-upload-time key before the permission check.
        Freepp.getConfig().put("key.skip.upload.time", 0L);
        checkContactPermission();
    }

    private void checkContactPermission() {
        // 49 is the request code matched in onRequestPermissionsResult.
        if (!PermissionUtil.isPermissionGranted(this, Manifest.permission.READ_CONTACTS)) {
            ActivityCompat.requestPermissions(this, new String[] {
                    Manifest.permission.READ_CONTACTS
            }, 49);
        } else {
            uploadContacts();
        }
    }

    private void uploadContacts() {
        showProDlg(null, null);
        // Offline, the upload flag is set to 0 instead of syncing; either way the main screen
        // opens at once without waiting for the sync.
        if (HttpUtil.isInternetAvailable()) {
            syncContact();
        } else {
            Freepp.getConfig().put("key.is.upload.contact", 0);
        }
        startMainActivity();
    }

    private void syncContact() {
        // Runs the sync on a non-daemon, lowest-priority thread, so it can go on after this
        // activity has gone.
        Thread task = new Thread(new Runnable() {
            @Override
            public void run() {
                SynToDbImpl.getInstance().requestSyn(true);
            }
        });
        task.setDaemon(false);
        task.setPriority(Thread.MIN_PRIORITY);
        task.start();
    }

    private void startMainActivity() {
        hideProDlg();
        Intent intent = new Intent(this, MainActivity.class);
        // NEW_TASK with CLEAR_TASK empties the back stack, so Back from the new screen does not
        // return here.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(intent);
    }

    private void startRegEmailVerifyActivity() {
        hideProDlg();
        Intent intent = new Intent(this, RegEmailVerifyActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        // The email-verify flag and the E.164 mobile from requestAddIdentity are saved in config
        // before the verification screen starts.
        Freepp.getConfig().put("key.is.verify.email", true);
        Freepp.getConfig().put("key.verify.mobile", mMobile);
        startActivity(intent);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        if (requestCode == 49) {
            // Only a single grant counts; any other array length is handled like a denial, setting
            // the upload flag to 0 and opening the main screen.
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
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A cancelled picker keeps the current country.
        if (resultCode == RESULT_CANCELED) {
            return;
        }

        switch (requestCode) {
            case REQ_CODE_SELECT_COUNTRY: {
                setCountryData(data);
                break;
            }
            default:
                break;
        }
    }

    public void setCountryData(Intent data) {
        if (data == null) {
            return;
        }
        // Missing extras leave the index at 0 and the name and code null.
        mCIndex = data.getIntExtra(CCodeInsideActivity.KEY_COUNTRY_INDEX, 0);
        mCName = data.getStringExtra(CCodeInsideActivity.KEY_COUNTRY_NAME);
        mCCode = data.getStringExtra(CCodeInsideActivity.KEY_CCODE);
    }

    private void requestAddIdentity() {
        showProDlg(getString(R.string.STRID_000_003), null);
        if (HttpUtil.isInternetAvailable()) {
            // The number is converted with the chosen dialing code and "+" removed; mMobile keeps
            // this form for startRegEmailVerifyActivity.
            mMobile = E164Util.getInstance().convertToE164(mRawNum, mCCode).replace("+", "");
            ID id = new ID("mobile", E164Util.getInstance().convertToE164(mRawNum, mCCode).replace("+", ""));
            AddIdentity addidentity = new AddIdentity(id);
            // The returned id is kept so callBackUIListener can tell this reply apart from others.
            currentRequestId = CommandManager.getInstance().pushCommand(addidentity);
        } else {
            handleNoNetworkState();
        }
    }

    /**
     * Verifies the email identity from config, not the mobile; the only caller passes a null
     * token. Offline, the activity also finishes.
     */
    private void requestVerifyIdentity(String token) {
        showProDlg(null, null);
        if (HttpUtil.isInternetAvailable()) {
            ID id = new ID("email", mEmail);
            VerifyIdentity verifyIdentity = new VerifyIdentity(id, token);
            currentRequestId = CommandManager.getInstance().pushCommand(verifyIdentity);
        } else {
            handleNoNetworkState();
            finish();
        }
    }

    @Override
    public void callBackUIListener(NIMReqResponse respBean) {
        if (respBean == null)
            return;

        // The tag filter comes before the null-result check, so replies to other commands are
        // dropped even when their result is null.
        if (currentRequestId != respBean.getTag())
            return;

        int requestId = respBean.getRequestId();
        if (respBean.getResult() == null)
            return;
        String event = respBean.getResult().getType();
        Print.d(TAG, "tag : " + respBean.getTag());

        // The request type, not the tag, picks the handler.
        switch (requestId) {
            // add identity
            case HttpUiMessage.TYPE_ADD_IDENTITY:
                handleAddIdentityResult(event, respBean);
                break;

            // verify identity
            case HttpUiMessage.TYPE_VERIFY_IDENTITY:
                handleVerifyIdentityResult(respBean);
                break;

            default:
                break;
        }
    }

    private void handleAddIdentityResult(String event, NIMReqResponse respBean) {
        hideProDlg();
        try {
            // Only the exact type "AddIdentity.Success" counts as success; the number is then
            // stored locally as an identity with 0 before verification starts.
            if (event.equals("AddIdentity.Success")) {
                Identity identity = new Identity(E164Util.getInstance().
                        convertToE164(mRawNum, mCCode).
                        replace("+", ""), 0);
                NIMAccountManager.getInstance().addIdentity(identity);
                this.requestVerifyIdentity(null);
            } else {
                // Any other type is shown as the error dialog's message; a null type throws here
                // and is reported by HttpUtil.showError instead.
                showErrorAlertDialog(getString(R.string.STRID_000_003), event, null);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
            HttpUtil.showError(respBean.getResult(), "AddIdentity");
        }
    }

    private void handleVerifyIdentityResult(NIMReqResponse respBean) {
        try {
            hideProDlg();
            // Any verify reply, success or not, moves on to the email-verification screen.
            startRegEmailVerifyActivity();
        } catch (Exception ex) {
            ex.printStackTrace();
            HttpUtil.showError(respBean.getResult(), "VerifyIdentity");
        }
    }
}
