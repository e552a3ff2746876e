package com.ixnenex.droidutils;

import java.util.Map;

/**
 * Typed reads from the untyped maps that Firebase and Gson produce, where whole numbers may come
 * back as Long or Double. A missing key or null value reads as null, 0 or false.
 */
public final class MapUtils {

    private MapUtils() {
    }

    public static Object get(Map<String, ?> map, String key) {
        return map == null ? null : map.get(key);
    }

    public static String getString(Map<String, ?> map, String key) {
        Object value = get(map, key);
        return value == null ? null : value.toString();
    }

    public static int getInt(Map<String, ?> map, String key) {
        Object value = get(map, key);
        return value instanceof Number ? ((Number) value).intValue() : 0;
    }

    public static long getLong(Map<String, ?> map, String key) {
        Object value = get(map, key);
        return value instanceof Number ? ((Number) value).longValue() : 0;
    }

    public static boolean getBoolean(Map<String, ?> map, String key) {
        Object value = get(map, key);
        return value instanceof Boolean && (Boolean) value;
    }
}
