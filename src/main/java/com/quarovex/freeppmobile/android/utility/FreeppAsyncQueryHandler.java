/*
 * Runs subclass-defined work on one background thread shared by every instance, then delivers the
 * result back on this handler's own thread. Each `start*` method posts a message to the worker
 * with `what` set to the caller's token, `arg1` set to the operation kind, and a `WorkerArgs` as
 * `obj`. `WorkerHandler` calls the matching hook, which is expected to store its outcome in
 * `args.result`. It then replies to `args.handler` with the same token and kind, and
 * `handleMessage` routes that reply to the matching `on*Complete` callback.
 */
package com.quarovex.freeppmobile.android.utility;

import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;

import java.lang.ref.WeakReference;

public abstract class FreeppAsyncQueryHandler<Manager> extends Handler {
	/**
	 * Operation kinds travel in `arg1` while the caller's token travels in `what`, so the reply
	 * carries both.
	 */
	private static final int EVENT_ARG_QUERY = 0x1;
	private static final int EVENT_ARG_INSERT = 0x2;
	private static final int EVENT_ARG_UPDATE = 0x3;
	private static final int EVENT_ARG_DELETE = 0x4;
	private static final int EVENT_ARG_OTHER = 0x5;
	
	private static final String TAG = FreeppAsyncQueryHandler.class.getSimpleName();
	
    /**
     * The token class passed into the worker thread and back to this handler.
     */
    public static final class WorkerArgs {
        public Handler handler;
        public int token;
        /**
         * Written by the worker hook and read by the completion callback. Insert, update and
         * delete callbacks cast it to `Integer` and unbox it, so those hooks must store a non-null
         * `Integer`.
         */
        public Object result;

        protected WorkerArgs() {
        }
    }

	/**
	 * Held weakly so queued work does not keep the manager reachable; subclasses must handle
	 * `get()` returning null.
	 */
	protected final WeakReference<Manager> mManager;		
	
    /**
     * Created once under the class lock by the first constructor call and then reused by all
     * instances, so operations from every handler run one at a time in posting order.
     */
    private static Looper sLooper = null;
    private Handler mWorkerThreadHandler;
	
	public FreeppAsyncQueryHandler(Manager manager) {
		// The no-argument `Handler` constructor binds to the calling thread's `Looper` and throws
		// if that thread has none; completion callbacks run on that thread.
		super();
        mManager = new WeakReference<Manager>(manager);
        
        synchronized (FreeppAsyncQueryHandler.class) {
            if (sLooper == null) {
            	HandlerThread thread = new HandlerThread("AsyncQueryWorker");
                thread.start();

                sLooper = thread.getLooper();
            }
        }
        
        // Called from the constructor, so an override runs before the subclass's own field
        // initializers.
        mWorkerThreadHandler = createHandler(sLooper);
	}
	
    protected Handler createHandler(Looper looper) {
        return new WorkerHandler(looper);
    }
    
    /**
     * Cancels pending operations with the given token.
     */
    public final void cancelOperation(int token) {
    	// Removes only messages still queued on the worker, of every kind with that token. An
    	// operation already running still sends its reply.
    	mWorkerThreadHandler.removeMessages(token);
    }

    public void startQuery(int token) {
        // Use the token as what so cancelOperations works properly
        Message msg = mWorkerThreadHandler.obtainMessage(token);
        msg.arg1 = EVENT_ARG_QUERY;

        WorkerArgs args = new WorkerArgs();
        args.handler = this;
        args.token = token;
        msg.obj = args;

        mWorkerThreadHandler.sendMessage(msg);
    }
    
    public final void startInsert(int token) {
        Message msg = mWorkerThreadHandler.obtainMessage(token);
        msg.arg1 = EVENT_ARG_INSERT;

        WorkerArgs args = new WorkerArgs();
        args.handler = this;
        args.token = token;
        msg.obj = args;

        mWorkerThreadHandler.sendMessage(msg);
    }
    
