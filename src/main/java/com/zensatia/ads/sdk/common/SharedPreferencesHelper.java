/*
 * Returns SharedPreferences in private mode, either the SDK's fixed-name file or a caller-named
 * one, after rejecting a null context or name.
 */
package com.zensatia.ads.sdk.common;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Default {@link SharedPreferences} helper
 */
public final class SharedPreferencesHelper {
    // fixed preference name
    public static final String DEFAULT_PREFERENCE_NAME = "com.zensatia.ads";

    /**
     * Only static helpers are provided, so instances are never needed.
     */
    private SharedPreferencesHelper() {
        // do nothing
    }

    public static SharedPreferences getSharedPreferences(Context context) {
        Preconditions.checkNotNull(context);

        return context.getSharedPreferences(DEFAULT_PREFERENCE_NAME, Context.MODE_PRIVATE);
    }

    public static SharedPreferences getSharedPreferences(Context context, String name) {
        Preconditions.checkNotNull(context);
        Preconditions.checkNotNull(name);

        return context.getSharedPreferences(name, Context.MODE_PRIVATE);
    }
}
