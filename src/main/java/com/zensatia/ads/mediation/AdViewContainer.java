package com.zensatia.ads.mediation;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;

import com.zensatia.ads.mediation.adapter.BaseAdView;

/**
 * Holds the banner adapter views of an AdManagerAdView, stacked; the adapter being loaded is
 * raised to the front.
 */
public class AdViewContainer extends FrameLayout {

	public AdViewContainer(Context context) {
		super(context);
	}

	public AdViewContainer(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	/**
	 * Attaches the adapter view on first use and raises it above the others.
	 */
	public void bringToFront(BaseAdView adView, String adName) {
		// Attachment is tracked by the adapter's own flag, so each view is added once and later
		// calls only reorder it.
		if (!adView.isAttached()) {
			addView(adView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
			adView.setAttached(true);
		}
		adView.bringToFront();
	}

	public void showPlatform(BaseAdView adView, String adName) {
		adView.setVisibility(View.VISIBLE);
	}

	public void hidePlatform(BaseAdView adView, String adName) {
		// GONE rather than INVISIBLE, so a hidden banner does not count toward the container's
		// measured size.
		adView.setVisibility(View.GONE);
	}

	public void destroyAdsContainer() {
		removeAllViews();
	}
}
