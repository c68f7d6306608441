package com.zensatia.ads.sdk.common.util;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.Uri;

import java.util.List;

/**
 * Opens URLs in a browser.
 */
public final class BrowserUtils {
    private BrowserUtils() {
    }

    /**
     * Opens the URL with ACTION_VIEW. The first installed handler whose package name contains
     * one of browserPrefs (tried in order) is used, otherwise the system picks one.
     */
    public static void launch(Context context, String url, String[] browserPrefs) {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        // Needed when context is not an Activity; starting an activity from another context throws
        // without it.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        List<ResolveInfo> handlers = context.getPackageManager().queryIntentActivities(intent, 0);
        // Preferences are tried in order, so with {"sec", "chrome"} a package containing "sec"
        // wins even if a "chrome" handler comes first in the list.
        choose:
        for (String pref : browserPrefs) {
            for (ResolveInfo info : handlers) {
                if (info.activityInfo.packageName.contains(pref)) {
                    intent.setPackage(info.activityInfo.packageName);
                    break choose;
                }
            }
        }
        // With no handler at all this throws ActivityNotFoundException.
        context.startActivity(intent);
    }
}
