/*
 * Mixes a seed into an array's element-wise hash; a null array hashes as 0 under Arrays.hashCode.
 */
package com.mivorio.dev453956.app919610;

import java.util.Arrays;

public final class HashUtils {
    // Hash of a seed and an array, element by element, so that arrays equal by Arrays.equals agree.
    public static int hash(int seed, Object[] values) {
        return 31 * seed + Arrays.hashCode(values);
    }
}
