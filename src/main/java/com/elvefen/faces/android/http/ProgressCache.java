/*
 * Keeps the latest percentage per request id for file downloads and uploads. Progress callbacks
 * feed it, polling getters read it, and a response callback drops the entry once the request ends.
 */
package com.elvefen.faces.android.http;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class ProgressCache implements HttpDownloadCallbackListener, HttpUploadCallbackListener, NIMHttpCallbackListener {
    
    /**
     * Latest percentage per download request id; ConcurrentHashMap lets callbacks and getters use
     * it without locking this object.
     */
    private static Map<Integer, Integer> mfileDownloadBuf = new ConcurrentHashMap<Integer, Integer>();
    /**
     * Upload counterpart, keyed by the same Integer request ids.
     */
    private static Map<Integer, Integer> mfileUploadBuf   = new ConcurrentHashMap<Integer, Integer>();
    private static ProgressCache         mProgressCache = new ProgressCache();
    
    private ProgressCache() {
        // SingleTon Pattern
    }
    
    public static ProgressCache getInstances() {
        return mProgressCache;
    }
    
    @Override
    public void downloadCallBackListener(FileDownloadProgress progress) {
        // Each callback overwrites the previous value, so only the latest percentage is kept.
        mfileDownloadBuf.put(progress.getRequestId(), progress.getPercentage());
    }
    
    @Override
    public void uploadCallBackListener(FileUploadProgress progress) {
        mfileUploadBuf.put(progress.getRequestId(), progress.getPercentage());
    }
    
    /**
     * Unknown ids, and ids already removed by callBackListener, read as 0.
     */
    public int getDownloadProgress(int reqId) {
        Integer size = mfileDownloadBuf.get(reqId);
        return size == null ? 0 : size;
    }
    
    /**
     * The id is parsed to match the Integer map keys; unknown or non-numeric ids report 0.
     */
    public int getUploadProgress(String reqId) {
        Integer size;
        try {
            size = mfileUploadBuf.get(Integer.valueOf(reqId));
        } catch (NumberFormatException e) {
            return 0;
        }
        return size == null ? 0 : size;
    }
    
    @Override
    public void callBackListener(NIMReqResponse response) {
        int requestId = response.getRequestId();
        // Download entries are checked first; the upload entry is removed only when no download
        // entry had that id, so an id present in both loses just its download entry.
        if (mfileDownloadBuf.remove(requestId) == null) {
            mfileUploadBuf.remove(requestId);
        }
    }
    
}
