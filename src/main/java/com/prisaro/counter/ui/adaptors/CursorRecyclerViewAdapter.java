/*
 * Adapts a cursor that has an "_id" column to a RecyclerView. Positions map one-to-one onto cursor
 * rows, each row's "_id" becomes its stable item id, and subclasses bind through the cursor
 * overload after the adapter has moved the cursor to the row. A null cursor gives an empty list.
 */
package com.prisaro.counter.ui.adaptors;

import android.content.Context;
import android.database.Cursor;

import androidx.recyclerview.widget.RecyclerView;

/**
 * A RecyclerView adapter over a cursor with an "_id" column: each position binds the cursor moved
 * to that row.
 */
public abstract class CursorRecyclerViewAdapter<VH extends RecyclerView.ViewHolder> extends RecyclerView.Adapter<VH> {

    private final Cursor mCursor;
    private final int mRowIdColumn;

    public CursorRecyclerViewAdapter(Context context, Cursor cursor) {
        mCursor = cursor;
        // getColumnIndexOrThrow makes a cursor without "_id" fail here in the constructor; -1 is
        // kept only for a null cursor, whose item count is zero.
        mRowIdColumn = cursor != null ? cursor.getColumnIndexOrThrow("_id") : -1;
        // Stable ids let RecyclerView match rows across changes by their "_id" rather than by
        // position.
        setHasStableIds(true);
    }

    public abstract void onBindViewHolder(VH viewHolder, Cursor cursor);

    @Override
    public int getItemCount() {
        return mCursor != null ? mCursor.getCount() : 0;
    }

    @Override
    public long getItemId(int position) {
        // A position the cursor cannot reach yields NO_ID instead of an exception.
        return mCursor.moveToPosition(position) ? mCursor.getLong(mRowIdColumn) : RecyclerView.NO_ID;
    }

    @Override
    public void onBindViewHolder(VH viewHolder, int position) {
        // Unlike getItemId, binding an unreachable row throws, so a subclass never reads whatever
        // row the cursor was left on.
        if (!mCursor.moveToPosition(position)) {
            throw new IllegalStateException("couldn't move cursor to position " + position);
        }
        onBindViewHolder(viewHolder, mCursor);
    }
}
