/*
 * Exposes the public interstitial API and drives it through a state machine: IDLE, LOADING, READY,
 * SHOWING and a final DESTROYED. load moves IDLE to LOADING and fetches an ad through
 * AdViewController. A successful result moves to READY, starts a 120-second expiry, passes the
 * response to HtmlInterstitial and tells the app's listener; an error goes through the failure
 * path back to IDLE. show moves READY to SHOWING and asks HtmlInterstitial to display the ad. The
 * class is itself the listener handed to HtmlInterstitial: its callbacks forward to the
 * onCustomEvent methods, which notify the app, fire trackers and return to IDLE on dismiss or
 * failure. Every state change goes through the synchronized attemptStateTransition, which refuses
 * all requests once DESTROYED.
 */
package com.zensatia.ads.sdk.interstitial;

import android.app.Activity;
import android.os.Build;
import android.os.Handler;
import android.util.Log;
import android.view.Window;

import com.zensatia.ads.sdk.WErrorCode;
import com.zensatia.ads.sdk.WSdk;
import com.zensatia.ads.sdk.common.AdViewController;
import com.zensatia.ads.sdk.common.Callback;
import com.zensatia.ads.sdk.common.Preconditions;
import com.zensatia.ads.sdk.common.TargetingData;
import com.zensatia.ads.sdk.common.type.AdResponse;
import com.zensatia.ads.sdk.common.type.AdType;
import com.zensatia.ads.sdk.common.util.DeviceUtils;
import com.zensatia.ads.sdk.common.util.ObjectUtil;
import com.zensatia.ads.sdk.common.util.TrackerUtils;

public class WInterstitial implements CustomEventInterstitial.CustomEventInterstitialListener {
    private static final String TAG = "WInterstitial";

    private String mAdUnitId;
    private String mAppId;
    private Activity mActivity;
    private InterstitialAdListener mInterstitialAdListener;
    private AdViewController mAdViewController;
    private String mKeywords;
    private TargetingData mTargetingData;
    /**
     * Captured once at construction and sent with every fetch.
     */
    private String mUA;
    private final Runnable mAdExpiration;
    /**
     * Volatile because isReady, isDestroyed and the callbacks read it without the lock, while
     * writes happen inside the synchronized attemptStateTransition.
     */
    private volatile InterstitialState mCurrentInterstitialState;
    /**
     * new Handler() binds to the looper of the constructing thread, so the constructor must run on
     * a looper thread such as the main thread.
     */
    private Handler mHandler;
    /**
     * Receives the loaded response on READY and the show request on SHOWING.
     */
    private HtmlInterstitial mInterstitial;
    /**
     * Last successful response; its tracker lists are fired on click and on shown.
     */
    private AdResponse mAd;

    public WInterstitial(Activity activity, String appId, String adUnitId) {
        this.mActivity = activity;
        mAppId = appId;
        mAdUnitId = adUnitId;
        mUA = DeviceUtils.getUserAgent();
        mCurrentInterstitialState = InterstitialState.IDLE;
        mHandler = new Handler();

        // Fires 120 s after READY and forces the state back to IDLE, so an ad that was never shown
        // is discarded. It is cancelled on SHOWING, on a forced IDLE and on destroy. A forced IDLE
        // is refused while SHOWING.
        mAdExpiration = new Runnable() {
            @Override
            public void run() {
                // Passing true is what lets READY drop to IDLE; from SHOWING a forced IDLE is
                // refused, so a showing ad is never cut off.
                attemptStateTransition(InterstitialState.IDLE, true);
                if (InterstitialState.SHOWING.equals(mCurrentInterstitialState)) {
                } else if (InterstitialState.DESTROYED.equals(mCurrentInterstitialState)) {
                }
            }
        };

        mAdViewController = new AdViewController(mActivity);
        mInterstitial = new HtmlInterstitial();
    }

    /**
     * Non-forced form used by load, show, destroy and the callbacks.
     */
    private boolean attemptStateTransition(InterstitialState interstitialState) {
        return attemptStateTransition(interstitialState, false);
    }

