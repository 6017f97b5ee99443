/*
 * Base RecyclerView adapter over a cursor. swapCursor installs a cursor, finds its _id column for
 * stable ids, and refreshes the list. A DataSetObserver registered on the current cursor sets
 * dataValid as the cursor changes or is invalidated and refreshes again. onBindViewHolder moves
 * the cursor to the row before calling the subclass's bindViewHolder, so subclasses read the
 * current row directly.
 */
package com.alronia.billfreeMerchant.app.data;

import android.database.Cursor;
import android.database.DataSetObserver;
import android.provider.BaseColumns;
import android.support.v7.widget.RecyclerView;

/**
 * Adapts a cursor of data to a RecyclerView, using the cursor's _id column
 * as stable item ids and updating automatically on changes.
 */
public abstract class CursorRecyclerAdapter<VH extends RecyclerView.ViewHolder>
        extends RecyclerView.Adapter<VH> {

    private Cursor cursor;
    private int idColumn;

    private boolean dataValid;

    public CursorRecyclerAdapter( Cursor c) {
        setHasStableIds(true);
        // The observer field is declared below, but field initializers run before the constructor
        // body, so it is already set when swapCursor registers it.
        swapCursor(c);
    }

    public Cursor swapCursor( Cursor c) {
        // Passing the current cursor again returns null and re-registers nothing.
        if (c == cursor) {
            return null;
        }
        Cursor oldCursor = cursor;
        if (oldCursor != null && observer != null) {
            oldCursor.unregisterDataSetObserver(observer);
        }
        cursor = c;
        if (cursor != null) {
            if (observer != null) {
                cursor.registerDataSetObserver(observer);
            }

            idColumn = cursor.getColumnIndexOrThrow(BaseColumns._ID);
            dataValid = true;

            notifyDataSetChanged();

        } else {
            dataValid = false;
            idColumn = -1;
            notifyDataSetChanged();
        }
        // The previous cursor is returned still open; closing it is up to the caller.
        return oldCursor;
    }
    @Override
    public int getItemCount() {
        if (dataValid && cursor != null) {
            return cursor.getCount();
        }
        else {
            return 0;}
    }
    @Override
    public long getItemId(int position) {
        // Returns -1 when the data is invalid or the position cannot be reached.
        if (dataValid && cursor != null && cursor.moveToPosition(position)) {
            return cursor.getLong(idColumn);
        }
        else {
            return -1;}
    }

    @Override
    public void onBindViewHolder( VH holder, int position) {
        if (!dataValid) throw new IllegalStateException("this should only be called when the cursor is valid");
        if (!cursor.moveToPosition(position)) throw new IllegalStateException("couldn't move cursor to position " + position);
        bindViewHolder(holder, cursor);
    }

    private DataSetObserver observer = new DataSetObserver() {
        @Override public void onChanged() {
            dataValid = true;
            notifyDataSetChanged();
        }
        @Override public void onInvalidated() {
            dataValid = false;
            notifyDataSetChanged();
        }
    };

    /**
     * Called when the ViewHolder should be updated to represent the contents
     * of the item at the given position in the data cursor.
     * @param holder
     * @param cursor
     */
    protected abstract void bindViewHolder( VH holder,  Cursor cursor);


}
