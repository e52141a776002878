/*
 * Represents one contacts account, held as a name, type and read-only flag, on top of the Android
 * AccountManager and the contacts provider. The load methods fill those fields from accounts
 * listed by a lazily built ContactAccountAccess20 helper, or clear them through empty() when
 * nothing fits. RawContacts selection strings are built by hand: names and types are quoted, and
 * empty or sentinel values become IS NULL. Registration, sync flags, label and icon all act on the
 * Account made from the current name and type, so those fields must be loaded first.
 */
package com.dalvato.account;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.accounts.AuthenticatorDescription;
import android.content.ContentResolver;
import android.content.Context;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.provider.ContactsContract;
import android.provider.ContactsContract.RawContacts;
import android.text.TextUtils;
import android.util.Log;

import com.dalvato.app.AppConfig;
import com.dalvato.contact.ContactAccessFactory;
import com.dalvato.contact.ContactHandle;

import java.util.Comparator;
import java.util.List;

public
class ContactAccount20 extends ContactAccount {
    /**
     * Fixed so that account arrays written by ContactAccountAccess.serialize can be read back as
     * long as this class's serialized fields stay compatible.
     */
    private static final long serialVersionUID = 6034044314589513430L;
    private static final String TAG= "ContactAccount20 - ";
    /**
     * Accounts of this type sort right after the empty-account sentinel in sAccountComparator.
     */
    public static final String GOOGLE_ACCOUNT_TYPE = "com.google";

// the following members won t be serialized during a copy
    private transient ContactAccountAccess20 mContactAccountAccess20;

    /**
     * Builds the access helper at once from the context kept by the superclass.
     */
    public ContactAccount20(Context a_Context) {
       super(a_Context);
        mContactAccountAccess20 = new ContactAccountAccess20(mContext);
    }

    /**
     * Leaves the access helper null; it is built later by setContext or on first use of
     * getContactAccountAccess.
     */
    public ContactAccount20() {
        super();
    }

    public ContactAccount20(Context a_Context, String a_strName, String a_strType, boolean a_bReadOnly) {
        super(a_Context, a_strName, a_strType, a_bReadOnly);
        mContactAccountAccess20 = new ContactAccountAccess20(mContext);
    }

    /**
     * Replaces the helper so it works with the newest context, which matters after deserialization
     * because the helper field is transient and comes back null.
     */
    @Override
    public void setContext(Context a_Context){
        super.setContext(a_Context);
        mContactAccountAccess20 = new ContactAccountAccess20(mContext);
    }

    /**
     * A null context is rejected before anything else, so a helper is never created without one.
     */
    private ContactAccountAccess20 getContactAccountAccess(){
        if(mContext == null){
            throw new IllegalArgumentException("Don't call ContactAccountAccess20 with a null context");
        }
        if(mContactAccountAccess20 == null){
            mContactAccountAccess20 = new ContactAccountAccess20(mContext);
        }
        return mContactAccountAccess20;
    }

    /**
     * Takes the first account, in the order given by getOrderedAccounts, whose type the helper
     * reports as writable, and sets readOnly to false; if no account qualifies the fields are
     * cleared by empty().
     */
    @SuppressWarnings("unchecked")
    @Override
    public void loadDefaultAccount(){
        // no specified account
        ContactAccount20[] arrayContactAccount = getContactAccountAccess().getOrderedAccounts();

        for (ContactAccount20 contactAccount : arrayContactAccount) {
            // Read-only status is asked of the helper by type here, not taken from the listed
            // account's own readOnly flag as in loadFirstValidAccount.
            if(!getContactAccountAccess().isReadOnly(contactAccount.type)){
                name = contactAccount.name;
                type = contactAccount.type;
                readOnly = false;

                return;
            }
        }

        empty();
    }

    /**
     * Same search as loadFirstValidAccountAndUpdateContact, but the handle's RawContactId is left
     * untouched.
     */
    @SuppressWarnings("unchecked")
    @Override
    public void loadFirstValidAccount(ContactHandle a_ContactHandle){
        loadFirstValidAccount(a_ContactHandle, false);
    }

