/*
 * Loads one native ad through the WSdk NativeAd API and shows it in a banner-style slot by placing
 * the SDK-rendered view inside the inner BannerView. onInit is the static hook that initializes
 * the SDK with the "pub.id" extra and turns on mediation tracking. load builds the BannerView once
 * through initView, whose listener forwards loaded, failed and clicked callbacks to the BaseAdView
 * notify methods. onDestroy detaches and releases the ad and clears m_adView, so the next load
 * builds the view again.
 */
package com.zensatia.ads.mediation.adapter;

import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;

import com.zensatia.ads.mediation.AdContext;
import com.zensatia.ads.mediation.AdManager;
import com.zensatia.ads.mediation.adapter.wad.R;
import com.zensatia.ads.mediation.util.DeviceUtil;
import com.zensatia.ads.sdk.WErrorCode;
import com.zensatia.ads.sdk.WSdk;
import com.zensatia.ads.sdk.nativeAd.NativeAd;
import com.zensatia.ads.sdk.nativeAd.NativeAdView;
import com.zensatia.ads.sdk.nativeAd.NativeAdViewBinder;

public class WADNativeAdView extends BaseAdView {
    private static final String TAG = "WADNativeAdView";

    /**
     * Ad height in dp; show converts it to pixels with DeviceUtil.pxFromDP before laying out the
     * SDK view.
     */
    private static final int HEIGHT_IN_DP = 100;
    /**
     * Created lazily by initView and reset to null by onDestroy; null tells load that it must
     * build and bind the view first.
     */
    private BannerView m_adView;

    public WADNativeAdView(Context context) {
        super(context);
    }

    public static void onInit(Context context, AdContext adContext) {

        // Exceptions are swallowed, so a failed init never reaches the caller, and mediation
        // tracking is enabled only if WSdk.init returns normally.
        try {
            WSdk.init(context, adContext.getExtraValue("pub.id"));
            AdManager.enableMediationTracker(true);
        } catch (Exception e) {
        }
    }

    public void initView(AdContext adContext) {

        String appId = adContext.getExtraValue("app.id");
        String placementId = adContext.getExtraValue("id");

        setGravity(Gravity.CENTER);
        // Clears earlier children only; the new BannerView is attached in onNativeAdLoaded, so the
        // slot stays empty until an ad arrives.
        removeAllViews();

        m_adView = new BannerView(getContext(), new NativeAd.AdListener() {
            @Override
            public void onNativeAdLoaded(NativeAd nativeAd) {
                // A failure while attaching or showing the ad is reported through notifyFailed
                // rather than escaping from the SDK callback.
                try {
                    removeAllViews();
                    addView(m_adView);
                    m_adView.show(nativeAd);
                    notifyLoaded();
                } catch (Exception e) {
                    notifyFailed();
                }
            }

            @Override
            public void onNativeAdShown(NativeAd nativeAd) {

            }

            @Override
            public void onNativeAdFailed(NativeAd nativeAd, WErrorCode errorCode) {
                notifyFailed();
            }

            @Override
            public void onNativeAdClicked(NativeAd nativeAd) {
                notifyClicked();
            }

        });
        // Creates the NativeAd. This must run before BannerView.loadAd, which dereferences
        // m_nativeAd.
        m_adView.bind(appId, placementId);
    }

    @Override
    public void load(AdContext adContext) {
        // Only the first load, or the first one after onDestroy, reads ids from this AdContext;
        // later loads reuse the existing bound ad and ignore any new ids.
        if (m_adView == null) {
            initView(adContext);
        }
        m_adView.loadAd();
        notifyRequest();
    }

    @Override
    public void onDestroy() {
        if (m_adView != null) {
            // The view is hidden and detached before the SDK ad is destroyed, and nulling the
            // field lets a later load call initView again.
            m_adView.setVisibility(GONE);
            removeView(m_adView);
            m_adView.destroy();
            m_adView = null;
        }
    }

    @Override
    public void onPause() {

    }

    @Override
    public void onResume() {

    }


    /**
     * Inner class, so it shares HEIGHT_IN_DP with the outer view; it owns the NativeAd and passes
     * the outer listener to it.
     */
    class BannerView extends FrameLayout {

        private Context m_context;

        private NativeAd.AdListener m_listener;

        private NativeAd m_nativeAd;

        public BannerView(Context context, NativeAd.AdListener listener) {
            super(context);

            m_context = context;
            m_listener = listener;
        }

        public void bind(String appId, String placementId) {

            m_nativeAd = new NativeAd(m_context, getAssetBinder());
            m_nativeAd.setAppId(appId);
            m_nativeAd.setUnitId(placementId);
            m_nativeAd.setAdListener(m_listener);
        }

        public void destroy() {
            if (m_nativeAd != null) {
                m_nativeAd.destroy();
            }
        }

        NativeAdViewBinder getAssetBinder() {

            // Maps the native_ad layout's view ids to the assets the SDK fills: title,
            // description, main image, icon, call-to-action and opt-out.
            return new NativeAdViewBinder.Builder(R.layout.native_ad)
                    .titleResId(R.id.na_title)
                    .descResId(R.id.na_desc)
                    .mainImageResId(R.id.na_media)
                    .iconImageResId(R.id.na_icon)
                    .ctaResId(R.id.na_install)
                    .optoutResId(R.id.na_opt_out)
                    .build();
        }

        public void loadAd() {
            m_nativeAd.loadAd();
        }

        public void show(NativeAd nativeAd) {

            setVisibility(View.VISIBLE);

            NativeAdView adView = nativeAd.getAdView();

            // Removes any earlier ad view so that only the latest ad is shown, sized to the full
            // width and to HEIGHT_IN_DP converted to pixels.
            removeAllViews();

            addView(adView, new LayoutParams(LayoutParams.MATCH_PARENT, (int)DeviceUtil.pxFromDP(m_context, HEIGHT_IN_DP)));

            setClickable(true);
        }
    }
}
