/*
 * Turns command calls into request objects and runs them on one of five NIMAsyncThreadPool
 * instances, choosing the pool by a thread-type code. Most overloads aim at getHost, and the JSC
 * ones at getJSCHost; both switch to https when Freepp reports SSL in use. The url overload and
 * the host-string overloads build their own HttpHost instead. The pools track tasks by id, so
 * cancelOperation, getStatus and the cache-removal methods visit every pool, because an id may sit
 * in any of them. Only the file-upload overload uses sendFileExecutor.
 */
package com.elvefen.faces.android.http;

import com.elvefen.faces.android.system.Freepp;
import com.elvefen.faces.android.utility.ExecutorUtil;

import java.io.File;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Map;

import org.apache.http.HttpHost;
import org.json.JSONObject;

public class HttpKit implements HttpApi {
    private static final String TAG = HttpKit.class.getSimpleName();

    /**
     * Each of the five pools has its own tasks; an id passed to cancelOperation or getStatus may
     * be in any of them, which is why those methods visit all five.
     */
    private NIMAsyncThreadPool nimExecute;
    private NIMAsyncThreadPool singleAsyncThreadPool;
    private NIMAsyncThreadPool downloadExecute;
    private NIMAsyncThreadPool sendFileExecutor;

    private NIMAsyncThreadPool avatarExecutor;

    /**
     * Codes passed as threadType and mapped by getThreadPoolExecutor. 257 has no case of its own
     * and reaches nimExecute through the default branch, as does any unknown number.
     */
    public static final int THREAD_TYPE_NORMAL = 257; //通常计数:缓冲池
    public static final int THREAD_TYPE_SINGLE = 258; //单例:每次只会执行一个任务
    public static final int THREAD_TYPE_DOWNLOAD = 259;//专门用来下载文件
    public static final int THREAD_TYPE_AVATAR = 260; //专门用来下载头像

    /**
     * 取得https 端口号
     */
    public static int getHttpsPort() {
        // Reads the port stored under "key.https.port" in Freepp's config, with
        // HttpUtil.SERVER_PORT as the default argument; getHost does not call this and takes its
        // port from HttpUtil.getCurrentPort.
        return Freepp.getConfig().getInt("key.https.port", HttpUtil.SERVER_PORT);
    }

    /**
     * 根据是否使用SSL 来 使用http / https 方式
     */
    HttpHost getHost() {

        // 拼接 https
        if (Freepp.isUseSSL()) {
            // The three-argument HttpHost sets the scheme to https and keeps the same host and
            // port as the plain branch.
            return new HttpHost(HttpUtil.getCurrentHttpHost(), HttpUtil
                    .getCurrentPort(), "https");
        }
        else
        {
            // Apache's two-argument HttpHost uses its default scheme, http.
            return new HttpHost(HttpUtil.getCurrentHttpHost(), HttpUtil.getCurrentPort());
        }
    }

    /**
     * 根据是否使用SSL 来 使用http / https 方式
     */
    HttpHost getJSCHost() {

        // 拼接 https
        if (Freepp.isUseSSL()) {
            return new HttpHost(HttpUtil.getJSCHttpHost(), HttpUtil.getJSCCurrentPort(), "https");
        } else {
            return new HttpHost(HttpUtil.getJSCHttpHost(), HttpUtil.getJSCCurrentPort());
        }
    }

    public HttpKit() {
        // nimExecute, downloadExecute and avatarExecutor use the no-argument constructor, while
        // the single and send-file pools wrap executors from ExecutorUtil. All five exist from
        // construction on, so the other methods use them without null checks.
        nimExecute = new NIMAsyncThreadPool();
        singleAsyncThreadPool = new NIMAsyncThreadPool(ExecutorUtil.getSingleExecutor());

        downloadExecute = new NIMAsyncThreadPool();
        avatarExecutor = new NIMAsyncThreadPool();
        sendFileExecutor = new NIMAsyncThreadPool(ExecutorUtil.getSendFileExecutor());
    }

