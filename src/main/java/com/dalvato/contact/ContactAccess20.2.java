package com.dalvato.contact;
import android.content.ContentProviderOperation;
import android.content.ContentProviderResult;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.provider.ContactsContract;
import android.provider.ContactsContract.Data;
import android.provider.ContactsContract.RawContacts;
import android.util.Log;

import com.dalvato.account.ContactAccount;
import com.dalvato.app.AppConfig;

import java.util.ArrayList;
import java.util.List;

import junit.framework.Assert;

/**
 * Contacts access built on the ContactsContract provider: reads data rows by raw contact or
 * aggregate contact, deletes raw contacts or aggregate contacts and announces each deletion by
 * broadcast, and assembles insert operations for a new raw contact.
 */
public class ContactAccess20 extends ContactAccess {

    /**
     * Fields to access to the Methods table
     */
    private static final String[] METHODS_PROJECTION = {
              Data._ID,
         Data.MIMETYPE,
        Data.IS_PRIMARY,
              Data.DATA1,
              Data.DATA2,
              Data.DATA3,
              Data.DATA4,
              Data.DATA5,
              Data.DATA6,
              Data.DATA7,
              Data.DATA8,
              Data.DATA9,
             Data.DATA10,
             Data.DATA15,
        Data.RAW_CONTACT_ID
    };

    /**
     * Returns the data rows of one raw contact whose kinds match a_FieldsKinds and whose DATA2
     * equals a_Type. The cursor goes to the iterator, which must close it.
     */
    @Override
    public ContactFieldsIterator getFields(
            ContactHandle a_ContactHandle, long a_FieldsKinds, int a_Type) {
        // A null handle fails here, before any query is made.
        Assert.assertNotNull(a_ContactHandle);
        Cursor cursor = null;
        Uri contactUri = Data.CONTENT_URI;
        // The flag is false, so the URI is left as it is. It is passed to the iterator, so any
        // later write through the iterator uses the same URI.
        contactUri = addCallerIsSyncAdapter(contactUri, false);
        // A null result means no kind filter, and only the raw contact id restricts the rows.
        String selection = buildSelection(a_FieldsKinds);
        if (selection != null) {
            // The text starts with ")", so the kind filter is expected to leave one parenthesis
            // open for it to close. Changing either side alone makes the SQL invalid.
            selection += ") AND " + Data.RAW_CONTACT_ID + "=?";
        } else {
            selection = Data.RAW_CONTACT_ID + "=?";
        }
        // Appended in both branches. The second "?" binds a_Type as a string, and DATA2 holds the
        // type code for most kinds (email, phone, postal and so on).
        selection += " AND " + Data.DATA2 + "=?";
        cursor = mContext.getContentResolver().query(contactUri,
                METHODS_PROJECTION,
                selection,
                new String[] {String.valueOf(a_ContactHandle.RawContactId), String.valueOf(a_Type)},
                null);
        return new ContactFieldsIterator20(cursor, contactUri);
    }
    
    /**
     * Same as the typed overload but without the DATA2 restriction, so every matching kind and
     * type of the raw contact is returned.
     */
    @Override
    public ContactFieldsIterator getFields(ContactHandle a_ContactHandle, long a_FieldsKinds) {
        Assert.assertNotNull(a_ContactHandle);
        Cursor cursor = null;
        Uri contentUri = Data.CONTENT_URI;
        String selection = buildSelection(a_FieldsKinds);
        
        if (selection != null) {
            selection += ") AND " + Data.RAW_CONTACT_ID + "=?";
        }
        else {
            selection = Data.RAW_CONTACT_ID + "=?";
        }
        cursor = mContext.getContentResolver().query(contentUri, METHODS_PROJECTION,
                selection, new String[] {String.valueOf(a_ContactHandle.RawContactId)},
                null);
        
        return new ContactFieldsIterator20(cursor, contentUri);
    }
    
