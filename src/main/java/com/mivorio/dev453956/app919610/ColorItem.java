/*
 * Immutable colour value that is compared, hashed and printed by its int alone.
 */
package com.mivorio.dev453956.app919610;

// An ARGB colour kept for a list position; 0 means none.
public final class ColorItem {
    public final int value;

    public ColorItem(int value) {
        this.value = value;
    }

    @Override
    public boolean equals(Object object) {
        return object instanceof ColorItem && ((ColorItem) object).value == value;
    }

    @Override
    public int hashCode() {
        return value;
    }

    @Override
    public String toString() {
        // Prints eight hex digits with alpha first; for example 0xFF336699 gives "#FF336699" and
        // -1 gives "#FFFFFFFF".
        return String.format("#%08X", value);
    }
}
