// Stand-in for Glide (served only as an .aar that needs androidx .aars): with(context).load(uri).into(view)
// fetches the image off the main thread, decodes it with BitmapFactory and sets it on the view on the
// main thread.
package com.bumptech.glide;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.widget.ImageView;

import java.io.InputStream;
import java.net.URL;

public class Glide {
    private static final Glide INSTANCE = new Glide();

    public static Glide with(Context context) {
        return INSTANCE;
    }

    public Request load(Uri uri) {
        return new Request(uri);
    }

    /** One image load (Glide's RequestBuilder). */
    public static class Request {
        private final Uri mUri;

        Request(Uri uri) {
            mUri = uri;
        }

        public void into(final ImageView view) {
            final Handler main = new Handler(Looper.getMainLooper());
            // A new thread per load and no cache, unlike Glide's pooled, cached loads.
            new Thread(() -> {
                try (InputStream in = new URL(mUri.toString()).openStream()) {
                    final Bitmap bitmap = BitmapFactory.decodeStream(in);
                    if (bitmap != null) {
                        main.post(() -> view.setImageBitmap(bitmap));
                    }
                } catch (Exception e) {
                    // a failed load leaves the view as it is
                }
            }).start();
        }
    }
}
