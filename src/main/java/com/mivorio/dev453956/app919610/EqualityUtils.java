/*
 * A single static comparison of two ints by value.
 */
package com.mivorio.dev453956.app919610;

public final class EqualityUtils {
    // Test whether two values are equal.
    public static boolean equal(int a, int b) {
        return a == b;
    }
}
