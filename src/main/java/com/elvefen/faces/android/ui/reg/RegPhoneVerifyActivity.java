package com.elvefen.faces.android.ui.reg;

import android.os.Bundle;

/**
 * Code entry screen CreateIdentityActivity opens when the server asks to verify the identity
 * ("type" is the phone number or e-mail, "ttl" the seconds before a new code may be sent). It is
 * the verification code screen; the e-mail path sends no "ttl", which then counts as 0.
 */
public class RegPhoneVerifyActivity extends RegPhoneVerifyTwoActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        if (getIntent().getStringExtra("ttl") == null) {
            getIntent().putExtra("ttl", "0");
        }
        super.onCreate(savedInstanceState);
    }
}
