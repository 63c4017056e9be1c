/*
 * Stand-in for com.lzy.okgo.request.base.Request: builds one OkHttp call and runs it, delivering
 * the outcome to the callback on the main thread.
 */
package com.lzy.okgo.request.base;

import com.lzy.okgo.OkGo;
import com.lzy.okgo.callback.Callback;
import com.lzy.okgo.model.Response;

import java.io.IOException;

import okhttp3.Call;
import okhttp3.HttpUrl;

public abstract class Request<T, R extends Request> {
    protected final String url;
    protected Object tag;

    protected Request(String url) {
        this.url = url;
    }

    @SuppressWarnings("unchecked")
    public R tag(Object tag) {
        this.tag = tag;
        return (R) this;
    }

    public String getUrl() {
        return url;
    }

    protected abstract okhttp3.Request buildRequest(okhttp3.Request.Builder builder);

    public void execute(final Callback<T> callback) {
        final OkGo okGo = OkGo.getInstance();
        okGo.getDelivery().post(() -> callback.onStart(this));
        okhttp3.Request request;
        try {
            HttpUrl httpUrl = HttpUrl.get(url);
            request = buildRequest(new okhttp3.Request.Builder().url(httpUrl).tag(tag));
        } catch (RuntimeException e) {
            deliverError(callback, e);
            return;
        }
        okGo.getOkHttpClient().newCall(request).enqueue(new okhttp3.Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                deliverError(callback, e);
            }

            @Override
            public void onResponse(Call call, okhttp3.Response raw) {
                try {
                    // Not found and server errors fail; any other answer (a 400 with its text
                    // too) is handed to onSuccess, where the app reads the body.
                    if (raw.code() == 404 || raw.code() >= 500) {
                        deliverError(callback, new IOException("HTTP " + raw.code() + " " + raw.message()));
                        return;
                    }
                    final T body = callback.convertResponse(raw);
                    okGo.getDelivery().post(() -> {
                        callback.onSuccess(Response.success(body));
                        callback.onFinish();
                    });
                } catch (Throwable t) {
                    deliverError(callback, t);
                } finally {
                    raw.close();
                }
            }
        });
    }

    private void deliverError(final Callback<T> callback, final Throwable t) {
        OkGo.getInstance().getDelivery().post(() -> {
            callback.onError(Response.<T>error(t));
            callback.onFinish();
        });
    }
}
