// Stand-in for androidx Lifecycle (obfuscated name d_2; nested b_2 is its Event): keeps observers
// and calls their public methods annotated with @o for an event.
package androidx.lifecycle;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

public class d_2 {
    public enum b_2 {
        ON_DESTROY
    }

    private final List<f_2> mObservers = new ArrayList<>();

    public void a(f_2 observer) {
        if (!mObservers.contains(observer)) {
            mObservers.add(observer);
        }
    }

    public void c(f_2 observer) {
        mObservers.remove(observer);
    }

    /** Observers may remove themselves while being called. */
    public void dispatch(b_2 event) {
        for (f_2 observer : new ArrayList<>(mObservers)) {
            for (Method m : observer.getClass().getMethods()) {
                o on = m.getAnnotation(o.class);
                if (on != null && on.value() == event) {
                    try {
                        m.invoke(observer);
                    } catch (ReflectiveOperationException e) {
                        throw new RuntimeException(e);
                    }
                }
            }
        }
    }
}
