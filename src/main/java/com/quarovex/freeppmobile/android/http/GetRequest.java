/*
 * Performs an HTTP GET against a resolved IP address while keeping the domain in the Host header.
 * The domain is resolved by Util.getServerIPByDNSServer with a cache fallback, and the target host
 * is swapped for that IP. The response goes to HttpUtil.processHttpResponse, and cancelTask can
 * abort the in-flight HttpGet from another thread.
 */
package com.quarovex.freeppmobile.android.http;

import android.text.TextUtils;

import com.quarovex.freeppmobile.android.system.DNSConfig;
import com.quarovex.freeppmobile.android.system.Freepp;
import com.quarovex.freeppmobile.android.system.UiOtherOperator;
import com.quarovex.freeppmobile.android.utility.Print;
import com.quarovex.freeppmobile.android.utility.Util;

import org.apache.http.HttpHost;
import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;

public class GetRequest extends BaseRequest {
	private static final String TAG = GetRequest.class.getSimpleName();
	private HttpGet mGet;

	public GetRequest(int type, String requestId, HttpHost host, String url) {
		super(type, requestId, host, url);
	}

	@Override
	public void cancelTask() {
		// The flag is set even when no HttpGet exists yet, since mGet is only created in
		// doHttpRequest.
		isCancel = true;
		if (mGet != null) {
			Print.w(TAG, "HttpGet is null");
			try {
				mGet.abort();
			}
			catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	@Override
	public ReqResponse doHttpRequest() throws Exception {
	    
        mGet = new HttpGet(this.url);
	    Print.i(TAG, requestId + "_" + this.url);
        
		mGet.setParams(CommonHttpParams.getHttpParams());
		
		HttpResponse response = null;
		ReqResponse reqResponse;
		try {
		    
            String domain = host.getHostName();
            
            //先mapping
            String newIpAddress = Util.getServerIPByDNSServer(domain);
            //如果mapping失败 去缓存拿之前的地址
            if (TextUtils.isEmpty(newIpAddress)) {
                
                if(Freepp.isDaemonApplication())
                    newIpAddress= DNSConfig.getInstance().getString(domain, null);
                else{
                    newIpAddress=UiOtherOperator.getIpFromCache(domain);
                }
            }
            
            Print.d(TAG, String.format(requestId+"_"+"domain is %s, newIpAddress is %s", domain, newIpAddress));

            // Without an address the original host is used unchanged. The host field is
            // overwritten with the IP, so a second call on the same object starts from the IP, not
            // the domain.
            if (!TextUtils.isEmpty(newIpAddress)) {
                // set new host
                if (Freepp.http_kit.returnHttpsSwitch()) {
                    // With the switch on, the scheme becomes https on the configured port;
                    // otherwise the old port is kept and HttpHost's default http scheme applies.
                    host = new HttpHost(newIpAddress, Freepp.http_kit.getHttpsPort(), "https");
                }else {
                    host = new HttpHost(newIpAddress, host.getPort());
                }
            }

			// set host header
            mGet.addHeader("Host", domain);
            // The Host header carries the original domain because the connection targets the IP.
            response = HttpUtil.getHttpClient().execute(host, mGet);


            reqResponse = HttpUtil.processHttpResponse(this, response);
            
            // The address is cached only after processing returned without throwing.
            if (!TextUtils.isEmpty(newIpAddress)) {
                if(Freepp.isDaemonApplication())
                    DNSConfig.getInstance().put(domain, newIpAddress);
                else{
                    UiOtherOperator.save(domain, newIpAddress);
                }
            }
		}
		finally {
			if (response != null) {
				HttpUtil.closeHttpEntity(response.getEntity());
			}
		}
		return reqResponse;
	}
}
