/*
 * An Apache HttpClient request that sends the PUT method with an optional entity body, built on
 * HttpEntityEnclosingRequestBase.
 */
package com.elvefen.faces.android.utility;

import java.net.URI;

import org.apache.http.client.methods.HttpEntityEnclosingRequestBase;

/*
 * HTTP PUT Method with BODY
 */

public class HttpPutWithBody extends HttpEntityEnclosingRequestBase
{

	public final static String METHOD_NAME = "PUT";

	/**
	 * URI.create throws IllegalArgumentException for a malformed string.
	 */
	public HttpPutWithBody(String url)
	{
		super();
		setURI(URI.create(url));
	}

	public HttpPutWithBody(final URI url)
	{
		super();
		setURI(url);
	}

	public HttpPutWithBody()
	{
		super();
	}

	public String getMethod()
	{
		return HttpPutWithBody.METHOD_NAME;
	}

}
