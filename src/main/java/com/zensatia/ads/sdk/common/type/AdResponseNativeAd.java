package com.zensatia.ads.sdk.common.type;

import java.io.Serializable;
import java.util.List;

/**
 * The assets of a native ad; the field names are the JSON keys, images are URLs.
 */
public class AdResponseNativeAd implements Serializable {
    public List<AssetType> assetTypes;
    public String title;
    public String desc;
    public String cta;
    public String sponsored;
    public String img_icon;
    public String img_main;
    /**
     * Opt-out image and its target URL; they have no AssetType, so they are never requested as
     * assets.
     */
    public String optoutimg;
    public String optouturl;
    /** Landing page opened on a click. */
    public String link;
}
