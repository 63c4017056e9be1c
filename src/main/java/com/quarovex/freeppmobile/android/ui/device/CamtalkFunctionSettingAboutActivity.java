/*
 * Shows the device "about" menu with three entries and opens the screen for whichever entry is
 * tapped. The connection extras received at launch are kept in fields so they can be passed on to
 * the version screen, which needs them to query the device. The introduction and help screens are
 * started with no extras.
 */
package com.quarovex.freeppmobile.android.ui.device;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.quarovex.freeppmobile.android.R;
import com.quarovex.freeppmobile.android.ui.BaseActivity;

public class CamtalkFunctionSettingAboutActivity extends BaseActivity implements View.OnClickListener {
    private View mVersion;
    private View mIntroduce;
    private View mHelp;
    private String mIp;
    private String cookie;
    private String mNumber;
    private String mPassword;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.camtalk_function_setting_about);

        // Any of these extras may be absent, in which case getStringExtra yields null. A null ip
        // is what later makes the version screen use push messages instead of direct requests.
        mIp = getIntent().getStringExtra("ip");
        cookie = getIntent().getStringExtra("cookie");
        mNumber = getIntent().getStringExtra("number");
        mPassword = getIntent().getStringExtra("pawd");

        mVersion = (View) findViewById(R.id.camtalk_version);
        mVersion.setOnClickListener(this);

        mIntroduce = (View) findViewById(R.id.camtalk_introduce);
        mIntroduce.setOnClickListener(this);

        mHelp = (View) findViewById(R.id.camtalk_help);
        mHelp.setOnClickListener(this);
    }

    public void onClick(View v) {
        Intent intent= new Intent();
        switch (v.getId()) {
        case R.id.camtalk_version:
            intent.setClass(this, CamtalkFunctionSettingAboutVersionActivity.class);
            intent.putExtra("ip", mIp);
            intent.putExtra("cookie", cookie);
            intent.putExtra("number", mNumber);
            intent.putExtra("pawd", mPassword);
            break;

        case R.id.camtalk_introduce:
            intent.setClass(this, CamtalkFunctionSettingAboutIntroductionActivity.class);
            break;

        case R.id.camtalk_help:
            intent.setClass(this, CamtalkFunctionSettingAboutHelpActivity.class);
            break;

        default:
            break;
        }
        this.startActivity(intent);
    }
}
