/*
 * Holds process-wide SDK state in static fields: the application context, publisher id, init
 * state, location flag and tracker, the web-view video autoplay flag and the cached ad id. init
 * runs once: it moves the state to INITIALIZED, starts an ad-id fetch with no callback and
 * initializes AdLoader, and later calls return early. pause and resume throw IllegalStateException
 * until init has run, and resume refreshes location when a tracker exists. getADID serves the
 * cached id or fetches the advertising id off the main thread, falling back to the App Set id.
 */
package com.zensatia.ads.sdk;

import android.content.Context;
import android.os.AsyncTask;
import android.text.TextUtils;

import com.google.android.gms.appset.AppSet;
import com.google.android.gms.appset.AppSetIdInfo;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;
import com.zensatia.ads.sdk.common.Callback;
import com.zensatia.ads.sdk.common.GooglePlayHelper;
import com.zensatia.ads.sdk.common.LocationTracker;
import com.zensatia.ads.sdk.common.util.ObjectUtil;
import com.zensatia.ads.sdk.omsdk.util.AdLoader;

public class WSdk {
    /**
     * The only transition is INITNIAL to INITIALIZED inside init, and nothing resets it.
     */
    enum State {
        INITNIAL,
        INITIALIZED,
    }

    /**
     * Application context, so the static field never keeps an activity alive; enableLocation(true)
     * reads it to build the tracker, so it expects init to have run.
     */
    private static Context s_context;
    private static boolean s_locationEnabled;
    private static boolean s_isVideoAutoPlayInWebView = false;
    private static State s_state = State.INITNIAL;
    private static LocationTracker s_locationTracker;

    private static String s_publisherId; // publisher id given at init
    /**
     * Written from the background fetch and from the App Set success listener; null or empty means
     * no id is cached yet.
     */
    private static String s_adId; // advertising id (or app set id as fallback)

    public static void init(Context context, String publisherId) {
        // Only the first call takes effect, so a later call cannot change the publisher id.
        if (s_state != State.INITNIAL) {
            return;
        }

        s_context = context.getApplicationContext();

        s_publisherId = publisherId;

        // Set before the fetch and AdLoader start, so isActive is already true while they run.
        s_state = State.INITIALIZED;

        // fetch adId at once...
        getADID(context,null);
        // AdLoader failures are printed and swallowed, so the SDK still counts as initialized.
        try {
            AdLoader.initialize(context);
        }catch(Exception e){
            e.printStackTrace();
        }

    }

    public static boolean isActive() {
        return s_state == State.INITIALIZED;
    }

    public static void setVideoAutoPlayInWebView(boolean set) {
        s_isVideoAutoPlayInWebView = set;
    }

    public static boolean isVideoAutoPlayInWebView() {
        return s_isVideoAutoPlayInWebView;
    }

    /**
     * Returns false in every state.
     */
    public static boolean canCollectPersonalInformation() {
        return false;
    }

    public static void pause(Context context) {
        if (s_state==State.INITNIAL) {
            throw new IllegalStateException("SDK is not initialized!");
        }
    }

    public static void resume(Context context) {
        if (s_state==State.INITNIAL) {
            throw new IllegalStateException("SDK is not initialized!");
        }

        tryUpdateLocation();
    }

    public static boolean isLocationEnabled() {
        return s_locationEnabled;
    }

    /**
     * Repeating the current value is a no-op. The first enable creates the tracker, and a
     * re-enable after a disable calls update(true). Disabling only clears the flag and keeps the
     * tracker, so resume still updates it.
     */
    public static void enableLocation(boolean enabled) {
        if (s_locationEnabled==enabled) return;

        s_locationEnabled = enabled;

        if (enabled) {
            if (s_locationTracker==null) {
                s_locationTracker = new LocationTracker(s_context);
            } else {
                s_locationTracker.update(true);
            }
        }
    }

    private static void tryUpdateLocation() {
        if (s_locationTracker != null) {
            s_locationTracker.update(false);
        }
    }

    /**
     * A cached id is reported at once, with SUCCESS, on the caller's thread. Otherwise an
     * AsyncTask reads the advertising id in doInBackground, and onPostExecute tries the App Set id
     * if that came back empty, then notifies.
     */
    public static void getADID(Context context,final Callback<String> callback) {
        // if already fetched, return it immediately...
        if (ObjectUtil.isNotEmpty(s_adId)) {
            try {
                if (callback != null) {
                    callback.onResult(s_adId, WErrorCode.SUCCESS);
                }
            } catch (Exception e) { }
            return;
        }

        // fetch first ADID : if result is empty, fetch appSet Id...(check result is null or empty)
        new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... voids) {
                try
                {
                    String advertisingId = GooglePlayHelper.fetchAdvertisingInfoSync(context).advertisingId;
                    // An empty id or the all-zero id is stored as null so that onPostExecute takes
                    // the App Set fallback.
                    if (!TextUtils.isEmpty(advertisingId) && !advertisingId.equalsIgnoreCase("00000000-0000-0000-0000-000000000000")) {
                        s_adId = advertisingId;
                    } else {
                        s_adId = null; // clear!
                    }
                }
                catch(Exception e){
                }

                // If the advertising query throws, s_adId is left as it was, which again leads to
                // the fallback when it is empty.
                return null;
            }
            // An empty id is reported as UNKNOWN_ERROR together with that id, and exceptions
            // thrown by the callback are swallowed.
            private void notifyResult(String id) {
                try {
                    WErrorCode err = WErrorCode.SUCCESS;
                    if (TextUtils.isEmpty(id)) {
                        err = WErrorCode.UNKNOWN_ERROR;
                    }
                    if (callback != null) {
                        callback.onResult(id, err);
                    }
                } catch (Exception e) {
                }

            }
            @Override
            protected void onPostExecute(Void v) {

                if (ObjectUtil.isEmpty(s_adId)) {
                    try {
                        Task<AppSetIdInfo> task = AppSet.getClient(context.getApplicationContext()).getAppSetIdInfo();
                        task.addOnSuccessListener(new OnSuccessListener<AppSetIdInfo>() {
                            @Override
                            public void onSuccess(AppSetIdInfo info) {
                                // An empty App Set id still reaches notifyResult, which then
                                // reports UNKNOWN_ERROR.
                                s_adId = info.getId();
                                notifyResult(s_adId);
                            }
                        });
                        task.addOnFailureListener(new OnFailureListener() {
                            @Override
                            public void onFailure(Exception e) {
                                notifyResult(s_adId);
                            }
                        });
                        // Returns here because the listeners notify later; falling through would
                        // notify twice.
                        return;
                    } catch (Throwable e) {
                    }
                }

                // Reached with a valid advertising id, or when building the App Set task threw.
                notifyResult(s_adId);
            }
        }.execute();
    }

    /**
     * Returns null until a fetch has succeeded.
     */
    static String getAdId() {
        return s_adId;
    }

}
