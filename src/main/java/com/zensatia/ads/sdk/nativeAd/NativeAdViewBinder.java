package com.zensatia.ads.sdk.nativeAd;

import android.content.Context;

import com.zensatia.ads.sdk.common.type.AssetType;

import java.util.ArrayList;
import java.util.List;

/**
 * Names the layout a native ad is inflated from and the view ids in it for each asset slot; an id
 * left at 0 means the layout has no view for that slot.
 */
public class NativeAdViewBinder {

    /**
     * Builds a binder for one layout.
     */
    public static class Builder {
        private final int mLayoutResId;
        private int mTitleResId;
        private int mDescResId;
        private int mMainImageResId;
        private int mIconImageResId;
        private int mCtaResId;
        private int mOptoutResId;
        private int mSponsoredResId;

        /**
         * Instantiates a new Builder.
         *
         * @param layoutResId the layout res id
         */
        public Builder(int layoutResId) {
            // The layout id has no setter, so it is fixed once the builder exists.
            mLayoutResId = layoutResId;
        }

        /**
         * The setters may be called in any order and more than once; the last value wins, and
         * passing 0 removes the slot.
         */
        public Builder titleResId(int resId) {
            mTitleResId = resId;
            return this;
        }

        public Builder descResId(int resId) {
            mDescResId = resId;
            return this;
        }

        public Builder mainImageResId(int resId) {
            mMainImageResId = resId;
            return this;
        }

        public Builder iconImageResId(int resId) {
            mIconImageResId = resId;
            return this;
        }

        public Builder ctaResId(int resId) {
            mCtaResId = resId;
            return this;
        }

        public Builder optoutResId(int resId) {
            mOptoutResId = resId;
            return this;
        }

        public Builder sponsoredResId(int resId) {
            mSponsoredResId = resId;
            return this;
        }

        public NativeAdViewBinder build() {
            return new NativeAdViewBinder(this);
        }
    }

    /**
     * The binder reads the builder's fields directly, so a setter called on the builder after
     * build() also changes every binder already built from it.
     */
    private final Builder mIds;

    private NativeAdViewBinder(Builder builder) {
        mIds = builder;
    }

    /**
     * Each slot getter returns 0 for a slot that was never set.
     */
    public int getLayoutResId() {
        return mIds.mLayoutResId;
    }

    public int getTitleResId() {
        return mIds.mTitleResId;
    }

    public int getDescResId() {
        return mIds.mDescResId;
    }

    public int getMainImageResId() {
        return mIds.mMainImageResId;
    }

    public int getIconImageResId() {
        return mIds.mIconImageResId;
    }

    public int getOptoutResId() {
        return mIds.mOptoutResId;
    }

    public int getSponsoredResId() {
        return mIds.mSponsoredResId;
    }

    public int getCtaResId() {
        return mIds.mCtaResId;
    }

    /**
     * Gets the assets the layout has a view for; the opt-out image is not an asset and is bound
     * whenever the response has one.
     *
     * @return the desired assets
     */
    public List<AssetType> getDesiredAssets() {
        // Listed in slot order: title, description, main image, icon, CTA, sponsored. This differs
        // from the AssetType declaration order.
        List<AssetType> assets = new ArrayList<>();
        add(assets, mIds.mTitleResId, AssetType.TITLE);
        add(assets, mIds.mDescResId, AssetType.DESC);
        add(assets, mIds.mMainImageResId, AssetType.MAIN_IMAGE);
        add(assets, mIds.mIconImageResId, AssetType.ICON_IMAGE);
        add(assets, mIds.mCtaResId, AssetType.CTA);
        add(assets, mIds.mSponsoredResId, AssetType.SPONSORED);
        return assets;
    }

    private static void add(List<AssetType> assets, int resId, AssetType type) {
        // A valid resource id is never 0, so 0 marks a slot the layout does not have.
        if (resId != 0) {
            assets.add(type);
        }
    }

    /**
     * Creates the view the native ad is bound into.
     *
     * @param context  the context
     * @param nativeAd the native ad
     * @return the native ad view
     */
    public NativeAdView createView(Context context, NativeAd nativeAd) {
        // Makes a new view on each call; the binder keeps no reference to it.
        return new NativeAdView(context, nativeAd);
    }
}
