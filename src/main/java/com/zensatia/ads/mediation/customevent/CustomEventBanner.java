package com.zensatia.ads.mediation.customevent;

import com.zensatia.ads.mediation.AdContext;

/**
 * A banner adapter as AdManagerAdView drives it.
 */
public interface CustomEventBanner {
	void onCreated(AdContext adContext);
	/**
	 * There is no show(): a banner is displayed as a view, not on demand.
	 */
	void load(AdContext adContext);
	void onResume();
	void onPause();
	void onDestroy();
	void onClear();
}
