/*
 * Tests WInterstitial's lifecycle under Robolectric against a local AdServer. load waits until
 * isReady, and show starts WInterstialActivity with a broadcastIdentifier extra. The activity
 * takes its HtmlInterstitialWebView from ResponseBodyInterstitial's cache, and clicks and closing
 * reach the listener. The second test covers no fill, expiry, forced refresh and destroy.
 * Robolectric does not launch started activities, so the test reads the intent from the host and
 * builds the activity by hand. events records every callback, so whole-list asserts check both
 * order and count.
 */
package com.zensatia.ads.sdk.interstitial;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;

import com.zensatia.ads.sdk.WErrorCode;
import com.zensatia.ads.sdk.WSdk;
import com.zensatia.ads.sdk.common.BaseBroadcastReceiver;
import com.zensatia.ads.sdk.common.Config;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import servers.AdServer;
import testing.Waits;

@RunWith(RobolectricTestRunner.class)
public class WInterstitialTest {
    private AdServer server;
    private Activity host;
    private final List<String> events = new ArrayList<>();

    @Before
    public void setUp() {
        server = AdServer.start();
        // Only U1 is registered, so any other unit id gets no fill.
        server.unit("U1");
        Config.setAPIBaseURL(server.baseUrl());
        host = Robolectric.buildActivity(Activity.class).setup().get();
        WSdk.init(host, "PUB");
    }

    @After
    public void tearDown() {
        server.stop();
    }

    private WInterstitial interstitial(String unitId) {
        WInterstitial ad = new WInterstitial(host, "APP", unitId);
        ad.setInterstitialAdListener(new WInterstitial.InterstitialAdListener() {
            public void onInterstitialClicked(WInterstitial w) { events.add("clicked"); }
            public void onInterstitialDismissed(WInterstitial w) { events.add("dismissed"); }
            public void onInterstitialFailed(WInterstitial w, WErrorCode e) { events.add("failed " + e); }
            public void onInterstitialLoaded(WInterstitial w) { events.add("loaded"); }
            public void onInterstitialShown(WInterstitial w) { events.add("shown"); }
        });
        return ad;
    }

    private boolean hit(String path) {
        return server.requests().stream().anyMatch(r -> r.startsWith(path));
    }

    @Test
    public void loadShowClickDismissThroughTheActivity() {
        WInterstitial ad = interstitial("U1");
        ad.load();
        Waits.idleUntil(() -> ad.isReady(), 5000);
        assertEquals(Arrays.asList("loaded"), events);

        assertTrue(ad.show());
        Intent intent = shadowOf(host).getNextStartedActivity();
        assertEquals(WInterstialActivity.class.getName(), intent.getComponent().getClassName());
        // This id links the intent, the web view cache and the broadcasts. It is 0 if the extra is
        // missing.
        long id = intent.getLongExtra("broadcastIdentifier", 0);
        HtmlInterstitialWebView webView = ResponseBodyInterstitial.getWebViewCache().get(id);

        ActivityController<WInterstialActivity> controller =
                Robolectric.buildActivity(WInterstialActivity.class, intent).setup();
        ViewGroup layout = (ViewGroup) webView.getParent();
        assertTrue(shadowOf(webView).getLastLoadDataWithBaseURL().data.contains("Ad U1</a>"));
        // The close button sits at index 1 of the web view's parent.
        Button close = (Button) layout.getChildAt(1);
        assertEquals("Close", close.getText());
        Waits.idleUntil(() -> events.contains("shown") && hit("/imp?unit=U1"), 5000);

        // A broadcast for another identifier is not this ad's.
        BaseBroadcastReceiver.broadcastAction(host, id + 1000, "com.zensatia.ads.action.interstitial.click");
        WebViewClient client = shadowOf(webView).getWebViewClient();
        // Robolectric does not load pages, so the finish callback is called by hand before the
        // click.
        client.onPageFinished(webView, "about:blank");
        // This click produces the single clicked event in the final list; the broadcast for the
        // other id added nothing.
        client.shouldOverrideUrlLoading(webView, server.baseUrl() + "/landing?unit=U1");
        Waits.idleUntil(() -> hit("/click?unit=U1"), 5000);
        assertEquals(Intent.ACTION_VIEW, shadowOf(host).getNextStartedActivity().getAction());

        close.performClick();
        // Close finishes the activity, and dismissed is awaited only after the activity is
        // destroyed.
        assertTrue(controller.get().isFinishing());
        controller.pause().stop().destroy();
        Waits.idleUntil(() -> events.contains("dismissed"), 5000);
        assertEquals(Arrays.asList("loaded", "shown", "clicked", "dismissed"), events);

        // With no cached web view (the process was restarted), the activity makes its own.
        ResponseBodyInterstitial.getWebViewCache().remove(id);
        WInterstialActivity restarted = Robolectric.buildActivity(WInterstialActivity.class, intent).setup().get();
        // getAdView returns the web view the activity made itself, loaded with the same U1 markup.
        assertTrue(shadowOf((WebView) restarted.getAdView()).getLastLoadDataWithBaseURL().data.contains("Ad U1</a>"));

        // Back to IDLE: a new load fetches another ad.
        ad.load();
        Waits.idleUntil(() -> ad.isReady(), 5000);
        // Five events: the four above plus a second loaded.
        assertEquals(5, events.size());
    }

    @Test
    public void failureExpiryAndDestroy() {
        // NONE is not registered on the server, so the load fails with NO_FILL.
        WInterstitial noFill = interstitial("NONE");
        noFill.load();
        Waits.idleUntil(() -> !events.isEmpty(), 5000);
        assertEquals(Arrays.asList("failed " + WErrorCode.NO_FILL), events);

        WInterstitial ad = interstitial("U1");
        ad.load();
        Waits.idleUntil(() -> ad.isReady(), 5000);
        // After 120 s of fake time the loaded ad has expired and isReady is false.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(120));
        assertFalse(ad.isReady());

        ad.load();
        Waits.idleUntil(() -> ad.isReady(), 5000);
        // A forced refresh a minute later: the new ad keeps its own two minutes.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(60));
        ad.forceRefresh();
        // Waits for the fourth event, the third loaded.
        Waits.idleUntil(() -> events.size() == 4 && ad.isReady(), 5000);
        // 121 s have passed since the earlier load but only 61 s since the refresh, so the ad is
        // still ready.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(61));
        assertTrue(ad.isReady());
        ad.destroy();
        // After destroy, show returns false, isReady is false, and no further listener event is
        // added.
        assertFalse(ad.show());
        assertFalse(ad.isReady());
        assertEquals(Arrays.asList("failed " + WErrorCode.NO_FILL, "loaded", "loaded", "loaded"), events);
    }
}
