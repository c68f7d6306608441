/*
 * Flow: the constructor registers a screen-state receiver, observes an AppCompatActivity host, and
 * creates the HtmlBanner, controller and timer. loadAd invalidates the current banner, configures
 * the controller and fetches. On success HtmlBanner renders and calls back onBannerLoaded, which
 * adds, sizes and scales the view and attaches a visibility tracker that fires impression
 * trackers. scheduleAutoRefresh repeats loadAd on the timer, pause and resume gate the timer and
 * the web view, and HtmlBanner events are mapped onto BannerAdListener calls.
 */
package com.zensatia.ads.sdk.banner;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.util.AttributeSet;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.WindowInsets;
import android.widget.FrameLayout;

import androidx.appcompat.app.AppCompatActivity;
import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleObserver;
import androidx.lifecycle.OnLifecycleEvent;

import com.zensatia.ads.sdk.WErrorCode;
import com.zensatia.ads.sdk.WSdk;
import com.zensatia.ads.sdk.common.AdViewController;
import com.zensatia.ads.sdk.common.BaseWebView;
import com.zensatia.ads.sdk.common.Callback;
import com.zensatia.ads.sdk.common.Preconditions;
import com.zensatia.ads.sdk.common.TargetingData;
import com.zensatia.ads.sdk.common.type.AdResponse;
import com.zensatia.ads.sdk.common.type.AdType;
import com.zensatia.ads.sdk.common.util.DeviceUtils;
import com.zensatia.ads.sdk.common.util.Dips;
import com.zensatia.ads.sdk.common.util.ObjectUtil;
import com.zensatia.ads.sdk.common.util.Timer;
import com.zensatia.ads.sdk.common.util.TrackerUtils;
import com.zensatia.ads.sdk.nativeAd.NativeAdVisibilityTracker;

/**
 * FrameLayout that hosts a single fetched banner, refreshes it on a timer, and forwards banner
 * events to a BannerAdListener. When the context is an AppCompatActivity it also registers itself as
 * that host's lifecycle observer.
 */
public class BannerAdView extends FrameLayout implements CustomEventBanner.CustomEventBannerListener, LifecycleObserver {
    private static final String TAG = "BannerAdView";

    //////////////////////////////////////////////////////////////////////////////////////////////////////////////////
    public interface BannerAdListener {
        public void onBannerLoaded(BannerAdView bannerAdView);
        public void onBannerFailed(BannerAdView bannerView, WErrorCode errorCode);
        public void onBannerClicked(BannerAdView bannerAdView);
        public void onBannerExpanded(BannerAdView bannerAdView);
        public void onBannerCollapsed(BannerAdView bannerAdView);
    }

    //////////////////////////////////////////////////////////////////////////////////////////////////////////////////

    private Context mContext;
    /**
     * The current ad response, which supplies size, trackers, video flag and refresh interval; it
     * is null while a fetch is in flight and after a failed one.
     */
    private AdResponse mAd;
    /**
     * One HtmlBanner is reused across loads and invalidated before each fetch.
     */
    private HtmlBanner mBanner;
    /**
     * The last view delivered by onBannerLoaded; pause and resume forward to it when it is a
     * BaseWebView.
     */
    private View mBannerView;
    private AdViewController mAdViewController;

    private Timer mTimer;

    private boolean mScaleEnabled = false;

    private String mAppId;
    private String mAdUnitId;
    private TargetingData mTargetingData;
    private BannerAdListener mBannerAdListener;

    /**
     * Starts true, so a new view counts as paused until resume(); onBannerLoaded resumes the web
     * view only when this is false.
     */
    private boolean mIsPaused = true;
    /**
     * The last window visibility; the screen receiver acts only while this counts as visible.
     */
    private int mScreenVisibility;
    private BroadcastReceiver mScreenStateReceiver;

    private NativeAdVisibilityTracker mVisibilityTracker;

    public BannerAdView(Context context) {
        this(context, null);
    }

    /**
     * The ids are read only at loadAd, so setting them after the chained constructor is enough.
     */
    public BannerAdView(Context context, String appId, String adUnitId) {
        this(context, null);
        mAppId = appId;
        mAdUnitId = adUnitId;
    }


