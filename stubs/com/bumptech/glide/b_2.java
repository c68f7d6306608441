// Stand-in for Glide (com.bumptech.glide.Glide, obfuscated as b_2): with(context).load(uri).into(view)
// as t(context).r(uri).u0(view). Fetches the image off the main thread, decodes it with
// BitmapFactory and sets it on the view on the main thread.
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

public class b_2 {
    private static final b_2 INSTANCE = new b_2();

    public static b_2 t(Context context) {
        return INSTANCE;
    }

    public Request r(Uri uri) {
        return new Request(uri);
    }

    /** One image load (Glide's RequestBuilder). */
    public static class Request {
        private final Uri mUri;

        Request(Uri uri) {
            mUri = uri;
        }

        public void u0(final ImageView view) {
            final Handler main = new Handler(Looper.getMainLooper());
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