    /**
     * Reads across all raw contacts joined into the aggregate contact, selected by ContactId
     * rather than RawContactId. a_arrayContactAccount is not used to filter the rows.
     */
    @Override
    public ContactFieldsIterator getAllFields(ContactHandle a_ContactHandle, long a_FieldsKinds,
            int a_Type, ContactAccount[] a_arrayContactAccount) {
        Assert.assertNotNull(a_ContactHandle);
        Cursor cursor = null;
        Uri contactUri = Data.CONTENT_URI;
        contactUri = addCallerIsSyncAdapter(contactUri, false);
        String selection = buildSelection(a_FieldsKinds);
        
        if (selection != null) {
            // RawContacts.CONTACT_ID resolves on the Data URI because that view exposes the raw
            // contact's columns. The same open-parenthesis rule as in getFields applies.
            selection += ") AND " + RawContacts.CONTACT_ID + "=?";
        } else {
            selection = RawContacts.CONTACT_ID + "=?";
        }
        selection += " AND " + Data.DATA2 + "=?";
        cursor = mContext.getContentResolver().query(contactUri,
                METHODS_PROJECTION,
                selection,
                new String[] {String.valueOf(a_ContactHandle.ContactId),
                              String.valueOf(a_Type)},
                null);
        return new ContactFieldsIterator20(cursor, contactUri);
    }
    
    /**
     * Untyped variant of the aggregate-contact read. The account array is likewise ignored.
     */
    @Override
    public ContactFieldsIterator getAllFields(
            ContactHandle a_ContactHandle, long a_FieldsKinds,
            ContactAccount[] a_arrayContactAccount) {
        Assert.assertNotNull(a_ContactHandle);
        Cursor cursor = null;
        Uri contentUri = Data.CONTENT_URI;
        String selection = buildSelection(a_FieldsKinds);
        
        if (selection != null) {
            selection += ") AND " + RawContacts.CONTACT_ID + "=?";
        }
        else {
            selection = RawContacts.CONTACT_ID + "=?";
        }
        cursor = mContext.getContentResolver().query(contentUri, METHODS_PROJECTION,
                selection, new String[] {String.valueOf(a_ContactHandle.ContactId)},
                null);
        
        return new ContactFieldsIterator20(cursor, contentUri);
    }

    /**
     * Adds caller_is_syncadapter=true only when asked. The provider then treats the change as
     * coming from the sync adapter: deletes are applied directly instead of only marking rows
     * deleted, and the dirty flag is not raised. Otherwise the URI is returned unchanged.
     */
    protected static Uri addCallerIsSyncAdapter(Uri uri, boolean isSyncAdapter) {
        return isSyncAdapter ? uri.buildUpon()
                .appendQueryParameter(ContactsContract.CALLER_IS_SYNCADAPTER, "true")
                .build() : uri;
    }

    /**
     * Deletes as an ordinary caller and broadcasts the deletion.
     */
    @Override
    public int delete(ContactHandle a_ContactHandle) {
        return delete(a_ContactHandle, true /*sendBroadcast*/, false /*isSyncAdapter*/);
    }
    /**
     * Deletes one raw contact. It returns the provider's row count, or 0 when the handle has a
     * negative raw id.
     */
    @Override
    public int delete(ContactHandle a_ContactHandle, boolean sendBroadcast, boolean isSyncAdapter) {
        Assert.assertNotNull(a_ContactHandle);
        int res = 0;

        // A negative raw id means the handle does not name a stored raw contact, so nothing is
        // sent to the provider. The message is only logged in debug builds.
        if (a_ContactHandle.RawContactId < 0) {
            if (AppConfig.DEBUG) {
                Log.w("VODAFONEBACKUP", "ContactAccess20"
                        + " - isStarred FAILED a_ContactHandle.RawContactId :"
                        + a_ContactHandle.RawContactId);
            }
        } else {
            Uri uri = a_ContactHandle.getRawContactBasedUri();
            // With isSyncAdapter false, the provider may keep the row flagged as deleted until a
            // sync removes it, yet the count still reports it.
            uri = addCallerIsSyncAdapter(uri, isSyncAdapter);
            ContentResolver cr = mContext.getContentResolver();
            res = cr.delete(uri, null, null);

            // A broadcast is sent only when something was removed, so listeners never hear of a
            // raw contact that was not there.
            if (sendBroadcast && res > 0) {
                Intent intent = new Intent(ACTION_DELETE_CONTACT);
                intent.putExtra(EXTRA_CONTACT_HANDLE, a_ContactHandle);
                sendBroadcast(intent);
            }
        }

        return res;
    }