    /**
     * Also stores the id of the raw contact that was found in the handle.
     */
    @SuppressWarnings("unchecked")
    @Override
    public void loadFirstValidAccountAndUpdateContact(ContactHandle a_ContactHandle){
        loadFirstValidAccount(a_ContactHandle, true);
    }

    /**
     * Selection for raw contacts of this account's name and type, for example account_name='a' AND
     * account_type='t'.
     */
    @SuppressWarnings("unchecked")
    @Override
    public StringBuilder getQuerySelection(){
        return getQuerySelection(name, type);
    }

    /**
     * Same clause as the no-argument form, further limited to one aggregate contact id.
     */
    public StringBuilder getQuerySelection(long a_ContactId){
        return getQuerySelection(a_ContactId, name, type);
    }

    /**
     * Walks the ordered accounts and picks the first writable one that holds a raw contact of the
     * handle's contact; a handle whose ContactId is zero or less goes straight to empty().
     */
    @SuppressWarnings("unchecked")
    protected void loadFirstValidAccount(ContactHandle a_ContactHandle, boolean a_bUpdateContactHandle){
        ContactAccount20[] arrayContactAccount = getContactAccountAccess().getOrderedAccounts();
        // -1 marks that no raw contact row has been found yet.
        long RawContactId = -1;
        if(mContext == null){
            throw new IllegalArgumentException("Don't call loadFirstValidAccount with a null context");
        }

        if(a_ContactHandle.ContactId > 0) {
            for (ContactAccount20 contactAccount : arrayContactAccount) {
                if(!contactAccount.readOnly){
                    // Only the _ID column is read; the first row is enough to show that the
                    // contact has data in this account.
                    Cursor oRawContactCursor = mContext.getContentResolver().query(RawContacts.CONTENT_URI,
                            new String[]{RawContacts._ID},
                            getQuerySelection(a_ContactHandle.ContactId, contactAccount.name, contactAccount.type).toString(), null, null);
                    if(oRawContactCursor != null){
                        if( oRawContactCursor.moveToFirst()){
                            RawContactId = oRawContactCursor.getLong( 0 );
                        }
                        // Closed whether or not a row was found, so no cursor stays open across
                        // loop iterations.
                        oRawContactCursor.close();
                    }

                    if(RawContactId != -1) {
                        // RawContactId is written only when the caller asked for it, and only on
                        // success.
                        if(a_bUpdateContactHandle){
                            a_ContactHandle.RawContactId = RawContactId;
                        }

                        name = contactAccount.name;
                        type = contactAccount.type;
                        readOnly = contactAccount.readOnly;

                        return;
                    }
                }
            }
        }

        empty();
    }

    /**
     * Like loadFirstValidAccount, but candidates come from queryContactAccounts with the given
     * parser config, and raw contacts of any excluded account are filtered out by the query
     * itself; the handle is never updated.
     */
    @SuppressWarnings("unchecked")
    @Override
    public void loadFirstValidAccountAndIgnoreAccounts(ContactHandle a_ContactHandle, ContactAccountParserConfig a_ContactAccountParserConfig, ContactAccountParserConfig a_ExcludedContactAccountParserConfig){
        if(mContext == null){
            throw new IllegalArgumentException("Don't call loadFirstValidAccountAndIgnoreAccounts with a null context");
        }
        List<ContactAccount> orderedAccount = getContactAccountAccess().queryContactAccounts(null,false, a_ContactAccountParserConfig, false);
        // toArray into a ContactAccount20 array throws ArrayStoreException if any returned element
        // is not a ContactAccount20; the same holds for the excluded list below.
        ContactAccount20[] arrayContactAccount = new ContactAccount20[orderedAccount.size()];
        orderedAccount.toArray(arrayContactAccount);

        List<ContactAccount> excludedOrderedAccount = a_ExcludedContactAccountParserConfig.getContactAccountComponents();
        ContactAccount20[] arrayExcludedContactAccount = new ContactAccount20[excludedOrderedAccount.size()];
        excludedOrderedAccount.toArray(arrayExcludedContactAccount);
        // Empty when no excluded account has a real name and type, in which case nothing is
        // appended to the selections below.
        String strExcludedAccountSelection = getQuerySelectionExcludeAccount(arrayExcludedContactAccount).toString();

        long RawContactId = -1;

        if(a_ContactHandle.ContactId > 0) {
            for (ContactAccount20 contactAccount : arrayContactAccount) {
                if(!contactAccount.readOnly){

                    // Example: contact 7, account a/t and one excluded account x/y give
                    // contact_id=7 AND account_name='a' AND account_type='t' AND
                    // (account_name<>'x' OR account_type<>'y').
                    StringBuilder strSelection = getQuerySelection(a_ContactHandle.ContactId, contactAccount.name, contactAccount.type);
                    if(!TextUtils.isEmpty(strExcludedAccountSelection) ){
                        strSelection.append(" AND ");
                        strSelection.append(strExcludedAccountSelection);
                    }
                    Cursor oRawContactCursor = mContext.getContentResolver().query(RawContacts.CONTENT_URI,
                            new String[]{RawContacts._ID},
                            strSelection.toString(), null, null);
                    if(oRawContactCursor != null){
                        if( oRawContactCursor.moveToFirst()){
                            RawContactId = oRawContactCursor.getLong( 0 );
                        }
                        oRawContactCursor.close();
                    }

                    if(RawContactId != -1) {
                        name = contactAccount.name;
                        type = contactAccount.type;
                        readOnly = contactAccount.readOnly;

                        return;
                    }
                }
            }
        }

        empty();
    }

