/*
 * Drives BannerAdView under Robolectric against a local AdServer. setUp points Config at the
 * server and initialises WSdk before any banner is built. Each test then loads an ad, reaches the
 * creative's WebView by reflection, and reports page loading by hand through its WebViewClient. It
 * checks clicks, impressions and refreshes by counting the paths the server received. The main
 * looper only runs timers when advance moves fake time, while server replies are awaited with
 * Waits.
 */
package com.zensatia.ads.sdk.banner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.appcompat.app.AppCompatActivity;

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
    private ActivityController<AppCompatActivity> host;
    /**
     * Listener callbacks in the order they arrive. Tests compare whole lists, so an extra or
     * reordered event fails.
     */
    private final List<String> events = new ArrayList<>();

    @Before
    public void setUp() {
        server = AdServer.start();
        // Must run before any load, so that ad, click and impression requests reach this server.
        Config.setAPIBaseURL(server.baseUrl());
        host = Robolectric.buildActivity(AppCompatActivity.class).setup();
        WSdk.init(host.get(), "pub");
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /** The creative's web view, which the banner holds until it has loaded. */
    public static WebView webView(BannerAdView view) {
        try {
            // Two reflective hops: BannerAdView.mBanner, then that HtmlBanner's
            // mHtmlBannerWebView. A missing field is rethrown as an AssertionError, so it fails
            // the test directly.
            Field banner = BannerAdView.class.getDeclaredField("mBanner");
            banner.setAccessible(true);
            Field web = HtmlBanner.class.getDeclaredField("mHtmlBannerWebView");
            web.setAccessible(true);
            return (WebView) web.get(banner.get(view));
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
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
        // Attaching the view to the activity puts the banner on screen, which the visible-time
        // checks later in the tests need.
        host.get().setContentView(view);
        return view;
    }

    private long count(String prefix) {
        // Matches on prefix only, so query parameters after the prefix don't affect the count.
        return server.requests().stream().filter(r -> r.startsWith(prefix)).count();
    }

    private static void advance(long ms) {
        // Runs main-looper tasks due within ms of fake time. Network replies still take real time,
        // so they are awaited separately.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    @Test
    public void loadShowsOmCreativeThenClickImpressionAndRefresh() {
        // A 45 s refresh interval for this unit, which the end of the test checks.
        server.unit("u1").put("autoRefreshTimeSec", 45);
        BannerAdView view = banner("u1");
        view.loadAd();
        Waits.idleUntil(() -> webView(view) != null, 5000);
        WebView web = webView(view);
        String html = shadowOf(web).getLastLoadDataWithBaseURL().data;
        // The creative carries the landing link with restart=true and an OM verification script
        // served from the test server.
        assertTrue(html.contains("/landing?unit=u1&restart=true"));
        assertTrue(html.contains(server.baseUrl() + "/omsdk/verification.js"));
        // Nothing is attached to the banner until the page reports that it has finished.
        assertEquals(0, view.getChildCount());

        WebViewClient client = shadowOf(web).getWebViewClient();
        // Robolectric does not run the page, so the finish callback is called by hand. This is
        // what attaches the web view and fires loaded.
        client.onPageFinished(web, "about:blank");
        assertEquals(List.of("loaded"), events);
        assertEquals(web, view.getChildAt(0));
        float density = view.getResources().getDisplayMetrics().density;
        // The width and height are the ad's dp size times density. For example, a density of 1.5
        // gives 480 by 75 pixels.
        assertEquals(Math.round(320 * density), web.getLayoutParams().width);
        assertEquals(Math.round(50 * density), web.getLayoutParams().height);

        String landing = server.baseUrl() + "/landing?unit=u1";
        // Returning true means the banner handles the navigation itself: it reports clicked,
        // starts an ACTION_VIEW intent and hits the click tracker.
        assertTrue(client.shouldOverrideUrlLoading(web, landing));
        assertEquals(List.of("loaded", "clicked"), events);
        Intent browser = shadowOf(host.get()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals(landing, browser.getDataString());
        Waits.idleUntil(() -> count("/click?unit=u1") == 1, 5000);

        // Visible on screen: the impression trackers fire; the refresh waits for the ad's 45 s.
        // Robolectric's WebView provider drops setFrame, so the frame the layout gave is set here.
        advance(1_000);
        web.setRight(web.getMeasuredWidth());
        web.setBottom(web.getMeasuredHeight());
        // Fake time is now 44 s in total, enough for the impression but one second short of the 45
        // s refresh, so there is still one ad request.
        advance(43_000);
        Waits.idleUntil(() -> count("/imp?unit=u1") == 1, 5000);
        assertEquals(1, count("/ad/"));
        advance(1_000);
        Waits.idleUntil(() -> count("/ad/") == 2, 5000);
    }

    @Test
    public void shortIntervalIsRaisedToThirtySecondsZeroNeverRefreshesAndNoFillFails() throws Exception {
        // The unit asks for 10 s, but the asserts below expect the next request only at 30 s.
        server.unit("u10").put("autoRefreshTimeSec", 10);
        // u0 gets a width of -1 and keeps the server's default refresh setting. The test expects
        // it never to refresh.
        server.unit("u0").put("adSizeW", -1);
        BannerAdView view = banner("u10");
        view.loadAd();
        Waits.idleUntil(() -> count("/ad/") == 1 && webView(view) != null, 5000);
        advance(29_000);
        // At 29 s there is still one request, and at 30 s the second arrives, which shows the 30 s
        // floor.
        assertEquals(1, count("/ad/"));
        advance(1_000);
        Waits.idleUntil(() -> count("/ad/") == 2 && webView(view) != null, 5000);

        // Destroying stops u10's timer, so the later counts only add requests made for u0.
        view.destroy();

        BannerAdView still = banner("u0");
        still.loadAd();
        Waits.idleUntil(() -> webView(still) != null, 5000);
        WebView web = webView(still);
        shadowOf(web).getWebViewClient().onPageFinished(web, "about:blank");
        // -1 is ViewGroup.LayoutParams.MATCH_PARENT, so the web view fills the banner in both
        // directions.
        assertEquals(-1, web.getLayoutParams().width);
        assertEquals(-1, web.getLayoutParams().height);
        advance(120_000);
        // A real-time pause lets any request started by a timer reach the server before the count
        // is taken.
        Thread.sleep(300);
        // Three requests: two for u10 and one for u0, with none from u0 in 120 s.
        assertEquals(3, count("/ad/"));

        events.clear();
        // No unit named none is registered on the server, so this load must end in a NO_FILL
        // failure.
        still.setAdUnitId("none");
        still.loadAd();
        Waits.idleUntil(() -> !events.isEmpty(), 5000);
        assertEquals(List.of("failed " + WErrorCode.NO_FILL), events);
    }

    @Test
    public void destroyingTheHostActivityStopsTheBanner() throws Exception {
        server.unit("ud").put("autoRefreshTimeSec", 30);
        BannerAdView view = banner("ud");
        view.loadAd();
        Waits.idleUntil(() -> webView(view) != null, 5000);
        // Runs the host through pause, stop and destroy. The banner must then drop its 30 s
        // refresh, so 120 s later there is still only the first request.
        host.pause().stop().destroy();
        advance(120_000);
        Thread.sleep(300);
        assertEquals(1, count("/ad/"));
    }
}
