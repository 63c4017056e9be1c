package com.elvefen.faces.android.http;

import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.conn.ssl.SSLContexts;

/**
 * The socket factory of the "https" scheme of the shared client: TLS with the platform's trusted
 * certificates, and the host name checked against the server's certificate.
 */
final class FreeppSocketFactory {
    private static SSLSocketFactory sFactory;

    private FreeppSocketFactory() {
    }

    static synchronized SSLSocketFactory getSocketFactory() {
        if (sFactory == null) {
            sFactory = new SSLSocketFactory(SSLContexts.createSystemDefault(),
                    SSLSocketFactory.BROWSER_COMPATIBLE_HOSTNAME_VERIFIER);
        }
        return sFactory;
    }
}
