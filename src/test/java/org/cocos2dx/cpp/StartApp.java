/*
 * Runs the whole app flow once and prints what happens, both to observe and to check it. The flow
 * caches the config, loads, shows, clicks through and closes a WAD interstitial, then loads and
 * shows an Admob reward, then shares. At the end it prints every request each server received.
 * awaitEvents waits until the game's event log reaches a given count and prints only the entries
 * added since the last call, using the static printed counter.
 */
package org.cocos2dx.cpp;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.webkit.WebView;

import com.zensatia.ads.mediation.common.Config;
import com.zensatia.ads.mediation.util.Preference;
import com.zensatia.ads.sdk.interstitial.WInterstialActivity;

import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import servers.AdServer;
import servers.MediationServer;
import testing.Waits;

/**
 * The app's start (README): Robolectric hosts the app as Android would, and this class plays the
 * game's part, calling PlatformGlue. Left out of the default test run.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {
    /**
     * Waits up to 10 s for at least count events, then prints those from index printed onward.
     */
    private static void awaitEvents(int count) {
        Waits.idleUntil(() -> Waits.gameEvents().size() >= count, 10000);
        List<String> events = Waits.gameEvents();
        for (String event : events.subList(printed, events.size()))
            System.out.println("[game] " + event);
        printed = events.size();
    }

    /**
     * Counts the events already printed, so each event is printed once across calls.
     */
    private static int printed = 0;

    @Test
    public void start() throws Exception {
        MediationServer mediation = MediationServer.start();
        AdServer ads = AdServer.start();
        // The interstitial lists WAD before Admob; the reward has one Admob item with a unit id.
        mediation.register("APP", new JSONObject("{\"inventory\":["
                + "{\"iid\":\"INTERSTITIAL\",\"type\":2,\"lineitem\":[{\"key\":\"WAD\",\"duration\":15},{\"key\":\"Admob\",\"duration\":15}]},"
                + "{\"iid\":\"REWARD\",\"type\":3,\"lineitem\":[{\"key\":\"Admob\",\"duration\":15,\"tag\":\"id=YOUR_ADMOB_REWARD_ID\"}]}]}"));
        ads.unit("YOUR_WAD_INTERSTITIAL_ID");
        Config.setConfigApiUrl(mediation.configUrl());
        com.zensatia.ads.sdk.common.Config.setAPIBaseURL(ads.baseUrl());

        Activity activity = Robolectric.buildActivity(AppActivity.class).setup().get();
        Waits.idleUntil(() -> !Preference.getStringValue(activity, "app_config_data_APP", "").isEmpty(), 10000);
        System.out.println("[start] AppActivity started, mediation config cached");

        PlatformGlue.loadInterstitial();
        // Event 1 is the interstitial load.
        awaitEvents(1);
        PlatformGlue.showInterstitial();
        Waits.idleUntil(() -> true, 0);
        // The started intent is recorded but not launched, so the ad activity is built from it by
        // hand.
        Intent intent = shadowOf(activity.getApplication()).getNextStartedActivity();
        ActivityController<WInterstialActivity> interstitial = Robolectric.buildActivity(WInterstialActivity.class, intent).setup();
        WebView webView = (WebView) interstitial.get().getAdView();
        awaitEvents(2);
        // Simulates a tap on the landing link, which gives event 3.
        shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, ads.baseUrl() + "/landing");
        awaitEvents(3);
        System.out.println("[start] the user closes the interstitial");
        View content = interstitial.get().findViewById(android.R.id.content);
        ((android.view.ViewGroup) ((android.view.ViewGroup) content).getChildAt(0)).getChildAt(1).performClick();
        interstitial.pause().stop().destroy();
        // Closing the interstitial is event 4.
        awaitEvents(4);

        PlatformGlue.loadReward();
        awaitEvents(5);
        PlatformGlue.showReward();
        // Event 5 is the reward load; show adds three events, bringing the total to 8.
        awaitEvents(8);

        PlatformGlue.share("Subject", "Look at this", "https://example.com/cob", null);
        Waits.idleUntil(() -> true, 0);
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        System.out.println("[share] chooser \"" + chooser.getStringExtra(Intent.EXTRA_TITLE) + "\" subject=\""
                + send.getStringExtra(Intent.EXTRA_SUBJECT) + "\" text=\"" + send.getStringExtra(Intent.EXTRA_TEXT) + "\"");

        mediation.requests().forEach(r -> System.out.println("[mediation server] GET " + r));
        ads.requests().forEach(r -> System.out.println("[ad server] GET " + r));
        mediation.stop();
        ads.stop();
    }
}
