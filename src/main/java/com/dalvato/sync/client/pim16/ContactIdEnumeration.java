package com.dalvato.sync.client.pim16;

import android.content.Context;
import android.database.Cursor;
import android.provider.Contacts;

import com.dalvato.sync.client.engine.engineclient.TSyncId;
import com.dalvato.sync.client.engine.pim.api.IFields;
import com.dalvato.sync.client.pim.ListIAdditionalPIM;

import java.util.Enumeration;

/**
 * Enumerates the contacts as sync ids.
 */
public class ContactIdEnumeration implements Enumeration<TSyncId> {

    /**
     * Internal context.
     */
    protected Context _context;

    /**
     * Internal list for factory methods.
     */
    protected BContactList _pimList;

    /**
     * Top level object to get data base information.
     */
    protected Cursor _managedCursor;

    /**
     * If true, the following element exist.
     */
    protected boolean _hasNext;

    /**
     * Fill mode used by nextElement.
     */
    protected int mFillMode;

    /**
     * Fields use by this data base.
     */
    protected IFields mFields;

    /**
     * Additional PIM lists.
     */
    protected ListIAdditionalPIM mListIAdditionalPIM;

    /**
     * Default constructor, used by inherited classes.
     */
    protected ContactIdEnumeration() {};

    /**
     * Use ContentResolver.query() to get the list of contacts, sorted by name.
     * 
     * @param a_Context
     * @param a_PimList
     * @param a_GroupId
     *            Not used
     * @return A cursor on the contacts, or null
     */
    @SuppressWarnings("deprecation")
    static public Cursor getList(Context a_Context, BContactList a_PimList, String a_GroupId) {
        // The group id is ignored, so every contact is returned, sorted by name in ascending
        // order. The query may return null.
        Cursor managedCursor;

        managedCursor = a_Context.getContentResolver().query(Contacts.People.CONTENT_URI, BContact.projectionPeople,
                null, null, "name ASC"
        );
        return managedCursor;
    }

    /**
     * 
     * @param a_Context
     * @param a_PimList
     * @param a_FillMode
     * @param a_Fields
     * @param a_ListIAdditionalPIM
     */
    public ContactIdEnumeration(
        Context a_Context, BContactList a_PimList, int a_FillMode, IFields a_Fields, ListIAdditionalPIM a_ListIAdditionalPIM) {
        this._context = a_Context;
        this._pimList = a_PimList;
        this.mFillMode = a_FillMode;
        this.mFields = a_Fields;
        this.mListIAdditionalPIM = a_ListIAdditionalPIM;

        _managedCursor = getList(_context, a_PimList, a_PimList.getGroupId());
        // A null or empty cursor ends the enumeration at once. The cursor is closed and the
        // context dropped.
        if (_managedCursor != null && _managedCursor.moveToFirst()) {
            _hasNext = true;
        } else {
            _hasNext = false;
            if (_managedCursor != null) {
                _managedCursor.close();
            }
            _managedCursor = null;
            _context = null;
        }
    }

    /**
     * @return Size of list.
     */
    public int getCount() {
        // -1 means there is no open cursor, either because it was empty or because it is
        // exhausted.
        return _managedCursor != null ? _managedCursor.getCount() : -1;
    }

    /**
     * 
     * @see java.util.Enumeration#hasMoreElements()
     * @return True if there is another contact.
     */
    public boolean hasMoreElements() {
        return _hasNext;
    }

    /**
     * 
     * @see java.util.Enumeration#nextElement()
     * @return Return the next contact from Android client.
     */
    public TSyncId nextElement() {
        TSyncId ret;
        long id;

        // Calls made after the end return null instead of throwing.
        if ((!_hasNext) || (_managedCursor == null)) {
            ret = null;
        } else {
            // Fill mode 0 gives the id plus the contact's hash. Any other mode attaches the whole
            // loaded contact.
            if (mFillMode == 0) {
                // id with the contact's hash code
                BContact contact = BContact.createAndLoad(_context, _pimList, _managedCursor, mFields);

                id = contact._id;

                // The int hash code is widened to a long.
                long hash = contact.hashCode();
                ret = new TSyncId(Long.toString(id), 0L, hash);
            } else {
                BContact contact = BContact.createAndLoad(_context, _pimList, _managedCursor, mFields);
                ret = new TSyncId(Long.toString(contact._id), contact);
            }

            // The cursor is closed on the last row. An enumeration left unfinished keeps it open.
            _hasNext = _managedCursor.moveToNext();

            if (_hasNext == false) {
                _managedCursor.close();
                _managedCursor = null;
                _context = null;
            }
        }
        return ret;
    }
}
