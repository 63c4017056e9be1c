package com.elvefen.faces.android.utility;

import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;

import java.lang.ref.WeakReference;

/**
 * This class allows performing some of query/insert/update/delete operations asynchronously, and receiving event
 * callbacks on the thread creating the request after the specified operations complete.
 */
public abstract class FreeppAsyncQueryHandler<Manager> extends Handler {
    /**
     * Operation codes, carried in Message.arg1 both to the worker and back. Message.what carries
     * the caller's token.
     */
    private static final int EVENT_ARG_QUERY = 1;
    private static final int EVENT_ARG_INSERT = 2;
    private static final int EVENT_ARG_UPDATE = 3;
    private static final int EVENT_ARG_DELETE = 4;
    private static final int EVENT_ARG_OTHER = 5;

    private static final String TAG = FreeppAsyncQueryHandler.class.getSimpleName();

    /**
     * One worker thread shared by every instance and created lazily. It is never quit, so all
     * operations from all handlers run one after another.
     */
    private static Looper sLooper = null;

    private Handler mWorkerThreadHandler;
    /**
     * Held weakly so a pending operation does not keep the manager alive; subclasses must handle
     * get() returning null.
     */
    protected final WeakReference<Manager> mManager;

    /**
     * This class contains information about an asynchronous operations.
     */
    protected static final class WorkerArgs {
        /**
         * The reply target. It is always the handler that started the operation, so callbacks run
         * on that handler's thread.
         */
        public Handler handler;
        public int token;
        /**
         * Set by the subclass's query, insert, update, delete or backgroundMethod. The insert,
         * update and delete callbacks unbox it as Integer, so leaving it null or another type
         * throws there.
         */
        public Object result;
    }

    /**
     * This Handler runs in the worker thread and handles asynchronous operations and dispatches results to the provided
     * handler from the caller's thread.
     */
    protected class WorkerHandler extends Handler {
        public WorkerHandler(Looper looper) {
            super(looper);
        }

        @Override
        public void handleMessage(Message msg) {
            WorkerArgs args = (WorkerArgs) msg.obj;

            int token = msg.what;

            switch (msg.arg1) {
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
                default:
                    break;
            }

            // passing the original token value back to the caller
            // on top of the event values in arg1.
            Message reply = args.handler.obtainMessage(token);
            reply.obj = args;
            reply.arg1 = msg.arg1;

            Print.d(TAG, "WorkerHandler.handleMsg: msg.arg1=" + msg.arg1 + ", reply.what=" + reply.what);

            reply.sendToTarget();
        }
    }

    /**
     * Create a new asynchronous handler.
     * 
     * @param manager
     *            the manager, held through a weak reference
     */
    public FreeppAsyncQueryHandler(Manager manager) {
        mManager = new WeakReference<>(manager);

        // Guarded by the class lock so that handlers created at the same time still start only one
        // worker thread.
        synchronized (FreeppAsyncQueryHandler.class) {
            if (sLooper == null) {
                HandlerThread thread = new HandlerThread("AsyncQueryWorker");
                thread.start();
                sLooper = thread.getLooper();
            }
        }

        // Subclasses can override createHandler to supply their own worker handler on the shared
        // looper.
        mWorkerThreadHandler = createHandler(sLooper);
    }

    protected Handler createHandler(Looper looper) {
        return new WorkerHandler(looper);
    }

    /**
     * Cancels an operation pending in the thread queue. Note: there is no way to interrupt an operation in progress.
     * Therefore this method is mostly helpful for cases like onStop() where you want to immediately clean up.
     * 
     * @param token
     *            the token that identifies the operation(s)
     */
    public final void cancelOperation(int token) {
        // Removes only queued messages with this token. Because the worker is shared, this also
        // removes other handlers' queued messages that use the same token number.
        mWorkerThreadHandler.removeMessages(token);
    }

    /**
     * Begin an asynchronous query.
     * 
     * @param token
     *            the token that identifies the operation
     */
    public void startQuery(int token) {
        Handler handler = mWorkerThreadHandler;

        Message msg = handler.obtainMessage(token);
        msg.arg1 = EVENT_ARG_QUERY;

        WorkerArgs args = new WorkerArgs();
        args.handler = this;
        args.token = token;

        msg.obj = args;

        handler.sendMessage(msg);
    }

