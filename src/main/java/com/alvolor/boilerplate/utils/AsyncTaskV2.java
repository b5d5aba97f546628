/*
 * Extends AsyncTask with execute helpers that return false instead of throwing when the executor
 * rejects the task. Subclasses must name a preferred executor and implement their own
 * cancellation. executeOnPreferredExecutor falls back to AsyncTask.THREAD_POOL_EXECUTOR when the
 * preferred executor is null. The nested EXECUTORS class provides two thread pools with identical
 * sizing but separate queues, so saturating one does not delay work on the other.
 */
package com.alvolor.boilerplate.utils;

import android.os.AsyncTask;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.Executor;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

public abstract class AsyncTaskV2<Params, Progress, Result> extends android.os.AsyncTask<Params, Progress, Result> {

    protected abstract Executor getPreferredExecutor();

    /**
     * Only RejectedExecutionException is caught. Starting the same task a second time still throws
     * AsyncTask's IllegalStateException to the caller.
     */
    public boolean executeOnSerialExecutor(Params... params) {
        try {
            executeOnExecutor(AsyncTask.SERIAL_EXECUTOR, params);
            return true;
        } catch (RejectedExecutionException ex) {
            return false;
        }
    }

    public boolean executeOnThreadPoolExecutor(Params... params) {
        try {
            executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, params);
            return true;
        } catch (RejectedExecutionException ex) {
            return false;
        }
    }

    public boolean executeOnParallelExecutor(Params... params) {
        try {
            executeOnExecutor(EXECUTORS.PARALLEL, params);
            return true;
        } catch (RejectedExecutionException ex) {
            return false;
        }
    }

    /**
     * execute() uses AsyncTask's default executor rather than one chosen here.
     */
    public boolean executeOnDefaultExecutor(Params... params) {
        try {
            execute(params);
            return true;
        } catch (RejectedExecutionException ex) {
            return false;
        }
    }

    /**
     * This is the only variant that prints the rejection's stack trace before returning false.
     */
    public boolean executeOnPreferredExecutor(Params... params) {
        Executor executor = getPreferredExecutor();
        if (executor == null)
            executor = getPreferredExecutorForType();
        try {
            executeOnExecutor(executor, params);
            return true;
        } catch (RejectedExecutionException ex) {
            ex.printStackTrace();
            return false;
        }
    }

    /**
     * Static, so code without a task instance can submit work to the same PARALLEL pool that tasks
     * use.
     */
    public static Executor getPreferredExecutorForAnyonymusUsages() {
        return EXECUTORS.PARALLEL;
    }

    private Executor getPreferredExecutorForType() {
        return THREAD_POOL_EXECUTOR;
    }

    /**
     * <p>
     * Force stopping execution thread to abort all further operations
     *
     * @param forced passed on to {@link AsyncTask#cancel(boolean)} by implementations
     */
    public abstract void cancelAsyncTask(boolean forced);

    public static class EXECUTORS {
        /**
         * Example with 4 CPUs: 5 core threads, at most 9 threads, and idle threads above the core
         * count end after 1 second.
         */
        private static final int CPU_COUNT = Runtime.getRuntime().availableProcessors();
        private static final int CORE_POOL_SIZE = CPU_COUNT + 1;
        private static final int MAXIMUM_POOL_SIZE = CPU_COUNT * 2 + 1;
        private static final int KEEP_ALIVE = 1;

        private static final ThreadFactory sThreadFactory = new ThreadFactory() {
            private final AtomicInteger mCount = new AtomicInteger(1);

            public Thread newThread(Runnable r) {
                return new Thread(r, "AsyncTask #" + mCount.getAndIncrement());
            }
        };

        /**
         * ThreadPoolExecutor adds threads beyond the core count only once this 128-slot queue is
         * full. With 4 CPUs, a submission is rejected once 9 tasks are running and 128 are
         * waiting.
         */
        private static final BlockingQueue<Runnable> sPoolWorkQueue = new LinkedBlockingQueue<Runnable>(128);

        public static final Executor PARALLEL = new ThreadPoolExecutor(CORE_POOL_SIZE, MAXIMUM_POOL_SIZE, KEEP_ALIVE,
                TimeUnit.SECONDS, sPoolWorkQueue, sThreadFactory);

        /**
         * A separate factory and queue keep SIMULTANEOUS independent of PARALLEL. Each factory has
         * its own counter, so both pools can have a thread named "AsyncTask #1".
         */
        private static final ThreadFactory sThreadFactory2 = new ThreadFactory() {
            private final AtomicInteger mCount = new AtomicInteger(1);

            public Thread newThread(Runnable r) {
                return new Thread(r, "AsyncTask #" + mCount.getAndIncrement());
            }
        };

        private static final BlockingQueue<Runnable> sPoolWorkQueue2 = new LinkedBlockingQueue<Runnable>(128);

        /**
         * Same sizing as PARALLEL, but backed by its own queue and threads.
         */
        public static final Executor SIMULTANEOUS = new ThreadPoolExecutor(CORE_POOL_SIZE, MAXIMUM_POOL_SIZE, KEEP_ALIVE,
                TimeUnit.SECONDS, sPoolWorkQueue2, sThreadFactory2);
    }
}
