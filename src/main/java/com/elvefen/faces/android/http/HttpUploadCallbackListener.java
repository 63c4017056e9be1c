/*
 * Declares a single callback that receives a FileUploadProgress object.
 */
package com.elvefen.faces.android.http;

public interface HttpUploadCallbackListener {
    void uploadCallBackListener (FileUploadProgress _fileUploadProgress);
}
