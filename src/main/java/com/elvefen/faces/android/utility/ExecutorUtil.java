/*
 * Holds the app's shared thread pools as singletons made at first use. Each getter builds its pool
 * once under the class lock through fixed(), which gives a pool of a set size whose idle threads,
 * core ones included, end after 30 seconds. Every pool is a FreePPThreadPoolExecutor, which calls
 * any registered PoolExecutorListener around each task on the worker thread and names its daemon
 * threads after the pool. The pools differ only in size and queue: unbounded FIFO queues for
 * local, http, single and file-sending work, and priority queues for the two priority pools.
 */
package com.elvefen.faces.android.utility;

import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.PriorityBlockingQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * The process-wide thread pools. Each getter returns the same pool on every call.
 * The priority pools order their queue by the tasks' compareTo, so tasks handed to them must be
 * Comparable and must be passed to execute(), not submit().
 */
public class ExecutorUtil {

    /**
     * Told before and after each task of a FreePPThreadPoolExecutor runs, on the worker thread.
     */
    public interface PoolExecutorListener {
        void beforeExecute(Thread t, Runnable r);

        /**
         * t is the exception or error that ended the task, or null when it returned normally.
         */
        void afterExecute(Runnable r, Throwable t);
    }

    public static class FreePPThreadPoolExecutor extends ThreadPoolExecutor {
        /**
         * Copy-on-write, so listeners can be added or removed from any thread while a worker
         * iterates over them; each iteration sees the list as it stood when it began.
         */
        private final CopyOnWriteArrayList<PoolExecutorListener> listeners = new CopyOnWriteArrayList<PoolExecutorListener>();

        public FreePPThreadPoolExecutor(int corePoolSize, int maximumPoolSize, long keepAliveSeconds,
                java.util.concurrent.BlockingQueue<Runnable> queue, String name) {
            super(corePoolSize, maximumPoolSize, keepAliveSeconds, TimeUnit.SECONDS, queue, new NamedThreadFactory(name));
        }

        public void registerPoolExecutorListener(PoolExecutorListener listener) {
            // Null and an already registered listener are ignored, so each listener is called once
            // per task.
            if (listener != null && !listeners.contains(listener)) {
                listeners.add(listener);
            }
        }

        public void unregisterPoolExecutorListener(PoolExecutorListener listener) {
            listeners.remove(listener);
        }

        @Override
        protected void beforeExecute(Thread t, Runnable r) {
            super.beforeExecute(t, r);
            for (PoolExecutorListener l : listeners) {
                l.beforeExecute(t, r);
            }
        }

        @Override
        protected void afterExecute(Runnable r, Throwable t) {
            super.afterExecute(r, t);
            for (PoolExecutorListener l : listeners) {
                l.afterExecute(r, t);
            }
        }
    }

    private static class NamedThreadFactory implements ThreadFactory {
        /**
         * Starts at 1, so a pool named "Http" makes threads "Http#1", "Http#2" and so on.
         */
        private final AtomicInteger count = new AtomicInteger(1);
        private final String name;

        NamedThreadFactory(String name) {
            this.name = name;
        }

        @Override
        public Thread newThread(Runnable r) {
            Thread t = new Thread(r, name + "#" + count.getAndIncrement());
            // Daemon threads don't keep the JVM from exiting when only they are left.
            t.setDaemon(true);
            return t;
        }
    }

    private static final int CPU_COUNT = Runtime.getRuntime().availableProcessors();
    /**
     * One more than the processor count, at least 2: 4 processors give 5 threads, 1 processor
     * gives 2.
     */
    private static final int POOL_SIZE = Math.max(2, CPU_COUNT + 1);

