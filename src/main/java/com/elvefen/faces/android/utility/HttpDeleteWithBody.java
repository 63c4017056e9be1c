/*
 * An Apache HttpClient request that sends the DELETE method yet can carry an entity body, because
 * it extends HttpEntityEnclosingRequestBase.
 */
package com.elvefen.faces.android.utility;

import java.net.URI;

import org.apache.http.client.methods.HttpEntityEnclosingRequestBase;

/*
 * HTTP DELETE Method with BODY
 */

public class HttpDeleteWithBody extends HttpEntityEnclosingRequestBase
{
	public final static String METHOD_NAME = "DELETE";

	/**
	 * URI.create throws IllegalArgumentException for a malformed string.
	 */
	public HttpDeleteWithBody(String url)
	{
		super();
		setURI(URI.create(url));
	}

	public HttpDeleteWithBody(final URI url)
	{
		super();
		setURI(url);
	}

	public HttpDeleteWithBody()
	{
		super();
	}

	public String getMethod()
	{
		return HttpDeleteWithBody.METHOD_NAME;
	}
}
