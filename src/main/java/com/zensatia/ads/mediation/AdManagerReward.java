/*
 * Loads rewarded ads for one slot by walking a schedule of adapter entries until one loads.
 * updateSchedule takes the schedule from the cached config response in preferences, or from the
 * group's static default list, and refreshes it on every requestReward. loadRewardPlatform builds
 * or reuses the adapter by reflection, gives it a Handler for that attempt, and requests an ad.
 * The adapter's messages then drive the listener callbacks, tracking, the guard-time record and
 * the round-robin index, and a failure moves on to the next entry. Call requestReward, wait for
 * onAdLoaded, then call show(), and forward the host's pause, resume and destroy.
 */
package com.zensatia.ads.mediation;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;

import com.zensatia.ads.mediation.adapter.BaseReward;
import com.zensatia.ads.mediation.common.Config;
import com.zensatia.ads.mediation.common.Constants;
import com.zensatia.ads.mediation.customevent.CustomEventReward;
import com.zensatia.ads.mediation.model.AdSchedule;
import com.zensatia.ads.mediation.util.LogUtil;
import com.zensatia.ads.mediation.util.Preference;
import com.zensatia.ads.mediation.util.TrackerUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The rewarded twin of AdManagerInterstitial: mediates a slot over its schedule (inventory type 3)
 * with adapters "<adapterPath>.<name>Reward" that extend BaseReward.
 */
public class AdManagerReward {

    /**
     * Default schedules keyed by app group and shared by every instance; map lookups and
     * insertions happen only in getDefaultScheduleHolder.
     */
    private static Map<String, List<AdSchedule>> s_defaultSchedules = new HashMap<>();

    /**
     * Callbacks run on the Looper of the thread that started the attempt, and any exception a
     * callback throws is swallowed so mediation continues.
     */
    public interface AdListener {
        public void onAdRewarded(String name, RewardSession rewardSession);
        public void onAdFailedToLoad(String name, String reason);
        public void onAdLoaded(String name);
        public void onAdShown(String name);
        public void onAdClicked(String name);
        public void onAdDismissed(String name);
    }

    private Context mContext;
    private String mSlotId;
    /**
     * Guard time in seconds from the inventory's "guardtime", passed to AdGuardTimeDB; 0 turns the
     * skip check off.
     */
    private long mGuardTimeSec = 0;
    /**
     * True unless the inventory "policy" is 1 (its default); priority always starts at entry 0,
     * otherwise the rotation index picks the start.
     */
    private boolean mIsPriority;

    /**
     * Start entry for the next round-robin request; it may equal the list size until requestReward
     * folds it back to 0.
     */
    private int mRoundRobinIdx;
    /**
     * Index of the entry the next loadRewardPlatform call will try; it runs past the list end to
     * stop the chain.
     */
    private int mNextRewardIdx;

    private String mAdapterPath;
    private String mAppId;

    /**
     * Schedule name (not class name) of the adapter that loaded last, or null; show() rebuilds the
     * class name from it.
     */
    private String mLoadedClassName;
    private ArrayList<AdSchedule> mAdScheduleList = new ArrayList<>();
    /**
     * Adapters created so far, at most one per class name, kept for reuse and for the lifecycle
     * calls.
     */
    private ArrayList<BaseReward> mRewardList = new ArrayList<>();

    private AdListener mAdListener;

    private String mAppGroup = Config.DEFAULT_APP_GROUP;

