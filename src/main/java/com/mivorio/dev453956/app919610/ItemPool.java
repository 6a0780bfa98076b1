/*
 * Holds one item per list position in an array that grows on demand, plus a free list of reset
 * items that are reused instead of allocating new ones. get() fills an empty slot from the free
 * list or from createItem(). The invalidate methods reset items, move them to the free list and
 * clear their slots. Subclasses supply creation, reset and the typed array.
 */
package com.mivorio.dev453956.app919610;

import java.util.ArrayList;

// Keeps one pooled item per adapter position; dropped items are reset and reused.
public abstract class ItemPool {
    private Object[] entries;
    private final ArrayList<Object> free = new ArrayList<Object>();

    // Makes a new item for the pool.
    protected abstract Object createItem();

    // Clears an item before it is reused.
    protected abstract void resetItem(Object item);

    // Makes the typed array that holds the entries.
    protected abstract Object[] newArray(int count);

    // Returns the item kept for a position, taking a reset one or a new one on first use.
    public Object get(int position) {
        if (entries == null || position >= entries.length) {
            // Growth takes the larger of position+1 and double the length, starting from 10: with
            // length 10, a request for position 25 grows the array to 26, and a request for
            // position 12 grows it to 20.
            Object[] grown = newArray(Math.max(position + 1, entries == null ? 10 : entries.length * 2));
            if (entries != null) {
                System.arraycopy(entries, 0, grown, 0, entries.length);
            }
            entries = grown;
        }
        if (entries[position] == null) {
            // The most recently freed item is reused first.
            entries[position] = free.isEmpty() ? createItem() : free.remove(free.size() - 1);
        }
        return entries[position];
    }

    // Drops every entry.
    void invalidateAll() {
        invalidateRange(0, entries == null ? 0 : entries.length);
    }

    // Drops the entries of positions start to start+count-1.
    void invalidateRange(int start, int count) {
        if (entries == null) {
            return;
        }
        // The range is clamped to the array, so a count running past the end or a negative start
        // is tolerated.
        int end = Math.min(start + count, entries.length);
        for (int p = Math.max(start, 0); p < end; p++) {
            if (entries[p] != null) {
                resetItem(entries[p]);
                free.add(entries[p]);
                entries[p] = null;
            }
        }
    }

    // Keeps the entries below position and drops those at and after it, whose positions have shifted.
    void invalidateUpTo(int position) {
        // A position at or past the length gives a count of zero or less, so nothing is dropped.
        invalidateRange(position, entries == null ? 0 : entries.length - position);
    }
}
