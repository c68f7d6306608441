package com.zensatia.ads.sdk.common;

import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.zensatia.ads.sdk.common.util.BrowserUtils;

/**
 * Turns the page events of an HTML creative into listener calls: the first finished page is the
 * load, and a link the user follows is a click that opens the browser instead of the web view.
 */
public class HtmlWebViewClient extends WebViewClient {
    /**
     * Substrings matched against handler package names, in preference order.
     */
    private static final String[] BROWSER_PREFS = {"sec", "chrome", "google"};

    private HtmlWebViewListener mListener;
    private final BaseHtmlWebView mHtmlWebView;
    /**
     * Never reset, so later finished pages, such as after a redirect or a reload, are not
     * reported.
     */
    private boolean mLoaded;

    public HtmlWebViewClient(HtmlWebViewListener listener, BaseHtmlWebView htmlWebView) {
        mListener = listener;
        mHtmlWebView = htmlWebView;
    }

    @Override
    public void onPageFinished(WebView view, String url) {
        // Reported once, so the web view is handed on only once.
        if (mListener != null && !mLoaded) {
            mLoaded = true;
            mListener.onLoaded(mHtmlWebView);
        }
    }

    /**
     * The creative never navigates away. After destroy() a link does nothing.
     */
    @Override
    public boolean shouldOverrideUrlLoading(WebView view, String url) {
        if (mListener != null) {
            mListener.onClicked();
            BrowserUtils.launch(view.getContext(), url, BROWSER_PREFS);
        }
        // Returning true cancels the navigation in the web view even when no listener is set.
        return true;
    }

    public void destroy() {
        // Only the listener is dropped; the web view reference is kept.
        mListener = null;
    }
}
