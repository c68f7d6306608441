/*
 * Builds and sends ad requests. fetchAd checks the network, the app and unit ids and the user
 * agent, then asks WSdk for the advertising id. With that id, makeAdRequest gathers app, device,
 * targeting and location fields into an AdRequest, which HttpHandler sends as a parameter map.
 * Gson parses the JSON reply into an AdResult; its code is mapped to a WErrorCode and its data
 * goes to the caller's callback. Setters take effect on the next fetchAd, since the fields are
 * read when each request is built.
 */
package com.zensatia.ads.sdk.common;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.os.Handler;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import com.zensatia.ads.sdk.WErrorCode;
import com.zensatia.ads.sdk.WSdk;
import com.zensatia.ads.sdk.common.type.AdRequest;
import com.zensatia.ads.sdk.common.type.AdResponse;
import com.zensatia.ads.sdk.common.type.AdResult;
import com.zensatia.ads.sdk.common.type.AdType;
import com.zensatia.ads.sdk.common.type.ApiType;
import com.zensatia.ads.sdk.common.type.AssetType;
import com.zensatia.ads.sdk.common.type.DeviceType;
import com.zensatia.ads.sdk.common.type.OsType;
import com.zensatia.ads.sdk.common.type.PlatformType;
import com.zensatia.ads.sdk.common.util.DeviceUtils;
import com.zensatia.ads.sdk.common.util.ObjectUtil;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

public class AdViewController {

    /**
     * Static, so request ids rise across every controller in the process.
     */
    private static AtomicInteger s_reqId = new AtomicInteger();
    private String m_appId;
    private String m_adUnitId;
    private boolean m_test = false;
    private String m_ua;
    private List<AssetType> m_desiredAssets = new ArrayList<>();
    private AdType m_adType = AdType.BANNER;
    private Context m_context;
    private TargetingData m_targetingData;
    /**
     * Created in the constructor, so it posts to the looper of the thread that built the
     * controller, and error callbacks are delivered there.
     */
    private Handler m_handler;

    public AdViewController(Context context) {
        m_context = context;
        m_handler = new Handler();
    }

    public AdViewController(Context context, String appId, String adUnitId) {
        m_context = context;
        m_appId = appId;
        m_adUnitId = adUnitId;
        m_handler = new Handler();
    }

    private String getAppVersionInfo() {
        // Falls back to "Unknown" when there is no context or the package manager cannot find this
        // package.
        String version = "Unknown";
        if (m_context == null)
            return version;
        try {
            Context ctx = m_context.getApplicationContext();
            PackageManager manager = ctx.getPackageManager();
            PackageInfo info = manager.getPackageInfo(ctx.getPackageName(), 0);
            version = info.versionName;
        } catch (PackageManager.NameNotFoundException e) {
        }
        return version;
    }

    private String getSDKVersion() {
        return "1.0.33";
    }

    private AdRequest makeAdRequest(String adid) {
        AdRequest request = new AdRequest();
        // incrementAndGet gives each request a distinct id even when fetches run on several
        // threads; the first request gets 1.
        request.reqId = s_reqId.incrementAndGet();
        request.requestedFrom = m_context.getApplicationContext().getPackageName();
        request.ptype = PlatformType.MOBILE;
        request.appId = m_appId;
        request.unitId = m_adUnitId;
        request.appversion = getAppVersionInfo();
        request.sdkversion = getSDKVersion();

        // ------ device
        request.adType = m_adType;
        request.test = m_test;
        request.ua = m_ua;
        request.os = OsType.ANDROID;
        request.osv = android.os.Build.VERSION.RELEASE;
        request.udid = adid;
        request.dtype = DeviceType.MOBILE_OR_TABLET;
        request.vendor = android.os.Build.MANUFACTURER;    // ex: samsung
        request.model = android.os.Build.MODEL;
        request.language = Locale.getDefault().getLanguage();
        // getISO3Country returns a three-letter code such as "USA", not the two-letter form.
        request.country = Locale.getDefault().getISO3Country();
        request.dnt = 0;
        request.carrier = DeviceUtils.getCarrier(m_context);
        request.connectionType = DeviceUtils.getConnectionType(m_context);

        // Asset types are sent only when a non-empty list was set; otherwise this method leaves
        // the field alone.
        if (ObjectUtil.isNotEmpty(m_desiredAssets)) {
            request.assetTypes = m_desiredAssets;
        }

        request.supportedApis = Arrays.asList(ApiType.OM);

        // ----- targeting
        if (m_targetingData != null) {
            request.gender = m_targetingData.getGender();
            request.yearOfBirth = m_targetingData.getYearOfBirth();
            request.age = m_targetingData.getAge();
            request.keyword = m_targetingData.getKeywords();
        }

        // ------ geo
        Location lastLocation = LocationTracker.getSharedLocation();


        // Coordinates and the reverse-geocoded zip, city and region are added only when a shared
        // fix exists and location use is enabled in WSdk.
        if (lastLocation != null && WSdk.isLocationEnabled()) {
            request.lon = (float) lastLocation.getLongitude();
            request.lat = (float) lastLocation.getLatitude();
            Geocoder geocoder = new Geocoder(m_context, Locale.getDefault());
            try {
                // Asks for at most one address; if the lookup throws IOException, zip, city and
                // region stay unset while lat and lon are still sent.
                List<Address> addresses = geocoder.getFromLocation(request.lat, request.lon, 1);
                if (addresses.size() > 0) {
                    Address address = addresses.get(0);
                    request.zip = address.getPostalCode();
                    request.city = address.getLocality();
                    request.region = address.getAdminArea();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        return request;
    }

    private void notifyError(final Callback<AdResponse> callback, final WErrorCode wErrorCode) {
        // A zero delay still puts the error callback on a later turn of the handler's looper
        // rather than inside the caller's stack, and any exception the callback throws is
        // swallowed.
        m_handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                try {
                    callback.onResult(null, wErrorCode);
                } catch (Exception e) {
                }
            }
        }, 0);
    }

