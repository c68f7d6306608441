package com.zensatia.ads.sdk.common.util;

import android.view.View;

/**
 * Window visibility: only VISIBLE counts as visible.
 */
public final class Visibility {
    private Visibility() {
    }

    public static boolean isScreenVisible(int visibility) {
        return visibility == View.VISIBLE;
    }

    /**
     * True only for a switch between visible and not visible.
     */
    public static boolean hasScreenVisibilityChanged(int oldVisibility, int newVisibility) {
        // INVISIBLE to GONE is not a change; VISIBLE to either one is.
        return isScreenVisible(oldVisibility) != isScreenVisible(newVisibility);
    }
}
