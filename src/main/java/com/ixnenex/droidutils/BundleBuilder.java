/*
 * Collects string and int entries into one Bundle through chained calls, each put returning the
 * builder itself.
 */
package com.ixnenex.droidutils;

import android.os.Bundle;

/**
 * Fluent builder for a Bundle.
 */
public class BundleBuilder {

    private final Bundle bundle = new Bundle();

    public BundleBuilder putString(String key, String value) {
        bundle.putString(key, value);
        return this;
    }

    public BundleBuilder putInt(String key, int value) {
        bundle.putInt(key, value);
        return this;
    }

    /**
     * Returns the builder's own Bundle rather than a copy, so later put calls still change it.
     */
    public Bundle build() {
        return bundle;
    }
}
