package com.zensatia.ads.sdk.nativeAd;

import android.content.Context;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatImageView;

/**
 * The type Main ad view.
 */
public class MainAdView extends AppCompatImageView {
    /**
     * Instantiates a new Main ad view.
     *
     * @param context the context
     */
    public MainAdView(Context context) {
        // Only passes the context through; the type exists so a binder layout can name it and have
        // the main image loaded into it.
        super(context);
    }

    /**
     * Instantiates a new Main ad view.
     *
     * @param context the context
     * @param attrs   the attrs
     */
    public MainAdView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Instantiates a new Main ad view.
     *
     * @param context  the context
     * @param attrs    the attrs
     * @param defStyle the def style
     */
    public MainAdView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }
}
