/*
 * Checks that WADAdView turns banner events into handler messages, with a negative code carrying a
 * "reason" string. A filled unit gives 2, then 1 after the page finishes, then 3 on a link click.
 * An unknown unit gives 2, then -1 NO_FILL. A version limit the app exceeds gives -1 "Not allowed
 * version".
 */
package com.zensatia.ads.mediation.adapter;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.webkit.WebView;

import com.zensatia.ads.mediation.AdContext;
import com.zensatia.ads.mediation.AdType;
import com.zensatia.ads.mediation.common.Config;
import com.zensatia.ads.sdk.banner.BannerAdView;
import com.zensatia.ads.sdk.banner.BannerAdViewTest;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import servers.AdServer;
import testing.Waits;

@RunWith(RobolectricTestRunner.class)
public class WADAdViewTest {

    @Test
    public void bannerEventsBecomeLoadedClickedAndFailedMessages() {
        AdServer server = AdServer.start();
        try {
            server.unit("w1");
            com.zensatia.ads.sdk.common.Config.setAPIBaseURL(server.baseUrl());
            Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
            List<String> messages = new ArrayList<>();
            Handler handler = new Handler(Looper.getMainLooper()) {
                @Override
                public void handleMessage(Message m) {
                    // Negative codes record their reason too, so failures can be compared by text.
                    messages.add(m.what < 0 ? m.what + " " + m.getData().getString("reason") : "" + m.what);
                }
            };
            // The tag supplies the publisher, app and unit ids. onInit runs before the first load.
            AdContext ctx = new AdContext(Config.get("wadtest"), "SLOT", "WAD", "pub.id=pub, app.id=app, id=w1", AdType.BANNER, 0);
            WADAdView.onInit(activity, ctx);
            WADAdView ad = new WADAdView(activity);
            ad.setAdListener(handler);
            ad.load(ctx);
            // The adapter's first child is the BannerAdView that holds the web view.
            BannerAdView banner = (BannerAdView) ad.getChildAt(0);
            Waits.idleUntil(() -> BannerAdViewTest.webView(banner) != null, 5000);
            WebView web = BannerAdViewTest.webView(banner);
            shadowOf(web).getWebViewClient().onPageFinished(web, "about:blank");
            // Finishing the page and following the landing link stand for the load and the click.
            shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, server.baseUrl() + "/landing");
            Waits.idleUntil(() -> messages.size() == 3, 5000);
            // 2 is sent before the page loads, 1 follows onPageFinished, and 3 follows the link
            // click.
            assertEquals(List.of("2", "1", "3"), messages);

            WADAdView empty = new WADAdView(activity);
            empty.setAdListener(handler);
            // No unit named none is registered on the server, so the request goes out but is not
            // filled.
            empty.load(new AdContext(Config.get("wadtest"), "SLOT", "WAD", "app.id=app, id=none", AdType.BANNER, 0));
            Waits.idleUntil(() -> messages.size() == 5, 5000);
            assertEquals(List.of("2", "-1 NO_FILL"), messages.subList(3, 5));

            // allow_version with only a maximum: a newer app version is not allowed
            shadowOf(activity.getPackageManager()).getInternalMutablePackageInfo(activity.getPackageName()).versionCode = 5;
            WADAdView tooNew = new WADAdView(activity);
            tooNew.setAdListener(handler);
            // The version check is reached through tryLoad.
            tooNew.tryLoad(new AdContext(Config.get("wadtest"), "SLOT", "WAD", "allow_version=-3, app.id=app, id=w1", AdType.BANNER, 0));
            Waits.idleUntil(() -> messages.size() == 6, 5000);
            assertEquals("-1 Not allowed version", messages.get(5));
        } finally {
            server.stop();
        }
    }
}
