package com.dalvato.sync.client.pim20;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.ContactsContract.Contacts;
import android.provider.ContactsContract.RawContacts;
import android.util.Log;

import com.dalvato.account.ContactAccount;
import com.dalvato.account.ContactAccountParserConfig;
import com.dalvato.app.AppConfig;
import com.dalvato.service.sync.SyncAccountManager;
import com.dalvato.service.sync.account.SyncAccountTool;
import com.dalvato.sync.client.engine.engineclient.TSyncId;
import com.dalvato.sync.client.engine.pim.api.IFields;
import com.dalvato.sync.client.engine.pim.api.PIMException;
import com.dalvato.sync.client.pim.ListIAdditionalPIM;

import java.util.Enumeration;
import java.util.List;
import java.util.NoSuchElementException;

/**
 * Enumerates the sync ids of the non-deleted raw contacts.
 */
public class RawIdEnumeration implements Enumeration<TSyncId> {

    private static final String TAG = "RawIdEnumeration - ";
    /**
     * These indexes must match the order of PROJ_RAW_CONTACTS below.
     */
    public static final int INDEX_ID = 0;
    public static final int INDEX_STARRED = 1;
    public static final int INDEX_VERSION = 2;

    public static final String[] PROJ_RAW_CONTACTS = new String[] {
        RawContacts._ID, // 0
        Contacts.STARRED, // 1
        RawContacts.VERSION,
        // 2
    };
    
    protected Context _context = null;
    protected BContactList _pimList;

    protected Cursor _managedCursor;
    protected boolean _hasNext;
    
    protected int mFillMode;
    protected IFields mFields;
    protected ListIAdditionalPIM mListIAdditionalPIM;
    
    protected RawIdEnumeration() {
        // avoid potential instantiation
    }
    
    /**
     * Returns a list of Android contacts set based on configured ContactAccount list 
     * 
     * @param a_Context Application Context
     * @param a_PimList Contact List object
     * @return Cursor pointing on the NON-deleted Android contact list that depends on configured ContactAccount list(s)
     */
    public static Cursor getList(Context a_Context, BContactList a_PimList) {
        // Returns null when the provider query fails; callers treat null as an empty list.
        Cursor cContacts = null;
        // SyncAccountManager containing the default Account if exists
        SyncAccountManager syncAccountManager = a_PimList.getSyncAccountManager();
        
        // Check if we have default account created
        if (syncAccountManager.isEmptyAccount()) {
            // Always check for non-deleted contacts
            String where = RawContacts.ACCOUNT_NAME + " IS NULL AND "
                        + RawContacts.ACCOUNT_TYPE + " IS NULL AND "
                        + RawContacts.DELETED + "<>1";
            
            // Query on contact with no account
            Uri contactUri = syncAccountManager.getContactRawUri();
            
            cContacts = a_Context.getContentResolver().query(contactUri,
                PROJ_RAW_CONTACTS, where, null,
                null);
        } else {
            /* Final where clause that depends on input */
            StringBuilder whereClause = null;
            
            // Before anything, we must check for account list from preference
            List<ContactAccount> listPrefAccount = SyncAccountTool.getSavedAccount(a_Context);

            // If there is at least one account
            if (listPrefAccount.size() > 0) {
                // Where statement
                whereClause = new StringBuilder();
                // Always check for non-deleted contacts
                whereClause.append(RawContacts.DELETED).append("<>1");
               
                // The filter on Account and external database must be added to the query arguments
                whereClause.append(" AND ")
                        .append(SyncAccountTool.
                                getNotExcludedAccountQueryString(a_Context, listPrefAccount, true));
                // the where clause names the accounts: the URI must not limit the rows to one of them
                Uri contactUri = RawContacts.CONTENT_URI;

                cContacts = a_Context.getContentResolver().query(contactUri,
                        PROJ_RAW_CONTACTS, whereClause.toString(),
                        null, null);
             // Add filter with excluded contact account as where clause (not deleted and not in configured excluded account)
            } else {
                // Without saved accounts, every non-deleted contact is kept except those whose
                // account type is listed in the excluded-account file.
                ContactAccountParserConfig accountParseConfig = 
                        a_PimList.getExcludedContactAccountParserConfig();
                //Check if there is excluded external account 
                if (accountParseConfig == null
                        || accountParseConfig.getContactAccountComponents() == null
                        || accountParseConfig.getContactAccountComponents().isEmpty()){
                    
                    // Always check for non-deleted contacts
                    String where = RawContacts.DELETED + " <>1";
                    Uri contactUri = syncAccountManager.getContactRawUri();
                    
                    cContacts = a_Context.getContentResolver().query(contactUri,
                        PROJ_RAW_CONTACTS, where, 
                        null, null);
                } else {
                    whereClause = new StringBuilder();
                    boolean isFirstAdd = true;
                    
                    // Always check for non-deleted contacts
                    whereClause.append(RawContacts.DELETED);
                    whereClause.append("<>1");
                    whereClause.append(" AND (");

                    // We need to add null account type in where clause
                    whereClause.append(RawContacts.ACCOUNT_TYPE);
                    // Contacts with a null account type are kept explicitly, because in SQL "<>"
                    // is never true for NULL, and such rows would otherwise be dropped. For
                    // example, with excluded types A and B the clause becomes: deleted<>1 AND
                    // (account_type IS NULL OR (account_type <> 'A' AND account_type <> 'B')).
                    whereClause.append(" IS NULL OR (");

                    // Build where clause to select not in/wanted account type
                    for (ContactAccount extAccount: accountParseConfig.getContactAccountComponents()) {
                        if (!isFirstAdd) {
                            whereClause.append(" AND ");
                        }
                        
                        // Now add Account type condition
                        whereClause.append(RawContacts.ACCOUNT_TYPE);
                        whereClause.append(" <>\t'");
                        // The account type is inserted into the SQL text directly, so a quote
                        // character in the type changes the clause.
                        whereClause.append(extAccount.type);
                        whereClause.append("'");
                        
                        isFirstAdd = false;
                    }
                    // Close the where clause
                    whereClause.append("))");
                    Uri contactUri =  syncAccountManager.getContactRawUri();
                    cContacts = a_Context.getContentResolver().query(contactUri,
                        PROJ_RAW_CONTACTS, whereClause.toString(),
                        null, null);
                }
            }
        }
        return cContacts;
    }
    
