/*
 * Provides an access helper whose account query always returns null and which treats every account
 * type as writable, inheriting only the list serialization from ContactAccountAccess.
 */
package com.dalvato.account;

import android.content.Context;

import java.util.ArrayList;

public class ContactAccountAccess15 extends ContactAccountAccess {
    private static final String TAG = "ContactAccountAccess15 - ";

    public ContactAccountAccess15(Context a_Context) {
        super(a_Context);
    }

    @Override
    public ArrayList<ContactAccount> queryContactAccounts(String a_strExcludedSyncAdapter,
            boolean bReadOnlyFilter, ContactAccountParserConfig a_contactAccountParserConfig,
            boolean a_OnlyAccountsWithContact) {
        return null;
    }

    @Override
    public boolean isReadOnly(String a_strType) {

        return false;
    }
}
