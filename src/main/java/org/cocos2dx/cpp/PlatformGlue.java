/*
 * Bridges game code to Android ads and sharing. Public entry points post their work to s_handler,
 * so ad creation, showing and sharing run on the thread whose looper that handler uses. init must
 * run first, since it sets the context and handler and applies the ad config. Each load destroys
 * any existing interstitial and reward ad before creating its own, so only one ad object exists at
 * a time. Listener callbacks become integer type and event codes that sendAdEvent relays to the
 * native onAdEvent on the GL thread.
 */
package org.cocos2dx.cpp;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;

import com.zensatia.ads.mediation.AdManagerInterstitial;
import com.zensatia.ads.mediation.AdManagerReward;
import com.zensatia.ads.mediation.RewardSession;
import com.zensatia.cob.R;

public class PlatformGlue {
	static final private String TAG = PlatformGlue.class.getSimpleName();


	private static final int ADTYPE_BANNER = 0;
	private static final int ADTYPE_INTERSTITIAL = 1;
	private static final int ADTYPE_REWARD = 2;

    private static final int ADEVENT_LOADED = 0;
    private static final int ADEVENT_SHOWN = 1;
    private static final int ADEVENT_CLOSED = 2;
    private static final int ADEVENT_CLICKED = 3;
    private static final int ADEVENT_REWARDED = 4;
    private static final int ADEVENT_LOADFAILED = -1;

    /**
     * Must be the AppActivity, because sendAdEvent casts it.
     */
    private static Context s_context = null;
    /**
     * Created with the no-argument constructor, so it posts to the looper of the thread that
     * called setContext.
     */
    private static Handler s_handler = null;

    private static final String INTERSTITIAL_SLOT_ID = "YOUR_INTERSTITIAL_SLOT_ID";
    private static final String REWARD_SLOT_ID = "YOUR_REWARD_SLOT_ID";

    /**
     * After any load only the newly created ad is non-null, because destroyAd clears both fields
     * first.
     */
    private static AdManagerInterstitial s_interstitial = null;
    private static AdManagerReward s_reward = null;


	public static void loadInterstitial() {
		s_handler.post(new Runnable() {
			@Override
			public void run() {
				doLoadInterstitial();
			}
		});
	}
	private static void doLoadInterstitial() {
		// Releases both kinds, so loading an interstitial also drops a loaded reward ad.
		destroyAd();
        s_interstitial = new AdManagerInterstitial(s_context, INTERSTITIAL_SLOT_ID);
        // The listener is attached before the request, so the load result comes back through it.
        s_interstitial.setAdListener(new AdManagerInterstitial.AdListenerV2() {

			@Override
			public void onAdLoaded(String platform) {
				Log.v(TAG, "[interstitial] onAdLoaded platform=" + platform);
				sendAdEvent(ADTYPE_INTERSTITIAL, ADEVENT_LOADED, null);
			}

			@Override
			public void onAdFailedToLoad(String platform, String errorMessage) {
				Log.v(TAG, "[interstitial] onAdFailedToLoad platform=" + platform + " reason=" + errorMessage);
				sendAdEvent(ADTYPE_INTERSTITIAL, ADEVENT_LOADFAILED, errorMessage);
			}

			@Override
			public void onAdShown(String platform) {
				Log.v(TAG, "[interstitial] onAdShown platform=" + platform);
				sendAdEvent(ADTYPE_INTERSTITIAL, ADEVENT_SHOWN, null);
			}

			@Override
			public void onAdDismissed(String platform) {
				Log.v(TAG, "[interstitial] onAdDismissed platform=" + platform);
				sendAdEvent(ADTYPE_INTERSTITIAL, ADEVENT_CLOSED, null);
			}

			@Override
			public void onAdClicked(String platform) {
				Log.v(TAG, "[interstitial] onAdClicked platform=" + platform);
				sendAdEvent(ADTYPE_INTERSTITIAL, ADEVENT_CLICKED, null);
			}
        	
        });
        s_interstitial.requestInterstitial();
	}
	public static void showInterstitial() {
		Log.v(TAG, "showInterstitial");
		s_handler.post(new Runnable() {
			@Override
			public void run() {
				doShowInterstitial();
			}
			
		});
	}
	private static void doShowInterstitial() {
		Log.v(TAG, "doShowInterstitial");
		// Showing before a load, or after a reward load cleared this field, does nothing and sends
		// no event.
		if(s_interstitial != null) {
			Log.v(TAG, "@@");
			s_interstitial.show();
            // Kept after show, so destroyAd releases it on the next load or on destroy; the
            // manager itself shows each loaded ad at most once.
		}
	}

