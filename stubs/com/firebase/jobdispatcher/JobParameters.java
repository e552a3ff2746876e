// Stand-in for firebase-jobdispatcher (not served in a usable form): the members this project calls, written from its callers.
package com.firebase.jobdispatcher;

import android.os.Bundle;

/**
 * The job a JobService is asked to run: its tag and extras (never null; empty when the job had none).
 */
public final class JobParameters {
    private final String tag;
    private final Bundle extras;

    JobParameters(String tag, Bundle extras) {
        this.tag = tag;
        this.extras = extras != null ? extras : new Bundle();
    }

    public String getTag() {
        return tag;
    }

    public Bundle getExtras() {
        return extras;
    }
}