    /**
     * Begin an asynchronous insert.
     */
    public final void startInsert(int token) {
        Handler handler = mWorkerThreadHandler;

        Message msg = handler.obtainMessage(token);
        msg.arg1 = EVENT_ARG_INSERT;

        WorkerArgs args = new WorkerArgs();
        args.handler = this;
        args.token = token;

        msg.obj = args;

        handler.sendMessage(msg);
    }

    /**
     * Begin an asynchronous update.
     */
    public final void startUpdate(int token) {
        Handler handler = mWorkerThreadHandler;

        Message msg = handler.obtainMessage(token);
        msg.arg1 = EVENT_ARG_UPDATE;

        WorkerArgs args = new WorkerArgs();
        args.handler = this;
        args.token = token;

        msg.obj = args;

        handler.sendMessage(msg);
    }

    /**
     * Begin an asynchronous delete.
     */
    public final void startDelete(int token) {
        Handler handler = mWorkerThreadHandler;

        Message msg = handler.obtainMessage(token);
        msg.arg1 = EVENT_ARG_DELETE;

        WorkerArgs args = new WorkerArgs();
        args.handler = this;
        args.token = token;

        msg.obj = args;

        handler.sendMessage(msg);
    }

    /**
     * Runs backgroundMethod on the worker; the result comes back through
     * onBackgroundMethodExecuted.
     */
    public final void startbackgroundMethod(int token) {
        Handler handler = mWorkerThreadHandler;

        Message msg = handler.obtainMessage(token);
        msg.arg1 = EVENT_ARG_OTHER;

        WorkerArgs args = new WorkerArgs();
        args.handler = this;
        args.token = token;

        msg.obj = args;

        handler.sendMessage(msg);
    }

    /**
     * Called when an asynchronous query is completed.
     * 
     * @param token
     *            the token to identify the query, passed in from {@link #startQuery}.
     * @param cookie
     *            the result set by the query.
     */
    protected void onQueryComplete(int token, Object cookie) {
    }

    /**
     * Called when an asynchronous insert is completed.
     * 
     * @param token
     *            the token to identify the query, passed in from {@link #startInsert}.
     * @param idInserted
     *            the result set by the insert.
     */
    protected void onInsertComplete(int token, int idInserted) {
    }

    /**
     * Called when an asynchronous update is completed.
     * 
     * @param token
     *            the token to identify the query, passed in from {@link #startUpdate}.
     * @param resultCode
     *            the result set by the update.
     */
    protected void onUpdateComplete(int token, int resultCode) {
    }

    /**
     * Called when an asynchronous delete is completed.
     * 
     * @param token
     *            the token to identify the query, passed in from {@link #startDelete}.
     * @param resultCode
     *            the result set by the delete.
     */
    protected void onDeleteComplete(int token, int resultCode) {
    }

    /**
     * Called when background method is completed.
     * 
     * @param token
     *            the token to identify the query, passed in from {@link #startbackgroundMethod}.
     */
    protected void onBackgroundMethodExecuted(int token, Object cookie) {
    }

    /**
     * Handles the message on the handler as which this handler is constructed. This method collects optional arguments
     * from the message and the original request and passes them to the right on*Complete callback.
     */
    @Override
    public void handleMessage(Message msg) {
        WorkerArgs args = (WorkerArgs) msg.obj;

        int token = msg.what;
        int event = msg.arg1;

        Print.d(TAG, "FreeppAsyncQueryHandler.handleMessage: msg.what=" + msg.what + ", msg.arg1=" + msg.arg1);
        // An unknown event code is ignored, with no callback.
        switch (event) {
            case EVENT_ARG_QUERY:
                onQueryComplete(token, args.result);
                break;
            case EVENT_ARG_INSERT:
                onInsertComplete(token, (Integer) args.result);
                break;
            case EVENT_ARG_UPDATE:
                onUpdateComplete(token, (Integer) args.result);
                break;
            case EVENT_ARG_DELETE:
                onDeleteComplete(token, (Integer) args.result);
                break;
            case EVENT_ARG_OTHER:
                onBackgroundMethodExecuted(token, args.result);
                break;
        }

    }

    protected void query(WorkerArgs args) {
    }

    protected void insert(WorkerArgs args) {
    }

    protected void update(WorkerArgs args) {
    }

    protected void delete(WorkerArgs args) {
    }

    protected void backgroundMethod(WorkerArgs args) {
    }

}
