/*
 * Contract between the SDK and one interstitial format: the format loads an ad, later shows it on
 * request, and reports each lifecycle step back through the listener passed to the load.
 */
package com.zensatia.ads.sdk.interstitial;

import android.app.Activity;

import com.zensatia.ads.sdk.WErrorCode;
import com.zensatia.ads.sdk.common.type.AdResponse;

/**
 * Root of the interstitial formats: loads an ad response and shows it. Events go back through
 * CustomEventInterstitialListener.
 */
public abstract class CustomEventInterstitial {

    protected abstract void loadInterstitial(Activity activity,
                                             AdResponse adData,
                                             CustomEventInterstitialListener customEventInterstitialListener);

    /**
     * Called after loadInterstitial; HtmlInterstitial reads the activity, ad and identifier that
     * its load stored.
     */
    protected abstract void showInterstitial();

    public interface CustomEventInterstitialListener {
        void onInterstitialLoaded();

        void onInterstitialFailed(WErrorCode errorCode);

        void onInterstitialShown();

        void onInterstitialClicked();

        void onInterstitialImpression();

        void onInterstitialDismissed();

        void onLeaveApplication();
    }
}
