/*
 * Fans out HTTP results and transfer progress to registered listeners. Each response goes two
 * ways. A message goes to a handler on the main looper, which calls the UI listeners and then asks
 * Freepp.httpKit to drop its NIM request cache entry. A new thread calls the plain listeners and
 * then calls removeRequestCacheOne. Download and upload progress go only through the handler.
 * Because the two paths run on different threads, no order between UI and plain callbacks for one
 * response is fixed.
 */
package com.elvefen.faces.android.http;

import android.annotation.SuppressLint;
import android.os.Handler;
import android.os.Message;

import com.elvefen.faces.android.system.Freepp;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class NIMHttpCallbackManager {

    /**
     * Created lazily by getInstance without locking, and never reset.
     */
    private static NIMHttpCallbackManager httpManager;
    /**
     * CopyOnWriteArrayList lets listeners be added or removed while a delivery loop iterates; each
     * loop sees the list as it was when iteration began.
     */
    private List<NIMHttpCallbackListener> listeners = new CopyOnWriteArrayList<NIMHttpCallbackListener>();
    private List<NIMHttpUICallbackListener> uiListeners = new CopyOnWriteArrayList<NIMHttpUICallbackListener>();
    /**
     * Built when the singleton is created, so Freepp.context must already be set by then, because
     * the handler binds to its main looper.
     */
    private DispathcerHandler dispatcher = new DispathcerHandler();

    private List<HttpDownloadCallbackListener> downLoadListeners = new CopyOnWriteArrayList<HttpDownloadCallbackListener>();
    private List<HttpUploadCallbackListener> upLoadListeners = new CopyOnWriteArrayList<HttpUploadCallbackListener>();

    /**
     * Message codes for the handler's switch; other values are ignored.
     */
    private final static int WHAT_HTTP_DOWNLOAD_PROGRESS = 0x01;
    private final static int WHAT_HTTP_UPLOAD_PROGRESS = 0x02;
    private final static int WHAT_HTTP_UI_CALLBACK = 0x03;

    private NIMHttpCallbackManager() {

    }

    public static NIMHttpCallbackManager getInstance() {
        if (httpManager == null) {
            httpManager = new NIMHttpCallbackManager();
        }
        return httpManager;
    }

    /**
     * Each register method skips a listener already in its list, so a second registration does not
     * cause double calls; removing an absent listener does nothing.
     */
    public void registDownLoadListener(HttpDownloadCallbackListener listener) {
        if (!downLoadListeners.contains(listener)) {
            downLoadListeners.add(listener);
        }
    }

    public void unRegistDownLoadListener(HttpDownloadCallbackListener listener) {
        downLoadListeners.remove(listener);
    }

    public void registUpLoadListener(HttpUploadCallbackListener listener) {
        if (!upLoadListeners.contains(listener)) {
            upLoadListeners.add(listener);
        }
    }

    public void unregistUpLoadListener(HttpUploadCallbackListener listener) {
        upLoadListeners.remove(listener);
    }

    public void registListener(final NIMHttpCallbackListener listener) {
        if (!listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    public void registUIListener(NIMHttpUICallbackListener listener) {
        if (!uiListeners.contains(listener)) {
            uiListeners.add(listener);
        }
    }

    public void unRegistListener(final NIMHttpCallbackListener listener) {
        listeners.remove(listener);
    }

    public void unReisterUIListener(NIMHttpUICallbackListener listener) {
        uiListeners.remove(listener);
    }

    /**
     * Behaves the same as dispacherResponse: the UI message is queued before the worker thread is
     * started.
     */
    public void reqResponse(final NIMReqResponse response) {
        doUIWork(response);
        doWork(response);
    }

    public void dispacherResponse(final NIMReqResponse response) {
        doUIWork(response);
        doWork(response);
    }

    /**
     * Starts one new thread per response; the worker receives the live listener list rather than a
     * copy.
     */
    private synchronized void doWork(final NIMReqResponse response) {
        new Thread(new WorkThread(response, listeners)).start();
    }

    public void downLoadResponses(FileDownloadProgress progress) {
        Message msg = Message.obtain();
        msg.obj = progress;
        msg.what = WHAT_HTTP_DOWNLOAD_PROGRESS;
        dispatcher.sendMessage(msg);
    }

    public void upLoadResponses(FileUploadProgress progress) {
        Message msg = Message.obtain();
        msg.obj = progress;
        msg.what = WHAT_HTTP_UPLOAD_PROGRESS;
        dispatcher.sendMessage(msg);
    }

    private void doUIWork(NIMReqResponse response) {
        Message msg = Message.obtain();
        msg.obj = response;
        msg.what = WHAT_HTTP_UI_CALLBACK;
        dispatcher.sendMessage(msg);
    }

    class WorkThread implements Runnable {

        private final NIMReqResponse reqResponse;
        private final List<NIMHttpCallbackListener> listeners;

        public WorkThread(final NIMReqResponse reqResponse,
                          final List<NIMHttpCallbackListener> listeners) {
            this.reqResponse = reqResponse;
            this.listeners = listeners;
        }

        @Override
        public void run() {
            for (final NIMHttpCallbackListener l : this.listeners) {
                l.callBackListener(this.reqResponse);
            }

            // Runs after every plain listener has returned, keyed by the response's requestId.
            Freepp.httpKit.removeRequestCacheOne(reqResponse.getRequestId());
        }
    }

    @SuppressLint("HandlerLeak")
    class DispathcerHandler extends Handler {

        DispathcerHandler() {
            // Ties the handler to the application's main looper, so handleMessage runs on the main
            // thread whichever thread sends.
            super(Freepp.context.getMainLooper());
        }

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case WHAT_HTTP_DOWNLOAD_PROGRESS:
                    for (HttpDownloadCallbackListener l : NIMHttpCallbackManager.this.downLoadListeners) {
                        l.downloadCallBackListener((FileDownloadProgress) msg.obj);
                    }
                    break;
                case WHAT_HTTP_UPLOAD_PROGRESS:
                    for (HttpUploadCallbackListener l : NIMHttpCallbackManager.this.upLoadListeners) {
                        l.uploadCallBackListener((FileUploadProgress) msg.obj);
                    }
                    break;
                case WHAT_HTTP_UI_CALLBACK:
                    NIMReqResponse reqResponse = (NIMReqResponse) msg.obj;
                    for (NIMHttpUICallbackListener l : NIMHttpCallbackManager.this.uiListeners) {
                        l.callBackUIListener(reqResponse);
                    }

                    // Creates an HttpKit when none exists, so the cache removal below has an
                    // object to call.
                    if (Freepp.httpKit == null) {
                        Freepp.httpKit = new HttpKit();
                    }

                    Freepp.httpKit.removeNIMRequestCacheOne(reqResponse.getRequestId());
                    break;
                default:
                    break;
            }
        }
    }
}