	public static void loadReward() {
		s_handler.post(new Runnable() {
			@Override
			public void run() {
				doLoadReward();
			}
			
		});
	}
	private static void doLoadReward() {
		// As with interstitials, this also destroys any interstitial ad.
		destroyAd();
        s_reward = new AdManagerReward(s_context, REWARD_SLOT_ID);
        s_reward.setAdListener(new AdManagerReward.AdListener() {

			@Override
			public void onAdRewarded(String platform, RewardSession rewardSession) {
				Log.v(TAG, "[reward] onAdRewarded platform=" + platform);
				sendAdEvent(ADTYPE_REWARD, ADEVENT_REWARDED, null);
 			}

			@Override
			public void onAdLoaded(String platform) {
				Log.v(TAG, "[reward] onAdLoaded platform=" + platform);
				sendAdEvent(ADTYPE_REWARD, ADEVENT_LOADED, null);
			}

			@Override
			public void onAdFailedToLoad(String platform, String errorMessage) {
				Log.v(TAG, "[reward] onAdFailedToLoad platform=" + platform + " reason=" + errorMessage);
				sendAdEvent(ADTYPE_REWARD, ADEVENT_LOADFAILED, errorMessage);
			}

			@Override
			public void onAdShown(String platform) {
				Log.v(TAG, "[reward] onAdShown platform=" + platform);
				sendAdEvent(ADTYPE_REWARD, ADEVENT_SHOWN, null);
			}

			@Override
			public void onAdClicked(String platform) {
				Log.v(TAG, "[reward] onAdClicked platform=" + platform);
				sendAdEvent(ADTYPE_REWARD, ADEVENT_CLICKED, null);
			}

			@Override
			public void onAdDismissed(String platform) {
				Log.v(TAG, "[reward] onAdDismissed platform=" + platform);
				sendAdEvent(ADTYPE_REWARD, ADEVENT_CLOSED, null);
			}
        });
        s_reward.requestReward();
	}
	
	public static void showReward() {
		s_handler.post(new Runnable() {
			@Override
			public void run() {
				doShowReward();
			}
			
		});
	}
	private static void doShowReward() {
		// Does nothing when no reward ad exists.
		if(s_reward != null) {
			s_reward.show();
		}
	}
	
	/**
	 * Sets the context and handler before AdConfig runs; context must be the AppActivity.
	 */
	public static void init(final Context context) {
		setContext(context);
		AdConfig.init(context);
	}
	
	/**
	 * Each call replaces the handler; the calling thread needs a looper, or new Handler() throws.
	 */
	public static synchronized void setContext(Context context) {
		s_context = context;
		s_handler = new Handler();
	}

	/**
	 * Lifecycle calls run directly on the caller's thread and reach only ads that exist.
	 */
	public static void onResume() {
		if(s_interstitial != null)
			s_interstitial.onResume();
		if(s_reward != null)
			s_reward.onResume();
	}
	public static void onPause() {
		if(s_interstitial != null)
			s_interstitial.onPause();
		if(s_reward != null)
			s_reward.onPause();
	}
	
	public static void onDestroy() {
		destroyAd();
	}
	
	private static void destroyAd() {
		// Each onDestroy gets its own try, so an exception from one doesn't skip the other;
		// finally clears the field even when onDestroy throws.
		try {
			if(s_interstitial != null)
				s_interstitial.onDestroy();
		} catch(Exception ignore){} 
		finally {
			s_interstitial = null;
		}
		try {
			if(s_reward != null)
				s_reward.onDestroy();
		} catch(Exception ignore){} 
		finally {
			s_reward = null;
		}
	}
	
	// share
	/**
	 * 
	 * @param subject 이메일 등의 제목
	 * @param text
	 * @param shareUrl
	 * @param title 사용하지 않음 (선택창 제목은 R.string.share)
	 */
	public static void share(final String subject, final String text, final String shareUrl, final String title) {
		s_handler.post(new Runnable() {
			@Override
			public void run() {
				doShare(subject, text, shareUrl, title);
			}
		});
	}
	
	static private void doShare(final String subject, final String text, final String shareUrl, final String title) {
		Intent intent = new Intent(Intent.ACTION_SEND);
		intent.setType("text/plain");
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_DOCUMENT);

		// The subject is set only when non-empty.
		if(!TextUtils.isEmpty(subject)) {
			intent.putExtra(Intent.EXTRA_SUBJECT, subject);
		}
		StringBuilder b = new StringBuilder();
		if(!TextUtils.isEmpty(text)) {
			b.append(text);
		}
		// Text and URL are joined by a newline when both are present: "Hi" and u give "Hi\nu"; a
		// URL alone gives just u.
		if(!TextUtils.isEmpty(shareUrl)) {
			if(b.length() > 0)
				b.append("\n");
			b.append(shareUrl);
		}
		String share = b.toString();
		// EXTRA_TEXT is omitted when both text and URL are empty.
		if(!TextUtils.isEmpty(share)) {
			intent.putExtra(Intent.EXTRA_TEXT, share);
		}
		
		// The chooser title comes from R.string.share.
		s_context.startActivity(Intent.createChooser(intent, s_context.getString(R.string.share)));
	}
	
	/**
	 * 광고 상태를 GL 쓰레드에서 전송한다.
	 * @param adType (0:banner, 1:interstitial, 2:reward)
	 * @param event (0:load, 1:show, 2:close, 3:click, 4:reward, -1:loadFail)
	 * @param reason null or reason-message
	 */
	private static void sendAdEvent(final int adType, final int event, String reason) {
		// Null becomes an empty string, so the native side always receives a string.
		final String safeReason = (reason == null ? "" : reason);
		
		// Throws ClassCastException if the context set in setContext is not an AppActivity.
		AppActivity appActivity = (AppActivity)s_context;
		appActivity.runOnGLThread(new Runnable() {
			public void run() {
				onAdEvent(adType, event, safeReason);
			}
		});
	}
	/**
	 * Implemented in native code, which must be loaded before the first event arrives or the call
	 * throws UnsatisfiedLinkError.
	 */
	private static native void onAdEvent(int adType, int event, String reason);
}
