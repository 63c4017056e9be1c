/*
 * Receives the ReqResponse of a finished request through its one callback.
 */
package com.elvefen.faces.android.http;

public interface HttpCallbackListener {

    void callBackListener(ReqResponse response);

}
