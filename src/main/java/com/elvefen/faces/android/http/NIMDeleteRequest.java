/*
 * Sends an HTTP DELETE through the client from HttpUtil, with an optional JSON body and optional
 * headers, and hands the raw response to HttpUtil.processNIMHttpResponse to build an
 * NIMReqResponse. The request object is created inside doHttpNIMRequest and kept in a field so
 * that cancelTask can abort it from another thread.
 */
package com.elvefen.faces.android.http;

import com.elvefen.faces.android.utility.FileLog;
import com.elvefen.faces.android.utility.HttpDeleteWithBody;
import com.elvefen.faces.android.utility.Print;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.http.HttpHost;
import org.apache.http.HttpResponse;
import org.apache.http.entity.StringEntity;
import org.json.JSONObject;

/**
 * A wrapper class of HTTP delete request.
 */
public class NIMDeleteRequest extends BaseRequest implements CustomMultipartEntity.ProgressListener {

    private static final String TAG = NIMDeleteRequest.class.getSimpleName();

    /**
     * Null until doHttpNIMRequest runs; a cancel before then only sets isCancel.
     */
    private HttpDeleteWithBody mDelete;
    private JSONObject mMainJson;


    /**
     * The JSON body is optional in doHttpNIMRequest; the constructor without mainJson leaves it
     * null and the delete is sent without a body.
     */
    public NIMDeleteRequest(final int type, final int requestCode,
                            final HttpHost host, final String url, JSONObject mainJson, final Map<String, String> headers) {
        super(type, requestCode, host, url);
        mMainJson = mainJson;
        mHeaders = headers;
    }

    public NIMDeleteRequest(final int type, final int requestCode,
                            final HttpHost host, final String url, JSONObject mainJson) {
        super(type, requestCode, host, url);
        mMainJson = mainJson;
    }

    public NIMDeleteRequest(final int type, final int requestCode,
                            final HttpHost host, final String url) {
        super(type, requestCode, host, url);
    }


    @Override
    public void cancelTask() {
        this.isCancel = true;

        if (mDelete != null) {
            mDelete.abort();
        }
    }


    /**
     * Returns null; this class does its work only through doHttpNIMRequest.
     */
    @Override
    public ReqResponse doHttpRequest() throws Exception {
        return null;
    }

    @Override
    public NIMReqResponse doHttpNIMRequest() throws Exception {
        mDelete = new HttpDeleteWithBody(url);
        FileLog.log(TAG, requestId + "_" + url);
        Print.d(TAG, "mMainJson: " + mMainJson);

        // A null mMainJson leaves the request with no entity and no JSON content type.
        if (mMainJson != null) {
            StringEntity se = new StringEntity(mMainJson.toString(), "UTF-8");
            se.setContentType("application/json");
            mDelete.setEntity(se);
        }

        Print.d(TAG, "host name : " + host.getHostName() + " scheme name : " + host.getSchemeName() + " host string : " + host.toHostString() + " port : " + host.getPort());
        if (mHeaders != null) {
            // Keys are copied to a list before iterating; addHeader appends, so an entry adds to
            // any header of the same name rather than replacing it.
            final List<String> keys = new ArrayList<String>(mHeaders.keySet());
            for (final String key : keys) {
                final String value = mHeaders.get(key);
                mDelete.addHeader(key, value);
            }
        }

        HttpResponse httpres = null;

        // The entity is closed in finally after processNIMHttpResponse has read it, and also when
        // processing throws; if execute itself throws, httpres is still null and nothing is
        // closed.
        try {
            httpres = HttpUtil.getHttpClient().execute(host, mDelete);
            NIMReqResponse res = HttpUtil.processNIMHttpResponse(this, httpres);
            return res;
        } finally {
            if (httpres != null) {
                HttpUtil.closeHttpEntity(httpres.getEntity());
            }
        }
    }

    /**
     * Wraps the byte counts in a FileUploadProgress tagged with type and requestId and posts it to
     * NIMHttpCallbackManager, which delivers it to upload listeners on the main looper.
     */
    @Override
    public void transferred(long num, long total) {
        Print.v(TAG, "num = " + num + ", total = " + total);
        FileUploadProgress progress = new FileUploadProgress(type, requestId, num, total);
        NIMHttpCallbackManager.getInstance().upLoadResponses(progress);
    }

    @Override
    public void infor(String message, long total, long totalLenth) {
        Print.d(TAG, message + " (num = " + total + ", total = " + totalLenth + ")");
    }
}
