/*
 * Sends a first-time user on to SelectAccountTypeActivity and tells it whether the user chose to
 * log in or to sign up. Both buttons share one click handler.
 */
package com.elvefen.faces.android.ui;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import com.elvefen.faces.android.R;
import com.elvefen.faces.android.ui.base.BaseActivity;

/**
 * The first screen of a device with no account: log in or sign up, each choice going on to the
 * account type (mobile or e-mail).
 */
public class WelcomePortalActivity extends BaseActivity implements View.OnClickListener {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_welcome_portal);
        ((Button) findViewById(R.id.btn_login)).setOnClickListener(this);
        ((Button) findViewById(R.id.btn_sign_up)).setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        Intent intent = new Intent(this, SelectAccountTypeActivity.class);
        // The flag is true only for btn_login; btn_sign_up, the other registered view, sends
        // false.
        intent.putExtra(SelectAccountTypeActivity.IS_LOGING, v.getId() == R.id.btn_login);
        startActivity(intent);
        // Finishing removes this screen from the back stack, so Back from the next screen does not
        // return here.
        finish();
    }
}
