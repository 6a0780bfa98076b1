package com.mivorio.dev453956.app919610;

/**
 * Position-indexed storage of ColorItem values.
 */
public interface IndexedStore {
    // Get from backing store - may return null if not in store.
    ColorItem get(int pos);

    // Set in backing store.
    void set(int pos, ColorItem item);
}
