/* Stand-in for com.lzy.okgo.request.GetRequest: an HTTP GET through OkHttp. */
package com.lzy.okgo.request;

import com.lzy.okgo.request.base.Request;

public class GetRequest<T> extends Request<T, GetRequest<T>> {
    public GetRequest(String url) {
        super(url);
    }

    @Override
    protected okhttp3.Request buildRequest(okhttp3.Request.Builder builder) {
        return builder.get().build();
    }
}
