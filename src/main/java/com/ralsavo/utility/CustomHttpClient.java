/*
 * Extends DefaultHttpClient without changing anything. It behaves exactly like a
 * default-constructed DefaultHttpClient and differs from it only in type.
 */
package com.ralsavo.utility;

import org.apache.http.impl.client.DefaultHttpClient;

/**
 * The HTTP client of the cloud API (SCS).<br>
 * HTTP and HTTPS go through the client's default schemes (HTTPS trusts the system's certificates),
 * and the time outs that SCS sets on each request apply.<br>
 *
 */
@SuppressWarnings("deprecation")
public class CustomHttpClient extends DefaultHttpClient {

    public CustomHttpClient() {
        super();
    }

}