    /**
     * Matches the given name exactly against the ordered accounts and takes the first hit; type is
     * not compared, so two accounts sharing a name resolve to the earlier one. An empty or null
     * name falls back to loadDefaultAccount, and an unknown name clears the fields.
     */
    @SuppressWarnings("unchecked")
    @Override
    public void loadAccount(String a_StrAccountName){
        // a specified account
        if (!TextUtils.isEmpty(a_StrAccountName)) {
            ContactAccount20[] arrayContactAccount = getContactAccountAccess().getOrderedAccounts();
            for (ContactAccount contactAccount : arrayContactAccount) {
                if (a_StrAccountName.equals(contactAccount.name) ) {
                    name = contactAccount.name;
                    type = contactAccount.type;
                    // readOnly comes from the helper's per-type answer rather than the listed
                    // account's flag.
                    readOnly = getContactAccountAccess().isReadOnly(contactAccount.type);
                    return;
                }
            }

            empty();
        } else {
            // no specified account
            loadDefaultAccount();
        }
    }

    /**
     * True when both fields are empty or when they hold exactly the sentinel pair; a sentinel in
     * only one field does not count, and the match is case-sensitive, unlike the selection
     * builders.
     */
    @Override
    public boolean isEmpty(){
        return (TextUtils.isEmpty(type) && TextUtils.isEmpty(name))  || ("emptyaccounttype".equals(type) && "emptyaccountname".equals(name));
    }

    /**
     * An empty account returns false without any lookup; otherwise AccountManager is searched for
     * an account of this type and name before the contacts provider Settings table is tried.
     */
    @Override
    public boolean exist() {
        boolean bReturn = false;

        if(mContext == null){
            throw new IllegalArgumentException("Don't call isInstalled with a null context");
        }

        if(!isEmpty()){
            AccountManager oAccountManager = AccountManager.get( mContext );
            Account[] arrayAccount = oAccountManager.getAccountsByType(type);
            for (Account acc : arrayAccount) {
                if (name.equals(acc.name)) {
                    return true;
                }
            }

            // the contacts provider may still know the account in its settings
            Cursor oCursor = mContext.getContentResolver().query(ContactsContract.Settings.CONTENT_URI, new String[]{ContactsContract.Settings.ACCOUNT_NAME}, ContactsContract.Settings.ACCOUNT_NAME + "=? AND " + ContactsContract.Settings.ACCOUNT_TYPE + "=?", new String[]{String.valueOf(name), String.valueOf(type)}, null);
            // Any matching row counts; the cursor is closed on both branches.
            if(oCursor != null){
                if(oCursor.getCount() > 0){
                    oCursor.close();
                    return true;
                }
                oCursor.close();
            }
        }

        return bReturn;
    }

