package com.zensatia.ads.sdk.common.type;

/**
 * API a creative uses; OM is Open Measurement.
 */
public enum ApiType {
    /**
     * A null api in AdResponse means the creative uses none.
     */
    OM
}
