/*
 * Static holder that hands out the Apache client library's default SSLSocketFactory, adding no
 * settings of its own.
 */
package com.elvefen.faces.android.http;

import org.apache.http.conn.ssl.SSLSocketFactory;

/**
 * The socket factory of the "https" scheme of the shared client: TLS with the platform's trusted
 * certificates, and the host name checked against the server's certificate.
 */
final class FreeppSocketFactory {

    /**
     * Private, so no instances are made.
     */
    private FreeppSocketFactory() {
    }

    static SSLSocketFactory getSocketFactory() {
        return SSLSocketFactory.getSocketFactory();
    }
}
