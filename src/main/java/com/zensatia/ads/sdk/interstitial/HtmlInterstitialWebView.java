/*
 * Builds the web view an interstitial shows and relays its page events to the interstitial
 * listener. The constructor calls init, which enables JavaScript through the base init and
 * installs an HtmlWebViewClient wrapping an adapter; the client reports the first finished page as
 * loaded and a followed link as a click.
 */
package com.zensatia.ads.sdk.interstitial;

import android.content.Context;

import com.zensatia.ads.sdk.WErrorCode;
import com.zensatia.ads.sdk.common.BaseHtmlWebView;
import com.zensatia.ads.sdk.common.HtmlWebViewClient;
import com.zensatia.ads.sdk.common.HtmlWebViewListener;

/**
 * WebView for interstitial creatives. Page events go through an HtmlWebViewClient to the
 * interstitial listener.
 */
public class HtmlInterstitialWebView extends BaseHtmlWebView {

    public HtmlInterstitialWebView(Context context, CustomEventInterstitial.CustomEventInterstitialListener customEventInterstitialListener) {
        super(context);

        init(customEventInterstitialListener);
    }

    public void init(final CustomEventInterstitial.CustomEventInterstitialListener customEventInterstitialListener) {
        super.init();

        // The client is given this web view, but the adapter's onLoaded drops it and only signals
        // that the interstitial loaded.
        setWebViewClient(new HtmlWebViewClient(new HtmlInterstitialWebViewListener(customEventInterstitialListener), this));
    }

    /**
     * Lets the creative's scripts keep data in DOM storage and web databases.
     */
    public void enableJavascriptCaching() {
        getSettings().setDomStorageEnabled(true);
        getSettings().setDatabaseEnabled(true);
    }

    static class HtmlInterstitialWebViewListener implements HtmlWebViewListener {
        private final CustomEventInterstitial.CustomEventInterstitialListener mCustomEventInterstitialListener;

        public HtmlInterstitialWebViewListener(CustomEventInterstitial.CustomEventInterstitialListener customEventInterstitialListener) {
            mCustomEventInterstitialListener = customEventInterstitialListener;
        }

        @Override
        public void onLoaded(BaseHtmlWebView htmlWebView) {
            mCustomEventInterstitialListener.onInterstitialLoaded();
        }

        /**
         * The error code is passed through unchanged.
         */
        @Override
        public void onFailed(WErrorCode errorCode) {
            mCustomEventInterstitialListener.onInterstitialFailed(errorCode);
        }

        @Override
        public void onClicked() {
            mCustomEventInterstitialListener.onInterstitialClicked();
        }

        /**
         * The interstitial listener has no collapse event, so this does nothing.
         */
        @Override
        public void onCollapsed() {
        }
    }
}
