// Stand-in for Firebase's FirebaseNetworkException (not served).
package com.google.firebase;

public class FirebaseNetworkException extends FirebaseException {
    public FirebaseNetworkException(String message) {
        super(message);
    }
}
