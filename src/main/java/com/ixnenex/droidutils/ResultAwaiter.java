package com.ixnenex.droidutils;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

/**
 * Hands one result (or exception) from a callback thread to a thread blocked in awaitResult.
 * The first result or exception set wins; later ones are ignored.
 */
public class ResultAwaiter<T> {

    private final CountDownLatch latch = new CountDownLatch(1);
    private volatile int timeoutSeconds = 30;
    private volatile T result;
    private volatile Exception exception;

    public void setTimeoutSeconds(int timeoutSeconds) {
        this.timeoutSeconds = timeoutSeconds;
    }

    public synchronized void setResult(T result) {
        if (latch.getCount() == 0)
            return;
        this.result = result;
        latch.countDown();
    }

    public synchronized void setException(Exception exception) {
        if (latch.getCount() == 0)
            return;
        this.exception = exception != null ? exception : new Exception("Operation failed without an exception");
        latch.countDown();
    }

    /**
     * Blocks until a result or exception is set. Rethrows the exception that was set, or throws
     * TimeoutException once the timeout passes without either.
     */
    public T awaitResult() throws Exception {
        if (!latch.await(timeoutSeconds, TimeUnit.SECONDS))
            throw new TimeoutException("No result within " + timeoutSeconds + " seconds");
        if (exception != null)
            throw exception;
        return result;
    }
}
