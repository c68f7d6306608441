package com.zensatia.ads.sdk.common.type;

/**
 * Kind of ad a request asks for.
 */
public enum AdType {
    /**
     * Sent as AdRequest.adType; exactly one kind per request.
     */
    BANNER, INTERSTITIAL, NATIVE
}
