/*
 * Runs text-message HTTP requests by wrapping each BaseRequest in a ThreadPoolTask and submitting
 * it to an executor created with size 2. The class listens to that executor, and beforeExecute
 * records each task under its requestId in mOperationBuf when it starts. A request therefore sits
 * either in the executor queue (pending) or in mOperationBuf (started), and queryTask and
 * cancelTask search in that order. Nothing removes an entry when a task finishes, because
 * afterExecute is empty; entries leave only through removeRequestCache, removeRequestCacheOne or
 * cancelAllTask.
 */
package com.quarovex.freeppmobile.android.http;

import com.quarovex.freeppmobile.android.utility.ExecutorUtil;
import com.quarovex.freeppmobile.android.utility.Print;

import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class TextMessageAsyncThreadPool implements ExecutorUtil.PoolExecutorListener {
	private String TAG = AsyncThreadPool.class.getSimpleName();
	/**
	 * Started tasks keyed by requestId, filled in beforeExecute and emptied only by the remove and
	 * cancel-all methods.
	 */
	private final ConcurrentHashMap<String, ThreadPoolTask> mOperationBuf = new ConcurrentHashMap<String, ThreadPoolTask>();
	/**
	 * Holds a marker per requestId for removeRequestCacheOne; entries are added but never removed.
	 */
	private final ConcurrentHashMap<String, Integer> m_removeCount = new ConcurrentHashMap<String, Integer>();
	private final ExecutorUtil.FreePPThreadPoolExecutor sExecutor = ExecutorUtil
			.newFixThreadThreadPoolExecutor(2);

	public TextMessageAsyncThreadPool() {
		// Registering makes the executor call beforeExecute here, which is what fills
		// mOperationBuf.
		sExecutor.registerPoolExecutorListener(this);
	}

	public void execute(BaseRequest request) {

		ThreadPoolTask task = new ThreadPoolTask(request);
		sExecutor.execute(task);
	}

	public void execute(BaseRequest[] requests) {		
		for (BaseRequest finalRequest : requests) {
			execute(finalRequest);
		}
	}

	public void cancelAllTask() {
		// Clearing the queue first drops tasks that have not started, so only started tasks remain
		// in mOperationBuf to be cancelled below.
		sExecutor.getQueue().clear();
		Iterator<Map.Entry<String, ThreadPoolTask>> iter = mOperationBuf
				.entrySet().iterator();
		while (iter.hasNext()) {
			Map.Entry<String, ThreadPoolTask> entry = iter.next();
			ThreadPoolTask val = entry.getValue();
			val.cancelTask();
			iter.remove();
		}
	}

	public void cancelTask(String requestId) {

		Iterator<Runnable> poolIterator = sExecutor.getQueue().iterator();
		while (poolIterator.hasNext()) {
			Runnable t = poolIterator.next();
			// Only exact ThreadPoolTask instances are checked; subclasses and other Runnables are
			// skipped.
			if (t.getClass() != ThreadPoolTask.class)
				continue;
			ThreadPoolTask task = (ThreadPoolTask) t;
			if (!task.getTask().requestId.equals(requestId))
				continue;
			else {
				// A queued task never started, so removing it from the queue is enough and the
				// method returns without touching mOperationBuf.
				poolIterator.remove();
				return;
			}

		}

		// Not found in the queue: if the task has started, flag it as cancelled so its result is
		// not delivered.
		ThreadPoolTask poolTask = mOperationBuf.get(requestId);
		if (poolTask != null) {
			poolTask.cancelTask();
		}
	}

	/**
	 * Returns 0 while the request is still queued, 1 once beforeExecute has recorded it, and 2
	 * when it is in neither place.
	 */
	public int queryTask(String requestId) {
		Iterator<Runnable> poolIterator = sExecutor.getQueue().iterator();
		while (poolIterator.hasNext()) {
			Runnable t = poolIterator.next();
			if (t.getClass() != ThreadPoolTask.class)
				continue;
			ThreadPoolTask pt = (ThreadPoolTask) t;
			if (pt.getTask() != null && pt.getTask().requestId.equals(requestId)) {
				Print.v(TAG, requestId + " pendding.");
				return 0;
			}
		}

		ThreadPoolTask poolTask = mOperationBuf.get(requestId);
		if (poolTask != null) {
			Print.v(TAG, requestId + " running.");
			return 1;
		}
		Print.v(TAG, requestId + " finished. mOperationBuf = " + mOperationBuf);
		return 2;
	}

	public void beforeExecute(Thread t, Runnable r) {
		if (r.getClass() == ThreadPoolTask.class) {
			ThreadPoolTask poolTask = (ThreadPoolTask) r;
			mOperationBuf.put(poolTask.getTask().requestId, poolTask);
		}

	}

	public void afterExecute(Runnable r, Throwable t) {
		return;
	}

	/**
	 * The first call for an id only stores a marker. Any later call for that id removes the
	 * started entry, because the marker is never cleared.
	 */
	public void removeRequestCacheOne(String requestId) {
		Integer count = this.m_removeCount.get(requestId);

		if (count == null) {
			m_removeCount.put(requestId, 1);
		} else {
			removeRequestCache(requestId);
		}
	}

	public void removeRequestCache(String requestId) {
		mOperationBuf.remove(requestId);
	}
}