    /**
     * Deletes many raw contacts in a single batch and returns the total of the per-operation
     * counts. If the batch throws, it returns 0 and sends no broadcast.
     */
    @Override
    public int delete(ContactHandle[] a_ContactHandle) {
        Assert.assertNotNull(a_ContactHandle);

        int res = 0;
        // One delete operation per handle, all in one applyBatch call. A large array yields one
        // large transaction, unlike deleteContact, which splits at 490.
        ArrayList<ContentProviderOperation> ops = new ArrayList<ContentProviderOperation>(
                a_ContactHandle.length);
       
        for (ContactHandle handle : a_ContactHandle) {
            // A negative RawContactId is not filtered out here, unlike the single delete.
            Uri uri = ContentUris.withAppendedId(RawContacts.CONTENT_URI, handle.RawContactId);
            ContentProviderOperation op = ContentProviderOperation.newDelete(uri).build();
            ops.add(op);
        }
        try {
            ContentProviderResult[] cpResArray = mContext.getContentResolver()
                    .applyBatch(ContactsContract.AUTHORITY, ops);

            // Every handle gets a broadcast once the batch returns, even one whose operation
            // removed no row.
            for (ContactHandle handle : a_ContactHandle) {

                Intent intent = new Intent(ACTION_DELETE_CONTACT);
                intent.putExtra(EXTRA_CONTACT_HANDLE, handle);
                sendBroadcast(intent);
            }
            // Each result's count is the number of rows that operation deleted. The sum is the
            // returned total.
            for(ContentProviderResult cpRes : cpResArray){
                res += cpRes.count.intValue();
            }

        } catch (Exception e) {
            Log.e("VODAFONEBACKUP_SRV", "ContactAccess20 - ", e);
        }
        
        return res;
    }


    /**
     * Deletes a whole aggregate contact through Contacts.CONTENT_URI. The provider removes all of
     * its raw contacts.
     */
    @Override
    public int deleteContact(ContactHandle a_ContactHandle) {
        Assert.assertNotNull(a_ContactHandle);
        int res = 0;

        Uri uri = ContentUris.withAppendedId(ContactsContract.Contacts.CONTENT_URI, a_ContactHandle.ContactId);
        ContentResolver cr = mContext.getContentResolver();
        res = cr.delete(uri, null, null);

        // As with raw deletes, a broadcast is sent only when the provider reports at least one row
        // removed.
        if (res > 0) {
            Intent intent = new Intent(ACTION_DELETE_CONTACT);
            intent.putExtra(EXTRA_CONTACT_HANDLE, a_ContactHandle);
            sendBroadcast(intent);
        }

        return res;
    }

    /**
     * Deletes aggregate contacts in batches of at most 490 operations each. Nothing is returned.
     */
    @Override
    public void deleteContact(ContactHandle a_ContactHandle[]) {
        Assert.assertNotNull(a_ContactHandle);

        // Deletions are sent in batches of at most 490 operations
        ArrayList<ContentProviderOperation> ops = new ArrayList<ContentProviderOperation>(
                a_ContactHandle.length > 490 ? 490
                        : a_ContactHandle.length);

        for (ContactHandle handle : a_ContactHandle) {

            // The size check runs before adding, so each batch holds exactly 490 operations and
            // the remainder goes out after the loop. For example, 1000 handles give batches of
            // 490, 490 and 20.
            if (ops.size() >= 490) {
                // execute batch
                try {
                    // A failure in an intermediate batch is only logged. The loop goes on with the
                    // next batch, and those contacts still get broadcasts later if the final batch
                    // succeeds.
                    mContext.getContentResolver().applyBatch(ContactsContract.AUTHORITY, ops);

                } catch (Exception e) {
                    Log.e("VODAFONEBACKUP_SRV", "ContactAccess20 - ", e);
                }
                // The list is cleared whether the batch succeeded or failed, so failed operations
                // are not retried.
                ops.clear();
            }

            Uri uri = ContentUris.withAppendedId(ContactsContract.Contacts.CONTENT_URI, handle.ContactId);

            ContentProviderOperation op = ContentProviderOperation.newDelete(uri).build();

            ops.add(op);

        }

        try {
            // This sends the remainder. With an empty input array, the list is empty and an empty
            // batch is applied.
            mContext.getContentResolver().applyBatch(ContactsContract.AUTHORITY, ops);

            // Broadcasts go out for every handle, from all batches, and only if this final batch
            // does not throw.
            for (ContactHandle handle : a_ContactHandle) {

                Intent intent = new Intent(ACTION_DELETE_CONTACT);
                intent.putExtra(EXTRA_CONTACT_HANDLE, handle);
                sendBroadcast(intent);
            }

        } catch (Exception e) {
            Log.e("VODAFONEBACKUP_SRV", "ContactAccess20 - ", e);
        }

    }

