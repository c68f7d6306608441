/*
 * Base banner adapter: a LinearLayout that reports an ad request's lifecycle to Android Handlers
 * as Messages carrying Constants.BANNER_* codes. Subclasses call notifyRequest when they start
 * loading, then notifyLoaded or notifyFailed. notifyRequest also arms a timer that fails the
 * request after delayCheckTime milliseconds unless isAdResponse was set first. mHandler hears only
 * one outcome per assignment and is then cleared, while mHandlerUnSafe keeps the same Handler so
 * later clicks still arrive, and mHandlerForTracker gets a copy of request, outcome and click
 * events. tryLoad gates load behind the version and show-rate extras from AdContext.
 */
package com.zensatia.ads.mediation.adapter;

import android.content.Context;
import android.graphics.Canvas;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.widget.LinearLayout;

import com.zensatia.ads.mediation.AdContext;
import com.zensatia.ads.mediation.common.Constants;
import com.zensatia.ads.mediation.customevent.CustomEventBanner;
import com.zensatia.ads.mediation.util.LogUtil;

public abstract class BaseAdView extends LinearLayout implements CustomEventBanner {
    protected boolean isAttached;
    /**
     * Set false by notifyRequest and reset, true by notifyLoaded and notifyFailed; the timeout
     * runnable fails the request only while it is still false.
     */
    private boolean isAdResponse;
    /**
     * One-shot outcome listener: notifyLoaded and notifyFailed send to it and then null it, so a
     * second outcome for the same request is dropped.
     */
    private Handler mHandler;
    /**
     * Same Handler as mHandler but not cleared on an outcome, so clicks after the load still reach
     * the listener; cleared only by reset or setAdListener.
     */
    private Handler mHandlerUnSafe;
    /**
     * Holds the pending timeout runnable; replaced on each notifyRequest and cancelled on any
     * outcome or reset.
     */
    private Handler delayCheckHandler;
    /**
     * Receives request, success, failure and click, and is nulled after success or failure, so
     * later clicks skip it until setAdListenerForTracker is called again.
     */
    private Handler mHandlerForTracker;
    /**
     * Milliseconds from notifyRequest to the automatic "timeout!!" failure; a subclass must change
     * it before calling notifyRequest for it to apply.
     */
    protected int delayCheckTime=5000;

    public BaseAdView(Context context) {
        super(context);
    }

    @Override
    public void onCreated(AdContext adContext) {
    }

    @Override
    public void onResume() {
    }

    @Override
    public void onDestroy() {
    }

    @Override
    public void onPause() {
    }

    @Override
    public void onClear() {
        // Clearing tears the ad down the same way as destroying it, so subclasses only need to
        // override onDestroy.
        onDestroy();
    }

    protected void notifyFailed() {
        notifyFailed("Gerneral Failure");
    }

    /**
     * The flag is set and the timer cancelled before sending, so the timer cannot add a second
     * failure. The reason travels in the message's Bundle under "reason"; the tracker gets only
     * the code.
     */
    protected void notifyFailed(String reason) {
        LogUtil.getInstance().info("notifyFailed() reason = "+ reason);
        isAdResponse = true;
        if (delayCheckHandler != null) {
            delayCheckHandler.removeCallbacksAndMessages(null);
            delayCheckHandler = null;
        }
        if (mHandler != null) {
            // -1: failed
            Message msg = Message.obtain(mHandler, Constants.BANNER_FAILURE);
            Bundle b = new Bundle();
            b.putString("reason",reason);
            msg.setData(b);
            mHandler.sendMessage(msg);
            mHandler = null;
        }
        if (mHandlerForTracker != null) {
            mHandlerForTracker.sendMessage(Message.obtain(mHandlerForTracker, Constants.BANNER_FAILURE));
            mHandlerForTracker = null;
        }
    }

    /**
     * Clicks go to mHandlerUnSafe, not mHandler, because mHandler has already been nulled once the
     * ad loaded.
     */
    protected void notifyClicked() {
        // 3: clicked
        if (mHandlerUnSafe != null) {
            mHandlerUnSafe.sendMessage(Message.obtain(mHandlerUnSafe, Constants.BANNER_CLICK));
        }
        if (mHandlerForTracker != null) {
            mHandlerForTracker.sendMessage(Message.obtain(mHandlerForTracker, Constants.BANNER_CLICK));
        }
    }

    /**
     * Same order as notifyFailed: mark the response and cancel the timer first, then send the
     * success code once and clear mHandler and the tracker.
     */
    protected void notifyLoaded() {
        isAdResponse = true;
        if (delayCheckHandler != null) {
            delayCheckHandler.removeCallbacksAndMessages(null);
            delayCheckHandler = null;
        }
        // 1: loaded
        if (mHandler != null) {
            mHandler.sendMessage(Message.obtain(mHandler, Constants.BANNER_SUCCESS));
            mHandler = null;
        }
        if (mHandlerForTracker != null) {
            mHandlerForTracker.sendMessage(Message.obtain(mHandlerForTracker, Constants.BANNER_SUCCESS));
            mHandlerForTracker = null;
        }
    }

