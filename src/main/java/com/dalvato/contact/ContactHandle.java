/*
 * Identifies one contact by three values, a contact id, a raw contact id and a lookup key, where
 * -1 or null means unknown. Constructors store what the caller knows and, when a Context is
 * present, fill the rest through abstract query hooks that each platform subclass implements;
 * retrieveData decides which value is derived from which. Handles travel as Parcelables, writing
 * and reading raw id, contact id, lookup key and account in one fixed order. The context is never
 * parcelled and must be restored with setContext.
 */
package com.dalvato.contact;

import android.content.Context;
import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import com.dalvato.account.ContactAccount;

public abstract class ContactHandle implements Parcelable {
    private static final String TAG = "ContactHandle - ";

    /**
     * The abstract class cannot be instantiated, so unparcelling goes through the factory, which
     * picks the subclass for the running API level.
     */
    public static final Parcelable.Creator<ContactHandle> CREATOR =
        new Parcelable.Creator<ContactHandle>() {

        @Override
            public ContactHandle createFromParcel(final Parcel a_In) {
                ContactHandle oContactHandle = ContactAccessFactory.createFromParcel(a_In);
                return oContactHandle ;
            }

            @Override
            public ContactHandle[] newArray(final int size) {
                return new ContactHandle[size];
            }
    };

    abstract public Uri getUri();
    abstract public String getUID();
    protected abstract boolean isRawBasedUri(Uri a_Uri);
    abstract public Uri getContactBasedUri();
    abstract public Uri getRawContactBasedUri();
    abstract protected long queryContactIdFromLookupKey();
    abstract protected long queryContactIdFromRawContactId();
    abstract protected String queryLookupKey();
    abstract protected void setRawContactId();

    /**
     * -1 and null are the unknown markers that reset restores and isEmpty checks.
     */
    public long ContactId = -1L;
    public String LookupKey = null;
    public long RawContactId = -1L;
    protected boolean LoadWritableOnly = false;
    public ContactAccount mContactAccount = null;
    protected Context mContext = null;

    protected ContactHandle() {
        reset();
    }

    protected ContactHandle(final Context a_Context, final long a_ContactId) {
        mContext = a_Context;
        ContactId = a_ContactId;
        if ((mContext != null) && (ContactId > 0)) {
            setLookupKey();
            setRawContactId();
        } else {
            LookupKey = null;
            RawContactId = -1L;
        }
    }

    protected ContactHandle(final Context a_Context, long a_ContactId, long a_RawContactId) {
        mContext = a_Context;
        RawContactId = a_RawContactId;
        ContactId = a_ContactId;
        LookupKey = null;
        if (mContext != null) {
            retrieveData();
        }
    }

    /**
     * Stores all four values and runs no query, even when a context is given.
     */
    protected ContactHandle(final Context a_Context,
                            final long a_ContactId,
                            final long a_RawContactId,
                            final String a_LookupKey) {

        mContext = a_Context;
        RawContactId = a_RawContactId;
        ContactId = a_ContactId;
        LookupKey = a_LookupKey;
    }

    /**
     * LoadWritableOnly is assigned before the lookups so the subclass query hooks run during
     * construction can read it.
     */
    protected ContactHandle(final Context a_Context, final long a_ContactId, boolean a_WritableOnly) {
        LoadWritableOnly = a_WritableOnly;
        mContext = a_Context;
        ContactId = a_ContactId;
        if ((mContext != null) && (ContactId > 0)) {
            setLookupKey();
            setRawContactId();
        } else {
            LookupKey = null;
            RawContactId = -1L;
        }
    }

    /**
     * The account is stored before the lookups so the query hooks can use it.
     */
    protected ContactHandle(final Context a_Context, final long a_ContactId, final ContactAccount a_ContactAccount) {
        mContext = a_Context;
        mContactAccount = a_ContactAccount;
        ContactId = a_ContactId;
        if ((mContext != null) && (ContactId > 0)) {
            setLookupKey();
            setRawContactId();
        } else {
            LookupKey = null;
            RawContactId = -1L;
        }
    }

