/*
 * onCreate registers this screen with NIMHttpCallbackManager and onDestroy unregisters it, so
 * server answers arrive through callBackUIListener only while the screen exists. onClick checks
 * the fields and the network, shows the progress dialog and pushes one command through
 * CommandManager, keeping the id it returns in currentRequestId. callBackUIListener handles only
 * the answer whose tag matches that id. It hides the dialog and then branches first on the request
 * type and then on the result type string. A successful add updates mIdentity, which steers the
 * next "send code" for the same address.
 */
package com.elvefen.faces.android.ui.setting;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.elvefen.faces.android.R;
import com.elvefen.faces.android.entity.nim.Identity;
import com.elvefen.faces.android.http.HttpUiMessage;
import com.elvefen.faces.android.http.HttpUtil;
import com.elvefen.faces.android.http.NIMHttpCallbackManager;
import com.elvefen.faces.android.http.NIMHttpUICallbackListener;
import com.elvefen.faces.android.http.NIMReqResponse;
import com.elvefen.faces.android.http.command.AddIdentity;
import com.elvefen.faces.android.http.command.VerifyIdentity;
import com.elvefen.faces.android.http.object.ID;
import com.elvefen.faces.android.manager.nim.CommandManager;
import com.elvefen.faces.android.ui.base.BaseActivity;
import com.elvefen.faces.android.utility.DeviceUtil;
import com.elvefen.faces.android.utility.ThemeUtils;

/**
 * Verifies the account's e-mail, opened from the account info screen with the current e-mail
 * Identity under "key_verify_content" (an empty identity when the account has none). "Send code"
 * adds a new address with AddIdentity (10013), which mails a code, or asks VerifyIdentity
 * (10088) without a code to mail a new one for the address already held; "next" sends the code to
 * VerifyIdentity. Success returns RESULT_OK, leaving returns RESULT_CANCELED.
 */
public class VerifyEmailActivity extends BaseActivity implements NIMHttpUICallbackListener, View.OnClickListener {

    public static final String TAG = VerifyEmailActivity.class.getSimpleName();

    private EditText mEditEmail;
    private EditText mEditVerify;
    private Identity mIdentity;
    /**
     * Id of the latest pushed command; every push overwrites it, so only the newest request's
     * answer is handled and earlier ones are dropped.
     */
    private int currentRequestId = -1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_verify_email);
        // Registered before the buttons are wired, so no command can be pushed before this screen
        // is listening.
        NIMHttpCallbackManager.getInstance().registUIListener(this);

        mIdentity = getIntent().getParcelableExtra("key_verify_content");
        RelativeLayout rlTitleBar = (RelativeLayout) findViewById(R.id.rl_title_bar);
        rlTitleBar.setBackgroundColor(ThemeUtils.getColorByIndex());
        ((LinearLayout) findViewById(R.id.ll_back)).setOnClickListener(this);
        mEditEmail = (EditText) findViewById(R.id.edt_email);
        mEditVerify = (EditText) findViewById(R.id.edtVerify);
        // With no identity the field starts empty, and the first "send code" always takes the
        // AddIdentity branch.
        if (mIdentity != null) {
            mEditEmail.setText(mIdentity.getIdentity());
        }
        ((Button) findViewById(R.id.btn_send_code)).setOnClickListener(this);
        ((Button) findViewById(R.id.btn_next)).setOnClickListener(this);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Paired with the register call in onCreate; after this, server answers no longer reach
        // this finished screen.
        NIMHttpCallbackManager.getInstance().unReisterUIListener(this);
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.ll_back) {
            onBackPressed();
            return;
        }
        // The back row returned above, so only the two buttons pass these checks: a non-empty
        // address first, then a network.
        DeviceUtil.hideSoftInput(v.getWindowToken());
        String email = mEditEmail.getText().toString().trim();
        if (TextUtils.isEmpty(email)) {
            Toast.makeText(this, R.string.STR_VERIFY_EMAIL_EMPTY, Toast.LENGTH_SHORT).show();
            return;
        }
        if (!HttpUtil.isInternetAvailable()) {
            handleNoNetworkState();
            return;
        }
        if (id == R.id.btn_send_code) {
            showProDlg(getString(R.string.STRID_000_003), null);
            // Any address other than the one held is added, which mails a code; the unchanged
            // address only asks for a fresh code. For example, editing the field to a new address
            // sends AddIdentity, and leaving it as loaded sends VerifyIdentity with a null code.
            if (mIdentity == null || !email.equals(mIdentity.getIdentity())) {
                currentRequestId = CommandManager.getInstance().pushCommand(new AddIdentity(new ID("email", email)));
            } else {
                currentRequestId = CommandManager.getInstance().pushCommand(new VerifyIdentity(new ID("email", email), null));
            }
        } else if (id == R.id.btn_next) {
            // An empty code stops here, before the dialog is shown or any request is sent.
            String code = mEditVerify.getText().toString().trim();
            if (TextUtils.isEmpty(code)) {
                Toast.makeText(this, R.string.STRID_024_046, Toast.LENGTH_SHORT).show();
                return;
            }
            showProDlg(getString(R.string.STRID_000_003), null);
            currentRequestId = CommandManager.getInstance().pushCommand(new VerifyIdentity(new ID("email", email), code));
        }
    }

    @Override
    public void callBackUIListener(NIMReqResponse response) {
        // Answers to other requests, or answers without a result, return before hideProDlg, so the
        // dialog stays up until the matching answer arrives.
        if (response == null || response.getTag() != currentRequestId || response.getResult() == null) {
            return;
        }
        hideProDlg();
        String type = response.getResult().getType();
        // A matching answer of any other request type only hides the dialog.
        if (response.getRequestId() == HttpUiMessage.TYPE_ADD_IDENTITY) {
            if ("AddIdentity.Success".equals(type)) {
                // Remembering the added address sends the next "send code" for the same text down
                // the VerifyIdentity branch instead of adding it again; the second argument is 0.
                mIdentity = new Identity(mEditEmail.getText().toString().trim(), 0);
                Toast.makeText(this, R.string.STRID_001_017, Toast.LENGTH_SHORT).show();
            } else {
                HttpUtil.showError(response.getResult(), "AddIdentity");
            }
        } else if (response.getRequestId() == HttpUiMessage.TYPE_VERIFY_IDENTITY) {
            if ("VerifyIdentity.VerificationSent".equals(type)) {
                Toast.makeText(this, R.string.STRID_001_017, Toast.LENGTH_SHORT).show();
            } else if ("VerifyIdentity.Success".equals(type) || "VerifyIdentity.AlreadyVerified".equals(type)) {
                setResult(RESULT_OK);
                finish();
            } else {
                // Every other verify result type shows the same code prompt string, not the
                // server's error.
                Toast.makeText(this, R.string.STRID_024_046, Toast.LENGTH_SHORT).show();
            }
        }
    }
}
