package com.dalvato.contact;
import android.content.ContentProviderOperation;
import android.content.ContentProviderOperation.Builder;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.provider.ContactsContract;
import com.dalvato.sync.client.engine.pim.api.IFields;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import junit.framework.Assert;

public class ContactAccess20 extends ContactAccess {

    /**
     * Builds, without applying them, the content provider operations that bring the stored data
     * rows of one raw contact in line with the incoming core values and data entries. When a_Merge
     * is false, stale or surplus rows are updated or deleted. When it is true, existing rows are
     * left as they are and only missing data is inserted. The caller applies the returned list. It
     * is empty when the query fails or the contact has no data rows.
     */
    private List<ContentProviderOperation.Builder> _up(ContactHandle a_ContactHandle, ContentValues a_CoreValues, List<ContentValues> a_DataKingValues, boolean a_Merge, IFields iFields, boolean isSyncAdapter)
    {
        boolean nameDone = false;
        boolean birthdayDone = false;
        boolean photoDone = false;
        int newNoteIdx = 0;
        // -1 means "not provided". Only values of 0 or more are written to the raw contact.
        int newStarred = -1, newTimesContacted = -1;
        TDataType newName = null, newPhotoData = null;
        String newBirthday = null; // Event type BIRTHDAY
        ArrayList<TDataType> newPhones = null, newEmails = null, newIms = null, newAddress = null, newOrgs = null;
        ArrayList<TDataType> newNotes = null, newUrls = null;
        // Anniversaries are kept apart from the other events
        ArrayList<TDataType> newEvents = null, newAnniversary = null;
        ArrayList<TDataType> newNicknames = null;

        // These are per-type occurrence counters. They pair the k-th existing row of a type with
        // the k-th incoming element of that type.
        Map<Integer, Integer> orgTypesCount = new HashMap<Integer, Integer>();
        Map<Integer, Integer> phoneTypesCount = new HashMap<Integer, Integer>();
        Map<Integer, Integer> emailTypesCount = new HashMap<Integer, Integer>();
        Map<Integer, Integer> addrTypesCount = new HashMap<Integer, Integer>();
        Map<Integer, Integer> imTypesCount = new HashMap<Integer, Integer>();
        Map<Integer, Integer> urlTypesCount = new HashMap<Integer, Integer>();
        Map<Integer, Integer> nickTypesCount = new HashMap<Integer, Integer>();
        Map<Integer, Integer> eventTypesCount = new HashMap<Integer, Integer>();

        List<ContentProviderOperation.Builder> ops = new ArrayList<ContentProviderOperation.Builder>();

            Assert.assertNotNull(a_ContactHandle);

            // Query all data rows of the raw contact
            Cursor oldCont = mContext.getContentResolver().query(addCallerIsSyncAdapter(ContactsContract.Data.CONTENT_URI, isSyncAdapter),
                    null,
                    ContactsContract.Data.RAW_CONTACT_ID + "=?",
                    new String[] { String.valueOf(a_ContactHandle.RawContactId) }, null);

            // Nothing is built for a contact with no data rows, not even inserts, so a raw contact
            // with no rows at all gets an empty list.
            if(oldCont != null)
            {
                if(oldCont.moveToFirst())
                {
                	// Analyse new data to insert
                    if(a_CoreValues != null)
                    {
                        if(a_CoreValues.containsKey("STARRED"))
                            newStarred = a_CoreValues.getAsInteger("STARRED");

                        if(a_CoreValues.containsKey("TIMES_CONTACTED"))
                            newTimesContacted = a_CoreValues.getAsInteger("TIMES_CONTACTED");

                    	// A name element is always built when core values exist, even when every
                    	// component is null. Without core values, existing name rows are deleted
                    	// on a full replace.
                    	newName = new TDataType();
                        newName.Data1 = a_CoreValues.getAsString("NAME_DISPLAY_NAME");
                        newName.Data2 = a_CoreValues.getAsString("NAME_GIVEN_NAME");
                        newName.Data3 = a_CoreValues.getAsString("NAME_FAMILY_NAME");
                        newName.Data4 = a_CoreValues.getAsString("NAME_PREFIX");
                        newName.Data5 = a_CoreValues.getAsString("NAME_MIDDLE_NAME");
                        newName.Data6 = a_CoreValues.getAsString("NAME_SUFFIX");
                        newName.Data7 = a_CoreValues.getAsString("NAME_PHONETIC_GIVEN_NAME");
                        newName.Data8 = a_CoreValues.getAsString("NAME_PHONETIC_MIDDLE_NAME");
                        newName.Data9 = a_CoreValues.getAsString("NAME_PHONETIC_FAMILY_NAME");

                        if(a_CoreValues.containsKey("PHOTO"))
                        {
                        	newPhotoData = new TDataType();
                        	newPhotoData.Blob = a_CoreValues.getAsByteArray("PHOTO");
                        }

                        if(a_CoreValues.containsKey("BIRTHDAY"))
                            newBirthday = a_CoreValues.getAsString("BIRTHDAY");
                    }

                    if(a_DataKingValues != null)
                    {
                        for(ContentValues cv : a_DataKingValues)
                        {
                            // Every entry must carry an integer KING value. The switch below
                            // dispatches on it, and unknown values are ignored.
                            int king = cv.getAsInteger("KING");
                            TDataType type = new TDataType();
                            // PRIMARY counts only when it equals 1. If it is absent, the element
                            // is not primary.
                            type.IsPrimary = cv.containsKey("PRIMARY") ? (cv.getAsInteger("PRIMARY") == 1) : false;

                            switch(king)
                            {
                                case 2048: // event
                                {
                                    int atype = 0;
                                    if(cv.containsKey("CONTACT_ACCESS_TYPE"))
                                        atype = toNativeType(2048, cv.getAsInteger("CONTACT_ACCESS_TYPE"));

                                    // Anniversaries go to their own list because, when the stored
                                    // rows are scanned, they are matched and checked for support
                                    // separately from other event types.
                                    if(atype == ContactsContract.CommonDataKinds.Event.TYPE_ANNIVERSARY)
                                    {
                                        if(newAnniversary == null)
                                            newAnniversary = new ArrayList<TDataType>();
                                        newAnniversary.add(type);
                                    }
                                    else
                                    {
                                        if(newEvents == null)
                                            newEvents = new ArrayList<TDataType>();
                                        newEvents.add(type);
                                    }

                                    // The date of an event is read from the BIRTHDAY key, the same
                                    // key used by the core birthday.
                                    type.Data1 = cv.getAsString("BIRTHDAY");
                                    type.Type = atype;
                                    type.Label = cv.getAsString("LABEL");
                                }
                                break;
                                case 1024: // birthday
                                    // A birthday entry takes its value from the core values, not
                                    // from this entry.
                                    newBirthday = a_CoreValues.getAsString("BIRTHDAY");
                                    break;
                                case 1: // email
                                {
                                    int atype = 0;
                                    if(cv.containsKey("CONTACT_ACCESS_TYPE"))
                                        atype = toNativeType(1, cv.getAsInteger("CONTACT_ACCESS_TYPE"));

                                    if(newEmails == null)
                                        newEmails = new ArrayList<TDataType>();
                                    newEmails.add(type);

                                    type.Data1 = cv.getAsString("EMAIL_DATA");
                                    type.Type = atype;
                                    type.Label = cv.getAsString("EMAIL_LABEL");
                                }
                                break;
                                case 2: // postal address
                                {
                                    int atype = 0;
                                    if(cv.containsKey("CONTACT_ACCESS_TYPE"))
                                        atype = toNativeType(2, cv.getAsInteger("CONTACT_ACCESS_TYPE"));

                                    if(newAddress == null)
                                        newAddress = new ArrayList<TDataType>();
                                    newAddress.add(type);

                                    type.Type = atype;
                                    type.Label = cv.getAsString("POSTAL_LABEL");
                                    type.Data2 = cv.getAsString("POSTAL_STREET");
                                    type.Data3 = cv.getAsString("POSTAL_POBOX");
                                    type.Data4 = cv.getAsString("POSTAL_NEIGHBORHOOD");
                                    type.Data5 = cv.getAsString("POSTAL_CITY");
                                    type.Data6 = cv.getAsString("POSTAL_REGION");
                                    type.Data7 = cv.getAsString("POSTAL_POSTCODE");
                                    type.Data8 = cv.getAsString("POSTAL_COUNTRY");
                                }
                                break;
                                case 4: // IM
                                {
                                    int atype = 0;
                                    if(cv.containsKey("CONTACT_ACCESS_TYPE"))
                                        atype = toNativeType(4, cv.getAsInteger("CONTACT_ACCESS_TYPE"));

                                    if(newIms == null)
                                        newIms = new ArrayList<TDataType>();
                                    newIms.add(type);

                                    type.Data1 = cv.getAsString("IM_DATA");
                                    // -1 marks a missing protocol. That value is compared with the
                                    // stored protocol and inserted as-is.
                                    type.Protocol = cv.containsKey("IM_PROTOCOL") ? toNativeProtocol(cv.getAsInteger("IM_PROTOCOL")) : -1;
                                    // Retrieve custom protocol value, if any
                                    type.Data3 = cv.getAsString("IM_CUSTOM_PROTOCOL");
                                    type.Type = atype;
                                    type.Label = cv.getAsString("IM_LABEL");
                                }
                                break;
                                case 8: // organization
                                {
                                    int atype = 0;
                                    if(cv.containsKey("CONTACT_ACCESS_TYPE"))
                                        atype = toNativeType(8, cv.getAsInteger("CONTACT_ACCESS_TYPE"));

                                    if(newOrgs == null)
                                        newOrgs = new ArrayList<TDataType>();
                                    newOrgs.add(type);

                                    type.Type = atype;
                                    type.Label = cv.getAsString("ORGANIZATION_LABEL");
                                    type.Data1 = cv.getAsString("ORGANIZATION_COMPANY");
                                    type.Data2 = cv.getAsString("ORGANIZATION_TITLE");
                                    type.Data3 = cv.getAsString("ORGANIZATION_DEPARTMENT");
                                    type.Data4 = cv.getAsString("ORGANIZATION_JOB_DESCRIPTION");
                                    type.Data5 = cv.getAsString("ORGANIZATION_SYMBOL");
                                    type.Data6 = cv.getAsString("ORGANIZATION_PHONETIC_NAME");
                                    type.Data7 = cv.getAsString("ORGANIZATION_OFFICE_LOCATION");
                                }
                                break;
                                case 16: // phone
                                {
                                	int atype = 0;
                                    if(cv.containsKey("CONTACT_ACCESS_TYPE"))
                                    	atype = toNativeType(16, cv.getAsInteger("CONTACT_ACCESS_TYPE"));

                                    if(newPhones == null)
                                        newPhones = new ArrayList<TDataType>();
                                    newPhones.add(type);

                                    type.Type = atype;
                                    type.Label = cv.getAsString("PHONE_LABEL");
                                    type.Data1 = cv.getAsString("PHONE_NUMBER");
                                }
                                break;
                                case 32: // note
                                {
                                    if(newNotes == null)
                                        newNotes = new ArrayList<TDataType>();
                                    newNotes.add(type);

                                    type.Data1 = cv.getAsString("NOTE");
                                }
                                break;
                                case 64: // nickname
                                {
                                    int atype = 0;
                                    if(cv.containsKey("CONTACT_ACCESS_TYPE"))
                                        atype = toNativeType(64, cv.getAsInteger("CONTACT_ACCESS_TYPE"));

                                    if(newNicknames == null)
                                        newNicknames = new ArrayList<TDataType>();
                                    newNicknames.add(type);

                                    type.Type = atype;
                                    type.Label = cv.getAsString("LABEL");
                                    type.Data1 = cv.getAsString("NICKNAME");
                                }
                                break;
                                case 256: // photo
                                {
                                    // A photo from the core values takes precedence. After that,
                                    // only the first entry that actually holds a photo is used.
                                    if(newPhotoData == null)
                                    {
                                        if(cv.containsKey("PHOTO"))
                                        {
                                            type.Blob = cv.getAsByteArray("PHOTO");
                                            newPhotoData = type;
                                        }
                                    }
                                }
                                break;
                                case 512: // URL
                                {
                                    int atype = 0;
                                    if(cv.containsKey("CONTACT_ACCESS_TYPE"))
                                        atype = toNativeType(512, cv.getAsInteger("CONTACT_ACCESS_TYPE"));

                                    if(newUrls == null)
                                        newUrls = new ArrayList<TDataType>();
                                    newUrls.add(type);

                                    type.Data1 = cv.getAsString("URL");
                                    type.Type = atype;
                                    type.Label = cv.getAsString("LABEL");
                                }
                                break;
                            }
                        }
                    }

                    // List inserted elements so as not to insert the same data twice
                    List<TDataType> inserted = new ArrayList<TDataType>(oldCont.getCount());

                    do
                    {
                        String mime = oldCont.getString(oldCont.getColumnIndex(ContactsContract.Data.MIMETYPE));
                        long aId;

                        // Nickname rows are considered only when nicknames are supported.
                        // Otherwise they are never touched.
                        if(ContactsContract.CommonDataKinds.Nickname.CONTENT_ITEM_TYPE.equalsIgnoreCase(mime) &&
                        		(isSupported(iFields, 107, 0)))
                        {
                            aId = oldCont.getLong(oldCont.getColumnIndex(ContactsContract.CommonDataKinds.Nickname._ID));
                            int type = oldCont.getInt(oldCont.getColumnIndex(ContactsContract.CommonDataKinds.Nickname.TYPE));

                            if(newNicknames != null && !newNicknames.isEmpty())
                            {
                            	// In case there are several nicknames with the same type
                                Integer typeCount = (Integer)nickTypesCount.get(type);
                                // The counter is per type. Example: three existing nicknames of
                                // type 1 give counts 1, 2 and 3, so getData is asked for the 0th,
                                // 1st and 2nd incoming nickname of type 1. This pairs old and new
                                // rows in order.
                                typeCount = (typeCount == null) ? 1 : (typeCount + 1);
                                nickTypesCount.put(type, typeCount);

                                // A null result means no incoming nickname is left for this type
                                // at this occurrence. The existing row is then a delete candidate,
                                // unless this is a merge.
                                TDataType td = getData(newNicknames, type, typeCount - 1);
                                if(td != null)
                                {
                                    String nick = oldCont.getString(oldCont.getColumnIndex(ContactsContract.CommonDataKinds.Nickname.NAME));
                                    String label = oldCont.getString(oldCont.getColumnIndex(ContactsContract.CommonDataKinds.Nickname.LABEL));

                                    // When the incoming type is non-zero, only the value is
                                    // compared. When the type is 0, the label must also match,
                                    // since a zero type carries its meaning in the label.
                                    if(nick != null && nick.equalsIgnoreCase(td.Data1) &&
                                        ((td.Type != 0) || (label != null && label.equals(td.Label))))
                                    {// Data is up to date
                                        // Every incoming element paired with an existing row goes
                                        // into inserted, whether or not it changed. This keeps the
                                        // insert step after the loop from adding it a second time.
                                        inserted.add(td);
                                    }
                                    else if(!a_Merge)
                                    {// Data is not up to date
                                        // It is recorded as handled before the update is queued.
                                        // The row is rewritten in place rather than deleted and
                                        // re-inserted.
                                        inserted.add(td);
                                        Builder op = ContentProviderOperation.newUpdate(addCallerIsSyncAdapter(ContentUris.withAppendedId(
                                                ContactsContract.Data.CONTENT_URI, aId), isSyncAdapter)).withValue(ContactsContract.CommonDataKinds.Nickname.NAME, td.Data1);
                                        if(td.Label != null)
                                            op.withValue(ContactsContract.CommonDataKinds.Nickname.LABEL, td.Label);
                                        ops.add(op);
                                    }
                                }
                                else if(!a_Merge && isSupported(iFields, 107, type))
                                {// Data is not up to date (to be removed)
                                    ops.add(ContentProviderOperation.newDelete(addCallerIsSyncAdapter(ContentUris.withAppendedId(
                                            ContactsContract.Data.CONTENT_URI, aId), isSyncAdapter)));
                                }
                            }
                            else if(!a_Merge && isSupported(iFields, 107, type))
                            {// Data is not up to date (to be removed)
                                ops.add(ContentProviderOperation.newDelete(addCallerIsSyncAdapter(ContentUris.withAppendedId(
                                        ContactsContract.Data.CONTENT_URI, aId), isSyncAdapter)));
                            }
                        }
                        else if(ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE.equalsIgnoreCase(mime))
                        {
                            aId = oldCont.getLong(oldCont.getColumnIndex(ContactsContract.CommonDataKinds.StructuredName._ID));

                            if(newName != null)
                            {
                                ContactField cf = new ContactField20(oldCont, a_ContactHandle.getRawContactBasedUri());
                                boolean update = false;

                                boolean[] supportedComponents = getNameSupportedComponents(iFields);

                                // The else-if chain stops at the first supported component that
                                // differs. One difference is enough to schedule a single update
                                // covering all components. A component counts as changed when
                                // either side is non-null and the stored value is null or not
                                // equal.
                                if(supportedComponents[0] && ((newName.Data1 != null || cf.Data1 != null) &&
                                        (cf.Data1 == null || !cf.Data1.equals(newName.Data1))))
                                    update = true;
                                else if(supportedComponents[1] && ((newName.Data2 != null || cf.Data2 != null) &&
                                        (cf.Data2 == null || !cf.Data2.equals(newName.Data2))))
                                    update = true;
                                else if(supportedComponents[2] && ((newName.Data3 != null || cf.Data3 != null) &&
                                        (cf.Data3 == null || !cf.Data3.equals(newName.Data3))))
                                    update = true;
                                else if(supportedComponents[3] && ((newName.Data4 != null || cf.Data4 != null) &&
                                        (cf.Data4 == null || !cf.Data4.equals(newName.Data4))))
                                    update = true;
                                else if(supportedComponents[4] && ((newName.Data5 != null || cf.Data5 != null) &&
                                        (cf.Data5 == null || !cf.Data5.equals(newName.Data5))))
                                    update = true;
                                else if(supportedComponents[5] && ((newName.Data6 != null || cf.Data6 != null) &&
                                        (cf.Data6 == null || !cf.Data6.equals(newName.Data6))))
                                    update = true;
                                else if(supportedComponents[6] && ((newName.Data7 != null || cf.Data7 != null) &&
                                        (cf.Data7 == null || !cf.Data7.equals(newName.Data7))))
                                    update = true;
                                else if(supportedComponents[7] && ((newName.Data8 != null || cf.Data8 != null) &&
                                        (cf.Data8 == null || !cf.Data8.equals(newName.Data8))))
                                    update = true;
                                else if(supportedComponents[8] && ((newName.Data9 != null || cf.Data9 != null) &&
                                        (cf.Data9 == null || !cf.Data9.equals(newName.Data9))))
                                    update = true;

                                if(update)
                                {
                                    Builder op = ContentProviderOperation.newUpdate(addCallerIsSyncAdapter(ContentUris.withAppendedId(
                                            ContactsContract.Data.CONTENT_URI, aId), isSyncAdapter));

                                    // Only non-null, supported components are written. A component
                                    // that is null in the incoming name leaves the stored value in
                                    // place rather than clearing it.
                                    if(supportedComponents[0] && newName.Data1 != null)
                                        op.withValue(ContactsContract.CommonDataKinds.StructuredName.DISPLAY_NAME, newName.Data1);
                                    if(supportedComponents[1] && newName.Data2 != null)
                                        op.withValue(ContactsContract.CommonDataKinds.StructuredName.GIVEN_NAME, newName.Data2);
                                    if(supportedComponents[2] && newName.Data3 != null)
                                        op.withValue(ContactsContract.CommonDataKinds.StructuredName.FAMILY_NAME, newName.Data3);
                                    if(supportedComponents[3] && newName.Data4 != null)
                                        op.withValue(ContactsContract.CommonDataKinds.StructuredName.PREFIX, newName.Data4);
                                    if(supportedComponents[4] && newName.Data5 != null)
                                        op.withValue(ContactsContract.CommonDataKinds.StructuredName.MIDDLE_NAME, newName.Data5);
                                    if(supportedComponents[5] && newName.Data6 != null)
                                        op.withValue(ContactsContract.CommonDataKinds.StructuredName.SUFFIX, newName.Data6);
                                    if(supportedComponents[6] && newName.Data7 != null)
                                        op.withValue(ContactsContract.CommonDataKinds.StructuredName.PHONETIC_GIVEN_NAME, newName.Data7);
                                    if(supportedComponents[7] && newName.Data8 != null)
                                        op.withValue(ContactsContract.CommonDataKinds.StructuredName.PHONETIC_MIDDLE_NAME, newName.Data8);
                                    if(supportedComponents[8] && newName.Data9 != null)
                                        op.withValue(ContactsContract.CommonDataKinds.StructuredName.PHONETIC_FAMILY_NAME, newName.Data9);
                                    ops.add(op);
                                }
                                // This is set whether or not an update was queued, so the insert
                                // step after the loop will not add a second name row.
                                nameDone = true;
                            }
                            else if(!a_Merge)
                            {// Data is not up to date (to be removed)
                                ops.add(ContentProviderOperation.newDelete(addCallerIsSyncAdapter(ContentUris.withAppendedId(
                                        ContactsContract.Data.CONTENT_URI, aId), isSyncAdapter)));
                            }
                        }
                        else if(ContactsContract.CommonDataKinds.Photo.CONTENT_ITEM_TYPE.equalsIgnoreCase(mime) &&
                        		isSupported(iFields, 110, 0))
                        {
                            aId = oldCont.getLong(oldCont.getColumnIndex(ContactsContract.CommonDataKinds.Photo._ID));
                            if(newPhotoData != null)
                            {
                                ops.add(ContentProviderOperation.newUpdate(addCallerIsSyncAdapter(ContentUris.withAppendedId(
                                        ContactsContract.Data.CONTENT_URI, aId), isSyncAdapter))
                                        .withValue(ContactsContract.Data.DATA15, newPhotoData.Blob));
                                // Later photo rows are also updated with the same bytes, since
                                // newPhotoData stays set.
                                photoDone = true;
                            }
                            else if(!a_Merge)
                            {// Data is not up to date (to be removed)
                                ops.add(ContentProviderOperation.newDelete(addCallerIsSyncAdapter(ContentUris.withAppendedId(
                                        ContactsContract.Data.CONTENT_URI, aId), isSyncAdapter)));
                            }
                        }
                        else if(ContactsContract.CommonDataKinds.Website.CONTENT_ITEM_TYPE.equalsIgnoreCase(mime))
                        {
                            aId = oldCont.getLong(oldCont.getColumnIndex(ContactsContract.CommonDataKinds.Website._ID));
                            int type;
                            String s = oldCont.getString(oldCont.getColumnIndex(ContactsContract.CommonDataKinds.Website.TYPE));
                            // An empty or null type column is treated as TYPE_OTHER. The
                            // occurrence counting and the support check then work on a defined
                            // type.
                            if(s == null || s.length() == 0)
                                type = ContactsContract.CommonDataKinds.Website.TYPE_OTHER;
                            else
                                type = oldCont.getInt(oldCont.getColumnIndex(ContactsContract.CommonDataKinds.Website.TYPE));

                            if(newUrls != null && !newUrls.isEmpty())
                            {
							// In case there are several page with the same type
                                Integer typeCount = (Integer)urlTypesCount.get(type);
                                typeCount = (typeCount == null) ? 1 : (typeCount + 1);
                                urlTypesCount.put(type, typeCount);

                                TDataType td = getData(newUrls, type, typeCount - 1);
                                if(td != null)
                                {
                                    String url = oldCont.getString(oldCont.getColumnIndex(ContactsContract.CommonDataKinds.Website.URL));
                                    String label = oldCont.getString(oldCont.getColumnIndex(ContactsContract.CommonDataKinds.Website.LABEL));

                                    if(url != null && url.equalsIgnoreCase(td.Data1) &&
                                        ((td.Type != 0) || (label != null && label.equals(td.Label))))
                                    {// Data is up to date
                                        inserted.add(td);
                                    }
                                    else if(!a_Merge)
                                    {// Data is not up to date
                                        inserted.add(td);

                                        // With a non-zero type only the URL is rewritten. With
                                        // type 0 the label is written too, because the label is
                                        // what identifies a custom entry.
                                        if(td.Type != 0)
                                        {
                                            ops.add(ContentProviderOperation.newUpdate(addCallerIsSyncAdapter(ContentUris.withAppendedId(
                                                    ContactsContract.Data.CONTENT_URI, aId), isSyncAdapter)).withValue(ContactsContract.CommonDataKinds.Website.URL, td.Data1));
                                        }
                                        else
                                        {
                                            ops.add(ContentProviderOperation.newUpdate(addCallerIsSyncAdapter(ContentUris.withAppendedId(
                                                    ContactsContract.Data.CONTENT_URI, aId), isSyncAdapter))
                                                      .withValue(ContactsContract.CommonDataKinds.Website.URL, td.Data1)
                                                      .withValue(ContactsContract.CommonDataKinds.Website.LABEL, td.Label));
                                        }
                                    }
                                }
                                else if(!a_Merge && isSupported(iFields, 118, getSyncAttributeFromType(118, type)))
                                {// Data is not up to date (to be removed)
                                    ops.add(ContentProviderOperation.newDelete(addCallerIsSyncAdapter(ContentUris.withAppendedId(
                                            ContactsContract.Data.CONTENT_URI, aId), isSyncAdapter)));
                                }
                            }
                            else if(!a_Merge && isSupported(iFields, 118, getSyncAttributeFromType(118, type)))
                            {// Data is not up to date (to be removed)
                                ops.add(ContentProviderOperation.newDelete(addCallerIsSyncAdapter(ContentUris.withAppendedId(
                                        ContactsContract.Data.CONTENT_URI, aId), isSyncAdapter)));
                            }
                        }
                        else if(ContactsContract.CommonDataKinds.Note.CONTENT_ITEM_TYPE.equalsIgnoreCase(mime) &&
                        		isSupported(iFields, 108, 0))
                        {
                            aId = oldCont.getLong(oldCont.getColumnIndex(ContactsContract.CommonDataKinds.Note._ID));

                            // Notes are paired purely by position. The n-th existing note row
                            // meets the n-th incoming note, regardless of type.
                            if(newNotes != null && newNotes.size() > newNoteIdx)
                            {
                                String s = oldCont.getString(oldCont.getColumnIndex(ContactsContract.CommonDataKinds.Note.NOTE));

                                TDataType td = newNotes.get(newNoteIdx);
                                if(s != null && s.equalsIgnoreCase(td.Data1))
                                {// Data is up to date
                                    inserted.add(td);
                                }
                                else if(!a_Merge)
                                {// Data is not up to date
                                    inserted.add(td);
                                    ops.add(ContentProviderOperation.newUpdate(addCallerIsSyncAdapter(ContentUris.withAppendedId(
                                            ContactsContract.Data.CONTENT_URI, aId), isSyncAdapter)).withValue(ContactsContract.CommonDataKinds.Note.NOTE, td.Data1));
                                }
                                // The index advances only when a pairing happened. Surplus
                                // existing notes fall through to deletion on a full replace.
                                newNoteIdx++;
                            }
                            else if(!a_Merge)
                            {// Data is not up to date (to be removed)
                                ops.add(ContentProviderOperation.newDelete(addCallerIsSyncAdapter(ContentUris.withAppendedId(
                                        ContactsContract.Data.CONTENT_URI, aId), isSyncAdapter)));
                            }
                        }
                        else if(ContactsContract.CommonDataKinds.Event.CONTENT_ITEM_TYPE.equalsIgnoreCase(mime))
                        {
                            aId = oldCont.getLong(oldCont.getColumnIndex(ContactsContract.CommonDataKinds.Event._ID));
                            int type = oldCont.getInt(oldCont.getColumnIndex(ContactsContract.CommonDataKinds.Event.TYPE));

                            // Birthdays are handled separately from other events. There is at most
                            // one incoming birthday, a plain string rather than a list.
                            if(type == ContactsContract.CommonDataKinds.Event.TYPE_BIRTHDAY)
                            {
                                if(isSupported(iFields, 101, 0))
                                {
                                    if(newBirthday != null)
                                    {
                                        String s = oldCont.getString(oldCont.getColumnIndex(ContactsContract.CommonDataKinds.Event.START_DATE));
                                        // The update is queued only when the stored start date
                                        // differs, ignoring case. A null stored date always
                                        // triggers it.
                                        if(s == null || !s.equalsIgnoreCase(newBirthday))
                                        {
                                            ops.add(ContentProviderOperation.newUpdate(addCallerIsSyncAdapter(ContentUris.withAppendedId(
                                                    ContactsContract.Data.CONTENT_URI, aId), isSyncAdapter))
                                                    .withValue(ContactsContract.CommonDataKinds.Event.START_DATE, newBirthday));
                                        }

                                        // This is set even when no update was needed, so the
                                        // insert step does not add a duplicate birthday row.
                                        birthdayDone = true;
                                    }
                                    else if(!a_Merge)
                                    {// Data is not up to date (to be removed)
                                        ops.add(ContentProviderOperation.newDelete(addCallerIsSyncAdapter(ContentUris.withAppendedId(
                                                ContactsContract.Data.CONTENT_URI, aId), isSyncAdapter)));
                                    }
                                }// birthday not supported in the sync adapter
                            }
                            else if(type == ContactsContract.CommonDataKinds.Event.TYPE_ANNIVERSARY)
                            {
                                if(isSupported(iFields, 119, 0))
                                {
                                    if(newAnniversary != null && !newAnniversary.isEmpty())
                                    {
									// In case there are several events with the same type
                                        Integer typeCount = (Integer)eventTypesCount.get(type);
                                        typeCount = (typeCount == null) ? 1 : (typeCount + 1);
                                        eventTypesCount.put(type, typeCount);

                                        TDataType td = getData(newAnniversary, type, typeCount - 1);
                                        if(td != null)
                                        {
                                            String s = oldCont.getString(oldCont.getColumnIndex(ContactsContract.CommonDataKinds.Event.START_DATE));

                                            if(s != null && s.equalsIgnoreCase(td.Data1))
                                            {// Data is up to date
                                                inserted.add(td);
                                            }
                                            else if(!a_Merge)
                                            {// Data is not up to date
                                                inserted.add(td);
                                                ops.add(ContentProviderOperation.newUpdate(addCallerIsSyncAdapter(ContentUris.withAppendedId(
                                                        ContactsContract.Data.CONTENT_URI, aId), isSyncAdapter))
                                                		.withValue(ContactsContract.CommonDataKinds.Event.START_DATE, td.Data1));
                                            }
                                        }
                                        else if(!a_Merge)
                                        {// Data is not up to date (to be removed)
                                            ops.add(ContentProviderOperation.newDelete(addCallerIsSyncAdapter(ContentUris.withAppendedId(
                                                    ContactsContract.Data.CONTENT_URI, aId), isSyncAdapter)));
                                        }
                                    }
                                    else if(!a_Merge)
                                    {// Data is not up to date (to be removed)
                                        ops.add(ContentProviderOperation.newDelete(addCallerIsSyncAdapter(ContentUris.withAppendedId(
                                                ContactsContract.Data.CONTENT_URI, aId), isSyncAdapter)));
                                    }
                                }// anniversary not supported in the sync adapter
                            }
                            else
                            {// Other event types
                                if(newEvents != null && !newEvents.isEmpty())
                                {
								// In case there are several events with the same type
                                    Integer typeCount = (Integer)eventTypesCount.get(type);
                                    typeCount = (typeCount == null) ? 1 : (typeCount + 1);
                                    eventTypesCount.put(type, typeCount);

                                    TDataType td = getData(newEvents, type, typeCount - 1);
                                    if(td != null)
                                    {
                                        String s = oldCont.getString(oldCont.getColumnIndex(ContactsContract.CommonDataKinds.Event.START_DATE));
                                        String label = oldCont.getString(oldCont.getColumnIndex(ContactsContract.CommonDataKinds.Event.LABEL));

                                        // For non-anniversary events both the date and the label
                                        // must match. This holds whatever the type.
                                        if(s != null && s.equalsIgnoreCase(td.Data1) && (label != null && label.equals(td.Label)))
                                        {// Data is up to date
                                            inserted.add(td);
                                        }
                                        else if(!a_Merge)
                                        {// Data is not up to date
                                            inserted.add(td);
                                            ops.add(ContentProviderOperation.newUpdate(addCallerIsSyncAdapter(ContentUris.withAppendedId(
                                                    ContactsContract.Data.CONTENT_URI, aId), isSyncAdapter))
                                                    .withValue(ContactsContract.CommonDataKinds.Event.START_DATE, td.Data1)
                                                    .withValue(ContactsContract.CommonDataKinds.Event.LABEL, td.Label));
                                        }
                                    }
                                    else if(!a_Merge && iFields == null)
                                    {// Data is not up to date (to be removed)
                                        ops.add(ContentProviderOperation.newDelete(addCallerIsSyncAdapter(ContentUris.withAppendedId(
                                                ContactsContract.Data.CONTENT_URI, aId), isSyncAdapter)));
                                    }
                                }
                                else if(!a_Merge && iFields == null)
                                {// Data is not up to date (to be removed)
                                    ops.add(ContentProviderOperation.newDelete(addCallerIsSyncAdapter(ContentUris.withAppendedId(
                                            ContactsContract.Data.CONTENT_URI, aId), isSyncAdapter)));
                                }
                            }
                        }
                        else if(ContactsContract.CommonDataKinds.Organization.CONTENT_ITEM_TYPE.equalsIgnoreCase(mime))
                        {
                            aId = oldCont.getLong(oldCont.getColumnIndex(ContactsContract.CommonDataKinds.Organization._ID));

                            if(newOrgs != null && !newOrgs.isEmpty())
                            {
                                // The type is read only when incoming organizations exist. The
                                // deletion branch below does not need it.
                                int type = oldCont.getInt(oldCont.getColumnIndex(ContactsContract.CommonDataKinds.Organization.TYPE));

							// In case there are several organizations with the same type
                                Integer typeCount = (Integer)orgTypesCount.get(type);
                                typeCount = (typeCount == null) ? 1 : (typeCount + 1);
                                orgTypesCount.put(type, typeCount);

                                TDataType td = getData(newOrgs, type, typeCount - 1);
                                if(td != null)
                                {
                                    String company = oldCont.getString(oldCont.getColumnIndex(ContactsContract.CommonDataKinds.Organization.COMPANY));
                                    String jobTitle = oldCont.getString(oldCont.getColumnIndex(ContactsContract.CommonDataKinds.Organization.TITLE));
                                    String department = oldCont.getString(oldCont.getColumnIndex(ContactsContract.CommonDataKinds.Organization.DEPARTMENT));
                                    String jobDescr = oldCont.getString(oldCont.getColumnIndex(ContactsContract.CommonDataKinds.Organization.JOB_DESCRIPTION));
                                    String symbol = oldCont.getString(oldCont.getColumnIndex(ContactsContract.CommonDataKinds.Organization.SYMBOL));
                                    String phoneticName = oldCont.getString(oldCont.getColumnIndex(ContactsContract.CommonDataKinds.Organization.PHONETIC_NAME));
                                    String officeLoc = oldCont.getString(oldCont.getColumnIndex(ContactsContract.CommonDataKinds.Organization.OFFICE_LOCATION));
                                    String label = oldCont.getString(oldCont.getColumnIndex(ContactsContract.CommonDataKinds.Organization.LABEL));

                                    // Each field is equal when both sides are null or both hold
                                    // the same text; the comparison is case-sensitive. The label
                                    // only matters when the incoming type is 0.
                                    if(((td.Data1 == null && company == null) || (company != null && company.equals(td.Data1))) &&
                                       ((td.Data2 == null && jobTitle == null) || (jobTitle != null && jobTitle.equals(td.Data2))) &&
                                       ((td.Data3 == null && department == null) || (department != null && department.equals(td.Data3))) &&
                                       ((td.Data4 == null && jobDescr == null) || (jobDescr != null && jobDescr.equals(td.Data4))) &&
                                       ((td.Data5 == null && symbol == null) || (symbol != null && symbol.equals(td.Data5))) &&
                                       ((td.Data6 == null && phoneticName == null) || (phoneticName != null && phoneticName.equals(td.Data6))) &&
                                       ((td.Data7 == null && officeLoc == null) || (officeLoc != null && officeLoc.equals(td.Data7))) &&
                                       ((td.Type != 0) || (label != null && label.equals(td.Label))))
                                    {// Data is up to date
                                        inserted.add(td);
                                    }
                                    else if(!a_Merge)
                                    {// Data is not up to date
                                        inserted.add(td);
                                        // Company and title are always written, even when null.
                                        // The other fields are written only when they are present.
                                        Builder op = ContentProviderOperation.newUpdate(addCallerIsSyncAdapter(ContentUris.withAppendedId(
                                                ContactsContract.Data.CONTENT_URI, aId), isSyncAdapter))
                                                .withValue(ContactsContract.CommonDataKinds.Organization.COMPANY, td.Data1)
                                                .withValue(ContactsContract.CommonDataKinds.Organization.TITLE, td.Data2);

                                        if(td.Data3 != null)
                                            op.withValue(ContactsContract.CommonDataKinds.Organization.DEPARTMENT, td.Data3);
                                        if(td.Data4 != null)
                                            op.withValue(ContactsContract.CommonDataKinds.Organization.JOB_DESCRIPTION, td.Data4);
                                        if(td.Data5 != null)
                                            op.withValue(ContactsContract.CommonDataKinds.Organization.SYMBOL, td.Data5);
                                        if(td.Data6 != null)
                                            op.withValue(ContactsContract.CommonDataKinds.Organization.PHONETIC_NAME, td.Data6);
                                        if(td.Data7 != null)
                                            op.withValue(ContactsContract.CommonDataKinds.Organization.OFFICE_LOCATION, td.Data7);
                                        if(td.Label != null)
                                            op.withValue(ContactsContract.CommonDataKinds.Organization.LABEL, td.Label);
                                        ops.add(op);
                                    }
                                }
                                else if(!a_Merge)
                                {// Data is not up to date (to be removed)
                                    ops.add(ContentProviderOperation.newDelete(addCallerIsSyncAdapter(ContentUris.withAppendedId(
                                            ContactsContract.Data.CONTENT_URI, aId), isSyncAdapter)));
                                }
                            }
                            else if(!a_Merge)
                            {// Data is not up to date (to be removed)
                                ops.add(ContentProviderOperation.newDelete(addCallerIsSyncAdapter(ContentUris.withAppendedId(
                                        ContactsContract.Data.CONTENT_URI, aId), isSyncAdapter)));
                            }
                        }
                        else if(ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE.equalsIgnoreCase(mime))
                        {
                            aId = oldCont.getLong(oldCont.getColumnIndex(ContactsContract.CommonDataKinds.Phone._ID));
                            int type;
                            String s = oldCont.getString(oldCont.getColumnIndex(ContactsContract.CommonDataKinds.Phone.TYPE));

                            // An empty or null phone type defaults to TYPE_MOBILE for counting and
                            // support checks.
                            if(s == null || s.length() == 0)
                                type = ContactsContract.CommonDataKinds.Phone.TYPE_MOBILE;
                            else
                                type = oldCont.getInt(oldCont.getColumnIndex(ContactsContract.CommonDataKinds.Phone.TYPE));

                            if(newPhones != null && !newPhones.isEmpty())
                            {
							// In case there are several phone numbers with the same type
                                Integer typeCount = (Integer)phoneTypesCount.get(type);
                                typeCount = (typeCount == null) ? 1 : (typeCount + 1);
                                phoneTypesCount.put(type, typeCount);

                                TDataType td = getData(newPhones, type, typeCount - 1);
                                if(td != null)
                                {
                                    String phone = oldCont.getString(oldCont.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER));
                                    String label = oldCont.getString(oldCont.getColumnIndex(ContactsContract.CommonDataKinds.Phone.LABEL));

                                    if(phone != null && phone.equalsIgnoreCase(td.Data1) &&
                                        ((td.Type != 0) || (label != null && label.equals(td.Label))))
                                    {// Data is up to date
                                        inserted.add(td);
                                    }
                                    else if(!a_Merge)
                                    {// Data is not up to date
                                        inserted.add(td);
                                        if(td.Type != 0)
                                        {
                                            // With a non-zero type only the number column is
                                            // rewritten, and the stored label is kept.
                                            ops.add(ContentProviderOperation.newUpdate(addCallerIsSyncAdapter(ContentUris.withAppendedId(
                                                    ContactsContract.Data.CONTENT_URI, aId), isSyncAdapter)).withValue(ContactsContract.CommonDataKinds.Phone.DATA, td.Data1));
                                        }
                                        else
                                        {
                                            ops.add(ContentProviderOperation.newUpdate(addCallerIsSyncAdapter(ContentUris.withAppendedId(
                                                    ContactsContract.Data.CONTENT_URI, aId), isSyncAdapter))
                                                     .withValue(ContactsContract.CommonDataKinds.Phone.NUMBER, td.Data1)
                                                     .withValue(ContactsContract.CommonDataKinds.Phone.LABEL, td.Label));
                                        }
                                    }
                                }
                                else if(!a_Merge && isSupported(iFields, 115, getSyncAttributeFromType(115, type)))
                                {// Data is not up to date (to be removed)
                                    ops.add(ContentProviderOperation.newDelete(addCallerIsSyncAdapter(ContentUris.withAppendedId(
                                            ContactsContract.Data.CONTENT_URI, aId), isSyncAdapter)));
                                }
                            }
                            else if(!a_Merge && isSupported(iFields, 115, getSyncAttributeFromType(115, type)))
                            {// Data is not up to date (to be removed)
                                ops.add(ContentProviderOperation.newDelete(addCallerIsSyncAdapter(ContentUris.withAppendedId(
                                        ContactsContract.Data.CONTENT_URI, aId), isSyncAdapter)));
                            }
                        }
                        else if(ContactsContract.CommonDataKinds.Email.CONTENT_ITEM_TYPE.equalsIgnoreCase(mime))
                        {
                            aId = oldCont.getLong(oldCont.getColumnIndex(ContactsContract.CommonDataKinds.Email._ID));
                            int type;
                            String s = oldCont.getString(oldCont.getColumnIndex(ContactsContract.CommonDataKinds.Email.TYPE));

                            // An empty or null email type defaults to TYPE_OTHER.
                            if(s == null || s.length() == 0)
                                type = ContactsContract.CommonDataKinds.Email.TYPE_OTHER;
                            else
                                type = oldCont.getInt(oldCont.getColumnIndex(ContactsContract.CommonDataKinds.Email.TYPE));

                            if(newEmails != null && !newEmails.isEmpty())
                            {
							// In case there are several emails with the same type
                                Integer typeCount = (Integer)emailTypesCount.get(new Integer(type));
                                typeCount = (typeCount == null) ? new Integer(1) : new Integer(typeCount.intValue() + 1);
                                emailTypesCount.put(new Integer(type), typeCount);

                                TDataType td = getData(newEmails, type, typeCount.intValue() - 1);
                                if(td != null)
                                {
                                    String email = oldCont.getString(oldCont.getColumnIndex(ContactsContract.CommonDataKinds.Email.DATA));
                                    String label = oldCont.getString(oldCont.getColumnIndex(ContactsContract.CommonDataKinds.Email.LABEL));

                                    if(email != null && email.equalsIgnoreCase(td.Data1) &&
                                        ((td.Type != 0) || (label != null && label.equals(td.Label))))
                                    {// Data is up to date
                                        inserted.add(td);
                                    }
                                    else if(!a_Merge)
                                    {// Data is not up to date
                                        inserted.add(td);

                                        if(td.Type != 0)
                                        {
                                            ops.add(ContentProviderOperation.newUpdate(addCallerIsSyncAdapter(ContentUris.withAppendedId(
                                                    ContactsContract.Data.CONTENT_URI, aId), isSyncAdapter)).withValue(ContactsContract.CommonDataKinds.Email.DATA, td.Data1));
                                        }
                                        else
                                        {
                                            ops.add(ContentProviderOperation.newUpdate(addCallerIsSyncAdapter(ContentUris.withAppendedId(
                                                    ContactsContract.Data.CONTENT_URI, aId), isSyncAdapter)).withValue(ContactsContract.CommonDataKinds.Email.DATA, td.Data1).withValue(ContactsContract.CommonDataKinds.Email.LABEL, td.Label));
                                        }
                                    }
                                }
                                else if(!a_Merge && isSupported(iFields, 103, getSyncAttributeFromType(103, type)))
                                {// Data is not up to date (to be removed)
                                    ops.add(ContentProviderOperation.newDelete(addCallerIsSyncAdapter(ContentUris.withAppendedId(
                                            ContactsContract.Data.CONTENT_URI, aId), isSyncAdapter)));
                                }
                            }
                            else if(!a_Merge && isSupported(iFields, 103, getSyncAttributeFromType(103, type)))
                            {// Data is not up to date (to be removed)
                                ops.add(ContentProviderOperation.newDelete(addCallerIsSyncAdapter(ContentUris.withAppendedId(
                                        ContactsContract.Data.CONTENT_URI, aId), isSyncAdapter)));
                            }
                        }
                        else if(ContactsContract.CommonDataKinds.Im.CONTENT_ITEM_TYPE.equalsIgnoreCase(mime))
                        {
                            aId = oldCont.getLong(oldCont.getColumnIndex(ContactsContract.CommonDataKinds.Im._ID));
                            int type = oldCont.getInt(oldCont.getColumnIndex(ContactsContract.CommonDataKinds.Im.TYPE));
                            int protocol = oldCont.getInt(oldCont.getColumnIndex(ContactsContract.CommonDataKinds.Im.PROTOCOL));

                            if(newIms != null && !newIms.isEmpty())
                            {
							// In case there are several IMs with the same type
                                Integer typeCount = (Integer)imTypesCount.get(new Integer(getSyncImAttributeFromTypeAndProtocol(type, protocol)));
                                // Occurrences are counted per combined type and protocol value,
                                // not per type alone, because IM rows are matched on both. Two
                                // rows of the same type with different protocols therefore each
                                // start at occurrence 0.
                                typeCount = (typeCount == null) ? new Integer(1) : new Integer(typeCount.intValue() + 1);
                                imTypesCount.put(new Integer(getSyncImAttributeFromTypeAndProtocol(type, protocol)), typeCount);

                                // The match uses type and protocol, and the occurrence index is
                                // zero-based. The first matching row gets index 0, the second gets
                                // index 1, and so on.
                                TDataType td = getImData(newIms, type, protocol, typeCount.intValue() - 1);
                                if(td != null)
                                {
                                    String im = oldCont.getString(oldCont.getColumnIndex(ContactsContract.CommonDataKinds.Im.DATA));
                                    String custom = oldCont.getString(oldCont.getColumnIndex(ContactsContract.CommonDataKinds.Im.CUSTOM_PROTOCOL));
                                    String label = oldCont.getString(oldCont.getColumnIndex(ContactsContract.CommonDataKinds.Im.LABEL));

                                    // A row is current only when the address, the protocol and,
                                    // for custom protocols, the custom name, all match ignoring
                                    // case. The label must also match when the type is 0.
                                    if(im != null && im.equalsIgnoreCase(td.Data1) && (protocol == td.Protocol) &&
                                        (protocol != ContactsContract.CommonDataKinds.Im.PROTOCOL_CUSTOM ||
                                         (custom != null && custom.equalsIgnoreCase(td.Data3))) &&
                                        ((td.Type != 0) || (label != null && label.equals(td.Label))))
                                    {// Data is up to date
                                        inserted.add(td);
                                    }
                                    else if(!a_Merge)
                                    {// Data is not up to date
                                        inserted.add(td);

                                        // Both branches write the same four columns, including the
                                        // label and the custom protocol, even when these are null.
                                        if(td.Type != 0)
                                        {
                                            ops.add(ContentProviderOperation.newUpdate(addCallerIsSyncAdapter(ContentUris.withAppendedId(
                                                    ContactsContract.Data.CONTENT_URI, aId), isSyncAdapter))
                                                    .withValue(ContactsContract.CommonDataKinds.Im.DATA, td.Data1)
                                                    .withValue(ContactsContract.CommonDataKinds.Im.LABEL, td.Label)
                                                    .withValue(ContactsContract.CommonDataKinds.Im.PROTOCOL, Integer.valueOf(td.Protocol))
                                                    .withValue(ContactsContract.CommonDataKinds.Im.CUSTOM_PROTOCOL, td.Data3));
                                        }
                                        else
                                        {
                                            ops.add(ContentProviderOperation.newUpdate(addCallerIsSyncAdapter(ContentUris.withAppendedId(
                                                    ContactsContract.Data.CONTENT_URI, aId), isSyncAdapter))
                                                    .withValue(ContactsContract.CommonDataKinds.Im.DATA, td.Data1)
                                                    .withValue(ContactsContract.CommonDataKinds.Im.LABEL, td.Label)
                                                    .withValue(ContactsContract.CommonDataKinds.Im.PROTOCOL, Integer.valueOf(td.Protocol))
                                                    .withValue(ContactsContract.CommonDataKinds.Im.CUSTOM_PROTOCOL, td.Data3));
                                        }
                                    }
                                }
                                else if(!a_Merge && isSupported(iFields, 1100, getSyncImAttributeFromTypeAndProtocol(type, protocol)))
                                {// Data is not up to date (to be removed)
                                    ops.add(ContentProviderOperation.newDelete(addCallerIsSyncAdapter(ContentUris.withAppendedId(
                                            ContactsContract.Data.CONTENT_URI, aId), isSyncAdapter)));
                                }
                            }
                            else if(!a_Merge && isSupported(iFields, 1100, getSyncImAttributeFromTypeAndProtocol(type, protocol)))
                            {// Data is not up to date (to be removed)
                                ops.add(ContentProviderOperation.newDelete(addCallerIsSyncAdapter(ContentUris.withAppendedId(
                                        ContactsContract.Data.CONTENT_URI, aId), isSyncAdapter)));
                            }
                        }
                        else if(ContactsContract.CommonDataKinds.StructuredPostal.CONTENT_ITEM_TYPE.equalsIgnoreCase(mime))
                        {
                            aId = oldCont.getLong(oldCont.getColumnIndex(ContactsContract.CommonDataKinds.StructuredPostal._ID));
                            int type = oldCont.getInt(oldCont.getColumnIndex(ContactsContract.CommonDataKinds.StructuredPostal.TYPE));

                            if(newAddress != null && newAddress.size() > 0)
                            {
							// In case there are several addresses with the same type
                                Integer typeCount = (Integer)addrTypesCount.get(new Integer(type));
                                typeCount = (typeCount == null) ? new Integer(1) : new Integer(typeCount.intValue() + 1);
                                addrTypesCount.put(new Integer(type), typeCount);

                                TDataType td = getData(newAddress, type, typeCount.intValue() - 1);
                                if(td != null)
                                {
                                    String pobox = oldCont.getString(oldCont.getColumnIndex(ContactsContract.CommonDataKinds.StructuredPostal.POBOX));
                                    String neighborhood = oldCont.getString(oldCont.getColumnIndex(ContactsContract.CommonDataKinds.StructuredPostal.NEIGHBORHOOD));
                                    String street = oldCont.getString(oldCont.getColumnIndex(ContactsContract.CommonDataKinds.StructuredPostal.STREET));
                                    String city = oldCont.getString(oldCont.getColumnIndex(ContactsContract.CommonDataKinds.StructuredPostal.CITY));
                                    String region = oldCont.getString(oldCont.getColumnIndex(ContactsContract.CommonDataKinds.StructuredPostal.REGION));
                                    String postcode = oldCont.getString(oldCont.getColumnIndex(ContactsContract.CommonDataKinds.StructuredPostal.POSTCODE));
                                    String country = oldCont.getString(oldCont.getColumnIndex(ContactsContract.CommonDataKinds.StructuredPostal.COUNTRY));

                                    // The address is compared only on supported components. A
                                    // difference in an unsupported one does not cause an update.
                                    boolean[] supportedComponents = getAddrSupportedComponents(iFields);

                                    // The post office box check comes first. Any supported
                                    // component that differs makes the whole address stale.
                                    if((supportedComponents[1] && ((td.Data3 != null || pobox != null) && (pobox == null || !pobox.equals(td.Data3)))) ||
                                       (supportedComponents[0] && ((td.Data2 != null || street != null) && (street == null || !street.equals(td.Data2)))) ||
                                       (supportedComponents[2] && ((td.Data4 != null || neighborhood != null) && (neighborhood == null || !neighborhood.equals(td.Data4)))) ||
                                       (supportedComponents[3] && ((td.Data5 != null || city != null) && (city == null || !city.equals(td.Data5)))) ||
                                       (supportedComponents[4] && ((td.Data6 != null || region != null) && (region == null || !region.equals(td.Data6)))) ||
                                       (supportedComponents[5] && ((td.Data7 != null || postcode != null) && (postcode == null || !postcode.equals(td.Data7)))) ||
                                       (supportedComponents[6] && ((td.Data8 != null || country != null) && (country == null || !country.equals(td.Data8)))))
                                    {
                                        // In merge mode a differing address is left untouched and
                                        // also kept out of the inserted list. The continue jumps
                                        // to the loop condition, so the cursor still advances. The
                                        // same address can still be added as a new row by the
                                        // insert step after the loop.
                                        if(a_Merge)
                                            continue;

                                        inserted.add(td);

                                        Builder op = ContentProviderOperation.newUpdate(addCallerIsSyncAdapter(ContentUris.withAppendedId(
                                                ContactsContract.Data.CONTENT_URI, aId), isSyncAdapter));

                                        if(td.Data3 != null)
                                            op.withValue(ContactsContract.CommonDataKinds.StructuredPostal.POBOX, td.Data3);
                                        if(td.Data2 != null)
                                            op.withValue(ContactsContract.CommonDataKinds.StructuredPostal.STREET, td.Data2);
                                        if(td.Data4 != null)
                                            op.withValue(ContactsContract.CommonDataKinds.StructuredPostal.NEIGHBORHOOD, td.Data4);
                                        if(td.Data5 != null)
                                            op.withValue(ContactsContract.CommonDataKinds.StructuredPostal.CITY, td.Data5);
                                        if(td.Data6 != null)
                                            op.withValue(ContactsContract.CommonDataKinds.StructuredPostal.REGION, td.Data6);
                                        if(td.Data7 != null)
                                            op.withValue(ContactsContract.CommonDataKinds.StructuredPostal.POSTCODE, td.Data7);
                                        if(td.Data8 != null)
                                            op.withValue(ContactsContract.CommonDataKinds.StructuredPostal.COUNTRY, td.Data8);
                                        if(td.Label != null)
                                            op.withValue(ContactsContract.CommonDataKinds.StructuredPostal.LABEL, td.Label);
                                        ops.add(op);
                                    }
                                    else
                                        inserted.add(td);
                                }
                                else if(!a_Merge && isSupported(iFields, 100, getSyncAttributeFromType(100, type)))
                                {// Data is not up to date (to be removed)
                                    ops.add(ContentProviderOperation.newDelete(addCallerIsSyncAdapter(ContentUris.withAppendedId(
                                            ContactsContract.Data.CONTENT_URI, aId), isSyncAdapter)));
                                }
                            }
                            else if(!a_Merge && isSupported(iFields, 100, getSyncAttributeFromType(100, type)))
                            {// Data is not up to date (to be removed)
                                ops.add(ContentProviderOperation.newDelete(addCallerIsSyncAdapter(ContentUris.withAppendedId(
                                        ContactsContract.Data.CONTENT_URI, aId), isSyncAdapter)));
                            }
                        }
                    } while(oldCont.moveToNext());


                    // Add missing data (not inserted in previous step)
                    if(!nameDone && newName != null)
                    {
                        Builder op = ContentProviderOperation.newInsert(addCallerIsSyncAdapter(
                                ContactsContract.Data.CONTENT_URI, isSyncAdapter))
                                .withValue(ContactsContract.Data.RAW_CONTACT_ID, a_ContactHandle.RawContactId)
                                .withValue(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE);
                        if(newName.Data1 != null)
                            op.withValue(ContactsContract.CommonDataKinds.StructuredName.DISPLAY_NAME, newName.Data1);
                        if(newName.Data2 != null)
                            op.withValue(ContactsContract.CommonDataKinds.StructuredName.GIVEN_NAME, newName.Data2);
                        if(newName.Data3 != null)
                            op.withValue(ContactsContract.CommonDataKinds.StructuredName.FAMILY_NAME, newName.Data3);
                        if(newName.Data4 != null)
                            op.withValue(ContactsContract.CommonDataKinds.StructuredName.PREFIX, newName.Data4);
                        if(newName.Data5 != null)
                            op.withValue(ContactsContract.CommonDataKinds.StructuredName.MIDDLE_NAME, newName.Data5);
                        if(newName.Data6 != null)
                            op.withValue(ContactsContract.CommonDataKinds.StructuredName.SUFFIX, newName.Data6);
                        if(newName.Data7 != null)
                            op.withValue(ContactsContract.CommonDataKinds.StructuredName.PHONETIC_GIVEN_NAME, newName.Data7);
                        if(newName.Data8 != null)
                            op.withValue(ContactsContract.CommonDataKinds.StructuredName.PHONETIC_MIDDLE_NAME, newName.Data8);
                        if(newName.Data9 != null)
                            op.withValue(ContactsContract.CommonDataKinds.StructuredName.PHONETIC_FAMILY_NAME, newName.Data9);
                        ops.add(op);
                    }

                    if(newNicknames != null)
                    {
                        for(TDataType el : newNicknames)
                        {
                            if(!inserted.contains(el))
                            {
                                Builder op;
                                op = ContentProviderOperation.newInsert(addCallerIsSyncAdapter(
                                        ContactsContract.Data.CONTENT_URI, isSyncAdapter))
                                        .withValue(ContactsContract.CommonDataKinds.Nickname.RAW_CONTACT_ID, a_ContactHandle.RawContactId)
                                        .withValue(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.Nickname.CONTENT_ITEM_TYPE)
                                        .withValue(ContactsContract.CommonDataKinds.Nickname.TYPE, el.Type)
                                        .withValue(ContactsContract.CommonDataKinds.Nickname.NAME, el.Data1);
                                if(el.Label != null)
                                    op.withValue(ContactsContract.CommonDataKinds.Nickname.LABEL, el.Label);
                                ops.add(op);
                            }
                        }
                    }

                    if(newNotes != null)
                    {
                        for(TDataType el : newNotes)
                        {
                            // Notes with null text are never inserted.
                            if(el.Data1 != null && !inserted.contains(el))
                            {
                                ops.add(ContentProviderOperation.newInsert(addCallerIsSyncAdapter(
                                        ContactsContract.Data.CONTENT_URI, isSyncAdapter))
                                		 .withValue(ContactsContract.CommonDataKinds.Note.RAW_CONTACT_ID, a_ContactHandle.RawContactId)
                                		 .withValue(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.Note.CONTENT_ITEM_TYPE)
                                		 .withValue(ContactsContract.CommonDataKinds.Note.NOTE, el.Data1)
                                     		.withValue(ContactsContract.Data.IS_PRIMARY, el.IsPrimary ? 1 : 0));
                            }
                        }
                    }

                    // The photo is inserted only when no stored photo row was reached in the loop.
                    if(!photoDone && newPhotoData != null)
                        ops.add(ContentProviderOperation.newInsert(addCallerIsSyncAdapter(
                                ContactsContract.Data.CONTENT_URI, isSyncAdapter))
                                .withValue(ContactsContract.CommonDataKinds.Photo.RAW_CONTACT_ID, a_ContactHandle.RawContactId)
                                .withValue(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.Photo.CONTENT_ITEM_TYPE)
                                .withValue(ContactsContract.CommonDataKinds.Photo.PHOTO, newPhotoData.Blob));

                    if(!birthdayDone && newBirthday != null)
                        ops.add(ContentProviderOperation.newInsert(addCallerIsSyncAdapter(
                                ContactsContract.Data.CONTENT_URI, isSyncAdapter))
                                .withValue(ContactsContract.CommonDataKinds.Event.RAW_CONTACT_ID, a_ContactHandle.RawContactId)
                                .withValue(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.Event.CONTENT_ITEM_TYPE)
                                .withValue(ContactsContract.CommonDataKinds.Event.START_DATE, newBirthday)
                                .withValue(ContactsContract.CommonDataKinds.Event.TYPE, ContactsContract.CommonDataKinds.Event.TYPE_BIRTHDAY));

                    if(newUrls != null)
                    {
                        for(TDataType el : newUrls)
                        {
                            if(el != null && !inserted.contains(el))
                            {
                                Builder op = ContentProviderOperation.newInsert(addCallerIsSyncAdapter(
                                        ContactsContract.Data.CONTENT_URI, isSyncAdapter))
                                        .withValue(ContactsContract.CommonDataKinds.Website.RAW_CONTACT_ID, a_ContactHandle.RawContactId)
                                        .withValue(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.Website.CONTENT_ITEM_TYPE)
                                        .withValue(ContactsContract.CommonDataKinds.Website.URL, el.Data1)
                                        .withValue(ContactsContract.CommonDataKinds.Website.TYPE, el.Type)
                                        .withValue(ContactsContract.Data.IS_PRIMARY, el.IsPrimary ? 1 : 0);
                            	if(el.Label != null)
                            		op.withValue(ContactsContract.CommonDataKinds.Website.LABEL, el.Label);

                                ops.add(op);
                            }
                        }
                    }

                    if(newOrgs != null)
                    {
                        for(TDataType el : newOrgs)
                        {
                            // An organization is inserted only when it has a company or a title.
                            if(!inserted.contains(el) && (el.Data1 != null || el.Data2 != null))
                            {
                                Builder op = ContentProviderOperation.newInsert(addCallerIsSyncAdapter(
                                        ContactsContract.Data.CONTENT_URI, isSyncAdapter))
                                        .withValue(ContactsContract.CommonDataKinds.Organization.RAW_CONTACT_ID, a_ContactHandle.RawContactId)
                                        .withValue(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.Organization.CONTENT_ITEM_TYPE)
                                        .withValue(ContactsContract.CommonDataKinds.Organization.TYPE, el.Type)
                                        .withValue(ContactsContract.CommonDataKinds.Organization.COMPANY, el.Data1)
                                        .withValue(ContactsContract.CommonDataKinds.Organization.TITLE, el.Data2);

                                if(el.Data3 != null)
                                    op.withValue(ContactsContract.CommonDataKinds.Organization.DEPARTMENT, el.Data3);
                                if(el.Data4 != null)
                                    op.withValue(ContactsContract.CommonDataKinds.Organization.JOB_DESCRIPTION, el.Data4);
                                if(el.Data5 != null)
                                    op.withValue(ContactsContract.CommonDataKinds.Organization.SYMBOL, el.Data5);
                                if(el.Data6 != null)
                                    op.withValue(ContactsContract.CommonDataKinds.Organization.PHONETIC_NAME, el.Data6);
                                if(el.Data7 != null)
                                    op.withValue(ContactsContract.CommonDataKinds.Organization.OFFICE_LOCATION, el.Data7);
                                if(el.Label != null)
                                    op.withValue(ContactsContract.CommonDataKinds.Organization.LABEL, el.Label);
                                ops.add(op);
                            }
                        }
                    }


                    if(newPhones != null)
                    {
                        for(TDataType el : newPhones)
                        {
                            if(!inserted.contains(el) && (el.Data1 != null))
                            {
                                Builder op = ContentProviderOperation.newInsert(addCallerIsSyncAdapter(
                                        ContactsContract.Data.CONTENT_URI, isSyncAdapter))
                                        .withValue(ContactsContract.CommonDataKinds.Phone.RAW_CONTACT_ID, a_ContactHandle.RawContactId)
                                        .withValue(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE)
                                        .withValue(ContactsContract.CommonDataKinds.Phone.NUMBER, el.Data1)
                                        .withValue(ContactsContract.CommonDataKinds.Phone.TYPE, el.Type)
                                        .withValue(ContactsContract.Data.IS_PRIMARY, el.IsPrimary ? 1 : 0);
                            	if(el.Label != null)
                            		op.withValue(ContactsContract.CommonDataKinds.Phone.LABEL, el.Label);
                                ops.add(op);
                            }
                        }
                    }

                    if(newEvents != null)
                    {
                        for(TDataType el : newEvents)
                        {
                            if(!inserted.contains(el) && (el.Data1 != null))
                            {
                                Builder op = ContentProviderOperation.newInsert(addCallerIsSyncAdapter(
                                        ContactsContract.Data.CONTENT_URI, isSyncAdapter))
                                        .withValue(ContactsContract.CommonDataKinds.Event.RAW_CONTACT_ID, a_ContactHandle.RawContactId)
                                        .withValue(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.Event.CONTENT_ITEM_TYPE)
                                        .withValue(ContactsContract.CommonDataKinds.Event.START_DATE, el.Data1)
                                        .withValue(ContactsContract.CommonDataKinds.Event.TYPE, el.Type)
                                        .withValue(ContactsContract.Data.IS_PRIMARY, el.IsPrimary ? 1 : 0);
                            	if(el.Label != null)
                            		op.withValue(ContactsContract.CommonDataKinds.Event.LABEL, el.Label);
                                ops.add(op);
                            }
                        }
                    }

                    if(newEmails != null)
                    {
                        for(TDataType el : newEmails)
                        {
                            if(!inserted.contains(el) && (el.Data1 != null))
                            {
                                Builder op = ContentProviderOperation.newInsert(addCallerIsSyncAdapter(
                                        ContactsContract.Data.CONTENT_URI, isSyncAdapter))
                                        .withValue(ContactsContract.CommonDataKinds.Email.RAW_CONTACT_ID, a_ContactHandle.RawContactId)
                                        .withValue(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.Email.CONTENT_ITEM_TYPE)
                                        .withValue(ContactsContract.CommonDataKinds.Email.DATA, el.Data1)
                                        .withValue(ContactsContract.CommonDataKinds.Email.TYPE, el.Type)
                                        .withValue(ContactsContract.Data.IS_PRIMARY, el.IsPrimary ? 1 : 0);
                            	if(el.Label != null)
                            		op.withValue(ContactsContract.CommonDataKinds.Email.LABEL, el.Label);
                                ops.add(op);
                            }
                        }
                    }

                    if(newIms != null)
                    {
                        for(TDataType el : newIms)
                        {
                            if(!inserted.contains(el) && (el.Data1 != null))
                            {
                                Builder op = ContentProviderOperation.newInsert(addCallerIsSyncAdapter(
                                        ContactsContract.Data.CONTENT_URI, isSyncAdapter))
                                        .withValue(ContactsContract.CommonDataKinds.Im.RAW_CONTACT_ID, a_ContactHandle.RawContactId)
                                        .withValue(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.Im.CONTENT_ITEM_TYPE)
                                        .withValue(ContactsContract.CommonDataKinds.Im.TYPE, el.Type)
                                        .withValue(ContactsContract.CommonDataKinds.Im.DATA, el.Data1)
                                        .withValue(ContactsContract.CommonDataKinds.Im.PROTOCOL, el.Protocol)
                                        .withValue(ContactsContract.Data.IS_PRIMARY, el.IsPrimary ? 1 : 0);
                            	if(el.Label != null)
                            		op.withValue(ContactsContract.CommonDataKinds.Im.LABEL, el.Label);
                                if(el.Data3 != null)
                                    op.withValue(ContactsContract.CommonDataKinds.Im.CUSTOM_PROTOCOL, el.Data3);
                                ops.add(op);
                            }
                        }
                    }

                    if(newAddress != null)
                    {
                        for(TDataType el : newAddress)
                        {
                            // An address with every component null is not inserted. The label
                            // alone does not count.
                            if(!inserted.contains(el) && (el.Data2 != null || el.Data3 != null ||
                               el.Data8 != null || el.Data4 != null || el.Data5 != null ||
                               el.Data6 != null || el.Data7 != null))
                            {
                                Builder op = ContentProviderOperation.newInsert(addCallerIsSyncAdapter(
                                        ContactsContract.Data.CONTENT_URI, isSyncAdapter))
                                        .withValue(ContactsContract.CommonDataKinds.StructuredPostal.RAW_CONTACT_ID, a_ContactHandle.RawContactId)
                                        .withValue(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.StructuredPostal.CONTENT_ITEM_TYPE)
                                        .withValue(ContactsContract.CommonDataKinds.StructuredPostal.TYPE, el.Type)
                                        .withValue(ContactsContract.Data.IS_PRIMARY, el.IsPrimary ? 1 : 0);

                                if(el.Data3 != null)
                                    op.withValue(ContactsContract.CommonDataKinds.StructuredPostal.POBOX, el.Data3);
                                if(el.Data2 != null)
                                    op.withValue(ContactsContract.CommonDataKinds.StructuredPostal.STREET, el.Data2);
                                if(el.Data4 != null)
                                    op.withValue(ContactsContract.CommonDataKinds.StructuredPostal.NEIGHBORHOOD, el.Data4);
                                if(el.Data5 != null)
                                    op.withValue(ContactsContract.CommonDataKinds.StructuredPostal.CITY, el.Data5);
                                if(el.Data6 != null)
                                    op.withValue(ContactsContract.CommonDataKinds.StructuredPostal.REGION, el.Data6);
                                if(el.Data7 != null)
                                    op.withValue(ContactsContract.CommonDataKinds.StructuredPostal.POSTCODE, el.Data7);
                                if(el.Data8 != null)
                                    op.withValue(ContactsContract.CommonDataKinds.StructuredPostal.COUNTRY, el.Data8);
                                if(el.Label != null)
                                    op.withValue(ContactsContract.CommonDataKinds.StructuredPostal.LABEL, el.Label);
                                ops.add(op);
                            }
                        }
                    }

                    // Update times contacted & starred on the raw contact
					if(newTimesContacted >= 0 || ( newStarred >= 0 && isSupported(iFields, 1315, 0) ))
					{
						Builder b = ContentProviderOperation.newUpdate(addCallerIsSyncAdapter(a_ContactHandle.getRawContactBasedUri(), isSyncAdapter));
						if(newStarred >= 0 && isSupported(iFields, 1315, 0) )
						{
							b.withValue(ContactsContract.Contacts.STARRED, newStarred);
						}
						if(newTimesContacted >= 0)
						{
							b.withValue(ContactsContract.Contacts.TIMES_CONTACTED, newTimesContacted);
						}
						ops.add(b);
					}
                }

                // The cursor is closed whether or not it had rows. If building the operations
                // throws, it is left open.
                if(oldCont != null)
                    oldCont.close();
            }

        return ops;
    }
}
