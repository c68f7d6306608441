package com.zensatia.ads.sdk.common;

import android.content.Context;

import com.zensatia.ads.sdk.common.type.ApiType;

/**
 * WebView that shows an HTML creative given as markup.
 */
public class BaseHtmlWebView extends BaseWebView {
    private ApiType mApi;

    public BaseHtmlWebView(Context context) {
        super(context);
    }

    /**
     * Creatives run scripts, so JavaScript is turned on.
     */
    public void init() {
        getSettings().setJavaScriptEnabled(true);
    }

    /**
     * The API the creative was served for (OM or none).
     */
    public void setApi(ApiType api) {
        mApi = api;
    }

    public void loadHtmlResponse(String html) {
        // With a null base URL the page gets about:blank as its origin, and relative links in the
        // markup do not resolve.
        loadDataWithBaseURL(null, html, "text/html", "utf-8", null);
    }
}