    public void destroyClient() {
        // Cancels tasks in all five pools but keeps the pools; unlike cancelOperation, it does not
        // call removeRequestCache.
        nimExecute.cancelAllTask();
        singleAsyncThreadPool.cancelAllTask();
        downloadExecute.cancelAllTask();
        avatarExecutor.cancelAllTask();
        sendFileExecutor.cancelAllTask();
    }

    public void cancelOperation(int id) {
        nimExecute.cancelTask(id);
        singleAsyncThreadPool.cancelTask(id);
        downloadExecute.cancelTask(id);
        avatarExecutor.cancelTask(id);
        sendFileExecutor.cancelTask(id);
        // After the task is cancelled in every pool, the cached request data for the id is also
        // dropped; removeRequestCache walks all five pools itself.
        removeRequestCache(id);
    }

    /**
     * 获取运行状态
     */
    public Status getStatus(int id) {

        // A result of 2 is treated as "not in this pool", so the lookup moves on to the next pool.
        // Any value other than
        // 0 or 1 maps to FINISHED.
        int rlt = nimExecute.queryTask(id);

        // Example: for an id held only by downloadExecute, nimExecute and singleAsyncThreadPool
        // return 2 and downloadExecute returns 1, so the later checks are skipped and RUNNING is
        // returned. An id no pool knows returns 2 five times and ends as FINISHED.
        if (rlt == 2) {

            rlt = singleAsyncThreadPool.queryTask(id);
        }

        if (rlt == 2) {

            rlt = downloadExecute.queryTask(id);
        }

        if (rlt == 2) {

            rlt = avatarExecutor.queryTask(id);
        }

        if (rlt == 2) {

            rlt = sendFileExecutor.queryTask(id);
        }

        Status status;
        switch (rlt) {
            case 0:
                status = Status.PENDING;
                break;
            case 1:
                status = Status.RUNNING;
                break;
            default:
                status = Status.FINISHED;
        }

        return status;

    }

    /**
     * remove cache data in threadpool executor by cmd
     */
    protected void removeRequestCacheOne(int cmd) {
        // Only nimExecute is touched here, whereas removeNIMRequestCacheOne below clears the same
        // cmd in all five pools.
        nimExecute.removeRequestCacheOne(cmd);
    }


    /**
     * remove cache data in threadpool executor
     */
    protected void removeNIMRequestCacheOne(int cmd) {
        nimExecute.removeRequestCacheOne(cmd);

        singleAsyncThreadPool.removeRequestCacheOne(cmd);

        downloadExecute.removeRequestCacheOne(cmd);
        avatarExecutor.removeRequestCacheOne(cmd);
        sendFileExecutor.removeRequestCacheOne(cmd);
    }

    /**
     * remove cache data in threadpool executor
     */
    protected void removeRequestCache(int cmd) {
        nimExecute.removeRequestCache(cmd);
        singleAsyncThreadPool.removeRequestCache(cmd);

        downloadExecute.removeRequestCache(cmd);
        avatarExecutor.removeRequestCache(cmd);
        sendFileExecutor.removeRequestCache(cmd);
    }

    public void doCommand(String url, String path, int event, int msgid,
                          Map<String, Object> extraData, int threadType) {

        try {
            // A malformed url throws MalformedURLException before any request is built, so nothing
            // is queued and the exception is only printed.
            URL u = new URL(url);
            // The host, port and scheme come from the URL (an https or other-port url is fetched
            // there), while the full url is passed on to the request.
            HttpHost host = new HttpHost(u.getHost(), u.getPort(), u.getProtocol());
            // The host above gets port -1 when the url names no port, which HttpHost reads as the
            // scheme's default port. The request itself takes event, msgid and the whole url.
            BaseRequest request = new NIMGetRequest(event, msgid, host, url);
            request.filePath = path;
            request.extraData.putAll(extraData);
            // This comes after putAll, so the "identity" entry, set to event, replaces any
            // "identity" entry the caller supplied.
            request.extraData.put("identity", event);

            getThreadPoolExecutor(threadType).execute(request);

        } catch (MalformedURLException e) {

            e.printStackTrace();
        }

    }

