/*
 * Scales between dips and pixels by the density factor of the context's display metrics.
 */
package com.zensatia.ads.sdk.common.util;

import android.content.Context;

/**
 * Conversions between dips and pixels at the display density.
 */
public final class Dips {
    private Dips() {
    }

    private static float density(Context context) {
        return context.getResources().getDisplayMetrics().density;
    }

    public static float asFloatPixels(float dips, Context context) {
        return dips * density(context);
    }

    public static int asIntPixels(float dips, Context context) {
        // Adds 0.5 then truncates, which rounds non-negative values to the nearest pixel: 10 dips
        // at density 2.625 gives 26.25, then 26.75, then 26.
        return (int) (asFloatPixels(dips, context) + 0.5f);
    }

    public static int pixelsToIntDips(float pixels, Context context) {
        return (int) (pixels / density(context) + 0.5f);
    }
}
