/*
 * Checks the mediation Config against a local server. AdManager.init fetches a group's config, and
 * only a reply with result 0 replaces the cache. The config timer refreshes the app id it was
 * started with. Extra lookups fall back from the slot map to the defaults map, and then to the
 * manifest for the app id.
 */
package com.zensatia.ads.mediation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.zensatia.ads.mediation.common.Config;
import com.zensatia.ads.mediation.util.Preference;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import servers.MediationServer;
import testing.Waits;

@RunWith(RobolectricTestRunner.class)
public class MediationConfigTest {
    private MediationServer server;
    private Context ctx;

    @Before
    public void setUp() {
        server = MediationServer.start();
        Config.setConfigApiUrl(server.configUrl());
        ctx = RuntimeEnvironment.getApplication();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    @Test
    public void initFetchesGroupConfigAndCachesOnlyGoodReplies() throws Exception {
        JSONObject data = new JSONObject().put("inventory", new JSONArray());
        server.register("123", data);
        // "cfg_123" gives group cfg and app id 123.
        AdManager.Extras extras = AdManager.newConfigBuilder().add("appId", "cfg_123").build();
        // init fetches before it stores the extras, so only a second init asks for the group's id
        AdManager.init(ctx, extras);
        AdManager.init(ctx, extras);
        Waits.idleUntil(() -> !Preference.getStringValue(ctx, "app_config_data_123", "").isEmpty(), 5000);
        // The fetch asks for the config with aid=123.
        assertTrue(server.requests().contains(MediationServer.CONFIG_PATH + "?aid=123"));
        JSONObject cached = new JSONObject(Preference.getStringValue(ctx, "app_config_data_123", ""));
        assertEquals(0, cached.getInt("result"));
        // The whole reply is cached, with result 0 and the registered data unchanged.
        assertEquals(data.toString(), cached.getJSONObject("data").toString());
        assertEquals("123", Config.get("cfg").getAppId(ctx));

        // an unknown app id gets a non-zero result: the old cache stays
        Preference.putString(ctx, "app_config_data_999", "old");
        // The server knows no 999, so it replies {"result":1}.
        Config.get("cfg").immediatelyUpdate(ctx, "999");
        // Only a log line shows the reply arrived, so the test waits on it before checking that
        // the cache was not overwritten.
        Waits.idleUntil(() -> ShadowLog.getLogsForTag("AdManager_SDK").stream()
                .anyMatch(l -> l.msg.equals("response : {\"result\":1}")), 5000);
        assertEquals("old", Preference.getStringValue(ctx, "app_config_data_999", ""));

        // the config timer refreshes the app id it was started with
        server.register("777", data);
        Config.get("cfg").startConfigTimer(ctx, "777");
        try {
            Waits.idleUntil(() -> !Preference.getStringValue(ctx, "app_config_data_777", "").isEmpty(), 5000);
        } finally {
            // Stopping the timer in finally keeps it from fetching after the test ends.
            Config.get("cfg").stopConfigTimer();
        }
    }

    @Test
    public void lookUpsFallBackFromGroupToDefaultsToManifest() {
        Config conf = Config.get("fallback");
        Map<String, String> slot = new HashMap<>();
        slot.put("k", "slot");
        slot.put("e", "");
        Map<String, String> defaults = new HashMap<>();
        defaults.put("k", "def");
        defaults.put("e", "def-e");
        defaults.put("adapterPath", "a.b");
        conf.setExtras("S1", slot);
        conf.setExtras(defaults);

        // A slot's own value wins over the default.
        assertEquals("slot", conf.getExtraValue("S1", "k"));
        // An empty slot value counts as missing, so the default is used.
        assertEquals("def-e", conf.getExtraValue("S1", "e"));
        // An unknown slot uses the defaults alone; a key found nowhere gives null.
        assertEquals("def", conf.getExtraValue("S2", "k"));
        assertNull(conf.getExtraValue("S1", "none"));
        assertEquals("a.b", conf.getAdapterPath(ctx, "S1"));
        // manifest: AdManager.App.Id = YOUR_APP_ID, the part after the first '_' is the id
        assertEquals("APP", conf.getAppId(ctx));

        // The same defaults map is edited after setExtras, and the asserts below expect the edits
        // to show through.
        defaults.remove("adapterPath");
        defaults.put("appId", "x_55");
        assertNull(conf.getAdapterPath(ctx, "S1"));
        // An appId in the defaults wins over the manifest; "x_55" gives 55.
        assertEquals("55", conf.getAppId(ctx));
    }
}
