/*
 * Pools BoundedItemList objects for ItemPool, creating each with the capacity given here and
 * emptying it on reset. The public observer is meant to be registered on a RecyclerView adapter,
 * where it turns every data-change callback into a call to one of the inherited invalidate
 * methods.
 */
package com.mivorio.dev453956.app919610;

import android.support.v7.widget.RecyclerView;

// Pool of BoundedItemList objects; the observer invalidates pooled entries when adapter data changes.
public final class ObservedPool extends ItemPool {
    public RecyclerView.AdapterDataObserver observer;
    private final int capacity;

    public ObservedPool() {
        this(10);
    }

    public ObservedPool(int capacity) {
        super();
        this.observer = new RecyclerView.AdapterDataObserver() {
            @Override
            public void onChanged() {
                invalidateAll();
            }

            @Override
            public void onItemRangeChanged(int start, int count) {
                invalidateRange(start, count);
            }

            @Override
            public void onItemRangeChanged(int start, int count, Object payload) {
                invalidateRange(start, count);
            }

            // Inserts and removes shift every later position, so only the start of the change is
            // passed on.
            @Override
            public void onItemRangeInserted(int start, int count) {
                invalidateUpTo(start);
            }

            @Override
            public void onItemRangeRemoved(int start, int count) {
                invalidateUpTo(start);
            }

            @Override
            public void onItemRangeMoved(int oldStart, int toStart, int count) {
                // A move affects both ends, so the lower start is passed: moving 2 items from 7 to
                // 3 passes 3.
                invalidateUpTo(Math.min(oldStart, toStart));
            }
        };
        this.capacity = capacity;
    }

    @Override // ItemPool
    protected Object createItem() {
        return new BoundedItemList(capacity);
    }

    @Override // ItemPool
    protected void resetItem(Object item) {
        BoundedItemList pooledItem = (BoundedItemList) item;
        if (pooledItem.items != null) {
            // set raises size past every non-null slot, so clearing from size-1 down to 0 (size 3
            // clears 2, 1, 0) empties the array and leaves size at 0, while the array itself is
            // kept for reuse.
            while (pooledItem.size > 0) {
                pooledItem.items[--pooledItem.size] = null;
            }
        }
    }

    @Override // ItemPool
    protected Object[] newArray(int count) {
        return new BoundedItemList[count];
    }
}
