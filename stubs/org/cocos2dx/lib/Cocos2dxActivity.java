/*
 * Stand-in for the cocos2d-x engine's Cocos2dxActivity (the engine is not part of this project).
 * It loads the game's native library named by the manifest's meta-data "android.app.lib_name"
 * and runs work queued with runOnGLThread on one thread of its own, in order, as the GL thread.
 */
package org.cocos2dx.lib;

import android.app.Activity;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class Cocos2dxActivity extends Activity {
    private static boolean sNativeLoaded = false;

    /**
     * Unlike cocos2d-x, which queues onto its GLSurfaceView render thread, this thread holds no GL
     * context.
     */
    private final ExecutorService mGLThread = Executors.newSingleThreadExecutor(r -> new Thread(r, "GLThread"));

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        loadNativeLibrary();
    }

    private void loadNativeLibrary() {
        synchronized (Cocos2dxActivity.class) {
            if (sNativeLoaded)
                return;
            try {
                ActivityInfo info = getPackageManager().getActivityInfo(getIntent().getComponent(), PackageManager.GET_META_DATA);
                Bundle meta = info.metaData != null ? info.metaData : getApplicationInfo().metaData;
                String libName = meta == null ? null : meta.getString("android.app.lib_name");
                if (libName == null)
                    libName = getPackageManager().getApplicationInfo(getPackageName(), PackageManager.GET_META_DATA).metaData.getString("android.app.lib_name");
                System.loadLibrary(libName);
                sNativeLoaded = true;
            } catch (PackageManager.NameNotFoundException e) {
                throw new IllegalStateException(e);
            }
        }
    }

    public void runOnGLThread(Runnable runnable) {
        mGLThread.execute(runnable);
    }
}
