/*
 * Runs BaseRequest objects on a thread-pool executor and lets callers cancel or query them by
 * type. Each request is wrapped in a NIMThreadPoolTask and submitted. When a task starts, the pool
 * calls beforeExecute, which records the task in mOperationBuf under its type. Cancel and query
 * look first at the executor's queue for tasks not yet started, then at mOperationBuf for started
 * ones. Entries leave mOperationBuf only through cancelAllTask or removeRequestCache, and
 * removeRequestCache matches by requestId rather than type.
 */
package com.elvefen.faces.android.http;

import com.elvefen.faces.android.utility.ExecutorUtil;
import com.elvefen.faces.android.utility.Print;

import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * New Http Thread pool.
 *
 */
public class NIMAsyncThreadPool implements ExecutorUtil.PoolExecutorListener {

    private String TAG = NIMAsyncThreadPool.class.getSimpleName();

    /**
     * Started tasks keyed by their request type; a later task of the same type replaces the
     * earlier entry, so lookups see only the most recent one.
     */
    private final ConcurrentHashMap<Integer, NIMThreadPoolTask> mOperationBuf = new ConcurrentHashMap<Integer, NIMThreadPoolTask>();
    /**
     * Request ids already passed to removeRequestCacheOne; only the presence of a key matters, not
     * its value.
     */
    private final ConcurrentHashMap<Integer, Integer> m_removeCount = new ConcurrentHashMap<Integer, Integer>();

    private final ExecutorUtil.FreePPThreadPoolExecutor sExecutor;

    /**
     * Registration lets the executor call beforeExecute, the only place mOperationBuf is filled.
     */
    public NIMAsyncThreadPool(final ExecutorUtil.FreePPThreadPoolExecutor executor) {
        sExecutor = executor;
        sExecutor.registerPoolExecutorListener(this);
    }

    public NIMAsyncThreadPool() {
        sExecutor = ExecutorUtil.getHttpExecutor();
        sExecutor.registerPoolExecutorListener(this);
    }

    public void execute(final BaseRequest request) {
        final NIMThreadPoolTask operation = new NIMThreadPoolTask(request);
        sExecutor.execute(operation);
    }

    public void execute(final BaseRequest[] requests) {
        for (final BaseRequest request : requests) {
            execute(request);
        }
    }

    /**
     * Clearing the queue first drops tasks that have not started, so only tasks already recorded
     * by beforeExecute remain to be cancelled and removed.
     */
    public void cancelAllTask() {
        sExecutor.getQueue().clear();

        Iterator<Map.Entry<Integer, NIMThreadPoolTask>> it = mOperationBuf.entrySet().iterator();
        while (it.hasNext()) {
            NIMThreadPoolTask task = it.next().getValue();
            task.cancelTask();
            it.remove();
        }
    }

    /**
     * Only the first queued task of apiType is removed, and when one is found the method returns
     * without touching a running task of that type.
     */
    public void cancelTask(final int apiType) {
        Iterator<Runnable> it = sExecutor.getQueue().iterator();
        while (it.hasNext()) {
            Object o = it.next();

            // Exact class comparison skips other Runnables on the executor's queue, including any
            // subclass of NIMThreadPoolTask.
            if (o.getClass() != NIMThreadPoolTask.class) {
                continue;
            }

            final NIMThreadPoolTask task = (NIMThreadPoolTask) o;

            if (task.getTask().type == apiType) {
                Print.d(TAG, "[cancel task]" + task.getTask().type);

                it.remove();
                return;
            }

        }

        // Reached only when no queued match exists; the running task is told to cancel but stays
        // in mOperationBuf.
        final NIMThreadPoolTask task = mOperationBuf.get(apiType);

        if (task != null) {
            task.cancelTask();
        }
    }

    /**
     * Returns 0 when a task of apiType is still queued, 1 when one has started and is recorded in
     * mOperationBuf, and 2 otherwise.
     */
    public int queryTask(final int apiType) {
        for (Runnable o : sExecutor.getQueue()) {
            if (o.getClass() != NIMThreadPoolTask.class) {
                continue;
            }

            NIMThreadPoolTask task = (NIMThreadPoolTask) o;

            if (task.getTask() != null) {
                // The queue is matched by type, the same key used by mOperationBuf.
                if (task.getTask().type == apiType) {
                    Print.v(TAG, apiType + " pendding.");
                    return 0;
                }
            }
        }

        final NIMThreadPoolTask task = mOperationBuf.get(apiType);

        if (task != null) {
            Print.v(TAG, apiType + " running.");
            return 1;
        } else {
            Print.v(TAG, apiType + " finished. mOperationBuf = " + mOperationBuf);
            return 2;
        }
    }

    /**
     * Empty, so finished tasks stay in mOperationBuf until cancelAllTask or removeRequestCache
     * removes them.
     */
    @Override
    public void afterExecute(Runnable r, Throwable t) {
    }

    @Override
    public void beforeExecute(Thread t, Runnable r) {
        if (r.getClass() == NIMThreadPoolTask.class) {
            NIMThreadPoolTask task = (NIMThreadPoolTask) r;
            mOperationBuf.put(task.getTask().type, task);
        }
    }

    /**
     * The first call for a requestId only records it; every later call for the same id runs
     * removeRequestCache, because the recorded key is never cleared here.
     */
    public void removeRequestCacheOne(int requestId) {
        if (m_removeCount.get(requestId) == null) {
            m_removeCount.put(requestId, 1);
        } else {
            removeRequestCache(requestId);
        }
    }

    public void removeRequestCache(int requestId) {
        Iterator<Map.Entry<Integer, NIMThreadPoolTask>> it = mOperationBuf.entrySet().iterator();
        while (it.hasNext()) {
            NIMThreadPoolTask task = it.next().getValue();
            if (task.getTask() != null && task.getTask().requestId == requestId) {
                it.remove();
            }
        }
    }

}