    public RawIdEnumeration(Context a_Context, BContactList a_PimList, int a_FillMode, IFields a_Fields, ListIAdditionalPIM a_ListIAdditionalPIM) {
      
        _context = a_Context;
        _pimList = a_PimList;
        mFillMode = a_FillMode;
        mFields = a_Fields;
        mListIAdditionalPIM = a_ListIAdditionalPIM;
        //Get all contacts that are not delete
        _managedCursor = getList(_context, a_PimList);
        
        if (_managedCursor != null) {
            if (AppConfig.DEBUG) {
                Log.d("CLOUDBACKUP", TAG + "RawIdEnumeration: # of contacts: " + _managedCursor.getCount());
            }
            // An empty result closes the cursor at once, so hasMoreElements returns false from the
            // start.
            _hasNext = _managedCursor.moveToFirst();
            if (!_hasNext) {
                close();
            }
        } else {
            Log.e("CLOUDBACKUP", TAG + "RawIdEnumeration: # of contacts: (error)");
            _hasNext = false;
            close();
        }
    }

    /**
     * Close enumeration
     */
    public void close() {
        if (AppConfig.DEBUG) {
            Log.d("CLOUDBACKUP", TAG + "close()");
        }
        
        if (_managedCursor != null) {
            _managedCursor.close();
            _managedCursor = null;
        }
    }
    
    /**
     * @return Number of contacts in iterator
     */
    public int getCount() {
        // Returns -1 once the cursor has been closed, including after the last element has been
        // read.
        int nbItems = -1;
        if (_managedCursor != null) {
            nbItems = _managedCursor.getCount();
        }
        return nbItems;
    }
    
  @Override
  public boolean hasMoreElements() {
      return _hasNext;
  }
  
  @Override
  public TSyncId nextElement() {
      TSyncId pe = null;
      if (_hasNext && _managedCursor != null) {
          // Fill mode 0 returns only the id and version. Any other mode loads the full contact and
          // attaches it to the returned id.
          if (mFillMode == 0) {
              boolean hasGrId = false;

              if (mListIAdditionalPIM != null) {
                  hasGrId = mListIAdditionalPIM.preLoadInFastSync(_managedCursor);
              }
              pe = BContact.getVersionAndId(_context, _pimList, _managedCursor, hasGrId);
              // An invalid id moves the cursor past that row before throwing, so callers can catch
              // the exception and continue with the next element.
              if (Long.valueOf(pe._id) <= 0) { // skip raw contacts without a valid id
                  _hasNext = _managedCursor.moveToNext();
                  if (!_hasNext) {
                      _managedCursor.close();
                      _managedCursor = null;
                      _context = null;
                  }
                  throw new NoSuchElementException("No editable RawContact associated to the contact");
              }
          } else {
              try{
                  BContact contact = BContact.createAndLoad(_context, _pimList, _managedCursor, mFields);
                  pe = new TSyncId(Long.toString(contact._rawContactId), (Object) contact);
              } catch (PIMException e) {
                  // The cursor also moves forward on a load failure, so one broken contact does
                  // not stop the enumeration.
                  _hasNext = _managedCursor.moveToNext();
                  if (!_hasNext) {
                      _managedCursor.close();
                      _managedCursor = null;
                      _context = null;
                  }
                  throw new NoSuchElementException(e.getMessage());
              }
          }
          _hasNext = _managedCursor.moveToNext();
          if (!_hasNext) {
              _managedCursor.close();
              _managedCursor = null;
              _context = null;
          }
      }
      // Returns null when the enumeration is already exhausted, rather than throwing.
      return pe;
  }
}
