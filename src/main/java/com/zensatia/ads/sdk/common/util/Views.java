package com.zensatia.ads.sdk.common.util;

import android.app.Activity;
import android.content.Context;
import android.view.View;

/**
 * View tree helpers.
 */
public final class Views {
    private Views() {
    }

    /**
     * The activity's content view when the context is an Activity, otherwise the root of the
     * view's tree; null when there is neither.
     */
    public static View getTopmostView(Context context, View view) {
        if (context instanceof Activity) {
            // android.R.id.content is the frame that setContentView fills.
            View content = ((Activity) context).getWindow().getDecorView().findViewById(android.R.id.content);
            if (content != null) {
                return content;
            }
        }
        // getRootView returns the view itself when it has no parent.
        return view == null ? null : view.getRootView();
    }
}
