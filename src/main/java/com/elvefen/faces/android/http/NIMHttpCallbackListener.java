/*
 * Receives each NIMReqResponse on a worker thread started by NIMHttpCallbackManager.
 */
package com.elvefen.faces.android.http;

public interface NIMHttpCallbackListener {
    void callBackListener(final NIMReqResponse response);
}
