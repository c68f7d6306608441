package com.zensatia.ads.sdk.common;

/**
 * Orientation a full-screen creative is shown in. DEVICE keeps the orientation the device has.
 * It travels to the interstitial activity as a Serializable intent extra, as every enum can.
 */
public enum CreativeOrientation {
    /**
     * The only value, so lockOrientation never has to branch on it.
     */
    DEVICE
}
