/*
 * Rewrites an HTTP redirect target so that its host name is replaced by a resolved IP address. The
 * Location URI comes from the default handler, and its host is resolved through
 * Util.getServerIPByDNSServer. A fresh result is written to the host cache, while a failed lookup
 * falls back to that cache, which is DNSConfig in the daemon process and UiOtherOperator
 * otherwise.
 */
package com.elvefen.faces.android.http;

import android.text.TextUtils;

import com.elvefen.faces.android.system.DNSConfig;
import com.elvefen.faces.android.system.Freepp;
import com.elvefen.faces.android.system.UiOtherOperator;
import com.elvefen.faces.android.utility.Print;
import com.elvefen.faces.android.utility.Util;

import java.net.URI;

import org.apache.http.HttpResponse;
import org.apache.http.ProtocolException;
import org.apache.http.impl.client.DefaultRedirectHandler;
import org.apache.http.protocol.HttpContext;

public class CustDefaultRedirectHandler extends DefaultRedirectHandler {

	private String TAG = getClass().getSimpleName();

	private static final String REDIRECT_LOCATIONS = "http.protocol.redirect-locations";

	@Override
	public URI getLocationURI(HttpResponse response, HttpContext context)
			throws ProtocolException {
		
		URI uri = super.getLocationURI(response, context);
		String hostStr = uri.getHost();
		
		String hostIp = Util.getServerIPByDNSServer(hostStr);
		if (TextUtils.isEmpty(hostIp)) {
			if(Freepp.isDaemonApplication())
				hostIp = DNSConfig.getInstance().getString(hostStr, null);
			else
				hostIp = UiOtherOperator.getIpFromCache(hostStr);
		}
		else{
			 if(Freepp.isDaemonApplication())
				 DNSConfig.getInstance().put(hostStr, hostIp);
			 else
				 UiOtherOperator.save(hostStr, hostIp);
		}
		
		// With neither a lookup result nor a cached address, the redirect fails here instead of
		// going on with the name.
		if (TextUtils.isEmpty(hostIp)) {
			throw new IllegalStateException("Host parse error : " + hostStr);
		}
		
		String uriStr = uri.toString();
		Print.i(TAG, uriStr);
		uriStr = uriStr.replaceFirst(hostStr, hostIp);
		Print.i(TAG, uriStr);
		
		return URI.create(uriStr);
	}

}
