/*
 * Builds an Apache HttpClient that opens plain sockets on port 80 for http and uses the library's
 * default SSLSocketFactory on port 443 for https. The class can't be instantiated; callers take
 * their client from the one static method.
 */
package com.elvefen.faces.android.utility;

import org.apache.http.client.HttpClient;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.params.BasicHttpParams;

/**
 * Makes the HTTP client NetworkManager uses for https: TLS with the platform's trusted certificates
 * and the server's host name checked against its certificate (plain http stays possible).
 */
public class CustomSSLSocketFactory {

	private CustomSSLSocketFactory() {
	}

	public static HttpClient createSSLHttpClient() {
		SchemeRegistry registry = new SchemeRegistry();
		registry.register(new Scheme("http", PlainSocketFactory.getSocketFactory(), 80));
		registry.register(new Scheme("https", SSLSocketFactory.getSocketFactory(), 443));
		BasicHttpParams params = new BasicHttpParams();
		// ThreadSafeClientConnManager pools connections, so one returned client can serve requests
		// from several threads at once. Each call builds a new client with its own pool and empty
		// default params.
		return new DefaultHttpClient(new ThreadSafeClientConnManager(params, registry), params);
	}
}
