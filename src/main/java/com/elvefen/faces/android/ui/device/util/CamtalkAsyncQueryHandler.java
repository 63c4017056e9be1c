/*
 * Runs subclass work on one shared background thread and hands each result back on the thread that
 * built the handler. A start method puts a token in the message's what, an event code in arg1 and
 * a fresh WorkerArgs in obj, then queues it on the worker handler. The worker calls the matching
 * work method and sends the same args back to the requesting instance, keeping the token and
 * event. That instance's handleMessage then calls the matching completion callback with
 * args.result. Every instance shares one looper, so requests from all instances run one at a time
 * in queue order.
 */
package com.elvefen.faces.android.ui.device.util;

import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;

import com.elvefen.faces.android.utility.Print;

public abstract class CamtalkAsyncQueryHandler extends Handler {
    private static final String TAG = CamtalkAsyncQueryHandler.class.getSimpleName();

    /**
     * Event codes travel in arg1 of both the request and the reply, while what carries the
     * caller's token, so the two never mix up.
     */
    private static final int EVENT_ARG_QUERY = 1;
    private static final int EVENT_ARG_INSERT = 2;
    private static final int EVENT_ARG_UPDATE = 3;
    private static final int EVENT_ARG_DELETE = 4;
    private static final int EVENT_ARG_SYNCDB = 5;
    private static final int EVENT_ARG_SYNCDB2 = 6;
    private static final int EVENT_ARG_OTHER = 7;

    /* The looper to execute each command in */
    private static Looper sLooper = null;

    /**
     * Bound to the shared worker looper; every start method queues its request here.
     */
    private Handler mWorkerThreadHandler;

    /**
     * Carries one request to the worker and its result back: a work method fills result, and the
     * completion side reads it.
     */
    public static final class WorkerArgs {
        public Handler handler;
        public int token;
        public Object result;
        protected WorkerArgs() {}
    }

    protected class WorkerHandler extends Handler {
        public WorkerHandler(Looper looper) {
            super(looper);
        }

        @Override
        public void handleMessage(Message msg) {
            // The event code, not the token, picks the work method, so one token may be reused for
            // different kinds of work.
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
                case EVENT_ARG_SYNCDB:
                    syncCamtalkDb(args);
                    break;
                case EVENT_ARG_SYNCDB2:
                    syncCamtalkDb2(args);
                    break;
                case EVENT_ARG_OTHER:
                    backgroundMethod(args);
                    break;
                // An unknown event runs no work but still goes on to send a reply, which the
                // completion switch also ignores.
                default:
                    break;
            }

            // The reply is built from args.handler, the instance that queued the request, so
            // completion runs on that instance's looper; for example startInsert(5) comes back
            // with what 5 and arg1 2.
            Message reply = args.handler.obtainMessage(token);
            reply.obj = args;
            reply.arg1 = msg.arg1;
            Print.d(TAG, "WorkerHandler.handleMsg: msg.arg1=" + msg.arg1 + ", reply.what=" + reply.what);

            reply.sendToTarget();
        }
    }

    /**
     * Handler's no-argument constructor binds to the calling thread's looper, so this must be
     * built on a thread that has one, and completions arrive on that thread.
     */
    public CamtalkAsyncQueryHandler() {
        // Locking on the class stops two instances built at once from each starting a worker
        // thread; getLooper waits until the started thread's looper exists.
        synchronized (CamtalkAsyncQueryHandler.class) {
            if (sLooper == null) {
                HandlerThread thread = new HandlerThread("AsyncQueryWorker");
                thread.start();
                sLooper = thread.getLooper();
            }
        }

        // createHandler is called from this constructor, so an override runs before the subclass's
        // own fields are initialized.
        mWorkerThreadHandler = createHandler(sLooper);
    }

    protected Handler createHandler(Looper looper) {
        return new WorkerHandler(looper);
    }

    /**
     * Removes only requests with this token still waiting in the worker queue; a request already
     * running, or a reply already posted back here, is still delivered.
     */
    public final void cancelOperation(int token) {
        mWorkerThreadHandler.removeMessages(token);
    }

    /**
     * Each start method differs only in the event code it puts in arg1; the token goes into both
     * what and the args.
     */
    public void startQuery(int token) {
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

    public final void startSyncCamtalkDb(int token) {
        Message msg = mWorkerThreadHandler.obtainMessage(token);
        msg.arg1 = EVENT_ARG_SYNCDB;

        WorkerArgs args = new WorkerArgs();
        args.handler = this;
        args.token = token;

        msg.obj = args;

        mWorkerThreadHandler.sendMessage(msg);
    }

    public final void startSyncCamtalkDb2(int token) {
        Message msg = mWorkerThreadHandler.obtainMessage(token);
        msg.arg1 = EVENT_ARG_SYNCDB2;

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
     * Work methods run on the worker thread and by default do nothing, leaving result null; an
     * override stores its outcome in args.result for the matching callback.
     */
    protected void query(WorkerArgs args) {
    }

    protected void insert(WorkerArgs args) {
    }

    protected void update(WorkerArgs args) {
    }

    protected void delete(WorkerArgs args) {
    }

    protected void syncCamtalkDb(WorkerArgs args) {
    }

    protected void syncCamtalkDb2(WorkerArgs args) {
    }

    protected void backgroundMethod(WorkerArgs args) {
    }

    /**
     * Completion callbacks run on this handler's own thread and by default do nothing.
     */
    protected void onQueryComplete(int token, Object cookie) {
    }

    protected void onInsertComplete(int token, int ret) {
    }

    protected void onUpdateComplete(int token, int ret) {
    }

    protected void onDeleteComplete(int token, int ret) {
    }

    protected void onSyncCamtalkDbComplete(int token, Object ret) {
    }

    protected void onSyncCamtalkDbComplete2(int token, Object ret) {
    }

    protected void onBackgroundMethodExecuted(int token, Object ret) {
    }

    @Override
    public void handleMessage(Message msg) {
        WorkerArgs args = (WorkerArgs) msg.obj;

        Print.d(TAG, "CamtalkAsyncQueryHandler.handleMessage: msg.what=" + msg.what + ", msg.arg1=" + msg.arg1);

        int token = msg.what;
        int event = msg.arg1;

        switch (event) {
            case EVENT_ARG_QUERY:
                onQueryComplete(token, args.result);
                break;
            case EVENT_ARG_INSERT:
                // Insert, update and delete overrides must set args.result to an Integer, because
                // it is cast and unboxed into an int parameter here.
                onInsertComplete(token, (Integer) args.result);
                break;
            case EVENT_ARG_UPDATE:
                onUpdateComplete(token, (Integer) args.result);
                break;
            case EVENT_ARG_DELETE:
                onDeleteComplete(token, (Integer) args.result);
                break;
            case EVENT_ARG_SYNCDB:
                onSyncCamtalkDbComplete(token, args.result);
                break;
            case EVENT_ARG_SYNCDB2:
                onSyncCamtalkDbComplete2(token, args.result);
                break;
            case EVENT_ARG_OTHER:
                onBackgroundMethodExecuted(token, args.result);
                break;
            default:
                break;
        }
    }
}