    @Override
    public void doCommand(int event, int msgID, String api, JSONObject json) {
        // Passes null extras, which the full overload skips, and the normal thread type, which
        // resolves to nimExecute.
        doCommand(event, msgID, api, json, null, THREAD_TYPE_NORMAL);
    }

    @Override
    public void doCommand(int event, int msgID, String api, JSONObject json,
                          int threadType) {
        doCommand(event, msgID, api, json, null, threadType);
    }

    @Override
    public void doCommand(int event, int msgID, String api, JSONObject json,
                          File file) {

        // Ignores thread types and always queues on sendFileExecutor, the only path into that
        // pool. json must be non-null because toString is called on it, and it is sent as the
        // "json" param beside the "file" entry.
        NIMPostRequest request = new NIMPostRequest(event, msgID, getHost(), api);

        request.params.put("json", json.toString());
        request.files.put("file", file);

        sendFileExecutor.execute(request);
    }

    @Override
    public void doCommand(int event, int msgID, String api, JSONObject json,
                          Map<String, Object> extras, int threadType) {

        NIMPostRequest request = new NIMPostRequest(event, msgID, getHost(), api, json);
        // extras may be null; in that case no extra entries are added.
        if (extras != null)
            request.extraData.putAll(extras);

        getThreadPoolExecutor(threadType).execute(request);
    }

    public void doCommand(String host, int event, int msgID, String api,
                          JSONObject json) {

        // The host string is paired with port 80 and the default http scheme, so this bypasses
        // getHost and the SSL setting.
        NIMPostRequest request = new NIMPostRequest(event, msgID, new HttpHost(host,80), api, json);

        getThreadPoolExecutor(THREAD_TYPE_NORMAL).execute(request);
    }

    public void doCommand(String host, int event, int msgID, String api) {

        NIMPostRequest request = new NIMPostRequest(event, msgID, new HttpHost(host,80), api);

        getThreadPoolExecutor(THREAD_TYPE_NORMAL).execute(request);
    }

    @Override
    public void doJscGetCommand(int event, int msgID, String api, Map<String, String> query) {
        // The JSC methods always run on nimExecute and pass the query map to the request along
        // with the JSC host.
        NIMGetRequest request = new NIMGetRequest(event, msgID, getJSCHost(), api, query);
        getThreadPoolExecutor(THREAD_TYPE_NORMAL).execute(request);
    }

    @Override
    public void doJscPostCommand(int event, int msgID, String api, JSONObject json, Map<String, String> query) {
        NIMPostRequest request = new NIMPostRequest(event, msgID, getJSCHost(), api, json, query);
        getThreadPoolExecutor(THREAD_TYPE_NORMAL).execute(request);
    }

    @Override
    public void doJscDeleteCommand(int event, int msgID, String api, JSONObject json, Map<String, String> query) {
        NIMDeleteRequest request = new NIMDeleteRequest(event, msgID, getJSCHost(), api, json, query);
        getThreadPoolExecutor(THREAD_TYPE_NORMAL).execute(request);
    }

    /**
     * Example: 258 gives singleAsyncThreadPool, 259 downloadExecute and 260 avatarExecutor; 257 or
     * any other number gives nimExecute. No threadType value reaches sendFileExecutor through
     * here.
     */
    private NIMAsyncThreadPool getThreadPoolExecutor(int threadType) {

        NIMAsyncThreadPool rltExecutor;
        switch (threadType) {
            case THREAD_TYPE_SINGLE:
                rltExecutor = singleAsyncThreadPool;
                break;
            case THREAD_TYPE_DOWNLOAD:
                rltExecutor = downloadExecute;
                break;
            case THREAD_TYPE_AVATAR:
                rltExecutor = avatarExecutor;
                break;
            default:
                rltExecutor = nimExecute;
                break;
        }
        return rltExecutor;
    }

    /**
     * Returned by getStatus. FINISHED also covers an id that no pool reports, so it does not show
     * that the task ever ran.
     */
    public enum Status {
        /**
         * Indicates that the task has not been executed yet.
         */
        PENDING,
        /**
         * Indicates that the task is running.
         */
        RUNNING,
        /**
         * Indicates that the task has finished.
         */
        FINISHED,
    }

}