    /**
     * Reads the Uri's last path segment in one of three ways: a raw-based Uri gives the raw id, a
     * segment that is not all digits is a lookup key, and any other is the contact id, e.g. a Uri
     * ending in /42 sets ContactId 42.
     */
    protected ContactHandle(final Context a_Context, final Uri a_Uri) {
        reset();
        mContext = a_Context;
        if (a_Uri != null) {
            if (isRawBasedUri(a_Uri)) {
                // The segment must parse as a long, otherwise NumberFormatException escapes the
                // constructor.
                RawContactId = Long.parseLong(a_Uri.getLastPathSegment());
                if (mContext != null) {
                    // Contact id is derived first because in ContactHandle15 the lookup key is
                    // built from ContactId.
                    setContactId();
                    setLookupKey();
                }
            } else if (!TextUtils.isDigitsOnly(a_Uri.getLastPathSegment())) {
                // A lookup Uri that ends in the lookup key rather than the contact id.
                LookupKey = a_Uri.getLastPathSegment();
                // No context check is needed here because retrieveData checks it itself.
                retrieveData();
            } else {
                ContactId = Long.parseLong(a_Uri.getLastPathSegment());
                if (mContext != null) {
                    setRawContactId();
                    setLookupKey();
                }
            }
        }
    }

    /**
     * Reads fields in the order writeToParcel writes them; the context stays null and
     * LoadWritableOnly false.
     */
    protected ContactHandle(final Parcel a_In) {
        RawContactId = a_In.readLong();
        ContactId = a_In.readLong();
        LookupKey = a_In.readString();
        mContactAccount = (ContactAccount) a_In.readSerializable();
    }

    /**
     * Fills missing values from known ones: with only a lookup key, the contact id is queried from
     * it and the raw id follows; with a positive contact id, the lookup key is queried; with only
     * a raw id of 0 or more, the contact id comes from it and the lookup key only if that id came
     * back positive. Does nothing without a context.
     */
    protected void retrieveData() {
        if (mContext != null) {
            if ((ContactId <= 0) && (RawContactId <= 0) && !TextUtils.isEmpty(LookupKey)) {
                ContactId = queryContactIdFromLookupKey();
                setRawContactId();
            } else {
                if (ContactId > 0) {
                    setLookupKey();
                } else if (RawContactId >= 0) {
                    setContactId();
                    if (ContactId > 0) {
                        setLookupKey();
                    }
                }
                // Done last so it can use a contact id derived just above.
                if (RawContactId <= 0) {
                    setRawContactId();
                }
            }
        }
    }

    public void reset() {
        ContactId = -1L;
        LookupKey = null;
        RawContactId = -1L;
    }

    /**
     * Compares with the exact sentinels, so a handle is empty if any one of the three values is
     * missing.
     */
    public boolean isEmpty()
    {
        return ((ContactId == -1L) ||
                (RawContactId == -1L) ||
                (TextUtils.isEmpty(LookupKey)));
    }

    /**
     * Retrieval runs only when requested and at least one identifier is known, e.g. after a handle
     * was read from a Parcel.
     */
    public void setContext(final Context a_Context, boolean a_bRretrieveData) {
        mContext = a_Context;
        if (a_bRretrieveData
                && (mContext != null)
                && ((ContactId > 0) || (RawContactId > 0) || !TextUtils.isEmpty(LookupKey))) {
            retrieveData();
        }
    }

    /**
     * Overwrites ContactId from the current RawContactId via the subclass hook.
     */
    public void setContactId() {
        ContactId = queryContactIdFromRawContactId();
    }

    public void setLookupKey() {
        LookupKey = queryLookupKey();
    }

    @Override
    public String toString() {
        return "ContactHandle [RawContactId=" + RawContactId
               + ", ContactId=" + ContactId
               + ", LookupKey=" + LookupKey
               + "]";
    }

    // *****************************************
    // Implementation of Parcelable
    // *****************************************

    @Override
    public void writeToParcel(final Parcel a_Out, final int a_Flags) {
        // The order must match the Parcel constructor.
        a_Out.writeLong(RawContactId);
        a_Out.writeLong(ContactId);
        a_Out.writeString(LookupKey);
        a_Out.writeSerializable(mContactAccount);
    }

    @Override
    public int describeContents() {
        return 0;
    }
}
