/*
 * Builds the grid in onCreate after the base setup. It picks the column count from the
 * orientation, gives every item the same span, pads each item by a fixed gap and attaches the
 * subclass's adapter, which must be a CardRecyclerAdapter. swapCursor later feeds rows to that
 * adapter, so it only works after onCreate.
 */
package com.mivorio.dev453956.app919610;

import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.Rect;
import android.os.Bundle;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;

/**
 * Base of the screens that show a list in R.id.recycler: a grid whose items are at least
 * getLayoutMinSpanSize() dp wide, spaced by getDecorationSize() dp, filled by createAdapter().
 */
public abstract class MivorioRecyclerActivity extends MivorioActivity {
    private CardRecyclerAdapter adapter;

    protected abstract RecyclerView.Adapter createAdapter();

    protected abstract float getDecorationSize();

    protected abstract int getDecorationType();

    public abstract ItemBindingUtils getItemBindingUtils();

    protected abstract int getLayoutColumns();

    protected abstract boolean getLayoutMatchNaturalSpanSize();

    protected abstract float getLayoutMaxSpanSize();

    protected abstract int getLayoutMaxSpansLandscape();

    protected abstract int getLayoutMaxSpansPortrait();

    protected abstract float getLayoutMinSpanSize();

    protected abstract int getLayoutMinSpans();

    protected abstract int getLayoutStyle();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Configuration configuration = getResources().getConfiguration();
        // The orientation's maximum wins unless the minimum is larger: minimum 2 with portrait
        // maximum 1 gives 2 columns, and minimum 1 with landscape maximum 4 gives 4.
        final int spans = Math.max(getLayoutMinSpans(), configuration.orientation == Configuration.ORIENTATION_LANDSCAPE
                ? getLayoutMaxSpansLandscape() : getLayoutMaxSpansPortrait());
        // With a natural span size, an item takes as many spans as its minimum width needs.
        final int itemSpans = getLayoutMatchNaturalSpanSize()
                ? Math.min(spans, (int) Math.ceil(getLayoutMinSpanSize() * spans / configuration.screenWidthDp))
                : 1;
        GridLayoutManager layoutManager = new GridLayoutManager(this, spans);
        layoutManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
            @Override
            public int getSpanSize(int position) {
                // Example: a minimum width of 160 dp, 4 spans and a 360 dp screen give ceil(640 /
                // 360) = 2 spans, so two items per row; max(1, …) keeps a zero minimum width from
                // producing span 0.
                return Math.max(1, itemSpans);
            }
        });
        // Converts dp to pixels. Every side gets the gap, so neighbours sit two gaps apart: 4 dp
        // at density 2 gives 8 px on each side and 16 px between items.
        final int gap = Math.round(getDecorationSize() * getResources().getDisplayMetrics().density);
        RecyclerView recycler = (RecyclerView) findViewById(R.id.recycler);
        recycler.setLayoutManager(layoutManager);
        recycler.addItemDecoration(new RecyclerView.ItemDecoration() {
            @Override
            public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
                outRect.set(gap, gap, gap, gap);
            }
        });
        // Throws ClassCastException when createAdapter returns any other adapter type.
        adapter = (CardRecyclerAdapter) createAdapter();
        recycler.setAdapter(adapter);
    }

    // Hands the list's rows to the adapter; null clears them.
    protected void swapCursor(Cursor cursor) {
        adapter.swapCursor(cursor);
    }
}
