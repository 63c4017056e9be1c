/*
 * The code entry step of a password reset. onCreate reads "identity" and "type" from the intent
 * and shows the identity. The Next button passes the trimmed code on as "token", together with
 * "loginType" and either "email" or "phone", and closes this screen. The code is not checked here;
 * only ChangePassWordPageActivity uses it.
 */
package com.elvefen.faces.android.ui;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.elvefen.faces.android.R;
import com.elvefen.faces.android.ui.base.BaseActivity;

/**
 * The code step of a password reset: the code sent to "identity" (by ForgetPwd) is typed here and
 * handed, as the reset token, back to {@link ChangePassWordPageActivity}, which sets the new
 * password with it. The extras "identity" and "type" go back with it.
 */
public class ChangeVerifyActivity extends BaseActivity {

    private EditText mEditVerify;
    private String identity;
    private String type;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_change_verify);
        identity = getIntent().getStringExtra("identity");
        // Kept only to pass back unchanged to the next screen.
        type = getIntent().getStringExtra("type");

        ((TextView) findViewById(R.id.phone_verify_desc)).setText(getString(R.string.STRID_024_042) + " " + identity);
        mEditVerify = (EditText) findViewById(R.id.edtVerify);
        ((Button) findViewById(R.id.btn_next)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String code = mEditVerify.getText().toString().trim();
                // An empty or all-whitespace code only shows a toast and stays on this screen.
                if (TextUtils.isEmpty(code)) {
                    Toast.makeText(ChangeVerifyActivity.this, R.string.STRID_024_046, Toast.LENGTH_SHORT).show();
                    return;
                }
                Intent intent = new Intent(ChangeVerifyActivity.this, ChangePassWordPageActivity.class);
                // An '@' anywhere decides the kind: "a@b" goes as email and "12345" as mobile. A
                // null identity goes as mobile with a null phone.
                boolean isEmail = identity != null && identity.contains("@");
                intent.putExtra("loginType", isEmail ? "email" : "mobile");
                intent.putExtra(isEmail ? "email" : "phone", identity);
                intent.putExtra("identity", identity);
                intent.putExtra("token", code);
                intent.putExtra("type", type);
                startActivity(intent);
                // Finishing means back from the next screen does not return to this code entry.
                finish();
            }
        });
    }
}
