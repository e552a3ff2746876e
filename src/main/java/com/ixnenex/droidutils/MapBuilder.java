/*
 * Accumulates key-value pairs in a HashMap through chained add calls; a repeated key keeps its
 * last value, and build returns the live map, not a copy.
 */
package com.ixnenex.droidutils;

import java.util.HashMap;
import java.util.Map;

/**
 * Fluent builder for the attribute maps handed to AnalyticsProvider.recordAction.
 */
public class MapBuilder {

    private final Map<String, Object> map = new HashMap<>();

    private MapBuilder() {
    }

    public static MapBuilder newInstance() {
        return new MapBuilder();
    }

    public MapBuilder add(String key, Object value) {
        map.put(key, value);
        return this;
    }

    public Map<String, Object> build() {
        return map;
    }
}
