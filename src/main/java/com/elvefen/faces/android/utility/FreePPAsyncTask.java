/*
 * Runs doInBackground on an executor thread and delivers its result to onPostExecute or
 * onCancelled on the main looper of Freepp.context. The constructor wraps a worker Callable in a
 * FutureTask. execute or executeOnExecutor stores the params and submits that future. The worker
 * posts its result through the static handler, whose finish call then sets the status to FINISHED.
 * A task runs at most once: status moves from PENDING to RUNNING to FINISHED, and starting it from
 * any state but PENDING throws.
 */
package com.elvefen.faces.android.utility;

import android.os.Handler;
import android.os.Message;
import android.os.Process;

import com.elvefen.faces.android.system.Freepp;

import java.util.concurrent.Callable;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Executor;
import java.util.concurrent.FutureTask;
import java.util.concurrent.atomic.AtomicBoolean;

public abstract class FreePPAsyncTask<Params, Progress, Result> {
    private String LOG_TAG = "FreePPAsyncTask";

    private static final int MESSAGE_POST_RESULT = 1;

    /**
     * Built when the class is first initialized, so Freepp.context must already be set by then.
     * Binding to the main looper makes finish and its callbacks run on the main thread.
     */
    private static final Handler sHandler = new Handler(Freepp.context.getMainLooper()) {
        @SuppressWarnings("unchecked")
        @Override
        public void handleMessage(Message msg) {
            FreePPAsyncTaskResult<?> result = (FreePPAsyncTaskResult<?>) msg.obj;
            switch (msg.what) {
                case MESSAGE_POST_RESULT:
                    result.mTask.finish(result.mData[0]);
                    break;
            }
        }
    };

    private final WorkerRunnable<Params, Result> mWorker;
    private final FutureTask<Result> mFuture;

    /**
     * Written on the caller's thread by executeOnExecutor and on the main thread by finish, hence
     * volatile.
     */
    private volatile Status mStatus = Status.PENDING;

    private final AtomicBoolean mCancelled = new AtomicBoolean();
    /**
     * Set by the worker as it starts, so done() can tell a task that never ran from one that
     * already posted, and at most one result is posted.
     */
    private final AtomicBoolean mTaskInvoked = new AtomicBoolean();

    public FreePPAsyncTask() {
        mWorker = new WorkerRunnable<Params, Result>() {
            @Override
            public Result call() throws Exception {
                mTaskInvoked.set(true);

                Process.setThreadPriority(Process.THREAD_PRIORITY_BACKGROUND);
                // noinspection unchecked
                return postResult(doInBackground(mParams));
            }
        };

        mFuture = new FutureTask<Result>(mWorker) {
            @Override
            protected void done() {
                try {
                    // done() runs after completion or cancellation. The value from get() is posted
                    // here only if the worker never started; otherwise the worker has already
                    // posted it.
                    postResultIfNotInvoked(get());
                } catch (InterruptedException e) {
                    Print.w(LOG_TAG, e);
                } catch (ExecutionException e) {
                    // An exception from doInBackground surfaces as a RuntimeException on the
                    // executor thread, and no callback is posted for it.
                    throw new RuntimeException("An error occured while executing doInBackground()", e.getCause());
                } catch (CancellationException e) {
                    // Cancelled before the worker ran: a null result is posted so that onCancelled
                    // still fires on the main thread.
                    postResultIfNotInvoked(null);
                }
            }
        };
    }

    private Result postResult(Result result) {
        @SuppressWarnings("unchecked")
        Message message = sHandler.obtainMessage(MESSAGE_POST_RESULT, new FreePPAsyncTaskResult<Result>(this, result));
        message.sendToTarget();
        return result;
    }

    public final boolean isCancelled() {
        return mCancelled.get();
    }

    protected void onCancelled() {
    }

    protected void onCancelled(Result result) {
        onCancelled();
    }

    /**
     * onCancelled wins whenever cancel was called, even if doInBackground returned normally. A
     * task cancelled mid-run therefore gets its computed result in onCancelled(result).
     */
    private void finish(Result result) {
        if (isCancelled()) {
            onCancelled(result);
        } else {
            onPostExecute(result);
        }
        mStatus = Status.FINISHED;
    }

    protected void onPostExecute(Result result) {
    }

    protected abstract Result doInBackground(Params... params);

    private void postResultIfNotInvoked(Result result) {
        final boolean wasTaskInvoked = mTaskInvoked.get();
        if (wasTaskInvoked == false) {
            postResult(result);
        }
    }

    public final FreePPAsyncTask<Params, Progress, Result> execute(Params... params) {
        return executeOnExecutor(ExecutorUtil.getLocalExecutor(), params);
    }

    public final boolean cancel(boolean mayInterruptIfRunning) {
        // The flag is set before the future is cancelled, so a result already posted by the worker
        // still goes to onCancelled.
        mCancelled.set(true);
        return mFuture.cancel(mayInterruptIfRunning);
    }

    public final FreePPAsyncTask<Params, Progress, Result> executeOnExecutor(Executor exec, Params... params) {

        if (mStatus != Status.PENDING) {
            switch (mStatus) {
                case RUNNING:
                    throw new IllegalStateException("Cannot execute task:"
                            + " the task is already running.");
                case FINISHED:
                    throw new IllegalStateException("Cannot execute task:"
                            + " the task has already been executed "
                            + "(a task can be executed only once)");
                default:
                    break;
            }
        }

        // Set before submission, so a second execute call throws even while the first is still
        // queued.
        mStatus = Status.RUNNING;

        mWorker.mParams = params;
        exec.execute(mFuture);

        return this;
    }

    private static class FreePPAsyncTaskResult<Data> {
        final FreePPAsyncTask mTask;
        final Data[] mData;

        FreePPAsyncTaskResult(FreePPAsyncTask task, Data... data) {
            mTask = task;
            mData = data;
        }
    }

    public static enum Status {

        PENDING,

        RUNNING,

        FINISHED
    }

    private static abstract class WorkerRunnable<Params, Result> implements Callable<Result> {
        Params[] mParams;
    }
}
