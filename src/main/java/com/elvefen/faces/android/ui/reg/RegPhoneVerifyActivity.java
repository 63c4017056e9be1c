/*
 * Collects a verification code for an identity and sends it as a VerifyIdentity command. The same
 * command with no code asks for a fresh code instead. onCreate builds the ID, wires both buttons
 * and may hold resend disabled for the ttl. requestVerify records whether the call is a resend and
 * which tag to wait for. callBackUIListener drops answers that do not match that tag and type,
 * then either toasts the resend outcome or, for a code, opens the main screen on success.
 */
package com.elvefen.faces.android.ui.reg;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.elvefen.faces.android.R;
import com.elvefen.faces.android.http.HttpUiMessage;
import com.elvefen.faces.android.http.HttpUtil;
import com.elvefen.faces.android.http.NIMHttpCallbackManager;
import com.elvefen.faces.android.http.NIMHttpUICallbackListener;
import com.elvefen.faces.android.http.NIMReqResponse;
import com.elvefen.faces.android.http.command.VerifyIdentity;
import com.elvefen.faces.android.http.object.ID;
import com.elvefen.faces.android.manager.nim.CommandManager;
import com.elvefen.faces.android.system.Freepp;
import com.elvefen.faces.android.ui.MainActivity;
import com.elvefen.faces.android.ui.base.BaseActivity;
import com.elvefen.faces.android.utility.DeviceUtil;

/**
 * The code step CreateIdentityActivity opens when VerifyIdentity answers AuthRequired or
 * RestrictedAccess. "type" is what the user typed (the e-mail, or the phone number whose E.164
 * form is saved under "key.verify.mobile"); "ttl", on the phone path, is the seconds to wait
 * before another code may be asked for. The code goes to VerifyIdentity (10088); success opens the
 * main screen, "resend" asks VerifyIdentity again without a code.
 */
public class RegPhoneVerifyActivity extends BaseActivity implements NIMHttpUICallbackListener {

    public static final String TAG = RegPhoneVerifyActivity.class.getSimpleName();

    private EditText mEditVerify;
    private TextView mBtnResend;
    /**
     * Built once in onCreate and reused for every verify and resend request.
     */
    private ID id;
    /**
     * Tells callBackUIListener to read the answer as a resend outcome rather than a verification
     * result; each new request overwrites it.
     */
    private boolean isResend;
    /**
     * Tag of the latest pushed command; answers carrying the tag of an earlier push are ignored.
     */
    private int currentRequestId = -1;
    /**
     * Created in onCreate on the main thread, so it posts to the main looper; it only carries the
     * resend re-enable, which onDestroy clears.
     */
    private final Handler handler = new Handler();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_reg_email_verify);
        // Registered before any request can be pushed, so no answer is missed.
        NIMHttpCallbackManager.getInstance().registUIListener(this);

        String typed = getIntent().getStringExtra("type");
        // Any typed value without an @, including null, uses the saved mobile number rather than
        // the typed text, with an empty string when none was saved.
        if (typed != null && typed.contains("@")) {
            id = new ID("email", typed);
        } else {
            id = new ID("mobile", Freepp.getConfig().getString("key.verify.mobile", ""));
        }
        ((TextView) findViewById(R.id.phone_verify_desc)).setText(getString(R.string.STRID_024_042) + " " + typed);
        mEditVerify = (EditText) findViewById(R.id.edtVerify);
        ((Button) findViewById(R.id.btn_next)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                DeviceUtil.hideSoftInput(v.getWindowToken());
                // Trimmed, so a code of only spaces counts as empty and gets the toast instead of
                // being sent.
                String code = mEditVerify.getText().toString().trim();
                if (TextUtils.isEmpty(code)) {
                    Toast.makeText(RegPhoneVerifyActivity.this, R.string.STRID_024_046, Toast.LENGTH_SHORT).show();
                } else {
                    requestVerify(code);
                }
            }
        });
        mBtnResend = (TextView) findViewById(R.id.btn_resend);
        mBtnResend.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A null code is what marks the request as a resend in requestVerify.
                requestVerify(null);
            }
        });
        String ttl = getIntent().getStringExtra("ttl");
        // A missing or empty ttl means no wait; for example ttl "60" disables resend for 60 *
        // 1000L = 60000 ms, the long factor keeping the product in long.
        int seconds = TextUtils.isEmpty(ttl) ? 0 : Integer.parseInt(ttl);
        if (seconds > 0) {
            mBtnResend.setEnabled(false);
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    mBtnResend.setEnabled(true);
                }
            }, seconds * 1000L);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Drops the pending re-enable so it cannot run after the activity is gone.
        handler.removeCallbacksAndMessages(null);
        NIMHttpCallbackManager.getInstance().unReisterUIListener(this);
    }

    private void requestVerify(String code) {
        // Without a network nothing is pushed, and the resend flag and tag keep their earlier
        // values.
        if (!HttpUtil.isInternetAvailable()) {
            handleNoNetworkState();
            return;
        }
        isResend = code == null;
        showProDlg(getString(R.string.STRID_000_003), null);
        // The returned tag is what callBackUIListener compares response.getTag() against.
        currentRequestId = CommandManager.getInstance().pushCommand(new VerifyIdentity(id, code));
    }

    @Override
    public void callBackUIListener(NIMReqResponse response) {
        // All four checks must pass before the progress dialog is hidden, so answers for other
        // screens or older requests leave it showing.
        if (response == null || response.getTag() != currentRequestId || response.getResult() == null
                || response.getRequestId() != HttpUiMessage.TYPE_VERIFY_IDENTITY) {
            return;
        }
        hideProDlg();
        String type = response.getResult().getType();
        if (isResend) {
            // For a resend, both VerificationSent and AuthRequired count as a new code being sent;
            // any other type goes to the shared error display.
            if ("VerifyIdentity.VerificationSent".equals(type) || "VerifyIdentity.AuthRequired".equals(type)) {
                Toast.makeText(this, R.string.STRID_001_017, Toast.LENGTH_SHORT).show();
            } else {
                HttpUtil.showError(response.getResult(), "VerifyIdentity");
            }
        } else if ("VerifyIdentity.Success".equals(type) || "VerifyIdentity.AlreadyVerified".equals(type)) {
            Intent intent = new Intent(this, MainActivity.class);
            // NEW_TASK together with CLEAR_TASK empties the task, so pressing back on the main
            // screen does not return to this screen.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            startActivity(intent);
            finish();
        } else {
            // Every other answer type to a submitted code shows the same toast as an empty entry.
            Toast.makeText(this, R.string.STRID_024_046, Toast.LENGTH_SHORT).show();
        }
    }
}
