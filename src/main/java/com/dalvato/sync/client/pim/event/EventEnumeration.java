package com.dalvato.sync.client.pim.event;

import android.content.Context;
import android.database.Cursor;

import com.dalvato.sync.client.engine.engineclient.TSyncId;
import com.dalvato.sync.client.engine.pim.api.IFields;

import java.util.Enumeration;

/**
 * Walks every calendar event once, yielding one sync id per row. The cursor is released as soon as
 * the last row has been read.
 */
public class EventEnumeration implements Enumeration<TSyncId> {

    /**
     * Internal context.
     */
    protected Context mContext;

    /**
     * Internal event list for factory methods.
     */
    protected BEventList mPimList;

    /**
     * If true, the following element exist.
     */
    protected boolean mHasNext;

    /**
     * Fill mode used by nextElement.
     */
    protected int mFillMode;

    /**
     * Fields use by this data base.
     */
    protected IFields mFields;

    /**
     * Top level object to get data base information.
     */
    protected Cursor mManagedCursor;

    /**
     * Default constructor. Set all members to null, used by inherited classes.
     */
    protected EventEnumeration() {}

    /**
     * Use ContentResolver.query() to get the list of Events.
     * 
     * @param a_Context
     * @return A cursor on the events, or null.
     */
    public static Cursor getList(Context a_Context) {
        // No selection and no sort order are given, so all events come back in the provider's
        // order. The query may return null.
        Cursor managedCursor = a_Context.getContentResolver().query(CalendarTools.getEventsUri(), CalendarTools.EVENTS_PROJECTION, null,
                null, null);

        return managedCursor;
    }

    /**
     * Use ContentResolver.query() to get the list of Events.
	 *
     * @param a_Context
     * @param a_PimList
     * @param a_FillMode
     * @param a_Fields
     */
    public EventEnumeration(Context a_Context, BEventList a_PimList, int a_FillMode, IFields a_Fields) {
        this.mContext = a_Context;
        this.mPimList = a_PimList;
        this.mFillMode = a_FillMode;
        this.mFields = a_Fields;

        this.mManagedCursor = getList(mContext);

        // A null or empty cursor ends the enumeration at once. The cursor is closed and the
        // context dropped, so nothing stays open.
        if (mManagedCursor != null && mManagedCursor.moveToFirst()) {
            this.mHasNext = true;
        } else {
            this.mHasNext = false;
            if (mManagedCursor != null) {
                mManagedCursor.close();
            }
            mManagedCursor = null;
            mContext = null;
        }
    }

    /**
     * @return Size of list.
     */
    public int getCount() {
        // -1 means there is no open cursor, either because it was empty or because it is
        // exhausted. It does not mean zero rows remain.
        return mManagedCursor != null ? mManagedCursor.getCount() : -1;
    }

    /**
     * If true, another element exist.
     * 
     * @see java.util.Enumeration#hasMoreElements()
     * @return true If an another event is following.
     */
    public boolean hasMoreElements() {
        return mHasNext;
    }

    /**
     * Get the next items from enumaration. 
     * 
     * @see java.util.Enumeration#nextElement()
     * @return The next event or null
     */
    public TSyncId nextElement() {
        TSyncId item;

        // Calls made after the end return null instead of throwing NoSuchElementException as
        // Enumeration usually does.
        if ((!mHasNext) || (mManagedCursor == null)) {
            return null;
        }

        // Fill mode 0 sends only the id plus the event's hash, for change detection. Any other
        // mode attaches the whole loaded event.
        if (mFillMode == 0) {
            // id with the event's hash code
            BEvent ce = BEvent.createAndLoad(mContext, mManagedCursor, mFields);
            item = new TSyncId(ce.getId(), 0L, ce.hashCode());
        } else {
            BEvent ce = BEvent.createAndLoad(mContext, mManagedCursor, mFields);
            item = new TSyncId(ce.getId(), ce);
        }

        // The cursor moves forward only after the current row has been read into the event.
        mHasNext = (mManagedCursor.moveToNext());

        // Closing on the last row is the only place the cursor is released. An enumeration left
        // unfinished keeps its cursor open.
        if (!mHasNext) {
            mManagedCursor.close();
            mManagedCursor = null;
            mContext = null;
        }

        return item;
    }
}
