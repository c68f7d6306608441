/*
 * Runs interstitial mediation against local mediation and ad servers, with the config for app 77
 * fetched before each test. One test covers round robin across two line items, a single show for
 * the last load, and tracking calls. The other covers a priority slot that falls through from the
 * top on each request, where a second request within the guard time gets only failures.
 */
package com.zensatia.ads.mediation;

import static org.junit.Assert.assertEquals;

import android.app.Activity;

import com.zensatia.ads.mediation.common.Config;
import com.zensatia.ads.mediation.util.Preference;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import servers.AdServer;
import servers.MediationServer;
import testing.Waits;

@RunWith(RobolectricTestRunner.class)
public class InterstitialMediationTest {
    /**
     * Slot RR has two type 2 line items: Admob with id a, then WAD with id w. Slot PRI has policy
     * 2 and guard time 60, with WAD id none, Admob with no tag, and Admob id a. No Missing failure
     * appears in the RR events, so only the type 2 entry is expected to be used.
     */
    private static final String DATA = "{'inventory':["
            + "{'iid':'RR','type':1,'lineitem':[{'key':'Missing','duration':15}]},"
            + "{'iid':'RR','type':2,'lineitem':[{'key':'Admob','duration':15,'tag':'id=a'},"
            + "{'key':'WAD','duration':15,'tag':'id=w'}]},"
            + "{'iid':'PRI','type':2,'policy':2,'guardtime':60,'lineitem':[{'key':'WAD','duration':15,'tag':'id=none'},"
            + "{'key':'Admob','duration':15},{'key':'Admob','duration':15,'tag':'id=a'}]}]}";

    private MediationServer mediation;
    private AdServer ads;
    private Activity activity;
    private final List<String> events = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        mediation = MediationServer.start();
        ads = AdServer.start();
        // Only unit w is registered, so WAD with id none reports General Failure.
        ads.unit("w");
        Config.setConfigApiUrl(mediation.configUrl());
        com.zensatia.ads.sdk.common.Config.setAPIBaseURL(ads.baseUrl());
        mediation.register("77", new JSONObject(DATA));
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        // The empty admob.interstitial.id makes the untagged Admob entry fail with "Ad unit id is
        // empty".
        AdManager.init(activity, AdManager.newConfigBuilder().add("appId", "IM_77")
                .add("wad.app.id", "wadapp").add("wad.pub.id", "pub").add("admob.interstitial.id", "").build());
        Config.get("IM").immediatelyUpdate(activity);
        // Waits for the cached config for 77, so managers start from the fetched config.
        Waits.idleUntil(() -> !Preference.getStringValue(activity, "app_config_data_77", "").isEmpty(), 5000);
    }

    @After
    public void tearDown() {
        AdManager.enableMediationTracker(false);
        mediation.stop();
        ads.stop();
    }

    private AdManagerInterstitial interstitial(String slot) {
        AdManagerInterstitial inter = new AdManagerInterstitial(activity, slot);
        inter.setAdListener(new AdManagerInterstitial.AdListenerV2() {
            public void onAdFailedToLoad(String name, String reason) { events.add("failed " + name + " " + reason); }
            public void onAdLoaded(String name) { events.add("loaded " + name); }
            public void onAdShown(String name) { events.add("shown " + name); }
            public void onAdClicked(String name) { events.add("clicked " + name); }
            public void onAdDismissed(String name) { events.add("dismissed " + name); }
        });
        return inter;
    }

    private boolean tracked(String query) {
        return mediation.requests().contains("/mediation/track?" + query);
    }

    @Test
    public void roundRobinRotatesShowsTheLastLoadOnceAndTracks() {
        AdManagerInterstitial inter = interstitial("IM_RR");
        // Each request waits for exactly one more event, so loads line up one per request: Admob,
        // WAD, then Admob again.
        for (int i = 1; i <= 3; i++) {
            final int n = i;
            inter.requestInterstitial();
            Waits.idleUntil(() -> events.size() == n, 5000);
        }
        inter.show();
        // Two shows produce one "shown Admob": the last load is shown once.
        inter.show();
        Waits.idleUntil(() -> events.contains("dismissed Admob"), 5000);
        assertEquals(Arrays.asList("loaded Admob", "loaded WAD", "loaded Admob", "shown Admob", "dismissed Admob"), events);

        // WADInterstitial.onInit turned the tracker on
        Waits.idleUntil(() -> tracked("event=request&ad=Admob&iid=RR&aid=77")
                && tracked("event=response&ad=WAD&iid=RR&aid=77")
                && tracked("event=impression&ad=Admob&iid=RR&aid=77"), 5000);
    }

    @Test
    public void priorityFallsThroughFromTheTopAndGuardTimeSkips() {
        AdManagerInterstitial inter = interstitial("IM_PRI");
        // The first request walks down from the top: WAD fails, the untagged Admob fails on its
        // empty id, and Admob a loads.
        inter.requestInterstitial();
        Waits.idleUntil(() -> events.contains("loaded Admob"), 5000);
        inter.requestInterstitial();
        // The second request starts again from the top, within the 60 s guard time. The test
        // expects all three entries to report General Failure, including the one that just loaded.
        Waits.idleUntil(() -> events.size() == 6, 5000);
        assertEquals(Arrays.asList("failed WAD General Failure", "failed Admob Ad unit id is empty", "loaded Admob",
                "failed WAD General Failure", "failed Admob General Failure", "failed Admob General Failure"), events);
    }
}
