// Stand-in for Google Play services' AdvertisingIdClient. The advertising id is made once per
// install and kept in SharedPreferences; the kept value is what the client reads (a user who
// deleted the id has all zeros there).
package com.google.android.gms.ads.identifier;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.UUID;

public class AdvertisingIdClient {
    public static final String PREFS = "com.google.android.gms.ads.identifier";
    public static final String KEY_ID = "advertising_id";

    public static Info getAdvertisingIdInfo(Context context) {
        SharedPreferences prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        if (!prefs.contains(KEY_ID)) {
            // Made locally here; the library asks Play services.
            prefs.edit().putString(KEY_ID, UUID.randomUUID().toString()).apply();
        }
        return new Info(prefs.getString(KEY_ID, ""));
    }

    public static class Info {
        private final String mId;

        Info(String id) {
            mId = id;
        }

        public String getId() {
            return mId;
        }
    }
}
