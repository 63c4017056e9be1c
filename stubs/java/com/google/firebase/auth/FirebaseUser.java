// Stand-in for Firebase Auth's FirebaseUser (not served): the stand-in never signs anybody in.
package com.google.firebase.auth;

public abstract class FirebaseUser {
    public abstract String getUid();
}
