package com.zensatia.ads.sdk.common;

import android.content.Context;

import com.google.android.gms.ads.identifier.AdvertisingIdClient;

/**
 * Reads the advertising id from Google Play services.
 */
public final class GooglePlayHelper {
    private GooglePlayHelper() {
    }

    public static class AdvertisingInfo {
        public final String advertisingId;

        AdvertisingInfo(String advertisingId) {
            this.advertisingId = advertisingId;
        }
    }

    /**
     * Blocking; must not run on the main thread.
     */
    public static AdvertisingInfo fetchAdvertisingInfoSync(Context context) throws Exception {
        // getAdvertisingIdInfo throws when Play services is missing or unavailable; the exception
        // reaches the caller unchanged.
        return new AdvertisingInfo(AdvertisingIdClient.getAdvertisingIdInfo(context).getId());
    }
}
