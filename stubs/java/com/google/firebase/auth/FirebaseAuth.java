// Stand-in for Firebase Auth (not served). Firebase is not reachable here: signing in with a credential
// gives a failed task, so nobody is ever signed in.
package com.google.firebase.auth;

import com.google.android.gms.tasks.Task;
import com.google.firebase.FirebaseNetworkException;

public class FirebaseAuth {

    private static final FirebaseAuth INSTANCE = new FirebaseAuth();

    public static FirebaseAuth getInstance() {
        return INSTANCE;
    }

    /**
     * Takes only a PhoneAuthCredential; the real method takes any AuthCredential.
     */
    public Task<AuthResult> signInWithCredential(PhoneAuthCredential credential) {
        return Task.forException(new FirebaseNetworkException("Firebase sign-in is not available"));
    }
}
