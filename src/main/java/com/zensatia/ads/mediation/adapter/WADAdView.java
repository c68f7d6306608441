/*
 * Banner adapter that wraps the SDK's BannerAdView inside the BaseAdView layout and forwards its
 * callbacks to the base notify methods. load builds the inner view on first use from AdContext
 * extras, starts loading and then arms the base timeout. Pause, resume and destroy pass through to
 * the inner view, and onDestroy drops it so the next load rebuilds it.
 */
package com.zensatia.ads.mediation.adapter;

import android.content.Context;
import android.graphics.Point;
import android.view.ViewGroup;

import com.zensatia.ads.mediation.AdContext;
import com.zensatia.ads.mediation.AdManager;
import com.zensatia.ads.mediation.util.DeviceUtil;
import com.zensatia.ads.sdk.WErrorCode;
import com.zensatia.ads.sdk.WSdk;
import com.zensatia.ads.sdk.banner.BannerAdView;

public class WADAdView extends BaseAdView {
    /**
     * Static setup: initializes the SDK with the "pub.id" extra and turns on AdManager's mediation
     * tracker.
     */
    public static void onInit(Context context, AdContext adContext) {
        WSdk.init(context, adContext.getExtraValue("pub.id"));
        AdManager.enableMediationTracker(true);
    }

    public WADAdView(Context context) {
        super(context);
    }

    private BannerAdView adView;

    /**
     * "app.id" and "id" are the SDK keys; test mode only for the exact string "true", and adaptive
     * sizing only for type "ADAPTIVE_BANNER".
     */
    public void initView(AdContext adContext) {

        String appKey = adContext.getExtraValue("app.id");
        String unitId = adContext.getExtraValue("id");
        adView = new BannerAdView(getContext(), appKey, unitId);
        boolean testing = "true".equals(adContext.getExtraValue("app.test"));
        adView.setTesting(testing);

        String type = adContext.getExtraValue("type");
        if ("ADAPTIVE_BANNER".equals(type)) {
            adView.setAdaptive(true);
        }

        adView.setBannerAdListener(new BannerAdView.BannerAdListener() {
            @Override
            public void onBannerClicked(BannerAdView bannerAdView) {
                notifyClicked();
            }

            @Override
            public void onBannerFailed(BannerAdView bannerAdView, WErrorCode errorCode) {
                // The SDK error code's toString becomes the failure reason.
                notifyFailed(errorCode.toString());
            }

            @Override
            public void onBannerLoaded(BannerAdView bannerAdView) {
                // If reporting success throws, the request is reported as failed instead.
                try {
                    notifyLoaded();
                } catch (Exception e) {
                    notifyFailed();
                }
            }

            @Override
            public void onBannerCollapsed(BannerAdView bannerAdView) {
            }

            @Override
            public void onBannerExpanded(BannerAdView bannerAdView) {
            }
        });

        // When parseSize returns null the banner fills the width and wraps its height.
        String sizeStr = adContext.getExtraValue("size");
        Point p = DeviceUtil.parseSize(getContext(), sizeStr, 1);

        if (p != null) {
            LayoutParams param = new LayoutParams(p.x, p.y);
            adView.setLayoutParams(param);
        } else {
            LayoutParams param = new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            adView.setLayoutParams(param);
        }
        addView(adView);
    }

    @Override
    public void load(AdContext adContext) {
        // The view is built only once, so extras in a later AdContext are ignored until onDestroy
        // clears adView.
        if (adView == null) {
            initView(adContext);
        }
        adView.loadAd();
        notifyRequest();
    }

    @Override
    public void onResume() {
        if (adView != null) {
            adView.resume();
        }
    }

    @Override
    public void onDestroy() {
        // Hidden and detached before destroy; nulling adView makes the next load call initView
        // again. BaseAdView.onClear also lands here.
        if (adView != null) {
            adView.setVisibility(GONE);
            removeView(adView);
            adView.destroy();
            adView = null;
        }
    }

    @Override
    public void onPause() {
        if (adView != null) {
            adView.pause();
        }
    }
}
