/*
 * Null-safe emptiness tests for strings and collections, with isNotEmpty as the exact negation of
 * isEmpty.
 */
package com.zensatia.ads.sdk.common.util;

import java.util.Collection;

/**
 * Emptiness checks: null, an empty string and an empty collection are empty.
 */
public final class ObjectUtil {
    private ObjectUtil() {
    }

    public static boolean isEmpty(Object object) {
        if (object == null) {
            return true;
        }
        if (object instanceof CharSequence) {
            return ((CharSequence) object).length() == 0;
        }
        if (object instanceof Collection) {
            return ((Collection<?>) object).isEmpty();
        }
        // Any other type, including a Map or an array, counts as not empty even with no entries.
        return false;
    }

    public static boolean isNotEmpty(Object object) {
        return !isEmpty(object);
    }
}