    /**
     * Settings are copied into the controller on every fetch, so targeting set between loads
     * applies to the next one.
     */
    private void fetchAd() {
        mAdViewController.setAppId(mAppId);
        mAdViewController.setAdUnitId(mAdUnitId);
        mAdViewController.setAdType(AdType.INTERSTITIAL);

        mAdViewController.setUserAgent(mUA);
        mAdViewController.setTargetingData(mTargetingData);

        mAdViewController.fetchAd(new Callback<AdResponse>() {
            @Override
            public void onResult(AdResponse adResponse, WErrorCode errorCode) {
                // Anything other than SUCCESS, including a null code, takes the failure path,
                // which returns the state to IDLE.
                if (errorCode == WErrorCode.SUCCESS) {
                    mAd = adResponse;
                    onCustomEventInterstitialLoaded();
                } else {
                    onHandleError(errorCode);
                }
            }
        });

    }

    private void invalidateInterstitialAdapter() {
    }

    private void onHandleError(WErrorCode errorCode) {
        onCustomEventInterstitialFailed(errorCode);
    }

    /**
     * Clearing the listener stops further app callbacks; cancelling the expiry keeps it from
     * firing on a dead object.
     */
    private void setInterstitialStateDestroyed() {
        invalidateInterstitialAdapter();
        mInterstitialAdListener = null;
        mHandler.removeCallbacks(mAdExpiration);
        mCurrentInterstitialState = InterstitialState.DESTROYED;
    }

    private void showCustomEventInterstitial() {
        if (mInterstitial != null) {
            mInterstitial.showInterstitial();
        }
    }

