package com.ixnenex.droidutils;

import com.google.gson.Gson;

/**
 * One shared Gson with default settings, so untyped JSON objects come back as LinkedTreeMap.
 */
public final class GsonUtils {

    private static final Gson gson = new Gson();

    private GsonUtils() {
    }

    public static <T> T from(String json, Class<T> classOfT) {
        return gson.fromJson(json, classOfT);
    }

    public static String to(Object object) {
        return gson.toJson(object);
    }
}
