/*
 * Fans HTTP results and transfer progress out to registered listeners through one process-wide
 * instance. A finished request goes to reqResponse, which first posts it to a main-looper Handler
 * for the UI listeners and then hands it to a background executor for the plain listeners.
 * Download and upload progress only take the Handler route. Four copy-on-write lists hold the
 * listeners and are read from both threads. Freepp.context must be set before the first
 * getInstance call, because creating the instance builds the Handler on that context's main
 * looper.
 */
package com.elvefen.faces.android.http;

import android.annotation.SuppressLint;
import android.os.Handler;
import android.os.Message;

import com.elvefen.faces.android.system.Freepp;
import com.elvefen.faces.android.utility.ExecutorUtil;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class HttpCallbackManager {
	/**
	 * Created by the first getInstance call and returned to every later caller.
	 */
	private static HttpCallbackManager httpManager;
	/**
	 * Message.what codes that DispathcerHandler switches on; they only need to differ from each
	 * other inside this class.
	 */
	private static final int WHAT_HTTP_DOWNLOAD_PROGRESS = 1;
	private static final int WHAT_HTTP_UPLOAD_PROGRESS = 2;
	private static final int WHAT_HTTP_UI_CALLBACK = 3;
	
	/**
	 * Copy-on-write lists let dispatch iterate a snapshot, so a listener may register or
	 * unregister itself inside a callback without a ConcurrentModificationException.
	 */
	private List<HttpCallbackListener> listeners = new CopyOnWriteArrayList<HttpCallbackListener>();
	private List<HttpUICallbackListener> uiListeners = new CopyOnWriteArrayList<HttpUICallbackListener>();
	private List<HttpDownloadCallbackListener> downLoadListeners = new CopyOnWriteArrayList<HttpDownloadCallbackListener>();
	private List<HttpUploadCallbackListener> upLoadListeners = new CopyOnWriteArrayList<HttpUploadCallbackListener>();
    /**
     * Built as a field initializer, so the main looper lookup runs when the private constructor
     * runs.
     */
    private DispathcerHandler dispatcher = new DispathcerHandler();
	
	private HttpCallbackManager(){
	}
	
	public static HttpCallbackManager getInstance(){
		if(httpManager == null){
			httpManager = new HttpCallbackManager();
		}
		return httpManager;
	}
	
	public void registDownLoadListener(HttpDownloadCallbackListener listener){
		// A listener already in the list (by equals) is not added again, so it is called once per
		// event.
		if(!downLoadListeners.contains(listener)){
			downLoadListeners.add(listener);
		}
	}
	
	public void unRegistDownLoadListener(HttpDownloadCallbackListener listener){
		downLoadListeners.remove(listener);
	}
	
	public void registUpLoadListener(HttpUploadCallbackListener listener){
		if(!upLoadListeners.contains(listener)){
			upLoadListeners.add(listener);
		}
	}
	
	public void unregistUpLoadListener(HttpUploadCallbackListener listener){
		upLoadListeners.remove(listener);
	}

	public void registListener(HttpCallbackListener listener){
		if(!listeners.contains(listener)){
			listeners.add(listener);
		}
	}
	
	public void registUIListener(HttpUICallbackListener listener){
		if(!uiListeners.contains(listener)){
			uiListeners.add(listener);
		}
	}
	
	public void unRegistListener(HttpCallbackListener listener){
		listeners.remove(listener);
	}
	
	public void unReisterUIListener(HttpUICallbackListener listener){
		uiListeners.remove(listener);
	}
	
	/**
	 * The UI message is only queued here, so the background listeners may run before, during or
	 * after the UI listeners; nothing orders the two groups.
	 */
	public void reqResponse(ReqResponse reqResponse){
		doUIWork(reqResponse);
		doWork(reqResponse);
	}
	
	public void downLoadResponses(FileDownloadProgress fileDownloadProgress){
		// Message.obtain reuses a pooled Message; the Handler delivers it on the main thread,
		// where the download listeners run.
		Message msg = Message.obtain();
		msg.obj = fileDownloadProgress;
		msg.what = WHAT_HTTP_DOWNLOAD_PROGRESS;
		dispatcher.sendMessage(msg);
	}
	
	public void upLoadResponses(FileUploadProgress fileUploadProgress){
		Message msg = Message.obtain();
		msg.obj = fileUploadProgress;
		msg.what = WHAT_HTTP_UPLOAD_PROGRESS;
		dispatcher.sendMessage(msg);
	}
	
	private void doUIWork(ReqResponse reqResponse) {
		Message msg = Message.obtain();
		msg.obj = reqResponse;
		msg.what = WHAT_HTTP_UI_CALLBACK;
		dispatcher.sendMessage(msg);
	}
	
    private synchronized void doWork(final ReqResponse reqResponse){
    	// WorkThread receives the live list, not a copy, so it calls the listeners registered when
    	// it runs rather than when it was queued.
    	ExecutorUtil.getLocalExecurot().execute(new WorkThread(reqResponse, listeners));
       }
    
    class WorkThread implements Runnable{
    	private final ReqResponse reqResponse;
    	private final List<HttpCallbackListener> listeners;
    	public WorkThread(ReqResponse reqResponse, List<HttpCallbackListener> listeners){
    		this.reqResponse = reqResponse;
    		this.listeners = listeners;
    	}
		@Override
		public void run() {
			for (HttpCallbackListener listener : listeners) {
				listener.callBackListener(reqResponse);
    		}
			
			// After the listeners, the response goes through the common result handling and its
			// request entry is removed from the kit's cache.
			ProcessCommonHttpResult.process(reqResponse);
			Freepp.http_kit.removeRequestCacheOne(reqResponse.getRequestId());
		}
    	
    }
    
    @SuppressLint("HandlerLeak")
    class DispathcerHandler extends Handler {

        /**
         * Binding to the main looper makes every handleMessage, and so every UI, download and
         * upload callback, run on the main thread.
         */
        DispathcerHandler() {
            super(Freepp.context.getMainLooper());
        }

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);

            // A what code matching no case falls through the switch and is dropped.
            switch (msg.what) {
			case WHAT_HTTP_DOWNLOAD_PROGRESS:
				for (HttpDownloadCallbackListener downLoadListener : downLoadListeners) {
					downLoadListener.downloadCallBackListener((FileDownloadProgress)msg.obj);
	    		}
				break;
			case WHAT_HTTP_UPLOAD_PROGRESS:
				for (HttpUploadCallbackListener upLoadListener : upLoadListeners) {
					upLoadListener.uploadCallBackListener((FileUploadProgress)msg.obj);
	    		}
				break;
			case WHAT_HTTP_UI_CALLBACK:
				// The cast holds because doUIWork is the only sender of this code and always puts
				// a ReqResponse in obj.
				ReqResponse response = (ReqResponse) msg.obj;
				for (HttpUICallbackListener uiListener : uiListeners) {
					uiListener.callBackUIListener(response);
	    		}
				ProcessCommonHttpResult.process(response);
				Freepp.http_kit.removeRequestCacheOne(response.getRequestId());
				break;
			}
        }
    }
}
