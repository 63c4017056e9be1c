/*
 * Runs BaseRequest objects on the HTTP executor from ExecutorUtil and tracks their state by
 * requestId. Each request is wrapped in a ThreadPoolTask and waits in the executor queue. The
 * constructor registers this object as a listener, so beforeExecute moves each task into
 * mOperationBuf when a worker picks it up. queryTask and cancelTask check the queue first and then
 * mOperationBuf, and entries leave mOperationBuf only through cancelAllTask or the
 * removeRequestCache methods.
 */
package com.quarovex.freeppmobile.android.http;

import com.quarovex.freeppmobile.android.utility.ExecutorUtil;
import com.quarovex.freeppmobile.android.utility.Print;

import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class AsyncThreadPool implements ExecutorUtil.PoolExecutorListener {

	private String TAG = AsyncThreadPool.class.getSimpleName();
	private final ConcurrentHashMap<String, ThreadPoolTask> mOperationBuf;
	private final ConcurrentHashMap<String, Integer> m_removeCount;
	private final ExecutorUtil.FreePPThreadPoolExecutor sExecutor;

	public AsyncThreadPool() {
        this.mOperationBuf = new ConcurrentHashMap<String, ThreadPoolTask>();
        this.m_removeCount = new ConcurrentHashMap<String, Integer>();
        
        sExecutor = ExecutorUtil.getHttpExecutor();
        sExecutor.registerPoolExecutorListener(this);
	}
	
	public void execute(BaseRequest task) {
		BaseRequest finalTask = task;
		ThreadPoolTask threadPoolTask = new ThreadPoolTask(finalTask);
		sExecutor.execute(threadPoolTask);
	}
	
	public void execute(BaseRequest[] tasks) {
		for (BaseRequest task : tasks) {
			execute(task);
		}
	}
	
	public void cancelAllTask() {
		// Clears every queued runnable on the executor, not only ThreadPoolTask ones, and requests
		// dropped this way get no cancelTask call.
		sExecutor.getQueue().clear();
		Iterator<Map.Entry<String, ThreadPoolTask>> iter = mOperationBuf.entrySet().iterator();
		while (iter.hasNext()) {
			Map.Entry<String, ThreadPoolTask> entry = iter.next();
	        ThreadPoolTask val = entry.getValue();
	        val.cancelTask();
	        iter.remove();
		}
    }

    public void cancelTask(String requestId) {
        for (Iterator<Runnable> iterator = sExecutor.getQueue().iterator(); iterator.hasNext();) {
            Runnable t = (Runnable) iterator.next();
            // This is an exact class match, so subclasses of ThreadPoolTask are skipped.
            if (t.getClass() != ThreadPoolTask.class) {
                continue;
            }
            ThreadPoolTask task = (ThreadPoolTask) t;
            if (task.getTask().requestId.equals(requestId)) {
                // A task still in the queue never started, so removing it is enough and the
                // running map is not consulted.
                iterator.remove();
                return;
            }
        }

        ThreadPoolTask poolTask = (ThreadPoolTask) mOperationBuf.get(requestId);
        if (poolTask != null) {
            poolTask.cancelTask();
        }
    }

    /**
     * 返回0表示pendding，返回1表示running，返回2表示ended
     */
    public int queryTask(String requestId) {
        for (Runnable task : sExecutor.getQueue()) {
            if (task.getClass() != ThreadPoolTask.class)
                continue;

            ThreadPoolTask pt = (ThreadPoolTask) task;
            if (pt.getTask() == null)
                continue;

            if (pt.getTask().requestId.equals(requestId)) {
            	Print.v(TAG, requestId + " pendding.");
                return 0;
            }
        }

        // A request that started but was not yet removed from mOperationBuf counts as running.
        // Because afterExecute does nothing, a finished request still reports 1 until one of the
        // remove methods runs.
        if (mOperationBuf.get(requestId) != null) {
        	Print.v(TAG, requestId + " running.");
            return 1;
        }
        
        Print.v(TAG, requestId + " finished. mOperationBuf = " + mOperationBuf);
        return 2;
    }

	@Override
	public void beforeExecute(Thread t, Runnable r) {
		Class<?> c = r.getClass();
		if (c == ThreadPoolTask.class) {
			ThreadPoolTask poolTask = (ThreadPoolTask) r;
			mOperationBuf.put(poolTask.getTask().requestId, poolTask);
		}
	}

	@Override
	public void afterExecute(Runnable r, Throwable t) {
		
	}

	/**
	 * The first call for an id only records a count of 1, and any later call removes the entry.
	 * The count is never cleared here, so after the first call for an id every further call
	 * removes immediately.
	 */
	public void removeRequestCacheOne(String requestId) {
		Integer count = m_removeCount.get(requestId);
		if (count == null) {
			m_removeCount.put(requestId, 1);
		}
		else {
			removeRequestCache(requestId);
		}
	}
	
	public void removeRequestCache(String requestId) {
		mOperationBuf.remove(requestId);
	}
}
