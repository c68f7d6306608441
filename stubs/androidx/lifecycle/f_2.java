// Stand-in for androidx LifecycleObserver (obfuscated name f_2): a marker interface.
package androidx.lifecycle;

public interface f_2 {
}
