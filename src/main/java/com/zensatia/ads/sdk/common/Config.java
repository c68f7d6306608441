package com.zensatia.ads.sdk.common;

import android.text.TextUtils;

/**
 * Where the SDK sends its ad requests.
 */
public class Config {
    public static final String API_BASE_URL = "https://ad.adnetwork.example";

    /**
     * One override for the whole process, shared by every caller.
     */
    private static String s_apiBaseUrl = null;

    /**
     * The URL set by setAPIBaseURL, otherwise the default one.
     */
    public static String getAPIBaseURL() {
        // A null or empty override falls back to API_BASE_URL, so setAPIBaseURL(null) restores the
        // default.
        if (!TextUtils.isEmpty(s_apiBaseUrl)) {
            return s_apiBaseUrl;
        }
        return API_BASE_URL;
    }

    /**
     * Replaces the base URL of the ad API ("/ad/" is appended to it).
     */
    public static void setAPIBaseURL(String urlString) {
        s_apiBaseUrl = urlString;
    }
}
