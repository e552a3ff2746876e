// Stand-in for firebase-jobdispatcher (not served in a usable form): the members this project calls, written from its callers.
package com.firebase.jobdispatcher;

/**
 * Builds jobs and hands them to the driver that runs them.
 */
public final class FirebaseJobDispatcher {
    private final GooglePlayDriver driver;

    public FirebaseJobDispatcher(GooglePlayDriver driver) {
        this.driver = driver;
    }

    public Job.Builder newJobBuilder() {
        return new Job.Builder();
    }

    /** Schedules the job; a job that cannot be built never gets here (Job.Builder.build throws). */
    public void mustSchedule(Job job) {
        driver.schedule(job);
    }

    /** Cancels every job of this dispatcher that has not started yet. */
    public void cancelAll() {
        driver.cancelAll();
    }
}
