/*
 * Configures ad mediation and starts the Google Mobile Ads SDK. init gathers keyed network
 * settings into a config builder, builds default interstitial and rewarded schedules from the two
 * static lists (each network added with the value 15), then starts MobileAds. Once the SDK reports
 * completion, its callback sets the test device IDs. The mediation manager receives the built
 * config last.
 */
package org.cocos2dx.cpp;

import android.content.Context;
import android.util.Log;

import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.RequestConfiguration;
import com.google.android.gms.ads.initialization.InitializationStatus;
import com.google.android.gms.ads.initialization.OnInitializationCompleteListener;
import com.zensatia.ads.mediation.AdManager;
import com.zensatia.ads.mediation.AdManagerInterstitial;
import com.zensatia.ads.mediation.AdManagerReward;
import com.zensatia.ads.mediation.util.AdScheduleBuilder;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Ad Configurations for App
 * <br><br>
 * AdManager로 초기화할 때 출수되는 config 작성
 * 
 */
public class AdConfig {
	private static final String TAG = AdConfig.class.getSimpleName();
	
	/**
	 * Networks are added to the interstitial schedule in this list's order.
	 */
	private static List<String> DEFAULT_INTERSTITIAL_SCHEDULES = new ArrayList<>();
	static {
		DEFAULT_INTERSTITIAL_SCHEDULES.add("Admob");
		DEFAULT_INTERSTITIAL_SCHEDULES.add("WAD");
	}

	private static List<String> DEFAULT_REWARD_SCHEDULES = new ArrayList<>();
	static {
		DEFAULT_REWARD_SCHEDULES.add("Admob");
	}

	private static final String APP_ID = "YOUR_APP_ID";

	public static void init(final Context context) {
		
		AdManager.ConfigBuilder configBuilder = AdManager.newConfigBuilder();
		// Each add returns the builder, so the entries chain; nothing is built until
		// AdManager.init below.
		configBuilder
		.add("appId", APP_ID)

		// Admob
		.add("admob.app.id", "YOUR_ADMOB_APP_ID")
		.add("admob.banner.id", "YOUR_ADMOB_BANNER_ID")
		.add("admob.banner.type", "ADAPTIVE_BANNER")
		.add("admob.banner_mrect.id", "")
		.add("admob.banner_mrect.type", "")
		.add("admob.banner_mrect.size", "")
		.add("admob.interstitial.id", "YOUR_ADMOB_INTERSTITIAL_ID")
		.add("admob.reward.id", null)

		// WAD
		.add("wad.app.id", "YOUR_WAD_APP_ID")
		.add("wad.pub.id", "YOUR_WAD_PUB_ID")
		.add("wad.banner.id", null)
		.add("wad.interstitial.id", "YOUR_WAD_INTERSTITIAL_ID")

		;

		
		// default schedules
		// Interstitial
		AdScheduleBuilder builder = new AdScheduleBuilder();
		// A failure while building the interstitial schedule is printed and swallowed, so the
		// rewarded schedule and SDK start still run; finally logs the end marker either way.
		try {
			Log.v(TAG, "++ load interstitial default schedule");
			// Iterates over an array copy of the list.
			for(String s : DEFAULT_INTERSTITIAL_SCHEDULES.toArray(new String[0])) {
				Log.v(TAG, " -> " + s);
				builder.add(s, 15);
			}
			AdManagerInterstitial.setDefaultSchedule(builder.build());
		} catch(Exception e) {e.printStackTrace();}
		finally {
			Log.v(TAG, "-- load interstitial default schedule");
		}
		// Rewarded
		builder = new AdScheduleBuilder();
		try {
			Log.v(TAG, "++ load reward default schedule");
			for(String s : DEFAULT_REWARD_SCHEDULES.toArray(new String[0])) {
				Log.v(TAG, " -> " + s);
				builder.add(s, 15);
			}
			AdManagerReward.setDefaultSchedule(builder.build());
		} catch(Exception e){e.printStackTrace();}
		finally {
			Log.v(TAG, "-- load reward default schedule");
		}
		
		// The listener runs once initialization finishes, so the request configuration is applied
		// then, not before this call returns.
		MobileAds.initialize(context, new OnInitializationCompleteListener() {
			@Override
			public void onInitializationComplete(InitializationStatus status) {
				Log.v(TAG, "MobileAds initialized status = " + status);
	            RequestConfiguration requestConfiguration = new RequestConfiguration.Builder()
	                    .setTestDeviceIds(Arrays.asList("YOUR_TEST_DEVICE_ID"))
	                    .build();
	            MobileAds.setRequestConfiguration(requestConfiguration);
			}
		});

		// Hands over the config after the default schedules have been set.
		AdManager.init(context, configBuilder.build());
	}
	
}
