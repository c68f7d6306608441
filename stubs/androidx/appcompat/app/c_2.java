// Stand-in for androidx AppCompatActivity (obfuscated name c_2): an Activity with a lifecycle
// whose observers hear ON_DESTROY.
package androidx.appcompat.app;

import android.app.Activity;

import androidx.lifecycle.d_2;

public class c_2 extends Activity {
    private final d_2 mLifecycle = new d_2();

    public d_2 a() {
        return mLifecycle;
    }

    @Override
    protected void onDestroy() {
        mLifecycle.dispatch(d_2.b_2.ON_DESTROY);
        super.onDestroy();
    }
}
