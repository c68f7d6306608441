/*
 * Keeps mediation settings as string maps per app group and resolves the app id and adapter
 * package path from them, falling back to manifest meta-data. get holds one instance per group
 * name and creates it on first request. immediatelyUpdate records the request time in preferences,
 * sends a GET carrying the app id, and a main-looper handler stores the raw JSON response only
 * when it reports success. startConfigTimer reads the stored time to delay the first periodic
 * fetch, so fetches stay about one interval apart across restarts, and stopConfigTimer cancels the
 * schedule.
 */
package com.zensatia.ads.mediation.common;

import static com.zensatia.ads.mediation.common.Constants.CONFIG_API_URL;
import static com.zensatia.ads.mediation.common.Constants.CONFIG_SERVER_INTERVAL;
import static com.zensatia.ads.mediation.common.Constants.HTTP_ERROR;
import static com.zensatia.ads.mediation.common.Constants.HTTP_OK;
import static com.zensatia.ads.mediation.common.Constants.PREF_APP_CONFIG_DATA_KEY;
import static com.zensatia.ads.mediation.common.Constants.PREF_APP_CONFIG_TIME_KEY;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;

import com.zensatia.ads.mediation.network.NetworkServiceManager;
import com.zensatia.ads.mediation.util.LogUtil;
import com.zensatia.ads.mediation.util.Preference;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONObject;

public class Config {
	private static final String TAG = Config.class.getSimpleName();

	/**
	 * This key holds the same literal as DEFAULT_APP_GROUP, so setExtras(map) and a lookup for the
	 * default group read and write the same entry in mExtraMap.
	 */
	public final static String DEFAULT_EXTRA_KEY = "__default__";
	public final static String DEFAULT_APP_GROUP = "__default__";

	public final static String CONFIG_EXTRA_APPID_KEY = "appId";
	public final static String CONFIG_EXTRA_ADAPTER_PATH_KEY = "adapterPath";

    /**
     * One instance per group; the map is only touched inside the synchronized static get.
     */
    private static Map<String, Config> s_configs = new HashMap<String, Config>();
    
	/**
	 * Optional override; null or empty means getConfigApiUrl returns CONFIG_API_URL.
	 */
	private static String s_configApiUrl = null;

	/**
	 * Non-null while a periodic fetch is scheduled; startConfigTimer uses it to refuse a second
	 * timer.
	 */
	private Timer mReqConfigTimer = null;
    private String mGroup = DEFAULT_APP_GROUP;
    /**
     * Extras keyed by group; the DEFAULT_EXTRA_KEY entry serves as the fallback for every group.
     */
    private Map<String, Map<String, String>> mExtraMap = new HashMap<String, Map<String, String>>();


	private Config(String group) {
        mGroup = group;
		Log.d(TAG, "Config instance for group(" + mGroup + ") is created.");
	}

    public synchronized static Config get(String group) {
        // Null or empty names map to the default group, so get(null), get("") and getInstance all
        // return the same instance.
        if (TextUtils.isEmpty(group)) group = DEFAULT_APP_GROUP;

        if (s_configs.get(group) == null) {
            s_configs.put(group, new Config(group));
		}

        return s_configs.get(group);
	}
    
    /**
     * Get URL of mediation config api.
     * If the url is set by setConfigApiUrl, return the set value, otherwise default url is returned.
     * 
     * @return config api url
     */
    public static String getConfigApiUrl() {
    	if (!TextUtils.isEmpty(s_configApiUrl)) {
    		return s_configApiUrl;
    	}
    	
		return CONFIG_API_URL;
    }
    
	public synchronized static Config getInstance() {
        return get(DEFAULT_APP_GROUP);
	}
    
    /**
     * Set URL of mediation config api.
     * If this method is called, config api url is replaced.
     * 
     * @param urlString URL to replace 
     */
    public static void setConfigApiUrl(String urlString) {
    	s_configApiUrl = urlString;
    }

	/**
	 * Config extras come first; if they are empty or throw, the manifest meta-data is used. The
	 * result is null when neither source has a value.
	 */
	public String getAdapterPath(Context context, String group) {

        String path = null;

		try {
            path = getAdapterPathFromConfig(context, group);
		} catch (Exception e) {
			Log.d(TAG, "Caught non-fatal exception while get adapter path");
		}

        if (TextUtils.isEmpty(path)) {
            path = getAdapterPathFromManifest(context);
		}

        return path;
	}

    public String getAdapterPathFromConfig(Context context, String group) {

        return getExtraValue(group, CONFIG_EXTRA_ADAPTER_PATH_KEY);
    }

