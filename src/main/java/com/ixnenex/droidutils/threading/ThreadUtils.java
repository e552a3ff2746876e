/*
 * Blocking helpers that take whole seconds and convert them to milliseconds, either to sleep or to
 * wait on an object's monitor, plus a matching notify. An interruption is caught and logged rather
 * than rethrown, so the call simply returns early.
 */
package com.ixnenex.droidutils.threading;

import com.ixnenex.droidutils.AppDelegateBase;
import com.ixnenex.droidutils.logging.Logger;

import java.util.concurrent.TimeUnit;

public final class ThreadUtils {
    private static final String TAG = ThreadUtils.class.getSimpleName();
    private static final Logger logger = AppDelegateBase.getInstance().getLogger(TAG);

    private ThreadUtils() {}

    public static void sleep(int seconds) {
        try {
            // Seconds become milliseconds, so 3 gives 3000.
            Thread.sleep(TimeUnit.MILLISECONDS.convert(seconds, TimeUnit.SECONDS));
        } catch (InterruptedException e) {
            logger.e(e);
        }
    }

    public static void sleep(long seconds) {
        try {
            Thread.sleep(TimeUnit.MILLISECONDS.convert(seconds, TimeUnit.SECONDS));
        } catch (InterruptedException e) {
            logger.e(e);
        }
    }

    public static void wait(Object object, int timeoutSeconds) {
        try {
            long timeout = TimeUnit.MILLISECONDS.convert(timeoutSeconds, TimeUnit.SECONDS);

            // Object.wait and notify require the caller to hold the object's monitor, hence the
            // synchronized block; the wait ends on a notify, on the timeout or on interruption.
            synchronized (object) {
                object.wait(timeout);
            }
        } catch (InterruptedException e) {
            logger.e(e);
        }
    }

    /**
     * Used by wait(Object), so a wait that is never notified returns after 30 seconds.
     */
    private static final int DEFAULT_TIMEOUT_SECONDS = 30;
    public static void wait(Object object) {
        wait(object, DEFAULT_TIMEOUT_SECONDS);
    }

    public static void notify(Object object) {
        synchronized (object) {
            // Wakes at most one thread waiting on this object's monitor.
            object.notify();
        }
    }
}
