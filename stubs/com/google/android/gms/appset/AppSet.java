// Stand-in for Google Play services' AppSet (Play services run only on a device). The id is made once
// per install and kept in SharedPreferences; an install whose kept id is empty has none, and the task
// fails.
package com.google.android.gms.appset;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.android.gms.tasks.Task;

import java.util.UUID;

public class AppSet {
    public static final String PREFS = "com.google.android.gms.appset";
    public static final String KEY_ID = "app_set_id";

    public static Client getClient(Context context) {
        return new Client(context);
    }

    public static class Client {
        private final Context mContext;

        Client(Context context) {
            mContext = context;
        }

        public Task<AppSetIdInfo> getAppSetIdInfo() {
            SharedPreferences prefs = mContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
            if (!prefs.contains(KEY_ID)) {
                // Unlike Play services, this id is kept only in this app's own preferences.
                prefs.edit().putString(KEY_ID, UUID.randomUUID().toString()).apply();
            }
            String id = prefs.getString(KEY_ID, "");
            return id.isEmpty()
                    ? new Task<AppSetIdInfo>(null, new IllegalStateException("no app set id"))
                    : new Task<>(new AppSetIdInfo(id), null);
        }
    }
}