    /**
     * A slot id of the form "group_slot" selects the app group, as in AdManagerInterstitial.
     */
    public AdManagerReward(Context context, String slotId) {
        mContext = context;
        mSlotId = slotId;

        // App groupping
        try {
            // Example: "games_main" gives group "games" and slot "main"; a third part is dropped,
            // and a null slot id keeps the default group through the caught exception.
            String[] parts = mSlotId.split("[_]");
            if (parts.length > 1) {
                mAppGroup = parts[0];
                mSlotId = parts[1];
            }
        } catch (Exception e) {}

        LogUtil.getInstance().debug("[AdManagerReward:" + mAppGroup + "] init");
        // App id and adapter path must be set before updateSchedule, which keys the cached config
        // on the app id and the adapter names on the path.
        mAppId = Config.get(mAppGroup).getAppId(mContext);
        mAdapterPath = Config.get(mAppGroup).getAdapterPath(mContext, mSlotId);
        if (TextUtils.isEmpty(mAdapterPath)) mAdapterPath = Constants.ADAPTER_DEFAULT_PATH;

        updateSchedule();
    }

    private static String adapterName(String adapterPath, String adName) {
        // Example: path "a.b" and name "Admob" give "a.b.Admob" followed by
        // Constants.ADAPTER_REWARD_SUFFIX_STRING.
        return adapterPath + "." + adName + Constants.ADAPTER_REWARD_SUFFIX_STRING;
    }

    /**
     * Synchronized because the map is static; an empty group maps to "__default__", and a missing
     * holder is created so callers always get a live list.
     */
    private static synchronized List<AdSchedule> getDefaultScheduleHolder(String appGroup) {
        if (TextUtils.isEmpty(appGroup)) appGroup = Config.DEFAULT_APP_GROUP;

        List<AdSchedule> adSchedules = s_defaultSchedules.get(appGroup);
        if (adSchedules == null) {
            adSchedules = new ArrayList<>();
            s_defaultSchedules.put(appGroup, adSchedules);
        }
        return adSchedules;
    }

    /**
     * Adapters are cached per class name; onCreated is called only when a class is first built with
     * a schedule. Null when the class cannot be created.
     */
    private BaseReward getReward(String name, AdSchedule adSchedule) {
        for (BaseReward reward : mRewardList) {
            if (reward.getClass().getName().equals(name)) {
                return reward;
            }
        }

        BaseReward reward = null;
        try {
            // Needs a public no-argument constructor; a class that fails here is not cached, so
            // each later attempt retries the reflection and gets null again.
            reward = (BaseReward) Class.forName(name).getConstructor().newInstance();
            if (adSchedule != null) {
                // onCreated sees the schedule entry that first built the class; later entries with
                // the same name reuse the adapter without a new onCreated.
                reward.onCreated(AdContext.create(Config.get(mAppGroup), mSlotId, adSchedule, AdType.REWARD, 0));
            }
            mRewardList.add(reward);
        } catch (Throwable t) {
            t.printStackTrace();
        }
        return reward;
    }

