/*
 * Drives one rotating banner slot. It reads the slot's list of ad networks from stored JSON
 * config, or falls back to default lists held per app group, builds each network's adapter view by
 * reflection and cycles through them in the container. A background thread ticks roughly every 300
 * ms and posts to a handler on the constructing thread; that handler picks an entry once the
 * previous one's time is up and sends a message that resets all adapters and starts the chosen
 * load. Per-request handlers receive the adapter's result: they show or hide the view, move the
 * next start time after a failure, report to the tracker and forward events to the app's
 * listeners. The host calls onResume to start, onPause to stop two seconds later, and onDestroy to
 * tear everything down.
 */
package com.zensatia.ads.mediation;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;

import com.zensatia.ads.mediation.adapter.BaseAdView;
import com.zensatia.ads.mediation.common.Config;
import com.zensatia.ads.mediation.common.Constants;
import com.zensatia.ads.mediation.model.AdSchedule;
import com.zensatia.ads.mediation.util.LogUtil;
import com.zensatia.ads.mediation.util.Preference;
import com.zensatia.ads.mediation.util.TrackerUtil;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class AdManagerAdView {

	/**
	 * 광고 이벤트 리스너
	 */
	@Deprecated
	public interface AdListener {
		void onAdLoaded(String adName);
		void onAdRequested(String adName);
		void onAdFailedToLoad(String adName);
		void onAdClicked(String adName);
	}
	/**
	 * Same events as AdListener, with a failure reason added.
	 */
	public interface AdListenerV2 {
		void onAdLoaded(String adName);
		void onAdRequested(String adName);
		void onAdFailedToLoad(String adName, String reason);
		void onAdClicked(String adName);
	}

	/**
	 * Default schedules keyed by app group, with an empty name mapped to "__default__"; each list
	 * is shared by every instance in that group.
	 */
	private static Map<String, List<AdSchedule>> s_defaultSchedules = new HashMap<String, List<AdSchedule>>();
	/**
	 * Returns the live list for the group, creating and storing an empty one on first use, so
	 * anything added to it is seen by later callers.
	 */
	private static synchronized List<AdSchedule> getDefaultScheduleHolder(String appGroup) {
        if (TextUtils.isEmpty(appGroup))
            appGroup = "__default__";
        List<AdSchedule> list = s_defaultSchedules.get(appGroup);
		if (list == null) {
			list = new ArrayList<>();
			s_defaultSchedules.put(appGroup, list);
		}
	    return list;
	}
	/**
	 * Replaces the contents in place; the list object kept in the map stays the same.
	 */
	public static synchronized void setDefaultSchedule(List<AdSchedule> list, String appGroup) {
	    List<AdSchedule> schedules = getDefaultScheduleHolder(appGroup);
		schedules.clear();
	    schedules.addAll(list);
	}
	public static synchronized void setDefaultSchedule(List<AdSchedule> list) {
		setDefaultSchedule(list, "__default__");
	}
	/**
	 * Per-view defaults from setViewDefaultSchedule win when non-empty; otherwise the group's
	 * shared list is used.
	 */
	private List<AdSchedule> getDefaultSchedules() {
		if (mDefaultSchedules.size() > 0)
			return mDefaultSchedules;
		else
			return getDefaultScheduleHolder(mAppGroup);
	}
	private List<AdSchedule> getDefaultScheduleHolder() {
		return getDefaultScheduleHolder(mAppGroup);
	}
	/**
	 * For each default entry, loads the class named package path + name + "AdView" and invokes its
	 * static onInit(Context, AdContext) with an empty slot id, banner type and action time 0. Each
	 * failure is printed and skipped, so one missing adapter does not stop the others.
	 */
	public static void initWithDefaultSchedule(Context context, String appGroup) {
		String path = Config.get(appGroup).getAdapterPath(context, "");
		if (TextUtils.isEmpty(path)) {
			path = "com.zensatia.ads.mediation.adapter";
		}
		
		List<AdSchedule> schedules = getDefaultScheduleHolder(appGroup);
		for (AdSchedule ad : schedules) {
			try {
				Class<?> cls = Class.forName(path+"."+ad.name+"AdView");
				Method m = cls.getMethod("onInit", new Class<?>[]{Context.class, AdContext.class});
				if (m != null) m.invoke(null, new Object[]{context, AdContext.create(Config.get(appGroup), "", ad, AdType.BANNER, 0L)});
			} catch( ClassNotFoundException e ) {
				e.printStackTrace();
			} catch( NoSuchMethodException e ) {
				e.printStackTrace();
			} catch( IllegalArgumentException e ) {
				e.printStackTrace();
			} catch( IllegalAccessException e ) {
				e.printStackTrace();
			} catch( InvocationTargetException e ) {
				e.printStackTrace();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Set through setViewDefaultSchedule; overrides the group defaults only while it holds
	 * entries.
	 */
	private List<AdSchedule> mDefaultSchedules = new ArrayList<AdSchedule>();

	/**
	 * True when the slot's policy is anything other than 1; changes what happens after success and
	 * failure in loadBannerPlatform.
	 */
	private boolean mIsPriority = false;
	/**
	 * In seconds; 0 turns off the guard-time skip check before each load.
	 */
	private long mGuardTimeSec = 0;
	private long mPopoverTimeMs = 0;
	private Map<String, String> mProperties  = new HashMap<>();

	private Context mContext					= null;
	private String mAppId						= null;
	private String mSlotId						= null;
	/**
	 * When false, stored config is ignored and only default schedules are used.
	 */
	private boolean mScheduleSyncEnabled		= true;

	private String mAdapterPath					= null;

	/**
	 * Created on the constructing thread, so processSchedule runs on that thread's looper even
	 * though ticks come from scheduleThread.
	 */
	private Handler mScheduleHandler			= new Handler();

	private AdViewContainer mAdViewContainer	= null;
	/**
	 * Set by startSchedule and cleared by stopSchedule; onResume, processSchedule and
	 * startSchedule treat it as the running flag.
	 */
	private scheduleThread mScheduleThread		= null;

	/**
	 * Epoch milliseconds of the last recordUserActionTime call, passed to adapters in each
	 * AdContext; 0 until then.
	 */
	private long mUserActionTime				= 0;
	private AdListener mAdListener;
	private AdListenerV2 mAdListenerV2;
	public void setAdListener(AdListener l) {
		mAdListener = l;
	}
	public void setAdListener(AdListenerV2 l) {
		mAdListenerV2 = l;
	}

	private ArrayList<AdSchedule> mAdScheduleList	= new ArrayList<AdSchedule>();
	private ArrayList<BaseAdView> mAdViewList		= new ArrayList<BaseAdView>();

	/**
	 * Index of the entry to show next; processSchedule wraps it to 0 past the end.
	 */
	private int mNextAdIdx						= 0;
	/**
	 * Epoch ms before which processSchedule does not advance; 0 means load on the next tick.
	 */
	private long mNextAdStartTime				= 0;

	private boolean mIsEnabled					= true;

	/**
	 * Handles message 100 from processSchedule, where arg1 is the index, arg2 the schedule size
	 * and obj the entry.
	 */
	private Handler mPlatformHandler = new Handler() {
		@Override
		public void handleMessage(Message message) {
			if (message.what == 100) {
				if (message.obj instanceof AdSchedule)
					loadBannerPlatform((AdSchedule)message.obj, message.arg1, message.arg2);
			}
		}
	};

	/**
	 * Sends each adapter event to both listener kinds; each call has its own try, so a listener
	 * that throws does not keep the other from being told.
	 */
	private AdListenerV2 mAdEventDelegator = new AdListenerV2() {
		@Override
		public void onAdClicked(String adName) {
			try {
				if (mAdListener != null)
					mAdListener.onAdClicked(adName);
			} catch (Exception e) {
			}
			try {
				if (mAdListenerV2 != null)
					mAdListenerV2.onAdClicked(adName);
			} catch (Exception e) {
			}
		}

		@Override
		public void onAdFailedToLoad(String adName, String reason) {
			// The older listener has no reason parameter, so it gets only the ad name.
			try {
				if (mAdListener != null)
					mAdListener.onAdFailedToLoad(adName);
			} catch (Exception e) {
			}
			try {
				if (mAdListenerV2 != null)
					mAdListenerV2.onAdFailedToLoad(adName, reason);
			} catch (Exception e) {
			}
		}

		@Override
		public void onAdLoaded(String adName) {
			try {
				if (mAdListener != null)
					mAdListener.onAdLoaded(adName);
			} catch (Exception e) {
			}
			try {
				if (mAdListenerV2 != null)
					mAdListenerV2.onAdLoaded(adName);
			} catch (Exception e) {
			}
		}

		@Override
		public void onAdRequested(String adName) {
			try {
				if (mAdListener != null)
					mAdListener.onAdRequested(adName);
			} catch (Exception e) {
			}
			try {
				if (mAdListenerV2 != null)
					mAdListenerV2.onAdRequested(adName);
			} catch (Exception e) {
			}
		}
	};

	private String mAppGroup;

	/**
	 * Raw JSON last parsed by updateSchedule; compared with the stored value to detect a config
	 * change.
	 */
	private String mScheduleData = null;
	private AdType mAdType = AdType.BANNER;

	private Handler mHandler = new Handler();
	/**
	 * Delayed doPause queued by onPause; null when none is pending.
	 */
	private Runnable mPauseTask = null;
	
	private void cancelPauseTask() {
		if (mPauseTask == null) {
			return;
		}
		
		mHandler.removeCallbacks(mPauseTask);
		mPauseTask = null;
	}

	/**
	 * Loops until interrupted; while setEnabled(false) is in effect it keeps running but schedules
	 * nothing.
	 */
	private class scheduleThread extends Thread {
		public void run() {
			try {
				while (!isInterrupted()) {
					try {
						if (isEnabled()) doSchedule();

						Thread.sleep(300);
					} catch (InterruptedException e) {
						// Sleep clears the interrupt flag when it throws, so the flag is set again
						// before leaving the loop.
						interrupt();
						break;
					}
				}
			} catch (Exception e) {}
		}
	}

	/**
	 * Runs two seconds after onPause unless onResume cancels it, and acts only if the thread is
	 * still running.
	 */
	private void doPause() {
		synchronized(AdManagerAdView.this) {
			try {
				if (mScheduleThread != null) {
					stopSchedule();
					pause();
					// Resetting makes the next resume start at the first entry with no wait.
					resetData();
					/**
					 *  pause 이후 저장된 설정이 바뀌었으면 스케줄을 다시 읽는다.
					 */
					if (isScheduleUpdate()) {
						/**
						 * updateSchedule 시 scheduleData 가 변경됨으로 상태 변경을 체크할 수 있다. 
						 */
						updateSchedule();
					}
				}
			} catch (Exception e) {}
		}
	}

	/**
	 * Requires an Activity so the container can be found by id; the found view is cast to
	 * AdViewContainer, so a view of another type throws ClassCastException.
	 */
	public AdManagerAdView(Context context, String slotId, int container_id) {
		if (!(context instanceof Activity)) throw new IllegalArgumentException("Wrong context, context is not activity!");

		Activity activity = (Activity)context;
		View container = activity.findViewById(container_id);
		init(context, slotId, (AdViewContainer)container);
	}

	public AdManagerAdView(Context context, String slotId, AdViewContainer container) {
		init(context, slotId, container);
	}

	/**
	 * Sets group, slot, container, app id and adapter path, then loads the schedule; the rotation
	 * itself waits for onResume.
	 */
	private void init(Context context, String slotId, AdViewContainer container) {

		this.mAppGroup = "__default__";
		this.mContext = context;
		this.mSlotId = slotId;

		// "그룹_슬롯" 형식이면 앱 그룹과 슬롯 ID 로 나눈다.
		try {
			// Example: "news_top" gives group "news" and slot "top"; for "a_b_c" only "a" and "b"
			// are kept. Without an underscore the whole id is the slot and the group stays
			// "__default__".
			String[] slots = slotId.split("[_]");
			if (slots.length > 1) {
				this.mAppGroup = slots[0];
				this.mSlotId = slots[1];
			}
		} catch (Exception e) {
		}

		this.mAdViewContainer=container;


		LogUtil.getInstance().debug("[AdManagerAdView:"+this.mAppGroup+"] init");

		mAppId = Config.get(this.mAppGroup).getAppId(mContext);
		LogUtil.getInstance().debug("[AdManagerAdView:"+this.mAppGroup+"] AppId : " + mAppId);

		// Adapter package for this slot; the built-in adapter package is the fallback.
		mAdapterPath = Config.get(this.mAppGroup).getAdapterPath(mContext, this.mSlotId);
		if (TextUtils.isEmpty(mAdapterPath)) {
			mAdapterPath = "com.zensatia.ads.mediation.adapter";
		}

		updateSchedule();
	}

	/**
	 * Defers teardown by 2000 ms so a quick pause and resume leave the running rotation alone; a
	 * second onPause while one is pending is ignored.
	 */
	public void onPause() {

		LogUtil.getInstance().info("[AdManagerAdView:"+this.mAppGroup+"] onPause");

		synchronized(this) {
			if (mPauseTask != null) {
				LogUtil.getInstance().info("[AdManagerAdView:"+this.mAppGroup+"] Skip!! pause task is already scheduled!");
				return;
			}
			
			mPauseTask = new Runnable() {
				@Override
				public void run() {
					// Cleared first so a later onPause can queue a new task.
					mPauseTask = null;
					doPause();
				}
			};
			
			mHandler.postDelayed(mPauseTask, 2000);
		}
	}

	/**
	 * Cancels any pending pause; if the thread is still running, nothing else is needed. Otherwise
	 * adapters are resumed and a new thread is started.
	 */
	public void onResume() {
		LogUtil.getInstance().info("[AdManagerAdView:"+this.mAppGroup+"] onResume");
		
		synchronized(this) {
			cancelPauseTask();

			if (mScheduleThread != null) {
				return;
			}

			try {
				resume();
				startSchedule();
			} catch( OutOfMemoryError e ) {
				// On out-of-memory the slot is torn down, leaving the container null so later
				// resumes start no thread.
				e.printStackTrace();

				try {
					stopSchedule();
					destroy();
				} catch (Exception e2) {
				}
			} catch (Exception e) {
			}
		}
	}
	
	/**
	 * After this the container is null, so the instance cannot show ads again.
	 */
	public void onDestroy() {
		LogUtil.getInstance().info("[AdManagerAdView:"+this.mAppGroup+"] onDestroy");

		synchronized(this) {
			try {
				cancelPauseTask();

				stopSchedule();
				destroy();
			} catch (Exception e) {}
		}
	}

	/**
	 * 사용자가 액션을 취한 경우 시간을 기록한다.
	 * */
	public void recordUserActionTime() {
		mUserActionTime = new Date().getTime();
	}

	/**
	 * True when stored config is non-empty and differs from the last parsed data, including when
	 * nothing has been parsed yet; an empty store never counts.
	 */
	private boolean isScheduleUpdate() {
		String prefData = Preference.getStringValue(mContext, "app_config_data_" + mAppId, "");
		if (TextUtils.isEmpty(prefData))
			return false;

		if (TextUtils.isEmpty(mScheduleData))
			return true;

		if (!mScheduleData.equals(prefData))
			return true;

		return false;
	}

	/**
	 * Rebuilds mAdScheduleList and the slot settings from stored config, or from defaults when
	 * sync is off or nothing is stored.
	 */
	private void updateSchedule() {

		LogUtil.getInstance().info("[AdManagerAdView:"+this.mAppGroup+"] updateSchedule");

		String responseData = null;

		responseData = Preference.getStringValue(mContext, "app_config_data_" + mAppId, "");

		LogUtil.getInstance().debug("[AdManagerAdView:"+this.mAppGroup+"] responseData : " + responseData);

		if ( !mScheduleSyncEnabled || TextUtils.isEmpty(responseData) ) {
			loadDefaultSchedule();
		} else {

			boolean isUpdateRequired = false;
			// Only on the first parse, and only if the group has no defaults yet, does the parsed
			// list seed the shared defaults below.
			if (mScheduleData == null) {
				// 최초 업데이트
				// default schedule 이 설정된 경우 다시 로드 할 필요가 없다.
				if (getDefaultScheduleHolder().size() <= 0)
					isUpdateRequired = true;
			}

			// Stored before parsing, so data that fails to parse is not parsed again until the
			// stored value changes.
			mScheduleData = responseData;
			try {
				JSONObject data = new JSONObject(responseData);

				// A missing "data" or "inventory" throws into the catch and leaves the current
				// rotation unchanged.
				data = data.optJSONObject("data");

				JSONArray inventoryArray = data.getJSONArray("inventory");

				if (inventoryArray != null) {
					// 슬롯에 대한 다수의 정보 중에서 타입이 1인 것만 추출해야 한다.
					JSONObject cur_item = null;

					for (int i = 0; i < inventoryArray.length(); i++) {
						JSONObject inventoryObj = inventoryArray.getJSONObject(i);
						// The first item whose iid matches this slot and whose type is the banner
						// type is used.
						if (inventoryObj.getString("iid").equals(mSlotId) && inventoryObj.getInt("type") == Constants.SLOT_BANNER_TYPE) {
							cur_item = inventoryArray.getJSONObject(i);
							break;
						}
					}

					if (cur_item != null) {
						// A policy of 1, or none, means plain rotation; any other value turns on
						// priority mode.
						mIsPriority = cur_item.optInt("policy", 1) == 1 ? false : true;
						mGuardTimeSec = cur_item.optLong("guardtime", 0);
						mPopoverTimeMs = cur_item.optLong("potime", 0);
						loadProperties(cur_item.optString("properties"));

						// Each lineitem becomes one entry: key names the adapter, duration is
						// seconds on screen, tag is optional. A bad item throws before the
						// assignment below, so the old list stays.
						ArrayList<AdSchedule> temp_list = new ArrayList<AdSchedule>();
						JSONArray network_data = cur_item.getJSONArray("lineitem");

						for (int i = 0; i < network_data.length(); i++) {
							JSONObject network = network_data.getJSONObject(i);
							AdSchedule ad = new AdSchedule();
							ad.name = network.getString("key");
							ad.sec = network.getInt("duration");
							ad.tag = network.optString("tag");
							temp_list.add(ad);
						}

						mAdScheduleList = temp_list;
						LogUtil.getInstance().debug("[AdManagerAdView:"+this.mAppGroup+"] updateSchedule done!");
					}
				}
			} catch (Exception e) {
				LogUtil.getInstance().error(e);
			}

			// Seeds the group defaults and runs each adapter's onInit; if no slot matched, the
			// list is whatever it was before.
			if (isUpdateRequired && mAdScheduleList.size() > 0) {
				getDefaultScheduleHolder().addAll(mAdScheduleList);
				initWithDefaultSchedule(mContext, mAppGroup);
			}
		}
	}

	/**
	 * Copies defaults into the existing list object rather than replacing it.
	 */
	private void loadDefaultSchedule() {
		LogUtil.getInstance().info("[AdManagerAdView:"+this.mAppGroup+"] loadDefaultSchedule");
		mAdScheduleList.clear();
		mAdScheduleList.addAll(getDefaultSchedules());
	}

	private void loadProperties(String propertiesText) {
		mProperties.clear();
		if (TextUtils.isEmpty(propertiesText))
			return;
		try {
			// Example: "a=1, b = 2" gives a→1 and b→2; the map is cleared first so keys from older
			// config do not linger.
			String entries[] = propertiesText.split(",");
			for (String entry : entries) {
				try {
					// Each entry must be "key=value"; an entry with no '=' throws on pair[1] and is
					// skipped, and anything after a second '=' is dropped.
					String pair[] = entry.split("=");
					mProperties.put(pair[0].trim(), pair[1].trim());
				} catch (Exception e2) {}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Called from scheduleThread; drops any tick not yet run and posts a new one, so at most one
	 * processSchedule is pending.
	 */
	private void doSchedule() {
		mScheduleHandler.removeCallbacksAndMessages(null);
		mScheduleHandler.postDelayed(new Runnable() {
			@Override
			public void run() {
				processSchedule();
			}
		}, 0);

	}

	/**
	 * Picks the next entry once its start time has come, advances the index and start time, and
	 * hands the load to mPlatformHandler.
	 */
	private void processSchedule() {

		// A post that lands after stopSchedule has cleared the thread starts nothing.
		if (mAdViewContainer == null || mScheduleThread == null)
			return;

		try {
			// An empty rotation retries updateSchedule on each tick instead of loading.
			if (mAdScheduleList.size() == 0) {
				updateSchedule();
				return;
			}

			long cur = new Date().getTime();

			if (cur >= mNextAdStartTime) {
				
				int idx = mNextAdIdx;
				
				// The list may have shrunk after a schedule update, so an out-of-range index
				// restarts at 0.
				if (mAdScheduleList.size() <= idx) {
					idx = 0;
				}
				
				AdSchedule ad = mAdScheduleList.get(idx);
				
				// 다음 광고 시간 설정
				int next = idx + 1;
				
				if (mAdScheduleList.size() > next) {
					mNextAdIdx = next;
				} else {
					mNextAdIdx = 0;
				}
				
				// Example: durations of 30, 20 and 10 s starting at index 0 show entry 0 now, set
				// the index to 1 and the next start to cur + 30000; after entry 2 the index wraps
				// to 0.
				mNextAdStartTime = cur + ad.sec*1000;
				
				if (mPlatformHandler != null) {
					// Drops any load not yet handled so only the newest pick is started.
					mPlatformHandler.removeCallbacksAndMessages(null);
					Message msg = Message.obtain(mPlatformHandler, 100, idx, mAdScheduleList.size(), ad);
					mPlatformHandler.sendMessage(msg);
				}
			}
		} catch (Exception e) {}
	}

	/**
	 * Reuses the cached adapter whose class name matches, so each network has at most one
	 * instance; otherwise builds one through its (Context) constructor, calls onCreated and caches
	 * it. Any failure returns null.
	 */
	private BaseAdView getAdView(String name, AdSchedule ad) {
		final int size = mAdViewList.size();						
		BaseAdView adView = null;
		
		for (int i=0; i<size; i++) {
			adView = mAdViewList.get(i);
			
			if (adView.getClass().getName().equals(name)) {
				return adView;
			}
		}
		
		// 없으면 어댑터 클래스를 새로 만든다.
		adView = null;
		
		try {
			Class<?> cls = Class.forName(name);
			Constructor<?> con = cls.getConstructor(new Class<?>[]{Context.class});
			adView = (BaseAdView)con.newInstance(new Object[]{mContext});
			
			if (adView != null) {
				adView.onCreated(AdContext.create(Config.get(mAppGroup), mSlotId, ad, mAdType, mUserActionTime));
				mAdViewList.add(adView);
			}
		} catch( ClassNotFoundException e ) {
			e.printStackTrace();
		} catch( NoSuchMethodException e ) {
			e.printStackTrace();
		} catch( IllegalArgumentException e ) {
			e.printStackTrace();
		} catch( InstantiationException e ) {
			e.printStackTrace();
		} catch( IllegalAccessException e ) {
			e.printStackTrace();
		} catch( InvocationTargetException e ) {
			e.printStackTrace();
		} catch (Throwable e) {
			e.printStackTrace();
		}
		
		return adView;
	}

	/**
	 * index and scheduleSize come from processSchedule and drive the failure timing below.
	 */
	private void loadBannerPlatform(final AdSchedule ad, final int index, final int scheduleSize) {
		
		final String adName = ad.name;
		String adViewName = mAdapterPath+"."+adName+"AdView";

		LogUtil.getInstance().info("[AdManagerAdView:"+this.mAppGroup+"] loadBannerPlatform (index : " + index + ", size : " + scheduleSize + ", name : " + adViewName + ")");

		// 광고 요청전 모두 해제시킨다.
		final int length = mAdViewList.size();
		// Every cached adapter is reset before the request, the chosen one included.
		for(int i=0;i<length;i++) {
			final BaseAdView v = mAdViewList.get(i);
			v.reset();
		}

		BaseAdView adView = getAdView(adViewName, ad);
		
		try {
			
			// Reports request, impression and click only when mediation tracking is on, apart from
			// the listener handler.
			Handler trackerHandler = new Handler() {
				@Override
				public void handleMessage(Message msg) {
					switch (msg.what) {
					case Constants.BANNER_CLICK:
						if (AdManager.isMediationTrackerEnabled())
							TrackerUtil.getInstance().trackClick(adName, mSlotId, mAppId);
						break;
					case Constants.BANNER_REQUEST:
						if (AdManager.isMediationTrackerEnabled())
							TrackerUtil.getInstance().trackRequest(adName, mSlotId, mAppId);
						break;
					case Constants.BANNER_SUCCESS:
						if (AdManager.isMediationTrackerEnabled())
							TrackerUtil.getInstance().trackImpression(adName, mSlotId, mAppId);
						break;
					}
				}
			};
			
			// Handles results for this one request, holding its entry, index and size.
			Handler handler = new Handler() {
				@Override
				public void handleMessage(Message msg) {
					switch (msg.what) {
					//로드 성공
					case Constants.BANNER_SUCCESS:
						
						try {
							mAdViewContainer.showPlatform(adView, adName);
						} catch (Exception e) {};
						
						// Recording the display feeds the guard-time check made before later
						// loads.
						AdGuardTimeDB.getInstance().notifyAdDisplayed(mSlotId, adName);
						
						// In priority mode a success sends the rotation back to the first entry
						// once this one's time is up.
						if (mIsPriority) {
							mNextAdIdx = 0;
						}

						if (mAdEventDelegator == null)
							return;

						try {
							mAdEventDelegator.onAdLoaded(adName);
						}
						catch ( Exception e ) {
							e.printStackTrace();
						}
						break;

					// 로드 실패
					case Constants.BANNER_FAILURE:
						try {
							mAdViewContainer.hidePlatform(adView, adName);
						} catch (Exception e) {};

						// 실패시 10초 체크
						String reason = "General Failure";
						// Empty messages, as sent for guard-time skips and load exceptions, carry
						// no reason, so the default stays.
						if (msg.getData() != null)
							reason = msg.getData().getString("reason", reason);
						if (mIsPriority) {
							// If this was the last entry, wait BANNER_REST_TIME; otherwise a start
							// time of 0 makes the next tick try the following entry at once.
							if (index+1 >= scheduleSize) {
								mNextAdStartTime = new Date().getTime() + Constants.BANNER_REST_TIME;
							}
							else {
								mNextAdStartTime = 0;
							}
						} else {
							try {

								long cur = new Date().getTime();
								// Plain mode stamps this entry's failure time, then checks the
								// entry after it, wrapping past the end.
								ad.failedTime = cur;

								int next = index + 1;
								if ( next > mAdScheduleList.size() - 1 )
									next = 0;

								AdSchedule subAd = mAdScheduleList.get(next);
								long subFailedTime = subAd.failedTime;

								// If that entry never failed or failed over 10 s ago it is tried
								// at once; otherwise the rotation rests. Example: index 2 of 3
								// checks entry 0, and if entry 0 failed 4 s ago it waits
								// BANNER_REST_TIME.
								if ( subFailedTime <= 0 || cur - subFailedTime > 10000 )
									mNextAdStartTime = 0;
								else
									mNextAdStartTime = cur + Constants.BANNER_REST_TIME;
							}
							catch ( Exception e ) {
								mNextAdStartTime = 0;
							}
						}

						if (mAdEventDelegator == null)
							return;

						try {
							mAdEventDelegator.onAdFailedToLoad(adName, reason);
						}
						catch ( Exception e ) {
							e.printStackTrace();
						}
						break;

					case Constants.BANNER_REQUEST:
						if (mAdEventDelegator == null)
							return;

						try {
							mAdEventDelegator.onAdRequested(adName);
						}
						catch ( Exception e ) {
							e.printStackTrace();
						}
						break;

					case Constants.BANNER_CLICK:
						if (mAdEventDelegator == null)
							return;

						try {
							mAdEventDelegator.onAdClicked(adName);
						}
						catch ( Exception e ) {
							e.printStackTrace();
						}
						break;
					}
				}
			};

			if (adView != null) {
					// A guard-time skip goes through the failure path, so the timing rules above
					// decide what runs next.
					if (mGuardTimeSec > 0) {
						boolean skip = AdGuardTimeDB.getInstance().isSkipRequired(mSlotId, adName, mGuardTimeSec);
						if (skip) {
							LogUtil.getInstance().info("Skip Ad("+adName+") by guardTime("+mGuardTimeSec+")");
							handler.sendEmptyMessage(Constants.BANNER_FAILURE);
							return;
						}
					}
				
				adView.setAdListener(handler);
				adView.setAdListenerForTracker(trackerHandler);

				try {
					mAdViewContainer.bringToFront(adView, adName);
				} catch (Exception e) {
					e.printStackTrace();
				}

				try {
					// A new AdContext carries the current user action time and ad type into each
					// load.
					adView.tryLoad(AdContext.create(Config.get(mAppGroup), mSlotId, ad, mAdType, mUserActionTime));
				} catch (Throwable e) {
					e.printStackTrace();
					handler.sendEmptyMessage(Constants.BANNER_FAILURE);
				}
			}
			else {
				// A null adapter, when its class is missing or cannot be built, counts as a load
				// failure.
				handler.sendEmptyMessage(Constants.BANNER_FAILURE);
			}
		}
		catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Removes and destroys the container, then detaches and destroys every adapter and empties the
	 * cache; each onDestroy is guarded so the loop reaches all of them.
	 */
	private void destroy() {
		try {
			if (mAdViewContainer != null) {
				stopSchedule();

				ViewGroup parent = (ViewGroup) mAdViewContainer.getParent();
				if (parent != null) {
					parent.removeView(mAdViewContainer);
				}
				
				mAdViewContainer.destroyAdsContainer();
				mAdViewContainer = null;
			}
		} catch (Exception e) {}

		try {
			final int size = mAdViewList.size();
			
			for( int i=0; i<size; i++) {
				BaseAdView v = mAdViewList.get(i);
				
				if (v.isAttached()) {
					ViewGroup parent = (ViewGroup)v.getParent();
					if (parent != null) {
						parent.removeView(v);
					}
					
					v.setAttached(false);
				}
				
				try {
					v.onDestroy();
				} catch (Throwable e) {
					e.printStackTrace();
				}
			}
		} catch( Exception e) {}

		mAdViewList.clear();
		
		resetData();
	}

	private void resetData() {
		LogUtil.getInstance().debug("[AdManagerAdView:"+this.mAppGroup+"] resetData");
		mNextAdIdx = 0;
		mNextAdStartTime = 0;
	}

	private void resume() {

		try {
			final int size = mAdViewList.size();
			
			for( int i=0; i<size; i++) {
				BaseAdView v = mAdViewList.get(i);
				
				try {
					v.onResume();
				} catch (Throwable e) {
					e.printStackTrace();
				}
			}
		} catch( Exception e) {
		}
	}

	/**
	 * Starts a thread only when a container exists and none is running, zeroing the start time so
	 * the first tick loads at once; the config timer starts either way.
	 */
	private void startSchedule() {
		LogUtil.getInstance().info("[AdManagerAdView:"+this.mAppGroup+"] startSchedule");

		if (mAdViewContainer == null || mScheduleThread != null) {
			// do not start schedule
		} else {
			mNextAdStartTime = 0;
			mScheduleThread = new scheduleThread();
			mScheduleThread.start();
		}
		Config.get(mAppGroup).startConfigTimer(mContext, mAppId);
	}

	/**
	 * The null thread field makes any tick that still lands return early.
	 */
	private void stopSchedule() {
		LogUtil.getInstance().info("[AdManagerAdView:"+this.mAppGroup+"] stopSchedule");

		try {
			if( mScheduleThread != null ) {
				mScheduleThread.interrupt();
				mScheduleThread = null;
			}
			mScheduleHandler.removeCallbacksAndMessages(null);
		} catch (Exception e) {}

		Config.get(mAppGroup).stopConfigTimer();
		mNextAdStartTime = 0;
	}

	private void pause() {
		try {
			final int size = mAdViewList.size();
			
			for( int i=0; i<size; i++) {
				BaseAdView v = mAdViewList.get(i);

				// Each adapter is reset before onPause, and each pause call is guarded so the loop
				// reaches every adapter.
				v.reset();

				try {
					v.onPause();
				}
				catch (Throwable e) {
					e.printStackTrace();
				}
			}
		} catch( Exception e) {

		}
	}

	/**
	 * Does nothing if unchanged; otherwise resets the rotation and rebuilds the schedule, from
	 * defaults when sync is turned off.
	 */
	public void enableSchedulSync(boolean isEnableSync) {
		if (mScheduleSyncEnabled == isEnableSync)
			return;

		mScheduleSyncEnabled = isEnableSync;

		resetData();
		updateSchedule();
	}

	/**
	 * 광고 스케줄러에게 ad view 광고 설정을 줌
	 */
	public void setViewDefaultSchedule(List<AdSchedule> adScheduleList) {
		// Takes effect at the next loadDefaultSchedule and overrides the group defaults while
		// non-empty.
		mDefaultSchedules.clear();
		mDefaultSchedules.addAll(adScheduleList);
	}

	/**
	 * 가드타임 설정
	 */
	public void setGuardTimeSec(long guard_time) {
		// Schedule parsing overwrites this whenever the slot's inventory item is found.
		mGuardTimeSec = guard_time;
	}

	/**
	 * 팝오버 시간 얻기
	 */
	public long getPopoverTimeMs() {
		return mPopoverTimeMs;
	}

	/**
	 * 가드타임 얻기
	 */
	public long getGuardTimeSec() {
		return mGuardTimeSec;
	}

	/**
	 * Returns the live map, which each schedule parse clears and refills.
	 */
	public Map<String, String> getProperties() {
		return mProperties;
	}

	public String getProperty(String key) {
		return mProperties.get(key);
	}

	/**
	 * Synchronized because scheduleThread reads it while the app may change it.
	 */
	public synchronized boolean isEnabled() {
		return mIsEnabled;
	}

	public synchronized void setEnabled(boolean enabled) {
		mIsEnabled = enabled;
	}

	public void setAdType(AdType type) {
		mAdType = type;
	}

}
