/*
 * Decides when a tracked view has been on screen long enough to count as shown, and reports that
 * once to a listener. A pre-draw listener on the topmost view's ViewTreeObserver schedules a
 * check, with at most one pending at a time, 100 ms ahead. Each check asks
 * NativeAdVisibilityChecker whether the view shows enough area, records when it first did, and
 * once the minimum time has passed calls the listener and stops. Until then each check schedules
 * the next, so checks continue even without redraws. destroy detaches the pre-draw listener and
 * drops the callback.
 */
package com.zensatia.ads.sdk.nativeAd;

import android.content.Context;
import android.graphics.Rect;
import android.os.Handler;
import android.os.SystemClock;
import android.util.Log;
import android.view.View;
import android.view.ViewTreeObserver;

import com.zensatia.ads.sdk.common.Preconditions;
import com.zensatia.ads.sdk.common.util.Dips;
import com.zensatia.ads.sdk.common.util.Views;

import java.lang.ref.WeakReference;

public class NativeAdVisibilityTracker {
    private static final int VISIBILITY_THROTTLE_MILLIS = 100;
    private static final String TAG = "NAdVisibilityTracker";
    private final View mTrackedView;
    private final NativeAdVisibilityChecker mVisibilityChecker;
    private final Handler mVisibilityHandler;
    private final BannerVisibilityRunnable mVisibilityRunnable;
    final ViewTreeObserver.OnPreDrawListener mOnPreDrawListener;
    /**
     * Held weakly so the tracker does not keep a view tree alive; it starts empty and is filled
     * only once a live observer is found.
     */
    WeakReference<ViewTreeObserver> mWeakViewTreeObserver;
    private NativeAdVisibilityTrackerListener mNativeAdVisibilityTrackerListener;
    /**
     * Set only after the listener has actually been called; once true, any run returns immediately
     * and nothing is rescheduled.
     */
    private boolean mIsImpTrackerFired;
    /**
     * Collapses bursts of pre-draw callbacks into a single pending runnable.
     */
    private boolean mIsVisibilityScheduled;

    public NativeAdVisibilityTracker(final Context context, final View trackedView,
                                     int minVisibleDips, int minVisibleTimeMs) {
        Preconditions.checkNotNull(trackedView);
        mTrackedView = trackedView;
        mVisibilityChecker = new NativeAdVisibilityChecker(minVisibleDips, minVisibleTimeMs);
        mVisibilityHandler = new Handler();
        mVisibilityRunnable = new BannerVisibilityRunnable();
        mOnPreDrawListener = new ViewTreeObserver.OnPreDrawListener() {
            @Override
            public boolean onPreDraw() {
                scheduleVisibilityCheck();
                // Returning true lets the current draw proceed; the listener only schedules work.
                return true;
            }
        };
        mWeakViewTreeObserver = new WeakReference<ViewTreeObserver>(null);
        setViewTreeObserver(context, trackedView);
    }

    private void setViewTreeObserver(final Context context, final View view) {
        final ViewTreeObserver activeViewTreeObserver = mWeakViewTreeObserver.get();
        if (activeViewTreeObserver != null && activeViewTreeObserver.isAlive()) {
            // The view tree observer is already set.
            return;
        }

        // Attaches to the topmost view's tree rather than the tracked view's; when no such view or
        // no live observer is found, onPreDraw never runs, so no check is ever scheduled.
        final View topmostView = Views.getTopmostView(context, view);
        if (topmostView == null) {
            Log.w(TAG,
                    "Unable to set Visibility Tracker due to no available root view.");
            return;
        }

        final ViewTreeObserver viewTreeObserver = topmostView.getViewTreeObserver();
        if (!viewTreeObserver.isAlive()) {
            Log.w(TAG, "Visibility Tracker was unable to track views because the root view tree" +
                            " observer was not alive");
            return;
        }

        mWeakViewTreeObserver = new WeakReference<ViewTreeObserver>(viewTreeObserver);
        viewTreeObserver.addOnPreDrawListener(mOnPreDrawListener);
    }

    public void destroy() {
        // Clears the pending flag and detaches the pre-draw listener; the callback is nulled so a
        // run that still executes afterwards cannot report an impression.
        mVisibilityHandler.removeMessages(0);
        mIsVisibilityScheduled = false;

        final ViewTreeObserver viewTreeObserver = mWeakViewTreeObserver.get();
        if (viewTreeObserver != null && viewTreeObserver.isAlive()) {
            viewTreeObserver.removeOnPreDrawListener(mOnPreDrawListener);
        }
        mWeakViewTreeObserver.clear();

        mNativeAdVisibilityTrackerListener = null;
    }

