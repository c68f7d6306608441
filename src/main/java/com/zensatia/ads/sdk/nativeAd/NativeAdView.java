/*
 * Hosts one native ad inside a FrameLayout: the constructor inflates the binder's layout and looks
 * up each asset view by the binder's resource ids, and onAdLoaded then starts a visibility tracker
 * and fills those views from the response. Clicks on the layout or the call-to-action button
 * notify the owning NativeAd, fire click trackers on the first click only, and open the ad link in
 * a browser. The first time the tracker reports the view as seen, impression trackers fire and the
 * NativeAd hears onNativeAdShown. A screen on/off receiver is registered at construction, and for
 * AppCompatActivity contexts the view also observes the activity lifecycle; destroy or the
 * activity's ON_DESTROY releases both.
 */
package com.zensatia.ads.sdk.nativeAd;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Build;
import android.util.AttributeSet;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowInsets;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleObserver;
import androidx.lifecycle.OnLifecycleEvent;

import com.bumptech.glide.Glide;
import com.zensatia.ads.sdk.common.type.AdResponse;
import com.zensatia.ads.sdk.common.type.AdResponseNativeAd;
import com.zensatia.ads.sdk.common.type.AssetType;
import com.zensatia.ads.sdk.common.util.BrowserUtils;
import com.zensatia.ads.sdk.common.util.ObjectUtil;
import com.zensatia.ads.sdk.common.util.TrackerUtils;

/**
 * The type Native ad view.
 */
public class NativeAdView extends FrameLayout implements LifecycleObserver {
    private static final String TAG = "NativeAdView";

    /**
     * Set only at the end of loadAdData; while it is null, every click handler returns early and
     * the tracker callback fires nothing.
     */
    private AdResponse mAd;
    private Context mContext;

    private TextView mDescView;
    private ImageView mIconView;
    private MainAdView mImageView;
    private ImageView mOptoutImageView;
    private Button mCallToActionView;
    private TextView mTitleView;
    private TextView mSponsoredTextView;

    private NativeAd mNativeAd;

    /**
     * Becomes true after the first layout or CTA click, so click trackers fire once per view while
     * later clicks still notify the listener and open the link.
     */
    private boolean mClicked = false;
    private BroadcastReceiver mScreenStateReceiver;

    private NativeAdVisibilityTracker mVisibilityTracker;

    /**
     * Last window visibility recorded by onWindowVisibilityChanged; the screen-state receiver
     * ignores broadcasts while this value is not screen-visible.
     */
    private int mScreenVisibility;
    private NativeAdViewBinder mViewBinder;

    /**
     * Instantiates a new Native ad view.
     *
     * @param context  the context
     * @param nativeAd the native ad
     */
    public NativeAdView(Context context, NativeAd nativeAd) {
        super(context, null);
        mViewBinder = nativeAd.getViewBinder();
        mNativeAd = nativeAd;
        mContext = context;
        mScreenVisibility = getVisibility();
        setHorizontalScrollBarEnabled(false);
        setVerticalScrollBarEnabled(false);
        // The receiver is registered before the layout is inflated, so every constructed view
        // holds a registration that is released only through onDestroy.
        registerScreenStateBroadcastReceiver();
        loadLayout();
    }

    private void loadAttrs(AttributeSet attributeSet) {
    }

    private void handleUrl(String url) {
        Log.v(TAG, "url=" + url);
        String[] browserPrefs = {"sec", "chrome", "google"};
        BrowserUtils.launch(mContext, url, browserPrefs);
    }

