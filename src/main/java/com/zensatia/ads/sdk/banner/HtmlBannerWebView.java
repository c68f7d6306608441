/*
 * Web view for HTML banners that routes its client's callbacks to a banner listener. The
 * constructor calls init, which runs the base setup and installs an HtmlWebViewClient bound to an
 * HtmlBannerWebViewListener adapter. The adapter forwards load, failure, click and collapse events
 * to the CustomEventBannerListener. When the view leaves the window, the client is destroyed.
 */
package com.zensatia.ads.sdk.banner;

import android.content.Context;

import com.zensatia.ads.sdk.WErrorCode;
import com.zensatia.ads.sdk.common.BaseHtmlWebView;
import com.zensatia.ads.sdk.common.HtmlWebViewClient;
import com.zensatia.ads.sdk.common.HtmlWebViewListener;

public class HtmlBannerWebView extends BaseHtmlWebView {


    private HtmlWebViewClient mClient;


    public HtmlBannerWebView(Context context, CustomEventBanner.CustomEventBannerListener customEventBannerListener) {
        super(context);

        init(customEventBannerListener);

    }


    /**
     * Each call builds a fresh client and installs it in place of the previous one.
     */
    public void init(final CustomEventBanner.CustomEventBannerListener customEventBannerListener) {
        super.init();

        mClient = new HtmlWebViewClient(new HtmlBannerWebViewListener(customEventBannerListener), this);
        setWebViewClient(mClient);


    }

    /**
     * Maps each generic web view event to its banner-listener counterpart one to one.
     */
    static class HtmlBannerWebViewListener implements HtmlWebViewListener {
        private final CustomEventBanner.CustomEventBannerListener mCustomEventBannerListener;

        public HtmlBannerWebViewListener(CustomEventBanner.CustomEventBannerListener customEventBannerListener) {
            mCustomEventBannerListener = customEventBannerListener;
        }

        @Override
        public void onLoaded(BaseHtmlWebView htmlWebView) {
            // If the listener throws while accepting the loaded view, the load is reported as
            // failed with UNKNOWN_ERROR, so the listener sees a failure instead of the exception.
            try {
                mCustomEventBannerListener.onBannerLoaded(htmlWebView);
            } catch (Exception e) {
                onFailed(WErrorCode.UNKNOWN_ERROR);
            }
        }

        @Override
        public void onFailed(WErrorCode errorCode) {
            mCustomEventBannerListener.onBannerFailed(errorCode);
        }

        @Override
        public void onClicked() {
            mCustomEventBannerListener.onBannerClicked();
        }

        @Override
        public void onCollapsed() {
            mCustomEventBannerListener.onBannerCollapsed();
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        // The client is released after the base class has handled the detach.
        super.onDetachedFromWindow();
        mClient.destroy();
    }


}
