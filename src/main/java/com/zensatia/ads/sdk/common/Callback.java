package com.zensatia.ads.sdk.common;

import com.zensatia.ads.sdk.WErrorCode;

/**
 * Receives the result of an asynchronous SDK call; the value may be null when the code is not
 * SUCCESS.
 */
public interface Callback<T> {
    /**
     * Callers check errorCode before reading result.
     */
    void onResult(T result, WErrorCode errorCode);
}
