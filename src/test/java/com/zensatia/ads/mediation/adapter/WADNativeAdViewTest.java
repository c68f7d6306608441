/*
 * Checks that an AdManagerAdView given a default schedule, with sync off, loads a WADNative ad
 * from the local ad server. The adapter view must be the visible first child of the container,
 * showing the unit's title and description inside a NativeAdView. The ad request must ask for the
 * description asset but not the sponsored one.
 */
package com.zensatia.ads.mediation.adapter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.View;
import android.widget.TextView;

import com.zensatia.ads.mediation.AdManagerAdView;
import com.zensatia.ads.mediation.AdViewContainer;
import com.zensatia.ads.mediation.common.Config;
import com.zensatia.ads.mediation.model.AdSchedule;
import com.zensatia.ads.sdk.WSdk;
import com.zensatia.ads.sdk.nativeAd.NativeAdView;
import com.zensatia.cob.R;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import servers.AdServer;
import servers.MediationServer;
import testing.Waits;

@RunWith(RobolectricTestRunner.class)
public class WADNativeAdViewTest {

    @Test
    public void nativeScheduleShowsTheNativeAdAndReportsLoaded() {
        MediationServer mediation = MediationServer.start();
        AdServer ads = AdServer.start();
        Config.setConfigApiUrl(mediation.configUrl());
        com.zensatia.ads.sdk.common.Config.setAPIBaseURL(ads.baseUrl());
        ads.unit("w1");
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // WSdk is initialised with a publisher id before the manager loads anything.
        WSdk.init(activity, "pub");
        AdViewContainer container = new AdViewContainer(activity);
        activity.setContentView(container);

        List<String> events = new ArrayList<>();
        // The schedule comes from this one entry, not from a fetched config: WADNative for 60 s
        // with unit w1 and app id app.
        AdSchedule schedule = new AdSchedule();
        schedule.name = "WADNative";
        schedule.sec = 60;
        schedule.tag = "id=w1, app.id=app";
        AdManagerAdView manager = new AdManagerAdView(activity, "slot", container);
        manager.setViewDefaultSchedule(List.of(schedule));
        // Sync is off, and no app id is registered on the mediation server, so the test expects
        // the manager to run only the default schedule.
        manager.enableSchedulSync(false);
        manager.setAdListener(new AdManagerAdView.AdListenerV2() {
            public void onAdLoaded(String name) { events.add("loaded " + name); }
            public void onAdRequested(String name) { events.add("requested " + name); }
            public void onAdFailedToLoad(String name, String reason) { events.add("failed " + name); }
            public void onAdClicked(String name) { events.add("clicked " + name); }
        });
        manager.onResume();
        try {
            Waits.idleUntil(() -> events.contains("loaded WADNative"), 10000);
            // The test expects exactly one request and one load, with no failures.
            assertEquals(List.of("requested WADNative", "loaded WADNative"), events);
            View adapter = container.getChildAt(0);
            assertTrue(adapter instanceof WADNativeAdView);
            assertEquals(View.VISIBLE, adapter.getVisibility());
            TextView title = container.findViewById(R.id.na_title);
            // The title's grandparent is the NativeAdView; isShown also requires every ancestor to
            // be visible.
            assertTrue(title.getParent().getParent() instanceof NativeAdView && title.isShown());
            assertEquals("Title w1", title.getText().toString());
            assertEquals("Description w1", ((TextView) container.findViewById(R.id.na_desc)).getText().toString());
            // The first request the ad server recorded is the native ad request, and its asset
            // list is checked.
            String request = ads.requests().get(0);
            assertTrue(request.contains("assetTypes=DESC"));
            assertFalse(request.contains("assetTypes=SPONSORED"));
        } finally {
            // Cleanup runs even when an assertion fails, so neither server is left running.
            manager.onDestroy();
            mediation.stop();
            ads.stop();
        }
    }
}
