package com.elvefen.faces.android;

public final class BuildConfig {
    public static final boolean DEBUG = false;
    public static final String APPLICATION_ID = "com.quarovex.freeppmobile.android";
    public static final String BUILD_TYPE = "release";
    public static final String FLAVOR = "allinoneWw";
    public static final int VERSION_CODE = 703;
    public static final String VERSION_NAME = "4.7.14.703";

    public static final int SECURITY_LEVEL = 10;
    public static final String CLIENT_ID = "YOUR_CLIENT_ID.apps.googleusercontent.com";
    public static final String SERVER_URL = "app-server.example";
    public static final String JSC_SERVER_URL = "jsc-server.example";
    public static final int SERVER_PORT = 443;
    public static final int JSC_SERVER_PORT = 443;
    public static final boolean IS_USE_SSL = true;
    public static final boolean IS_DEV_VERSION = true;

    public static final String FLAVOR_server = "allinone";

    public static final String FLAVOR_version = "ww";
}