    /**
     * Overwrites name with the first account AccountManager lists for the current type and returns
     * true; with no such account, or an empty account, name is unchanged and false is returned. A
     * type with an empty name still passes isEmpty, so the type alone drives the lookup.
     */
    @Override
    public boolean retrieveAccountName(){
        boolean bReturn = false;

        if(mContext == null){
            throw new IllegalArgumentException("Don't call isInstalled with a null context");
        }

        if(!isEmpty()){
            AccountManager oAccountManager = AccountManager.get( mContext );
            Account[] arrayAccount = oAccountManager.getAccountsByType(type);
            for (Account acc : arrayAccount) {
                name = acc.name;
                bReturn = true;
                break;
            }
        }
        return bReturn;
    }

    // create an account. DON'T CHANGE THE TYPE AND NAME MEMBERS.
    @Override
    public boolean register(){
        // Returns true when the account already exists or addAccountExplicitly, called with no
        // password and no extras, succeeds; an empty account returns false without touching
        // AccountManager.
        boolean bReturn = false;

        if(AppConfig.DEBUG){
            Log.d("CLOUDSTORE_SRV", TAG + "register name " + name + " type " + type);
        }

        AccountManager oAccountManager = AccountManager.get( mContext );

// a specified account
        if (!isEmpty()) {
            if(!exist()){
                Account account = new Account( name, type );

                bReturn = oAccountManager.addAccountExplicitly( account, null, null);
                if(!bReturn && AppConfig.DEBUG){
                    Log.e("CLOUDSTORE_SRV", TAG + "register addAccountExplicitly FAILED ");
                }
            } else {
                bReturn = true;
            }
        }

        return bReturn;
    }

    @Override
    public boolean unregister(){
        if(AppConfig.DEBUG){
            Log.d("CLOUDSTORE_SRV", TAG + "unregister name " + name + " type " + type);
        }

        // True only means the account existed: removeAccount runs asynchronously with no callback,
        // so its outcome is not checked here.
        boolean bReturn = false;
        AccountManager oAccountManager = AccountManager.get(mContext);

        if(exist()){
            bReturn = true;
            Account account = new Account( name, type );
            oAccountManager.removeAccount(account, null, null);
        }

        return bReturn;
    }

    @Override
    public void changePassword(String a_Password){
        // Sets the stored password of the current account; an empty account is left alone.
        AccountManager oAccountManager = AccountManager.get( mContext );
        if (!isEmpty()) {
            Account account = new Account( name, type );
            oAccountManager.setPassword( account, a_Password );
        }
    }

    /*
    ignore all readonly accounts
    */
    @SuppressWarnings("unchecked")
    @Override
    public StringBuilder getQuerySelectionFirstWritableAccount(long a_ContactId){
        // Excludes raw contacts of each listed read-only account that has a real name and type,
        // then limits to the contact id. Example with read-only accounts a/x and b/y and contact
        // 5: ((account_name<>'a' OR account_type<>'x') AND (account_name<>'b' OR
        // account_type<>'y')) AND contact_id=5; with none it is just contact_id=5.
        StringBuilder oQuery = new StringBuilder();

        oQuery.delete(0, oQuery.length());

        ContactAccount20[] arrayContactAccount = getContactAccountAccess().getOrderedAccounts();
        for (ContactAccount20 contactAccount : arrayContactAccount) {
            if(contactAccount.readOnly){
                // The outer bracket opens only for the first qualifying account, while the builder
                // is still empty.
                if(oQuery.length() == 0 && !TextUtils.isEmpty(contactAccount.name) && !contactAccount.name.equalsIgnoreCase("emptyaccountname") && !TextUtils.isEmpty(contactAccount.type) && !contactAccount.type.equalsIgnoreCase("emptyaccounttype")){
                    oQuery.append("(");
                }

                if(!TextUtils.isEmpty(contactAccount.name) && !contactAccount.name.equalsIgnoreCase("emptyaccountname") && !TextUtils.isEmpty(contactAccount.type) && !contactAccount.type.equalsIgnoreCase("emptyaccounttype")){
                    // Length 1 means only the outer bracket is present, so the first clause gets
                    // no leading AND.
                    if(oQuery.length() > 1){
                        oQuery.append(" AND ");
                    }
                    oQuery.append("(");
                    oQuery.append(ContactsContract.RawContacts.ACCOUNT_NAME);
                    oQuery.append("<>");
                    oQuery.append("'");
                    // Single quotes are doubled so the name stays inside the SQL string literal.
                    oQuery.append(contactAccount.name.replace("'", "''"));
                    oQuery.append("'");
                    oQuery.append(" OR ");
                    oQuery.append(ContactsContract.RawContacts.ACCOUNT_TYPE);
                    oQuery.append("<>");
                    oQuery.append("'");
                    oQuery.append(contactAccount.type.replace("'", "''"));
                    oQuery.append("'");
                    oQuery.append(")");
                }
            }
        }

        // The bracket opened for the first read-only account with a real name and type is
        // closed here.
        if(oQuery.length() > 0){
            oQuery.append(") AND ");
        }

        oQuery.append(ContactsContract.RawContacts.CONTACT_ID);
        oQuery.append("=");
        oQuery.append(a_ContactId);

        return oQuery;
    }

