// Stand-in for androidx OnLifecycleEvent (obfuscated name o): marks the method an observer wants
// called for an event.
package androidx.lifecycle;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface o {
    d_2.b_2 value();
}
