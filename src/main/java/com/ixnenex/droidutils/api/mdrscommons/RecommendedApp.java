package com.ixnenex.droidutils.api.mdrscommons;

import com.google.gson.internal.LinkedTreeMap;

/**
 * One entry of the application metadata list "recommended_apps", read from the map Gson made of
 * it: keys name, description, logo_url and download_url. A missing key reads as null.
 */
public class RecommendedApp {
    private final String name;
    private final String description;
    private final String logoUrl;
    private final String downloadUrl;

    public RecommendedApp(LinkedTreeMap map) {
        name = value(map, "name");
        description = value(map, "description");
        logoUrl = value(map, "logo_url");
        downloadUrl = value(map, "download_url");
    }

    private static String value(LinkedTreeMap map, String key) {
        Object value = map.get(key);
        return value != null ? value.toString() : null;
    }

    public String getName() {
        return name;
    }

    public String getDescription() {
        return description;
    }

    public String getLogoUrl() {
        return logoUrl;
    }

    public String getDownloadUrl() {
        return downloadUrl;
    }
}
