// Stand-in for Firebase Auth's PhoneAuthProvider (not served). No SMS is ever sent: a verification
// request answers onVerificationFailed with a network error.
package com.google.firebase.auth;

import android.app.Activity;

import com.google.firebase.FirebaseException;
import com.google.firebase.FirebaseNetworkException;

import java.util.concurrent.TimeUnit;

public class PhoneAuthProvider {

    private static final PhoneAuthProvider INSTANCE = new PhoneAuthProvider();

    public static PhoneAuthProvider getInstance() {
        return INSTANCE;
    }

    public static PhoneAuthCredential getCredential(String verificationId, String smsCode) {
        return new PhoneAuthCredential(verificationId, smsCode);
    }

    public void verifyPhoneNumber(String phoneNumber, long timeout, TimeUnit unit, Activity activity,
                                  OnVerificationStateChangedCallbacks callbacks) {
        // Runs before verifyPhoneNumber returns, whatever the number or timeout; the SDK reports
        // later on the main thread.
        callbacks.onVerificationFailed(new FirebaseNetworkException("Firebase phone verification is not available"));
    }

    public static class ForceResendingToken {
    }

    public abstract static class OnVerificationStateChangedCallbacks {
        public abstract void onVerificationCompleted(PhoneAuthCredential credential);

        public abstract void onVerificationFailed(FirebaseException e);

        public void onCodeSent(String verificationId, ForceResendingToken token) {
        }
    }
}
