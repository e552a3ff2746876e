/*
 * Defines the analytics contract: set up with the Application, then attach a user profile, record
 * named actions (with or without attributes) and payments, and flush.
 */
package com.ixnenex.droidutils.analytics;

import android.app.Application;

import com.ixnenex.droidutils.api.mdrscommons.Payment;

import java.util.Map;

public interface AnalyticsProvider {

    void initialize(Application application);
    void setUserProfile(String userId, String email);
    void recordAction(String action);
    void recordAction(String action, Map<String, Object> attributes);
    void recordPayment(Payment payment);
    void flush();

    /**
     * A do-nothing provider whose every method is empty, so callers can keep a non-null provider
     * that drops every call.
     */
    AnalyticsProvider EMPTY = new AnalyticsProvider() {
        @Override
        public void initialize(Application application) {}

        @Override
        public void setUserProfile(String userId, String email) {}

        @Override
        public void recordAction(String action) {}

        @Override
        public void recordAction(String action, Map<String, Object> attributes) {}

        @Override
        public void recordPayment(Payment payment) {}

        @Override
        public void flush() {}


    };

}
