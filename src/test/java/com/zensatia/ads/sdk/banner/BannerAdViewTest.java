package com.zensatia.ads.sdk.banner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.appcompat.app.c_2;

import com.zensatia.ads.sdk.WErrorCode;
import com.zensatia.ads.sdk.WSdk;
import com.zensatia.ads.sdk.common.Config;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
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
public class BannerAdViewTest {
    private AdServer server;
    private ActivityController<c_2> host;
    private final List<String> events = new ArrayList<>();

    @Before
    public void setUp() {
        System.out.println("DBG S " + System.currentTimeMillis());
        server = AdServer.start();
        System.out.println("DBG S " + System.currentTimeMillis());
        Config.setAPIBaseURL(server.baseUrl());
        host = Robolectric.buildActivity(c_2.class).setup();
        System.out.println("DBG S " + System.currentTimeMillis());
        WSdk.init(host.get(), "pub");
        System.out.println("DBG S " + System.currentTimeMillis());
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /** The creative's web view, which the banner holds until it has loaded. */
    public static WebView webView(BannerAdView view) throws Exception {
        Field banner = BannerAdView.class.getDeclaredField("mBanner");
        banner.setAccessible(true);
        Field web = HtmlBanner.class.getDeclaredField("mHtmlBannerWebView");
        web.setAccessible(true);
        return (WebView) web.get(banner.get(view));
    }

    private BannerAdView banner(String unit) {
        BannerAdView view = new BannerAdView(host.get(), "app", unit);
        view.setBannerAdListener(new BannerAdView.BannerAdListener() {
            public void onBannerLoaded(BannerAdView v) { events.add("loaded"); }
            public void onBannerFailed(BannerAdView v, WErrorCode e) { events.add("failed " + e); }
            public void onBannerClicked(BannerAdView v) { events.add("clicked"); }
            public void onBannerExpanded(BannerAdView v) { }
            public void onBannerCollapsed(BannerAdView v) { }
        });
        host.get().setContentView(view);
        return view;
    }

    private long count(String prefix) {
        return server.requests().stream().filter(r -> r.startsWith(prefix)).count();
    }

    private static void advance(long ms) {
        long t0 = System.currentTimeMillis();
        try { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms)); } finally { System.out.println("DBG advance " + ms + " took " + (System.currentTimeMillis() - t0)); }
    }
    private static void advanceOld(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    @Test
    public void loadShowsOmCreativeThenClickImpressionAndRefresh() throws Exception {
        server.unit("u1").put("autoRefreshTimeSec", 45);
        System.out.println("DBG T " + System.currentTimeMillis() + " " + 89);
        BannerAdView view = banner("u1");
        System.out.println("DBG T " + System.currentTimeMillis() + " " + 91);
        view.loadAd();
        System.out.println("DBG T " + System.currentTimeMillis() + " " + 93);
        Waits.idleUntil(() -> webViewOrNull(view) != null, 5000);
        System.out.println("DBG T " + System.currentTimeMillis() + " " + 95);
        WebView web = webView(view);
        System.out.println("DBG T " + System.currentTimeMillis() + " " + 97);
        String html = shadowOf(web).getLastLoadDataWithBaseURL().data;
        System.out.println("DBG T " + System.currentTimeMillis() + " " + 99);
        assertTrue(html.contains("/landing?unit=u1&restart=true"));
        System.out.println("DBG T " + System.currentTimeMillis() + " " + 101);
        assertTrue(html.contains(server.baseUrl() + "/omsdk/verification.js"));
        System.out.println("DBG T " + System.currentTimeMillis() + " " + 103);
        assertEquals(0, view.getChildCount());
        System.out.println("DBG T " + System.currentTimeMillis() + " " + 105);

        WebViewClient client = shadowOf(web).getWebViewClient();
        System.out.println("DBG T " + System.currentTimeMillis() + " " + 108);
        client.onPageFinished(web, "about:blank");
        System.out.println("DBG T " + System.currentTimeMillis() + " " + 110);
        assertEquals(List.of("loaded"), events);
        System.out.println("DBG T " + System.currentTimeMillis() + " " + 112);
        assertEquals(web, view.getChildAt(0));
        System.out.println("DBG T " + System.currentTimeMillis() + " " + 114);
        float density = view.getResources().getDisplayMetrics().density;
        System.out.println("DBG T " + System.currentTimeMillis() + " " + 116);
        assertEquals(Math.round(320 * density), web.getLayoutParams().width);
        System.out.println("DBG T " + System.currentTimeMillis() + " " + 118);
        assertEquals(Math.round(50 * density), web.getLayoutParams().height);
        System.out.println("DBG T " + System.currentTimeMillis() + " " + 120);

        String landing = server.baseUrl() + "/landing?unit=u1";
        System.out.println("DBG T " + System.currentTimeMillis() + " " + 123);
        assertTrue(client.shouldOverrideUrlLoading(web, landing));
        System.out.println("DBG T " + System.currentTimeMillis() + " " + 125);
        assertEquals(List.of("loaded", "clicked"), events);
        System.out.println("DBG T " + System.currentTimeMillis() + " " + 127);
        Intent browser = shadowOf(host.get()).getNextStartedActivity();
        System.out.println("DBG T " + System.currentTimeMillis() + " " + 129);
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        System.out.println("DBG T " + System.currentTimeMillis() + " " + 131);
        assertEquals(landing, browser.getDataString());
        System.out.println("DBG T " + System.currentTimeMillis() + " " + 133);
        Waits.idleUntil(() -> count("/click?unit=u1") == 1, 5000);
        System.out.println("DBG T " + System.currentTimeMillis() + " " + 135);

        // Visible on screen: the impression trackers fire; the refresh waits for the ad's 45 s.
        // Robolectric's WebView provider drops setFrame, so the frame the layout gave is set here.
        advance(1_000);
        System.out.println("DBG T " + System.currentTimeMillis() + " " + 140);
        web.setRight(web.getMeasuredWidth());
        System.out.println("DBG T " + System.currentTimeMillis() + " " + 142);
        web.setBottom(web.getMeasuredHeight());
        System.out.println("DBG T " + System.currentTimeMillis() + " " + 144);
        advance(43_000);
        System.out.println("DBG T " + System.currentTimeMillis() + " " + 146);
        Waits.idleUntil(() -> count("/imp?unit=u1") == 1, 5000);
        System.out.println("DBG T " + System.currentTimeMillis() + " " + 148);
        assertEquals(1, count("/ad/"));
        System.out.println("DBG T " + System.currentTimeMillis() + " " + 150);
        advance(1_000);
        System.out.println("DBG T " + System.currentTimeMillis() + " " + 152);
        Waits.idleUntil(() -> count("/ad/") == 2, 5000);
        System.out.println("DBG T " + System.currentTimeMillis() + " " + 154);
    }

    private static WebView webViewOrNull(BannerAdView view) {
        try {
            return webView(view);
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    @Test
    public void shortIntervalIsRaisedToThirtySecondsZeroNeverRefreshesAndNoFillFails() throws Exception {
        server.unit("u10").put("autoRefreshTimeSec", 10);
        server.unit("u0").put("adSizeW", -1);
        BannerAdView view = banner("u10");
        view.loadAd();
        Waits.idleUntil(() -> count("/ad/") == 1 && webViewOrNull(view) != null, 5000);
        advance(29_000);
        assertEquals(1, count("/ad/"));
        advance(1_000);
        Waits.idleUntil(() -> count("/ad/") == 2 && webViewOrNull(view) != null, 5000);

        view.setAdUnitId("u0");
        view.loadAd();
        Waits.idleUntil(() -> count("/ad/?") == 3 && webViewOrNull(view) != null
                && server.requests().get(2).contains("unitId=u0"), 5000);
        WebView web = webView(view);
        shadowOf(web).getWebViewClient().onPageFinished(web, "about:blank");
        assertEquals(-1, web.getLayoutParams().width);
        assertEquals(-1, web.getLayoutParams().height);
        advance(120_000);
        Waits.idleUntil(() -> true, 100);
        assertEquals(3, count("/ad/"));

        events.clear();
        view.setAdUnitId("none");
        view.loadAd();
        Waits.idleUntil(() -> !events.isEmpty(), 5000);
        assertEquals(List.of("failed " + WErrorCode.NO_FILL), events);
    }

    @Test
    public void destroyingTheHostActivityStopsTheBanner() {
        server.unit("ud").put("autoRefreshTimeSec", 30);
        BannerAdView view = banner("ud");
        view.loadAd();
        Waits.idleUntil(() -> webViewOrNull(view) != null, 5000);
        host.pause().stop().destroy();
        advance(120_000);
        Waits.idleUntil(() -> true, 100);
        assertEquals(1, count("/ad/"));
    }
}
