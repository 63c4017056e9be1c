/*
 * Records the latest upload and download percentage per request id as transfer callbacks arrive,
 * and answers progress queries from that record. It drops a request's entry when its completion
 * callback fires. One eagerly created instance fills class-wide concurrent maps.
 */
package com.quarovex.freeppmobile.android.http;

import android.text.TextUtils;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class ProgressCache implements HttpDownloadCallbackListener, HttpUploadCallbackListener, HttpCallbackListener {

    private static Map<String, Integer> mfileDownloadBuf;

    private static Map<String, Integer> mfileUploadBuf;

    private static ProgressCache mProgressCache = new ProgressCache();

    private ProgressCache() {
        // ConcurrentHashMap rejects null keys, so progress callbacks and queries need a non-null
        // request id.
        mfileDownloadBuf = new ConcurrentHashMap<String, Integer>();
        mfileUploadBuf = new ConcurrentHashMap<String, Integer>();
    }

    public static ProgressCache getInstances() {
        return mProgressCache;
    }

    @Override
    public void downloadCallBackListener(FileDownloadProgress fileDownloadProgress) {
        mfileDownloadBuf.put(fileDownloadProgress.getRequestId(), fileDownloadProgress.getPercentage());
    }

    @Override
    public void uploadCallBackListener(FileUploadProgress fileUploadProgress) {
        mfileUploadBuf.put(fileUploadProgress.getRequestId(), fileUploadProgress.getPercentage());
    }

    public int getDownloadProgress(String requestId) {
        Integer value = mfileDownloadBuf.get(requestId);
        // Unknown or already completed requests report 0.
        return value == null ? 0 : value;
    }

    public int getUploadProgress(String requestId) {
        Integer value = mfileUploadBuf.get(requestId);
        return value == null ? 0 : value;
    }

    @Override
    public void callBackListener(ReqResponse reqResponse) {
        String requestId = reqResponse.getRequestId();
        if (!TextUtils.isEmpty(requestId)) {
            // An id is assumed to be in only one map, so the upload map is tried only when the
            // download map had no entry.
            if (mfileDownloadBuf.remove(requestId) == null) {
                mfileUploadBuf.remove(requestId);
            }
        }
    }
}
