package com.zensatia.ads.sdk.common.util;

import com.zensatia.ads.sdk.common.HttpHandler;

import java.util.List;

/**
 * Fires tracker URLs.
 */
public final class TrackerUtils {
    private TrackerUtils() {
    }

    /**
     * Sends a GET to each URL in the background; replies are not looked at.
     */
    public static void fireTrackers(List<String> urls) {
        // A null list fires nothing; duplicate URLs are each sent.
        if (urls == null) {
            return;
        }
        for (String url : urls) {
            new HttpHandler(url).request();
        }
    }
}
