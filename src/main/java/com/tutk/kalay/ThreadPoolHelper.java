/*
 * Builds a ThreadPoolExecutor lazily from the sizes given at construction and runs submitted tasks
 * on it. The pool is rebuilt whenever it is missing, shut down or terminated. submitTask calls
 * ensureExecutor first, so callers need no setup step.
 */
package com.tutk.kalay;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.Future;
import java.util.concurrent.LinkedBlockingDeque;
import java.util.concurrent.RejectedExecutionHandler;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class ThreadPoolHelper {

    private volatile ThreadPoolExecutor executor;
    private int corePoolSize;
    private int maximumPoolSize;
    private int keepAliveTime;

    public ThreadPoolHelper(int corePoolSize, int maximumPoolSize, int keepAliveTime) {
        this.corePoolSize = corePoolSize;
        this.maximumPoolSize = maximumPoolSize;
        this.keepAliveTime = keepAliveTime;
    }

    public void ensureExecutor() {
        // This is double-checked. The volatile field lets the unlocked check see a pool published
        // by another thread, and the second check under the lock stops two threads from both
        // building one.
        if (executor == null || executor.isShutdown() || executor.isTerminated()) {
            synchronized (ThreadPoolHelper.class) {
                if (executor == null || executor.isShutdown() || executor.isTerminated()) {
                    // keepAliveTime from the constructor is read as milliseconds.
                    TimeUnit unit = TimeUnit.MILLISECONDS;
                    BlockingQueue<Runnable> workQueue = new LinkedBlockingDeque<>();
                    RejectedExecutionHandler handler = new ThreadPoolExecutor.DiscardPolicy();

                    executor = new ThreadPoolExecutor(corePoolSize, maximumPoolSize, keepAliveTime, unit, workQueue, handler);
                }
            }
        }
    }


    public Future<?> submitTask(Runnable runnable) {
        ensureExecutor();
        return executor.submit(runnable);
    }

}
