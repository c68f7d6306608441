/*
 * Mediates interstitial ads for one slot by trying adapter classes in the order of a schedule,
 * parsed from cached config JSON or taken from a per-group default schedule when no usable config
 * exists. requestInterstitial refreshes the schedule and picks a start index: zero under the
 * priority policy, the saved round-robin index otherwise. loadInterstitialPlatform then builds the
 * adapter by reflection and hands it a fresh Handler. Messages posted to that Handler drive the
 * waterfall: a failure can move on to the next schedule entry, while a load records the winner for
 * show. Adapter instances are cached per manager, and the lifecycle methods pause, resume or
 * destroy all of them.
 */
package com.zensatia.ads.mediation;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;

import com.zensatia.ads.mediation.adapter.BaseInterstitial;
import com.zensatia.ads.mediation.common.Config;
import com.zensatia.ads.mediation.common.Constants;
import com.zensatia.ads.mediation.customevent.CustomEventInterstitial;
import com.zensatia.ads.mediation.model.AdSchedule;
import com.zensatia.ads.mediation.util.LogUtil;
import com.zensatia.ads.mediation.util.Preference;
import com.zensatia.ads.mediation.util.TrackerUtil;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class AdManagerInterstitial {

    /**
     * Default schedules shared by every manager in the process, keyed by app group. They are
     * reached only through getDefaultScheduleHolder, which creates an empty list on first use, so
     * a list handed out is the live shared one.
     */
    private static Map<String, List<AdSchedule>> s_defaultSchedules = new HashMap<>();

    /**
     * Older listener kept alongside AdListenerV2. Its failure callback gets no reason and it has
     * no click callback; both listeners may be set at once and each receives events.
     */
    @Deprecated
    public interface AdListener {
        public void onAdFailedToLoad(String name);
        public void onAdLoaded(String name);
        public void onAdShown(String name);
        public void onAdDismissed(String name);
    }

    public interface AdListenerV2 {
        public void onAdFailedToLoad(String name, String reason);
        public void onAdLoaded(String name);
        public void onAdShown(String name);
        public void onAdClicked(String name);
        public void onAdDismissed(String name);
    }

    private Context mContext;
    private String mSlotId;
    /**
     * Zero disables the guard-time skip check. updateSchedule overwrites this value from the
     * matched inventory's "guardtime" on each refresh, so a value from setGuardTimeSec lasts only
     * until a matching config is parsed.
     */
    private long mGuardTimeSec = 0;
    private boolean mIsPriority;
    /**
     * When false, updateSchedule ignores cached config and always copies the default schedule.
     */
    private boolean mScheduleSyncEnabled = true;

    /**
     * Schedule index where the next round-robin request starts. It moves forward by one after a
     * load, and also in the failure case where the cursor equals it. It can reach the list size,
     * and requestInterstitial resets that to 0.
     */
    private int mRoundRobinIdx;
    /**
     * Cursor into mAdScheduleList for the waterfall in progress. loadInterstitialPlatform reads it
     * and then increments it, so it always points one past the entry being tried.
     */
    private int mNextIntersIdx;

    private String mAdapterPath;
    private String mAppId;
    /**
     * Epoch milliseconds of the last recordUserActionTime call, or 0 if never called. It is passed
     * into every AdContext built for adapters.
     */
    private long mUserActionTime = 0;

    private Map<String, String> mProperties = new HashMap<>();

    /**
     * Holds the schedule entry name of the adapter that last reported a load, not a full class
     * name. show rebuilds the class name from it and then clears it, so one load allows one show.
     */
    private String mLoadedClassName;
    private ArrayList<AdSchedule> mAdScheduleList = new ArrayList<>();
    private ArrayList<BaseInterstitial> mInterstitialList = new ArrayList<>();

    private AdListener mAdListener;
    private AdListenerV2 mAdListenerV2;
    /**
     * Fans each adapter event out to both listener versions. Each call sits in its own try, so a
     * throwing listener neither blocks the other listener nor skips the tracker call that follows.
     */
    private AdListenerV2 mAdEventDelegator = new AdListenerV2() {
        @Override
        public void onAdFailedToLoad(String name, String reason) {
            try {
                if (mAdListener != null) {
                    mAdListener.onAdFailedToLoad(name);
                }
            } catch (Exception e) {}

            try {
                if (mAdListenerV2 != null) {
                    mAdListenerV2.onAdFailedToLoad(name, reason);
                }
            } catch (Exception e) {}
        }

        @Override
        public void onAdLoaded(String name) {
            try {
                if (mAdListener != null) {
                    mAdListener.onAdLoaded(name);
                }
            } catch (Exception e) {}

            try {
                if (mAdListenerV2 != null) {
                    mAdListenerV2.onAdLoaded(name);
                }
            } catch (Exception e) {}

            if (AdManager.isMediationTrackerEnabled()) {
                TrackerUtil.getInstance().trackResponse(name, mSlotId, mAppId);
            }
        }

        @Override
        public void onAdShown(String name) {
            try {
                if (mAdListener != null) {
                    mAdListener.onAdShown(name);
                }
            } catch (Exception e) {}

            try {
                if (mAdListenerV2 != null) {
                    mAdListenerV2.onAdShown(name);
                }
            } catch (Exception e) {}

            if (AdManager.isMediationTrackerEnabled()) {
                TrackerUtil.getInstance().trackImpression(name, mSlotId, mAppId);
            }
        }

        // Only the V2 listener is told of clicks. Click tracking is done in the load Handler
        // rather than here.
        @Override
        public void onAdClicked(String name) {
            try {
                if (mAdListenerV2 != null) {
                    mAdListenerV2.onAdClicked(name);
                }
            } catch (Exception e) {}
        }

        @Override
        public void onAdDismissed(String name) {
            try {
                if (mAdListener != null) {
                    mAdListener.onAdDismissed(name);
                }
            } catch (Exception e) {}

            try {
                if (mAdListenerV2 != null) {
                    mAdListenerV2.onAdDismissed(name);
                }
            } catch (Exception e) {}
        }
    };

    private AdType mAdType = AdType.INTERSTITIAL;

    /**
     * Replaced in the constructor when the slot id carries a group prefix.
     */
    private String mAppGroup = "__default__";

    /**
     * The slot id may carry an app group prefix. For example, "game_12" gives group "game" and
     * slot "12", while "12" keeps the "__default__" group. init then runs with the split values.
     */
    public AdManagerInterstitial(Context context, String slotId) {
        mContext = context;
        mSlotId = slotId;

        // App groupping
        try {
            // The regex "[_]" splits on underscores. With more than one underscore only the first
            // two parts are used, so "a_b_c" gives group "a" and slot "b".
            String[] parts = mSlotId.split("[_]");
            if (parts.length > 1) {
                mAppGroup = parts[0];
                mSlotId = parts[1];
            }
        } catch (Exception e) {}

        init();
    }

    /**
     * Detaches every cached adapter before clearing and destroying it, so later callbacks no
     * longer reach an old Handler. Each adapter's calls are caught separately, so one failing
     * adapter does not stop the rest. Emptying the cache makes the next getInterstitial build new
     * instances.
     */
    private void destroy() {
        try {
            int sz = mInterstitialList.size();
            for (int i = 0; i < sz; i++) {
                final BaseInterstitial interstitial = mInterstitialList.get(i);

                interstitial.setAdListener(null);

                try {
                    interstitial.onClear();
                } catch (Throwable t) {
                    t.printStackTrace();
                }

                try {
                    interstitial.onDestroy();
                } catch (Throwable t) {
                    t.printStackTrace();
                }
            }
        } catch (Exception e) {}

        mInterstitialList.clear();
    }

    private List<AdSchedule> getDefaultScheduleHolder() {
        return getDefaultScheduleHolder(mAppGroup);
    }

    /**
     * Synchronized, so two managers of one group can't both create a holder. An empty or null
     * group maps to "__default__".
     */
    private static synchronized List<AdSchedule> getDefaultScheduleHolder(String appGroup) {
        if (TextUtils.isEmpty(appGroup)) appGroup = "__default__";

        List<AdSchedule> adSchedules = s_defaultSchedules.get(appGroup);
        if (adSchedules == null) {
            adSchedules = new ArrayList<>();
            s_defaultSchedules.put(appGroup, adSchedules);
        }

        return adSchedules;
    }

    private BaseInterstitial getInterstitial(String name) {
        return getInterstitial(name, null);
    }

    /**
     * Returns the cached adapter whose class name equals name, or creates one through its public
     * no-arg constructor and caches it. onCreated runs only for a new instance and only when a
     * schedule is given, so show, which passes none, gets an instance without onCreated if none is
     * cached. Any reflection or onCreated error is printed and null is returned without caching.
     */
    private BaseInterstitial getInterstitial(String name, AdSchedule adSchedule) {
        int sz = mInterstitialList.size();
        for (int i = 0; i < sz; i++) {
            final BaseInterstitial interstitial = mInterstitialList.get(i);
            if (interstitial.getClass().getName().equals(name)) {
                return interstitial;
            }
        }

        BaseInterstitial interstitial = null;
        try {
            interstitial = (BaseInterstitial) Class.forName(name).getConstructor().newInstance();
            if (adSchedule != null) {
                interstitial.onCreated(
                        AdContext.create(
                                Config.get(mAppGroup),
                                mSlotId, adSchedule,
                                mAdType,
                                mUserActionTime
                        )
                );
            }
            // Reached only when construction and onCreated succeeded, so failed instances never
            // enter the cache.
            mInterstitialList.add(interstitial);
        } catch (ClassNotFoundException e) {
            e.printStackTrace();
        } catch (NoSuchMethodException e) {
            e.printStackTrace();
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        } catch (InstantiationException e) {
            e.printStackTrace();
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        } catch (InvocationTargetException e) {
            e.printStackTrace();
        } catch (Throwable t) {
            t.printStackTrace();
        }

        return interstitial;
    }

    /**
     * Resolves the app id and the adapter package for this group and slot, then loads the
     * schedule. The package falls back to the built-in adapter package when the config gives none.
     */
    private void init() {
        LogUtil.getInstance().debug("[AdManagerInterstitial:" + mAppGroup + "] init");

        mAppId = Config.get(mAppGroup).getAppId(mContext);
        LogUtil.getInstance().debug("[AdManagerInterstitial:" + mAppGroup + "] AppId : " + mAppId);

        mAdapterPath = Config.get(mAppGroup).getAdapterPath(mContext, mSlotId);
        if (TextUtils.isEmpty(mAdapterPath)) mAdapterPath = "com.zensatia.ads.mediation.adapter";

        updateSchedule();
    }

    /**
     * Calls a static onInit(Context, AdContext) on the adapter class for every entry in the
     * group's default schedule, using an empty slot id and interstitial type. The adapter path is
     * looked up with an empty slot id. Each entry's errors, such as a missing class or method, are
     * printed and the loop goes on.
     */
    public static void initWithDefaultSchedule(Context context, String appGroup) {
        String adapterPath = Config.get(appGroup).getAdapterPath(context, "");
        if (TextUtils.isEmpty(adapterPath)) {
            adapterPath = "com.zensatia.ads.mediation.adapter";
        }

        final List<AdSchedule> adScheduleList = getDefaultScheduleHolder(appGroup);
        for (AdSchedule adSchedule : adScheduleList) {
            try {
                // Adapter classes are found by naming convention: with the default path and a
                // schedule name "Foo", this gives
                // "com.zensatia.ads.mediation.adapter.FooInterstitial".
                final String name = adapterPath + "." + adSchedule.name + "Interstitial";
                final Class<?> clazz = Class.forName(name);
                final Method method = clazz.getMethod(
                        "onInit", new Class[]{Context.class, AdContext.class}
                );
                if (method != null) {
                    // The null receiver means onInit must be static. Invoking an instance method
                    // this way throws NullPointerException, which the last catch takes.
                    method.invoke(
                            null,
                            context,
                            AdContext.create(
                                    Config.get(appGroup),
                                    "",
                                    adSchedule,
                                    AdType.INTERSTITIAL,
                                    0
                            )
                    );
                }
            } catch (ClassNotFoundException e) {
                e.printStackTrace();
            } catch (NoSuchMethodException e) {
                e.printStackTrace();
            } catch (IllegalArgumentException e) {
                e.printStackTrace();
            } catch (IllegalAccessException e) {
                e.printStackTrace();
            } catch (InvocationTargetException e) {
                e.printStackTrace();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Copies the group's default schedule rather than sharing it, so later clears of
     * mAdScheduleList leave the default intact.
     */
    private void loadDefaultSchedule() {
        LogUtil.getInstance().info("[AdManagerAdView] loadDefaultSchedule");
        mAdScheduleList.clear();
        mAdScheduleList.addAll(getDefaultScheduleHolder());
    }

    /**
     * Tries the schedule entry at mNextIntersIdx and advances the cursor. It returns silently when
     * the schedule is empty or the cursor has passed its end, which is how a waterfall ends with
     * no further failure event. Every outcome, including early failures, is posted to the per-load
     * Handler, which decides whether to recurse into the next entry.
     */
    private void loadInterstitialPlatform() {
        try {
            LogUtil.getInstance().debug("[AdManagerInterstitial:" + mAppGroup + "] loadInterstitialPlatform");
            int sz = mAdScheduleList.size();
            if (sz == 0) return;

            final int index = mNextIntersIdx;
            if (index >= mAdScheduleList.size()) return;
            final AdSchedule userSchedule = mAdScheduleList.get(index);
            mNextIntersIdx++;

            final String adName = userSchedule.name;
            final String name = mAdapterPath + "." + adName + "Interstitial";

            LogUtil.getInstance().info("[AdManagerInterstitial:" + mAppGroup + "] loadInterstitialPlatform (index : " + index + ", size : " + sz + ", name : " + name + ")");

            // Passes the schedule, so a first-time instance gets onCreated with the current group
            // config and user action time.
            final BaseInterstitial interstitial = getInterstitial(name, userSchedule);
            // Message codes: -1 failed, 1 loaded, 2 shown, 3 dismissed, 4 requested, 5 clicked
            final Handler handler = new Handler() {
                @Override
                public void handleMessage(final Message msg) {
                    switch (msg.what) {
                        case Constants.INTERSTITIAL_SUCCESS: {
                            mLoadedClassName = adName;

                            // The guard-time record is written when the ad loads, not when it is
                            // shown. isSkipRequired reads it on later attempts for this slot and
                            // adapter.
                            AdGuardTimeDB.getInstance().notifyAdDisplayed(mSlotId, adName);

                            if (mAdEventDelegator != null) {
                                mAdEventDelegator.onAdLoaded(adName);
                            }
                            // Round-robin only. With 3 entries and index 2, a load makes it 3, and
                            // the next requestInterstitial wraps it back to 0.
                            if (!mIsPriority) {
                                if (mRoundRobinIdx >= mAdScheduleList.size()) {
                                    mRoundRobinIdx = 0;
                                } else {
                                    mRoundRobinIdx++;
                                }
                            }
                        } break;
                        case Constants.INTERSTITIAL_FAILURE: {
                            String failureReason = "General Failure";

                            if (msg.getData() != null) {
                                failureReason = msg.getData().getString("reason", failureReason);
                            }

                            if (mAdEventDelegator != null) {
                                mAdEventDelegator.onAdFailedToLoad(adName, failureReason);
                            }

                            // Priority always falls through to the next entry. For round-robin,
                            // with 3 entries and mRoundRobinIdx 1, the first try at index 1 leaves
                            // the cursor at 2, so 1 != 2 and index 2 is tried. A further failure
                            // recurses with cursor 3 and ends, so entries before the start index
                            // are not tried in that request.
                            if (mIsPriority || mRoundRobinIdx != mNextIntersIdx) {
                                loadInterstitialPlatform();
                                return;
                            } else {
                                // Reached only for round-robin when the cursor equals the
                                // round-robin index. The start index then advances for the next
                                // request instead of trying another entry here.
                                if (mRoundRobinIdx >= mAdScheduleList.size()) {
                                    mRoundRobinIdx = 0;
                                } else {
                                    mRoundRobinIdx++;
                                }
                            }
                        } break;
                        case Constants.INTERSTITIAL_REQUEST: {
                            if (AdManager.isMediationTrackerEnabled()) {
                                TrackerUtil.getInstance().trackRequest(adName, mSlotId, mAppId);
                            }
                        } break;
                        case Constants.INTERSTITIAL_SHOWN: {
                            if (mAdEventDelegator != null) {
                                mAdEventDelegator.onAdShown(adName);
                            }
                        } break;
                        case Constants.INTERSTITIAL_DISMISSED: {
                            if (mAdEventDelegator != null) {
                                mAdEventDelegator.onAdDismissed(adName);
                            }
                        } break;
                        case Constants.INTERSTITIAL_CLICK: {
                            if (mAdEventDelegator != null) {
                                mAdEventDelegator.onAdClicked(adName);
                            }
                            if (AdManager.isMediationTrackerEnabled()) {
                                TrackerUtil.getInstance().trackClick(adName, mSlotId, mAppId);
                            }
                        } break;
                    }
                }
            };
            // Without a context, or when the adapter could not be built, the failure still goes
            // through the Handler, so the waterfall advances the same way as an adapter failure.
            if (mContext == null || interstitial == null) {
                handler.sendMessage(Message.obtain(handler, Constants.INTERSTITIAL_FAILURE, null));
            } else {
                // check guardtime
                if (mGuardTimeSec > 0) {
                    // Skips this adapter when it was recorded for this slot too recently for the
                    // configured guard time. The listener is cleared first, so the adapter cannot
                    // post into this Handler afterwards.
                    if (AdGuardTimeDB.getInstance().isSkipRequired(mSlotId, adName, mGuardTimeSec)) {
                        LogUtil.getInstance().info("Interstitial Skip Ad(" + adName + ") by guardTime(" + mGuardTimeSec + ")");
                        interstitial.setAdListener(null);
                        handler.sendMessage(Message.obtain(handler, Constants.INTERSTITIAL_FAILURE, null));
                        return;
                    }
                }

                // Must be set before the request, since the adapter reports request, load and
                // failure through this Handler.
                interstitial.setAdListener(handler);

                try {
                    interstitial.requestInterstitial(
                            mContext,
                            AdContext.create(
                                    Config.get(mAppGroup),
                                    mSlotId,
                                    userSchedule,
                                    mAdType,
                                    mUserActionTime)
                    );
                } catch (Throwable t) {
                    // A throwing adapter is detached and treated as a load failure, so the next
                    // entry is tried.
                    t.printStackTrace();
                    interstitial.setAdListener(null);
                    handler.sendMessage(Message.obtain(handler, Constants.INTERSTITIAL_FAILURE, null));
                }
            }
        } catch (Exception e) {
            LogUtil.getInstance().error(e);
        }
    }

    /**
     * Parses comma-separated key=value pairs into mProperties, trimming both sides. For example,
     * "a=1, b = 2" gives a→1 and b→2. The map is cleared first, so empty input leaves no
     * properties.
     */
    private void loadProperties(String propStr) {
        mProperties.clear();

        if (TextUtils.isEmpty(propStr)) return;

        try {
            String[] pairs = propStr.split(",");
            for (String pair : pairs) {
                try {
                    // A pair without '=' throws on items[1] and is skipped. "d=1=2" keeps only "1"
                    // as the value of d.
                    String[] items = pair.split("=");
                    mProperties.put(items[0].trim(), items[1].trim());
                } catch (Exception e) {
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * reset and onPause share one try, so if reset throws, that adapter's onPause is skipped. The
     * remaining adapters are still paused.
     */
    private void pause() {
        try {
            int sz = mInterstitialList.size();
            for (int i = 0; i < sz; i++) {
                final BaseInterstitial interstitial = mInterstitialList.get(i);

                try {
                    interstitial.reset();
                    interstitial.onPause();
                } catch (Throwable t) {
                    t.printStackTrace();
                }
            }
        } catch (Exception e) {}
    }

    private void resume() {
        try {
            int sz = mInterstitialList.size();
            for (int i = 0; i < sz; i++) {
                final BaseInterstitial interstitial = mInterstitialList.get(i);

                try {
                    interstitial.onResume();
                } catch (Throwable t) {
                    t.printStackTrace();
                }
            }
        } catch (Exception e) {}
    }

    /**
     * Replaces the "__default__" group's list in place, so managers see the new entries at their
     * next updateSchedule. A null list throws after the holder has already been cleared.
     */
    public static synchronized void setDefaultSchedule(List<AdSchedule> adSchedules) {
        List<AdSchedule> schedules = getDefaultScheduleHolder("__default__");
        schedules.clear();
        schedules.addAll(adSchedules);
    }

    public static synchronized void setDefaultSchedule(List<AdSchedule> adSchedules, String appGroup) {
        List<AdSchedule> schedules = getDefaultScheduleHolder(appGroup);
        schedules.clear();
        schedules.addAll(adSchedules);
    }

    /**
     * Rebuilds mAdScheduleList from the config JSON cached under "app_config_data_" plus the app
     * id. It expects data.inventory[], and the first entry whose iid equals the slot id and whose
     * type is the interstitial type is used. It is called from init and from every
     * requestInterstitial.
     */
    private void updateSchedule() {
        LogUtil.getInstance().info("[AdManagerInterstitial:" + mAppGroup + "] updateSchedule");
        final String responseData = Preference.getStringValue(mContext, "app_config_data_" + mAppId, "");
        LogUtil.getInstance().debug("[AdManagerInterstitial:" + mAppGroup + "] responseData : " + responseData);

        boolean needToSetDefault = false;

        if (!mScheduleSyncEnabled || TextUtils.isEmpty(responseData)) {
            loadDefaultSchedule();
        } else {
            // Checked before the list is rebuilt: true only when this manager has no schedule yet
            // and the group's shared default is empty too.
            needToSetDefault = (mAdScheduleList.size() <= 0 && getDefaultScheduleHolder().size() <= 0);

            try {
                // A missing "data" object or "inventory" array throws here, before the clear, so
                // the previous schedule is kept and the error is logged.
                JSONObject obj = new JSONObject(responseData);
                JSONObject dataObject = obj.optJSONObject("data");
                JSONArray inventoryArray = dataObject.getJSONArray("inventory");
                if (inventoryArray != null) {
                    // Cleared before matching, so when no inventory matches, the schedule ends up
                    // empty while mIsPriority, guard time and properties keep their old values.
                    mAdScheduleList.clear();
                    JSONObject matchedInventoryObj = null;
                    for (int i = 0; i < inventoryArray.length(); i++) {
                        final JSONObject inventoryObj = inventoryArray.getJSONObject(i);
                        final String iid = inventoryObj.getString("iid");
                        final int type = inventoryObj.getInt("type");
                        // type 2: interstitial inventory
                        if (iid.equals(mSlotId) && type == Constants.SLOT_INTERSTITIAL_TYPE) {
                            matchedInventoryObj = inventoryArray.getJSONObject(i);
                            break;
                        }
                    }

                    if (matchedInventoryObj != null) {
                        // A "policy" of 1, or a missing policy, means round-robin. Any other value
                        // means priority, where every request starts at entry 0.
                        mIsPriority = (matchedInventoryObj.optInt("policy", 1) == 1 ? false : true);
                        mGuardTimeSec = matchedInventoryObj.optLong("guardtime", 0);
                        loadProperties(matchedInventoryObj.optString("properties"));

                        // Each line item becomes one AdSchedule in array order. A line item
                        // missing "key" or "duration" throws, leaving the entries added before it
                        // in place.
                        JSONArray lineItemArray = matchedInventoryObj.getJSONArray("lineitem");
                        for (int i = 0; i < lineItemArray.length(); i++) {
                            JSONObject lineObj = lineItemArray.getJSONObject(i);
                            String key = lineObj.getString("key");
                            int duration = lineObj.getInt("duration");
                            String tag = lineObj.optString("tag");
                            AdSchedule adSchedule = new AdSchedule();
                            adSchedule.name = key;
                            adSchedule.sec = duration;
                            adSchedule.tag = tag;
                            mAdScheduleList.add(adSchedule);
                        }
                    }
                }

            } catch (Exception e) {
                LogUtil.getInstance().error(e);
            }

            // The first successful parse seeds the group's shared default and initialises its
            // adapters. An empty parse leaves the default empty, so this runs again on the next
            // update.
            if (needToSetDefault) {
                if (mAdScheduleList.size() > 0) {
                    getDefaultScheduleHolder().addAll(mAdScheduleList);
                }

                initWithDefaultSchedule(mContext, mAppGroup);
            }
        }
    }

    /**
     * Takes effect at the next updateSchedule, which every requestInterstitial performs.
     */
    public void enableSchedulSync(boolean enable) {
        if (mScheduleSyncEnabled == enable) return;
        mScheduleSyncEnabled = enable;
    }

    public long getGuardTimeSec() {
        return mGuardTimeSec;
    }

    /**
     * Returns the live map, which the next loadProperties clears and refills.
     */
    public Map<String, String> getProperties() {
        return mProperties;
    }

    public String getProperty(String key) {
        return mProperties.get(key);
    }

    /**
     * Besides destroying the cached adapters, this stops the config timer of this manager's group.
     */
    public void onDestroy() {
        LogUtil.getInstance().info("[AdManagerInterstitial:" + mAppGroup + "] onDestroy");
        destroy();
        Config.get(mAppGroup).stopConfigTimer();
    }

    public void onPause() {
        LogUtil.getInstance().info("[AdManagerInterstitial:" + mAppGroup + "] onPause");
        pause();
        Config.get(mAppGroup).stopConfigTimer();
    }

    public void onResume() {
        LogUtil.getInstance().info("[AdManagerInterstitial:" + mAppGroup + "] onResume");
        resume();
        Config.get(mAppGroup).startConfigTimer(mContext, mAppId);
    }

    /**
     * Records wall-clock milliseconds. It reaches adapters through the AdContext of later
     * requests, and of later onCreated calls.
     */
    public void recordUserActionTime() {
        mUserActionTime = new Date().getTime();
    }

    /**
     * Refreshes the schedule, forgets any unshown load and starts a new waterfall. An earlier
     * Handler may still post for its own adapter, since listeners are replaced only when an
     * adapter is requested again.
     */
    public void requestInterstitial() {
        LogUtil.getInstance().debug("[AdManagerInterstitial:" + mAppGroup + "] requestInterstitial");

        updateSchedule();
        mLoadedClassName = null;

        if (mIsPriority) {
            mNextIntersIdx = 0;
        } else {
            // Wraps an index left at or beyond the end, for example after the schedule shrank or a
            // load moved it past the last entry.
            if (mRoundRobinIdx >= mAdScheduleList.size())
                mRoundRobinIdx = 0;
            mNextIntersIdx = mRoundRobinIdx;
        }
        loadInterstitialPlatform();
    }

    public void setAdListener(AdListener listener) {
        mAdListener = listener;
    }
    public void setAdListener(AdListenerV2 listener) {
        mAdListenerV2 = listener;
    }

    public void setAdType(AdType adType) {
        mAdType = adType;
    }

    public void setGuardTimeSec(long seconds) {
        mGuardTimeSec = seconds;
    }

    /**
     * Shows the adapter recorded by the last load message, looked up in the cache by its rebuilt
     * class name. Without a load since the last show or request, nothing happens.
     */
    public void show() {
        LogUtil.getInstance().debug("[AdManagerInterstitial:" + mAppGroup + "] show : " + mLoadedClassName);
        if (!TextUtils.isEmpty(mLoadedClassName)) {
            final String name = mAdapterPath + "." + mLoadedClassName + "Interstitial";
            final CustomEventInterstitial customEventInterstitial = getInterstitial(name);
            if (customEventInterstitial != null) {
                customEventInterstitial.show();
            }
        }
        // Cleared even when nothing was shown, so a second show without a new load does nothing.
        mLoadedClassName = null;
    }
}
