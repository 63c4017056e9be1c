/*
 * Lets the user pick mobile or email as the account type, then opens the login or the sign-up
 * screen for that type, depending on a boolean extra read at start. The choice is saved in the app
 * config under a shared key before the next screen starts. Each exit path, including the system
 * back key, starts a new screen and finishes this one.
 */
package com.elvefen.faces.android.ui;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.elvefen.faces.android.R;
import com.elvefen.faces.android.system.Freepp;
import com.elvefen.faces.android.ui.base.BaseActivity;
import com.elvefen.faces.android.ui.reg.SignUpActivity;
import com.elvefen.faces.android.ui.reg.SignUpByEmailActivity;

public class SelectAccountTypeActivity extends BaseActivity implements View.OnClickListener {
    /**
     * Intent extra key for the login-versus-sign-up flag; when the extra is absent, the screen
     * assumes login.
     */
    public static final String IS_LOGING = "isLogin";

    private Button btnBack;
    private Button btnMobile;
    private Button btnEmail;
    private boolean isLogin;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_select_account_type);
        resolveIntent();
        initView();
        setListener();
    }

    private void resolveIntent() {
        isLogin = getIntent().getBooleanExtra(IS_LOGING, true);
    }

    private void initView() {
        TextView title = (TextView) findViewById(R.id.tv_title);
        btnBack = (Button) findViewById(R.id.btn_back);
        btnMobile = (Button) findViewById(R.id.btn_mobile);
        btnEmail = (Button) findViewById(R.id.btn_email);
        // The layout's default title serves the login flow; only the sign-up flow swaps in another
        // string.
        if (!isLogin)
            title.setText(R.string.STRID_023_001);
    }

    private void setListener() {
        btnBack.setOnClickListener(this);
        btnMobile.setOnClickListener(this);
        btnEmail.setOnClickListener(this);
    }

    @Override
    public void onClick(View view) {
        Intent intent;
        switch (view.getId()) {
            case R.id.btn_back:
                intent = new Intent(this, WelcomePortalActivity.class);
                startActivity(intent);
                finish();
                break;
            case R.id.btn_mobile:
                // Saved to the shared config before leaving, so the choice outlasts this activity,
                // which is finished below.
                Freepp.getConfig().put("key.cur.account.type", "mobile");
                if (isLogin) {
                    intent = new Intent(this, LoginActivity.class);
                    // Login is opened with the is_logout extra set to false, marking this entry as
                    // not coming from a logout.
                    intent.putExtra("is_logout", false);
                } else {
                    intent = new Intent(this, SignUpActivity.class);
                }
                startActivity(intent);
                finish();
                break;
            case R.id.btn_email:
                Freepp.getConfig().put("key.cur.account.type", "email");
                if (isLogin) {
                    intent = new Intent(this, LoginByEmailActivity.class);
                    intent.putExtra("is_logout", false);
                } else {
                    intent = new Intent(this, SignUpByEmailActivity.class);
                }
                startActivity(intent);
                finish();
                break;
            default:
                break;
        }
    }

    @Override
    public void onBackPressed() {
        // Back does not just pop this screen: it explicitly reopens WelcomePortalActivity, the
        // same as the on-screen back button.
        Intent intent = new Intent(this, WelcomePortalActivity.class);
        startActivity(intent);
        finish();
    }
}
