// Stand-in for Google Play services' GoogleSignInAccount (not served): the stand-in Auth never makes one.
package com.google.android.gms.auth.api.signin;

import android.accounts.Account;

public class GoogleSignInAccount {

    private final String id;
    private final String idToken;
    private final Account account;

    GoogleSignInAccount(String id, String idToken, Account account) {
        this.id = id;
        this.idToken = idToken;
        this.account = account;
    }

    public String getId() {
        return id;
    }

    public String getIdToken() {
        return idToken;
    }

    public Account getAccount() {
        return account;
    }
}
