/*
 * Tests AdViewController.fetchAd end to end against a local AdServer. The first test checks the
 * query the controller builds (ids, ad type, user agent, udid, supported APIs, native assets and
 * location) and the AdResponse it parses. The second test walks through the failure codes, fixing
 * one missing input at a time. setUp and tearDown both switch location off, so a test that enables
 * it cannot affect the next one.
 */
package com.zensatia.ads.sdk.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.zensatia.ads.sdk.WErrorCode;
import com.zensatia.ads.sdk.WSdk;
import com.zensatia.ads.sdk.common.type.AdResponse;
import com.zensatia.ads.sdk.common.type.AdType;
import com.zensatia.ads.sdk.common.type.ApiType;
import com.zensatia.ads.sdk.common.type.AssetType;
import com.zensatia.ads.sdk.common.util.DeviceUtils;

import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import com.sun.net.httpserver.HttpServer;

import servers.AdServer;
import testing.FixedReply;
import testing.Waits;

@RunWith(RobolectricTestRunner.class)
public class AdViewControllerTest {
    private final Application context = RuntimeEnvironment.getApplication();
    private AdServer server;

    @Before
    public void setUp() {
        server = AdServer.start();
        Config.setAPIBaseURL(server.baseUrl());
        WSdk.init(context, "publisher");
        // Location starts off, so the first ad request must carry no lat or lon.
        WSdk.enableLocation(false);
    }

    @After
    public void tearDown() {
        WSdk.enableLocation(false);
        server.stop();
    }

    private Object[] fetch(AdViewController controller) {
        Object[] result = new Object[2];
        controller.fetchAd((ad, err) -> {
            result[0] = ad;
            result[1] = err;
        });
        // The error code is the signal to stop waiting, because the ad stays null on every
        // failure.
        Waits.idleUntil(() -> result[1] != null, 15000);
        return result;
    }

    /** The parameters of the last ad request, as decoded "key=value" items. */
    private List<String> lastAdParams() {
        List<String> requests = server.requests();
        // Takes the last recorded request, strips the "/ad/?" prefix, decodes it and splits it on
        // &. For example, "/ad/?appId=app-1&lat=37.5" gives [appId=app-1, lat=37.5].
        String query = requests.get(requests.size() - 1).replaceFirst("^/ad/\\?", "");
        return Arrays.asList(URLDecoder.decode(query, StandardCharsets.UTF_8).split("&"));
    }

    @Test
    public void fetchAdSendsTheRequestAndParsesTheAd() {
        String[] udid = new String[1];
        // The udid in the request must equal what getADID returns, so that id is read first.
        WSdk.getADID(context, (id, err) -> udid[0] = id);
        Waits.idleUntil(() -> udid[0] != null, 5000);
        // Registers both units on the server before any request is made.
        server.unit("unit-b");
        server.unit("unit-n");

        AdViewController controller = new AdViewController(context, "app-1", "unit-b");
        controller.setUserAgent(DeviceUtils.getUserAgent());
        Object[] result = fetch(controller);
        assertEquals(WErrorCode.SUCCESS, result[1]);
        AdResponse ad = (AdResponse) result[0];
        // The markup must contain restart=true, with no __RESTART__ placeholder left.
        assertTrue(ad.adm.contains("restart=true"));
        assertFalse(ad.adm.contains("__RESTART__"));
        // These fields come from the server's default reply for the unit: 320 wide, the OM API,
        // and an impression tracker on this server.
        assertEquals(320, ad.adSizeW);
        assertEquals(ApiType.OM, ad.api);
        assertEquals(server.baseUrl() + "/imp?unit=unit-b", ad.itrackers.get(0));
        List<String> params = lastAdParams();
        assertTrue(params.containsAll(Arrays.asList("appId=app-1", "unitId=unit-b", "adType=BANNER",
                "ua=" + DeviceUtils.getUserAgent(), "udid=" + udid[0], "supportedApis=OM")));
        // Location is off, so no lat parameter may appear.
        assertFalse(params.toString().contains("lat="));

        // location enabled and known: lat/lon are sent; native assets one key per item
        shadowOf(context).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(locationManager).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
        Location location = new Location(LocationManager.NETWORK_PROVIDER);
        location.setLatitude(37.5);
        location.setLongitude(127.25);
        shadowOf(locationManager).setLastKnownLocation(LocationManager.NETWORK_PROVIDER, location);
        WSdk.enableLocation(true);
        // Built only after the permission, provider and last location are set. The next request
        // must carry lat=37.5 and lon=127.25.
        new LocationTracker(context);
        // The same controller is reused, and each setter only changes the requests that follow.
        controller.setAdUnitId("unit-n");
        controller.setAdType(AdType.NATIVE);
        controller.setDesiredAssets(Arrays.asList(AssetType.TITLE, AssetType.ICON_IMAGE));
        result = fetch(controller);
        assertEquals(WErrorCode.SUCCESS, result[1]);
        ad = (AdResponse) result[0];
        assertEquals(Arrays.asList(AssetType.TITLE, AssetType.ICON_IMAGE), ad.nativeAd.assetTypes);
        assertEquals(server.baseUrl() + "/img/64x64.png", ad.nativeAd.img_icon);
        // Each asset type is sent as its own assetTypes item rather than as one joined value.
        assertTrue(lastAdParams().containsAll(Arrays.asList("adType=NATIVE", "assetTypes=TITLE",
                "assetTypes=ICON_IMAGE", "lat=37.5", "lon=127.25")));
    }

    @Test
    public void fetchAdReportsErrorsInOrder() throws Exception {
        ConnectivityManager connectivity = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo network = connectivity.getActiveNetworkInfo();
        // With no active network, fetch fails with NETWORK_NOT_AVAILABLE before any other check.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        AdViewController controller = new AdViewController(context);
        assertEquals(WErrorCode.NETWORK_NOT_AVAILABLE, fetch(controller)[1]);

        shadowOf(connectivity).setActiveNetworkInfo(network);
        controller.setAppId("app-1");
        // With an app id but no unit id, the result is INVALID_AD_CONFIGURATION.
        assertEquals(WErrorCode.INVALID_AD_CONFIGURATION, fetch(controller)[1]);
        controller.setAdUnitId("unit-none");
        // With a unit id but no user agent, the result is INTERNAL_ERROR.
        assertEquals(WErrorCode.INTERNAL_ERROR, fetch(controller)[1]);
        // None of these three failures reached the server, so each was rejected before sending.
        assertTrue(server.requests().isEmpty());

        controller.setUserAgent(DeviceUtils.getUserAgent());
        // The first request actually sent. unit-none is not registered, so the server returns no
        // fill.
        assertEquals(WErrorCode.NO_FILL, fetch(controller)[1]);

        // a reply that parses to null still reaches the callback
        HttpServer nullReply = FixedReply.start(200, "null");
        Config.setAPIBaseURL(FixedReply.url(nullReply));
        // A body of null maps to UNKNOWN_ERROR.
        assertEquals(WErrorCode.UNKNOWN_ERROR, fetch(controller)[1]);
        nullReply.stop(0);

        Config.setAPIBaseURL(server.baseUrl());
        server.stop();
        // Once the server is stopped, the failed request is reported as NETWORK_TIMEOUT.
        assertEquals(WErrorCode.NETWORK_TIMEOUT, fetch(controller)[1]);
    }
}
