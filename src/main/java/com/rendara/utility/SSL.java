/*
 * Builds an Apache HttpClient whose connect, pool-wait and socket-read timeouts all equal the
 * given milliseconds. The client takes proxy and TLS settings from the Java system properties.
 */
package com.rendara.utility;

import org.apache.http.client.HttpClient;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.impl.client.HttpClients;

/**
 * HTTPS client for Util.httpsPost: the platform's trusted certificates, with the caller's timeout
 * (milliseconds) for connecting and for reading.
 */
public class SSL {

	private SSL() {
	}

	public static HttpClient getHttpClient(int timeout) {
		RequestConfig config = RequestConfig.custom()
				.setConnectTimeout(timeout)
				.setConnectionRequestTimeout(timeout)
				.setSocketTimeout(timeout)
				.build();
		return HttpClients.custom().useSystemProperties().setDefaultRequestConfig(config).build();
	}
}
