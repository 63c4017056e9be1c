package com.quarovex.freeppmobile.android;

public final class Manifest {
    /**
     * Holds permission name strings that are referenced from code.
     */
    public static final class permission {
        /**
         * Allows an application to receive push notifications from
         * cloud.
         */
        public static final String C2D_MESSAGE="com.quarovex.freeppmobile.android.permission.C2D_MESSAGE";
    }
}
