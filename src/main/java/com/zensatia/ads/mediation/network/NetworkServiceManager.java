/*
 * A lazily created singleton runs each GET on a pooled worker thread and posts exactly one message
 * per call to the caller's handler.
 */
package com.zensatia.ads.mediation.network;

import static com.zensatia.ads.mediation.common.Constants.HTTP_CONNECTION_TIMEOUT;
import static com.zensatia.ads.mediation.common.Constants.HTTP_ERROR;
import static com.zensatia.ads.mediation.common.Constants.HTTP_GET;
import static com.zensatia.ads.mediation.common.Constants.HTTP_OK;
import static com.zensatia.ads.mediation.common.Constants.HTTP_READ_TIMEOUT;

import android.os.Handler;
import android.os.Message;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Runs HTTP GETs off the main thread. The reply goes to the handler: what HTTP_OK with the body
 * String as obj, or HTTP_ERROR with the error as obj.
 */
public class NetworkServiceManager {
	private static NetworkServiceManager s_instance = null;

	/**
	 * A cached pool reuses idle threads and creates new ones as needed, so concurrent requests do
	 * not queue behind each other.
	 */
	private ExecutorService mExecutor = Executors.newCachedThreadPool();

	public static synchronized NetworkServiceManager getInstance() {
		if (s_instance == null)
			s_instance = new NetworkServiceManager();
		return s_instance;
	}

	public void get(final String url, final Handler handler) {
		mExecutor.execute(new Runnable() {
			@Override
			public void run() {
				Message msg;
				HttpURLConnection conn = null;
				try {
					conn = (HttpURLConnection) new URL(url).openConnection();
					conn.setRequestMethod(HTTP_GET);
					conn.setConnectTimeout(HTTP_CONNECTION_TIMEOUT);
					conn.setReadTimeout(HTTP_READ_TIMEOUT);
					int status = conn.getResponseCode();
					if (status == HTTP_OK) {
						InputStream in = conn.getInputStream();
						ByteArrayOutputStream out = new ByteArrayOutputStream();
						byte[] buf = new byte[4096];
						int n;
						while ((n = in.read(buf)) != -1) {
							out.write(buf, 0, n);
						}
						in.close();
						// The whole body is buffered in memory and decoded as UTF-8.
						msg = Message.obtain(handler, HTTP_OK, out.toString("UTF-8"));
					} else {
						// A non-OK status carries a String such as "HTTP 404", while the catch
						// below carries the Exception itself, so receivers must accept both types
						// as obj.
						msg = Message.obtain(handler, HTTP_ERROR, "HTTP " + status);
					}
				} catch (Exception e) {
					msg = Message.obtain(handler, HTTP_ERROR, e);
				} finally {
					// Disconnects on every path, success or failure, before the reply is sent.
					if (conn != null) conn.disconnect();
				}
				// The handler's Looper receives the reply, so its code runs on that thread rather
				// than the worker.
				handler.sendMessage(msg);
			}
		});
	}
}
