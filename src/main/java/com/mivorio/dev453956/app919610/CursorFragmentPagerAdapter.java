/*
 * Pager adapter whose page count follows a swappable cursor. getItem moves the cursor to the
 * page's row before createFragment reads it, and every swap rebuilds all pages.
 */
package com.mivorio.dev453956.app919610;

import android.content.Context;
import android.database.Cursor;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;

/**
 * One page per row of a cursor; createFragment makes the page of the row the cursor is moved to.
 */
public abstract class CursorFragmentPagerAdapter extends FragmentStatePagerAdapter {
    private Cursor cursor;

    public CursorFragmentPagerAdapter(Context context, FragmentManager fm) {
        super(fm);
    }

    /**
     * The cursor is shared and is moved again for other pages, so read the row's values here
     * rather than keeping the cursor.
     */
    public abstract Fragment createFragment(Cursor cursor);

    public Cursor getCursor() {
        return cursor;
    }

    // Shows the rows of a new cursor; null shows none. The loader closes the old one.
    public void swapCursor(Cursor newCursor) {
        cursor = newCursor;
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        // With no cursor there are no pages, so getItem is never asked for a page while the cursor
        // is null.
        return cursor == null ? 0 : cursor.getCount();
    }

    @Override
    public Fragment getItem(int position) {
        cursor.moveToPosition(position);
        return createFragment(cursor);
    }

    // The pages are made again from a new cursor.
    @Override
    public int getItemPosition(Object object) {
        // Because every page reports POSITION_NONE, no existing fragment survives
        // notifyDataSetChanged, including those for unchanged rows.
        return POSITION_NONE;
    }
}
