/*
 * Drives a WAD interstitial from load to close. A MediationServer gives APP one interstitial line
 * item, and an AdServer serves the unit. The test loads and shows the ad, builds the ad activity
 * from the intent that show started, follows the landing link, closes the ad and resumes the game.
 * It then checks the four adType=1 events in order.
 */
package org.cocos2dx.cpp;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.zensatia.ads.mediation.common.Config;
import com.zensatia.ads.mediation.util.Preference;
import com.zensatia.ads.sdk.interstitial.WInterstialActivity;

import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import servers.AdServer;
import servers.MediationServer;
import testing.Waits;

@RunWith(RobolectricTestRunner.class)
public class InterstitialTest {
    private static List<String> interstitialEvents() {
        // Keeps only interstitial events (adType=1) from everything the game logged.
        return Waits.gameEvents().stream().filter(e -> e.contains("adType=1")).collect(Collectors.toList());
    }

    @Test
    public void loadAndShowWadInterstitial() throws Exception {
        MediationServer mediation = MediationServer.start();
        AdServer ads = AdServer.start();
        try {
            mediation.register("APP", new JSONObject("{\"inventory\":[{\"iid\":\"INTERSTITIAL\",\"type\":2,"
                    + "\"lineitem\":[{\"key\":\"WAD\",\"duration\":15}]}]}"));
            // Makes the ad server answer for this unit id.
            ads.unit("YOUR_WAD_INTERSTITIAL_ID");
            Config.setConfigApiUrl(mediation.configUrl());
            // Points the ad SDK's API at the local ad server, separately from the mediation Config
            // above.
            com.zensatia.ads.sdk.common.Config.setAPIBaseURL(ads.baseUrl());
            ActivityController<AppActivity> app = Robolectric.buildActivity(AppActivity.class).setup();
            AppActivity activity = app.get();
            Waits.idleUntil(() -> !Preference.getStringValue(activity, "app_config_data_APP", "").isEmpty(), 5000);

            PlatformGlue.loadInterstitial();
            // Loading yields exactly one event (event=0) before show is called.
            Waits.idleUntil(() -> interstitialEvents().size() == 1, 5000);
            PlatformGlue.showInterstitial();
            Waits.idleUntil(() -> true, 0);
            // Robolectric records a started activity without launching it, so the intent is taken
            // here and the activity is built by hand below.
            Intent intent = shadowOf(activity.getApplication()).getNextStartedActivity();
            // the ad's activity covers the game's, as on a device
            app.pause();
            ActivityController<WInterstialActivity> controller =
                    Robolectric.buildActivity(WInterstialActivity.class, intent).setup();
            WebView webView = (WebView) controller.get().getAdView();
            Waits.idleUntil(() -> interstitialEvents().size() == 2, 5000);
            WebViewClient client = shadowOf(webView).getWebViewClient();
            // Calls the WebView client as if the user had tapped a link to the landing page, which
            // gives the third event.
            client.shouldOverrideUrlLoading(webView, ads.baseUrl() + "/landing");
            Waits.idleUntil(() -> interstitialEvents().size() == 3, 5000);
            // Tearing down the ad activity and resuming the game produces the fourth event.
            controller.pause().stop().destroy();
            app.resume();
            Waits.idleUntil(() -> interstitialEvents().size() == 4, 5000);
            // The expected order is 0, 1, 3, 2: loaded, shown, the landing click, then closed.
            assertEquals(Arrays.asList(
                    "onAdEvent adType=1 event=0 reason=",
                    "onAdEvent adType=1 event=1 reason=",
                    "onAdEvent adType=1 event=3 reason=",
                    "onAdEvent adType=1 event=2 reason="), interstitialEvents());
        } finally {
            mediation.stop();
            ads.stop();
        }
    }
}