    /**
     * Prefixes contact_id=ID AND to the account clause, for example contact_id=7 AND
     * account_name='a' AND account_type='t'.
     */
    private StringBuilder getQuerySelection(long a_ContactId, String a_Name, String a_Type){
        StringBuilder oQuery = new StringBuilder();

        oQuery.delete(0, oQuery.length());

        oQuery.append(ContactsContract.RawContacts.CONTACT_ID);
        oQuery.append("=");
        oQuery.append(a_ContactId);

        oQuery.append(" AND ");
        oQuery.append(getQuerySelection(a_Name, a_Type).toString());

        return oQuery;
    }

    /**
     * An empty, null or sentinel value (compared ignoring case) becomes IS NULL, matching raw
     * contacts with no account. Example: empty name and sentinel type give account_name IS NULL
     * AND account_type IS NULL.
     */
    private StringBuilder getQuerySelection(String a_Name, String a_Type) {
        StringBuilder oQuery = new StringBuilder();
        oQuery.append(ContactsContract.RawContacts.ACCOUNT_NAME);
        if(!TextUtils.isEmpty(a_Name) && !a_Name.equalsIgnoreCase("emptyaccountname")){
            oQuery.append("=");
            oQuery.append("'");
            oQuery.append(a_Name.replace("'", "''"));
            oQuery.append("'");
        }
        else {
            oQuery.append(" IS NULL");
        }
        oQuery.append(" AND ");
        oQuery.append(ContactsContract.RawContacts.ACCOUNT_TYPE);
        if(!TextUtils.isEmpty(a_Type) && !a_Type.equalsIgnoreCase("emptyaccounttype")){
            oQuery.append("=");
            oQuery.append("'");
            oQuery.append(a_Type.replace("'", "''"));
            oQuery.append("'");
        }
        else {
            oQuery.append(" IS NULL");
        }

        return oQuery;
    }

    /**
     * ANDs one (name<> OR type<>) clause per excluded account, so a row passes only if it differs
     * from every excluded account in name or type; accounts without a real name and type are
     * skipped, and an empty array yields an empty builder.
     */
    @SuppressWarnings("unchecked")
    public StringBuilder getQuerySelectionExcludeAccount(ContactAccount20[] arrayExcludedContactAccount){
        StringBuilder oQuery = new StringBuilder();
        for(ContactAccount20 contactAccount : arrayExcludedContactAccount){
            if(!TextUtils.isEmpty(contactAccount.name) && !contactAccount.name.equalsIgnoreCase("emptyaccountname") && !TextUtils.isEmpty(contactAccount.type) && !contactAccount.type.equalsIgnoreCase("emptyaccounttype")){
                // The first clause starts at length 0, so it gets no leading AND.
                if(oQuery.length() > 1){
                    oQuery.append(" AND ");
                }
                oQuery.append("(");
                oQuery.append(ContactsContract.RawContacts.ACCOUNT_NAME);
                oQuery.append("<>");
                oQuery.append("'");
                oQuery.append(contactAccount.name.replace("'", "''"));
                oQuery.append("'");
                oQuery.append(" OR ");
                oQuery.append(ContactsContract.RawContacts.ACCOUNT_TYPE);
                oQuery.append("<>");
                oQuery.append("'");
                oQuery.append(contactAccount.type.replace("'", "''"));
                oQuery.append("'");
                oQuery.append(")");
            }
        }

        return oQuery;
    }

