/*
 * Runs the full-screen activity that shows an HTML interstitial ad. preRenderHtml creates a web
 * view ahead of time and stores it in the shared cache from ResponseBodyInterstitial, keyed by
 * broadcast identifier. start then launches this activity with the ad response, orientation and
 * the same identifier as intent extras. getAdView takes the cached view, builds the page from the
 * ad markup and loads it. onCreate and onDestroy send "show" and "dismiss" broadcasts for that
 * identifier, so other components can follow the ad's life without holding a reference to the
 * activity.
 */
package com.zensatia.ads.sdk.interstitial;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.util.LruCache;
import android.view.View;

import com.zensatia.ads.sdk.WErrorCode;
import com.zensatia.ads.sdk.WSdk;
import com.zensatia.ads.sdk.common.BaseBroadcastReceiver;
import com.zensatia.ads.sdk.common.BaseWebView;
import com.zensatia.ads.sdk.common.CreativeOrientation;
import com.zensatia.ads.sdk.common.type.AdResponse;
import com.zensatia.ads.sdk.common.type.ApiType;
import com.zensatia.ads.sdk.common.util.DeviceUtils;
import com.zensatia.ads.sdk.omsdk.util.AdLoader;

import java.io.Serializable;

public class WInterstialActivity extends BaseInterstitialActivity {
    private static final String TAG = "WInterstitialActivity";

    /**
     * Null until getAdView first runs; onDestroy destroys it.
     */
    private HtmlInterstitialWebView mHtmlInterstitialWebView;

    /**
     * The extra keys must match the reads in getAdFromIntent ("adResponse") and onCreate
     * ("creativeOrientation"); the AdResponse travels as a Serializable and is read back with
     * getSerializableExtra.
     */
    static Intent createIntent(Context context,
                               AdResponse adData,
                               CreativeOrientation orientation,
                               long broadcastIdentifier) {
        Intent intent = new Intent(context, WInterstialActivity.class);
        intent.putExtra("broadcastIdentifier", broadcastIdentifier);
        intent.putExtra("adResponse", adData);
        intent.putExtra("creativeOrientation", orientation);
        // Needed because the caller may pass a non-Activity context, and starting an activity from
        // such a context without FLAG_ACTIVITY_NEW_TASK throws.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        return intent;
    }

    /**
     * The style block makes html and body fill the viewport with no margin or padding, so the
     * creative takes the whole screen; the markup is appended unchanged, e.g. adm "<div>ad</div>"
     * gives "<style …>…</style><div>ad</div>".
     */
    static String getHtmlText(AdResponse adData) {
        String css =
                "<style type='text/css'>\n" +
                        "html, body {\n" +
                        "    width:100%;\n" +
                        "    height: 100%;\n" +
                        "    margin: 0px;\n" +
                        "    padding: 0px;\n" +
                        "}\n" +
                        "</style>";
        return css + adData.adm;
    }

    /**
     * Only creates and caches the view with the caller's listener; the HTML is loaded later, in
     * getAdView, once the activity that shares this broadcastIdentifier asks for the view.
     */
    static void preRenderHtml(final Context context,
                              AdResponse adData,
                              final CustomEventInterstitial.CustomEventInterstitialListener listener,
                              long broadcastIdentifier) {
        Log.v(TAG, "LOAD_ATTEMPTED");

        HtmlInterstitialWebView interstitialWebView = new HtmlInterstitialWebView(context, listener);

        interstitialWebView.enableJavascriptCaching();

        LruCache<Long, HtmlInterstitialWebView> webViewCache = ResponseBodyInterstitial.getWebViewCache();

        // getAdView reads the cache under the same lock, so a put and a get for one identifier are
        // not interleaved.
        synchronized (webViewCache) {
            webViewCache.put(broadcastIdentifier, interstitialWebView);
        }
    }

    /**
     * If the activity cannot be resolved, the failure is only logged, and the caller gets no error
     * signal.
     */
    public static void start(final Context context,
                      final AdResponse adData,
                      final CreativeOrientation orientation,
                      long broadcastIdentifier) {
        Intent intent = createIntent(context, adData, orientation, broadcastIdentifier);

        try {
            context.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            Log.d("WInterstialActivity", "WInterstialActivity not found - did you declare it in AndroidManifest.xml?");
        }
    }

    /**
     * Returns the response stored by createIntent; the cast assumes the extra is an AdResponse.
     */
    protected AdResponse getAdFromIntent() {
        return (AdResponse) getIntent().getSerializableExtra("adResponse");
    }

