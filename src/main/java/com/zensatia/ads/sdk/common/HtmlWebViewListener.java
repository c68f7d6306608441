package com.zensatia.ads.sdk.common;

import com.zensatia.ads.sdk.WErrorCode;

/**
 * Events of an HTML creative, reported by HtmlWebViewClient.
 */
public interface HtmlWebViewListener {
    /**
     * Receives the web view once its first page has finished.
     */
    void onLoaded(BaseHtmlWebView htmlWebView);

    void onFailed(WErrorCode errorCode);

    void onClicked();

    void onCollapsed();
}
