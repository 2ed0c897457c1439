package com.mivorio.dev377547.app659475;

/**
 * Null-safe equality for the playlist comparisons.
 */
public final class ObjectUtils {

    /** True when both are null or a equals b. */
    public static boolean areEqual(Object a, Object b) {
        return (a == b) || ((a != null) && a.equals(b));
    }
}
