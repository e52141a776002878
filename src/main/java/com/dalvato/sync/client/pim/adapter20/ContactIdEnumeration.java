/*
 * Walks the raw contacts of a BContactList's account through a content resolver cursor and hands
 * each row to the sync engine as a TSyncId. Fill mode 0 selects rows flagged deleted or dirty and
 * tags each id with a state; any other mode selects every row not flagged deleted and loads it
 * through BContact. The constructor opens the cursor, each nextElement call advances it, and once
 * the last row is consumed it is closed and mContext is cleared, so hasMoreElements must be
 * checked before each call.
 */
package com.dalvato.sync.client.pim.adapter20;

import android.accounts.Account;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.ContactsContract.RawContacts;

import com.dalvato.sync.client.engine.engineclient.TSyncId;
import com.dalvato.sync.client.engine.pim.api.IFields;
import com.dalvato.sync.client.engine.pim.api.PIMException;

import java.util.Enumeration;
import java.util.NoSuchElementException;

/**
 * Define the Contact Identifier Enumeration access one contact identifier in a
 * list
 */
public class ContactIdEnumeration
        implements
        Enumeration<TSyncId>
{

    protected BContactList       mPimList;

    /**
     * Positioned on the row that nextElement returns next; null once every row has been consumed
     * or when no row matched.
     */
    protected Cursor             _managedCursor;

    protected IFields            mFields;

    protected int                mFillMode;

    protected Context mContext;

    private Context mCountContext;

    /**
     * True while the cursor sits on a row that has not been read yet.
     */
    protected boolean _hasNext;

    protected ContactIdEnumeration()
    {
        super();
    }

    // Raw contacts projection
    private static final String[] PROJ_RAW_CONTACTS = new String[] {
            RawContacts._ID, // 0
            RawContacts.SYNC1, // 1
            RawContacts.DIRTY, // 2
            RawContacts.DELETED, // 3
            RawContacts.STARRED, // 4
            RawContacts.VERSION, // 5
            };

    /**
     * These indexes must follow the column order of PROJ_RAW_CONTACTS; if the projection is
     * reordered without them, the getters read the wrong columns.
     */
    public static final int INDEX_ID = 0;

    public static final int INDEX_SYNC1 = 1;

    public static final int INDEX_DIRTY = 2;

    public static final int INDEX_DELETED = 3;

    public static final int INDEX_STARRED = 4;

    public static final int INDEX_VERSION = 5;

    public static int getCount(Context a_Context, BContactList a_List)
    {
    	Account account = a_List.getAccount();
    	// The account name and type parameters limit the query to the raw contacts of the list's
    	// account.
    	final Uri rawContactUriWithAccount = RawContacts.CONTENT_URI.buildUpon()
        .appendQueryParameter(RawContacts.ACCOUNT_NAME, account.name)
        .appendQueryParameter(RawContacts.ACCOUNT_TYPE, account.type)
        .build();

        int count = 0;
        // An empty projection is enough because only the row count is used; with no selection,
        // rows flagged deleted are counted too, and a null cursor yields 0.
        Cursor managedCursor =
                a_Context.getContentResolver().query(
                        rawContactUriWithAccount,
                        new String[] {},
                        null,
                        null,
                        null);
        if (managedCursor != null)
        {
            count = managedCursor.getCount();
            managedCursor.close();
        }
        return count;
    }

    public ContactIdEnumeration(Context a_Context,
            BContactList a_List,
            int a_FillMode,
            IFields a_Fields)
    {
    	Account account = a_List.getAccount();
        final Uri rawContactUriWithAccount = RawContacts.CONTENT_URI.buildUpon()
            .appendQueryParameter(RawContacts.ACCOUNT_NAME, account.name)
            .appendQueryParameter(RawContacts.ACCOUNT_TYPE, account.type)
            .build();
        
        mContext = a_Context;
        mCountContext = a_Context;
        mPimList = a_List;
        mFillMode = a_FillMode;
        mFields = a_Fields;
        // fill mode 0: only deleted or modified raw contacts
        if (mFillMode == 0)
        {
            _managedCursor = 
                    mContext.getContentResolver().query(
                            rawContactUriWithAccount, 
                            PROJ_RAW_CONTACTS, RawContacts.DELETED + ">0 OR "+ RawContacts.DIRTY + ">0",  //$NON-NLS-1$ //$NON-NLS-2$
                            null, 
                            null);
        }
        else
        {
            // Every mode other than 0 takes all rows whose DELETED flag is below 1, that is, rows
            // not marked deleted.
            _managedCursor = 
                    mContext.getContentResolver().query(
                            rawContactUriWithAccount, 
                            PROJ_RAW_CONTACTS, RawContacts.DELETED + "<1", //$NON-NLS-1$
                            null, 
                            null);
        }
        // moveToFirst places the cursor on the first row for nextElement; an empty result closes
        // the cursor at once and leaves hasMoreElements false.
        if (_managedCursor.moveToFirst())
        {
            _hasNext = true;
        }
        else
        {
            _hasNext = false;
            _managedCursor.close();
            _managedCursor = null;
            mContext = null;
        }
    }

    /**
     * The number of raw contacts in the contact list
     *
     * @return the number of raw contacts in the contact list
     */
    public int getCount()
    {
        // mContext is null once the enumeration is exhausted, so the context kept for counting is
        // used instead.
        return getCount(mCountContext, mPimList);
    }

    /** {@inheritDoc} */
    @Override
    public boolean hasMoreElements()
    {
        return _hasNext;
    }

    /** {@inheritDoc} */
    @Override
    public TSyncId nextElement()
    {
        TSyncId nextElement = null;
        // Once the enumeration is exhausted, this returns null instead of throwing
        // NoSuchElementException.
        if (_hasNext && _managedCursor != null)
        {
            if (mFillMode == 0)
            {
                long id = _managedCursor.getLong(INDEX_ID);
                int deleted = _managedCursor.getInt(INDEX_DELETED);
                // Deleted rows are reported with state 3 and no contact, and none of their data is
                // loaded.
                if (deleted > 0)
                {
                    nextElement = new TSyncId(Long.toString(id), 3, null);
                }
                else
                {
                    // A positive SYNC1 gives state 2 and anything else gives 1; for example, a
                    // dirty row with SYNC1 equal to 1 yields TSyncId(id, 2, contact).
                    int syncable = _managedCursor.getInt(INDEX_SYNC1);
                    try
                    {
                        // createAndLoad reads the row the cursor is on now, so the cursor must not
                        // be advanced before this call.
                        BContact contact = BContact.createAndLoad(mContext, mPimList, _managedCursor, mFields);
                        if (syncable > 0)
                        {
                            nextElement = new TSyncId(Long.toString(id), 2, contact);
                        }
                        else
                        {
                            nextElement = new TSyncId(Long.toString(id), 1, contact);
                        }
                    }
                    catch (PIMException ex)
                    {
                        // When loading fails, the bad row is skipped before the exception is
                        // thrown, so the caller can catch NoSuchElementException and go on with
                        // hasMoreElements.
                        _hasNext = _managedCursor.moveToNext();
                        if (!_hasNext)
                        {
                            _managedCursor.close();
                            _managedCursor = null;
                            mContext = null;
                        }
                        throw new NoSuchElementException(ex.getMessage());
                    }
                }
            }
            else
            {
                try
                {
                    BContact contact = BContact.createAndLoad(mContext, mPimList, _managedCursor, mFields);
                    // Here the id comes from the loaded contact rather than from the cursor
                    // column, and the two-argument TSyncId constructor is used, with no state
                    // value.
                    nextElement = new TSyncId(Long.toString(contact._rawContactId), contact);  
                }
                catch (PIMException ex)
                {
                    _hasNext = _managedCursor.moveToNext();
                    if (!_hasNext)
                    {
                        _managedCursor.close();
                        _managedCursor = null;
                        mContext = null;
                    }
                    throw new NoSuchElementException(ex.getMessage());
                }
            }
            // Advancing only after the element is built keeps the cursor one row ahead; with two
            // matching rows, for example, the second call moves past the end, closes the cursor
            // and makes hasMoreElements false.
            _hasNext = _managedCursor.moveToNext();
            if (!_hasNext)
            {
                _managedCursor.close();
                _managedCursor = null;
                mContext = null;
            }
        }
        return nextElement;
    }
}
