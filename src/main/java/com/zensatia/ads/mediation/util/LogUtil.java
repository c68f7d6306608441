/*
 * A lazily created singleton; every level writes under one tag, and only debug output is gated.
 */
package com.zensatia.ads.mediation.util;

import android.util.Log;

import com.zensatia.ads.mediation.common.Constants;

/**
 * Logs under Constants.LOG_TAG_NAME; debug messages only while Constants.IS_DEBUG.
 */
public class LogUtil {
	private static LogUtil s_instance = null;

	public static synchronized LogUtil getInstance() {
		if (s_instance == null)
			s_instance = new LogUtil();
		return s_instance;
	}

	public void debug(String msg) {
		if (Constants.IS_DEBUG)
			Log.d(Constants.LOG_TAG_NAME, msg);
	}

	public void info(String msg) {
		Log.i(Constants.LOG_TAG_NAME, msg);
	}

	public void error(String msg) {
		Log.e(Constants.LOG_TAG_NAME, msg);
	}

	public void error(Throwable t) {
		// Logs the throwable's text as the message together with its stack trace.
		Log.e(Constants.LOG_TAG_NAME, String.valueOf(t), t);
	}
}
