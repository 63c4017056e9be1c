package com.quarovex.freeppmobile.android.http;

/**
 * Callback that receives each file download progress report as it arrives.
 */
public interface HttpDownloadCallbackListener {
	public void downloadCallBackListener(FileDownloadProgress fileDownloadProgress);
}
