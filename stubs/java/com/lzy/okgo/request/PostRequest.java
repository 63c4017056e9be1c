/* Stand-in for com.lzy.okgo.request.PostRequest: an HTTP POST through OkHttp. */
package com.lzy.okgo.request;

import com.lzy.okgo.request.base.BodyRequest;

public class PostRequest<T> extends BodyRequest<T, PostRequest<T>> {
    public PostRequest(String url) {
        super(url);
    }

    @Override
    protected okhttp3.Request buildRequest(okhttp3.Request.Builder builder) {
        return builder.post(generateRequestBody()).build();
    }
}
