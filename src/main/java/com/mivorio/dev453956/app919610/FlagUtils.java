package com.mivorio.dev453956.app919610;

public final class FlagUtils {
    // Test whether a value has flag 8 set.
    public static boolean hasFlag8(int flag) {
        // 8 is bit 3 (binary 1000). For example, 12 has it and 7 does not.
        return (flag & 8) != 0;
    }
}
