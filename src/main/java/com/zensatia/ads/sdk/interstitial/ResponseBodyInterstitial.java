package com.zensatia.ads.sdk.interstitial;

import android.util.LruCache;

/**
 * Interstitial whose creative is the markup of the ad response. The web views made ahead of
 * show are kept in one cache shared by every instance, keyed by the broadcast identifier.
 */
public abstract class ResponseBodyInterstitial extends CustomEventInterstitial {
    /**
     * At most 10 web views are made ahead; adding an eleventh evicts the least recently used one.
     */
    private static final int MAX_CACHED_WEB_VIEWS = 10;

    private static final LruCache<Long, HtmlInterstitialWebView> s_webViewCache =
            new LruCache<>(MAX_CACHED_WEB_VIEWS);

    /**
     * Callers synchronize on the returned cache around each access.
     */
    static LruCache<Long, HtmlInterstitialWebView> getWebViewCache() {
        return s_webViewCache;
    }
}
