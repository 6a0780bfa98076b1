package com.mivorio.dev453956.app919610;

import java.util.Arrays;

// Model list with non-resizing backing store.
public final class BoundedItemList implements IndexedStore {
    /**
     * Fixed when the list is built. set() ignores any index at or beyond it.
     */
    private int capacity;

    /**
     * One past the highest index ever given a non-null item. Lower unset slots read as null.
     */
    int size;
    ColorItem[] items;

    // Constructors
    public BoundedItemList() {
        // The default capacity is 10.
        this(10);
    }

    public BoundedItemList(int capacity) {
        this.capacity = capacity;
    }

    // IndexedStore implementation

    // Returns the item at an index in the list.
    @Override // IndexedStore
    public ColorItem get(int pos) {
        ColorItem result = null;
        // Returns null for an index outside 0..size-1 and before the first valid set().
        if (pos >= 0 && pos < size && items != null) {
            result = items[pos];
        }
        return result;
    }

    // Sets the item at an index in the list.
    @Override // IndexedStore
    public void set(int pos, ColorItem item) {
        if (pos < 0 || pos >= capacity) {
            return;
        }
        if (items == null) {
            // The array is allocated on the first in-range set(), at full capacity.
            items = new ColorItem[capacity];
        }
        items[pos] = item;
        // If assigned a non-null item, update the count.
        if (item != null && pos >= size) {
            // Example: set(4, x) on an empty list gives size 5, with slots 0 to 3 null. Setting
            // null never lowers size.
            size = pos + 1;
        }
    }

    @Override
    public boolean equals(Object object) {
        if (object == this) {
            return true;
        }
        if (object == null) {
            return false;
        }
        if (!getClass().equals(object.getClass())) {
            return false;
        }
        BoundedItemList that = (BoundedItemList)object;
        // Compares the whole backing array, including slots past size. A never-allocated array is
        // not equal to an allocated one.
        return EqualityUtils.equal(this.size, that.size) && Arrays.equals(this.items, that.items);
    }

    // Hash code from the size and the items.
    @Override
    public int hashCode() {
        return HashUtils.hash(851 + size, items);
    }

    // Lists the items with their indexes for debugging.
    @Override
    public String toString() {
        String result = getClass().getName() + "{";
        for (int p = 0; p < size; p++) {
            if (p > 0) {
                result += ", ";
            }
            // Only slots below size are listed.
            result += items[p] == null ? p + ":null" : p + ":" + items[p].toString();
        }
        result += "}";
        return result;
    }
}
