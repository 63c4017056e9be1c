// Stand-in for Google Play services' Auth (not served). Google sign-in is not available here: every
// sign-in answers a result that is not successful and carries no account; nobody is ever signed in.
package com.google.android.gms.auth.api;

import android.content.Intent;

import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.auth.api.signin.GoogleSignInResult;
import com.google.android.gms.common.api.Api;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.OptionalPendingResult;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Status;

public final class Auth {

    /** Status code of a sign-in that could not happen (Google's SIGN_IN_REQUIRED). */
    static final int SIGN_IN_REQUIRED = 4;

    public static final Api<GoogleSignInOptions> GOOGLE_SIGN_IN_API = new Api<>("Auth.GOOGLE_SIGN_IN_API");

    public static final GoogleSignInApi GoogleSignInApi = new GoogleSignInApi();

    private Auth() {
    }

    public static final class GoogleSignInApi {

        public Intent getSignInIntent(GoogleApiClient client) {
            return new Intent("com.google.android.gms.auth.GOOGLE_SIGN_IN");
        }

        public GoogleSignInResult getSignInResultFromIntent(Intent data) {
            return new GoogleSignInResult(null, new Status(SIGN_IN_REQUIRED));
        }

        public OptionalPendingResult<GoogleSignInResult> silentSignIn(GoogleApiClient client) {
            return PendingResult.immediate(new GoogleSignInResult(null, new Status(SIGN_IN_REQUIRED)));
        }

        public PendingResult<Status> signOut(GoogleApiClient client) {
            // Signing out gives a status that is not success here, while Play services answers
            // success.
            return PendingResult.immediate(new Status(SIGN_IN_REQUIRED));
        }

        public PendingResult<Status> revokeAccess(GoogleApiClient client) {
            // Likewise not success, unlike a real revoke.
            return PendingResult.immediate(new Status(SIGN_IN_REQUIRED));
        }
    }
}
