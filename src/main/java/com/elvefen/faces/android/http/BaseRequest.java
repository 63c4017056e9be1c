/*
 * Holds the data one HTTP request carries: query params, headers, files, target host and URL, a
 * type and id, and free extra data. Sending it, its NIM variant and cancelling are left to
 * subclasses.
 */
package com.elvefen.faces.android.http;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

import org.apache.http.HttpHost;

public abstract class BaseRequest {
	// request params  
    public Map<String, String> params = new HashMap<String, String>();
    public Map<String, String> mHeaders = new HashMap<String, String>();
    public Map<String, File> files = new HashMap<String, File>();
    public String filePath;
    public int type;
    public int requestId;
    public HttpHost host;
    public String url;
    public Map<String, Object> extraData = new HashMap<String, Object>(); 
    /**
     * Volatile, so a cancel set on one thread is seen by the thread running the request.
     */
    public volatile boolean isCancel = false;

    public BaseRequest(int reqType, int reqId, HttpHost host, String reqURL) {
    	this.type = reqType;
    	this.host = host;
        this.requestId = reqId;
    	this.url = reqURL;
    }

    public abstract ReqResponse doHttpRequest() throws Exception;
    public abstract NIMReqResponse doHttpNIMRequest() throws Exception;
    public abstract void cancelTask();
}
