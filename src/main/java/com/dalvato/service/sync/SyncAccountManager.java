/*
 * Resolves which contacts account the sync service works on, and derives a raw contacts URI and a
 * visible group id from it. The constructor calls load once. load asks for the default sync
 * account and then takes one of three paths. It maps a labelled account to an Android Account
 * after checking that the account exists, marks the account as empty when the label is null, or
 * leaves everything unset when there is no default. Once mAccount is set, setGroupId fills
 * mGroupId, and callers read the results through the getters.
 */
package com.dalvato.service.sync;

import android.accounts.Account;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.ContactsContract;
import android.util.Log;

import com.dalvato.account.ContactAccount;
import com.dalvato.account.ContactAccountFactory;
import com.dalvato.app.AppConfig;
import com.dalvato.sync.client.devices.DeviceFactory;
import com.dalvato.sync.client.engine.engineclient.IDevice;
import com.dalvato.sync.client.launcher.TVoxSyncAccount;

import java.io.IOException;

public class SyncAccountManager {

    private static final String TAG = "SyncAccountManager - ";
    
    protected Context mContext;

    /**
     * Null either when the default account has no label or when no default account exists;
     * getContactRawUri then targets raw contacts of every account.
     */
    protected Account mAccount;
    
    /**
     * Set only when a default account exists but has a null label; it stays false when no default
     * account exists, even though mAccount is null in that case too.
     */
    protected boolean mEmptyAccount;
    
    /**
     * Stays -1 unless setGroupId finds a visible group, for instance when the device does not
     * force visible contacts or no group row matches.
     */
    protected long mGroupId = -1L;
            
    /**
     * Construction fails with IOException when the default account names a type and user that no
     * existing contact account matches.
     */
    public SyncAccountManager( Context a_Context ) throws IOException {
        mContext = a_Context;
        load();
    }

    private void load() throws IOException {
   
        TVoxSyncAccount selectedAccount = TVoxSyncAccount.getDefault(mContext, 1);
        
        // TVoxSyncAccount may return null when no default account is available
        
        if( selectedAccount != null ) { 
            // a null label means no specific account is used
            if(selectedAccount.Label != null ) {
                ContactAccount contactAccount = ContactAccountFactory.createEmpty(mContext);
                contactAccount.name = selectedAccount.Username;
                contactAccount.type = selectedAccount.Label;
                
                // Fails here instead of falling back to all contacts, so the rest of the class
                // never works against an account that is not present.
                if( ! contactAccount.exist()) {
                    if( AppConfig.DEBUG ) {
                        Log.d("VODAFONEBACKUP_SRV", TAG + " BContactList, no account found with the type = " + selectedAccount.Label + " and the name = " + selectedAccount.Username );
                    }                    
                    throw new IOException("No account found with the type = " + selectedAccount.Label + " and the name = " + selectedAccount.Username); 
                } else {
                    mAccount = new Account(contactAccount.name, contactAccount.type);
                    // The group lookup reads mAccount, so it must run after the assignment above;
                    // while mAccount is null, setGroupId does nothing.
                    setGroupId();             
                }
            } else {
                mAccount = null;
                mEmptyAccount = true;
            }
        }             
    }
    
    
    /**
     * With an account, its name and type are appended as query parameters so the contacts provider
     * restricts the URI to that account's raw contacts; without one, the bare URI covers all
     * accounts.
     */
    public Uri getContactRawUri() {
        Uri rawContactUri;
        if (mAccount == null) {
            rawContactUri = ContactsContract.RawContacts.CONTENT_URI;
        } else {        
            rawContactUri = ContactsContract.RawContacts.CONTENT_URI.buildUpon()
                .appendQueryParameter(
                        android.provider.ContactsContract.RawContacts.ACCOUNT_NAME, mAccount.name)
                .appendQueryParameter(
                        android.provider.ContactsContract.RawContacts.ACCOUNT_TYPE, mAccount.type).build();
        }   

        return rawContactUri;
    }
    
    public boolean isEmptyAccount() {
        return mEmptyAccount;
    }

    public Account getAccount() {
        return mAccount;
    }
    
    public long getGroupId() {
        return mGroupId;
    }
    
    /**
     * When the device forces contacts as visible, looks up the visible group
     * of the current account and keeps its id.
     */
    public void setGroupId() {
        // When DeviceFactory returns null, the group id keeps its previous value.
        final IDevice device = DeviceFactory.getInstance();
        
        if (device != null ) {
            if (device.forceContactAsVisible( ) && mAccount != null) {
                final Uri groupUri = ContactsContract.Groups.CONTENT_URI;
                
                final String[] projection = {
                    ContactsContract.Groups._ID,
                        ContactsContract.Groups.TITLE
                };
                
                // Keeps only visible groups of this account; the name and type are passed as bound
                // selection arguments rather than concatenated into the text.
                String cond = ContactsContract.Groups.GROUP_VISIBLE + " = 1 AND " + ContactsContract.Groups.ACCOUNT_NAME + "=? AND " + ContactsContract.Groups.ACCOUNT_TYPE + " = ?";
                String[] condArgs = { mAccount.name, mAccount.type };
                
                Cursor cursor = mContext.getContentResolver().query(groupUri, projection, cond, condArgs, null);
                
                if (cursor != null) {
                    // Only the first row is used, and no sort order is given, so with several
                    // visible groups the pick depends on the provider's row order.
                    if (cursor.moveToFirst() ) {
                        mGroupId = cursor.getLong(0);
                        
                        if( AppConfig.DEBUG ) {
                            Log.d("VODAFONEBACKUP", TAG + "setGroupId : " + mGroupId + " group title : " + cursor.getString(1));
                        }
                    }
                    // Closed whether or not a row was found.
                    cursor.close();
                }
            }
        }
    }

}
