/*
 * Renders an HTML banner ad. loadBanner puts full-size page styling in front of the response
 * markup, adds Open Measurement scripts when the response names that API, and hands the result to
 * an HtmlBannerWebView, which reports the load outcome to the banner listener. onInvalidate tears
 * that view down again.
 */
package com.zensatia.ads.sdk.banner;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import com.zensatia.ads.sdk.common.type.AdResponse;
import com.zensatia.ads.sdk.common.type.ApiType;
import com.zensatia.ads.sdk.omsdk.util.AdLoader;

import java.lang.ref.WeakReference;

public class HtmlBanner extends CustomEventBanner {
    private HtmlBannerWebView mHtmlBannerWebView;

    public static final String TAG = "HtmlBanner";
    /**
     * Stays false until loadBanner runs and is read through isBannerImpressionPixelCountEnabled.
     */
    private boolean mBannerImpressionPixelCountEnabled = false;

    private WeakReference<Activity> mWeakActivity;


    @Override
    protected void loadBanner(
            Context context,
            AdResponse adData,
            CustomEventBannerListener customEventBannerListener) {

        mBannerImpressionPixelCountEnabled = true;

        // Zero margin and padding, with html and body sized to 100%, let the ad fill the web view
        // without default gutters.
        String style = "<style type='text/css'>\n" +
                "html, body {\n" +
                "    width:100%;\n" +
                "    height: 100%;\n" +
                "    margin: 0px;\n" +
                "    padding: 0px;\n" +
                "}\n" +
                "</style>";

        String html = style + adData.adm;

        mHtmlBannerWebView = new HtmlBannerWebView(context, customEventBannerListener);
        mHtmlBannerWebView.setApi(adData.api);
        if (ApiType.OM == adData.api) {
            // The verification step receives the already injected markup, so injection has to run
            // first.
            String injectedHtml = AdLoader.injectOmsdkJavascript(context, html);
            html = AdLoader.insertVerificationScriptUrl(injectedHtml);    // OM interaction with HTML
        }
        mHtmlBannerWebView.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);
        mHtmlBannerWebView.loadHtmlResponse(html);

    }

    @Override
    protected void onInvalidate() {
        if (mHtmlBannerWebView != null) {
            // Removing the view from its parent before destroy keeps a destroyed web view out of
            // the layout, and clearing the field makes a second call do nothing.
            if (mHtmlBannerWebView.getParent() != null) {
                ((ViewGroup) mHtmlBannerWebView.getParent()).removeView(mHtmlBannerWebView);
            }
            mHtmlBannerWebView.destroy();
            mHtmlBannerWebView = null;
        }

    }

    @Override
    protected void trackMpxAndThirdPartyImpressions() {
    }


    boolean isBannerImpressionPixelCountEnabled() {
        return mBannerImpressionPixelCountEnabled;
    }

}
