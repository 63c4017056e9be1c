/*
 * Extends HostApplication so that, on every attach, the process has one BackendServer running and
 * Freepp's config holds that server's host and HTTPS port under the app's own server keys.
 */
package com.elvefen.faces.android.start;

import android.content.Context;

import com.elvefen.faces.android.config.ConfigKey;
import com.elvefen.faces.android.system.Freepp;
import com.elvefen.faces.standin.backend.BackendServer;

/**
 * The application of the start: the stand-in backend (stubs/) is started on localhost, its
 * certificate trusted, and the app pointed at it through its own server setting (the host and port
 * that WelcomeSettingServiceActivity writes) as soon as the application is attached, before any
 * class that reads the setting when it loads (HttpApi.ROOT_REQUEST*, HttpUtil.WEBSOCKET_URL).
 * The settings are written straight into Freepp's config: HttpUtil's setters would load HttpUtil first.
 */
public class StartApplication extends HostApplication {
    /** One server for the process, as a device has one. */
    static BackendServer server;

    @Override
    protected void attachBaseContext(Context base) {
        // HostApplication runs first, so Freepp has this application as its context before its
        // config is written below.
        super.attachBaseContext(base);
        try {
            // The field is static, so only the first application the JVM attaches starts the
            // server, and every later test's application reuses it.
            if (server == null) {
                server = new BackendServer().start();
                // The trust is set up once, together with the start, because it applies to the
                // whole JVM.
                server.trustItInThisJvm();
            }
        } catch (Exception e) {
            // attachBaseContext cannot throw checked exceptions, so a failed start is rethrown
            // unchecked and the application never finishes attaching.
            throw new IllegalStateException("the stand-in backend did not start", e);
        }
        // These keys are written on every attach, even when the server was already running, so
        // each new application points at the same server.
        Freepp.getConfig().put(ConfigKey.KEY_HTTP_HOST, server.host());
        Freepp.getConfig().put(ConfigKey.KEY_HTTP_PORT, server.httpsPort());
    }
}
