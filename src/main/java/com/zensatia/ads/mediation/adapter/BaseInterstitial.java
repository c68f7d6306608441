/*
 * Base interstitial adapter that reports one request's lifecycle to a Handler as
 * Constants.INTERSTITIAL_* messages. notifyRequest arms a timeout that fails the request after
 * delayCheckTime milliseconds unless notifyLoaded or notifyFailed set isAdResponse first. Each of
 * those two sends its code once and then nulls mHandler. mHandlerUnSafe holds the same Handler
 * past that point, so shown, dismissed and click events, which come after loading, still arrive.
 * There is no tracker Handler and no gating before a load.
 */
package com.zensatia.ads.mediation.adapter;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import com.zensatia.ads.mediation.AdContext;
import com.zensatia.ads.mediation.common.Constants;
import com.zensatia.ads.mediation.customevent.CustomEventInterstitial;
import com.zensatia.ads.mediation.util.LogUtil;

public abstract class BaseInterstitial implements CustomEventInterstitial {
    /**
     * Visible to subclasses; null once a load or failure has been reported, until setAdListener
     * sets it again.
     */
    protected Handler mHandler;
    private Handler mHandlerUnSafe;
    private Handler delayCheckHandler;
    private boolean isAdResponse;
    protected int delayCheckTime = 5000;

    public BaseInterstitial() {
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
    }

    protected void notifyFailed() {
        notifyFailed("General Failure");
    }

    /**
     * The reason goes into the message Bundle under "reason"; the timeout path passes none, so
     * timeouts arrive as "General Failure".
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
            Message msg = Message.obtain(mHandler, Constants.INTERSTITIAL_FAILURE);
            Bundle b = new Bundle();
            b.putString("reason",reason);
            msg.setData(b);
            mHandler.sendMessage(msg);
            mHandler = null;
        }
    }

    protected void notifyShown() {
        // 2: shown
        if (mHandlerUnSafe != null) {
            mHandlerUnSafe.sendMessage(Message.obtain(mHandlerUnSafe, Constants.INTERSTITIAL_SHOWN));
        }
    }

    protected void notifyLoaded() {
        isAdResponse = true;
        if (delayCheckHandler != null) {
            delayCheckHandler.removeCallbacksAndMessages(null);
            delayCheckHandler = null;
        }
        // 1: loaded
        if (mHandler != null) {
            mHandler.sendMessage(Message.obtain(mHandler, Constants.INTERSTITIAL_SUCCESS));
            mHandler = null;
        }
    }

    /**
     * The Handler created here binds to the calling thread's Looper, so requests must start on a
     * looper thread. Cancelling the earlier timer first means only the latest request can time
     * out, after 5 seconds by default.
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
                    notifyFailed();
                    mHandler = null;
                }
            }
        }, delayCheckTime);

        // 4: requested
        if (mHandler != null) {
            mHandler.sendMessage(Message.obtain(mHandler, Constants.INTERSTITIAL_REQUEST));
        }
    }

    protected void notifyDismissed() {
        // 3: dismissed
        if (mHandlerUnSafe != null) {
            mHandlerUnSafe.sendMessage(Message.obtain(mHandlerUnSafe, Constants.INTERSTITIAL_DISMISSED));
        }
    }

    protected void notifyClicked() {
        // 5: clicked
        if (mHandlerUnSafe != null) {
            mHandlerUnSafe.sendMessage(Message.obtain(mHandlerUnSafe, Constants.INTERSTITIAL_CLICK));
        }
    }

    /**
     * Listeners are cleared only if mHandler is still set; after an outcome, mHandlerUnSafe keeps
     * receiving shown, dismissed and click events.
     */
    public void reset() {
        isAdResponse = false;
        if (delayCheckHandler != null) {
            delayCheckHandler.removeCallbacksAndMessages(null);
            delayCheckHandler = null;
        }
        if (mHandler != null) {
            mHandler.removeCallbacksAndMessages(null);
            mHandler = null;
            mHandlerUnSafe = null;
        }
    }


    /**
     * Checks mHandlerUnSafe rather than mHandler, so the old Handler's queued messages are purged
     * even after an outcome has nulled mHandler.
     */
    public void setAdListener(Handler handler) {
        if (mHandlerUnSafe != null) {
            mHandlerUnSafe.removeCallbacksAndMessages(null);
            mHandler = null;
            mHandlerUnSafe = null;
        }
        mHandler = handler;
        mHandlerUnSafe = handler;
    }
}
