/*
 * Static helpers that each open the same private preferences file and read or write one long or
 * string value.
 */
package com.zensatia.ads.mediation.util;

import android.content.Context;
import android.content.SharedPreferences;

import com.zensatia.ads.mediation.common.Constants;

/**
 * Values kept in the SharedPreferences file Constants.PREF_NAME.
 */
public class Preference {

	/**
	 * MODE_PRIVATE keeps the file readable only by this app.
	 */
	private static SharedPreferences getPrefs(Context context) {
		return context.getSharedPreferences(Constants.PREF_NAME, Context.MODE_PRIVATE);
	}

	public static void putLong(Context context, String key, long value) {
		// apply() updates memory at once and writes to disk in the background, so a read right
		// after sees the new value.
		getPrefs(context).edit().putLong(key, value).apply();
	}

	public static void putString(Context context, String key, String value) {
		getPrefs(context).edit().putString(key, value).apply();
	}

	public static long getLongValue(Context context, String key, long defValue) {
		return getPrefs(context).getLong(key, defValue);
	}

	public static String getStringValue(Context context, String key, String defValue) {
		return getPrefs(context).getString(key, defValue);
	}
}
