/*
 * Switches the inherited LoginActivity flow into e-mail mode by overriding its one hook,
 * isEmailLogin, so that it returns true.
 */
package com.elvefen.faces.android.ui;

/**
 * The sign-in screen for an e-mail account: the same flow as {@link LoginActivity}, with the
 * e-mail address as the account and no country code.
 */
public class LoginByEmailActivity extends LoginActivity {

    @Override
    protected boolean isEmailLogin() {
        return true;
    }
}
