package com.zensatia.ads.sdk.common.util;

import android.app.Activity;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.telephony.TelephonyManager;

import com.zensatia.ads.sdk.common.CreativeOrientation;

/**
 * Device facts sent with ad requests, and the orientation lock of full-screen ads.
 */
public final class DeviceUtils {
    private DeviceUtils() {
    }

    /**
     * A browser-style user agent naming the Android release, model and build.
     */
    public static String getUserAgent() {
        // Built from Build constants alone, so no WebView has to be created to get it.
        return "Mozilla/5.0 (Linux; Android " + Build.VERSION.RELEASE + "; " + Build.MODEL
                + " Build/" + Build.ID + ") AppleWebKit/537.36 (KHTML, like Gecko) Mobile";
    }

    /**
     * Name of the mobile network operator, empty when there is none.
     */
    public static String getCarrier(Context context) {
        TelephonyManager manager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        // Read on every call, not cached.
        return manager.getNetworkOperatorName();
    }

    /**
     * Type name of the active network ("WIFI", "MOBILE", ...), null without one.
     */
    public static String getConnectionType(Context context) {
        NetworkInfo info = activeNetwork(context);
        return info == null ? null : info.getTypeName();
    }

    public static boolean isNetworkAvailable(Context context) {
        NetworkInfo info = activeNetwork(context);
        // A network that exists but is still connecting counts as unavailable.
        return info != null && info.isConnected();
    }

    private static NetworkInfo activeNetwork(Context context) {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Needs the ACCESS_NETWORK_STATE permission.
        return manager.getActiveNetworkInfo();
    }

    /**
     * Locks the activity in the orientation the creative asks for. DEVICE, the only one, keeps
     * the orientation the device is in now.
     */
    public static void lockOrientation(Activity activity, CreativeOrientation orientation) {
        // Anything that is not landscape, including ORIENTATION_UNDEFINED, locks to portrait.
        boolean landscape = activity.getResources().getConfiguration().orientation
                == Configuration.ORIENTATION_LANDSCAPE;
        // Fixed, non-sensor orientations, so turning the device afterwards does not rotate the ad.
        activity.setRequestedOrientation(landscape
                ? ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE
                : ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
    }
}
