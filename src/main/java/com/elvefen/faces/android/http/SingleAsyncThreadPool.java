/*
 * Runs BaseRequest tasks on a shared single executor, wrapping each one in an NIMThreadPoolTask.
 * It listens to the executor so that each task is recorded in operationBuf under its request ID
 * just before it starts. Queued tasks are found by scanning the executor queue. Cancelling and
 * status queries check the queue first and operationBuf second. Entries leave operationBuf only
 * through the removal methods or cancelAllTask.
 */
package com.elvefen.faces.android.http;

import com.elvefen.faces.android.utility.ExecutorUtil;
import com.elvefen.faces.android.utility.Print;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class SingleAsyncThreadPool implements ExecutorUtil.PoolExecutorListener {

	private String TAG = SingleAsyncThreadPool.class.getSimpleName();

	/**
	 * Started tasks keyed by request ID; a later task with the same ID overwrites the earlier
	 * entry.
	 */
	private final ConcurrentHashMap<Integer, NIMThreadPoolTask> operationBuf = new ConcurrentHashMap<Integer, NIMThreadPoolTask>();

	/**
	 * Per request ID, records that removeRequestCacheOne has been called once.
	 */
	private final ConcurrentHashMap<Integer, Integer> removeCount = new ConcurrentHashMap<Integer, Integer>();

	private final ExecutorUtil.FreePPThreadPoolExecutor executor = ExecutorUtil
			.getSingleExecutor();

	public SingleAsyncThreadPool() {
		executor.registerPoolExecutorListener(this);
	}

	public void execute(BaseRequest task) {
		NIMThreadPoolTask pTask = new NIMThreadPoolTask(task);
		executor.execute(pTask);
	}

	public void execute(BaseRequest tasks[]) {
		for (BaseRequest t : tasks) {
			execute(t);
		}
	}

	/**
	 * Drops queued tasks without running them, then cancels and forgets every started task.
	 */
	public void cancelAllTask() {
		executor.getQueue().clear();
		for (Map.Entry<Integer, NIMThreadPoolTask> entry : operationBuf.entrySet()) {
			entry.getValue().cancelTask();
			operationBuf.remove(entry.getKey());
		}
	}

	/**
	 * Only the first queued task with this ID is removed, and removal alone is the cancel. A
	 * started task is asked to cancel but stays in operationBuf.
	 */
	public void cancelTask(int requestId) {
		for (Runnable iterable_element : executor.getQueue()) {
			if (iterable_element.getClass() == NIMThreadPoolTask.class) {
				if (((NIMThreadPoolTask) iterable_element).getTask().requestId == requestId) {
					executor.getQueue().remove(iterable_element);
					return;
				}
			}
		}

		NIMThreadPoolTask task = operationBuf.get(requestId);
		if (task != null) {
			task.cancelTask();
		}
	}

	// 查询任务状态: 0 = pending, 1 = running, 2 = finished
	public int queryTask(int requestId) {
		for (Runnable iterable_element : executor.getQueue()) {
			if (iterable_element.getClass() == NIMThreadPoolTask.class) {
				if (((NIMThreadPoolTask) iterable_element).getTask() != null) {
					if (((NIMThreadPoolTask) iterable_element).getTask().requestId == requestId) {
						Print.v(TAG, requestId + " pendding.");
						return 0;
					}
				}
			}
		}

		NIMThreadPoolTask task = operationBuf.get(requestId);
		if (task != null) {
			Print.v(TAG, requestId + " running.");
			return 1;
		}

		Print.v(TAG, requestId + " finished. operationBuf = "
				+ operationBuf);
		return 2;
	}

	@Override
	public void beforeExecute(Thread t, Runnable r) {
		if (r.getClass() == NIMThreadPoolTask.class) {
			NIMThreadPoolTask pt = (NIMThreadPoolTask) r;
			operationBuf.put(pt.getTask().requestId, pt);
		}
	}

	@Override
	public void afterExecute(Runnable r, Throwable t) {
	}

	/**
	 * The first call for an ID only records a count of 1; the entry is removed on the second and
	 * later calls.
	 */
	public void removeRequestCacheOne(int requestId) {
		Integer removeCount = this.removeCount.get(requestId);
		if (removeCount == null) {
			this.removeCount.put(requestId, 1);
		} else {
			removeRequestCache(requestId);
		}

	}

	public void removeRequestCache(int requestId) {
		operationBuf.remove(requestId);

	}

}