    /**
     * Memoised: only the first call reads the cache and loads the HTML. When the cache holds no
     * view for this activity's broadcast identifier (the process was restarted or the entry was
     * evicted), a new one is made that reports through broadcasts. onPause and onResume also call
     * this method, so either of them may be the first call.
     */
    @Override
    public View getAdView() {
        if (mHtmlInterstitialWebView != null) return mHtmlInterstitialWebView;
        long broadcastIdentifier = getBroadcastIdentifier();

        LruCache<Long, HtmlInterstitialWebView> webViewCache =
                ResponseBodyInterstitial.getWebViewCache();

        synchronized (webViewCache) {
            mHtmlInterstitialWebView = webViewCache.get(broadcastIdentifier);
        }
        // No cached view means no pre-rendered listener, so this fallback listener reports
        // failures and clicks through broadcasts instead.
        if (mHtmlInterstitialWebView == null) {
            mHtmlInterstitialWebView = new HtmlInterstitialWebView(this, new BroadcastingInterstitialListener());
        }

        AdResponse adData = getAdFromIntent();
        String htmlData = getHtmlText(adData);

        // The OM scripts are added only for OM responses: first the OMSDK JavaScript is injected,
        // then the verification script URL is inserted into that result.
        if (ApiType.OM == adData.api) {
            htmlData = AdLoader.injectOmsdkJavascript(this, htmlData);
            htmlData = AdLoader.insertVerificationScriptUrl(htmlData);
        }

        // The API type is set on the view before the page is loaded.
        mHtmlInterstitialWebView.setApi(adData.api);
        mHtmlInterstitialWebView.loadHtmlResponse(htmlData);
        // Autoplay is enabled only when the ad is marked as video and the SDK-wide setting allows
        // it.
        if (mHtmlInterstitialWebView instanceof BaseWebView) {
            if (mAd.video && WSdk.isVideoAutoPlayInWebView())
                mHtmlInterstitialWebView.setVideoAutoPlayInWebView(true);
        }
        return mHtmlInterstitialWebView;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A missing extra or one of another type falls back to DEVICE orientation.
        Serializable serialExtra = getIntent().getSerializableExtra("creativeOrientation");
        CreativeOrientation orientation =
                (serialExtra == null || !(serialExtra instanceof CreativeOrientation)) ?
                        CreativeOrientation.DEVICE :
                        (CreativeOrientation) serialExtra;

        DeviceUtils.lockOrientation(this, orientation);

        // Sent after the orientation lock, once per creation of the activity.
        BaseBroadcastReceiver.broadcastAction(this, getBroadcastIdentifier(), "com.zensatia.ads.action.interstitial.show");
    }

    @Override
    protected void onDestroy() {

        // Null when getAdView never ran, for example if the activity closed before it was needed.
        if (mHtmlInterstitialWebView != null) {
            mHtmlInterstitialWebView.destroy();
        }

        // Sent on every destroy, including the one that follows finish() in the failure path.
        BaseBroadcastReceiver.broadcastAction(this, getBroadcastIdentifier(), "com.zensatia.ads.action.interstitial.dismiss");

        super.onDestroy();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // On the first call this also loads the page, since getAdView is memoised.
        final View view = getAdView();
        if (view instanceof BaseWebView)
            ((BaseWebView) view).pause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        final View view = getAdView();
        if (view instanceof BaseWebView) {
            // Autoplay is applied again before resume; mAd is null-checked here, unlike in
            // getAdView.
            if (mAd != null && mAd.video && WSdk.isVideoAutoPlayInWebView())
                ((BaseWebView) view).setVideoAutoPlayInWebView(true);
            ((BaseWebView) view).resume();
        }
    }

    @Override
    public void onVisibilityChanged() {
        super.onVisibilityChanged();
    }

    /**
     * Only used when the cache had no view for this identifier; failure and click become
     * broadcasts carrying this activity's identifier, while shown, dismissed and leave-application
     * are only logged.
     */
    class BroadcastingInterstitialListener implements CustomEventInterstitial.CustomEventInterstitialListener {
        @Override
        public void onInterstitialLoaded() {
            final HtmlInterstitialWebView htmlInterstitialWebView = mHtmlInterstitialWebView;
            if (htmlInterstitialWebView != null) {
            }
        }

        @Override
        public void onInterstitialFailed(WErrorCode errorCode) {

            BaseBroadcastReceiver.broadcastAction(WInterstialActivity.this,
                    getBroadcastIdentifier(),
                    "com.zensatia.ads.action.interstitial.fail");

            // Finishing leads to onDestroy, so a failure produces a "fail" broadcast followed by a
            // "dismiss" broadcast.
            finish();
        }

        @Override
        public void onInterstitialShown() {
            Log.v(TAG, "SHOW_SUCCESS");
        }

        @Override
        public void onInterstitialImpression() {
        }

        @Override
        public void onInterstitialClicked() {
            Log.v(TAG, "CLICKED");
            // Click broadcasts do not close the activity.
            BaseBroadcastReceiver.broadcastAction(WInterstialActivity.this,
                    getBroadcastIdentifier(),
                    "com.zensatia.ads.action.interstitial.click");
        }

        @Override
        public void onInterstitialDismissed() {
            Log.v(TAG, "DID_DISAPPEAR");
        }

        @Override
        public void onLeaveApplication() {
            Log.v(TAG, "WILL_LEAVE_APPLICATION");
        }
    }
}