    /**
     * Builds, without applying, the insert operations for one new raw contact: the raw contact
     * row, the structured name, an optional photo and birthday from a_CoreValues, then one data
     * row for each entry of a_DataKingValues. The returned list is in that order, and the raw
     * contact insert is always first.
     */
    private List<ContentProviderOperation.Builder> _add(ContactAccount a_ContactAccount,
            ContentValues a_CoreValues, List<ContentValues> a_DataKingValues, boolean isSyncAdapter) {

        if (AppConfig.DEBUG) {
            Log.d("VODAFONEBACKUP_SRV", "ContactAccess20" + " - _add" + " - start");
        }

        List<ContentProviderOperation.Builder> batch = new ArrayList<ContentProviderOperation.Builder>();
        ContentProviderOperation.Builder opAccount = null;
        ContentProviderOperation.Builder opName = null;
        List<ContentProviderOperation.Builder> opData = null;
        ContentProviderOperation.Builder opPhoto = null;
        ContentProviderOperation.Builder opBirthday = null;
        Uri contactUri = null;

        // Insert an empty contact.
        contactUri = RawContacts.CONTENT_URI;
        // An empty or null account stores null type and name, which gives a local, unsynced raw
        // contact.
        opAccount = ContentProviderOperation.newInsert(addCallerIsSyncAdapter(contactUri,
                isSyncAdapter))
                .withValue(RawContacts.ACCOUNT_TYPE,
                        a_ContactAccount == null || a_ContactAccount.isEmpty() ? null
                                : a_ContactAccount.type)
                .withValue(RawContacts.ACCOUNT_NAME,
                        a_ContactAccount == null || a_ContactAccount.isEmpty() ? null
                                : a_ContactAccount.name);

        // STARRED and TIMES_CONTACTED are copied only when present, so the provider defaults apply
        // otherwise.
        if (a_CoreValues.containsKey("STARRED")) {
            opAccount.withValue(RawContacts.STARRED, a_CoreValues.get("STARRED"));
        }

        if (a_CoreValues.containsKey("TIMES_CONTACTED")) {
            opAccount.withValue(RawContacts.TIMES_CONTACTED, a_CoreValues.get("TIMES_CONTACTED"));
        }

        // Insert Name
        contactUri = Data.CONTENT_URI;
        // A name row is always built, even if no name keys are present. In that case it carries
        // only its MIME type.
        opName = ContentProviderOperation.newInsert(addCallerIsSyncAdapter(contactUri,
                isSyncAdapter))
                .withValue(Data.MIMETYPE, ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE);

        if (a_CoreValues.containsKey("NAME_FAMILY_NAME")) {
            opName.withValue(ContactsContract.CommonDataKinds.StructuredName.FAMILY_NAME,
                    a_CoreValues.get("NAME_FAMILY_NAME"));
        }

        if (a_CoreValues.containsKey("NAME_GIVEN_NAME")) {
            opName.withValue(ContactsContract.CommonDataKinds.StructuredName.GIVEN_NAME,
                    a_CoreValues.get("NAME_GIVEN_NAME"));
        }

        if (a_CoreValues.containsKey("NAME_MIDDLE_NAME")) {
            opName.withValue(ContactsContract.CommonDataKinds.StructuredName.MIDDLE_NAME,
                    a_CoreValues.get("NAME_MIDDLE_NAME"));
        }

        if (a_CoreValues.containsKey("NAME_DISPLAY_NAME")) {
            opName.withValue(ContactsContract.CommonDataKinds.StructuredName.DISPLAY_NAME,
                    a_CoreValues.get("NAME_DISPLAY_NAME"));
        }

        if (a_CoreValues.containsKey("NAME_PREFIX")) {
            opName.withValue(ContactsContract.CommonDataKinds.StructuredName.PREFIX,
                    a_CoreValues.get("NAME_PREFIX"));
        }

        if (a_CoreValues.containsKey("NAME_SUFFIX")) {
            opName.withValue(ContactsContract.CommonDataKinds.StructuredName.SUFFIX,
                    a_CoreValues.get("NAME_SUFFIX"));
        }

        if (a_CoreValues.containsKey("NAME_PHONETIC_FAMILY_NAME")) {
            opName.withValue(ContactsContract.CommonDataKinds.StructuredName.PHONETIC_FAMILY_NAME,
                    a_CoreValues.get("NAME_PHONETIC_FAMILY_NAME"));
        }

        if (a_CoreValues.containsKey("NAME_PHONETIC_GIVEN_NAME")) {
            opName.withValue(ContactsContract.CommonDataKinds.StructuredName.PHONETIC_GIVEN_NAME,
                    a_CoreValues.get("NAME_PHONETIC_GIVEN_NAME"));
        }

        if (a_CoreValues.containsKey("NAME_PHONETIC_MIDDLE_NAME")) {
            opName.withValue(ContactsContract.CommonDataKinds.StructuredName.PHONETIC_MIDDLE_NAME,
                    a_CoreValues.get("NAME_PHONETIC_MIDDLE_NAME"));
        }

        // Photo
        if (a_CoreValues.containsKey("PHOTO")) {
            // contactUri now points to Data.CONTENT_URI, because it was reassigned for the name
            // row just above.
            opPhoto = ContentProviderOperation
                    .newInsert(addCallerIsSyncAdapter(contactUri, isSyncAdapter))
                    .withValue(Data.MIMETYPE,
                            ContactsContract.CommonDataKinds.Photo.CONTENT_ITEM_TYPE)
                    .withValue(ContactsContract.CommonDataKinds.Photo.PHOTO,
                            a_CoreValues.get("PHOTO"));
        }

        // Birthday
        if (a_CoreValues.containsKey("BIRTHDAY")) {

            // The birthday from the core values is stored as an Event row with TYPE_BIRTHDAY.
            // START_DATE is copied as given, without reformatting.
            opBirthday = ContentProviderOperation.newInsert(
                    addCallerIsSyncAdapter(contactUri, isSyncAdapter))
                    .withValue(Data.MIMETYPE,
                            ContactsContract.CommonDataKinds.Event.CONTENT_ITEM_TYPE)
                    .withValue(ContactsContract.CommonDataKinds.Event.START_DATE,
                            a_CoreValues.get("BIRTHDAY"))
                    .withValue(ContactsContract.CommonDataKinds.Event.TYPE,
                            ContactsContract.CommonDataKinds.Event.TYPE_BIRTHDAY);
        }

        // insert data
        if (a_DataKingValues != null) {
            // Left null when a_DataKingValues is null, and then no data rows are added to the
            // batch.
            opData = new ArrayList<ContentProviderOperation.Builder>();
            int kind = -1;
            int contactAccessType = -1;

            // Each entry describes one data row. "KING" selects the kind by a single-bit code, and
            // unknown codes produce no operation.
            for (ContentValues value : a_DataKingValues) {
                ContentProviderOperation.Builder op = null;

                if (!value.containsKey("KING")) {
                    if (AppConfig.DEBUG) {
                        Log.w("VODAFONEBACKUP", "ContactAccess20" + " - no kind : " + value);
                    }
                }
                // A missing key is only logged, and reading it still goes ahead here.
                kind = value.getAsInteger("KING");

                switch (kind) {
                    /**
                     * E-mail data
                     */
                    case 1:
                        contactUri = Data.CONTENT_URI;
                        contactAccessType = -1;

                        // CONTACT_ACCESS_TYPE is translated to the platform type by toNativeType.
                        // The value -1 stands for no type, and then TYPE is not written.
                        if (value.containsKey("CONTACT_ACCESS_TYPE")) {
                            contactAccessType = toNativeType(1,
                                    value.getAsInteger("CONTACT_ACCESS_TYPE"));
                        }

                        op = ContentProviderOperation
                                .newInsert(addCallerIsSyncAdapter(contactUri, isSyncAdapter))
                                .withValue(Data.MIMETYPE,
                                        ContactsContract.CommonDataKinds.Email.CONTENT_ITEM_TYPE)
                                .withValue(ContactsContract.CommonDataKinds.Email.DATA,
                                        value.get("EMAIL_DATA"));

                        if (contactAccessType != -1) {
                            op.withValue(ContactsContract.CommonDataKinds.Email.TYPE,
                                    contactAccessType);
                        }

                        if (value.containsKey("EMAIL_LABEL")) {
                            op.withValue(ContactsContract.CommonDataKinds.Email.LABEL,
                                    value.get("EMAIL_LABEL"));
                        }

                        break;

                    /**
                     * Address data
                     */
                    case 2:
                        contactUri = Data.CONTENT_URI;
                        contactAccessType = -1;

                        if (value.containsKey("CONTACT_ACCESS_TYPE")) {
                            contactAccessType = toNativeType(2,
                                    value.getAsInteger("CONTACT_ACCESS_TYPE"));
                        }
                        op = ContentProviderOperation
                                .newInsert(addCallerIsSyncAdapter(contactUri, isSyncAdapter))
                                .withValue(Data.MIMETYPE,
                                        ContactsContract.CommonDataKinds.StructuredPostal.CONTENT_ITEM_TYPE);

                        if (value.containsKey("POSTAL_POBOX")) {
                            op.withValue(ContactsContract.CommonDataKinds.StructuredPostal.POBOX,
                                    value.get("POSTAL_POBOX"));
                        }

                        if (value.containsKey("POSTAL_STREET")) {
                            op.withValue(ContactsContract.CommonDataKinds.StructuredPostal.STREET,
                                    value.get("POSTAL_STREET"));
                        }

                        if (value.containsKey("POSTAL_CITY")) {
                            op.withValue(ContactsContract.CommonDataKinds.StructuredPostal.CITY,
                                    value.get("POSTAL_CITY"));
                        }

                        if (value.containsKey("POSTAL_REGION")) {
                            op.withValue(ContactsContract.CommonDataKinds.StructuredPostal.REGION,
                                    value.get("POSTAL_REGION"));
                        }

                        if (value.containsKey("POSTAL_POSTCODE")) {
                            op.withValue(
                                    ContactsContract.CommonDataKinds.StructuredPostal.POSTCODE,
                                    value.get("POSTAL_POSTCODE"));
                        }

                        if (value.containsKey("POSTAL_COUNTRY")) {
                            op.withValue(
                                    ContactsContract.CommonDataKinds.StructuredPostal.COUNTRY,
                                    value.get("POSTAL_COUNTRY"));
                        }

                        if (value.containsKey("POSTAL_NEIGHBORHOOD")) {
                            op.withValue(
                                    ContactsContract.CommonDataKinds.StructuredPostal.NEIGHBORHOOD,
                                    value.get("POSTAL_NEIGHBORHOOD"));
                        }

                        if (contactAccessType != -1) {
                            op.withValue(
                                    ContactsContract.CommonDataKinds.StructuredPostal.TYPE,
                                    contactAccessType);
                        }

                        if (value.containsKey("POSTAL_LABEL")) {
                            op.withValue(
                                    ContactsContract.CommonDataKinds.StructuredPostal.LABEL,
                                    value.get("POSTAL_LABEL"));
                        }

                        break;

                    /**
                     * IM data
                     */
                    case 4:
                        contactUri = Data.CONTENT_URI;
                        contactAccessType = -1;

                        if (value.containsKey("CONTACT_ACCESS_TYPE")) {
                            contactAccessType = toNativeType(4,
                                    value.getAsInteger("CONTACT_ACCESS_TYPE"));
                        }

                        op = ContentProviderOperation
                                .newInsert(addCallerIsSyncAdapter(contactUri, isSyncAdapter))
                                .withValue(Data.MIMETYPE,
                                        ContactsContract.CommonDataKinds.Im.CONTENT_ITEM_TYPE)
                                .withValue(ContactsContract.CommonDataKinds.Im.DATA,
                                        value.get("IM_DATA"));
                        
                        // The protocol code is translated by toNativeProtocol. A custom protocol
                        // name is copied separately when present.
                        if (value.containsKey("IM_PROTOCOL")) {
                            op.withValue(ContactsContract.CommonDataKinds.Im.PROTOCOL,
                                    toNativeProtocol(value.getAsInteger("IM_PROTOCOL")));
                        }

                        if (value.containsKey("IM_CUSTOM_PROTOCOL")) {
                            op.withValue(
                                    ContactsContract.CommonDataKinds.Im.CUSTOM_PROTOCOL,
                                    value.get("IM_CUSTOM_PROTOCOL"));
                        }

                        if (contactAccessType != -1) {
                            op.withValue(ContactsContract.CommonDataKinds.Im.TYPE,
                                    contactAccessType);
                        }

                        if (value.containsKey("IM_LABEL")) {
                            op.withValue(ContactsContract.CommonDataKinds.Im.LABEL,
                                    value.get("IM_LABEL"));
                        }
                        break;

                    /**
                     * Organisation data
                     */
                    case 8:
                        contactUri = Data.CONTENT_URI;
                        contactAccessType = -1;

                        if (value.containsKey("CONTACT_ACCESS_TYPE")) {
                            contactAccessType = toNativeType(8,
                                    value.getAsInteger("CONTACT_ACCESS_TYPE"));
                        }
                        
                        op = ContentProviderOperation
                                .newInsert(addCallerIsSyncAdapter(contactUri, isSyncAdapter))
                                .withValue(Data.MIMETYPE,
                                        ContactsContract.CommonDataKinds.Organization.CONTENT_ITEM_TYPE)
                                .withValue(ContactsContract.CommonDataKinds.Organization.COMPANY,
                                        value.get("ORGANIZATION_COMPANY"))
                                .withValue(ContactsContract.CommonDataKinds.Organization.TITLE,
                                        value.get("ORGANIZATION_TITLE"));
                        
                        if (value.containsKey("ORGANIZATION_DEPARTMENT")) {
                            op.withValue(
                                    ContactsContract.CommonDataKinds.Organization.DEPARTMENT,
                                    value.get("ORGANIZATION_DEPARTMENT"));
                        }

                        if (value.containsKey("ORGANIZATION_JOB_DESCRIPTION")) {
                            op.withValue(
                                    ContactsContract.CommonDataKinds.Organization.JOB_DESCRIPTION,
                                    value.get("ORGANIZATION_JOB_DESCRIPTION"));
                        }

                        if (value.containsKey("ORGANIZATION_SYMBOL")) {
                            op.withValue(ContactsContract.CommonDataKinds.Organization.SYMBOL,
                                    value.get("ORGANIZATION_SYMBOL"));
                        }

                        if (value.containsKey("ORGANIZATION_PHONETIC_NAME")) {
                            op.withValue(
                                    ContactsContract.CommonDataKinds.Organization.PHONETIC_NAME,
                                    value.get("ORGANIZATION_PHONETIC_NAME"));
                        }

                        if (value.containsKey("ORGANIZATION_OFFICE_LOCATION")) {
                            op.withValue(
                                    ContactsContract.CommonDataKinds.Organization.OFFICE_LOCATION,
                                    value.get("ORGANIZATION_OFFICE_LOCATION"));
                        }

                        if (contactAccessType != -1) {
                            op.withValue(ContactsContract.CommonDataKinds.Organization.TYPE,
                                    contactAccessType);
                        }

                        if (value.containsKey("ORGANIZATION_LABEL")) {
                            op.withValue(ContactsContract.CommonDataKinds.Organization.LABEL,
                                    value.get("ORGANIZATION_LABEL"));
                        }
                        break;

                    /**
                     * Phone number data
                     */
                    case 16:
                        contactUri = Data.CONTENT_URI;
                        contactAccessType = -1;

                        if (value.containsKey("CONTACT_ACCESS_TYPE")) {
                            contactAccessType = toNativeType(16,
                                    value.getAsInteger("CONTACT_ACCESS_TYPE"));
                        }
                        op = ContentProviderOperation
                                .newInsert(addCallerIsSyncAdapter(contactUri, isSyncAdapter))
                                .withValue(Data.MIMETYPE,
                                        ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE)
                                .withValue(ContactsContract.CommonDataKinds.Phone.NUMBER,
                                        value.get("PHONE_NUMBER"));

                        if (contactAccessType != -1) {
                            op.withValue(ContactsContract.CommonDataKinds.Phone.TYPE,
                                    contactAccessType);
                        }

                        if (value.containsKey("PHONE_LABEL")) {
                            op.withValue(ContactsContract.CommonDataKinds.Phone.LABEL,
                                    value.get("PHONE_LABEL"));
                        }

                        break;

                    /**
                     * Nickname data
                     */
                    case 64:
                        contactUri = Data.CONTENT_URI;
                        contactAccessType = -1;

                        if (value.containsKey("CONTACT_ACCESS_TYPE")) {
                            contactAccessType = toNativeType(64,
                                    value.getAsInteger("CONTACT_ACCESS_TYPE"));
                        }

                        op = ContentProviderOperation
                                .newInsert(addCallerIsSyncAdapter(contactUri, isSyncAdapter))
                                .withValue(Data.MIMETYPE,
                                        ContactsContract.CommonDataKinds.Nickname.CONTENT_ITEM_TYPE)
                                .withValue(ContactsContract.CommonDataKinds.Nickname.NAME,
                                        value.get("NICKNAME"));

                        if (contactAccessType != -1) {
                            op.withValue(ContactsContract.CommonDataKinds.Nickname.TYPE,
                                    contactAccessType);
                        }
                        
                        if (value.containsKey("LABEL")) {
                            op.withValue(ContactsContract.CommonDataKinds.Nickname.LABEL,
                                    value.get("LABEL"));
                        }
                        break;

                    /**
                     * Birthday and special date data
                     */
                    case 1024:
                    // 1024 and 2048 share one Event row. 1024 always forces TYPE_BIRTHDAY and
                    // ignores CONTACT_ACCESS_TYPE, while 2048 uses the translated type when one is
                    // given.
                    case 2048:
                        contactUri = Data.CONTENT_URI;
                        contactAccessType = -1;
                        
                        if (value.containsKey("CONTACT_ACCESS_TYPE")) {
                            // kind is passed as is, so the type mapping is chosen per event code.
                            contactAccessType = toNativeType(kind,
                                    value.getAsInteger("CONTACT_ACCESS_TYPE"));
                        }
                       
                        op = ContentProviderOperation
                                .newInsert(addCallerIsSyncAdapter(contactUri, isSyncAdapter))
                                .withValue(Data.MIMETYPE,
                                        ContactsContract.CommonDataKinds.Event.CONTENT_ITEM_TYPE)
                                .withValue(ContactsContract.CommonDataKinds.Event.START_DATE,
                                        value.get("BIRTHDAY"));

                        if (kind == 1024) {
                            op.withValue(ContactsContract.CommonDataKinds.Event.TYPE,
                                    ContactsContract.CommonDataKinds.Event.TYPE_BIRTHDAY);
                        }
                        else if (contactAccessType != -1) {
                            op.withValue(ContactsContract.CommonDataKinds.Event.TYPE,
                                    contactAccessType);
                        }

                        if (value.containsKey("LABEL")) {
                            op.withValue(ContactsContract.CommonDataKinds.Event.LABEL,
                                    value.get("LABEL"));
                        }
                        break;

                    /**
                     * URL data
                     */
                    case 512:
                        contactUri = Data.CONTENT_URI;
                        contactAccessType = -1;
                        
                        if (value.containsKey("CONTACT_ACCESS_TYPE")) {
                            contactAccessType = toNativeType(512,
                                    value.getAsInteger("CONTACT_ACCESS_TYPE"));
                        }
                        op = ContentProviderOperation
                                .newInsert(addCallerIsSyncAdapter(contactUri, isSyncAdapter))
                                .withValue(Data.MIMETYPE,
                                        ContactsContract.CommonDataKinds.Website.CONTENT_ITEM_TYPE)
                                .withValue(ContactsContract.CommonDataKinds.Website.URL,
                                        value.get("URL"));

                        if (contactAccessType != -1) {
                            op.withValue(ContactsContract.CommonDataKinds.Website.TYPE,
                                    contactAccessType);
                        }
                        
                        if (value.containsKey("LABEL")) {
                            op.withValue(ContactsContract.CommonDataKinds.Website.LABEL,
                                    value.get("LABEL"));
                        }
                        break;

                    /**
                     * Note data
                     */
                    case 32:
                        // Note and photo rows take no type or label.
                        contactUri = Data.CONTENT_URI;
                        
                        op = ContentProviderOperation
                                .newInsert(addCallerIsSyncAdapter(contactUri, isSyncAdapter))
                                .withValue(Data.MIMETYPE,
                                        ContactsContract.CommonDataKinds.Note.CONTENT_ITEM_TYPE)
                                .withValue(ContactsContract.CommonDataKinds.Note.NOTE,
                                        value.get("NOTE"));
                        break;
                        
                    /**
                     * Photo data
                     */
                    case 256:
                        contactUri = Data.CONTENT_URI;
                        
                        op = ContentProviderOperation
                                .newInsert(addCallerIsSyncAdapter(contactUri, isSyncAdapter))
                                .withValue(Data.MIMETYPE, ContactsContract.CommonDataKinds.Photo.CONTENT_ITEM_TYPE)
                                .withValue(ContactsContract.CommonDataKinds.Photo.PHOTO,
                                        value.get("PHOTO"));
                        break;
                }

                // An op is null only for an unrecognized kind, and that entry is then dropped.
                // PRIMARY is applied to any recognized kind.
                if (op != null) {
                    
                    if (value.containsKey("PRIMARY")) {
                        op.withValue(ContactsContract.Data.IS_PRIMARY, value.get("PRIMARY"));
                    }
                    opData.add(op);
                }
            }
        }

        // This order (raw contact first) is what the caller's batch relies on. Moving a data
        // insert ahead of opAccount changes which operation comes first in the applied batch.
        if (opAccount != null) {
            batch.add(opAccount);
        }

        if (opName != null) {
            batch.add(opName);
        }

        if (opPhoto != null) {
            batch.add(opPhoto);
        }

        if (opBirthday != null) {
            batch.add(opBirthday);
        }

        if (opData != null) {
            batch.addAll(opData);
        }

        if (AppConfig.DEBUG) {
            Log.d("VODAFONEBACKUP_SRV", "ContactAccess20" + " - _add" + " - end");
        }
        return batch;
    }

}
