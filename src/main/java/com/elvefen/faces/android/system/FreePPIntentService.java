/*
 * Base for services that handle start intents one by one on a private HandlerThread, in the manner
 * of IntentService: onStartCommand posts each intent to the handler and subclasses do the work in
 * onHandleIntent. Unlike IntentService, this class never calls stopSelf once the queue drains, so
 * the service keeps running until it is stopped from outside. A wake lock is held around each
 * intent, and the value onStartCommand returns follows the redelivery flag.
 */
package com.elvefen.faces.android.system;

import android.app.Notification;
import android.app.Service;
import android.content.Intent;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;

import com.elvefen.faces.android.utility.WakeLockPhone;

public	abstract	class FreePPIntentService	extends Service	{
		private volatile Looper mServiceLooper;
		private volatile ServiceHandler mServiceHandler;
		private String mName;
		private boolean mRedelivery;
		
		private final class ServiceHandler	extends Handler	{
		/**
		 * One wake lock per handler, taken and released around each message; messages run in
		 * sequence, so the calls do not overlap.
		 */
		private WakeLockPhone wakeLock = new WakeLockPhone();

        public ServiceHandler(Looper	looper) {
        	super(looper);
         }

        @Override
        public void handleMessage(Message msg) {
            wakeLock.wake();
            try {
                Object obj = msg.obj;
                // A null intent, as a sticky restart delivers, is skipped.
                if (obj != null) {
                    onHandleIntent(((Intent) obj));
                }
            } finally {
                wakeLock.release();
            }
        }
     }
        
     public	FreePPIntentService(String	name)	{
        	super();
        	mName = name;
     }
     
     /**
      * Only affects later onStartCommand calls: true returns START_REDELIVER_INTENT, false
      * START_STICKY.
      */
     public	void	setIntentRedelivery(boolean	enabled)	{
        	mRedelivery = enabled;
     }
     
     @Override
     public void onCreate() {
        	super.onCreate();
        	HandlerThread thread = new HandlerThread("IntentService[" + mName	+ "]");
        	thread.start();
        	mServiceLooper = thread.getLooper();
        	mServiceHandler = new ServiceHandler(mServiceLooper);
            if (SystemInfo.isSupportStartForeground()) {
                startForeground(Integer.MAX_VALUE, new Notification());
            }
     }
     
     @Override
     public void onStart(Intent intent, int startId) {
        	// Intents queue on the looper and run in arrival order on the worker thread.
        	Message msg = mServiceHandler.obtainMessage();
        	msg.arg1 = startId;
        	msg.obj = intent;
        	mServiceHandler.sendMessage(msg);
     }
     
     @Override
     public int onStartCommand(Intent intent, int	flags,	int	startId)	{
        	onStart(intent,	startId);
        	return mRedelivery ? START_REDELIVER_INTENT : START_STICKY;
     }
     
     @Override
     public void onDestroy() {
        	// Quitting the looper ends the worker thread and drops intents still queued.
        	mServiceLooper.quit();
       if (SystemInfo.isSupportStartForeground()) {
           stopForeground(true);
       }
     }
     
     @Override
     public IBinder onBind(Intent intent) {
     	return null;
     }
     
     /**
      * Handles each start intent on the worker thread.
      */
     protected abstract	void	onHandleIntent(Intent	intent);
}