    /**
     * Calls the static onInit(Context, AdContext) of each default-schedule adapter with an empty
     * slot id; adapters lacking it are skipped with a logged exception.
     */
    public static void initWithDefaultSchedule(Context context, String appGroup) {
        String adapterPath = Config.get(appGroup).getAdapterPath(context, "");
        if (TextUtils.isEmpty(adapterPath)) {
            adapterPath = Constants.ADAPTER_DEFAULT_PATH;
        }

        // With an empty holder nothing is initialized, so this acts only after setDefaultSchedule
        // or after a first updateSchedule seeded the group.
        for (AdSchedule adSchedule : getDefaultScheduleHolder(appGroup)) {
            try {
                Class.forName(adapterName(adapterPath, adSchedule.name))
                        .getMethod("onInit", Context.class, AdContext.class)
                        .invoke(null, context, AdContext.create(Config.get(appGroup), "", adSchedule, AdType.REWARD, 0));
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Wraps to 0 only once the index already equals or exceeds the size, so it can land on the
     * size itself; example: size 3, index 2 becomes 3, then 0.
     */
    private void advanceRoundRobin() {
        if (mRoundRobinIdx >= mAdScheduleList.size()) {
            mRoundRobinIdx = 0;
        } else {
            mRoundRobinIdx++;
        }
    }

    /**
     * Requests the schedule entry at mNextRewardIdx; a failure re-enters here for the next entry
     * (see AdManagerInterstitial.loadInterstitialPlatform), and past the list end the chain stops.
     */
    private void loadRewardPlatform() {
        try {
            // The index is advanced before the request so that a failure message re-entering this
            // method tries the following entry.
            final int index = mNextRewardIdx;
            if (index >= mAdScheduleList.size()) return;
            final AdSchedule userSchedule = mAdScheduleList.get(index);
            mNextRewardIdx++;

            final String adName = userSchedule.name;
            final String name = adapterName(mAdapterPath, adName);
            LogUtil.getInstance().info("[AdManagerReward:" + mAppGroup + "] loadRewardPlatform (index : " + index + ", size : " + mAdScheduleList.size() + ", name : " + name + ")");

            final BaseReward reward = getReward(name, userSchedule);
            // Message codes: -1 failed, 1 loaded, 2 shown, 3 rewarded, 4 dismissed, 5 requested, 6 clicked
            final Handler handler = new Handler() {
                @Override
                public void handleMessage(final Message msg) {
                    final boolean track = AdManager.isMediationTrackerEnabled();
                    switch (msg.what) {
                        case Constants.REWARD_SUCCESS: {
                            // Remembers the winner for show() and records it in AdGuardTimeDB,
                            // which the guard-time check consults on later requests.
                            mLoadedClassName = adName;
                            AdGuardTimeDB.getInstance().notifyAdDisplayed(mSlotId, adName);
                            try {
                                if (mAdListener != null) {
                                    mAdListener.onAdLoaded(adName);
                                }
                            } catch (Exception e) {}
                            if (track) TrackerUtil.getInstance().trackResponse(adName, mSlotId, mAppId);
                            // Example with entries A, B, C and rotation 0: A fails, B loads, and
                            // the rotation becomes 1, so the next request starts at B.
                            if (!mIsPriority) advanceRoundRobin();
                        } break;
                        case Constants.REWARD_FAILURE: {
                            // The synthetic failures sent below carry no data, so they report this
                            // default reason.
                            final String reason = msg.getData().getString("reason", "General Failure");
                            try {
                                if (mAdListener != null) {
                                    mAdListener.onAdFailedToLoad(adName, reason);
                                }
                            } catch (Exception e) {}
                            // Example with three entries and rotation 1: entries 1 and 2 fail,
                            // then index 3 ends the chain with no further callback, and entry 0 is
                            // not tried on this request.
                            if (mIsPriority || mRoundRobinIdx != mNextRewardIdx) {
                                loadRewardPlatform();
                                return;
                            }
                            advanceRoundRobin();
                        } break;
                        case Constants.REWARD_SHOWN: {
                            try {
                                if (mAdListener != null) {
                                    mAdListener.onAdShown(adName);
                                }
                            } catch (Exception e) {}
                            if (track) TrackerUtil.getInstance().trackImpression(adName, mSlotId, mAppId);
                        } break;
                        case Constants.REWARD_REWARDED: {
                            try {
                                if (mAdListener != null) {
                                    mAdListener.onAdRewarded(adName, (RewardSession) msg.obj);
                                }
                            } catch (Exception e) {}
                        } break;
                        case Constants.REWARD_DISMISSED: {
                            try {
                                if (mAdListener != null) {
                                    mAdListener.onAdDismissed(adName);
                                }
                            } catch (Exception e) {}
                        } break;
                        case Constants.REWARD_REQUEST: {
                            if (track) TrackerUtil.getInstance().trackRequest(adName, mSlotId, mAppId);
                        } break;
                        case Constants.REWARD_CLICK: {
                            try {
                                if (mAdListener != null) {
                                    mAdListener.onAdClicked(adName);
                                }
                            } catch (Exception e) {}
                            if (track) TrackerUtil.getInstance().trackClick(adName, mSlotId, mAppId);
                        } break;
                    }
                }
            };
            // A missing context, or an adapter class that cannot be built, counts as a failure, so
            // the chain moves to the next entry.
            if (mContext == null || reward == null) {
                handler.sendMessage(Message.obtain(handler, Constants.REWARD_FAILURE, null));
                return;
            }
            // Skipping by guard time counts as a failure, as does an adapter throwing on request.
            if (mGuardTimeSec > 0 && AdGuardTimeDB.getInstance().isSkipRequired(mSlotId, adName, mGuardTimeSec)) {
                LogUtil.getInstance().info("Reward Skip Ad(" + adName + ") by guardTime(" + mGuardTimeSec + ")");
                // The adapter is detached from any earlier handler before the synthetic failure is
                // posted.
                reward.setAdListener(null);
                handler.sendMessage(Message.obtain(handler, Constants.REWARD_FAILURE, null));
                return;
            }

            // Attached before requestReward so callbacks the adapter fires during the request are
            // not lost.
            reward.setAdListener(handler);
            try {
                reward.requestReward(mContext, AdContext.create(Config.get(mAppGroup), mSlotId, userSchedule, AdType.REWARD, 0));
            } catch (Throwable t) {
                t.printStackTrace();
                reward.setAdListener(null);
                handler.sendMessage(Message.obtain(handler, Constants.REWARD_FAILURE, null));
            }
        } catch (Exception e) {
            // Anything thrown outside the guarded request is only logged, and the chain then stops
            // with no listener call.
            LogUtil.getInstance().error(e);
        }
    }

    public static synchronized void setDefaultSchedule(List<AdSchedule> adSchedules) {
        // Always writes the default group's list, emptied and refilled in place; existing managers
        // copy it on their next updateSchedule.
        List<AdSchedule> schedules = getDefaultScheduleHolder(Config.DEFAULT_APP_GROUP);
        schedules.clear();
        schedules.addAll(adSchedules);
    }

    /**
     * Without a cached config response the group's default schedule is used; otherwise the schedule
     * comes from the inventory whose iid is the slot id and whose type is 3 (rewarded).
     */
    private void updateSchedule() {
        final String responseData = Preference.getStringValue(mContext, Constants.PREF_APP_CONFIG_DATA_KEY + mAppId, "");

        if (TextUtils.isEmpty(responseData)) {
            mAdScheduleList.clear();
            // Without a response the default list is copied in, and policy and guard time keep
            // their current values.
            mAdScheduleList.addAll(getDefaultScheduleHolder(mAppGroup));
            return;
        }
        final List<AdSchedule> defaults = getDefaultScheduleHolder(mAppGroup);
        // Computed before parsing: true only when neither this instance nor the group has a
        // schedule yet, so the first parsed inventory seeds the group default once.
        final boolean needToSetDefault = (mAdScheduleList.size() <= 0 && defaults.size() <= 0);

        try {
            // The list is cleared only after the inventory array is found, so a response without
            // data or inventory keeps the previous schedule; a bad line item leaves a partial one.
            JSONArray inventoryArray = new JSONObject(responseData).optJSONObject("data").getJSONArray("inventory");
            mAdScheduleList.clear();
            for (int i = 0; i < inventoryArray.length(); i++) {
                final JSONObject inventoryObj = inventoryArray.getJSONObject(i);
                // Only the first inventory matching both slot id and rewarded type is used (see
                // the break); with no match the schedule ends up empty.
                if (!inventoryObj.getString("iid").equals(mSlotId) || inventoryObj.getInt("type") != Constants.SLOT_REWARD_TYPE) continue;

                mIsPriority = (inventoryObj.optInt("policy", 1) != 1);
                mGuardTimeSec = inventoryObj.optLong("guardtime", 0);
                JSONArray lineItemArray = inventoryObj.getJSONArray("lineitem");
                for (int j = 0; j < lineItemArray.length(); j++) {
                    JSONObject lineObj = lineItemArray.getJSONObject(j);
                    AdSchedule adSchedule = new AdSchedule();
                    adSchedule.name = lineObj.getString("key");
                    // "key" and "duration" are required; "tag" is optional and becomes an empty
                    // string when absent.
                    adSchedule.sec = lineObj.getInt("duration");
                    adSchedule.tag = lineObj.optString("tag");
                    mAdScheduleList.add(adSchedule);
                }
                break;
            }
        } catch (Exception e) {
            LogUtil.getInstance().error(e);
        }

        if (needToSetDefault) {
            // The group default takes this parse result, then the adapters get their static
            // onInit.
            defaults.addAll(mAdScheduleList);
            initWithDefaultSchedule(mContext, mAppGroup);
        }
    }

    public void onDestroy() {
        LogUtil.getInstance().info("[AdManagerReward:" + mAppGroup + "] onDestroy");
        for (BaseReward reward : mRewardList) {
            // The listener is detached first so callbacks raised during teardown are not
            // delivered; onClear and onDestroy are guarded separately so one throwing does not
            // skip the other.
            reward.setAdListener(null);
            try {
                reward.onClear();
            } catch (Throwable t) {
                t.printStackTrace();
            }
            try {
                reward.onDestroy();
            } catch (Throwable t) {
                t.printStackTrace();
            }
        }
        // Emptied so a later request builds fresh adapters and calls onCreated again.
        mRewardList.clear();
        Config.get(mAppGroup).stopConfigTimer();
    }

    /**
     * Each adapter is reset before pausing, so a loaded ad does not survive a pause.
     */
    public void onPause() {
        LogUtil.getInstance().info("[AdManagerReward:" + mAppGroup + "] onPause");
        for (BaseReward reward : mRewardList) {
            try {
                // One try covers both calls, so a reset that throws also skips that adapter's
                // onPause.
                reward.reset();
                reward.onPause();
            } catch (Throwable t) {
                t.printStackTrace();
            }
        }
        Config.get(mAppGroup).stopConfigTimer();
    }

    public void onResume() {
        LogUtil.getInstance().info("[AdManagerReward:" + mAppGroup + "] onResume");
        for (BaseReward reward : mRewardList) {
            try {
                reward.onResume();
            } catch (Throwable t) {
                t.printStackTrace();
            }
        }
        // Restarts the timer that onPause and onDestroy stop, for this manager's app id.
        Config.get(mAppGroup).startConfigTimer(mContext, mAppId);
    }

    /**
     * Reloads the schedule, then starts at the first entry (priority) or the rotation slot.
     */
    public void requestReward() {
        LogUtil.getInstance().debug("[AdManagerReward:" + mAppGroup + "] requestReward");
        updateSchedule();
        // Cleared so a show() during the new load does nothing.
        mLoadedClassName = null;

        if (mIsPriority) {
            mNextRewardIdx = 0;
        } else {
            // Example: with size 3 and index 3 the request starts at 0; with an empty list it
            // starts at 0 and loadRewardPlatform returns at once with no callback.
            if (mRoundRobinIdx >= mAdScheduleList.size())
                mRoundRobinIdx = 0;
            mNextRewardIdx = mRoundRobinIdx;
        }
        loadRewardPlatform();
    }

    public void setAdListener(AdListener listener) {
        mAdListener = listener;
    }

    /**
     * Shows the ad last loaded, at most once per load.
     */
    public void show() {
        LogUtil.getInstance().debug("[AdManagerReward:" + mAppGroup + "] show : " + mLoadedClassName);
        if (!TextUtils.isEmpty(mLoadedClassName)) {
            // With a null schedule a cached adapter is returned as is; if none exists, one is
            // built without onCreated.
            final CustomEventReward customEventReward = getReward(adapterName(mAdapterPath, mLoadedClassName), null);
            if (customEventReward != null) {
                customEventReward.show();
            }
        }
        // Cleared even when nothing was shown, so a second show() without a new load does nothing.
        mLoadedClassName = null;
    }
}