    @Override
    public void setFullDataDescriptor(){

        // Runs only while neither label nor icon is set, then loads both from the package of the
        // authenticator registered for this type. A zero id or a missing resource gives an empty
        // label or the system default app icon. If no authenticator matches, both stay unset and a
        // later call tries again.
        if (TextUtils.isEmpty(displayLabel) && icon == null)
        {
            AuthenticatorDescription[] descriptions = AccountManager.get(mContext).getAuthenticatorTypes();
            for (int i = 0; i < descriptions.length; i++)
            {
                if (descriptions[i].type.equals(type))
                {
                    String authenticatorPackage = descriptions[i].packageName;
                    PackageManager pm = mContext.getPackageManager();

                    if (descriptions[i].labelId != 0) {
                        displayLabel = pm.getText(authenticatorPackage, descriptions[i].labelId, null);
                        if (displayLabel == null) {
                            if (AppConfig.DEBUG) Log.d("CLOUDSTORE",TAG + "LabelID provided, but label not found");
                            displayLabel = "";
                        }
                    } else {
                        displayLabel = "";
                    }

                    if (descriptions[i].iconId != 0) {
                        icon = pm.getDrawable(authenticatorPackage, descriptions[i].iconId, null);
                        if (icon == null) {
                            if (AppConfig.DEBUG) Log.d("CLOUDSTORE",TAG + "IconID provided, but drawable not found");
                            icon = mContext.getResources().getDrawable(android.R.drawable.sym_def_app_icon);
                        }
                    } else {
                        icon = mContext.getResources().getDrawable(android.R.drawable.sym_def_app_icon);
                    }
                    // Only the first matching authenticator is used.
                    break;
                }
            }
        }
    }

    @Override
    public void enableAutoSync(boolean a_Enable) {
        // Turns automatic contacts sync on or off for the Account built from the current name and
        // type.
        Account account = new Account(name, type);
        if(a_Enable) {
            ContentResolver.setSyncAutomatically(account, ContactsContract.AUTHORITY, true);
        }
        else {
            ContentResolver.setSyncAutomatically(account, ContactsContract.AUTHORITY, false);
        }
    }

    @Override
    public void enableSyncable(boolean a_Enable) {
        // Marks the account syncable (1) or not (0) for the contacts authority.
        Account account = new Account(name, type);
        if(a_Enable) {
            ContentResolver.setIsSyncable(account, ContactsContract.AUTHORITY, 1);
        }
        else {
            ContentResolver.setIsSyncable(account, ContactsContract.AUTHORITY, 0);
        }
    }

    @Override
    public boolean hasContact() {
        boolean bHasContact = false;
        // The count comes from the access object built by ContactAccessFactory for this account;
        // any positive count means true.
        long lCount = ContactAccessFactory.create(mContext).getCount(this);
        if(lCount > 0){
            bHasContact = true;
        }
        return bHasContact;
    }

    @Override
    public boolean isSyncable() {
        Account account = new Account(name, type);
        // getIsSyncable returns a positive value when syncable, 0 when not and a negative value
        // when unknown; only a positive value yields true.
        int get = ContentResolver.getIsSyncable(account, ContactsContract.AUTHORITY);
        boolean bIsSyncable = false;
        if(get > 0) {
            bIsSyncable = true;
        }
        return bIsSyncable;
    }

    /**
     * Orders the sentinel type first, then Google accounts, then the rest by type string, checking
     * o1 before o2 at each step. Example: com.x, com.google and emptyaccounttype sort as
     * emptyaccounttype, com.google, com.x.
     */
    public static final Comparator<ContactAccount> sAccountComparator = new Comparator<ContactAccount>(){
        @Override
        public int compare(ContactAccount o1, ContactAccount o2) {
            if("emptyaccounttype".equals(o1.type)){
                return -1;
            }

            if("emptyaccounttype".equals(o2.type)){
                return 1;
            }

             if(GOOGLE_ACCOUNT_TYPE.equals(o1.type)){
                 return -1;
             }

            if(GOOGLE_ACCOUNT_TYPE.equals(o2.type)){
                 return 1;
            }
          return o1.type.compareTo(o2.type);
        }};
}
