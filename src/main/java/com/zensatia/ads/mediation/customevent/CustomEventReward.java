/*
 * Lifecycle contract of rewarded adapters: AdManagerReward calls onCreated once per cached
 * adapter, requestReward per attempt, show() for the loaded ad, and forwards lifecycle calls.
 */
package com.zensatia.ads.mediation.customevent;

import android.content.Context;

import com.zensatia.ads.mediation.AdContext;

/**
 * A rewarded adapter as AdManagerReward drives it.
 */
public interface CustomEventReward {
    void onCreated(AdContext adContext);
    void requestReward(Context context, AdContext adContext);
    void show();
    void onResume();
    void onPause();
    void onDestroy();
    void onClear();
}
