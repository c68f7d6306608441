package com.zensatia.ads.sdk.common.type;

/**
 * Native ad asset.
 */
public enum AssetType {
    /**
     * Sent in AdRequest.assetTypes for the slots the layout has a view for.
     */
    TITLE, DESC, ICON_IMAGE, MAIN_IMAGE, CTA, SPONSORED
}
