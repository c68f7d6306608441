// Stand-in for androidx AppCompatActivity (appcompat comes only as an .aar, which this build does not
// read): an Activity whose lifecycle, from the real androidx.lifecycle, calls its observers' public
// methods annotated with @OnLifecycleEvent(ON_DESTROY) when the activity is destroyed.
package androidx.appcompat.app;

import android.app.Activity;

import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleObserver;
import androidx.lifecycle.LifecycleOwner;
import androidx.lifecycle.OnLifecycleEvent;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

public class AppCompatActivity extends Activity implements LifecycleOwner {
    private final List<LifecycleObserver> mObservers = new ArrayList<>();
    /**
     * State stays CREATED until destroy in this stub, unlike AppCompatActivity, whose lifecycle
     * also reaches STARTED and RESUMED.
     */
    private Lifecycle.State mState = Lifecycle.State.CREATED;

    private final Lifecycle mLifecycle = new Lifecycle() {
        @Override
        public void addObserver(LifecycleObserver observer) {
            if (!mObservers.contains(observer)) {
                mObservers.add(observer);
            }
        }

        @Override
        public void removeObserver(LifecycleObserver observer) {
            mObservers.remove(observer);
        }

        @Override
        public State getCurrentState() {
            return mState;
        }
    };

    @Override
    public Lifecycle getLifecycle() {
        return mLifecycle;
    }

    /** Observers may remove themselves while being called. */
    @Override
    protected void onDestroy() {
        mState = Lifecycle.State.DESTROYED;
        for (LifecycleObserver observer : new ArrayList<>(mObservers)) {
            for (Method m : observer.getClass().getMethods()) {
                OnLifecycleEvent on = m.getAnnotation(OnLifecycleEvent.class);
                if (on != null && on.value() == Lifecycle.Event.ON_DESTROY) {
                    try {
                        m.invoke(observer);
                    } catch (ReflectiveOperationException e) {
                        throw new RuntimeException(e);
                    }
                }
            }
        }
        super.onDestroy();
    }
}
