/*
 * Feeds a FragmentStatePagerAdapter from a cursor: for each page, the subclass's createFragment
 * builds the fragment with the cursor moved to that row. instantiateItem records each live
 * fragment against its row's _id, and destroyItem drops that record, so getItemPosition can map a
 * fragment back to a position through idToPosition. While idToPosition is null, getItemPosition
 * returns POSITION_NONE for every fragment, which makes the pager rebuild all pages on
 * notifyDataSetChanged.
 */
package com.alronia.billfreeMerchant.app.data;

import android.content.Context;
import android.database.Cursor;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.util.SparseIntArray;
import android.view.ViewGroup;

import java.util.HashMap;

/**
 * Adapts a cursor to a list of {@link Fragment}s in a ViewPager.
 *
 */
abstract public class CursorPagerAdapter extends FragmentStatePagerAdapter {
    protected Cursor cursor;
    protected Context context;
    protected boolean hasValidCursor;
    protected int idColumnIndex;
    protected HashMap<Object, Integer> fragmentPositions;
    protected SparseIntArray idToPosition;

    /**
     * Create the adapter with the cursor.
     */
    public CursorPagerAdapter(Context context, FragmentManager fm, Cursor cursor) {
        super(fm);

        setCursor(context, cursor);
    }

    /**
     * Move the adapter over to the given cursor.
     */
    void setCursor(Context context, Cursor cursor) {
        // Replacing the map drops the ids recorded against the previous cursor's fragments; the
        // method does not notify the pager itself.
        fragmentPositions = new HashMap<>();

        hasValidCursor = (cursor != null);
        this.cursor = cursor;
        this.context = context;
        // The cursor must have an "_id" column, otherwise getColumnIndexOrThrow throws
        // IllegalArgumentException.
        idColumnIndex = hasValidCursor ? cursor.getColumnIndexOrThrow("_id") : -1;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        fragmentPositions.remove(object);
        super.destroyItem(container, position, object);
    }

    /**
     * Create a frament for the page at the given position with the given
     * cursor.
     */
    public abstract Fragment createFragment(Context context, Cursor cursor);

    @Override
    public int getCount() {
        return hasValidCursor ? cursor.getCount() : 0;
    }

    @Override
    public Fragment getItem(int position) {
        if (hasValidCursor) {
            cursor.moveToPosition(position);
            return createFragment(context, cursor);
        } else {
            return null;
        }
    }

    @Override
    public int getItemPosition(Object object) {
        Integer id = fragmentPositions.get(object);
        // For example, a fragment recorded with id 42 and an idToPosition that maps 42 to 3
        // reports position 3; if 42 is not in the map, or the fragment was never recorded, it
        // reports POSITION_NONE.
        return (id == null || idToPosition == null) ? POSITION_NONE : idToPosition.get(id, POSITION_NONE);
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        if (!hasValidCursor) {
            throw new IllegalStateException("this should only be called when the cursor is valid");
        }
        // The id is read before super.instantiateItem, which may call getItem and move the cursor
        // again.
        if (!cursor.moveToPosition(position)) {
            throw new IllegalStateException("couldn't move cursor to position " + position);
        }

        int id = cursor.getInt(idColumnIndex);

        Object object = super.instantiateItem(container, position);
        fragmentPositions.put(object, id);
        return object;
    }
}
