/*
 * Builds the interstitial screen in onCreate from the AdResponse and broadcast identifier carried
 * as intent extras; subclasses supply only the ad view, and the close button just finishes the
 * activity.
 */
package com.zensatia.ads.sdk.interstitial;

import android.app.Activity;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.FrameLayout;

import com.zensatia.ads.sdk.common.type.AdResponse;

/**
 * Full-screen activity for an interstitial: the ad view fills the screen and a close button sits
 * in the top right corner.
 */
public abstract class BaseInterstitialActivity extends Activity {
    protected AdResponse mAd;

    public abstract View getAdView();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Window features must be requested before setContentView, so this comes before building
        // the layout.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);

        // getAdView may read mAd, so it is set first.
        mAd = (AdResponse) getIntent().getSerializableExtra("adResponse");

        FrameLayout layout = new FrameLayout(this);
        layout.addView(getAdView(), new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        Button closeButton = new Button(this);
        closeButton.setText("Close");
        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        // Added after the ad view so the FrameLayout draws the button on top of the creative.
        layout.addView(closeButton, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.TOP | Gravity.END));

        setContentView(layout);
    }

    long getBroadcastIdentifier() {
        // Returns -1 when the extra is missing, the same default BaseBroadcastReceiver uses when
        // reading it.
        return getIntent().getLongExtra("broadcastIdentifier", -1);
    }

    /**
     * Empty hook; subclasses override it to react to visibility changes.
     */
    public void onVisibilityChanged() {
    }
}
