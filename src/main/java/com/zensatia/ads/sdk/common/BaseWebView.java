package com.zensatia.ads.sdk.common;

import android.content.Context;
import android.webkit.WebView;

/**
 * WebView for ad creatives, with the pause, resume and video settings the ad views use.
 */
public class BaseWebView extends WebView {

    public BaseWebView(Context context) {
        super(context);
    }

    /**
     * With autoPlay true, media in the creative may start without a user gesture.
     */
    public void setVideoAutoPlayInWebView(boolean autoPlay) {
        getSettings().setMediaPlaybackRequiresUserGesture(!autoPlay);
    }

    /**
     * Forwards to WebView.onPause, which pauses animations and similar work of this web view only;
     * JavaScript timers keep running.
     */
    public void pause() {
        onPause();
    }

    public void resume() {
        onResume();
    }
}
