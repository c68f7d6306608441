package com.zensatia.ads.sdk.banner;

import android.content.Context;
import android.view.View;

import com.zensatia.ads.sdk.WErrorCode;
import com.zensatia.ads.sdk.common.type.AdResponse;

/**
 * A kind of banner creative: loads an ad response into a view and reports to the listener.
 */
public abstract class CustomEventBanner {

    /**
     * Callbacks a banner creative uses to report its load result and the user's interactions with
     * it.
     */
    public interface CustomEventBannerListener {
        void onBannerLoaded(View bannerView);

        void onBannerFailed(WErrorCode errorCode);

        void onBannerClicked();

        void onBannerExpanded();

        void onBannerCollapsed();

        void onBannerImpression();

        void onLeaveApplication();
    }

    /**
     * The listener passed here receives the outcome of this load, either a view to show or an
     * error code.
     */
    protected abstract void loadBanner(Context context, AdResponse adData,
                                       CustomEventBannerListener customEventBannerListener);

    protected abstract void onInvalidate();

    protected abstract void trackMpxAndThirdPartyImpressions();
}