    private void updatedInsets() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.P) {
            return;
        }
        Window window = mActivity.getWindow();
        if (window == null) {
            return;
        }
        if (window.getDecorView().getRootWindowInsets() == null) {
        }
    }

    /**
     * Returns true only when the move is accepted. forceFetch lets READY drop to IDLE, makes
     * SHOWING refuse IDLE, and silences the log for a repeated LOADING request.
     */
    synchronized boolean attemptStateTransition(InterstitialState newInterstitialState, boolean forceFetch) {
        Preconditions.checkNotNull(newInterstitialState);
        switch (mCurrentInterstitialState) {
            case DESTROYED:
                Log.v(TAG, "WInterstitial destroyed. Ignoring all requests.");
                return false;
            case IDLE:
                switch (newInterstitialState) {
                    case DESTROYED:
                        setInterstitialStateDestroyed();
                        return true;
                    case LOADING:
                        invalidateInterstitialAdapter();
                        // The state is set before fetchAd so the result callback finds LOADING; if
                        // that callback arrives on this thread during fetchAd, re-entering this
                        // method works because Java monitors are reentrant.
                        mCurrentInterstitialState = InterstitialState.LOADING;
                        updatedInsets();
                        fetchAd();
                        return true;
                    case IDLE:
                    case SHOWING:
                    case READY:
                    default:
                        return false;
                }
            case LOADING:
                switch (newInterstitialState) {
                    case DESTROYED:
                        setInterstitialStateDestroyed();
                        return true;
                    case READY:
                        Log.v(TAG, "LOAD_SUCCESS");
                        mCurrentInterstitialState = InterstitialState.READY;
                        // Expiry after 120000 ms = 120 s; it is cancelled on SHOWING, on a forced
                        // IDLE and on destroy.
                        mHandler.postDelayed(mAdExpiration, 120000L);
                        if (mInterstitial != null) {
                            mInterstitial.loadInterstitial(mActivity, mAd, this);
                        }
                        if (mInterstitialAdListener != null) {
                            mInterstitialAdListener.onInterstitialLoaded(this);
                        }
                        return true;
                    case LOADING:
                        if (!forceFetch) {
                            Log.v(TAG, "Already loading an interstitial.");
                        }
                        return false;
                    case SHOWING:
                        Log.v(TAG, "Interstitial is not ready to be shown yet.");
                        return false;
                    case IDLE:
                        invalidateInterstitialAdapter();
                        mCurrentInterstitialState = InterstitialState.IDLE;
                        return true;
                    default:
                        return false;
                }
            case READY:
                switch (newInterstitialState) {
                    case DESTROYED:
                        setInterstitialStateDestroyed();
                        return true;
                    case SHOWING:
                        showCustomEventInterstitial();
                        mCurrentInterstitialState = InterstitialState.SHOWING;
                        mHandler.removeCallbacks(mAdExpiration);
                        return true;
                    // A second load() on a ready ad is refused but still calls
                    // onInterstitialLoaded, so the caller learns an ad is available.
                    case LOADING:
                        Log.v(TAG, "Interstitial already loaded. Not loading another.");
                        if (mInterstitialAdListener != null) {
                            mInterstitialAdListener.onInterstitialLoaded(this);
                        }
                        return false;
                    case IDLE:
                        // A non-forced IDLE is refused here, so a failure callback that arrives
                        // while READY leaves the ad ready.
                        if (forceFetch) {
                            invalidateInterstitialAdapter();
                            mCurrentInterstitialState = InterstitialState.IDLE;
                            mHandler.removeCallbacks(mAdExpiration);
                            return true;
                        }
                        return false;
                    case READY:
                    default:
                        return false;
                }
            case SHOWING:
                switch (newInterstitialState) {
                    case IDLE:
                        // The normal dismiss path is non-forced and succeeds; forceRefresh is
                        // refused here.
                        if (forceFetch) {
                            Log.v(TAG, "Cannot force refresh while showing an interstitial.");
                            return false;
                        }
                        invalidateInterstitialAdapter();
                        mCurrentInterstitialState = InterstitialState.IDLE;
                        return true;
                    case DESTROYED:
                        setInterstitialStateDestroyed();
                        return true;
                    case SHOWING:
                        Log.v(TAG, "Already showing an interstitial. Cannot show it again.");
                        return false;
                    case LOADING:
                        if (!forceFetch) {
                            Log.v(TAG, "Interstitial already showing. Not loading another.");
                        }
                        return false;
                    case READY:
                    default:
                        return false;
                }
            default:
                return false;
        }
    }

    /**
     * Accepted from every state except DESTROYED itself.
     */
    public void destroy() {
        attemptStateTransition(InterstitialState.DESTROYED);
    }

    /**
     * From READY the expiry is cancelled and a new fetch starts; from LOADING the state drops to
     * IDLE and a fresh fetch starts; from SHOWING both steps are refused and nothing changes.
     */
    public void forceRefresh() {
        attemptStateTransition(InterstitialState.IDLE, true);
        attemptStateTransition(InterstitialState.LOADING, true);
    }

    public Activity getActivity() {
        return mActivity;
    }

    public InterstitialAdListener getInterstitialAdListener() {
        return mInterstitialAdListener;
    }

    public boolean getTesting() {
        return mAdViewController.getTest();
    }

    boolean isDestroyed() {
        return mCurrentInterstitialState == InterstitialState.DESTROYED;
    }

    /**
     * A lock-free read of the volatile state.
     */
    public boolean isReady() {
        return mCurrentInterstitialState == InterstitialState.READY;
    }

    public void load() {
        // Fails the precondition when the SDK is not active; a fetch only starts from IDLE.
        Preconditions.checkState(WSdk.isActive());

        Log.v(TAG, "LOAD_ATTEMPTED");
        attemptStateTransition(InterstitialState.LOADING);
    }

    public void onCustomEventInterstitialClicked() {
        if (isDestroyed()) return;
        // Exceptions from app code are swallowed, so a faulty listener cannot break the state
        // flow.
        try {
            if (mInterstitialAdListener != null) mInterstitialAdListener.onInterstitialClicked(this);
        } catch (Exception e) {

        }
    }

    public void onCustomEventInterstitialDismissed() {
        if (isDestroyed()) return;
        Log.v(TAG, "WILL_DISAPPEAR");
        // The state becomes IDLE before the listener runs, so calling load() inside
        // onInterstitialDismissed starts a new fetch.
        attemptStateTransition(InterstitialState.IDLE);
        try {
            if (mInterstitialAdListener != null)
                mInterstitialAdListener.onInterstitialDismissed(this);
        } catch (Exception e) {

        }
    }

    public void onCustomEventInterstitialFailed(WErrorCode errorCode) {
        if (isDestroyed()) return;
        if (mCurrentInterstitialState == InterstitialState.LOADING) {
            Log.e(TAG, "LOAD FAILED e=" + errorCode);
        } else if (mCurrentInterstitialState == InterstitialState.SHOWING) {
            Log.e(TAG, "SHOW_FAILED e=" + errorCode);
        }
        // The listener runs before the move to IDLE, so a load() called from onInterstitialFailed
        // during LOADING is refused as already loading.
        try {
            if (mInterstitialAdListener != null)
                mInterstitialAdListener.onInterstitialFailed(this, errorCode);
        } catch (Exception e) {

        }
        attemptStateTransition(InterstitialState.IDLE);
    }

    public void onCustomEventInterstitialImpression() {
        if (isDestroyed()) return;
    }

    public void onCustomEventInterstitialLoaded() {
        if (isDestroyed()) return;
        // The move to READY does nothing unless the state is LOADING.
        attemptStateTransition(InterstitialState.READY);
    }

    public void onCustomEventInterstitialShown() {
        if (isDestroyed()) return;
        Log.v(TAG, "SHOW_SUCCESS");
        try {
            if (mInterstitialAdListener != null) mInterstitialAdListener.onInterstitialShown(this);
        } catch (Exception e) {

        }
    }

    // CustomEvent 로부터 콜백
    @Override
    public void onInterstitialClicked() {
        // The app listener is told first, then the response's ctrackers fire, but only when a
        // response is stored.
        if (isDestroyed()) return;
        onCustomEventInterstitialClicked();

        if (ObjectUtil.isNotEmpty(mAd))
            TrackerUtils.fireTrackers(mAd.ctrackers);
    }

    @Override
    public void onInterstitialDismissed() {
        if (isDestroyed()) return;
        onCustomEventInterstitialDismissed();
    }

    @Override
    public void onInterstitialFailed(WErrorCode errorCode) {
        if (isDestroyed()) return;
        onCustomEventInterstitialFailed(errorCode);
    }

    @Override
    public void onInterstitialImpression() {
        if (isDestroyed()) return;
        onCustomEventInterstitialImpression();
    }

    @Override
    public void onInterstitialLoaded() {
        if (isDestroyed()) return;
    }

    @Override
    public void onInterstitialShown() {
        if (isDestroyed()) return;
        onCustomEventInterstitialShown();
        // Fires the response's itrackers after the app listener has been told.
        if (ObjectUtil.isNotEmpty(mAd))
            TrackerUtils.fireTrackers(mAd.itrackers);
    }

    @Override
    public void onLeaveApplication() {
        if (isDestroyed()) return;
    }

    public void pause() {
        // Delegates to the SDK with the activity given at construction.
        WSdk.pause(mActivity);
    }

    public void resume() {
        WSdk.resume(mActivity);
    }

    public void setInterstitialAdListener(InterstitialAdListener interstitialAdListener) {
        mInterstitialAdListener = interstitialAdListener;
    }

    public void setTargetingData(TargetingData data) {
        mTargetingData = data;
    }

    public void setTesting(boolean test) {
        mAdViewController.setTest(test);
    }

    /**
     * Returns true only when the ad was READY; in any other state it returns false and nothing is
     * shown.
     */
    public boolean show() {
        Preconditions.checkState(WSdk.isActive());

        Log.v(TAG, "SHOW_ATTEMPTED");
        return attemptStateTransition(InterstitialState.SHOWING);
    }

    /**
     * Every callback passes this controller instance back, so one listener can serve several
     * interstitials.
     */
    public interface InterstitialAdListener {
        void onInterstitialClicked(WInterstitial wInterstitial);

        void onInterstitialDismissed(WInterstitial wInterstitial);

        void onInterstitialFailed(WInterstitial wInterstitial, WErrorCode errorCode);

        void onInterstitialLoaded(WInterstitial wInterstitial);

        void onInterstitialShown(WInterstitial wInterstitial);
    }

    enum InterstitialState {
        /**
         * 빈 결과
         */
        IDLE,
        /**
         * 광고 로딩
         */
        LOADING,
        /**
         * 광고 로딩 완료
         */
        READY,
        /**
         * 광고 보여주기
         */
        SHOWING,
        /**
         * Terminal: no transition leaves it.
         */
        DESTROYED
    }
}
