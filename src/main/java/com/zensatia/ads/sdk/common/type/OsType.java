package com.zensatia.ads.sdk.common.type;

/**
 * Operating system sent with a request.
 */
public enum OsType {
    /**
     * The only value; every request from this SDK reports ANDROID.
     */
    ANDROID
}
