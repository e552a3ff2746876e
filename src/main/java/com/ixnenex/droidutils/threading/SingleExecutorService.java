package com.ixnenex.droidutils.threading;

import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.ThreadFactory;

/**
 * Runs every submitted task, in order, on one shared background thread. A task must not block on
 * another task submitted here, or both wait forever.
 */
public final class SingleExecutorService {

    public static final SingleExecutorService Instance = new SingleExecutorService();

    private final ExecutorService mExecutor = Executors.newSingleThreadExecutor(new ThreadFactory() {
        @Override
        public Thread newThread(Runnable runnable) {
            Thread thread = new Thread(runnable, "SingleExecutorService");
            // A daemon thread does not keep the process alive once everything else has ended.
            thread.setDaemon(true);
            return thread;
        }
    });

    private SingleExecutorService() {
    }

    public <T> Future<T> submit(Callable<T> callable) {
        return mExecutor.submit(callable);
    }
}
