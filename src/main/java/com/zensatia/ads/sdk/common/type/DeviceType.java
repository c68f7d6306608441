package com.zensatia.ads.sdk.common.type;

/**
 * Device class sent with a request.
 */
public enum DeviceType {
    /**
     * The only value, so every request reports the same class.
     */
    MOBILE_OR_TABLET
}
