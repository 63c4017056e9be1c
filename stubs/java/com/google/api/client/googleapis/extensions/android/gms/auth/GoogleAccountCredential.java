/*
 * Stand-in for google-api-client-android's GoogleAccountCredential (it needs Google Play
 * services, which are not served here). The credential names the Google account and the OAuth2
 * scopes a Google API client acts for; its tokens come from Play services. This stand-in signs
 * nobody in: every request it is asked to authorize fails with an IOException, which the app's
 * callers take as a failed API call.
 */
package com.google.api.client.googleapis.extensions.android.gms.auth;

import android.accounts.Account;
import android.content.Context;

import com.google.api.client.http.HttpRequest;
import com.google.api.client.http.HttpRequestInitializer;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

public class GoogleAccountCredential implements HttpRequestInitializer {
    private final Context mContext;
    private final List<String> mScopes;
    private Account mSelectedAccount;

    private GoogleAccountCredential(Context context, Collection<String> scopes) {
        this.mContext = context;
        this.mScopes = Collections.unmodifiableList(new ArrayList<String>(scopes));
    }

    public static GoogleAccountCredential usingOAuth2(Context context, Collection<String> scopes) {
        // Accepts an empty scope list, which the library rejects.
        return new GoogleAccountCredential(context, scopes);
    }

    public GoogleAccountCredential setSelectedAccount(Account account) {
        this.mSelectedAccount = account;
        return this;
    }

    public Account getSelectedAccount() {
        return mSelectedAccount;
    }

    public String getSelectedAccountName() {
        return mSelectedAccount == null ? null : mSelectedAccount.name;
    }

    public String getScope() {
        // Puts a space after "oauth2:", which the library's scope string does not have.
        return "oauth2: " + String.join(" ", mScopes);
    }

    public Context getContext() {
        return mContext;
    }

    /** No Google sign-in here, so no token: the request cannot be authorized. */
    public String getToken() throws IOException {
        throw new IOException("Google sign-in is not available: no token for " + getSelectedAccountName());
    }

    @Override
    public void initialize(HttpRequest request) throws IOException {
        getToken();
    }
}
