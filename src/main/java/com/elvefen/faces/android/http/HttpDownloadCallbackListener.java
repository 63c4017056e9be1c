/*
 * Callback with one method that is handed a FileDownloadProgress value.
 */
package com.elvefen.faces.android.http;

public interface HttpDownloadCallbackListener
{
    void downloadCallBackListener(FileDownloadProgress downLoadProgress);
}