    public final void startUpdate(int token) {
        Message msg = mWorkerThreadHandler.obtainMessage(token);
        msg.arg1 = EVENT_ARG_UPDATE;

        WorkerArgs args = new WorkerArgs();
        args.handler = this;
        args.token = token;
        msg.obj = args;

        mWorkerThreadHandler.sendMessage(msg);
    }
    
    public final void startDelete(int token) {
        Message msg = mWorkerThreadHandler.obtainMessage(token);
        msg.arg1 = EVENT_ARG_DELETE;

        WorkerArgs args = new WorkerArgs();
        args.handler = this;
        args.token = token;
        msg.obj = args;

        mWorkerThreadHandler.sendMessage(msg);
    }
    
    public final void startbackgroundMethod(int token) {
        Message msg = mWorkerThreadHandler.obtainMessage(token);
        msg.arg1 = EVENT_ARG_OTHER;

        WorkerArgs args = new WorkerArgs();
        args.handler = this;
        args.token = token;
        msg.obj = args;

        mWorkerThreadHandler.sendMessage(msg);
    }
    
    /**
     * Hooks run on the worker thread and do nothing by default, leaving `result` null.
     */
    protected void update(WorkerArgs workerArgs) {
    	
    }
    
    protected void delete(WorkerArgs workerArgs) {
    	
    }
    
    protected void query(WorkerArgs workerArgs) {
    	
    }
    
    protected void insert(WorkerArgs workerArgs) {
    	
    }
    
    protected void backgroundMethod(WorkerArgs workerArgs) {
    	
    }
    
    protected void onQueryComplete(int token, Object cookie) {
    }
    
    protected void onInsertComplete(int token, int result) {
    }
    
    protected void onUpdateComplete(int token, int result) {
    }
    
    protected void onDeleteComplete(int token, int result) {
    }
    
    protected void onBackgroundMethodExecuted(int token, Object cookie) {
    }
	
    protected class WorkerHandler extends Handler {
        public WorkerHandler(Looper looper) {
            super(looper);
        }

        @Override
        public void handleMessage(Message msg) {
            // A reply is posted for every message, even if no case matched.
            WorkerArgs args = (WorkerArgs) msg.obj;

            int token = msg.what;
            int event = msg.arg1;

            switch (event) {
            case EVENT_ARG_QUERY:
            	query(args);
                break;

            case EVENT_ARG_INSERT:
            	insert(args);
                break;

            case EVENT_ARG_UPDATE:
            	update(args);
                break;

            case EVENT_ARG_DELETE:
                delete(args);
                break;
                
            case EVENT_ARG_OTHER:
                backgroundMethod(args);
                break;
            }

            // passing the original token value back to the caller
            // on top of the event values in arg1.
            Message reply = args.handler.obtainMessage(token);
            reply.obj = args;
            reply.arg1 = msg.arg1;
            
            Print.d(TAG, "WorkerHandler.handleMsg: msg.arg1=" + msg.arg1 + ", reply.what=" +
                    reply.what);

            reply.sendToTarget();
        }
    }
    
    /**
     * Dispatches the result of a finished background operation to the
     * matching completion callback.
     */
    @Override
    public void handleMessage(Message msg) {
        WorkerArgs args = (WorkerArgs) msg.obj;

        Print.d(TAG, "FreeppAsyncQueryHandler.handleMessage: msg.what=" + msg.what + ", msg.arg1=" +
                msg.arg1);
        
        int token = msg.what;
        int event = msg.arg1;

        // Dispatches on the kind copied into the reply's `arg1`; a null `result` for insert,
        // update or delete throws `NullPointerException` on unboxing.
        switch (event) {
            case EVENT_ARG_QUERY:
            	this.onQueryComplete(token, args.result);
                break;

            case EVENT_ARG_INSERT:
            	this.onInsertComplete(token, (Integer)args.result);
                break;

            case EVENT_ARG_UPDATE:
            	this.onUpdateComplete(token, (Integer)args.result);
                break;

            case EVENT_ARG_DELETE:
            	this.onDeleteComplete(token, (Integer)args.result);
                break;
                
            case EVENT_ARG_OTHER:
            	this.onBackgroundMethodExecuted(token, args.result);
            	break;
        }
	}
}
