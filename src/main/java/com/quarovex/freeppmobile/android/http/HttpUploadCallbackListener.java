package com.quarovex.freeppmobile.android.http;

/**
 * Callback that receives each file upload progress report as it arrives.
 */
public interface HttpUploadCallbackListener {
	public void uploadCallBackListener(FileUploadProgress fileUploadProgress);
}
