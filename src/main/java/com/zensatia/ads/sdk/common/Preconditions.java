/*
 * Static guards that throw an unchecked exception with no message when a check fails: a null
 * reference, a false argument test or a false state test.
 */
package com.zensatia.ads.sdk.common;

/**
 * Argument and state checks that throw unchecked exceptions.
 */
public final class Preconditions {
    /**
     * Private so the class is never instantiated.
     */
    private Preconditions() {
    }

    public static void checkNotNull(Object reference) {
        if (reference == null) {
            throw new NullPointerException();
        }
    }

    public static void checkArgument(boolean expression) {
        if (!expression) {
            throw new IllegalArgumentException();
        }
    }

    public static void checkState(boolean expression) {
        if (!expression) {
            throw new IllegalStateException();
        }
    }
}
