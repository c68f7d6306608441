/*
 * Shared constants for the mediation layer: adapter class-name parts, slot types, callback event
 * codes per ad format, config fetch timing and preference keys, and HTTP result codes and
 * timeouts.
 */
package com.zensatia.ads.mediation.common;

public class Constants {
	/**
	 * Adapter package; the suffixes mark ad formats, and the banner suffix matches the ending of
	 * classes such as WADNativeAdView.
	 */
	public static final String ADAPTER_DEFAULT_PATH = "com.zensatia.ads.mediation.adapter";
	
	public static final String ADAPTER_INTERS_SUFFIX_STRING = "Interstitial";
	public static final String ADAPTER_BANNER_SUFFIX_STRING = "AdView";
	public static final String ADAPTER_REWARD_SUFFIX_STRING = "Reward";

	// SDK_Version.
	public static final String SDK_VERSION = "1.0.68";

	public static final boolean IS_DEBUG = true;
	public static final String LOG_TAG_NAME = "AdManager_SDK";

	public final static int SLOT_BANNER_TYPE = 1;
	public final static int SLOT_INTERSTITIAL_TYPE = 2;
	public final static int SLOT_REWARD_TYPE = 3;

	/**
	 * Event codes overlap across formats (1 means success for every format), so a code has meaning
	 * only together with its format.
	 */
	public final static int BANNER_FAILURE = -1;
	public final static int BANNER_SUCCESS = 1;
	public final static int BANNER_REQUEST = 2;
	public final static int BANNER_CLICK = 3;
	public final static int BANNER_BRING_TO_FRONT = 0;

	public final static int BANNER_REST_TIME = 3000;

	public final static int INTERSTITIAL_FAILURE = -1;
	public final static int INTERSTITIAL_SUCCESS = 1;
	public final static int INTERSTITIAL_SHOWN = 2;
	public final static int INTERSTITIAL_DISMISSED = 3;
	public final static int INTERSTITIAL_REQUEST = 4;
	public final static int INTERSTITIAL_CLICK = 5;

	public final static int REWARD_FAILURE = -1;
	public final static int REWARD_SUCCESS = 1;
	public final static int REWARD_SHOWN = 2;
	public final static int REWARD_REWARDED = 3;
	public final static int REWARD_DISMISSED = 4;
	public final static int REWARD_REQUEST = 5;
	public final static int REWARD_CLICK = 6;

	//config data server url
	public final static String CONFIG_API_URL = "https://config.adnetwork.example/mediation/config";
	/**
	 * 3,600,000 ms. Config.startConfigTimer uses it both as the base for the first delay and as
	 * the repeat period.
	 */
	public final static long CONFIG_SERVER_INTERVAL = 3600 * 1000; // 1h

	public final static String PREF_NAME = "com.zensatia.ads.mediation";
	/**
	 * Prefixes; Config appends the app id to form per-app keys for the last fetch time and the
	 * stored response.
	 */
	public final static String PREF_APP_CONFIG_TIME_KEY = "app_config_time_";
	public final static String PREF_APP_CONFIG_DATA_KEY = "app_config_data_";

	//network event id
	public static final String HTTP_GET = "GET";
	public static final String HTTP_POST = "POST";

	/**
	 * Used as Message.what in Config's handler; the error code is -1, which no HTTP status uses.
	 */
	public final static int HTTP_OK = 200;
	public final static int HTTP_ERROR = -1;

	//Network common
    public static final int HTTP_CONNECTION_TIMEOUT = 2 * 1000;
    public static final int HTTP_READ_TIMEOUT = 4 * 1000;

	//Network service common
    public static final int NETWORK_SERVICE_TIMEOUT = 3000;

}
