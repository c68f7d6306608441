/*
 * Loads one rewarded ad per request and turns the SDK's callbacks into the base class
 * notifications. On a successful load it attaches a full-screen callback for shown, clicked and
 * dismissed, and then reports loaded. The reward itself is reported only from the listener given
 * to show(), so it can arrive only after the ad is displayed.
 */
package com.zensatia.ads.mediation.adapter;

import android.app.Activity;
import android.content.Context;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.OnUserEarnedRewardListener;
import com.google.android.gms.ads.rewarded.RewardItem;
import com.google.android.gms.ads.rewarded.RewardedAd;
import com.google.android.gms.ads.rewarded.RewardedAdLoadCallback;
import com.zensatia.ads.mediation.AdContext;
import com.zensatia.ads.mediation.RewardSession;

/**
 * Rewarded adapter around Google Mobile Ads' RewardedAd. The ad unit is "id" ("admob.reward.id"
 * or the schedule tag "id=..."); the context must be an Activity.
 */
public class AdmobReward extends BaseReward {
    private Activity mActivity;
    private RewardedAd mRewardedAd;

    /**
     * A failed load passes the SDK's message on as the reason.
     */
    @Override
    public void requestReward(Context context, AdContext adContext) {
        // The cast throws for a Context that is not an Activity.
        mActivity = (Activity) context;
        // Cleared so a show() before the new load completes does nothing.
        mRewardedAd = null;
        RewardedAd.load(context, adContext.getExtraValue("id"), new AdRequest.Builder().build(), new RewardedAdLoadCallback() {
            @Override
            public void onAdLoaded(RewardedAd rewardedAd) {
                mRewardedAd = rewardedAd;
                rewardedAd.setFullScreenContentCallback(new FullScreenContentCallback() {
                    @Override
                    public void onAdShowedFullScreenContent() {
                        notifyShown();
                    }

                    @Override
                    public void onAdClicked() {
                        notifyClicked();
                    }

                    @Override
                    public void onAdDismissedFullScreenContent() {
                        notifyDismissed();
                    }
                });
                notifyLoaded();
            }

            @Override
            public void onAdFailedToLoad(LoadAdError loadAdError) {
                notifyFailed(loadAdError.getMessage());
            }
        });
        // Sent right after load is started; the load result arrives later through the callback.
        notifyRequest();
    }

    @Override
    public void show() {
        // Nothing happens when no ad has loaded or after onDestroy.
        if (mRewardedAd != null) {
            mRewardedAd.show(mActivity, new OnUserEarnedRewardListener() {
                @Override
                public void onUserEarnedReward(RewardItem rewardItem) {
                    // The SDK's reward type and amount are copied unchanged into the session.
                    notifyRewarded(new RewardSession(rewardItem.getType(), rewardItem.getAmount()));
                }
            });
        }
    }

    @Override
    public void onDestroy() {
        // Drops both references so neither the ad nor the Activity is held after teardown.
        mRewardedAd = null;
        mActivity = null;
    }
}
