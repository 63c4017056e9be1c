/*
 * An Apache HttpClient request that sends the GET method yet, unlike HttpGet, can carry an entity
 * body.
 */
package com.elvefen.faces.android.utility;

import java.net.URI;

import org.apache.http.client.methods.HttpEntityEnclosingRequestBase;

/*
 * HTTP GET Method with BODY
 */

public class HttpGetWithBody extends HttpEntityEnclosingRequestBase
{

	public final static String METHOD_NAME = "GET";

	public HttpGetWithBody(String url)
	{
		super();
		setURI(URI.create(url));
	}

	public HttpGetWithBody(final URI url)
	{
		super();
		setURI(url);
	}

	public HttpGetWithBody()
	{
		super();
	}

	public String getMethod()
	{
		// This constant, not a superclass value, sets the request line's method.
		return HttpGetWithBody.METHOD_NAME;
	}
}
