/*
 * Sends an HTTP POST whose body depends on the inherited files map. With no files it sends
 * mMainJson as a UTF-8 JSON string. With files it builds a multipart entity from the params as
 * text parts and each file with a MIME type guessed from its extension. A few upload request ids
 * get longer timeouts on the client around the call. The multipart entity reports bytes written to
 * transferred, which forwards them as FileUploadProgress events.
 */
package com.elvefen.faces.android.http;

import android.text.TextUtils;
import android.webkit.MimeTypeMap;

import com.elvefen.faces.android.utility.FileLog;
import com.elvefen.faces.android.utility.Print;

import java.io.File;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.http.HttpHost;
import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.entity.mime.HttpMultipartMode;
import org.apache.http.entity.mime.content.FileBody;
import org.apache.http.entity.mime.content.StringBody;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.json.JSONObject;

/**
 * A wrapper class of HTTP post request.
 */
public class NIMPostRequest extends BaseRequest implements CustomMultipartEntity.ProgressListener {

    private static final String TAG = NIMPostRequest.class.getSimpleName();

    /**
     * Held so that cancelTask can abort the request once doHttpNIMRequest has created it.
     */
    private HttpPost mPost;
    private JSONObject mMainJson;


    public NIMPostRequest(final int type, final int requestCode,
                          final HttpHost host, final String url, JSONObject mainJson, final Map<String, String> headers) {
        super(type, requestCode, host, url);
        mMainJson = mainJson;
        mHeaders = headers;
    }

    public NIMPostRequest(final int type, final int requestCode,
                          final HttpHost host, final String url, JSONObject mainJson) {
        super(type, requestCode, host, url);
        mMainJson = mainJson;
    }

    public NIMPostRequest(final int type, final int requestCode,
                          final HttpHost host, final String url) {
        super(type, requestCode, host, url);
    }

    /**
     * abort runs on a new thread, so cancelTask returns right after setting isCancel without
     * waiting for it.
     */
    @Override
    public void cancelTask() {
        this.isCancel = true;

        if (mPost != null) {
            new Thread() {
                @Override
                public void run() {
                    mPost.abort();
                }
            }.start();

        }
    }

    @Override
    public ReqResponse doHttpRequest() throws Exception {
        return null;
    }


    @Override
    public NIMReqResponse doHttpNIMRequest() throws Exception {
        mPost = new HttpPost(url);
        FileLog.log(TAG, requestId + "_" + url);

        Print.d(TAG, "host name : " + host.getHostName() + " scheme name : " + host.getSchemeName() + " host string : " + host.toHostString() + " port : " + host.getPort());
        if (mHeaders != null) {
            final List<String> keys = new ArrayList<String>(mHeaders.keySet());
            for (final String key : keys) {
                final String value = mHeaders.get(key);
                mPost.addHeader(key, value);
            }
        }

        // For TYPE_GET_YOUTUBE_PARAMS the post carries no body; for any other id with no files,
        // mMainJson must be non-null or toString throws a NullPointerException.
        if (files == null || files.size() == 0) {
            if (requestId != HttpUiMessage.TYPE_GET_YOUTUBE_PARAMS) {
                FileLog.log(TAG, "[#Request]tag:" + type + ",apiType:"
                        + requestId + " " + mMainJson.toString());
                StringEntity se = new StringEntity(mMainJson.toString(), "UTF-8");
                se.setContentType("application/json");
                mPost.setEntity(se);
            }
        } else {
            // Passing this as the listener makes the entity call transferred as it writes, which
            // is where upload progress comes from.
            final CustomMultipartEntity multipartEntity = new CustomMultipartEntity(
                    HttpMultipartMode.BROWSER_COMPATIBLE, this);

            // Each param becomes a UTF-8 text part named by its key, added before any file part.
            for (final String key : this.params.keySet()) {
                final String value = this.params.get(key);
                FileLog.log(TAG, requestId + "_" + key + ":" + value);
                multipartEntity.addPart(key, new StringBody(value, Charset
                        .forName("UTF-8")));
            }

            for (final String key : this.files.keySet()) {
                final File file = this.files.get(key);
                // Example: a path ending in photo.jpg yields the extension jpg, which MimeTypeMap
                // maps to image/jpeg; an empty extension or an unknown mapping keeps
                // application/octet-stream.
                final String ext = MimeTypeMap.getFileExtensionFromUrl(file
                        .getAbsolutePath());
                String mt = "application/octet-stream";

                if (!TextUtils.isEmpty(ext)) {
                    final MimeTypeMap mimeTypeMap = MimeTypeMap
                            .getSingleton();
                    final String tempMt = mimeTypeMap
                            .getMimeTypeFromExtension(ext);

                    if (!TextUtils.isEmpty(tempMt)) {
                        mt = tempMt;
                    }
                }

                multipartEntity.addPart(key, new FileBody(file, mt));
            }

            mPost.setEntity(multipartEntity);
        }

        HttpResponse httpres = null;

        try {
            switch (requestId) {
                // uploads that need a longer timeout
                case HttpUiMessage.TYPE_SEND_MSG_WITH_FILE:
                case HttpUiMessage.TYPE_CREATE_MNT_WITH_IMAGE:
                case HttpUiMessage.TYPE_CREATE_MNT_WITH_AUDIO:
                case HttpUiMessage.TYPE_MODIFY_MNT_WITH_IMAGE:
                case HttpUiMessage.TYPE_MODIFY_MNT_WITH_AUDIO:
                    // Timeouts are set on the client's parameters: 60 * 1000 = 60000 ms for both
                    // connect and socket read before execute, then 15 * 1000 = 15000 ms for
                    // connect and 30 * 1000 = 30000 ms for read once it returns.
                    final HttpParams httpParams = HttpUtil.getHttpClient().getParams();
                    final int t_out = 60 * 1000;
                    HttpConnectionParams.setConnectionTimeout(httpParams, t_out);
                    HttpConnectionParams.setSoTimeout(httpParams, t_out);
                    HttpUtil.getHttpClient().setParams(httpParams);
                    httpres = HttpUtil.getHttpClient().execute(host, mPost);
                    final int t_out0 = 15 * 1000;
                    final int t_out1 = 30 * 1000;
                    HttpConnectionParams.setConnectionTimeout(httpParams, t_out0);
                    HttpConnectionParams.setSoTimeout(httpParams, t_out1);
                    HttpUtil.getHttpClient().setParams(httpParams);
                    break;

                default:
                    httpres = HttpUtil.getHttpClient().execute(host, mPost);
                    break;
            }

            final NIMReqResponse res = HttpUtil.processNIMHttpResponse(
                    this, httpres);

            Print.d(TAG, requestId + "_result:" + res.getResult().getValue());

            return res;
        } finally {
            if (httpres != null) {
                HttpUtil.closeHttpEntity(httpres.getEntity());
            }
        }
    }

    /**
     * Called by the multipart entity with the bytes sent so far and the total; each call posts one
     * FileUploadProgress tagged with type and requestId to NIMHttpCallbackManager for delivery on
     * the main looper.
     */
    @Override
    public void transferred(long num, long total) {
        Print.v(TAG, "num = " + num + ", total = " + total);
        FileUploadProgress progress = new FileUploadProgress(type, requestId, num, total);
        NIMHttpCallbackManager.getInstance().upLoadResponses(progress);
    }

    /**
     * Only logs; these counts are not forwarded as progress.
     */
    @Override
    public void infor(String message, long total, long totalLenth) {
        Print.d(TAG, message + " (num = " + total + ", total = " + totalLenth + ")");
    }
}
