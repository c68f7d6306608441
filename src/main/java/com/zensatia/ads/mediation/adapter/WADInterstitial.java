/*
 * Interstitial adapter that wraps the SDK's WInterstitial and maps its callbacks onto
 * BaseInterstitial's notify methods. requestInterstitial builds and loads an ad object from
 * AdContext extras. show displays whatever was last requested, and pause, resume and destroy pass
 * through to it.
 */
package com.zensatia.ads.mediation.adapter;

import android.app.Activity;
import android.content.Context;

import com.zensatia.ads.mediation.AdContext;
import com.zensatia.ads.mediation.AdManager;
import com.zensatia.ads.sdk.WErrorCode;
import com.zensatia.ads.sdk.WSdk;
import com.zensatia.ads.sdk.interstitial.WInterstitial;

public class WADInterstitial extends BaseInterstitial {
    /**
     * Same SDK setup as the banner adapter: init with "pub.id" and enable AdManager's mediation
     * tracker.
     */
    public static void onInit(Context context, AdContext adContext) {
        WSdk.init(context, adContext.getExtraValue("pub.id"));
        AdManager.enableMediationTracker(true);
    }

    /**
     * Null until the first request and again after onDestroy; show and each lifecycle method check
     * for that.
     */
    private WInterstitial interstitial;
    public WADInterstitial() {
    }

    /**
     * A new WInterstitial is created on every request, and the previous one is destroyed. Unlike
     * the banner adapter, notifyRequest() is never called here, so no timeout runs.
     */
    @Override
    public void requestInterstitial(Context context, AdContext adContext) {
        String appKey = adContext.getExtraValue("app.id");
        String unitId = adContext.getExtraValue("id");
        // Test mode only when the extra is exactly "true"; missing or other values mean live ads.
        boolean testing = "true".equals(adContext.getExtraValue("app.test"));
        if (interstitial != null) {
            interstitial.destroy();
        }
        // The cast requires an Activity; any other Context throws ClassCastException here.
        interstitial = new WInterstitial((Activity) context, appKey, unitId);
        interstitial.setTesting(testing);
        interstitial.setInterstitialAdListener(new WInterstitial.InterstitialAdListener() {
            @Override
            public void onInterstitialLoaded(WInterstitial interstitial) {
                // If reporting success throws, the request is reported as failed instead.
                try {
                    notifyLoaded();
                } catch (Exception e) {
                    notifyFailed();
                }
            }

            @Override
            public void onInterstitialShown(WInterstitial interstitial) {
                notifyShown();
            }

            @Override
            public void onInterstitialDismissed(WInterstitial interstitial) {
                notifyDismissed();
            }

            @Override
            public void onInterstitialClicked(WInterstitial interstitial) {
                notifyClicked();
            }

            @Override
            public void onInterstitialFailed(WInterstitial interstitial, WErrorCode errorCode) {
                // Failures go out with the base default reason; errorCode is not included.
                notifyFailed();
            }
        });
        interstitial.load();
    }

    @Override
    public void show() {
        // Without a prior request this does nothing and reports nothing.
        if (interstitial != null) {
            interstitial.show();
        }
    }

    @Override
    public void onDestroy() {
        if (interstitial != null) {
            interstitial.destroy();
            interstitial = null;
        }
    }

    @Override
    public void onPause() {
        if (interstitial != null) {
            interstitial.pause();
        }
    }

    @Override
    public void onResume() {
        if (interstitial != null) {
            interstitial.resume();
        }
    }
}
