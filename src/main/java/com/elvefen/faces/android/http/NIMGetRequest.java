/*
 * Sends an HTTP GET with the parameters from CommonHttpParams, any caller headers and a Host
 * header taken from the HttpHost, then turns the response into an NIMReqResponse through HttpUtil.
 */
package com.elvefen.faces.android.http;

import com.elvefen.faces.android.utility.FileLog;
import com.elvefen.faces.android.utility.Print;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.http.HttpHost;
import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;

/**
 * A wrapper class of HTTP get request.
 */
public class NIMGetRequest extends BaseRequest {

    private static final String TAG = NIMGetRequest.class.getSimpleName();

    /**
     * Created in doHttpNIMRequest; cancelTask aborts it only once it exists, and before that it
     * only sets isCancel.
     */
    private HttpGet mGet;

    public NIMGetRequest(final int type, final int requestCode,
                         final HttpHost host, final String url) {
        super(type, requestCode, host, url);
    }

    public NIMGetRequest(final int type, final int requestCode,
                         final HttpHost host, final String url, final Map<String, String> headers) {
        super(type, requestCode, host, url);
        mHeaders = headers;
    }

    @Override
    public void cancelTask() {
        this.isCancel = true;

        if (mGet != null) {
            Print.w(TAG, "HttpGet is null");
            mGet.abort();
        }
    }

    /**
     * Returns null; GET requests run only through doHttpNIMRequest.
     */
    @Override
    public ReqResponse doHttpRequest() throws Exception {
        return null;
    }

    @Override
    public NIMReqResponse doHttpNIMRequest() throws Exception {
        mGet = new HttpGet(this.url);
        FileLog.log(TAG, "[#Request]tag:" + type + ",apiType:" + requestId
                + " " + url);

        mGet.setParams(CommonHttpParams.getHttpParams());

        if (mHeaders != null) {
            final List<String> keys = new ArrayList<String>(mHeaders.keySet());

            for (final String key : keys) {
                final String value = mHeaders.get(key);
                mGet.addHeader(key, value);
            }
        }

        HttpResponse httpres = null;

        try {
            // The Host header is added after the caller's headers, so a caller-supplied Host
            // header stays and this one is appended beside it.
            String domain = host.getHostName();
            mGet.addHeader("Host", domain);
            httpres = HttpUtil.getHttpClient().execute(host, mGet);
            final NIMReqResponse res = HttpUtil.processNIMHttpResponse(
                    this, httpres);
            return res;
        } finally {
            if (httpres != null) {
                HttpUtil.closeHttpEntity(httpres.getEntity());
            }
        }
    }
}
