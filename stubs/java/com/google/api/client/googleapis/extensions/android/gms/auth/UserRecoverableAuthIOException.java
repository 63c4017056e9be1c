/*
 * Stand-in for google-api-client-android's UserRecoverableAuthIOException (Google Play services
 * are not served here): an authorization failure the user can fix on the consent screen that
 * getIntent() opens. The GoogleAccountCredential stand-in never raises it, as there is no sign-in
 * to recover.
 */
package com.google.api.client.googleapis.extensions.android.gms.auth;

import android.content.Intent;

import java.io.IOException;

public class UserRecoverableAuthIOException extends IOException {
    private final Intent mIntent;

    /**
     * The library builds this from a wrapped auth exception, not a message.
     */
    public UserRecoverableAuthIOException(String message, Intent intent) {
        super(message);
        this.mIntent = intent;
    }

    public final Intent getIntent() {
        return mIntent == null ? null : new Intent(mIntent);
    }
}