    private static volatile FreePPThreadPoolExecutor sLocalExecutor;
    private static volatile FreePPThreadPoolExecutor sHttpExecutor;
    private static volatile FreePPThreadPoolExecutor sSingleExecutor;
    private static volatile FreePPThreadPoolExecutor sSendFileExecutor;
    private static volatile FreePPThreadPoolExecutor sPriorityExecutor;
    private static volatile FreePPThreadPoolExecutor sSinglePriorityExecutor;

    private static FreePPThreadPoolExecutor fixed(int size, java.util.concurrent.BlockingQueue<Runnable> queue, String name) {
        // Core and maximum size are equal. With the unbounded queues used here, a pool never grows
        // past its core size; extra tasks wait in the queue.
        FreePPThreadPoolExecutor e = new FreePPThreadPoolExecutor(size, size, 30, queue, name);
        // Lets even core threads end after 30 idle seconds, so an unused pool holds no threads and
        // the next task starts a new one.
        e.allowCoreThreadTimeOut(true);
        return e;
    }

    /** Local work: database, files, listener notification. */
    public static synchronized FreePPThreadPoolExecutor getLocalExecutor() {
        if (sLocalExecutor == null) {
            sLocalExecutor = fixed(POOL_SIZE, new LinkedBlockingQueue<Runnable>(), "Local");
        }
        return sLocalExecutor;
    }

    /** The older name of {@link #getLocalExecutor()}. */
    public static FreePPThreadPoolExecutor getLocalExecurot() {
        return getLocalExecutor();
    }

    public static synchronized FreePPThreadPoolExecutor getHttpExecutor() {
        if (sHttpExecutor == null) {
            sHttpExecutor = fixed(POOL_SIZE, new LinkedBlockingQueue<Runnable>(), "Http");
        }
        return sHttpExecutor;
    }

    /** One task at a time, in the order given. */
    public static synchronized FreePPThreadPoolExecutor getSingleExecutor() {
        if (sSingleExecutor == null) {
            // One thread and a FIFO queue keep tasks in the order they were given. A task that
            // throws ends its thread, and the pool starts a new thread for the next task.
            sSingleExecutor = fixed(1, new LinkedBlockingQueue<Runnable>(), "Single");
        }
        return sSingleExecutor;
    }

    public static synchronized FreePPThreadPoolExecutor getSendFileExecutor() {
        if (sSendFileExecutor == null) {
            sSendFileExecutor = fixed(2, new LinkedBlockingQueue<Runnable>(), "SendFile");
        }
        return sSendFileExecutor;
    }

    /** Queued tasks run in their compareTo order. */
    public static synchronized FreePPThreadPoolExecutor getPriorityExecutor() {
        if (sPriorityExecutor == null) {
            // Ordering affects only tasks that wait: while fewer than POOL_SIZE threads run, a new
            // task gets its own thread at once, whatever its rank.
            sPriorityExecutor = fixed(POOL_SIZE, new PriorityBlockingQueue<Runnable>(), "Priority");
        }
        return sPriorityExecutor;
    }

    /** The older name of {@link #getPriorityExecutor()}. */
    public static FreePPThreadPoolExecutor getPriorityExecurot() {
        return getPriorityExecutor();
    }

    /** One task at a time, queued tasks in their compareTo order. */
    public static synchronized FreePPThreadPoolExecutor getSinglePriorityExecutor() {
        if (sSinglePriorityExecutor == null) {
            // With one thread, a running task always finishes before the highest-ranked waiting
            // task starts; a newly queued higher task does not interrupt it.
            sSinglePriorityExecutor = fixed(1, new PriorityBlockingQueue<Runnable>(), "SinglePriority");
        }
        return sSinglePriorityExecutor;
    }

    public static ExecutorService newFixThreadThreadPoolExecutor(int threads) {
        // Makes a new pool on every call and does not keep it, so its owner shuts it down. Unlike
        // the pools above, its threads don't time out, and each such pool names its threads from
        // "Fixed#1" again.
        return Executors.newFixedThreadPool(threads, new NamedThreadFactory("Fixed"));
    }
}
