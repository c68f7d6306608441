package com.zensatia.ads.sdk.nativeAd;

import android.content.Context;
import android.util.Log;

import com.zensatia.ads.sdk.WErrorCode;
import com.zensatia.ads.sdk.WSdk;
import com.zensatia.ads.sdk.common.AdViewController;
import com.zensatia.ads.sdk.common.Callback;
import com.zensatia.ads.sdk.common.Preconditions;
import com.zensatia.ads.sdk.common.TargetingData;
import com.zensatia.ads.sdk.common.type.AdResponse;
import com.zensatia.ads.sdk.common.type.AdType;
import com.zensatia.ads.sdk.common.util.DeviceUtils;

/**
 * Holds the ids, binder and listener for one native placement; each loadAd replaces the view it
 * built before.
 */
public class NativeAd {

    /**
     * Interface definition for callbacks invoked on native ad events.
     */
    public interface AdListener {

        /**
         * on native ad loaded.
         *
         * @param nativeAd the native ad
         */
        public void onNativeAdLoaded(NativeAd nativeAd);

        /**
         * on native ad failed.
         *
         * @param nativeAd the native ad
         * @param errorCode Reason of failure
         */
        public void onNativeAdFailed(NativeAd nativeAd, WErrorCode errorCode);

        /**
         * on native ad clicked.
         *
         * @param nativeAd the native ad
         */
        public void onNativeAdClicked(NativeAd nativeAd);

        /**
         * on native ad shown.
         *
         * @param nativeAd the native ad
         */
        public void onNativeAdShown(NativeAd nativeAd);
    }

    private static final String TAG = "NativeAd";

    private Context m_context;
    private NativeAdView m_adView;
    private AdViewController m_adViewController;
    private String m_appId;
    private String m_unitId;
    private NativeAdViewBinder m_viewBinder;

    private AdListener m_adListener; //ad event listener
    private TargetingData m_targetingData;


    /**
     * Sets unit id.
     *
     * @param unitId the unit id
     */
    public void setUnitId(String unitId) {
        m_unitId = unitId;
    }

    /**
     * Sets app id.
     *
     * @param appId the app id
     */
    public void setAppId(String appId) {
        m_appId = appId;
    }

    /**
     * Instantiates a new Native ad.
     *
     * @param context the context
     * @param binder  the binder
     */
    public NativeAd(Context context, NativeAdViewBinder binder) {
        // appId and unitId stay null here and must be set through the setters before loadAd sends
        // them to the controller.
        m_context = context;
        m_viewBinder = binder;
        m_adViewController = new AdViewController(m_context);
    }

    /**
     * Instantiates a new Native ad.
     *
     * @param context the context
     * @param appId   the application id
     * @param unitId  the unit id
     * @param binder  the binder
     */
    public NativeAd(Context context, String appId, String unitId, NativeAdViewBinder binder) {
        m_context = context;
        m_appId = appId;
        m_unitId = unitId;
        m_viewBinder = binder;
        m_adViewController = new AdViewController(m_context);
    }

    public void destroy() {
        // Safe to call before any load or twice in a row; the view reference is dropped after
        // destroying it.
        if (null == m_adView) {
            return;
        }
        m_adView.destroy();
        m_adView = null;
    }

    public NativeAdView getAdView() {
        return m_adView;
    }

    public NativeAdViewBinder getViewBinder() {
        return m_viewBinder;
    }

    /**
     * Asynchronously fetches the ad data.
     * The ad will be markup-ed in provided binder and be notified using the native ad listener.
     */
    public void loadAd() {
        // Loading is only allowed once the SDK reports itself active; otherwise the precondition
        // check rejects the call.
        Preconditions.checkState(WSdk.isActive());

        try {
            // The previous view is destroyed first so its screen receiver is unregistered before a
            // new view registers another one.
            if (m_adView != null) {
                m_adView.destroy();
                m_adView = null;
            }
        } catch (Exception e) {

        }

        m_adViewController.setAdUnitId(m_unitId);
        m_adViewController.setAppId(m_appId);
        m_adViewController.setAdType(AdType.NATIVE);
        m_adViewController.setUserAgent(DeviceUtils.getUserAgent());
        m_adViewController.setTargetingData(m_targetingData);
        // The binder's desired assets are sent with the request, so the response should only carry
        // assets the layout has slots for.
        m_adViewController.setDesiredAssets(m_viewBinder.getDesiredAssets());
        m_adViewController.fetchAd(new Callback<AdResponse>() {
            @Override
            public void onResult(AdResponse result, WErrorCode errorCode) {
                // A successful fetch without a native payload is reported as NO_FILL.
                if (errorCode != WErrorCode.SUCCESS) {
                    Log.e(TAG, "fetchAd error! e=" + errorCode);
                    onAdLoadFailed(errorCode);
                } else if (result.nativeAd == null) {
                    Log.e(TAG, "no native ad response ! e=" + errorCode);
                    onAdLoadFailed(WErrorCode.NO_FILL);
                } else {
                    onAdLoaded(result);
                }
            }
        });
    }

    /**
     * Sets ad listener.
     *
     * @param listener the listener
     */
    public void setAdListener(AdListener listener) {
        m_adListener = listener;
    }

    /**
     * Sets targeting data.
     *
     * @param targetingData the targeting data
     */
    public void setTargetingData(TargetingData targetingData) {
        m_targetingData = targetingData;
    }

    public void notifyAdClicked() {
        if (m_adListener == null)
            return;

        // Listener exceptions are swallowed so app code in a callback cannot break the click
        // handling that follows.
        try {
            m_adListener.onNativeAdClicked(this);
        } catch (Exception e) {
        }
    }

    public void notifyAdLoadFailed(WErrorCode errorCode) {
        if (m_adListener == null)
            return;

        try {
            m_adListener.onNativeAdFailed(this, errorCode);
        } catch (Exception e) {
        }
    }

    public void notifyAdLoaded() {
        if (m_adListener == null)
            return;

        try {
            m_adListener.onNativeAdLoaded(this);
        } catch (Exception e) {
        }
    }

    public void notifyAdShown() {
        if (m_adListener == null)
            return;

        try {
            m_adListener.onNativeAdShown(this);
        } catch (Exception e) {
        }
    }

    protected void onAdLoadFailed(WErrorCode errorCode) {
        notifyAdLoadFailed(errorCode);
    }

    protected void onAdLoaded(AdResponse adResponse) {
        // A fresh view is built on every successful load, and one built by an earlier fetch is
        // destroyed; the listener hears about it only after the data is bound.
        if (m_adView != null) {
            m_adView.destroy();
        }
        m_adView = m_viewBinder.createView(m_context, this);
        m_adView.onAdLoaded(adResponse);

        notifyAdLoaded();
    }
}
