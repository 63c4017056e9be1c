/*
 * Receives each NIMReqResponse on the main looper through NIMHttpCallbackManager's handler.
 */
package com.elvefen.faces.android.http;

public interface NIMHttpUICallbackListener {
    void callBackUIListener(NIMReqResponse response);
}
