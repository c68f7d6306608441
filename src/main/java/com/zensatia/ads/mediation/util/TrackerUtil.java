/*
 * Each track call builds the event URL from Config's api URL and hands it to
 * NetworkServiceManager, which replies to a main-thread handler.
 */
package com.zensatia.ads.mediation.util;

import android.net.Uri;
import android.os.Handler;
import android.os.Looper;

import com.zensatia.ads.mediation.common.Config;
import com.zensatia.ads.mediation.network.NetworkServiceManager;

/**
 * Reports mediation events to the tracking path beside the config api path
 * (".../config" → ".../track"), as GET ?event=&ad=&iid=&aid=. Replies are ignored.
 */
public class TrackerUtil {
	private static TrackerUtil s_instance = null;

	/**
	 * A plain Handler with no message handling, so every reply posted to it is dropped.
	 */
	private Handler mHandler = new Handler(Looper.getMainLooper());

	public static synchronized TrackerUtil getInstance() {
		if (s_instance == null)
			s_instance = new TrackerUtil();
		return s_instance;
	}

	public void trackRequest(String adName, String slotId, String appId) {
		track("request", adName, slotId, appId);
	}

	public void trackResponse(String adName, String slotId, String appId) {
		track("response", adName, slotId, appId);
	}

	public void trackImpression(String adName, String slotId, String appId) {
		track("impression", adName, slotId, appId);
	}

	public void trackClick(String adName, String slotId, String appId) {
		track("click", adName, slotId, appId);
	}

	private void track(String event, String adName, String slotId, String appId) {
		Uri config = Uri.parse(Config.getConfigApiUrl());
		String path = config.getPath();
		Uri uri = config.buildUpon()
				.path(path.substring(0, path.lastIndexOf('/') + 1) + "track")
				.clearQuery()
				.appendQueryParameter("event", event)
				.appendQueryParameter("ad", adName)
				.appendQueryParameter("iid", slotId)
				.appendQueryParameter("aid", appId)
				.build();
		NetworkServiceManager.getInstance().get(uri.toString(), mHandler);
	}
}
