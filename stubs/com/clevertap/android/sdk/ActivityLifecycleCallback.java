// Stand-in for the CleverTap SDK 2.x (served versions lack this API): the members this project calls, written from its callers.
package com.clevertap.android.sdk;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

/**
 * Follows the app's activities so that each CleverTap event records the screen it happened on.
 */
public final class ActivityLifecycleCallback {
    /** Simple name of the resumed activity, or null while none is in front. */
    static volatile String currentActivity;

    private ActivityLifecycleCallback() {
    }

    public static synchronized void register(Application application) {
        application.registerActivityLifecycleCallbacks(new Application.ActivityLifecycleCallbacks() {
            @Override
            public void onActivityResumed(Activity activity) {
                currentActivity = activity.getClass().getSimpleName();
            }

            @Override
            public void onActivityPaused(Activity activity) {
                currentActivity = null;
            }

            @Override
            public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
            }

            @Override
            public void onActivityStarted(Activity activity) {
            }

            @Override
            public void onActivityStopped(Activity activity) {
            }

            @Override
            public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
            }

            @Override
            public void onActivityDestroyed(Activity activity) {
            }
        });
    }
}
