/*
 * Gives a null-safe equality test as a static method, so it can be called without an instance.
 */
package com.mivorio.dev380672.app500318;

/**
 * Null-safe equality, used to compare the fields of two playlists.
 */
public class EqualsUtils {
    /**
     * Two nulls are equal, a null and a non-null are not, anything else uses equals.
     */
    public static boolean areEqual(Object first, Object second) {
        if (first == null) {
            return second == null;
        }
        return first.equals(second);
    }
}
