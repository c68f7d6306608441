/*
 * Tests NativeAd with a NativeAdViewBinder over the native_ad layout. loadAd requests only the
 * assets that have a bound view and binds their text and images into the NativeAdView. Shown and
 * the impression come only once the view is on screen. Clicks on the root and on the CTA open the
 * landing page, while the opt-out image opens its own page. The second test expects both a reply
 * with no native payload and an unregistered unit to fail with NO_FILL.
 */
package com.zensatia.ads.sdk.nativeAd;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Looper;
import android.widget.ImageView;
import android.widget.TextView;

import com.zensatia.ads.sdk.WErrorCode;
import com.zensatia.ads.sdk.WSdk;
import com.zensatia.ads.sdk.common.Config;
import com.zensatia.cob.R;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import servers.AdServer;
import testing.Waits;

@RunWith(RobolectricTestRunner.class)
public class NativeAdTest {
    private AdServer server;
    private Activity activity;
    private final List<String> events = new ArrayList<>();

    @Before
    public void setUp() {
        server = AdServer.start();
        Config.setAPIBaseURL(server.baseUrl());
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        WSdk.init(activity, "pub");
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /** The native_ad layout with na_desc used as the sponsored slot and no description slot. */
    private NativeAd nativeAd(String unit) {
        // No description view is bound, so DESC is not requested and na_desc shows the sponsored
        // text.
        NativeAdViewBinder binder = new NativeAdViewBinder.Builder(R.layout.native_ad)
                .titleResId(R.id.na_title).sponsoredResId(R.id.na_desc).mainImageResId(R.id.na_media)
                .iconImageResId(R.id.na_icon).ctaResId(R.id.na_install).optoutResId(R.id.na_opt_out)
                .build();
        NativeAd ad = new NativeAd(activity, "app", unit, binder);
        ad.setAdListener(new NativeAd.AdListener() {
            public void onNativeAdLoaded(NativeAd a) { events.add("loaded"); }
            public void onNativeAdFailed(NativeAd a, WErrorCode e) { events.add("failed " + e); }
            public void onNativeAdClicked(NativeAd a) { events.add("clicked"); }
            public void onNativeAdShown(NativeAd a) { events.add("shown"); }
        });
        return ad;
    }

    private long count(String prefix) {
        return server.requests().stream().filter(r -> r.startsWith(prefix)).count();
    }

    /**
     * Returns true so it can sit inside an idleUntil condition and move fake time on each check.
     */
    private static boolean advance(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
        return true;
    }

    /**
     * Makes this package resolve ACTION_VIEW for exactly this url, giving the click a browser to
     * pick.
     */
    private void addBrowser(String url, String pkg) {
        ResolveInfo info = new ResolveInfo();
        info.activityInfo = new ActivityInfo();
        info.activityInfo.packageName = pkg;
        info.activityInfo.name = pkg + ".Main";
        shadowOf(activity.getPackageManager())
                .addResolveInfoForIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(url)), info);
    }

    @Test
    public void loadBindsAssetsThenImpressionAndClicks() {
        server.unit("n1");
        String landing = server.baseUrl() + "/landing?unit=n1";
        // Two candidates for the landing url; the click below must target the second package.
        addBrowser(landing, "org.mozilla.firefox");
        addBrowser(landing, "com.android.chrome");
        NativeAd ad = nativeAd("n1");
        ad.loadAd();
        Waits.idleUntil(() -> events.contains("loaded"), 5000);
        // The first request is the ad request. It must ask for SPONSORED and TITLE but not DESC.
        String request = server.requests().get(0);
        assertTrue(request.contains("assetTypes=SPONSORED") && request.contains("assetTypes=TITLE"));
        assertFalse(request.contains("assetTypes=DESC"));

        NativeAdView view = ad.getAdView();
        ImageView icon = view.findViewById(R.id.na_icon);
        ImageView main = view.findViewById(R.id.na_media);
        ImageView optout = view.findViewById(R.id.na_opt_out);
        assertEquals("Title n1", ((TextView) view.findViewById(R.id.na_title)).getText().toString());
        assertEquals("Sponsored", ((TextView) view.findViewById(R.id.na_desc)).getText().toString());
        assertEquals("Install", ((TextView) view.findViewById(R.id.na_install)).getText().toString());
        // The images arrive after loaded, so the test waits until all three views have drawables.
        Waits.idleUntil(() -> icon.getDrawable() != null && main.getDrawable() != null
                && optout.getDrawable() != null, 5000);

        // No impression while the view is off screen; once shown, exactly one.
        advance(1000);
        assertEquals(List.of("loaded"), events);
        activity.setContentView(view);
        // Showing the view starts the visibility checks, and each poll moves time 100 ms until one
        // impression is counted.
        Waits.idleUntil(() -> advance(100) && count("/imp?unit=n1") == 1, 5000);
        assertEquals(List.of("loaded", "shown"), events);

        // Clicking the root opens the landing page, and the intent names the chosen browser
        // package.
        view.getChildAt(0).performClick();
        Intent browser = shadowOf(activity).getNextStartedActivity();
        assertEquals(landing, browser.getDataString());
        assertEquals("com.android.chrome", browser.getPackage());
        // The CTA opens the same landing page and is reported as a second clicked event.
        view.findViewById(R.id.na_install).performClick();
        assertEquals(landing, shadowOf(activity).getNextStartedActivity().getDataString());
        assertEquals(List.of("loaded", "shown", "clicked", "clicked"), events);
        // The opt-out image opens its own page and adds no click event.
        optout.performClick();
        assertEquals(server.baseUrl() + "/optout?unit=n1",
                shadowOf(activity).getNextStartedActivity().getDataString());
        // Waits at least 500 ms of real time so that a second click tracker, if one were sent,
        // would be counted.
        long until = System.currentTimeMillis() + 500;
        Waits.idleUntil(() -> System.currentTimeMillis() > until && count("/click?unit=n1") > 0, 5000);
        // Two clicks send the click tracker once, and the impression is also counted once.
        assertEquals(1, count("/click?unit=n1"));
        assertEquals(1, count("/imp?unit=n1"));
    }

    @Test
    public void successWithoutNativePayloadAndNoFillFail() {
        // The reply succeeds, but with a null nativeAd payload.
        server.unit("empty").put("nativeAd", null);
        NativeAd ad = nativeAd("empty");
        ad.loadAd();
        Waits.idleUntil(() -> !events.isEmpty(), 5000);
        ad.setUnitId("none");
        ad.loadAd();
        Waits.idleUntil(() -> events.size() == 2, 5000);
        // Both the missing payload and the unregistered unit report NO_FILL, and no ad view is
        // kept.
        assertEquals(List.of("failed " + WErrorCode.NO_FILL, "failed " + WErrorCode.NO_FILL), events);
        assertNull(ad.getAdView());
    }
}
