/*
 * Callback with one method that is handed a ReqResponse value.
 */
package com.elvefen.faces.android.http;

public interface HttpUICallbackListener
{
    public void callBackUIListener(ReqResponse resp);
}
