/*
 * Implements the contact handle for API levels below 5 over the Contacts.People provider, where
 * one id serves as contact id, raw contact id and lookup key. None of the hooks queries the
 * provider: the raw id copies the contact id, and the lookup key is that id written as decimal
 * text. A key of "42" therefore yields ContactId 42 and RawContactId 42.
 */
package com.dalvato.contact;

import android.content.ContentUris;
import android.content.Context;
import android.net.Uri;
import android.os.Parcel;
import android.provider.Contacts;
import android.text.TextUtils;

import com.dalvato.account.ContactAccount;

public class ContactHandle15 extends ContactHandle {

    private static final String TAG = "ContactHandle15 - ";

    public ContactHandle15() {
        super();
    }

    /**
     * retrieveData needs the context; with one, a numeric key sets both ids, and without one the
     * handle keeps only the key.
     */
    public ContactHandle15(final Context a_Context, final String a_LookupKey) {
        super();

        mContext = a_Context;
        LookupKey = a_LookupKey;

        retrieveData();
    }

    public ContactHandle15(final Context a_Context, final Uri a_Uri) {
        super(a_Context, a_Uri);
    }

    public ContactHandle15(final Context a_Context, final long a_ContactId) {
        super(a_Context, a_ContactId);
    }

    public ContactHandle15(final Context a_Context, long a_ContactId, ContactAccount a_ContactAccount) {
        super(a_Context, a_ContactId, a_ContactAccount);
    }

    public ContactHandle15(final Context a_Context, long a_ContactId, long a_RawContactId) {
        super(a_Context, a_ContactId, a_RawContactId);
    }

    protected ContactHandle15(final Context a_Context,
                              final long a_ContactId,
                              final long a_RawContactId,
                              final String a_LookupKey) {
        super(a_Context, a_ContactId, a_RawContactId, a_LookupKey);
    }

    public ContactHandle15(final Parcel a_In) {
        super(a_In);
    }

    @Override
    public Uri getUri() {
        return Contacts.People.CONTENT_URI;
    }

    @Override
    public String getUID() {
        // Fills the key from ContactId on first use and keeps it, so a handle with ContactId 7
        // returns "7"; with ContactId -1 it returns "-1".
        if (LookupKey == null) {
            LookupKey = String.valueOf(ContactId);
        }

        return LookupKey;
    }

    @Override
    protected boolean isRawBasedUri(final Uri a_Uri) {
        // Always false, so the Uri constructor never takes the raw-id branch and reads a numeric
        // segment as the contact id.
        return false;
    }

    @Override
    public Uri getContactBasedUri() {
        // Prefers the numeric id; without one the lookup key is appended as a path segment, and
        // with neither the result is null.
        return (ContactId > 0)
                       ? ContentUris.withAppendedId(Contacts.People.CONTENT_URI, ContactId)
                       : ((!TextUtils.isEmpty(LookupKey))
                                  ? Contacts.People.CONTENT_URI.buildUpon().appendPath(LookupKey).build()
                                  : null);
    }

    @Override
    public Uri getRawContactBasedUri() {
        // Uses the same People table as the contact-based Uri, since both ids are equal here.
        return (RawContactId > 0)
                       ? ContentUris.withAppendedId(Contacts.People.CONTENT_URI, RawContactId)
                       : null;
    }

    @Override
    protected long queryContactIdFromLookupKey() {
        long lRet = -1L;

        // Returns -1 without a context, even though no query is made; a key that is not a number
        // throws NumberFormatException.
        if ((mContext != null) && !TextUtils.isEmpty(LookupKey)) {
            lRet = Long.parseLong(LookupKey);
        }

        return lRet;
    }

    @Override
    protected long queryContactIdFromRawContactId() {
        return RawContactId;
    }

    @Override
    protected String queryLookupKey() {
        return String.valueOf(ContactId);
    }

    @Override
    protected void setRawContactId() {
        RawContactId = ContactId;
    }
}
