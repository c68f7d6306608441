package com.zensatia.ads.mediation.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.content.Context;
import android.graphics.Point;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class DeviceUtilTest {

    @Test
    public void parseSizeTurnsDpIntoPixelsOrNull() {
        Context ctx = RuntimeEnvironment.getApplication();
        float density = ctx.getResources().getDisplayMetrics().density;
        assertEquals(new Point((int) (320 * density), (int) (50 * density)), DeviceUtil.parseSize(ctx, "320x50", 1));
        assertNull(DeviceUtil.parseSize(ctx, "320", 1));
        assertNull(DeviceUtil.parseSize(ctx, "", 1));
        assertNull(DeviceUtil.parseSize(ctx, null, 1));
    }
}
