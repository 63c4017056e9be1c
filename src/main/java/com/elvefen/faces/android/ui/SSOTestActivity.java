/*
 * Test screen for the single sign-on library. Three buttons each start one SSO action (login,
 * logout or token refresh) through the shared SSOManager instance. The activity itself is the
 * SSOCallback, so it receives and logs the type and action of each success, failure or
 * cancellation. The SSO type is set in onCreate before any button can be pressed, so every action
 * uses that type.
 */
package com.elvefen.faces.android.ui;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.widget.Button;

import com.quarovex.singlesignon.SSOCallback;
import com.quarovex.singlesignon.SSOData;
import com.quarovex.singlesignon.SSOError;
import com.quarovex.singlesignon.SSOManager;
import com.elvefen.faces.android.R;
import com.elvefen.faces.android.utility.Print;
import com.google.android.gms.common.SignInButton;

public class SSOTestActivity extends AppCompatActivity implements View.OnClickListener, SSOCallback {
    private final static String TAG = SSOTestActivity.class.getSimpleName();

    private final static int REQUEST_CODE_SSO = 0x111;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_sso_test);
        // The type is set before initView wires the buttons, because every later login, logout or
        // refresh call on the singleton acts on whichever type is current.
        SSOManager.getInstance().setSSOType("wechat");
        initView();
    }

    protected void initView() {
        SignInButton signInButton = (SignInButton) findViewById(R.id.btn_google_signin);
        signInButton.setOnClickListener(this);

        Button logoutButton = (Button) findViewById(R.id.btn_logout);
        logoutButton.setOnClickListener(this);

        Button refreshTokenButton = (Button) findViewById(R.id.btn_refresh_token);
        refreshTokenButton.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {

            // google sign-in button click event
            case R.id.btn_google_signin:
                // The activity is passed twice: once as the context the manager works in, and once
                // as the callback that gets onSuccess, onFailed or onCancel.
                SSOManager.getInstance().login(this, this);
                break;

            // logout button click event
            case R.id.btn_logout:
                SSOManager.getInstance().logout(this, this);
                break;

            // refresh token button click event
            case R.id.btn_refresh_token:
                SSOManager.getInstance().refreshToken(this, this);
                break;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Results that return to this activity are only logged here; nothing is passed on.
        Log.d(TAG, "requestCode : " + requestCode + " resultCode " + resultCode);
    }

    @Override
    public void onSuccess(SSOData data) {
        Print.d(TAG, "onSuccess. SSO type: " + data.getType() + ", Action: " + data.getAction());
    }

    @Override
    public void onFailed(SSOError error) {
        Print.d(TAG, "onFailed. SSO type: " + error.getType() + ", Action: " + error.getAction());
    }

    @Override
    public void onCancel(SSOError error) {
        Print.d(TAG, "onCancel. SSO type: " + error.getType() + ", Action: " + error.getAction());
    }

}
