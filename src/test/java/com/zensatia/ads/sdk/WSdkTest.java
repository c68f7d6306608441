/*
 * Checks which id WSdk hands to getADID callbacks. Each fetch writes an advertising id and an app
 * set id into the shared preferences read through AdvertisingIdClient and AppSet, clears the SDK's
 * static cached id by reflection, and reads the id back. The cached id is static state shared by
 * every call, so each fetch must reset it or it would get back the earlier answer.
 */
package com.zensatia.ads.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.content.Context;

import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.google.android.gms.appset.AppSet;

import java.lang.reflect.Field;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import testing.Waits;

@RunWith(RobolectricTestRunner.class)
public class WSdkTest {
    /**
     * The same context is given to the SDK, so it reads the preferences written below.
     */
    private final Context context = RuntimeEnvironment.getApplication();

    /** Sets the ids this install has. */
    private void setIds(String advertisingId, String appSetId) {
        // commit() writes synchronously, so both ids are stored before the SDK is asked for them.
        context.getSharedPreferences(AdvertisingIdClient.PREFS, 0).edit()
                .putString(AdvertisingIdClient.KEY_ID, advertisingId).commit();
        context.getSharedPreferences(AppSet.PREFS, 0).edit().putString(AppSet.KEY_ID, appSetId).commit();
    }

    /** Sets the ids, forgets the SDK's cached id and asks for it again. */
    private Object[] fetch(String advertisingId, String appSetId) throws Exception {
        setIds(advertisingId, appSetId);
        Field cached = WSdk.class.getDeclaredField("s_adId");
        cached.setAccessible(true);
        // Sets the static s_adId field to null. Without this, getADID would answer from the cache
        // and ignore the ids just written.
        cached.set(null, null);
        Object[] result = new Object[2];
        WSdk.getADID(context, (id, err) -> {
            result[0] = id;
            result[1] = err;
        });
        // The callback may come later, and the id itself may be null, so the error code is what
        // the test waits on.
        Waits.idleUntil(() -> result[1] != null, 5000);
        return result;
    }

    @Test
    public void initThenGetAdidFallsBackToAppSetId() throws Exception {
        setIds("ad-id-1", "app-set-1");
        WSdk.init(context, "publisher");
        assertEquals(true, WSdk.isActive());

        Object[] result = fetch("ad-id-1", "app-set-1");
        assertEquals("ad-id-1", result[0]);
        assertEquals(WErrorCode.SUCCESS, result[1]);

        // the cached id answers at once
        Object[] cached = new Object[1];
        // There is no wait here, so the assert below passes only if the cached id is delivered
        // before getADID returns.
        WSdk.getADID(context, (id, err) -> cached[0] = id);
        assertEquals("ad-id-1", cached[0]);

        // From here on, each fetch changes the ids. The expected results show when the app set id
        // is returned in place of the advertising id.
        result = fetch("00000000-0000-0000-0000-000000000000", "app-set-1");
        assertEquals("app-set-1", result[0]);
        assertEquals(WErrorCode.SUCCESS, result[1]);

        result = fetch("", "app-set-2");
        assertEquals("app-set-2", result[0]);

        result = fetch("", "");
        assertNull(result[0]);
        // With neither id usable, the callback gets a null id and UNKNOWN_ERROR rather than
        // SUCCESS.
        assertEquals(WErrorCode.UNKNOWN_ERROR, result[1]);
    }
}
