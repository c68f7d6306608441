/*
 * Runs banner mediation end to end against local mediation and ad servers. It fetches the config
 * for app 88 and rotates the BN slot in an AdManagerAdView. The test drives the WAD banner's web
 * view to a load and a click, then checks fall-through, the order of the adapter views, tracking
 * calls, that pausing stops rotation, and that destroy empties and detaches the container.
 */
package com.zensatia.ads.mediation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;

import com.zensatia.ads.mediation.adapter.WADAdView;
import com.zensatia.ads.mediation.adapter.WADNativeAdView;
import com.zensatia.ads.mediation.common.Config;
import com.zensatia.ads.mediation.util.Preference;
import com.zensatia.ads.sdk.banner.BannerAdView;
import com.zensatia.ads.sdk.banner.BannerAdViewTest;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import servers.AdServer;
import servers.MediationServer;
import testing.Waits;

@RunWith(RobolectricTestRunner.class)
public class BannerMediationTest {
    /**
     * The banner (type 1) inventory has guard time 60 and four line items. These are WAD with id
     * wb for 5 s, WADNative with id wn for 1 s, an unknown key, and WADNative with no tag.
     */
    private static final String DATA = "{'inventory':["
            + "{'iid':'BN','type':2,'lineitem':[{'key':'Missing','duration':1}]},"
            + "{'iid':'BN','type':1,'guardtime':60,'lineitem':[{'key':'WAD','duration':5,'tag':'id=wb'},"
            + "{'key':'WADNative','duration':1,'tag':'id=wn'},{'key':'Missing','duration':1},"
            + "{'key':'WADNative','duration':1}]}]}";

    private final List<String> events = new ArrayList<>();

    @Test
    public void rotatesFallsThroughSkipsByGuardTimeAndStops() throws Exception {
        MediationServer mediation = MediationServer.start();
        AdServer ads = AdServer.start();
        // Only wb and wn are registered, so requests for those ids are filled.
        ads.unit("wb");
        ads.unit("wn");
        Config.setConfigApiUrl(mediation.configUrl());
        com.zensatia.ads.sdk.common.Config.setAPIBaseURL(ads.baseUrl());
        mediation.register("88", new JSONObject(DATA));
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // "BM_88" gives group BM and app id 88; the wad and wadnative extras supply app and
        // publisher ids.
        AdManager.init(activity, AdManager.newConfigBuilder().add("appId", "BM_88")
                .add("wad.app.id", "wadapp").add("wad.pub.id", "pub").add("wadnative.app.id", "wadapp").build());
        Config.get("BM").immediatelyUpdate(activity);
        // Waits until the fetched config is cached under id 88, so the manager starts from that
        // config.
        Waits.idleUntil(() -> !Preference.getStringValue(activity, "app_config_data_88", "").isEmpty(), 5000);

        AdViewContainer container = new AdViewContainer(activity);
        activity.setContentView(container);
        AdManagerAdView manager = new AdManagerAdView(activity, "BM_BN", container);
        manager.setAdListener(new AdManagerAdView.AdListenerV2() {
            public void onAdLoaded(String name) { events.add("loaded " + name); }
            public void onAdRequested(String name) { events.add("requested " + name); }
            public void onAdFailedToLoad(String name, String reason) { events.add("failed " + name + " " + reason); }
            public void onAdClicked(String name) { events.add("clicked " + name); }
        });
        try {
            manager.onResume();
            // Polls until the container holds one child whose inner web view exists; webView
            // returns null until then.
            Waits.idleUntil(() -> container.getChildCount() == 1 && webView(container) != null, 5000);
            WebView web = webView(container);
            // Finishing the page produces "loaded WAD", and the landing link produces "clicked
            // WAD".
            shadowOf(web).getWebViewClient().onPageFinished(web, "about:blank");
            shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, ads.baseUrl() + "/landing?unit=wb");
            // The 15 s limit covers WAD's 5 s slot and the 1 s entries. After WAD, the wn native
            // ad loads, the unknown key fails, and the untagged WADNative fails.
            Waits.idleUntil(() -> events.size() == 7, 15000);
            assertEquals(Arrays.asList("requested WAD", "loaded WAD", "clicked WAD", "requested WADNative",
                    "loaded WADNative", "failed Missing General Failure", "failed WADNative General Failure"),
                    events.subList(0, 7));
            // Rotation wraps back to the top, so the eighth event is a new WAD request.
            Waits.idleUntil(() -> events.size() == 8, 5000);
            assertEquals("requested WAD", events.get(7));
            // the adapter views stay attached, the loading one in front, a skipped one hidden
            assertEquals(2, container.getChildCount());
            assertEquals(WADAdView.class, container.getChildAt(1).getClass());
            assertEquals(View.GONE, ((WADNativeAdView) container.getChildAt(0)).getVisibility());
            // The tracker reports to the mediation server with iid BN and aid 88.
            Waits.idleUntil(() -> mediation.requests().contains("/mediation/track?event=request&ad=WAD&iid=BN&aid=88")
                    && mediation.requests().contains("/mediation/track?event=impression&ad=WADNative&iid=BN&aid=88"), 5000);

            manager.onPause();
            // Advances the main looper by 2 s, past the 1 s durations. The real sleep then lets
            // background work finish; an unchanged event count shows the paused manager starts
            // nothing.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2000));
            int seen = events.size();
            Thread.sleep(1500);
            Waits.idleUntil(() -> true, 100);
            assertEquals(seen, events.size());

            manager.onDestroy();
            // After destroy the container has no children and is removed from the activity.
            assertEquals(0, container.getChildCount());
            assertNull(container.getParent());
        } finally {
            // Also runs when an assertion fails; after a passing run it is a second destroy.
            manager.onDestroy();
            // The tracker is switched by a static call, so it is turned off for tests that follow.
            AdManager.enableMediationTracker(false);
            mediation.stop();
            ads.stop();
        }
    }

    /**
     * Reads the private adView field of the container's first child. Any exception, such as a
     * child that is not yet a WADAdView, gives null, so the caller keeps polling.
     */
    private static WebView webView(AdViewContainer container) {
        try {
            Field field = WADAdView.class.getDeclaredField("adView");
            field.setAccessible(true);
            return BannerAdViewTest.webView((BannerAdView) field.get(container.getChildAt(0)));
        } catch (Exception e) {
            return null;
        }
    }
}
