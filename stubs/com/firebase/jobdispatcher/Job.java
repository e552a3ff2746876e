// Stand-in for firebase-jobdispatcher (not served in a usable form): the members this project calls, written from its callers.
package com.firebase.jobdispatcher;

import android.os.Bundle;

/**
 * A unit of work for a JobService: the service class, a tag handed to onStartJob, its extras, the
 * trigger window and the constraints. Built with FirebaseJobDispatcher.newJobBuilder().
 */
public final class Job {
    final Class<? extends JobService> service;
    final String tag;
    final Bundle extras;
    final Trigger trigger;
    final int[] constraints;

    private Job(Builder b) {
        service = b.service;
        tag = b.tag;
        extras = b.extras != null ? new Bundle(b.extras) : new Bundle();
        trigger = b.trigger != null ? b.trigger : Trigger.executionWindow(0, 0);
        constraints = b.constraints;
    }

    boolean hasConstraint(int constraint) {
        for (int c : constraints) {
            if (c == constraint)
                return true;
        }
        return false;
    }

    public static final class Builder {
        private Class<? extends JobService> service;
        private String tag;
        private Bundle extras;
        private Trigger trigger;
        private int[] constraints = new int[0];

        Builder() {
        }

        public Builder setService(Class<? extends JobService> service) {
            this.service = service;
            return this;
        }

        public Builder setTag(String tag) {
            this.tag = tag;
            return this;
        }

        public Builder setExtras(Bundle extras) {
            this.extras = extras;
            return this;
        }

        public Builder setTrigger(Trigger trigger) {
            this.trigger = trigger;
            return this;
        }

        public Builder setConstraints(int... constraints) {
            this.constraints = constraints != null ? constraints.clone() : new int[0];
            return this;
        }

        /**
         * Jobs are kept in memory, so every lifetime ends with the process.
         */
        public Builder setLifetime(int lifetime) {
            return this;
        }

        /**
         * @throws IllegalArgumentException when the service or the tag is missing.
         */
        public Job build() {
            if (service == null)
                throw new IllegalArgumentException("A job needs a service");
            if (tag == null || tag.isEmpty() || tag.length() > 100)
                throw new IllegalArgumentException("A job needs a tag of 1 to 100 characters");
            return new Job(this);
        }
    }
}
