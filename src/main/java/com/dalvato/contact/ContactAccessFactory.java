/*
 * Chooses, for each kind of object, between the 20 and 15 contact implementations by the running
 * platform's API level: level 5 or higher gets the 20 variant, anything lower the 15 variant.
 * Every method parses Build.VERSION.SDK on each call and forwards its arguments to the matching
 * constructor, so callers depend only on ContactAccess and ContactHandle.
 */
package com.dalvato.contact;

import android.content.Context;
import android.net.Uri;
import android.os.Build;
import android.os.Parcel;

import com.dalvato.account.ContactAccount;

public class ContactAccessFactory {

    /**
     * Build.VERSION.SDK is a string, hence the parse; e.g. "4" builds ContactAccess15 and "8"
     * builds ContactAccess20.
     */
    public static ContactAccess create(final Context a_Context) {
        return Integer.parseInt(Build.VERSION.SDK) >= 5 ?
                new ContactAccess20(a_Context) :
                new ContactAccess15(a_Context) ;
    }

    /**
     * Used when no identifier is known yet; the base constructor resets every id to its unknown
     * value.
     */
    public static ContactHandle createEmpty() {
        return Integer.parseInt(Build.VERSION.SDK) >= 5 ? new ContactHandle20() : new ContactHandle15();
    }

    /**
     * Called from ContactHandle.CREATOR, so an unparcelled handle always matches the current
     * platform; the parcel must have been written by ContactHandle.writeToParcel.
     */
    public static ContactHandle createFromParcel(final Parcel a_In) {
        return Integer.parseInt(Build.VERSION.SDK) >= 5 ? new ContactHandle20(a_In) : new ContactHandle15(a_In);
    }

    public static ContactHandle create(final Context a_Context,
            final long a_ContactId) {
        return Integer.parseInt(Build.VERSION.SDK) >= 5 ? new ContactHandle20(
                a_Context, a_ContactId) : new ContactHandle15(a_Context,
                a_ContactId);
    }

    /**
     * The writable-only flag reaches only ContactHandle20; below level 5 it is dropped and the
     * handle is built exactly like the two-argument create.
     */
    public static ContactHandle create(Context a_Context, long a_ContactId, boolean a_LoadWritableOnly) {
        return Integer.parseInt(Build.VERSION.SDK) >= 5 ? new ContactHandle20(
                a_Context, a_ContactId, a_LoadWritableOnly) : new ContactHandle15(a_Context,
                        a_ContactId);
    }

    public static ContactHandle create(final Context a_Context,
            final long a_ContactId, final ContactAccount a_ContactAccount) {
        return Integer.parseInt(Build.VERSION.SDK) >= 5 ? new ContactHandle20(
                a_Context, a_ContactId, a_ContactAccount) : new ContactHandle15(
                a_Context, a_ContactId, a_ContactAccount);
    }

    /**
     * With a null context the base constructor skips all queries, so the other ids stay unknown
     * until setContext is called with retrieval enabled.
     */
    public static ContactHandle create(final long a_ContactId) {
        return Integer.parseInt(Build.VERSION.SDK) >= 5 ? new ContactHandle20(
                null, a_ContactId) : new ContactHandle15(null, a_ContactId);
    }

    public static ContactHandle create(final Context a_Context,
            final long a_ContactId, final long a_RawContactId) {
        return Integer.parseInt(Build.VERSION.SDK) >= 5 ? new ContactHandle20(
                a_Context, a_ContactId, a_RawContactId) : new ContactHandle15(
                a_Context, a_ContactId, a_RawContactId);
    }

    public static ContactHandle create(final long a_ContactId,
            final long a_RawContactId) {
        return Integer.parseInt(Build.VERSION.SDK) >= 5 ? new ContactHandle20(
                null, a_ContactId, a_RawContactId) : new ContactHandle15(null,
                a_ContactId, a_RawContactId);
    }

    /**
     * All three values are stored as given and no lookup runs.
     */
    public static ContactHandle create(final long a_ContactId,
            final long a_RawContactId, final String a_LookupKey) {
        return Integer.parseInt(Build.VERSION.SDK) >= 5 ? new ContactHandle20(
                null, a_ContactId, a_RawContactId, a_LookupKey)
                : new ContactHandle15(null, a_ContactId, a_RawContactId,
                        a_LookupKey);
    }

    /**
     * How the Uri's last segment is read, as raw id, lookup key or contact id, is decided in the
     * ContactHandle Uri constructor.
     */
    public static ContactHandle create(final Context a_Context,
            final Uri a_Uri) {
        return Integer.parseInt(Build.VERSION.SDK) >= 5 ? new ContactHandle20(
                a_Context, a_Uri) : new ContactHandle15(a_Context, a_Uri);
    }

    public static ContactHandle create(final Uri a_Uri) {
        return Integer.parseInt(Build.VERSION.SDK) >= 5 ? new ContactHandle20(
                null, a_Uri) : new ContactHandle15(null, a_Uri);
    }

    public static ContactHandle create(final Context a_Context,
            final String a_LookupKey) {
        return Integer.parseInt(Build.VERSION.SDK) >= 5 ? new ContactHandle20(
                a_Context, a_LookupKey)
                : new ContactHandle15(a_Context, a_LookupKey);
    }

    /**
     * The base four-value constructor stores these values as given and runs no query, even though
     * a context is supplied here.
     */
    public static ContactHandle create(final Context a_Context,
            final long a_ContactId, final long a_RawContactId,
            final String a_LookupKey) {
        return Integer.parseInt(Build.VERSION.SDK) >= 5 ? new ContactHandle20(
                a_Context, a_ContactId, a_RawContactId, a_LookupKey)
                : new ContactHandle15(a_Context, a_ContactId, a_RawContactId,
                        a_LookupKey);
    }

}
