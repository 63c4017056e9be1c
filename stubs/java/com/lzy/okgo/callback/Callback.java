/* Stand-in for com.lzy.okgo.callback.Callback: what a request reports to its caller. */
package com.lzy.okgo.callback;

import com.lzy.okgo.model.Progress;
import com.lzy.okgo.model.Response;
import com.lzy.okgo.request.base.Request;

public interface Callback<T> {
    void onStart(Request<T, ? extends Request> request);

    void onSuccess(Response<T> response);

    void onError(Response<T> response);

    void onFinish();

    void uploadProgress(Progress progress);

    void downloadProgress(Progress progress);

    /** Runs on the network thread: turns the raw answer into the body handed to onSuccess. */
    T convertResponse(okhttp3.Response response) throws Throwable;
}
