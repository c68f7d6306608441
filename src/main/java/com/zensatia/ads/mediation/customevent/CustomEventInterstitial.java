/*
 * Lifecycle contract of interstitial adapters: setup on creation, loading per request, display,
 * and the host's resume, pause, destroy and clear hooks.
 */
package com.zensatia.ads.mediation.customevent;

import android.content.Context;

import com.zensatia.ads.mediation.AdContext;

/**
 * An interstitial adapter as AdManagerInterstitial drives it.
 */
public interface CustomEventInterstitial {
	void onCreated(AdContext adContext);
	void requestInterstitial(Context context, AdContext adContext);
	void show();
	void onResume();
	void onPause();
	void onDestroy();
	void onClear();
}