    private void loadAdData(AdResponse ad) {
        AdResponseNativeAd contents = ad.nativeAd;
        // Only assets listed in assetTypes are bound; views for other assets keep their layout
        // contents. Each asset has its own try, so one whose view field is null or whose URL
        // cannot be parsed is skipped without stopping the rest.
        for (AssetType assetType : contents.assetTypes) {
            try {
                switch (assetType) {
                    case TITLE: //title link
                        mTitleView.setText(contents.title);
                        break;
                    // Glide loads the image asynchronously; this case only starts the request.
                    case ICON_IMAGE: {
                        //icon url
                        Glide.with(mContext).load(Uri.parse(contents.img_icon)).into(mIconView);
                    }
                    break;
                    case MAIN_IMAGE: {
                        //image url
                        Glide.with(mContext).load(Uri.parse(contents.img_main)).into(mImageView);
                    }
                    break;
                    case CTA: //link
                    {
                        mCallToActionView.setText(contents.cta);

                        // The CTA listener is attached only when CTA is among the listed assets.
                        mCallToActionView.setOnClickListener(new OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                onCallToActionClicked();
                            }
                        });
                    }
                    break;
                    case DESC: {
                        mDescView.setText(contents.desc);
                    }
                    break;
                    case SPONSORED: {
                        mSponsoredTextView.setText(contents.sponsored);
                    }
                    break;
                    default:
                        break;
                }
            } catch (Exception e) {
            }
        }
        // The opt-out image is bound outside the asset list, whenever optoutimg is non-empty. Its
        // own listener consumes the taps, so they open optouturl without reaching the layout's
        // handler, notifying the listener or firing click trackers.
        if (ObjectUtil.isNotEmpty(contents.optoutimg)) { // optout image url & link
            Glide.with(mContext).load(Uri.parse(contents.optoutimg)).into(mOptoutImageView);
            mOptoutImageView.setClickable(true);
            mOptoutImageView.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View view) {
                    onOptoutImageClicked(contents.optouturl);
                }
            });
        }
        this.mAd = ad;
    }

    private void loadLayout() {
        LayoutInflater inflater = LayoutInflater.from(mContext);
        // Inflated with no parent, so the layout params of the binder layout's root are not
        // resolved against this FrameLayout before addView.
        View layout = inflater.inflate(mViewBinder.getLayoutResId(), null);
        // Making the whole inflated layout clickable means taps anywhere outside children with
        // their own listeners count as an ad click.
        layout.setClickable(true);
        layout.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                onAdClicked();
            }
        });

        this.removeAllViews();
        this.addView(layout);

        // Each lookup is wrapped separately: a view of the wrong type at an id throws
        // ClassCastException, which is caught and leaves that field null, and a missing id also
        // yields null.
        try {
            mTitleView = layout.findViewById(mViewBinder.getTitleResId());
        } catch (Exception e) {
        }

        try {
            mDescView = layout.findViewById(mViewBinder.getDescResId());
        } catch (Exception e) {
        }

        try {
            mImageView = layout.findViewById(mViewBinder.getMainImageResId());
        } catch (Exception e) {
        }

        try {
            mIconView = layout.findViewById(mViewBinder.getIconImageResId());
        } catch (Exception e) {
        }

        try {
            mOptoutImageView = layout.findViewById(mViewBinder.getOptoutResId());
        } catch (Exception e) {
        }

        try {
            mSponsoredTextView = layout.findViewById(mViewBinder.getSponsoredResId());
        } catch (Exception e) {
        }

        try {
            mCallToActionView = layout.findViewById(mViewBinder.getCtaResId());
        } catch (Exception e) {
        }
    }

    //user touch event handler : called when user clicked ad except optout image
    private void onAdClicked() {
        if (mAd == null)
            return;
        if (mNativeAd == null)
            return;

        // The listener is notified on every click, before the link opens.
        mNativeAd.notifyAdClicked();
        if (!mClicked) {
            TrackerUtils.fireTrackers(mAd.ctrackers);
        }
        handleUrl(mAd.nativeAd.link);
        mClicked = true;
    }

    // handler for click event of cta button
    private void onCallToActionClicked() {
        if (mAd == null)
            return;
        if (mNativeAd == null)
            return;

        // Same sequence as onAdClicked; the button's own listener stops its taps from reaching the
        // layout's handler, so this path is needed for CTA taps to count.
        mNativeAd.notifyAdClicked();
        if (!mClicked) {
            TrackerUtils.fireTrackers(mAd.ctrackers);
        }
        handleUrl(mAd.nativeAd.link);
        mClicked = true;
    }

    // event handler for click on optout image
    private void onOptoutImageClicked(String url) {
        // Unlike the other handlers, this one needs no NativeAd and fires no trackers.
        if (mAd == null)
            return;
        handleUrl(url);
    }

    //register broadcast receiver for screen on/off events and observe the activity lifecycle
    private void registerScreenStateBroadcastReceiver() {
        mScreenStateReceiver = new BroadcastReceiver() {

            @Override
            public void onReceive(Context context, Intent intent) {
                // Broadcasts are ignored while the last recorded window visibility is not
                // screen-visible, and when the intent is null.
                if (!com.zensatia.ads.sdk.common.util.Visibility.isScreenVisible(mScreenVisibility) || intent == null) {
                    return;
                }

                final String action = intent.getAction();
                if (Intent.ACTION_USER_PRESENT.equals(action)) {
                    setAdVisibility(VISIBLE);
                } else if (Intent.ACTION_SCREEN_OFF.equals(action)) {
                    setAdVisibility(GONE);
                }
            }
        };

        // The filter covers screen-off and user-present (device unlocked) broadcasts; registration
        // goes through mContext, the same context used later to unregister.
        final IntentFilter filter = new IntentFilter(Intent.ACTION_SCREEN_OFF);
        filter.addAction(Intent.ACTION_USER_PRESENT);
        mContext.registerReceiver(mScreenStateReceiver, filter);

        // Only AppCompatActivity contexts get the lifecycle observer, so with any other context
        // the receiver is released only by an explicit destroy call.
        if (mContext instanceof AppCompatActivity) {
            ((AppCompatActivity) mContext).getLifecycle().addObserver(NativeAdView.this);
        }
    }

    private void setAdVisibility(final int visibility) {
        com.zensatia.ads.sdk.common.util.Visibility.isScreenVisible(visibility);
    }

    private void unregisterScreenStateBroadcastReceiver() {
        try {
            // Unregistering a receiver that is not registered, for example destroy after
            // ON_DESTROY already ran, throws IllegalArgumentException, which is caught and logged
            // here.
            mContext.unregisterReceiver(mScreenStateReceiver);
        } catch (Exception e) {
            Log.e(TAG, "Failed to unregister screen state broadcast receiver (never registered).");
        }
    }

    /**
     * called when the ad view is no longer needed.
     */
    public void destroy() {
        Log.d(TAG, "Destroy() called");
        // Releases the receiver and lifecycle observer first, then stops the tracker and drops the
        // inflated layout.
        onDestroy();
        if (mVisibilityTracker != null) {
            mVisibilityTracker.destroy();
        }
        this.removeAllViews();
    }

    /**
     * get Activity
     *
     * @return Activity instance
     */
    public Activity getActivity() {
        // Throws ClassCastException when the view was built with a context that is not an
        // Activity.
        return (Activity) mContext;
    }

    /**
     * Loaded.
     *
     * @param adResponse the ad response
     */
    public void onAdLoaded(AdResponse adResponse) {
        // A prior tracker is destroyed first, so each view has at most one pre-draw listener and
        // one pending check.
        if (mVisibilityTracker != null) {
            mVisibilityTracker.destroy();
        }
        // Tracking starts before the data is bound; the impression still waits for mAd, which
        // loadAdData sets at its end. The two 10s are the minimum visible area in square dips and
        // the minimum visible time in milliseconds.
        mVisibilityTracker = new NativeAdVisibilityTracker(mContext, NativeAdView.this, 10, 10);
        mVisibilityTracker
                .setBannerVisibilityTrackerListener(new NativeAdVisibilityTracker.NativeAdVisibilityTrackerListener() {

                    @Override
                    public void onVisibilityChanged() {
                        Log.v(TAG, "Native Ad is visibile now!");

                        // Impression trackers and onNativeAdShown run at most once per tracker,
                        // since it stops checking after its listener has been called.
                        if (mAd != null) {
                            TrackerUtils.fireTrackers(mAd.itrackers);
                            mNativeAd.notifyAdShown();
                        }
                    }
                });

        loadAdData(adResponse);
    }

    /**
     * on Apply window insets.
     *
     * @param insets the insets
     * @return the window insets
     */
    @Override
    public WindowInsets onApplyWindowInsets(WindowInsets insets) {
        // setWindowInsets is called only on API 28 and later, here and on attach; its default body
        // does nothing.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            setWindowInsets(insets);
        }
        return super.onApplyWindowInsets(insets);
    }

    void setWindowInsets(WindowInsets insets) {
        // no-op by default
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            setWindowInsets(getRootWindowInsets());
        }
    }

    /**
     * on Destroy.
     */
    @OnLifecycleEvent(Lifecycle.Event.ON_DESTROY)
    public void onDestroy() {
        unregisterScreenStateBroadcastReceiver();

        if (mContext instanceof AppCompatActivity) {
            ((AppCompatActivity) mContext).getLifecycle().removeObserver(NativeAdView.this);
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
    }

    @Override
    protected void onWindowVisibilityChanged(final int visibility) {
        // mScreenVisibility and setAdVisibility are updated only when Visibility reports a change
        // between the stored and the new value.
        boolean changed = com.zensatia.ads.sdk.common.util.Visibility.hasScreenVisibilityChanged(mScreenVisibility, visibility);
        if (changed) {
            mScreenVisibility = visibility;
            setAdVisibility(visibility);
        }
    }

}
