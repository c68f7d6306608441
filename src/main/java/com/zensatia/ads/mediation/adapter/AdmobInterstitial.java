/*
 * Loads one interstitial per request and turns the SDK's callbacks into the base class
 * notifications. On a successful load it attaches a full-screen callback that reports shown,
 * clicked and dismissed, and then reports loaded. show() displays the last loaded ad on the
 * Activity from the request.
 */
package com.zensatia.ads.mediation.adapter;

import android.app.Activity;
import android.content.Context;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.interstitial.InterstitialAd;
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback;
import com.zensatia.ads.mediation.AdContext;

/**
 * Interstitial adapter around Google Mobile Ads' InterstitialAd. The ad unit is "id"
 * ("admob.interstitial.id" or the schedule tag "id=..."); the context must be an Activity.
 */
public class AdmobInterstitial extends BaseInterstitial {
    private Activity mActivity;
    private InterstitialAd mInterstitialAd;

    /**
     * A failed load passes the SDK's message on as the reason.
     */
    @Override
    public void requestInterstitial(Context context, AdContext adContext) {
        // The cast throws for a Context that is not an Activity.
        mActivity = (Activity) context;
        // Cleared so a show() before the new load completes does nothing.
        mInterstitialAd = null;
        InterstitialAd.load(context, adContext.getExtraValue("id"), new AdRequest.Builder().build(), new InterstitialAdLoadCallback() {
            @Override
            public void onAdLoaded(InterstitialAd interstitialAd) {
                mInterstitialAd = interstitialAd;
                interstitialAd.setFullScreenContentCallback(new FullScreenContentCallback() {
                    @Override
                    public void onAdShowedFullScreenContent() {
                        notifyShown();
                    }

                    @Override
                    public void onAdClicked() {
                        notifyClicked();
                    }

                    @Override
                    public void onAdDismissedFullScreenContent() {
                        notifyDismissed();
                    }
                });
                notifyLoaded();
            }

            @Override
            public void onAdFailedToLoad(LoadAdError loadAdError) {
                notifyFailed(loadAdError.getMessage());
            }
        });
        // Sent right after load is started; the load result arrives later through the callback.
        notifyRequest();
    }

    @Override
    public void show() {
        if (mInterstitialAd != null) {
            mInterstitialAd.show(mActivity);
        }
    }

    @Override
    public void onDestroy() {
        // Drops both references so neither the ad nor the Activity is held after teardown.
        mInterstitialAd = null;
        mActivity = null;
    }
}
