/*
 * Declares one custom permission name as a string constant, grouped under permission.
 */
package com.elvefen.faces.android;

public final class Manifest {
    public static final class permission {
        public static final String C2D_MESSAGE = "com.quarovex.freeppmobile.android.permission.C2D_MESSAGE";
    }
}
