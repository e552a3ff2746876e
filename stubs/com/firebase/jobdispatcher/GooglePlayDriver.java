// Stand-in for firebase-jobdispatcher (not served in a usable form): the members this project calls, written from its callers.
package com.firebase.jobdispatcher;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

/**
 * The scheduler behind FirebaseJobDispatcher. A scheduled job waits in the main thread's queue
 * until its window opens (and, with Constraint.ON_ANY_NETWORK, until a network is up), then its
 * JobService is started with ACTION_EXECUTE, the tag and the extras.
 */
public final class GooglePlayDriver {
    static final String ACTION_EXECUTE = "com.firebase.jobdispatcher.ACTION_EXECUTE";
    static final String EXTRA_TAG = "com.firebase.jobdispatcher.TAG";
    static final String EXTRA_EXTRAS = "com.firebase.jobdispatcher.EXTRAS";
    /** How long a job that waits for a network sleeps before it checks again. */
    private static final long NETWORK_RECHECK_MILLIS = 30000L;

    private final Context context;
    private final Handler handler = new Handler(Looper.getMainLooper());

    public GooglePlayDriver(Context context) {
        Context appContext = context.getApplicationContext();
        this.context = appContext != null ? appContext : context;
    }

    void schedule(Job job) {
        post(job, job.trigger.windowStart * 1000L);
    }

    /** Drops every job that has not started yet. */
    void cancelAll() {
        handler.removeCallbacksAndMessages(this);
    }

    private void post(final Job job, long delayMillis) {
        // The driver is the token of its runnables, so cancelAll() removes exactly these.
        handler.postAtTime(new Runnable() {
            @Override
            public void run() {
                execute(job);
            }
        }, this, SystemClock.uptimeMillis() + delayMillis);
    }

    private void execute(Job job) {
        if (job.hasConstraint(Constraint.ON_ANY_NETWORK) && !isNetworkConnected()) {
            post(job, NETWORK_RECHECK_MILLIS);
            return;
        }
        context.startService(new Intent(ACTION_EXECUTE)
                .setClass(context, job.service)
                .putExtra(EXTRA_TAG, job.tag)
                .putExtra(EXTRA_EXTRAS, job.extras));
    }

    private boolean isNetworkConnected() {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = cm != null ? cm.getActiveNetworkInfo() : null;
        return info != null && info.isConnected();
    }
}
