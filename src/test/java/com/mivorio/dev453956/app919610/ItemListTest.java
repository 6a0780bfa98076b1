/*
 * Checks two list types under Robolectric: a fixed-capacity item list whose size never changes and
 * whose equality compares slot contents, and a pool of such lists that clears positions when a
 * registered adapter reports changes. The pool test fills slot 0 at every position, fires one
 * adapter notification, then reads each position back to see which positions kept their item.
 */
package com.mivorio.dev453956.app919610;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import android.support.v7.widget.RecyclerView;
import android.view.ViewGroup;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ItemListTest {

    @Test
    public void boundedListKeepsItemsWithinCapacityAndComparesBySlots() {
        BoundedItemList list = new BoundedItemList(5);
        ColorItem red = new ColorItem(0xFFFF0000);
        // Slot 4 is the last valid index for capacity 5; the writes at 5 and -1 are out of range
        // and leave the list unchanged without throwing.
        list.set(4, red);
        list.set(5, red);
        list.set(-1, red);
        assertEquals(5, list.size);
        assertSame(red, list.get(4));
        assertNull(list.get(0));
        assertNull(list.get(5));
        // size is the capacity, not the count of filled slots, so clearing a slot leaves it at 5.
        list.set(4, null);
        assertEquals(5, list.size);

        BoundedItemList a = new BoundedItemList(3);
        BoundedItemList b = new BoundedItemList(3);
        assertEquals(a, b);
        a.set(1, new ColorItem(7));
        b.set(1, new ColorItem(7));
        // Separate ColorItem instances holding 7 compare equal, so equality and hashCode go by
        // slot values, not by identity.
        assertEquals(a, b);
        assertEquals(a.hashCode(), b.hashCode());
        b.set(2, new ColorItem(8));
        assertNotEquals(a, b);

        // An allocated but emptied list differs from one never allocated.
        BoundedItemList empty = new BoundedItemList(3);
        BoundedItemList emptied = new BoundedItemList(3);
        emptied.set(0, null);
        assertNotEquals(empty, emptied);
    }

    @Test
    public void observedPoolDropsListsAtAndAfterEachAdapterChange() {
        ObservedPool pool = new ObservedPool(4);
        TestAdapter adapter = new TestAdapter();
        adapter.registerAdapterDataObserver(pool.observer);

        fill(pool);
        // An insert at 3 clears positions 3 to 5 and keeps 0 to 2.
        adapter.notifyItemInserted(3);
        assertKept(pool, true, true, true, false, false, false);

        fill(pool);
        // For a move from 4 to 2, clearing starts at the lower of the two positions.
        adapter.notifyItemMoved(4, 2);
        assertKept(pool, true, true, false, false, false, false);

        fill(pool);
        adapter.notifyItemRangeChanged(1, 2);
        // A range change clears only the changed positions 1 and 2, and positions 3 to 5 keep
        // their items.
        assertKept(pool, true, false, false, true, true, true);

        fill(pool);
        adapter.notifyDataSetChanged();
        assertKept(pool, false, false, false, false, false, false);
    }

    private static void fill(ObservedPool pool) {
        for (int p = 0; p < 6; p++) {
            ((BoundedItemList) pool.get(p)).set(0, new ColorItem(p + 1));
        }
    }

    private static void assertKept(ObservedPool pool, boolean... kept) {
        for (int p = 0; p < kept.length; p++) {
            BoundedItemList list = (BoundedItemList) pool.get(p);
            // A cleared position still returns a list from get, but its slot 0 is empty.
            assertEquals("position " + p, kept[p] ? new ColorItem(p + 1) : null, list.get(0));
        }
    }

    static class TestAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return null;
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        }

        @Override
        public int getItemCount() {
            return 10;
        }
    }
}