    public BannerAdView(Context context, AttributeSet attrs) {
        super(context, attrs);
        loadAttrs(attrs);
        mContext = context;
        mScreenVisibility = getVisibility();
        setHorizontalScrollBarEnabled(false);
        setVerticalScrollBarEnabled(false);
        // The receiver is registered against the given context at construction, and destroy or
        // onDestroy must unregister it.
        registerScreenStateBroadcastReceiver();

        mBanner = new HtmlBanner();
        mAdViewController = new AdViewController(mContext);

        mTimer = new Timer();
    }

    /**
     * On API 28 and later, insets are handed to setWindowInsets, an empty package-private hook.
     */
    public WindowInsets onApplyWindowInsets(final WindowInsets insets) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            setWindowInsets(insets);
        }
        return super.onApplyWindowInsets(insets);
    }

    void setWindowInsets(final WindowInsets windowInsets) {
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            setWindowInsets(this.getRootWindowInsets());
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
    }

    @Override
    protected void onWindowVisibilityChanged(int visibility) {
        // Acts only when the helper reports a change between the stored and the new visibility.
        if (com.zensatia.ads.sdk.common.util.Visibility.hasScreenVisibilityChanged(mScreenVisibility, visibility)) {
            mScreenVisibility = visibility;
            setAdVisibility(visibility);
        }
    }

    private void loadAttrs(AttributeSet attrs) {
    }

    private void registerScreenStateBroadcastReceiver() {
        mScreenStateReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Screen events are ignored while the window is not visible. USER_PRESENT maps to
                // VISIBLE, SCREEN_OFF maps to GONE, and any other action returns.
                if (com.zensatia.ads.sdk.common.util.Visibility.isScreenVisible(mScreenVisibility) && intent != null) {
                    final String action = intent.getAction();
                    int adVisibility;
                    if ("android.intent.action.USER_PRESENT".equals(action)) {
                        adVisibility = VISIBLE;
                    } else {
                        if (!"android.intent.action.SCREEN_OFF".equals(action)) {
                            return;
                        }
                        adVisibility = GONE;
                    }
                    setAdVisibility(adVisibility);
                }
            }
        };

        final IntentFilter intentFilter = new IntentFilter("android.intent.action.SCREEN_OFF");
        intentFilter.addAction("android.intent.action.USER_PRESENT");

        mContext.registerReceiver(this.mScreenStateReceiver, intentFilter);

        // add lifecycle observer

        try {
            // Only AppCompatActivity hosts get onDestroy called automatically on ON_DESTROY; other
            // hosts must call destroy().
            if (mContext instanceof AppCompatActivity) {
                AppCompatActivity activity = (AppCompatActivity) mContext;
                activity.getLifecycle().addObserver(this);
            }
        }catch(Exception e){
            e.printStackTrace();
        }
    }

    private void setAdVisibility(int visibility) {
        com.zensatia.ads.sdk.common.util.Visibility.isScreenVisible(visibility);
    }

    /**
     * Both onDestroy and destroy call this, so the second call lands in the catch and logs.
     */
    private void unregisterScreenStateBroadcastReceiver() {
        try {
            mContext.unregisterReceiver(this.mScreenStateReceiver);
        } catch (Exception e) {
            Log.e(TAG, "Failed to unregister screen state broadcast receiver (never registered).");
        }
    }

    public void loadAd() {
        // The check is passed WSdk.isActive(), so loading depends on WSdk.init having run.
        Preconditions.checkState(WSdk.isActive());

        try {
            // Clearing mAd first makes getAdWidth and getAdHeight return 0 during the fetch. It
            // also means that after a failed fetch, scheduleAutoRefresh returns early and refresh
            // stops until loadAd is called again.
            mAd = null;
            mBanner.onInvalidate();
        } catch (Exception e) {
        }

        // The controller is reconfigured on every load, so setter changes made between loads take
        // effect.
        mAdViewController.setAdUnitId(mAdUnitId);
        mAdViewController.setAppId(mAppId);
        mAdViewController.setAdType(AdType.BANNER);
        mAdViewController.setUserAgent(DeviceUtils.getUserAgent());
        mAdViewController.setTargetingData(mTargetingData);

        mAdViewController.fetchAd(new Callback<AdResponse>() {
            @Override
            public void onResult(AdResponse ad, WErrorCode err) {
                if (err!=WErrorCode.SUCCESS) {
                    Log.e("BannerAdView", "fetchAd error! e=" + err);
                    scheduleAutoRefresh();
                    onBannerFailed(err);
                    return;
                }
                mAd = ad;
                // HtmlBanner reports back through this view's CustomEventBannerListener methods.
                mBanner.loadBanner(mContext, ad, BannerAdView.this);

                // The timer is rescheduled after every successful fetch, whether or not rendering
                // later succeeds.
                scheduleAutoRefresh();
            }
        });
    }
    @Override
    public void onBannerLoaded(View banner) {
        FrameLayout.LayoutParams adLayoutParams = null;
        // A non-negative width and height are converted from dips to pixels; if either is
        // negative, the banner fills the parent.
        if (mAd.adSizeW >= 0 && mAd.adSizeH >= 0)
            adLayoutParams = new FrameLayout.LayoutParams(Dips.asIntPixels(mAd.adSizeW, mContext), Dips.asIntPixels(mAd.adSizeH, mContext));
        else
            adLayoutParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT); // match parent !!!

        adLayoutParams.gravity = Gravity.CENTER;
        addView(banner, adLayoutParams);
        mBannerView = banner;

        if (banner instanceof BaseWebView) {
            if (mAd.video) {
                ((BaseWebView)mBannerView).setVideoAutoPlayInWebView(WSdk.isVideoAutoPlayInWebView());
            }

            // The web view is resumed only if the host has already resumed this view.
            if (!mIsPaused) {
                ((BaseWebView)mBannerView).resume();
            }
        }

        applyScale(mBannerView);

        // One tracker at a time: the previous one is destroyed before it is replaced.
        if (mVisibilityTracker!=null) {
            mVisibilityTracker.destroy();
        }
        mVisibilityTracker = new NativeAdVisibilityTracker(mContext, banner, 10, 10);
        mVisibilityTracker.setBannerVisibilityTrackerListener(new NativeAdVisibilityTracker.NativeAdVisibilityTrackerListener() {
            @Override
            public void onVisibilityChanged() {
                Log.v(TAG, "Banner is visibile now!");
                if (mAd != null) {
                    // Impression trackers fire on the tracker's visibility callback.
                    TrackerUtils.fireTrackers(mAd.itrackers);
                }
            }
        });

        adLoaded(); // notify event
    }
    @Override
    public void onBannerFailed(WErrorCode errorCode) {
        adFailed(errorCode);
    }
    @Override
    public void onBannerClicked() {
        adClicked();
    }
    @Override
    public void onBannerExpanded() {
        adPresentedOverlay();
    }
    @Override
    public void onBannerCollapsed() {
        adClosed();
    }
    @Override
    public void onBannerImpression() {

    }

    @Override
    public void onLeaveApplication() {

    }

    /**
     * Example: autoRefreshTimeSec 15 is raised to 30 and becomes 30000 ms, while 60 becomes 60000
     * ms. Zero or a negative value schedules nothing and leaves any running timer untouched.
     */
    private void scheduleAutoRefresh() {
        if (ObjectUtil.isEmpty(mAd)) return;

        final int adsRefreshInterval = mAd.autoRefreshTimeSec;
        if (adsRefreshInterval > 0) {
            int finalRefreshMills = adsRefreshInterval; // seconds..
            if (finalRefreshMills < 30) finalRefreshMills = 30; // min seconds : MAX{minSec, refreshTimeSec }
            finalRefreshMills *= 1000; // mills...

            // Stopping first keeps only one repeating refresh scheduled.
            mTimer.stop();
            mTimer.setInterval(new Runnable() {
                @Override
                public void run() {
                    loadAd();
                }
            }, finalRefreshMills);
        }
    }

    /**
     * Idempotent via mIsPaused; WSdk.pause throws if the SDK is not initialized.
     */
    public void pause() {
        if (mIsPaused == true) return;
        mIsPaused = true;
        WSdk.pause(mContext);
        mTimer.stop();
        if (mBannerView != null) {
            if (mBannerView instanceof BaseWebView) {
                ((BaseWebView) mBannerView).pause();
            }
        }
    }

    /**
     * Restarts the refresh timer from the current mAd; WSdk.resume throws before init and
     * otherwise updates location.
     */
    public void resume() {
        if (mIsPaused == false) return;

        mIsPaused = false;
        WSdk.resume(mContext);

        scheduleAutoRefresh();

        if (mBannerView != null) {
            if (mBannerView instanceof BaseWebView) {
                if (mAd!=null) {
                    if (mAd.video) {
                        ((BaseWebView)mBannerView).setVideoAutoPlayInWebView(WSdk.isVideoAutoPlayInWebView());
                    }
                }
                ((BaseWebView) mBannerView).resume();
            }
        }
    }

    /**
     * Runs on the observed activity's ON_DESTROY; it unregisters the receiver, drops the observer
     * and stops the timer, but leaves child views in place.
     */
    @OnLifecycleEvent(Lifecycle.Event.ON_DESTROY)
    public void onDestroy() {
        unregisterScreenStateBroadcastReceiver();

        if (mContext instanceof AppCompatActivity) {
            AppCompatActivity activity = (AppCompatActivity) mContext;
            activity.getLifecycle().removeObserver(this);
        }

        mTimer.stop();
    }

    /**
     * Manual teardown: it removes the banner views but not the lifecycle observer, so a later
     * onDestroy still runs and only logs the failed unregister.
     */
    public void destroy() {
        Log.d(TAG, "Destroy() called");
        unregisterScreenStateBroadcastReceiver();
        removeAllViews();
        mTimer.stop();
    }

    public void setTargetingData(TargetingData targetingData) {
        mTargetingData = targetingData;
    }

    public void setAppId(String appId) {
        mAppId = appId;
    }

    public String getAppid() {
        return mAppId;
    }

    public void setAdUnitId(String adUnitId) {
        mAdUnitId = adUnitId;
    }

    public String getAdUnitId() {
        return mAdUnitId;
    }

    /**
     * The cast throws ClassCastException when the context is not an Activity.
     */
    public Activity getActivity() {
        return (Activity) mContext;
    }

    public void setBannerAdListener(BannerAdListener bannerAdListener) {
        mBannerAdListener = bannerAdListener;
    }

    public BannerAdListener getBannerAdListener() {
        return mBannerAdListener;
    }

    /**
     * Returns 0 when no ad is held, otherwise the ad width in dips as delivered.
     */
    public int getAdWidth() {
        if (ObjectUtil.isEmpty(mAd))
            return 0;
        return mAd.adSizeW;
    }

    public int getAdHeight() {
        if (ObjectUtil.isEmpty(mAd))
            return 0;
        return mAd.adSizeH;
    }

    /**
     * Takes effect at the next onBannerLoaded, where applyScale reads it.
     */
    public void setAdaptive(boolean scaleEnabled) {
        mScaleEnabled = scaleEnabled;
    }
    public void setTesting(boolean enabled) {
        mAdViewController.setTest(enabled);
    }

    /**
     * Scales the banner to fill this view's measured width. Example: a measured width of 1080 px
     * and an ad width of 720 px give a scale of 1.5, and the minimum size is set to the scaled ad
     * size.
     */
    private void applyScale(View bannerView) {
        if (mScaleEnabled == false) {
            return;
        }

        float scale = getMeasuredWidth() / Dips.asFloatPixels(mAd.adSizeW, mContext);
        bannerView.setScaleX(scale);
        bannerView.setScaleY(scale);
        setMinimumWidth((int) (Dips.asFloatPixels(mAd.adSizeW, mContext) * scale));
        setMinimumHeight((int) (Dips.asFloatPixels(mAd.adSizeH, mContext) * scale));
    }

    protected void adLoaded() {
        if (mBannerAdListener != null) {
            mBannerAdListener.onBannerLoaded(BannerAdView.this);
        }
    }

    protected void adFailed(WErrorCode errorCode) {
        if (mBannerAdListener != null) {
            mBannerAdListener.onBannerFailed(BannerAdView.this, errorCode);
        }
    }

    /**
     * Click trackers fire before the listener is told, and even when no listener is set.
     */
    protected void adClicked() {
        if (mAd!=null) {
            TrackerUtils.fireTrackers(mAd.ctrackers);
        }

        if (mBannerAdListener != null) {
            mBannerAdListener.onBannerClicked(BannerAdView.this);
        }
    }

    protected void adPresentedOverlay() {
        if (mBannerAdListener != null) {
            mBannerAdListener.onBannerExpanded(BannerAdView.this);
        }
    }

    protected void adClosed() {
        if (mBannerAdListener != null) {
            mBannerAdListener.onBannerCollapsed(BannerAdView.this);
        }
    }

}
