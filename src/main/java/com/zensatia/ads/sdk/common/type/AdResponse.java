package com.zensatia.ads.sdk.common.type;

import java.io.Serializable;
import java.util.List;

/**
 * The ad in a server reply (AdResult.data); the field names are the JSON keys.
 */
public class AdResponse implements Serializable {
    /** HTML markup of a banner or interstitial. */
    public String adm;
    /**
     * Serializable too, so the whole response can travel in an intent extra.
     */
    public AdResponseNativeAd nativeAd;
    /** Click tracker URLs. */
    public List<String> ctrackers;
    /** Impression tracker URLs. */
    public List<String> itrackers;
    /** Size in dp; a negative value means match-parent. */
    public int adSizeW;
    /**
     * Same rule as adSizeW.
     */
    public int adSizeH;
    public boolean video;
    /** 0 or less disables refresh. */
    public int autoRefreshTimeSec;
    public ApiType api;
}