    private AdResult parse(String body) {
        Gson gson = new GsonBuilder().create();
        return gson.fromJson(body, AdResult.class);
    }

    public void fetchAd(final Callback<AdResponse> callback) {

        // check network connectivity
        if (!DeviceUtils.isNetworkAvailable(m_context)) {
            notifyError(callback, WErrorCode.NETWORK_NOT_AVAILABLE);
            return;
        }

        try {
            Preconditions.checkArgument(ObjectUtil.isNotEmpty(m_appId));
            Preconditions.checkArgument(ObjectUtil.isNotEmpty(m_adUnitId));
        } catch (Exception e) {
            notifyError(callback, WErrorCode.INVALID_AD_CONFIGURATION);
            return;
        }

        try {
            Preconditions.checkArgument(ObjectUtil.isNotEmpty(m_ua));
        } catch (Exception e) {
            notifyError(callback, WErrorCode.INTERNAL_ERROR);
            return;
        }

        // The endpoint is the configured API base URL followed by "/ad/".
        final HttpHandler httpHandler = new HttpHandler(Config.getAPIBaseURL() + "/ad/");

        WSdk.getADID(m_context, new Callback<String>() {
            @Override
            public void onResult(String adid, WErrorCode resultCode) {


                try {
                    // A failed advertising-id lookup is passed on with its own error code, and no
                    // request is built.
                    if (resultCode != WErrorCode.SUCCESS) {
                        notifyError(callback, resultCode);
                        return;
                    }
                    AdRequest adRequest = makeAdRequest(adid);

                    Map<String, Object> map = adRequest.asMap();
                    httpHandler.setParams(map);

                    httpHandler.request(new Callback<String>() {
                        @Override
                        public void onResult(String body, WErrorCode resultCode) {


                            // On a non-success HTTP result, the callback gets a null response and
                            // the transport's error code unchanged.
                            AdResponse adResponse = null;
                            if (resultCode == WErrorCode.SUCCESS) {
                                AdResult result;
                                try {
                                    // parsing
                                    result = parse(body);
                                } catch (Exception e) {
                                    e.printStackTrace();
                                    // A body that Gson cannot parse is reported as UNKNOWN_ERROR
                                    // with no response.
                                    callback.onResult(null, WErrorCode.UNKNOWN_ERROR);
                                    return;
                                }
                                // A body that parses to null leaves adResponse null, and reading
                                // its code below throws, which reports UNKNOWN_ERROR.
                                adResponse = result != null ? result.data : null;
                                try {
                                    // The server's own code replaces the HTTP SUCCESS, so a
                                    // delivered body can still report an error; if the mapping
                                    // throws, the code falls back to UNKNOWN_ERROR.
                                    resultCode = WErrorCode.fromServerCode(result.code);
                                } catch (Exception e) {
                                    resultCode = WErrorCode.UNKNOWN_ERROR;
                                }
                                if (adResponse != null && adResponse.adm != null) {
                                    // Every "__RESTART__" placeholder in the markup becomes the
                                    // literal text true before the response is handed on; for
                                    // example, restart=__RESTART__ becomes restart=true.
                                    adResponse.adm = adResponse.adm.replace("__RESTART__", "true");
                                }

                            }
                            try {
                                // Exceptions thrown by the caller's callback are printed and not
                                // passed back into the HTTP handler.
                                callback.onResult(adResponse, resultCode);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }

                        }
                    });
                } catch (Exception e) {
                    // Any exception while building the request or its parameter map, or while
                    // starting the HTTP call, ends here and is reported as UNKNOWN_ERROR.
                    e.printStackTrace();
                    notifyError(callback, WErrorCode.UNKNOWN_ERROR);
                }
            }
        });

    }

    public boolean getTest() {
        return m_test;
    }

    public void setAdType(AdType adType) {
        m_adType = adType;
    }

    public void setAdUnitId(String adUnitId) {
        m_adUnitId = adUnitId;
    }

    public void setAppId(String appId) {
        m_appId = appId;
    }

    public void setDesiredAssets(List<AssetType> desiredAssets) {
        // The list is stored as given rather than copied, so later changes to it show up in the
        // next request.
        m_desiredAssets = desiredAssets;
    }

    public void setTargetingData(TargetingData targetingData) {
        m_targetingData = targetingData;
    }

    public void setTest(boolean test) {
        m_test = test;
    }

    public void setUserAgent(String userAgent) {
        // fetchAd refuses to run with an empty user agent, so this has to be set before fetching.
        m_ua = userAgent;
    }

}