    public String getAdapterPathFromManifest(Context context) {

        String path = null;
        try {
            ApplicationInfo ai = context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
            Bundle bundle = ai.metaData;
            if (bundle != null) {
                path = bundle.getString("AdManager.Adapter.Path");
            }
        } catch (Exception e) {
            Log.d(TAG, "Caught non-fatal exception while retrieving data: " + e);
        }

        return path;
    }

	/**
	 * Takes the app id from the default-group extras, then from the manifest. If the value
	 * contains an underscore, it keeps the second token, for example "abc_123" becomes "123" and
	 * "a_b_c" becomes "b".
	 */
	public String getAppId(Context context) {

        String appId = null;
        
        try {
        	appId = getAppIdFromConfig(context);
		} catch (Exception e) {
			Log.d(TAG, "Caught non-fatal exception while get app Id from Config");
		}
        
        if (TextUtils.isEmpty(appId))
        	appId = getAppIdFromManifest(context);

        try {
        	// The regex character class matches a literal underscore, and trailing empty tokens
        	// are dropped, so "abc_" stays "abc_". A null appId throws here, the exception is
        	// caught, and null is returned.
        	String[] tokens = appId.split("[_]");
        	if (tokens.length > 1) {
        		appId = tokens[1];
        	}
        } catch (Exception ee) {
        	// do nothing
        }
        
        return appId;
	}

    public String getAppIdFromConfig(Context context) {

        // Always reads the default group, whatever this instance's mGroup is.
        return getExtraValue(DEFAULT_APP_GROUP, CONFIG_EXTRA_APPID_KEY);
    }

    public String getAppIdFromManifest(Context context) {

        String appId = null;

        try {
            ApplicationInfo ai = context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
            Bundle bundle = ai.metaData;
            if (bundle != null) {
                appId = bundle.getString("AdManager.App.Id");
            }
        } catch (Exception e) {
            Log.d(TAG, "Caught non-fatal exception while retrieving data: " + e);
        }

        return appId;
    }

    /**
     * A non-empty group value wins; otherwise the default extras are tried. When the group has no
     * map, getExtras(group) already returns the defaults, so both lookups read the same map.
     */
    public String getExtraValue(String group, String key) {

        Map<String, String> extras = getExtras(group);
        Map<String, String> defaultExtras = getExtras();

        String value = null;
        if (extras != null && extras.containsKey(key)) {
            value = extras.get(key);
        }
        if (TextUtils.isEmpty(value)) {
            if (defaultExtras != null && defaultExtras.containsKey(key)) {
                value = defaultExtras.get(key);
            }
        }

        return value;
    }

    public Map<String, String> getExtras() {

        return mExtraMap.get(DEFAULT_EXTRA_KEY);
    }

    public Map<String, String> getExtras(String group) {

        Map<String, String> extras = mExtraMap.get(group);
        if (extras != null) {
            return extras;
        }

        return getExtras();
	}


	/**
	 * @return 1. data : from raw resources 2. null: no file
	 */
	public String getRawData(Context context, String fileName) {

		String data = null;
		InputStream inputStream = null;
		InputStreamReader inputStreamReader = null;

		try {
			String rawFileName = "raw/" + fileName;
			LogUtil.getInstance().debug("name : " + rawFileName);
			// Resolves "raw/<name>" in the app package; the id is 0 when the resource is missing,
			// and null is then returned.
			int resId = context.getResources().getIdentifier(rawFileName, null, context.getPackageName());
			LogUtil.getInstance().debug("resId : " + resId);
			if (resId <= 0) {
				return data;
			}
			inputStream = context.getResources().openRawResource(resId);
			if (inputStream == null) {
				return data;
			}

			inputStreamReader = new InputStreamReader(inputStream, "utf-8");

			BufferedReader bufferedReader = new BufferedReader(inputStreamReader);
			StringBuilder stringBuilder = new StringBuilder();
			String text = null;
			// readLine strips line terminators, so the lines are joined with no separators.
			while ((text = bufferedReader.readLine()) != null) {
				stringBuilder.append(text);
			}

			data = stringBuilder.toString();
		} catch (Exception e) {
			// failed to load data
			e.printStackTrace();
			// data is still null here because it is assigned only after the loop; the finally
			// block still closes both streams.
			return data;
		} finally {
			if (inputStreamReader != null) {
				try {
					inputStreamReader.close();
				} catch (Exception e) {
				}
			}

			if (inputStream != null) {
				try {
					inputStream.close();
				} catch (Exception e) {
				}
			}
		}

		return data;
	}

