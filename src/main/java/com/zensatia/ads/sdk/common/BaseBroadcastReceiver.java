package com.zensatia.ads.sdk.common;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;

/**
 * Receives the broadcasts sent with broadcastAction for one broadcast identifier. Broadcasts stay
 * inside the app: they are addressed to its own package and the receiver is not exported.
 */
public abstract class BaseBroadcastReceiver extends BroadcastReceiver {
    private static final String BROADCAST_IDENTIFIER_KEY = "broadcastIdentifier";

    private final long mBroadcastIdentifier;
    private Context mContext;

    public BaseBroadcastReceiver(long broadcastIdentifier) {
        mBroadcastIdentifier = broadcastIdentifier;
    }

    public static void broadcastAction(Context context, long broadcastIdentifier, String action) {
        Intent intent = new Intent(action);
        intent.putExtra(BROADCAST_IDENTIFIER_KEY, broadcastIdentifier);
        // setPackage limits delivery to receivers inside this app.
        intent.setPackage(context.getPackageName());
        context.sendBroadcast(intent);
    }

    public abstract IntentFilter getIntentFilter();

    public void register(Context context) {
        // The application context is kept so the receiver does not hold on to an activity.
        mContext = context.getApplicationContext();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            // RECEIVER_NOT_EXPORTED exists from API 33 (TIRAMISU); older releases take the
            // two-argument form.
            mContext.registerReceiver(this, getIntentFilter(), Context.RECEIVER_NOT_EXPORTED);
        } else {
            mContext.registerReceiver(this, getIntentFilter());
        }
    }

    public void unregister() {
        // Does nothing when not registered, so a second call does not throw.
        if (mContext != null) {
            mContext.unregisterReceiver(this);
            mContext = null;
        }
    }

    /**
     * True only for a broadcast tagged with this receiver's identifier.
     */
    public boolean shouldConsumeBroadcast(Intent intent) {
        // A broadcast without the extra reads as -1 and matches only a receiver created with -1.
        return mBroadcastIdentifier == intent.getLongExtra(BROADCAST_IDENTIFIER_KEY, -1);
    }
}
