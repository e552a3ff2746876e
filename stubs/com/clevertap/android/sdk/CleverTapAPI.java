// Stand-in for the CleverTap SDK 2.x (served versions lack this API): the members this project calls, written from its callers.
package com.clevertap.android.sdk;

import android.content.Context;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * User analytics without an analytics server: profile updates and events (with the screen they
 * happened on) are queued in memory until flush() hands them over, which here means logging them.
 */
public class CleverTapAPI {
    private static final String TAG = "CleverTap";
    private static CleverTapAPI instance;
    private static int debugLevel;

    public final ProfileHandler profile = new ProfileHandler();
    public final EventHandler event = new EventHandler();

    private final List<String> queue = new ArrayList<>();

    private CleverTapAPI() {
    }

    public static synchronized CleverTapAPI getInstance(Context context) {
        if (context == null)
            throw new IllegalArgumentException("Context must not be null");
        if (instance == null)
            instance = new CleverTapAPI();
        return instance;
    }

    /** At 1 and above each queued profile update and event is also logged. */
    public static void setDebugLevel(int level) {
        debugLevel = level;
    }

    /** Personalization keeps the profile on the device; with no device-side use here, nothing changes. */
    public void enablePersonalization() {
    }

    /** Sends the queue: with no server, its entries are written to the log and dropped. */
    public synchronized void flush() {
        for (String queued : queue) {
            Log.i(TAG, "Sent " + queued);
        }
        queue.clear();
    }

    private synchronized void enqueue(String entry) {
        queue.add(entry);
        if (debugLevel > 0)
            Log.d(TAG, "Queued " + entry);
    }

    public class ProfileHandler {
        public void push(Map<String, Object> properties) {
            enqueue("profile " + properties);
        }
    }

    public class EventHandler {
        public void push(String eventName) {
            push(eventName, null);
        }

        public void push(String eventName, Map<String, Object> properties) {
            enqueue("event " + eventName + (properties != null ? " " + properties : "")
                    + " on " + ActivityLifecycleCallback.currentActivity);
        }
    }
}
