package com.zensatia.ads.sdk.common.type;

/**
 * Platform sent with a request.
 */
public enum PlatformType {
    /**
     * The only value; sent as AdRequest.ptype.
     */
    MOBILE
}
