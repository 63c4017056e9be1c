package com.quarovex.freeppmobile.android.http;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

import org.apache.http.HttpHost;

/**
 * One HTTP request run on AsyncThreadPool, keyed by requestId for queueing, cancelling and status
 * checks.
 */
public abstract class BaseRequest {
    public int type;
    public HttpHost host;
    public String requestId;
    public String filePath;// for file request
    public String url;
    public Map<String, String> params = new HashMap<String, String>();// for http params
    public Map<String, File> files = new HashMap<String, File>();// files for http params
    public Map<String, Object> extraData = new HashMap<String, Object>();// used for store some extra data
    /**
     * Volatile because cancelTask may set it from another thread while the request runs on a pool
     * thread.
     */
    public volatile boolean isCancel = false;// true if task is cancelled
    
    public BaseRequest(int type, String requestId, HttpHost host, String url) {
        this.type = type;
        this.host = host;
        this.requestId = requestId;
        this.url = url;

    }

    public abstract void cancelTask();

    /**
     * Runs the request on the calling thread and may throw; the caller handles the failure.
     */
    public abstract ReqResponse doHttpRequest() throws Exception;
}
