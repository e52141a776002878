/*
 * Adapts a cursor so each list position covers mNumColumns consecutive rows; position p maps to
 * cursor row p * mNumColumns. The count rounds up, so a partial last group still gets a position.
 * Subclasses supply newView and bindView, which receive the cursor moved to the group's first row
 * and must step through the remaining rows themselves.
 */
package com.dalvato.widget;

import android.content.Context;
import android.database.Cursor;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ResourceCursorAdapter;

/**
 * A resource cursor adapter that groups several cursor rows into one list position,
 * mNumColumns rows per position.
 */
public abstract class LinearResourceCursorAdapter extends ResourceCursorAdapter {

    /**
     * Cursor rows per list position; it must be positive, or getCount divides by zero.
     */
    protected int mNumColumns;

    protected Context mContext;
    
    public LinearResourceCursorAdapter(Context a_Context, int a_Layout, Cursor a_Cursor, int a_NumColumns) {
        super(a_Context, a_Layout, a_Cursor);
        mContext = a_Context;
        mNumColumns = a_NumColumns;
    }

    @Override
    public int getCount() {
        int superCount = super.getCount();
        // super.getCount() is 0 when there is no valid cursor. Otherwise this is a ceiling
        // division: 7 rows and 3 columns give (7 + 2) / 3 = 3 positions.
        return superCount != 0 ? (getCursor().getCount() + mNumColumns - 1) / mNumColumns : 0;
    }

    @Override
    public Object getItem(int a_Position) {
        Cursor cursor = getCursor();
        if (cursor != null) {
            // Returns the adapter's own cursor, moved to the group's first row, rather than a
            // separate row object.
            cursor.moveToPosition(mNumColumns * a_Position);
        } else {
            cursor = null;
        }
        return cursor;
    }

    @Override
    public long getItemId(int a_Position) {
        Cursor cursor = getCursor();
        if (cursor != null && cursor.moveToPosition(mNumColumns * a_Position)) {
            // The group's id is the _id of its first row; a cursor without an _id column throws
            // here.
            return cursor.getLong(cursor.getColumnIndexOrThrow("_id"));
        } else {
            // A missing cursor or unreachable row yields id 0.
            return 0;
        }
    }

    @Override
    public View getView(int a_Position, View a_ConvertView, ViewGroup a_Parent) {
        View v;
        Cursor cursor = getCursor();
        if (cursor == null) {
            throw new IllegalStateException("this should only be called when the cursor is valid");
        }
        if (!cursor.moveToPosition(mNumColumns * a_Position)) {
            throw new IllegalStateException("couldn't move cursor to position " + (mNumColumns *a_Position));
        }
    
        // A recycled view is reused as is; bindView must overwrite everything that varies between
        // groups.
        if (a_ConvertView == null) {
            v = newView(mContext, cursor, a_Parent);
        } else {
            v = a_ConvertView;
        }
    
        bindView(v, mContext, cursor);
        return v;
    }

    @Override
    public View getDropDownView(int a_Position, View a_ConvertView, ViewGroup a_Parent) {
        View view = null;
        Cursor cursor = getCursor();
        if (cursor != null) {
            // Returns null when there is no cursor; otherwise the view is bound to the group's
            // first row, like getView.
            cursor.moveToPosition(mNumColumns * a_Position);
            if (a_ConvertView == null) {
                view = newDropDownView(mContext, cursor, a_Parent);
            } else {
                view = a_ConvertView;
            }
            bindView(view, mContext, cursor);
        }
        return view;
    }
}