    /**
     * Cancelling any earlier timer means only the latest request can time out. new Handler() binds
     * to the calling thread's Looper, so this must run on a looper thread such as the main thread.
     * With the default 5000, a request with no outcome within 5 seconds fails with "timeout!!".
     */
    protected void notifyRequest() {
        isAdResponse = false;
        if (delayCheckHandler != null) {
            delayCheckHandler.removeCallbacksAndMessages(null);
            delayCheckHandler = null;
        }
        delayCheckHandler = new Handler();
        delayCheckHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (isAdResponse == false) {
                    notifyFailed("timeout!!");
                    mHandler = null;
                }
            }
        }, delayCheckTime);

        // 2: requested
        if (mHandler != null) {
            mHandler.sendMessage(Message.obtain(mHandler, Constants.BANNER_REQUEST));
        }
        if (mHandlerForTracker != null) {
            mHandlerForTracker.sendMessage(Message.obtain(mHandlerForTracker, Constants.BANNER_REQUEST));
        }
    }

    /**
     * Runs the version check, then the show-rate check, and calls load only if both pass;
     * otherwise it fails at once with a reason naming the blocking check, and no timeout is
     * started.
     */
    public void tryLoad(AdContext adContext) {
        String fail_reason;
        if (checkVersionValidity(adContext)) {
            if (checkShowRate(adContext)) {
                load(adContext);
                return;
            }
            fail_reason = "Skipped by showrate";
        } else {
            fail_reason = "Not allowed version";
        }
        notifyFailed(fail_reason);
    }

    /**
     * removeCallbacksAndMessages(null) drops everything still queued on that Handler, not only
     * messages sent from here.
     */
    public void reset() {
        isAdResponse = false;
        if (delayCheckHandler != null) {
            delayCheckHandler.removeCallbacksAndMessages(null);
            delayCheckHandler = null;
        }
        // Listeners are cleared only while mHandler is set; after an outcome has nulled it,
        // mHandlerUnSafe stays in place.
        if (mHandler != null) {
            mHandler.removeCallbacksAndMessages(null);
            mHandler = null;
            mHandlerUnSafe = null;
        }
    }


    /**
     * Purges messages queued on the old Handler so it gets no stale events, then points both the
     * outcome and click references at the new one.
     */
    public void setAdListener(Handler handler) {
        if (mHandler != null) {
            mHandler.removeCallbacksAndMessages(null);
            mHandler = null;
            mHandlerUnSafe = null;
        }
        mHandler = handler;
        mHandlerUnSafe = handler;
    }

    public void setAdListenerForTracker(Handler handler) {
        mHandlerForTracker = handler;
    }

    public boolean isAttached() {
        return isAttached;
    }

    public void setAttached(boolean attached) {
        isAttached = attached;
    }

    @Override
    public void draw(Canvas canvas) {
        // A Throwable from drawing is caught so it does not leave the draw pass, and the ad is
        // reported failed with the class's simple name, such as "DROW_ERROR_WADAdView".
        try {
            super.draw(canvas);
        } catch (Throwable e) {
            e.printStackTrace();
            String msg = "DROW_ERROR_" + this.getClass().getSimpleName();
            notifyFailed(msg);
        }
    }

    /**
     * Both extras empty means no restriction. allow_version is "min-max", inclusive, against the
     * app's versionCode: "10-20" passes 10 through 20 and blocks 25; "-20" keeps min at 0; "10" or
     * "10-" (split drops a trailing empty part) keeps max at Integer.MAX_VALUE.
     */
    private boolean checkVersionValidity(AdContext adContext) {
        String block_version = adContext.getExtraValue("block_version");
        String allow_version = adContext.getExtraValue("allow_version");
        if (TextUtils.isEmpty(block_version) && TextUtils.isEmpty(allow_version)) {
            return true;
        }
        Context context = getContext();
        try {
            if (!TextUtils.isEmpty(allow_version)) {
                String[] allow_version_range = allow_version.split("-");
                if (allow_version_range != null) {
                    int min = 0;
                    int max = Integer.MAX_VALUE;
                    if (allow_version_range.length > 0 && !TextUtils.isEmpty(allow_version_range[0])) {
                        min = Integer.parseInt(allow_version_range[0]);
                    }
                    if (allow_version_range.length > 1) {
                        max = Integer.parseInt(allow_version_range[1]);
                    }
                    int appVersion = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
                    Log.v("BaseADView", "appVersionCode = " + appVersion + ", allowVersion = " + allow_version);
                    if (appVersion < min || appVersion > max) {
                        Log.v("BaseADView", "Blocked by allow_version:" + allow_version);
                        return false;
                    }
                }
            }
        } catch (Exception e) {}

        // An exception in either block skips only that check, so unparsable extras do not block.
        // block_version blocks that versionCode and every later one: with "30", 29 passes and 30
        // is blocked.
        try {
            if (!TextUtils.isEmpty(block_version)) {
                int block = Integer.parseInt(block_version);
                int appVersion = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
                Log.v("BaseADView", "appVersionCode = " + appVersion + ", versionCode = " + block);
                if (appVersion >= block) {
                    Log.v("BaseADView", "Blocked by block_version:" + block);
                    return false;
                }
            }
        } catch (Exception e) {
        }
        return true;
    }

    /**
     * Math.random() lies in [0,1) and must be below the rate, so "0.3" passes about 30% of calls,
     * "1" or more always and "0" never; an unparsable value falls through to blocked.
     */
    private boolean checkShowRate(AdContext adContext) {
        String showrate_string = adContext.getExtraValue("showrate");
        if (TextUtils.isEmpty(showrate_string)) {
            return true;
        }
        try {
            double showrate = Double.parseDouble(showrate_string);
            double rate = Math.random();
            Log.v("BaseADView", "showrate = " + showrate + ", rate = " + rate);
            if (rate < showrate) {
                return true;
            }
        }catch (Exception e) {}
        Log.v("BaseADView", "blocked by showrate");
        return false;
    }
}
