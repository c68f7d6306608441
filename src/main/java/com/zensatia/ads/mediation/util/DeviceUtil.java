package com.zensatia.ads.mediation.util;

import android.content.Context;
import android.graphics.Point;

public class DeviceUtil {

	/**
	 * Parses "WxH" in dp, each side multiplied by scale, into pixels; null when it does not parse.
	 */
	public static Point parseSize(Context context, String size, int scale) {
		// E.g. "320X50" with scale 2 and density 1.5 gives 640x100 dp, then 960x150 px. A missing
		// side or a non-number gives null.
		try {
			String[] wh = size.toLowerCase(java.util.Locale.US).split("x");
			int w = Integer.parseInt(wh[0].trim()) * scale;
			int h = Integer.parseInt(wh[1].trim()) * scale;
			// The float results are truncated by the int cast.
			return new Point((int) pxFromDP(context, w), (int) pxFromDP(context, h));
		} catch (Exception e) {
			return null;
		}
	}

	public static float pxFromDP(Context context, int dp) {
		return dp * context.getResources().getDisplayMetrics().density;
	}
}
