package com.zensatia.ads.sdk;

/**
 * Result of an SDK request. toString() gives the constant's name, which the mediation adapters
 * pass on as the failure reason.
 */
public enum WErrorCode {
    /**
     * Failure reasons are the constant names, so renaming a constant changes the reported reason
     * string.
     */
    SUCCESS,
    NO_FILL,
    INVALID_AD_CONFIGURATION,
    INTERNAL_ERROR,
    NETWORK_TIMEOUT,
    NETWORK_NOT_AVAILABLE,
    CANCELLED,
    UNKNOWN_ERROR;

    /**
     * Maps the code of an ad server reply: 0 success, 1 no fill, 2 invalid ad configuration,
     * 3 internal error; any other code is UNKNOWN_ERROR.
     */
    public static WErrorCode fromServerCode(int code) {
        switch (code) {
            case 0:
                return SUCCESS;
            case 1:
                return NO_FILL;
            case 2:
                return INVALID_AD_CONFIGURATION;
            case 3:
                return INTERNAL_ERROR;
            // Negative and unlisted codes alike land here; no code throws.
            default:
                return UNKNOWN_ERROR;
        }
    }
}
