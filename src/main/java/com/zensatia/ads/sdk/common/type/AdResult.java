package com.zensatia.ads.sdk.common.type;

/**
 * A reply of the ad server: its result code (see WErrorCode.fromServerCode) and the ad.
 */
public class AdResult {
    /**
     * Boxed: null when the reply has no code.
     */
    public Integer code;
    public AdResponse data;
}
