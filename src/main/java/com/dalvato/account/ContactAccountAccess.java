/*
 * Base for helpers that list contacts accounts and decide whether an account type is read-only;
 * subclasses supply both. The shared part saves and restores a chosen array of ContactAccount
 * objects with Java serialization in the app-private file named by FILENAME_ACCOUNT_LIST_SELECTED,
 * so the array and its elements must be serializable.
 */
package com.dalvato.account;

import android.content.Context;
import android.util.Log;

import com.dalvato.app.AppConfig;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;

public abstract class ContactAccountAccess {
    private static final String TAG= "ContactAccountAccess - ";
    public static final String FILENAME_ACCOUNT_LIST_SELECTED = "accountlist";

    /**
     * serialize and deserialize do nothing when this is null.
     */
    protected Context mContext = null;

    public ContactAccountAccess(Context a_Context) {
        mContext = a_Context;
    }

    public abstract ArrayList<ContactAccount> queryContactAccounts(String a_strExcludedSyncAdapter, boolean bReadOnlyFilter, ContactAccountParserConfig a_contactAccountParserConfig, boolean a_OnlyAccountsWithContact);

    public abstract boolean isReadOnly(String a_strType);

    public void serialize(ContactAccount[] a_arrayContactAccount){
        if(mContext != null){
            try {
                // Opening without append truncates the file, so each call replaces the whole saved
                // list.
                final FileOutputStream fos = mContext.openFileOutput(FILENAME_ACCOUNT_LIST_SELECTED,0);// Context.MODE_PRIVATE
                final ObjectOutputStream out = new ObjectOutputStream(fos);

                out.writeObject(a_arrayContactAccount);
                out.close();
            } catch (FileNotFoundException e) {
                if(AppConfig.DEBUG){
                    Log.d("CLOUDSTORE_SRV", TAG + "serialize", e);
                }
            } catch (IOException e) {
                if(AppConfig.DEBUG){
                    Log.d("CLOUDSTORE_SRV", TAG + "serialize", e);
                }
            }
        }
    }

    /**
     * Returns null when there is no context, no saved file, an unreadable stream or an unknown
     * class; a missing file is not logged.
     */
    public ContactAccount[] deserialize(){
        ContactAccount[] retArrayContactAccount = null;

        if(mContext != null){
            try {
                final FileInputStream fos = mContext.openFileInput(FILENAME_ACCOUNT_LIST_SELECTED);
                final ObjectInputStream in = new ObjectInputStream(fos);
                try {
                    retArrayContactAccount = (ContactAccount[])in.readObject();
                } catch (ClassNotFoundException e) {
                    if(AppConfig.DEBUG){
                        Log.d("CLOUDSTORE_SRV", TAG + "deserialize", e);
                    }
                }
                in.close();
            } catch (FileNotFoundException e) {
            } catch (IOException e) {
                if(AppConfig.DEBUG){
                    Log.d("CLOUDSTORE_SRV", TAG + "deserialize", e);
                }
            }
        }

        return retArrayContactAccount;
    }
}
