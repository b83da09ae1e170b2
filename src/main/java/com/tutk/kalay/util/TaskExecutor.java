/*
 * Runs background work on two lazily built pools. One scheduler is shared by all callers for
 * delayed one-shot tasks, and each instance has its own thread pool for immediate tasks. Each
 * entry point first calls its ensure method, which uses double-checked locking on the class to
 * build the pool, or rebuild it after shutdown, before handing over the task.
 */
package com.tutk.kalay.util;

import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class TaskExecutor {

    int corePoolSize;
    int maxPoolSize;
    long keepAliveMs;
    private static volatile ScheduledThreadPoolExecutor scheduler;
    volatile ThreadPoolExecutor pool;

    public TaskExecutor(int corePoolSize, int maxPoolSize, long keepAliveMs) {
        this.corePoolSize = corePoolSize;
        this.maxPoolSize = maxPoolSize;
        this.keepAliveMs = keepAliveMs;
    }

    private static void ensureScheduler() {
        if (scheduler == null || scheduler.isShutdown() || scheduler.isTerminated()) {
            synchronized (TaskExecutor.class) {
                if (scheduler == null || scheduler.isShutdown() || scheduler.isTerminated()) {
                    // Five daemon threads, so pending scheduled tasks do not keep the process
                    // alive.
                    scheduler = new ScheduledThreadPoolExecutor(5, new ThreadFactory() {
                        @Override
                        public Thread newThread(Runnable r) {
                            Thread t = new Thread(r);
                            t.setDaemon(true);
                            return t;
                        }
                    });
                }
            }
        }
    }

    private void ensurePool() {
        if (pool == null || pool.isShutdown() || pool.isTerminated()) {
            synchronized (TaskExecutor.class) {
                if (pool == null || pool.isShutdown() || pool.isTerminated()) {
                    // The queue is unbounded, so ThreadPoolExecutor never starts threads past
                    // corePoolSize. Invalid sizes or a negative keepAliveMs throw
                    // IllegalArgumentException here, at the first submit rather than in the
                    // constructor.
                    pool = new ThreadPoolExecutor(corePoolSize, maxPoolSize, keepAliveMs, TimeUnit.MILLISECONDS, new LinkedBlockingQueue<Runnable>(), Executors.defaultThreadFactory(), new ThreadPoolExecutor.DiscardPolicy());
                }
            }
        }
    }

    /**
     * 定时执行一次
     */
    public static ScheduledFuture<?> schedule(Runnable runnable, long delayInMS) {
        ensureScheduler();
        return scheduler.schedule(runnable, delayInMS, TimeUnit.MILLISECONDS);
    }

    public Future<?> submit(Runnable task) {
        ensurePool();
        return pool.submit(task);
    }
}