    @Deprecated
    NativeAdVisibilityTrackerListener getBannerVisibilityTrackerListener() {
        return mNativeAdVisibilityTrackerListener;
    }

    @Deprecated
    NativeAdVisibilityChecker getVisibilityChecker() {
        return mVisibilityChecker;
    }

    @Deprecated
    Handler getVisibilityHandler() {
        return mVisibilityHandler;
    }

    @Deprecated
    boolean isImpTrackerFired() {
        return mIsImpTrackerFired;
    }

    @Deprecated
    boolean isVisibilityScheduled() {
        return mIsVisibilityScheduled;
    }

    void scheduleVisibilityCheck() {
        if (mIsVisibilityScheduled) {
            return;
        }
        mIsVisibilityScheduled = true;
        mVisibilityHandler.postDelayed(mVisibilityRunnable, VISIBILITY_THROTTLE_MILLIS);
    }

    public void setBannerVisibilityTrackerListener(
            NativeAdVisibilityTrackerListener nativeAdVisibilityTrackerListener) {
        mNativeAdVisibilityTrackerListener = nativeAdVisibilityTrackerListener;
    }

    public interface NativeAdVisibilityTrackerListener {
        void onVisibilityChanged();
    }

    static class NativeAdVisibilityChecker {
        /**
         * Long.MIN_VALUE marks never visible. Once set, the start time is not reset if the view
         * later leaves the screen, so elapsed time counts from the first visible check.
         */
        private long mStartTimeMillis = Long.MIN_VALUE;
        private int mMinVisibleDips;
        private int mMinVisibleMillis;
        private final Rect mClipRect = new Rect();

        NativeAdVisibilityChecker(int minVisibleDips, int minVisibleMs) {
            mMinVisibleDips = minVisibleDips;
            mMinVisibleMillis = minVisibleMs;
        }

        boolean hasBeenVisibleYet() {
            return mStartTimeMillis != Long.MIN_VALUE;
        }

        boolean hasRequiredTimeElapsed() {
            if (!hasBeenVisibleYet()) {
                return false;
            }
            final long now = SystemClock.uptimeMillis();
            // Example with the 10 ms minimum NativeAdView uses: the run that first records the
            // start sees about 0 ms and does not fire; the next run, at least 100 ms later, sees
            // 100 >= 10 and fires.
            return now - mStartTimeMillis >= mMinVisibleMillis;
        }

        boolean isVisible(View view) {
            if (view == null) {
                return false;
            }

            if (view.getVisibility() != View.VISIBLE) {
                return false;
            }

            if (view.getWidth() <= 0 || view.getHeight() <= 0) {
                return false;
            }

            // Returns false when no part of the view is on screen; otherwise mClipRect receives
            // the visible part in pixels.
            if (!view.getGlobalVisibleRect(mClipRect)) {
                return false;
            }

            // Width and height are each converted to whole dips and multiplied, then compared
            // against mMinVisibleDips as square dips. With a minimum of 10, a 4 by 3 dip clip (12)
            // passes and 3 by 3 (9) fails.
            final long clipAreaDips = Dips.pixelsToIntDips(mClipRect.width(), view.getContext())
                    * Dips.pixelsToIntDips(mClipRect.height(), view.getContext());
            final boolean visibleAreaMet = clipAreaDips >= mMinVisibleDips;

            if (!visibleAreaMet) {
                return false;
            }

            return true;
        }

        void setStartTimeMillis() {
            mStartTimeMillis = SystemClock.uptimeMillis();
        }
    }

    class BannerVisibilityRunnable implements Runnable {
        @Override
        public void run() {
            if (mIsImpTrackerFired) {
                return;
            }

            // Cleared before checking so the reschedule at the end, or a pre-draw in between, can
            // post the next run.
            mIsVisibilityScheduled = false;

            if (mVisibilityChecker.isVisible(mTrackedView)) {
                if (!mVisibilityChecker.hasBeenVisibleYet()) {
                    mVisibilityChecker.setStartTimeMillis();
                }

                if (mVisibilityChecker.hasRequiredTimeElapsed()) {
                    // With no listener set, the fired flag stays false and checks keep
                    // rescheduling until one is attached.
                    if (mNativeAdVisibilityTrackerListener != null) {
                        mNativeAdVisibilityTrackerListener.onVisibilityChanged();
                        mIsImpTrackerFired = true;
                    }

                }
            }

            if (!mIsImpTrackerFired) {
                scheduleVisibilityCheck();
            }
        }
    }
}
