package com.renverix.Tiger.Shroff.Jai.Jai.Shivshankar;

class EqualityUtil {

    /**
     * Null-safe equals: two nulls are equal.
     */
    static boolean areEqual(Object a, Object b) {
        return a == b || (a != null && a.equals(b));
    }
}
