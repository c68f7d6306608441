/*
 * Static entry point that configures the mediation library from optional key/value extras and then
 * starts the banner, interstitial and reward modules. The Config used comes from the appId extra:
 * the part before the first underscore names an app group whose Config is taken, otherwise the
 * default instance. Each step of init swallows exceptions, so one failing step does not stop the
 * next.
 */
package com.zensatia.ads.mediation;

import android.content.Context;
import android.text.TextUtils;

import com.zensatia.ads.mediation.common.Config;

import java.util.HashMap;
import java.util.Map;

public class AdManager {
    public static class ConfigBuilder {
        private Map<String, String> mExtras = new HashMap<String, String>();

        public ConfigBuilder add(String key, String value) {
            mExtras.put(key, value);
            return this;
        }

        public Extras build() {
            return new Extras(mExtras);
        }
    }

    public static class Extras {
        private Map<String, String> mData;

        public Extras(Map<String, String> data) {
            // The map is kept by reference, so later add calls on the same builder show up in
            // every Extras it built.
            mData = data;
        }

        public Map<String, String> getData() {
            return mData;
        }

        public String getValue(String key) {
            return mData.get(key);
        }
    }

    private static boolean s_mediationTrackerEnabled  = false;

    public static void enableMediationTracker(boolean flag) {
        s_mediationTrackerEnabled = flag;
    }

    public static boolean isMediationTrackerEnabled() {
        return s_mediationTrackerEnabled ;
    }

    public static void init(Context context) {
        init(context, null);
    }

    public static void init(Context context, Extras extras) {
        Config conf = getConfigByExtra(extras);

        try {conf.immediatelyUpdate(context); } catch (Exception ignore) {}
        conf.setExtras( extras != null ? extras.getData() : null);
        notifyInitialized(context, getAppGroup(extras));
    }

    private static Config getConfigByExtra(Extras extras) {
        String appGroup = getAppGroup(extras);

        return TextUtils.isEmpty( appGroup ) ? Config.getInstance() : Config.get(appGroup);
    }

    private static String getAppGroup(Extras extras) {
        if (extras == null) return null;

        String appId = extras.getValue("appId");
        if (TextUtils.isEmpty(appId)) return null;

        // appId "news_app_1" yields group "news"; "news" has no underscore and yields null; "_1"
        // yields an empty group, which getConfigByExtra also maps to the default Config.
        String[] arr = appId.split("[_]");
        if (arr != null && arr.length > 1) {
            return arr[0];
        }
        return null;
    }

    /**
     * Passes the extras with the given keys to the Config chosen as in init, without the refresh
     * or module start that init performs.
     */
    public static void set(String keys, Extras extras) {
        Config conf = getConfigByExtra(extras);
        conf.setExtras(keys, extras != null ? extras.getData() : null);
    }

    private static void notifyInitialized(Context context, String appGroup) {

        // banner init
        try {
            AdManagerAdView.initWithDefaultSchedule(context, appGroup);
        }
        catch (Exception ignore) {
        }

        // interstitial init
        try {
            AdManagerInterstitial.initWithDefaultSchedule(context, appGroup);
        }
        catch (Exception ignore) {
        }

        // reward init
        try {
            AdManagerReward.initWithDefaultSchedule(context, appGroup);
        } catch (Exception ignore) {
        }
    }

    public static ConfigBuilder newConfigBuilder() {
        return new ConfigBuilder();
    }
}
