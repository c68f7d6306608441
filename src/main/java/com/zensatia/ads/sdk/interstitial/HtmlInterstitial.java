/*
 * Connects an HTML interstitial to its full-screen activity through in-app broadcasts.
 * loadInterstitial draws a fresh identifier, registers a receiver for it and hands the ad and
 * listener to WInterstialActivity.preRenderHtml; showInterstitial later starts that activity with
 * the same ad and identifier. The activity's show, dismiss, fail and click broadcasts then come
 * back to the receiver, which turns them into calls on the interstitial listener.
 */
package com.zensatia.ads.sdk.interstitial;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import com.zensatia.ads.sdk.WErrorCode;
import com.zensatia.ads.sdk.common.BaseBroadcastReceiver;
import com.zensatia.ads.sdk.common.CreativeOrientation;
import com.zensatia.ads.sdk.common.type.AdResponse;

import java.util.concurrent.atomic.AtomicLong;

/**
 * Interstitial backed by an HTML WebView. Each load gets a new broadcast identifier: the web view
 * is made ahead under it, and WInterstialActivity shows it and reports back through broadcasts
 * tagged with it.
 */
public class HtmlInterstitial extends ResponseBodyInterstitial {
    private static final String ACTION_SHOW = "com.zensatia.ads.action.interstitial.show";
    private static final String ACTION_DISMISS = "com.zensatia.ads.action.interstitial.dismiss";
    private static final String ACTION_FAIL = "com.zensatia.ads.action.interstitial.fail";
    private static final String ACTION_CLICK = "com.zensatia.ads.action.interstitial.click";

    /**
     * Shared by all instances; incrementAndGet starts at 1, so an identifier never equals -1, the
     * value read from a broadcast that carries none, and two loads never share an identifier.
     */
    private static final AtomicLong s_nextBroadcastIdentifier = new AtomicLong();

    private Activity mActivity;
    private AdResponse mAdData;
    private long mBroadcastIdentifier;
    private InterstitialBroadcastReceiver mBroadcastReceiver;

    @Override
    protected void loadInterstitial(Activity activity,
                                    AdResponse adData,
                                    CustomEventInterstitialListener customEventInterstitialListener) {
        mActivity = activity;
        mAdData = adData;
        mBroadcastIdentifier = s_nextBroadcastIdentifier.incrementAndGet();

        // register stores the application context, not the activity.
        mBroadcastReceiver = new InterstitialBroadcastReceiver(customEventInterstitialListener, mBroadcastIdentifier);
        mBroadcastReceiver.register(activity);

        WInterstialActivity.preRenderHtml(activity, adData, customEventInterstitialListener, mBroadcastIdentifier);
    }

    @Override
    protected void showInterstitial() {
        // Relies on loadInterstitial having run, because mActivity, mAdData and
        // mBroadcastIdentifier are set only there.
        WInterstialActivity.start(mActivity, mAdData, CreativeOrientation.DEVICE, mBroadcastIdentifier);
    }

    /**
     * Turns the activity's broadcasts into listener calls.
     */
    static class InterstitialBroadcastReceiver extends BaseBroadcastReceiver {
        private final CustomEventInterstitialListener mListener;

        InterstitialBroadcastReceiver(CustomEventInterstitialListener listener, long broadcastIdentifier) {
            super(broadcastIdentifier);
            mListener = listener;
        }

        @Override
        public IntentFilter getIntentFilter() {
            // Accepts only these four actions, so onReceive never sees any other action.
            IntentFilter filter = new IntentFilter(ACTION_SHOW);
            filter.addAction(ACTION_DISMISS);
            filter.addAction(ACTION_FAIL);
            filter.addAction(ACTION_CLICK);
            return filter;
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            // Every HtmlInterstitial's receiver hears these actions; the identifier check keeps
            // each listener to the broadcasts of its own load.
            if (!shouldConsumeBroadcast(intent)) return;
            switch (intent.getAction()) {
                case ACTION_SHOW:
                    mListener.onInterstitialShown();
                    break;
                case ACTION_DISMISS:
                    // Nothing more comes for this identifier once the activity is gone.
                    unregister();
                    mListener.onInterstitialDismissed();
                    break;
                case ACTION_FAIL:
                    // A failure broadcast carries no detail, so it is always reported as
                    // UNKNOWN_ERROR.
                    mListener.onInterstitialFailed(WErrorCode.UNKNOWN_ERROR);
                    break;
                case ACTION_CLICK:
                    mListener.onInterstitialClicked();
                    break;
            }
        }
    }
}