	public void immediatelyUpdate(final Context context) {
		immediatelyUpdate(context, null);
	}

	//get network config data via http
	//if success, store config data
	public void immediatelyUpdate(final Context context, String targetAppId) {
		try {

			// get(mGroup) resolves to this same instance, because instances are only created and
			// registered through get.
			String aid = get(mGroup).getAppId(context);
			if (!TextUtils.isEmpty(targetAppId)) {
				aid = targetAppId;
			}

			if (TextUtils.isEmpty(aid)) {
				return;
			}

			long time_now = new Date().getTime();
			// The time is saved before the request is sent, so failed requests also count toward
			// the delay computed in startConfigTimer.
			Preference.putLong(context, PREF_APP_CONFIG_TIME_KEY + aid, time_now);

			final String requestAppId = aid;
			//handler call back when the config api call is completed
			Handler config_handler = new Handler(Looper.getMainLooper()) {
				@Override
				public void handleMessage(Message msg) {
					switch (msg.what) {
						case HTTP_OK: {
							// save data to preference
							LogUtil.getInstance().debug("HTTP Connection : Success");

							if (msg.obj instanceof String) {
								String conf_data = (String) msg.obj;
								LogUtil.getInstance().debug("response : " + conf_data);

								try {
									JSONObject rootJson = new JSONObject(conf_data);
									int result_code = rootJson.optInt("result", -1);
									// The response is stored only when "result" is 0 and "data" is
									// a JSON object, under the key prefix plus the app id, for
									// example "app_config_data_123". Otherwise, or on a parse
									// error, the previously stored config is kept.
									if (result_code == 0) {
										if (rootJson.optJSONObject("data") != null) {
											Preference.putString(context, PREF_APP_CONFIG_DATA_KEY + requestAppId, conf_data);
										}
									}
								} catch (Exception e) {}
							}
						}
						break;
						case HTTP_ERROR:
							LogUtil.getInstance().error("HTTP Connection : ERROR " + (msg.obj != null ? msg.obj.toString() : ""));
							break;
					}
				}
			};

			// add app id
			Uri.Builder uri = Uri.parse(getConfigApiUrl()).buildUpon();
			uri.appendQueryParameter("aid", aid);
			LogUtil.getInstance().debug("config url : " + uri.build().toString());

			NetworkServiceManager.getInstance().get(uri.build().toString(), config_handler);

		} catch (Exception e) {

		}

	}


    /**
     * Replaces the group's whole map rather than merging into it.
     */
    public void setExtras(String group, Map<String, String> extras) {

        mExtraMap.put(group, extras);
    }

    public void setExtras(Map<String, String> extras) {

        setExtras(DEFAULT_EXTRA_KEY, extras);
    }


	public void startConfigTimer(final Context context, final String aid) {
		LogUtil.getInstance().debug("[Config] startConfigTimer - " + aid);

		if (TextUtils.isEmpty(aid)) {
			return;
		}

		//only one schedule timer may run at a time
		if (mReqConfigTimer != null) {
			LogUtil.getInstance().debug("[Config] Schedule Timer is running!");
			return;
		}

		//Delay execution by saving the last connected time
		long time_now = new Date().getTime();
		long time_prev = Preference.getLongValue(context, PREF_APP_CONFIG_TIME_KEY + aid, 0);
		// The delay is the interval minus the time elapsed since the last fetch. For example, with
		// an interval of 3,600,000 ms and a fetch 1,000,000 ms ago, the delay is 2,600,000. With
		// no stored time, time_prev is 0, the result is negative, and it is clamped to 0.
		long delay_time = CONFIG_SERVER_INTERVAL - (time_now - time_prev);

		if (delay_time < 0) delay_time = 0;

		mReqConfigTimer = new Timer();
		// Fixed-delay repetition every CONFIG_SERVER_INTERVAL on the Timer's own thread, which
		// calls immediatelyUpdate with the given aid.
		mReqConfigTimer.schedule(new TimerTask() {
			@Override
			public void run() {
				immediatelyUpdate(context, aid);
			}
		}, delay_time, CONFIG_SERVER_INTERVAL);

	}

	public void stopConfigTimer() {

		// cancel stops future runs, and clearing the field lets startConfigTimer schedule again.
		if (mReqConfigTimer != null) {
			mReqConfigTimer.cancel();
			mReqConfigTimer.purge();
			mReqConfigTimer = null;
		}

	}

}
