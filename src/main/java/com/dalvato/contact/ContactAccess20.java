package com.dalvato.contact;

import android.content.BroadcastReceiver;
import android.content.ContentProviderOperation;
import android.content.ContentProviderOperation.Builder;
import android.content.ContentProviderResult;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.OperationApplicationException;
import android.content.res.Resources;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.RemoteException;
import android.provider.ContactsContract;
import android.provider.ContactsContract.AggregationExceptions;
import android.provider.ContactsContract.CommonDataKinds;
import android.provider.ContactsContract.CommonDataKinds.GroupMembership;
import android.provider.ContactsContract.CommonDataKinds.Im;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.CommonDataKinds.Photo;
import android.provider.ContactsContract.CommonDataKinds.StructuredName;
import android.provider.ContactsContract.Contacts;
import android.provider.ContactsContract.Data;
import android.provider.ContactsContract.Groups;
import android.provider.ContactsContract.QuickContact;
import android.provider.ContactsContract.RawContacts;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;

import com.dalvato.account.ContactAccount;
import com.dalvato.account.ContactAccount20;
import com.dalvato.account.ContactAccountAccess20;
import com.dalvato.account.ContactAccountFactory;
import com.dalvato.app.AppConfig;
import com.dalvato.sync.client.engine.pim.api.Contact;
import com.dalvato.sync.client.engine.pim.api.ContactEx;
import com.dalvato.sync.client.engine.pim.api.IFields;
import com.dalvato.tools.ImageTools;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import junit.framework.Assert;

/**
 * Extends ContactAccess and works through its inherited state: mContext for every resolver call
 * and broadcast, mNativeQueryHandler for the asynchronous list queries, and mEmptyContactHandle as
 * the shared not-found result of two lookups. Instances declare no fields of their own. The only
 * other shared state is the static default account below, which every new instance rebinds to its
 * own context.
 */
public class ContactAccess20 extends ContactAccess
{

    /**
     * Column positions within METHODS_PROJECTION, which ContactField20 reads by index: 0 is
     * Data._ID, 1 MIMETYPE, 2 IS_PRIMARY, 3 DATA1, 4 DATA2 and 5 DATA3. A phone row keeps its
     * number in DATA1, its type code in DATA2 and its custom label in DATA3, which is why the
     * three phone constants are 3, 4 and 5.
     */
    private static final int MIME_TYPE_COLUMN = 1;
    private static final int IS_PRIMARY_COLUMN = 2;
    private static final int PHONE_NUMBER_COLUMN = 3;
    private static final int PHONE_TYPE_COLUMN = 4;
    private static final int PHONE_LABEL_COLUMN = 5;

    /**
     * Position of Data._ID, the data row id that ContactField20 appends to the query URI to form
     * FieldUri.
     */
    private static final int ID_COLUMN = 0;

    /**
     * Website rows use the same DATA1, DATA2, DATA3 layout as phones: the URL, its type code and
     * its custom label.
     */
    private static final int WEBSITE_COLUMN = 3;
    private static final int WEBSITE_TYPE_COLUMN = 4;
    private static final int WEBSITE_LABEL_COLUMN = 5;

    /**
     * Postal columns: index 3 is DATA1, the formatted address, and indexes 6 to 12 are DATA4
     * through DATA10. ContactField20 copies these into Data2 to Data8 as street, PO box,
     * neighborhood, city, region, postcode and country. Indexes 4 and 5 hold the type code and
     * label, as for the other kinds.
     */
    private static final int POSTAL_FORMATTED_ADDRESS = 3;
    private static final int POSTAL_TYPE_COLUMN = 4;
    private static final int POSTAL_LABEL_COLUMN = 5;
    private static final int POSTAL_STREET = 6;
    private static final int POSTAL_POBOX = 7;
    private static final int POSTAL_NEIGHBORHOOD = 8;
    private static final int POSTAL_CITY = 9;
    private static final int POSTAL_REGION = 10;
    private static final int POSTAL_POSTCODE = 11;
    private static final int POSTAL_COUNTRY = 12;

    /**
     * Email rows keep the address in DATA1, the type code in DATA2 and the label in DATA3.
     */
    private static final int EMAIL_DATA_COLUMN = 3;
    private static final int EMAIL_TYPE_COLUMN = 4;
    private static final int EMAIL_LABEL_COLUMN = 5;

    /**
     * IM rows use two columns beyond the shared layout: index 7 is DATA5, the protocol code, and
     * index 8 is DATA6, the custom protocol name that applies when the protocol is custom.
     */
    private static final int IM_DATA_COLUMN = 3;
    private static final int IM_TYPE_COLUMN = 4;
    private static final int IM_LABEL = 5;
    private static final int IM_PROTOCOL = 7;
    private static final int IM_CUSTOM_PROTOCOL = 8;

    /**
     * Nickname rows keep the name in DATA1, the type code in DATA2 and the label in DATA3.
     */
    private static final int NICKNAME_COLUMN = 3;
    private static final int NICKNAME_TYPE_COLUMN = 4;
    private static final int NICKNAME_LABEL_COLUMN = 5;

    /**
     * Index 8 is DATA6, which holds the job description in an organization row.
     */
    private static final int JOB_COLUMN = 8;

    /**
     * A note row keeps its text in DATA1.
     */
    private static final int NOTE_COLUMN = 3;

    /**
     * Structured name parts after the display, given and family names: index 6 is DATA4 (prefix),
     * 7 is DATA5 (middle name) and 8 is DATA6 (suffix).
     */
    private static final int PREFIX_COLUMN = 6;

    private static final int SUFFIX_COLUMN = 8;

    private static final int MIDDLE_NAME_COLUMN = 7;

    /**
     * Organization layout: index 3 is DATA1 (company), 4 and 5 are the type code and label, 6 is
     * DATA4 (title), 7 is DATA5 (department) and 9 is DATA7 (symbol).
     */
    private static final int COMPANY_COLUMN = 3;

    private static final int ORGANIZATION_TYPE_COLUMN = 4;
    private static final int COMPANY_LABEL_COLUMN = 5;
    private static final int TITLE_COLUMN = 6;
    private static final int SYMBOL_COLUMN = 9;
    private static final int DEPARTEMENT_COLUMN = 7;

    /**
     * The first three structured-name columns: DATA1 display name, DATA2 given name, DATA3 family
     * name.
     */
    private static final int DISPLAY_NAME_COLUMN = 3;
    private static final int GIVEN_NAME_COLUMN = 4;
    private static final int FAMILY_NAME_COLUMN = 5;

    /**
     * The phonetic parts of a structured name sit in DATA7, DATA8 and DATA9, at indexes 9, 10 and
     * 11.
     */
    private static final int PHONETIC_GIVEN_NAME_COLUMN = 9;
    private static final int PHONETIC_MIDDLE_NAME_COLUMN = 10;
    private static final int PHONETIC_FAMILY_NAME_COLUMN = 11;

    /**
     * Index 10 is DATA8. In an organization row that column holds the phonetic company name, which
     * ContactField20 stores in Data6.
     */
    private static final int PHONETIC_NAME_COLUMN = 10;

    /**
     * Event rows keep the start date in DATA1, the type code in DATA2 and the label in DATA3.
     */
    private static final int EVENT_COLUMN = 3;
    private static final int EVENT_TYPE_COLUMN = 4;
    private static final int EVENT_LABEL_COLUMN = 5;

    /**
     * Index 13 is DATA15, the blob column in which a photo row keeps its image bytes.
     */
    private static final int PHOTO_COLUMN = 13;

    /**
     * Index 11 is DATA9, the office location of an organization row.
     */
    private static final int OFFICE_LOCATION_COLUMN = 11;

    /**
     * Maximum number of operations executed in a single content provider
     */
    private static final int MAX_CONTENT_PROVIDER_OPERATIONS = 490;

    /**
     * Read by position in getContactHandleWithIm: column 0 fills ContactId, 1 fills RawContactId
     * and 2 fills LookupKey of the returned handle.
     */
    private static final String[] PROJECTION_ID =
    {
        ContactsContract.Data.CONTACT_ID,
        ContactsContract.Data.RAW_CONTACT_ID,
        ContactsContract.Contacts.LOOKUP_KEY
    };


    /**
     * Nine columns for the most-frequently-used list of getContactsOfGroup. _ID fills positions 0
     * and 4 to 7, so display name, starred and photo id stay at 1 to 3 as in CONTACTS_PROJECTION,
     * and TIMES_CONTACTED lands at index 8.
     */
    private static final String[] PROJECTION_GROUP_MOST_FREQUENTLY_USED = {
        ContactsContract.Contacts._ID, ContactsContract.Contacts.DISPLAY_NAME, ContactsContract.Contacts.STARRED,
        ContactsContract.Contacts.PHOTO_ID, ContactsContract.Contacts._ID, ContactsContract.Contacts._ID,
        ContactsContract.Contacts._ID, ContactsContract.Contacts._ID, ContactsContract.Contacts.TIMES_CONTACTED
    };

    /**
     * For fetching contact _ID, status of starred and times contacted
     */
    private static final String[] PROJECTION_GROUP_BY_ACCOUNTD = { ContactsContract.Contacts._ID,
        ContactsContract.Contacts.STARRED, ContactsContract.Data.TIMES_CONTACTED };

    /**
     * Columns of the contact list queries that use it: _ID, DISPLAY_NAME, STARRED and PHOTO_ID at
     * indexes 0 to 3. Rows from any of those queries can therefore be read the same way.
     */
    private static final String[] CONTACTS_PROJECTION =
    {
        ContactsContract.Contacts._ID, ContactsContract.Contacts.DISPLAY_NAME, ContactsContract.Contacts.STARRED,
        ContactsContract.Contacts.PHOTO_ID
    };

    /**
     * CONTACTS_PROJECTION followed by DATA1, which holds the address when queried through the
     * email URI, and CONTACT_ID. Used by startContactListWithEmailQuery.
     */
    private static final String[] CONTACTS_PROJECTION_WITH_EMAIL =
    {
        ContactsContract.Contacts._ID, ContactsContract.Contacts.DISPLAY_NAME, ContactsContract.Contacts.STARRED,
        ContactsContract.Contacts.PHOTO_ID,
        ContactsContract.Data.DATA1, ContactsContract.Data.CONTACT_ID
    };

    /**
     * Projection for field reads. The index constants above and ContactField20 rely on this column
     * order, so a column inserted or moved here shifts every index after it. DATA15 sits at 13 and
     * RAW_CONTACT_ID at 14.
     */
    private static final String[] METHODS_PROJECTION =
    {
        ContactsContract.Data._ID,
        ContactsContract.Data.MIMETYPE,
        ContactsContract.Data.IS_PRIMARY,
        ContactsContract.Data.DATA1,
        ContactsContract.Data.DATA2,
        ContactsContract.Data.DATA3,
        ContactsContract.Data.DATA4,
        ContactsContract.Data.DATA5,
        ContactsContract.Data.DATA6,
        ContactsContract.Data.DATA7,
        ContactsContract.Data.DATA8,
        ContactsContract.Data.DATA9,
        ContactsContract.Data.DATA10,
        ContactsContract.Data.DATA15,
        ContactsContract.Data.RAW_CONTACT_ID
    };

    /**
     * Index of RAW_CONTACT_ID in METHODS_PROJECTION, the position from which ContactField20 reads
     * RawContactId.
     */
    private static final int RAW_CONTACT_ID_COLUMN = 14;

    /**
     * Single-column projection for getGroups, so only group titles are returned.
     */
    private static final String[] GROUPS_PROJECTION =
    {
        ContactsContract.Groups.TITLE
    };

    /**
     * Titles and system id of the built-in groups. getGroups excludes groups by the two titles.
     * The My Contacts title also names the group in the CONTENT_GROUP_URI paths of
     * queryContactList and getContactsOfGroup, where the same literals are written out.
     */
    private static final String GROUP_NAME_MY_CONTACTS = "System Group: My Contacts";
    private static final String GROUP_SYSTEM_ID_MY_CONTACTS = "Contacts";

    private static final String GROUP_NAME_STARRED = "Starred in Android";

    /**
     * SQLite ORDER BY expression giving the number of days from today to the next occurrence of
     * the date in data1. data1 is expected as YYYY-MM-DD, so substr(data1, 6, 5) is its MM-DD
     * part. Case one: this year's occurrence is already past, so its difference is negative and
     * next year's is measured instead; a date 5 days ago gives about 360. Case two: when the
     * stored year is later than the current one, the text subtraction compares the leading year
     * numbers and the full stored date is used. Otherwise this year's occurrence is used, giving 0
     * for today.
     */
    public static final String BIRTHDAY_ORDER_BY = "case " +
                                                   "when (julianday(substr(date('now', 'start of day'), 1, 4) || '-' || substr(data1, 6, 5)) - julianday('now', 'start of day') < 0 ) then (julianday(substr(date('now', 'start of day', '+1 year'), 1, 4) || '-' || substr(data1, 6, 5)) - julianday('now', 'start of day') ) " +
                                                   "when ((date(data1 , 'start of year')) - date('now', 'start of year') >= 1) then (julianday(date(data1, 'start of day')) - julianday('now', 'start of day') ) " +
                                                   "else (julianday(substr(date('now', 'start of day'), 1, 4) || '-' || substr(data1, 6, 5)) - julianday('now', 'start of day')) " +
                                                   "end";

    /**
     * Columns of the birthday list in getContactsOfGroup: contact id, display name, starred, the
     * event start date, the data row id and the photo id.
     */
    private static final String[] BIRTHDAY_PROJECTION =
    {
        ContactsContract.CommonDataKinds.Event.CONTACT_ID, ContactsContract.CommonDataKinds.Event.DISPLAY_NAME,
        ContactsContract.CommonDataKinds.Event.STARRED, ContactsContract.CommonDataKinds.Event.START_DATE,
        ContactsContract.CommonDataKinds.Event._ID, ContactsContract.CommonDataKinds.Event.PHOTO_ID
    };

    /**
     * Read by getHashCode: index 0 is the raw contact VERSION and index 1 its STARRED flag.
     */
    private static final String[] HASHCODE_PROJECTION =
    {
        ContactsContract.RawContacts.VERSION,
        ContactsContract.RawContacts.STARRED
    };

    private static final String TAG = "ContactAccess20 - ";

    // Native IM protocols 0 to 8 have the same values in ContactAccess
    private static int toContactAccessProtocol(int a_NativeProtocol)
    {
        // Every native value outside 0 to 8, including the provider's custom protocol, gives -1.
        // For -1, getSyncImAttributeFromTypeAndProtocol adds no protocol bits and ContactField20
        // stores -1 in Protocol.
        int l_Protocol = -1;
        switch (a_NativeProtocol)
        {
            case 0:
                l_Protocol = 0;
                break;
            case 1:
                l_Protocol = 1;
                break;
            case 2:
                l_Protocol = 2;
                break;
            case 3:
                l_Protocol = 3;
                break;
            case 4:
                l_Protocol = 4;
                break;
            case 5:
                l_Protocol = 5;
                break;
            case 6:
                l_Protocol = 6;
                break;
            case 7:
                l_Protocol = 7;
                break;
            case 8:
                l_Protocol = 8;
                break;
        }

        return l_Protocol;
    }

    /**
     * Inverse of toContactAccessProtocol: codes 0 to 8 pass through unchanged and anything else
     * becomes -1. _add, _up, getContentProviderOperation and updateField write the result straight
     * into Im.PROTOCOL, and getDisplayLabel passes it to the library's protocol label lookup.
     */
    public static int toNativeProtocol(int a_ContactAccessProtocol)
    {
        int l_Protocol = -1;
        switch (a_ContactAccessProtocol)
        {
            case 0:
                l_Protocol = 0;
                break;
            case 1:
                l_Protocol = 1;
                break;
            case 2:
                l_Protocol = 2;
                break;
            case 3:
                l_Protocol = 3;
                break;
            case 4:
                l_Protocol = 4;
                break;
            case 5:
                l_Protocol = 5;
                break;
            case 6:
                l_Protocol = 6;
                break;
            case 7:
                l_Protocol = 7;
                break;
            case 8:
                l_Protocol = 8;
                break;
        }

        return l_Protocol;
    }

    /**
    * Convert the Andoid values in ContactAccess values.
    */
    public static int toContactAccessType(int a_ContactAccessKind, int a_NativeType)
    {
        // Each kind has its own table. A kind that lists case 0 returns 0 for a native 0, because
        // the result starts at 0 and that case only breaks. Unknown native values of a kind, and
        // kinds with no branch, become 7. Example: email native 2 gives 3, email native 4 gives 2
        // and email native 3 falls to 7.
        int l_ContactAccessType = 0;

        switch (a_ContactAccessKind)
        {
            case KIND_EMAIL:

                switch (a_NativeType)
                {
                    case 0:
                        break;

                    case 1:
                        l_ContactAccessType = 1;
                        break;

                    case 2:
                        l_ContactAccessType = 3;
                        break;

                    case 4:
                        l_ContactAccessType = 2;
                        break;

                    default:
                        l_ContactAccessType = 7;
                        break;
                }

                break;

            // Postal keeps 0 and 1, turns native 2 into 3 and sends every other native value, such
            // as 3, to 7. toNativeType reverses this, with 7 going back to 3.
            case KIND_POSTAL:

                switch (a_NativeType)
                {
                    case 0:
                        break;

                    case 1:
                        l_ContactAccessType = 1;
                        break;

                    case 2:
                        l_ContactAccessType = 3;
                        break;

                    default:
                        l_ContactAccessType = 7;
                        break;
                }

                break;

            // IM uses the same three-way table as postal: 1 stays 1, 2 becomes 3, and anything
            // else except 0 becomes 7. The protocol is translated separately by
            // toContactAccessProtocol.
            case KIND_IM:

                switch (a_NativeType)
                {
                    case 0:
                        break;

                    case 1:
                        l_ContactAccessType = 1;
                        break;

                    case 2:
                        l_ContactAccessType = 3;
                        break;

                    default:
                        l_ContactAccessType = 7;
                        break;
                }

                break;

            // Organization has one named native value: 1 becomes 3, and native 2 or any other
            // value becomes 7. toNativeType maps 3 back to 1 and everything else except 0 to 2.
            case KIND_ORGANIZATION:

                switch (a_NativeType)
                {
                    case 0:
                        break;

                    case 1:
                        l_ContactAccessType = 3;
                        break;

                    default:
                        l_ContactAccessType = 7;
                        break;
                }

                break;

            // Phone values 1 to 6 and 10 to 12 keep their number; the rest are permuted. Native 8
            // becomes 9, 9 becomes 20, 13 to 18 shift to 14 to 19, 19 becomes 8 and 20 becomes 13.
            // Native 7 has no case and reaches the default 7. The KIND_PHONE table of toNativeType
            // undoes every pair, e.g. 9 → 20 → 9 and 13 → 14 → 13.
            case KIND_PHONE:

                switch (a_NativeType)
                {
                    case 0:
                        break;
                    case 1:
                        l_ContactAccessType = 1;
                        break;
                    case 2:
                        l_ContactAccessType = 2;
                        break;
                    case 3:
                        l_ContactAccessType = 3;
                        break;
                    case 4:
                        l_ContactAccessType = 4;
                        break;
                    case 5:
                        l_ContactAccessType = 5;
                        break;
                    case 6:
                        l_ContactAccessType = 6;
                        break;
                    case 8:
                        l_ContactAccessType = 9;
                        break;
                    case 9:
                        l_ContactAccessType = 20;
                        break;
                    case 10:
                        l_ContactAccessType = 10;
                        break;
                    case 11:
                        l_ContactAccessType = 11;
                        break;
                    case 12:
                        l_ContactAccessType = 12;
                        break;
                    case 13:
                        l_ContactAccessType = 14;
                        break;
                    case 14:
                        l_ContactAccessType = 15;
                        break;
                    case 15:
                        l_ContactAccessType = 16;
                        break;
                    case 16:
                        l_ContactAccessType = 17;
                        break;
                    case 17:
                        l_ContactAccessType = 18;
                        break;
                    case 18:
                        l_ContactAccessType = 19;
                        break;
                    case 19:
                        l_ContactAccessType = 8;
                        break;
                    case 20:
                        l_ContactAccessType = 13;
                        break;
                    default:
                        l_ContactAccessType = 7;
                        break;
                }

                break;

            // Nickname: native 2, 3 and 4 keep their number, native 5 becomes 1, and native 1 or
            // any other value becomes 7. toNativeType sends 1 back to 5 and 7 back to 1, so each
            // value round-trips.
            case KIND_NICKNAME:

                switch (a_NativeType)
                {
                    case 0:
                        break;

                    case 2:
                        l_ContactAccessType = 2;
                        break;

                    case 3:
                        l_ContactAccessType = 3;
                        break;

                    case 4:
                        l_ContactAccessType = 4;
                        break;

                    case 5:
                        l_ContactAccessType = 1;
                        break;

                    default:
                        l_ContactAccessType = 7;
                        break;
                }

                break;

            // Website native values 1 to 6 map to 4, 5, 6, 1, 3 and 8 in turn; native 7 and
            // unknown values become 7.
            case KIND_WEBSITE:

                switch (a_NativeType)
                {
                    case 0:
                        break;
                    case 1:
                        l_ContactAccessType = 4;
                        break;
                    case 2:
                        l_ContactAccessType = 5;
                        break;
                    case 3:
                        l_ContactAccessType = 6;
                        break;
                    case 4:
                        l_ContactAccessType = 1;
                        break;
                    case 5:
                        l_ContactAccessType = 3;
                        break;
                    case 6:
                        l_ContactAccessType = 8;
                        break;
                    default:
                        l_ContactAccessType = 7;
                        break;
                }

                break;

            // Birthdays ignore the native value and are always reported as 3, the same value
            // toNativeType returns for this kind.
            case KIND_BIRTHDAY:
                l_ContactAccessType = 3;
                break;

            // Other events keep 0 and 1 and send everything else to 7. toNativeType sends every
            // value except 0 and 1 to 2, so native 2 comes back as 2.
            case KIND_OTHER_EVENT:
                switch (a_NativeType)
                {
                    case 0:
                        break;
                    case 1:
                        l_ContactAccessType = 1;
                        break;
                    default:
                        l_ContactAccessType = 7;
                        break;
                }
                break;

            default:
                l_ContactAccessType = 7;
                break;
        }

        return l_ContactAccessType;
    }

    /**
     * Convert the ContactAccess values in Andoid values.
     */
    public static int toNativeType(int a_ContactAccessKind, int a_ContactAccessType)
    {
        // Starts at -1, but every branch below assigns. Each kind with a table returns one of its
        // native values, unknown ContactAccess types landing on a catch-all, and any other kind
        // returns the type as given. Example: email type 7 falls to the default and gives native
        // 3.
        int l_NativeType = -1;
        switch (a_ContactAccessKind)
        {
            // Email: 0 and 1 pass through, 2 becomes 4, 3 becomes 2, and every other type,
            // including 7, becomes 3.
            case KIND_EMAIL:
                switch (a_ContactAccessType)
                {
                    case 0:
                        l_NativeType = 0;
                        break;

                    case 1:
                        l_NativeType = 1;
                        break;

                    case 2:
                        l_NativeType = 4;
                        break;

                    case 3:
                        l_NativeType = 2;
                        break;

                    default:
                        l_NativeType = 3;
                        break;
                }

                break;

            // Only 0, 1 and 3 are named for postal; types 2, 7 and any other fall to 3.
            case KIND_POSTAL:
                switch (a_ContactAccessType)
                {
                    case 0:
                        l_NativeType = 0;
                        break;

                    case 1:
                        l_NativeType = 1;
                        break;

                    case 3:
                        l_NativeType = 2;
                        break;

                    default:
                        l_NativeType = 3;
                        break;
                }

                break;

            // Same shape as postal: 3 becomes 2, 0 and 1 stay, and the rest become 3.
            case KIND_IM:
                switch (a_ContactAccessType)
                {
                    case 0:
                        l_NativeType = 0;
                        break;

                    case 1:
                        l_NativeType = 1;
                        break;

                    case 3:
                        l_NativeType = 2;
                        break;

                    default:
                        l_NativeType = 3;
                        break;
                }

                break;

            // Organization: 0 stays, 3 becomes 1, and everything else, including 7, becomes 2.
            case KIND_ORGANIZATION:
                switch (a_ContactAccessType)
                {
                    case 0:
                        l_NativeType = 0;
                        break;

                    case 3:
                        l_NativeType = 1;
                        break;

                    default:
                        l_NativeType = 2;
                        break;
                }

                break;

            // Inverse of the phone table of toContactAccessType. Type 7 and unknown types become
            // 7, so _add writes 7 when CONTACT_ACCESS_TYPE is 7 or out of range.
            case KIND_PHONE:
                switch (a_ContactAccessType)
                {
                    case 0:
                        l_NativeType = 0;
                        break;
                    case 1:
                        l_NativeType = 1;
                        break;
                    case 2:
                        l_NativeType = 2;
                        break;
                    case 3:
                        l_NativeType = 3;
                        break;
                    case 4:
                        l_NativeType = 4;
                        break;
                    case 5:
                        l_NativeType = 5;
                        break;
                    case 6:
                        l_NativeType = 6;
                        break;
                    case 8:
                        l_NativeType = 19;
                        break;
                    case 9:
                        l_NativeType = 8;
                        break;
                    case 10:
                        l_NativeType = 10;
                        break;
                    case 11:
                        l_NativeType = 11;
                        break;
                    case 12:
                        l_NativeType = 12;
                        break;
                    case 13:
                        l_NativeType = 20;
                        break;
                    case 14:
                        l_NativeType = 13;
                        break;
                    case 15:
                        l_NativeType = 14;
                        break;
                    case 16:
                        l_NativeType = 15;
                        break;
                    case 17:
                        l_NativeType = 16;
                        break;
                    case 18:
                        l_NativeType = 17;
                        break;
                    case 19:
                        l_NativeType = 18;
                        break;
                    case 20:
                        l_NativeType = 9;
                        break;
                    default:
                        l_NativeType = 7;
                        break;
                }

                break;

            // Nickname: 1 becomes 5, 2 to 4 stay, and 7 or any unlisted type becomes 1.
            case KIND_NICKNAME:
                switch (a_ContactAccessType)
                {
                    case 0:
                        l_NativeType = 0;
                        break;

                    case 1:
                        l_NativeType = 5;
                        break;

                    case 2:
                        l_NativeType = 2;
                        break;

                    case 3:
                        l_NativeType = 3;
                        break;

                    case 4:
                        l_NativeType = 4;
                        break;

                    default:
                        l_NativeType = 1;
                        break;
                }

                break;

            // Website: 4, 5 and 6 go to 1, 2 and 3, type 1 to 4, 3 to 5 and 8 to 6, and 2, 7 or
            // anything else to 7.
            case KIND_WEBSITE:
                switch (a_ContactAccessType)
                {
                    case 0:
                        l_NativeType = 0;
                        break;
                    case 1:
                        l_NativeType = 4;
                        break;
                    case 3:
                        l_NativeType = 5;
                        break;
                    case 4:
                        l_NativeType = 1;
                        break;
                    case 5:
                        l_NativeType = 2;
                        break;
                    case 6:
                        l_NativeType = 3;
                        break;
                    case 8:
                        l_NativeType = 6;
                        break;
                    default:
                        l_NativeType = 7;
                        break;
                }

                break;

            // getContentProviderOperation passes KIND_BIRTHDAY here and so writes native type 3
            // into Event.TYPE. _add and updateField write TYPE_BIRTHDAY directly instead.
            case KIND_BIRTHDAY:
                l_NativeType = 3;
                break;

            case KIND_OTHER_EVENT:
                switch (a_ContactAccessType)
                {
                    case 0:
                        l_NativeType = 0;
                        break;

                    case 1:
                        l_NativeType = 1;
                        break;

                    default:
                        l_NativeType = 2;
                        break;
                }
                break;

            // Kinds without a table, such as KIND_NOTE or KIND_NAME, return the given type
            // unchanged.
            default:
                l_NativeType = a_ContactAccessType;
                break;
        }


        return l_NativeType;
    }

    /* Default contact account */
    protected static final ContactAccount mDefaultContactAccount;

    /**
     * Runs once when the class loads, so one default account object is shared by every
     * ContactAccess20. The add overloads without an account load it on first use while it is still
     * empty.
     */
    static
    {
        mDefaultContactAccount = ContactAccountFactory.createDefaultAccount();
    }
    
    /**
     * Create a ContactAccess20 giving it the context.
     *
     * @param a_Context
     */
    public ContactAccess20(Context a_Context)
    {
        super(a_Context);
        // The shared default account is rebound here, so once several instances exist it uses the
        // context of the one constructed last.
        mDefaultContactAccount.setContext(mContext);
    }

    /**
     * Returns the library's localized label for a typed value. The ContactAccess type, or the
     * protocol for IM, is first turned back into the native code, then passed with a_Label, which
     * the library returns when the native type is custom. Kinds other than email, postal, IM,
     * organization and phone return null. Example: a phone of ContactAccess type 9 is looked up as
     * native 8.
     */
    @Override
    public String getDisplayLabel(int a_Kind, int a_Type, String a_Label)
    {
        String l_DisplayLabel = null;

        switch (a_Kind)
        {
            case KIND_EMAIL:
                
                // We must to convert the ContactAccess universal type in Android type.
                int androidType = toNativeType(a_Kind, a_Type);
                CharSequence temp = ContactsContract.CommonDataKinds.Email.getTypeLabel(mContext.getResources(), androidType, a_Label);
                l_DisplayLabel = temp.toString();
                break;

            case KIND_POSTAL:

                // We must to convert the ContactAccess universal type in Android type.
                androidType = toNativeType(a_Kind, a_Type);
                temp = ContactsContract.CommonDataKinds.StructuredPostal.getTypeLabel(mContext.getResources(), androidType, a_Label);
                l_DisplayLabel = temp.toString();

                break;

            case KIND_IM:

                // We must to convert the ContactAccess universal protocol in Android protocol.
                androidType = toNativeProtocol(a_Type);
                temp = ContactsContract.CommonDataKinds.Im.getProtocolLabel(mContext.getResources(), androidType, a_Label);
                l_DisplayLabel = temp.toString();

                break;

            case KIND_ORGANIZATION:

                // We must to convert the ContactAccess universal type in Android type.
                androidType = toNativeType(a_Kind, a_Type);
                temp = ContactsContract.CommonDataKinds.Organization.getTypeLabel(mContext.getResources(), androidType, a_Label);
                l_DisplayLabel = temp.toString();

                break;

            case KIND_PHONE:

                // We must to convert the ContactAccess universal type in Android type.
                androidType = toNativeType(a_Kind, a_Type);
                temp = ContactsContract.CommonDataKinds.Phone.getTypeLabel(mContext.getResources(), androidType, a_Label);
                l_DisplayLabel = temp.toString();

                break;

            default:
                break;
        }
        return l_DisplayLabel;
    }

    /**
     * Reverse of the IM branch of getDisplayLabel. a_Label is compared, ignoring case, with the
     * library's label for each protocol 0 to 8 in turn, and the first match wins. Null, empty or
     * unmatched labels give -1. The labels come from the context's resources, so what matches
     * follows the resources' language.
     */
    @Override
    public int getImProtocolFromLabel(String a_Label)
    {
        int l_Protocol = -1;
        if ((a_Label == null) || (a_Label.length() == 0))
        {
            return l_Protocol;
        }
        Resources l_Resources = mContext.getResources();
        // An empty custom label is passed because only the named protocols 0 to 8 are tried here.
        CharSequence l_ProtocolLabel = ContactsContract.CommonDataKinds.Im.getProtocolLabel(l_Resources, 0, "");
        if (a_Label.equalsIgnoreCase(l_ProtocolLabel.toString()))
        {
            l_Protocol = 0;
        }
        else
        {
            l_ProtocolLabel = ContactsContract.CommonDataKinds.Im.getProtocolLabel(l_Resources, 1, "");
            if (a_Label.equalsIgnoreCase(l_ProtocolLabel.toString()))
            {
                l_Protocol = 1;
            }
            else
            {
                l_ProtocolLabel = ContactsContract.CommonDataKinds.Im.getProtocolLabel(l_Resources, 2, "");
                if (a_Label.equalsIgnoreCase(l_ProtocolLabel.toString()))
                {
                    l_Protocol = 2;
                }
                else
                {
                    l_ProtocolLabel = ContactsContract.CommonDataKinds.Im.getProtocolLabel(l_Resources, 3, "");
                    if (a_Label.equalsIgnoreCase(l_ProtocolLabel.toString()))
                    {
                        l_Protocol = 3;
                    }
                    else
                    {
                        l_ProtocolLabel = ContactsContract.CommonDataKinds.Im.getProtocolLabel(l_Resources, 4, "");
                        if (a_Label.equalsIgnoreCase(l_ProtocolLabel.toString()))
                        {
                            l_Protocol = 4;
                        }
                        else
                        {
                            l_ProtocolLabel = ContactsContract.CommonDataKinds.Im.getProtocolLabel(l_Resources, 5, "");
                            if (a_Label.equalsIgnoreCase(l_ProtocolLabel.toString()))
                            {
                                l_Protocol = 5;
                            }
                            else
                            {
                                l_ProtocolLabel = ContactsContract.CommonDataKinds.Im.getProtocolLabel(l_Resources, 6, "");
                                if (a_Label.equalsIgnoreCase(l_ProtocolLabel.toString()))
                                {
                                    l_Protocol = 6;
                                }
                                else
                                {
                                    l_ProtocolLabel = ContactsContract.CommonDataKinds.Im.getProtocolLabel(l_Resources, 7, "");
                                    if (a_Label.equalsIgnoreCase(l_ProtocolLabel.toString()))
                                    {
                                        l_Protocol = 7;
                                    }
                                    else
                                    {
                                        l_ProtocolLabel = ContactsContract.CommonDataKinds.Im.getProtocolLabel(l_Resources, 8, "");
                                        if (a_Label.equalsIgnoreCase(l_ProtocolLabel.toString()))
                                        {
                                            l_Protocol = 8;
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }

        return l_Protocol;
    }

    /**
     * Turns a KIND_* bit mask into a selection on Data.MIMETYPE: one equality per set bit, joined
     * with OR, in the order email, postal, IM, organization, phone, note, nickname, name, photo,
     * website, birthday, other event. The clause opens a parenthesis it never closes; callers
     * append ") AND ..." to close it. Example: KIND_EMAIL | KIND_PHONE gives (mimetype='<email
     * type>' OR mimetype='<phone type>'. A mask with none of these bits gives an empty string
     * rather than null.
     */
    private String buildSelection(long a_FieldsKinds)
    {
        /* No selection means all fields */
        if (a_FieldsKinds == KIND_ALL)
        {
            return null;
        }
        StringBuilder l_Selection = new StringBuilder();
        if ((a_FieldsKinds & KIND_EMAIL) == KIND_EMAIL)
        {
            if (l_Selection.length() > 0)
            {
                l_Selection.append(" OR ");
            }
            else
            {
                l_Selection.append("(");
            }

            l_Selection.append(ContactsContract.Data.MIMETYPE);
            l_Selection.append("='");
            l_Selection.append(ContactsContract.CommonDataKinds.Email.CONTENT_ITEM_TYPE);
            l_Selection.append("'");
        }
        if ((a_FieldsKinds & KIND_POSTAL) == KIND_POSTAL)
        {
            if (l_Selection.length() > 0)
            {
                l_Selection.append(" OR ");
            }
            else
            {
                l_Selection.append("(");
            }
            l_Selection.append(ContactsContract.Data.MIMETYPE);
            l_Selection.append("='");
            l_Selection.append(ContactsContract.CommonDataKinds.StructuredPostal.CONTENT_ITEM_TYPE);
            l_Selection.append("'");
        }
        if ((a_FieldsKinds & KIND_IM) == KIND_IM)
        {
            if (l_Selection.length() > 0)
            {
                l_Selection.append(" OR ");
            }
            else
            {
                l_Selection.append("(");
            }
            l_Selection.append(ContactsContract.Data.MIMETYPE);
            l_Selection.append("='");
            l_Selection.append(ContactsContract.CommonDataKinds.Im.CONTENT_ITEM_TYPE);
            l_Selection.append("'");
        }
        if ((a_FieldsKinds & KIND_ORGANIZATION) == KIND_ORGANIZATION)
        {
            if (l_Selection.length() > 0)
            {
                l_Selection.append(" OR ");
            }
            else
            {
                l_Selection.append("(");
            }
            l_Selection.append(ContactsContract.Data.MIMETYPE);
            l_Selection.append("='");
            l_Selection.append(ContactsContract.CommonDataKinds.Organization.CONTENT_ITEM_TYPE);
            l_Selection.append("'");
        }
        if ((a_FieldsKinds & KIND_PHONE) == KIND_PHONE)
        {
            if (l_Selection.length() > 0)
            {
                l_Selection.append(" OR ");
            }
            else
            {
                l_Selection.append("(");
            }
            l_Selection.append(ContactsContract.Data.MIMETYPE);
            l_Selection.append("='");
            l_Selection.append(ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE);
            l_Selection.append("'");
        }
        if ((a_FieldsKinds & KIND_NOTE) == KIND_NOTE)
        {
            if (l_Selection.length() > 0)
            {
                l_Selection.append(" OR ");
            }
            else
            {
                l_Selection.append("(");
            }
            l_Selection.append(ContactsContract.Data.MIMETYPE);
            l_Selection.append("='");
            l_Selection.append(ContactsContract.CommonDataKinds.Note.CONTENT_ITEM_TYPE);
            l_Selection.append("'");
        }
        if ((a_FieldsKinds & KIND_NICKNAME) == KIND_NICKNAME)
        {
            if (l_Selection.length() > 0)
            {
                l_Selection.append(" OR ");
            }
            else
            {
                l_Selection.append("(");
            }
            l_Selection.append(ContactsContract.Data.MIMETYPE);
            l_Selection.append("='");
            l_Selection.append(ContactsContract.CommonDataKinds.Nickname.CONTENT_ITEM_TYPE);
            l_Selection.append("'");
        }
        if ((a_FieldsKinds & KIND_NAME) == KIND_NAME)
        {
            if (l_Selection.length() > 0)
            {
                l_Selection.append(" OR ");
            }
            else
            {
                l_Selection.append("(");
            }
            l_Selection.append(ContactsContract.Data.MIMETYPE);
            l_Selection.append("='");
            l_Selection.append(ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE);
            l_Selection.append("'");
        }
        if ((a_FieldsKinds & KIND_PHOTO) == KIND_PHOTO)
        {
            if (l_Selection.length() > 0)
            {
                l_Selection.append(" OR ");
            }
            else
            {
                l_Selection.append("(");
            }
            l_Selection.append(ContactsContract.Data.MIMETYPE);
            l_Selection.append("='");
            l_Selection.append(ContactsContract.CommonDataKinds.Photo.CONTENT_ITEM_TYPE);
            l_Selection.append("'");
        }
        if ((a_FieldsKinds & KIND_WEBSITE) == KIND_WEBSITE)
        {
            if (l_Selection.length() > 0)
            {
                l_Selection.append(" OR ");
            }
            else
            {
                l_Selection.append("(");
            }
            l_Selection.append(ContactsContract.Data.MIMETYPE);
            l_Selection.append("='");
            l_Selection.append(ContactsContract.CommonDataKinds.Website.CONTENT_ITEM_TYPE);
            l_Selection.append("'");
        }
        // Birthday events
        if ((a_FieldsKinds & KIND_BIRTHDAY) == KIND_BIRTHDAY)
        {
            if (l_Selection.length() > 0)
            {
                l_Selection.append(" OR ");
            }
            else
            {
                l_Selection.append("(");
            }
            // Event terms need a second test on DATA2, so the pair gets its own parentheses to
            // keep the AND inside this OR term. Birthdays require DATA2 equal to TYPE_BIRTHDAY;
            // other events take every other value.
            l_Selection.append("(");
            l_Selection.append(ContactsContract.Data.MIMETYPE);
            l_Selection.append("='");
            l_Selection.append(ContactsContract.CommonDataKinds.Event.CONTENT_ITEM_TYPE);
            l_Selection.append("' AND ");
            l_Selection.append(ContactsContract.Data.DATA2);
            l_Selection.append("=");
            l_Selection.append(ContactsContract.CommonDataKinds.Event.TYPE_BIRTHDAY);
            l_Selection.append(")");
        }
        // Other events
        if ((a_FieldsKinds & KIND_OTHER_EVENT) == KIND_OTHER_EVENT)
        {
            if (l_Selection.length() > 0)
            {
                l_Selection.append(" OR ");
            }
            else
            {
                l_Selection.append("(");
            }
            l_Selection.append("(");
            l_Selection.append(ContactsContract.Data.MIMETYPE);
            l_Selection.append("='");
            l_Selection.append(ContactsContract.CommonDataKinds.Event.CONTENT_ITEM_TYPE);
            l_Selection.append("' AND ");
            l_Selection.append(ContactsContract.Data.DATA2);
            l_Selection.append("<>");
            l_Selection.append(ContactsContract.CommonDataKinds.Event.TYPE_BIRTHDAY);
            l_Selection.append(")");
        }
    return l_Selection.toString();
    }

    /**
     * Fields of one raw contact, limited to the kinds in the mask and to rows whose DATA2 equals
     * a_Type. a_Type is compared as given, without toNativeType, so it must already be in the form
     * stored in DATA2. The returned iterator owns the cursor and closes it when exhausted or
     * closed.
     */
    @Override
    public ContactFieldsIterator getFields(
            ContactHandle a_ContactHandle, long a_FieldsKinds, int a_Type) {
        Assert.assertNotNull(a_ContactHandle);
        Cursor cursor = null;
        Uri contactUri = Data.CONTENT_URI;
        // With false, addCallerIsSyncAdapter returns the same URI, so this query runs as a normal
        // caller.
        contactUri = addCallerIsSyncAdapter(contactUri, false);
        String selection = buildSelection(a_FieldsKinds);
        if (selection != null) {
            // The leading parenthesis closes the group buildSelection opened, giving (mimetype=...
            // OR ...) AND raw_contact_id=?. With KIND_ALL no mime filter is added.
            selection += ") AND " + Data.RAW_CONTACT_ID + "=?";
        } else {
            selection = Data.RAW_CONTACT_ID + "=?";
        }
        // The two placeholders are bound in order: the raw contact id first, then a_Type.
        selection += " AND " + Data.DATA2 + "=?";
        cursor = mContext.getContentResolver().query(contactUri,
                METHODS_PROJECTION,
                selection,
                new String[] {String.valueOf(a_ContactHandle.RawContactId), String.valueOf(a_Type)},
                null);
        return new ContactFieldsIterator20(cursor, contactUri);
    }
    
    /**
     * Same as the typed overload without the DATA2 filter: every row of the selected kinds for the
     * handle's RawContactId, read with METHODS_PROJECTION so that ContactField20 can parse each
     * row.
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
     * Like the typed getFields, but keyed on the aggregate ContactId, so rows of every raw contact
     * joined into that contact come back together.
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
     * Untyped form of getAllFields: every row of the selected kinds across the raw contacts of the
     * handle's ContactId.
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
     * When the flag is set, appends caller_is_syncadapter=true to the URI, which the provider
     * reads to treat the operation as coming from a sync adapter. Otherwise the same Uri object is
     * returned.
     */
    protected static Uri addCallerIsSyncAdapter(Uri uri, boolean isSyncAdapter) {
        return isSyncAdapter ? uri.buildUpon()
                .appendQueryParameter(ContactsContract.CALLER_IS_SYNCADAPTER, "true")
                .build() : uri;
    }

    /**
     * Convenience form that broadcasts the deletion and writes as a normal caller.
     */
    @Override
    public int delete(ContactHandle a_ContactHandle) {
        return delete(a_ContactHandle, true /*sendBroadcast*/, false /*isSyncAdapter*/);
    }
    /**
     * Deletes one raw contact through its raw-contact URI and returns the provider's row count. A
     * negative RawContactId skips the delete and returns 0. ACTION_DELETE_CONTACT, with the handle
     * as EXTRA_CONTACT_HANDLE, goes out only when sendBroadcast is set and at least one row was
     * deleted.
     */
    @Override
    public int delete(ContactHandle a_ContactHandle, boolean sendBroadcast, boolean isSyncAdapter) {
        Assert.assertNotNull(a_ContactHandle);
        int res = 0;

        if (a_ContactHandle.RawContactId < 0) {
            if (AppConfig.DEBUG) {
                Log.w("VODAFONEBACKUP", "ContactAccess20"
                        + " - isStarred FAILED a_ContactHandle.RawContactId :"
                        + a_ContactHandle.RawContactId);
            }
        } else {
            Uri uri = a_ContactHandle.getRawContactBasedUri();
            uri = addCallerIsSyncAdapter(uri, isSyncAdapter);
            ContentResolver cr = mContext.getContentResolver();
            res = cr.delete(uri, null, null);

            if (sendBroadcast && res > 0) {
                Intent intent = new Intent(ACTION_DELETE_CONTACT);
                intent.putExtra(EXTRA_CONTACT_HANDLE, a_ContactHandle);
                sendBroadcast(intent);
            }
        }

        return res;
    }

    /**
     * Deletes many raw contacts in one applyBatch, one delete per handle in array order, and
     * returns the sum of the per-operation counts. Once the batch returns, a broadcast goes out
     * for every handle, whatever the counts. Any exception is logged and the method returns 0 with
     * no broadcast. An empty array applies an empty batch and returns 0.
     */
    @Override
    public int delete(ContactHandle[] a_ContactHandle) {
        Assert.assertNotNull(a_ContactHandle);

        int res = 0;
        ArrayList<ContentProviderOperation> ops = new ArrayList<ContentProviderOperation>(
                a_ContactHandle.length);
       
        for (ContactHandle handle : a_ContactHandle) {
            // The URI is built from RawContactId alone, with no sync adapter flag.
            Uri uri = ContentUris.withAppendedId(RawContacts.CONTENT_URI, handle.RawContactId);
            ContentProviderOperation op = ContentProviderOperation.newDelete(uri).build();
            ops.add(op);
        }
        try {
            ContentProviderResult[] cpResArray = mContext.getContentResolver()
                    .applyBatch(ContactsContract.AUTHORITY, ops);

            for (ContactHandle handle : a_ContactHandle) {

                Intent intent = new Intent(ACTION_DELETE_CONTACT);
                intent.putExtra(EXTRA_CONTACT_HANDLE, handle);
                sendBroadcast(intent);
            }
            // Each delete result carries a row count, which is summed into the returned total.
            for(ContentProviderResult cpRes : cpResArray){
                res += cpRes.count.intValue();
            }

        } catch (Exception e) {
            Log.e("VODAFONEBACKUP_SRV", "ContactAccess20 - ", e);
        }
        
        return res;
    }


    /**
     * Deletes the aggregate contact row by ContactId rather than a raw contact, and broadcasts
     * only when the provider reports deleted rows.
     */
    @Override
    public int deleteContact(ContactHandle a_ContactHandle) {
        Assert.assertNotNull(a_ContactHandle);
        int res = 0;

        Uri uri = ContentUris.withAppendedId(ContactsContract.Contacts.CONTENT_URI, a_ContactHandle.ContactId);
        ContentResolver cr = mContext.getContentResolver();
        res = cr.delete(uri, null, null);

        if (res > 0) {
            Intent intent = new Intent(ACTION_DELETE_CONTACT);
            intent.putExtra(EXTRA_CONTACT_HANDLE, a_ContactHandle);
            sendBroadcast(intent);
        }

        return res;
    }

    /**
     * Deletes aggregate contacts in batches of at most 490 operations. When the pending list
     * reaches 490, it is applied before the next delete is queued; a failing intermediate batch is
     * logged and the loop goes on. Example: 1000 handles run as 490, 490 and a final 20. A
     * broadcast for every handle in the array is sent only once the final batch returns without
     * exception.
     */
    @Override
    public void deleteContact(ContactHandle a_ContactHandle[]) {
        Assert.assertNotNull(a_ContactHandle);

        // Deletions are sent in batches of at most 490 operations
        ArrayList<ContentProviderOperation> ops = new ArrayList<ContentProviderOperation>(
                a_ContactHandle.length > 490 ? 490
                        : a_ContactHandle.length);

        for (ContactHandle handle : a_ContactHandle) {

            if (ops.size() >= 490) {
                // execute batch
                try {
                    mContext.getContentResolver().applyBatch(ContactsContract.AUTHORITY, ops);

                } catch (Exception e) {
                    Log.e("VODAFONEBACKUP_SRV", "ContactAccess20 - ", e);
                }
                // Cleared whether or not the batch succeeded, so the deletes of a failed batch are
                // not tried again.
                ops.clear();
            }

            Uri uri = ContentUris.withAppendedId(ContactsContract.Contacts.CONTENT_URI, handle.ContactId);

            ContentProviderOperation op = ContentProviderOperation.newDelete(uri).build();

            ops.add(op);

        }

        try {
            mContext.getContentResolver().applyBatch(ContactsContract.AUTHORITY, ops);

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
     * row for each entry of a_DataKindValues. The returned list is in that order, and the raw
     * contact insert is always first.
     */
    private List<ContentProviderOperation.Builder> _add(ContactAccount a_ContactAccount,
            ContentValues a_CoreValues, List<ContentValues> a_DataKindValues, boolean isSyncAdapter) {

        if (AppConfig.DEBUG) {
            Log.d("VODAFONEBACKUP_SRV", "ContactAccess20" + " - _add" + " - start");
        }

        // Builders are gathered per role and joined at the end, so the order of the returned list
        // does not depend on the order in which keys are read.
        List<ContentProviderOperation.Builder> batch = new ArrayList<ContentProviderOperation.Builder>();
        ContentProviderOperation.Builder opAccount = null;
        ContentProviderOperation.Builder opName = null;
        List<ContentProviderOperation.Builder> opData = null;
        ContentProviderOperation.Builder opPhoto = null;
        ContentProviderOperation.Builder opBirthday = null;
        Uri contactUri = null;

        // Insert an empty contact.
        contactUri = RawContacts.CONTENT_URI;
        // A null or empty account writes null ACCOUNT_TYPE and ACCOUNT_NAME. RAW_CONTACT_ID is
        // never set on the data builders here; addBuilders gives each of them a back-reference to
        // this insert, which is why it must come first in the list.
        opAccount = ContentProviderOperation.newInsert(addCallerIsSyncAdapter(contactUri,
                isSyncAdapter))
                .withValue(RawContacts.ACCOUNT_TYPE,
                        a_ContactAccount == null || a_ContactAccount.isEmpty() ? null
                                : a_ContactAccount.type)
                .withValue(RawContacts.ACCOUNT_NAME,
                        a_ContactAccount == null || a_ContactAccount.isEmpty() ? null
                                : a_ContactAccount.name);

        // STARRED and TIMES_CONTACTED are copied onto the raw contact only when present in
        // a_CoreValues, so a missing key leaves the provider's default.
        if (a_CoreValues.containsKey("STARRED")) {
            opAccount.withValue(RawContacts.STARRED, a_CoreValues.get("STARRED"));
        }

        if (a_CoreValues.containsKey("TIMES_CONTACTED")) {
            opAccount.withValue(RawContacts.TIMES_CONTACTED, a_CoreValues.get("TIMES_CONTACTED"));
        }

        // Insert Name
        contactUri = Data.CONTENT_URI;
        // The name row is built even when no NAME_* key exists, in which case it carries only its
        // MIMETYPE. Each key that is present fills its matching StructuredName column.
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
            // contactUri is Data.CONTENT_URI at this point, set just before the name builder. A
            // PHOTO core value gives its own photo row, independent of any KIND_PHOTO entry in the
            // data list.
            opPhoto = ContentProviderOperation
                    .newInsert(addCallerIsSyncAdapter(contactUri, isSyncAdapter))
                    .withValue(Data.MIMETYPE,
                            ContactsContract.CommonDataKinds.Photo.CONTENT_ITEM_TYPE)
                    .withValue(ContactsContract.CommonDataKinds.Photo.PHOTO,
                            a_CoreValues.get("PHOTO"));
        }

        // Birthday
        if (a_CoreValues.containsKey("BIRTHDAY")) {

            // A BIRTHDAY core value always becomes an event row of TYPE_BIRTHDAY, with START_DATE
            // taken as given.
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
        if (a_DataKindValues != null) {
            // Left null when a_DataKindValues is null, and then no data rows are added to the
            // batch.
            opData = new ArrayList<ContentProviderOperation.Builder>();
            // kind and contactAccessType are reused across entries. Each typed case resets
            // contactAccessType to -1, so a type from the previous entry never carries into this
            // one.
            int kind = -1;
            int contactAccessType = -1;

            for (ContentValues value : a_DataKindValues) {
                ContentProviderOperation.Builder op = null;

                // A missing KING only logs a debug warning; getAsInteger then returns null, and
                // unboxing it into kind throws. Every entry must therefore carry KING.
                if (!value.containsKey("KING")) {
                    if (AppConfig.DEBUG) {
                        Log.w("VODAFONEBACKUP", "ContactAccess20" + " - no kind : " + value);
                    }
                }
                kind = value.getAsInteger("KING");

                // Kinds with no case here, such as KIND_NAME or KIND_RINGTONE, leave op null and
                // add nothing.
                switch (kind) {
                    /**
                     * E-mail data
                     */
                    case KIND_EMAIL:
                        contactUri = Data.CONTENT_URI;
                        contactAccessType = -1;

                        // -1 means no CONTACT_ACCESS_TYPE was given, so the TYPE column is left
                        // out. Otherwise the value is translated; ContactAccess type 3 is written
                        // as native 2.
                        if (value.containsKey("CONTACT_ACCESS_TYPE")) {
                            contactAccessType = toNativeType(KIND_EMAIL,
                                    value.getAsInteger("CONTACT_ACCESS_TYPE"));
                        }

                        // EMAIL_DATA is written even when the key is absent, as null.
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
                    case KIND_POSTAL:
                        contactUri = Data.CONTENT_URI;
                        contactAccessType = -1;

                        if (value.containsKey("CONTACT_ACCESS_TYPE")) {
                            contactAccessType = toNativeType(KIND_POSTAL,
                                    value.getAsInteger("CONTACT_ACCESS_TYPE"));
                        }
                        op = ContentProviderOperation
                                .newInsert(addCallerIsSyncAdapter(contactUri, isSyncAdapter))
                                .withValue(Data.MIMETYPE,
                                        ContactsContract.CommonDataKinds.StructuredPostal.CONTENT_ITEM_TYPE);

                        // Each postal part is written only when its key is present. The formatted
                        // address column is not set here.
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
                    case KIND_IM:
                        contactUri = Data.CONTENT_URI;
                        contactAccessType = -1;

                        if (value.containsKey("CONTACT_ACCESS_TYPE")) {
                            contactAccessType = toNativeType(KIND_IM,
                                    value.getAsInteger("CONTACT_ACCESS_TYPE"));
                        }

                        op = ContentProviderOperation
                                .newInsert(addCallerIsSyncAdapter(contactUri, isSyncAdapter))
                                .withValue(Data.MIMETYPE,
                                        ContactsContract.CommonDataKinds.Im.CONTENT_ITEM_TYPE)
                                .withValue(ContactsContract.CommonDataKinds.Im.DATA,
                                        value.get("IM_DATA"));
                        
                        // The protocol goes through toNativeProtocol, so values outside 0 to 8 are
                        // written as -1.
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
                    case KIND_ORGANIZATION:
                        contactUri = Data.CONTENT_URI;
                        contactAccessType = -1;

                        if (value.containsKey("CONTACT_ACCESS_TYPE")) {
                            contactAccessType = toNativeType(KIND_ORGANIZATION,
                                    value.getAsInteger("CONTACT_ACCESS_TYPE"));
                        }
                        
                        // Company and title are always written, as null when absent; the other
                        // organization parts only when present.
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
                    case KIND_PHONE:
                        contactUri = Data.CONTENT_URI;
                        contactAccessType = -1;

                        if (value.containsKey("CONTACT_ACCESS_TYPE")) {
                            contactAccessType = toNativeType(KIND_PHONE,
                                    value.getAsInteger("CONTACT_ACCESS_TYPE"));
                        }
                        // The number is written even when PHONE_NUMBER is absent. A ContactAccess
                        // type 9 is stored as native 8 and 20 as native 9.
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
                    case KIND_NICKNAME:
                        contactUri = Data.CONTENT_URI;
                        contactAccessType = -1;

                        if (value.containsKey("CONTACT_ACCESS_TYPE")) {
                            contactAccessType = toNativeType(KIND_NICKNAME,
                                    value.getAsInteger("CONTACT_ACCESS_TYPE"));
                        }

                        // Nicknames read the generic LABEL key rather than a kind-specific one, as
                        // events and websites do.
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
                    case KIND_BIRTHDAY:
                    // Birthdays and other events share one Event row. A birthday always forces
                    // TYPE_BIRTHDAY and ignores CONTACT_ACCESS_TYPE, while another event uses the
                    // translated type when one is given.
                    case KIND_OTHER_EVENT:
                        contactUri = Data.CONTENT_URI;
                        contactAccessType = -1;
                        
                        if (value.containsKey("CONTACT_ACCESS_TYPE")) {
                            // kind is passed so that a birthday translates with the birthday
                            // table, but for a birthday that value is replaced below by
                            // TYPE_BIRTHDAY.
                            contactAccessType = toNativeType(kind,
                                    value.getAsInteger("CONTACT_ACCESS_TYPE"));
                        }
                       
                        // Both event kinds take their date from the BIRTHDAY key.
                        op = ContentProviderOperation
                                .newInsert(addCallerIsSyncAdapter(contactUri, isSyncAdapter))
                                .withValue(Data.MIMETYPE,
                                        ContactsContract.CommonDataKinds.Event.CONTENT_ITEM_TYPE)
                                .withValue(ContactsContract.CommonDataKinds.Event.START_DATE,
                                        value.get("BIRTHDAY"));

                        if (kind == KIND_BIRTHDAY) {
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
                    case KIND_WEBSITE:
                        contactUri = Data.CONTENT_URI;
                        contactAccessType = -1;
                        
                        if (value.containsKey("CONTACT_ACCESS_TYPE")) {
                            contactAccessType = toNativeType(KIND_WEBSITE,
                                    value.getAsInteger("CONTACT_ACCESS_TYPE"));
                        }
                        // The website type is translated, e.g. ContactAccess type 4 becomes native
                        // 1.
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
                    case KIND_NOTE:
                        contactUri = Data.CONTENT_URI;
                        
                        // Notes carry no type or label, and NOTE may be null.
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
                    case KIND_PHOTO:
                        contactUri = Data.CONTENT_URI;
                        
                        // A KIND_PHOTO entry adds a photo row even when a PHOTO core value already
                        // added one, so both are inserted when both are given.
                        op = ContentProviderOperation
                                .newInsert(addCallerIsSyncAdapter(contactUri, isSyncAdapter))
                                .withValue(Data.MIMETYPE, ContactsContract.CommonDataKinds.Photo.CONTENT_ITEM_TYPE)
                                .withValue(ContactsContract.CommonDataKinds.Photo.PHOTO,
                                        value.get("PHOTO"));
                        break;
                }

                if (op != null) {
                    
                    // PRIMARY is copied as given onto whichever row was built for the entry.
                    if (value.containsKey("PRIMARY")) {
                        op.withValue(ContactsContract.Data.IS_PRIMARY, value.get("PRIMARY"));
                    }
                    opData.add(op);
                }
            }
        }

        // opAccount and opName are always non-null here, so the list holds at least two builders;
        // both addBuilders overloads rely on a non-empty list.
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

	/*
	 * @see com.dalvato.contact.ContactAccess#add(com.dalvato.account.ContactAccount, android.content.ContentValues, java.util.List)
	 */
	@Override
	public ContactHandle add(ContactAccount a_ContactAccount, ContentValues a_CoreValues, List<ContentValues> a_DataKindValues)
	{
		// Sends broadcasts and writes as a normal caller.
		return add(a_ContactAccount, a_CoreValues, a_DataKindValues, true, false);
	}

	/*
	 * @see com.dalvato.contact.ContactAccess#add(com.dalvato.account.ContactAccount, android.content.ContentValues, java.util.List, boolean, boolean)
	 */
	@Override
	public ContactHandle add(ContactAccount a_ContactAccount, ContentValues a_CoreValues, List<ContentValues> a_DataKindValues, boolean sendBroadcast, boolean isSyncAdapter)
	{
		if(AppConfig.DEBUG) Log.d("VODAFONEBACKUP_SRV", "ContactAccess20 - add - start");
		
		// All builders for this one contact go into a fresh list. addBuilders back-references
		// every row after the first to index 0, applies the batch, and returns a handle built from
		// the raw contact URI, or null on failure.
		List<Builder> builders =
			_add(a_ContactAccount, a_CoreValues, a_DataKindValues, isSyncAdapter);
		ContactHandle contactHandle =
		    addBuilders(new ArrayList<ContentProviderOperation>(), builders, true);
		
		if(contactHandle!=null)
		{
			// The handle is bound to mContext before its ContactId goes into the broadcast URI.
			contactHandle.setContext(mContext, true);
			
			if(sendBroadcast)
			{
				Intent intent = new Intent(ACTION_CREATE_CONTACT, 
                        ContentUris.withAppendedId(Contacts.CONTENT_URI, contactHandle.ContactId));
				sendBroadcast(intent);

				// At most one birthday broadcast is sent, for the first entry of KIND_BIRTHDAY. A
				// birthday given only as a core value sends none.
				if (null != a_DataKindValues)
				{
				    for(ContentValues contentValues : a_DataKindValues)
				    {
					    if(contentValues.getAsInteger("KING") == KIND_BIRTHDAY)
					    {
					        intent = new Intent(ACTION_UPDATE_CONTACT_BIRTHDAY, 
	                                ContentUris.withAppendedId(Contacts.CONTENT_URI, contactHandle.ContactId));
	                        sendBroadcast(intent);
	                        
	                        break;
					    }
				    }
				}
			}
		}
		
		if(AppConfig.DEBUG) Log.d("VODAFONEBACKUP_SRV", "ContactAccess20 - add - end");

		return contactHandle;
	}
	
	/*
	 * @see com.dalvato.contact.ContactAccess#add(android.content.ContentValues, java.util.List)
	 */
	@Override
	public ContactHandle add(ContentValues a_CoreValues, List<ContentValues> a_DataKindValues)
	{
	    // The shared default account is loaded once it is found empty and is then reused by later
	    // calls on any instance.
	    if (mDefaultContactAccount.isEmpty())
	    {
	        mDefaultContactAccount.loadDefaultAccount();
	    }
		return add(mDefaultContactAccount, a_CoreValues, a_DataKindValues);
	}
	
	/*
	 * @see com.dalvato.contact.ContactAccess#add(com.dalvato.account.ContactAccount, java.util.List, java.util.List, boolean)
	 */
	@Override
	public List<ContactHandle> add(ContactAccount a_ContactAccount, List<ContentValues> a_CoreValues, List<List<ContentValues>> a_DataKindValues, boolean isSyncAdapter)
	{
		// A Java assert, checked only when assertions are enabled; both lists are read by the same
		// index below.
		assert(a_CoreValues.size() == a_DataKindValues.size());
		
		if(AppConfig.DEBUG) Log.d("VODAFONEBACKUP", "ContactAccess20 - add : start");
		
		int size = a_CoreValues.size();
		ArrayList<ContentProviderOperation> ops = new ArrayList<ContentProviderOperation>();
		List<Integer> refs = new ArrayList<Integer>();
		List<ContactHandle> contactHandles = new ArrayList<ContactHandle>();
		
		ContentValues cv = null;
		List<ContentValues> lcv = null;
		// Each contact's builders are appended to the shared ops list. When a group would bring it
		// to 490 or more, addBuilders first applies and clears the list, recording the handles in
		// contactHandles.
		for(int i = 0; i < size; i++)
		{
			cv = a_CoreValues.get(i);
			lcv = a_DataKindValues.get(i);
			List<ContentProviderOperation.Builder> builders = _add(a_ContactAccount, cv, lcv, isSyncAdapter);
			addBuilders(contactHandles, ops, refs, builders);
		}
		// Applies what remains. Handles arrive in contact order, one per group, with an empty
		// handle where the raw contact insert returned no URI. A batch that throws contributes no
		// handles, so the entries after it shift to lower indexes.
		if(ops.size()>0)
		{
			applyBatch(contactHandles, ops, refs);
			ops.clear();
			refs.clear();
		}

		if(AppConfig.DEBUG) Log.d("VODAFONEBACKUP", "ContactAccess20 - add : end");

		return contactHandles;
	}
	
	/*
	 * @see com.dalvato.contact.ContactAccess#add(java.util.List, java.util.List)
	 */
	@Override
	public List<ContactHandle> add(List<ContentValues> coreValues, List<List<ContentValues>> dataValues)
	{
	    if (mDefaultContactAccount.isEmpty())
	    {
	        mDefaultContactAccount.loadDefaultAccount();
	    }
		// Uses the default account, loaded on first use, and writes as a normal caller.
		return add(mDefaultContactAccount, coreValues, dataValues, false);
	}
	
	/**
	 * Builds one batch from a builder list and applies it at once. The first builder goes in
	 * unchanged. When backRef is set, every later builder takes RAW_CONTACT_ID from result 0, the
	 * raw contact insert produced by _add. update passes false because _up sets RAW_CONTACT_ID
	 * itself on its inserts. An empty list makes applyBatch return null.
	 */
	private ContactHandle addBuilders(ArrayList<ContentProviderOperation> ops, List<Builder> builders, boolean backRef)
	{
		if(AppConfig.DEBUG) Log.d("VODAFONEBACKUP_SRV", "ContactAccess20 - addBuilders - start");
		
		if(builders.size()>0)
		{
			ops.add(builders.get(0).build());
			for(int i = 1; i < builders.size(); i++)
			{
				Builder builder = builders.get(i);
				if(backRef) builder.withValueBackReference(ContactsContract.Data.RAW_CONTACT_ID, 0);
				ops.add(builder.build());
			}
		}
		
		if(AppConfig.DEBUG) Log.d("VODAFONEBACKUP_SRV", "ContactAccess20 - addBuilders - end");

		return applyBatch(ops);
	}
	
	/**
	 * Appends one contact's builders to a running batch. If the group would bring the batch to 490
	 * or more, the pending batch is applied and cleared first, so a group never spans two batches.
	 * Example: 480 pending plus 12 new gives 492, so the 480 are applied and the group starts at
	 * index 0. ref records where the group's first operation sits, for the back-references and for
	 * applyBatch to find that result.
	 */
	private void addBuilders(List<ContactHandle> contactHandles, ArrayList<ContentProviderOperation> ops, List<Integer> refs, List<Builder> builders)
	{
		if(AppConfig.DEBUG) Log.d("VODAFONEBACKUP", "ContactAccess20 - addBuilders - start");
		
		int b = builders.size();
		if((ops.size()+b) >= 490)
		{
			if(AppConfig.DEBUG) Log.d("VODAFONEBACKUP", "ContactAccess20 - addBuilders - full ops size is " + ops.size() + " (" + refs.size() + ") and b is " + b);

			applyBatch(contactHandles, ops, refs);
			ops.clear();
			refs.clear();
		}
		
		int ref = ops.size();
		// builders.get(0) needs a non-empty list; _add always returns at least the raw contact and
		// name builders.
		ops.add(builders.get(0).build());
		refs.add(ref);

		for(int i = 1; i < builders.size(); i++)
		{
			Builder builder = builders.get(i);
			// The provider replaces this value with the id of the row inserted at index ref of the
			// same batch.
			builder.withValueBackReference(ContactsContract.Data.RAW_CONTACT_ID, ref);
			ops.add(builder.build());
		}
		
		if(AppConfig.DEBUG) Log.d("VODAFONEBACKUP", "ContactAccess20 - addBuilders - end");
	}
	
	/**
	 * Applies a batch and turns result 0 into a handle: the last path segment of its URI is parsed
	 * as the raw contact id, and ContactId is left at -1. Returns null for an empty list, for a
	 * result 0 without a URI, and for a RemoteException or OperationApplicationException, which
	 * are logged. Other exceptions propagate.
	 */
	private ContactHandle applyBatch(ArrayList<ContentProviderOperation> ops)
	{
		if(AppConfig.DEBUG) Log.d("VODAFONEBACKUP_SRV", "ContactAccess20 - applyBatch - start");
		
		if(ops.size()>0)
		{
			ContentProviderResult[] res;
			try
			{
				if(AppConfig.DEBUG) Log.d("VODAFONEBACKUP", "ContactAccess20 - applyBatch : start");
				res = mContext.getContentResolver().applyBatch(ContactsContract.AUTHORITY, ops);
				if(AppConfig.DEBUG) Log.d("VODAFONEBACKUP", "ContactAccess20 - applyBatch : end");
				
				if(res[0].uri != null)
				{
	                if(AppConfig.DEBUG) Log.d("VODAFONEBACKUP_SRV", "ContactAccess20 - applyBatch - end");
					return ContactAccessFactory.create(-1L, Long
									.parseLong(res[0].uri.getLastPathSegment()));
				}
			}
			catch (RemoteException re)
			{
				Log.e("VODAFONEBACKUP_SRV", "ContactAccess20 - ", re);
			}
			catch (OperationApplicationException oae)
			{
				Log.e("VODAFONEBACKUP_SRV", "ContactAccess20 - ", oae);
			}
		}
		
		if(AppConfig.DEBUG) Log.d("VODAFONEBACKUP_SRV", "ContactAccess20 - applyBatch - end");
		
		return null;
	}
	
	/**
	 * Applies the running batch and appends one handle per recorded group start. Result k belongs
	 * to the first operation of a group, so its URI gives that contact's raw id; a missing URI
	 * gives an empty handle. Nothing is appended when one of the two caught exceptions occurs.
	 */
	private void applyBatch(List<ContactHandle> contactHandles, ArrayList<ContentProviderOperation> ops, List<Integer> refs)
	{
		try
		{
			if(AppConfig.DEBUG) Log.d("VODAFONEBACKUP", "ContactAccess20 - applyBatch : start");
			ContentProviderResult[] res = mContext.getContentResolver().applyBatch(ContactsContract.AUTHORITY, ops);
			if(AppConfig.DEBUG) Log.d("VODAFONEBACKUP", "ContactAccess20 - applyBatch : end");
			
			for(Integer k : refs)
			{
				if(AppConfig.DEBUG) Log.d("VODAFONEBACKUP", "ContactAccess20 - applyBatch - k=" + k);
				ContactHandle result = ContactAccessFactory.createEmpty();
				if (res[k].uri != null)
				{
					result = ContactAccessFactory.create(-1L,
									Long.parseLong(res[k].uri.getLastPathSegment()));
				}
				contactHandles.add(result);
			}
		}
		catch (RemoteException re)
		{
			Log.e("VODAFONEBACKUP_SRV", "ContactAccess20 - ", re);
		}
		catch (OperationApplicationException oae)
		{
			Log.e("VODAFONEBACKUP_SRV", "ContactAccess20 - ", oae);
		}
	}

	/*
	 * @see com.dalvato.contact.ContactAccess#updateOrAdd(com.dalvato.account.ContactAccount, java.util.List, java.util.List, java.util.List, boolean, java.util.List, boolean)
	 */
	@Override
	public List<ContactHandle> updateOrAdd(ContactAccount a_ContactAccount, List<ContactHandle> a_Handles, List<ContentValues> a_CoreValues, List<List<ContentValues>> a_DataValues, boolean a_Merge, List<IFields> a_Fields, boolean isSyncAdapter)
	{
		// Mixed batch of updates and inserts. For each index, a handle with RawContactId above 0
		// is reconciled by _up, and anything else is created in a_ContactAccount by _add. All
		// groups share the 490-operation batching of addBuilders. The four lists are read by the
		// same index, which this assert checks only when assertions are enabled.
		assert((a_CoreValues.size() == a_DataValues.size()) && (a_Handles.size() == a_CoreValues.size()) && (a_Fields == null || a_Fields.size() == a_CoreValues.size()));
		
		List<ContactHandle> contactHandles = new ArrayList<ContactHandle>();
		ArrayList<ContentProviderOperation> ops = new ArrayList<ContentProviderOperation>();
		List<Integer> refs = new ArrayList<Integer>();
		List<Builder> builders;
		ContactHandle contactHandle;
		IFields iFields;
		ContentValues coreValues;
		List<ContentValues> dataValues;
		for(int i=0; i < a_CoreValues.size(); i++)
		{
			coreValues = a_CoreValues.get(i);
			dataValues = a_DataValues.get(i);
			contactHandle = a_Handles.get(i);
			iFields = a_Fields != null ? a_Fields.get(i) : null;
			// A null handle, or one with RawContactId 0 or below, means the record is new.
			if(contactHandle!=null&&contactHandle.RawContactId>0)
			{
				builders = _up(contactHandle, coreValues, dataValues, a_Merge, iFields, isSyncAdapter);
			}
			else
			{
				builders = _add(a_ContactAccount, coreValues, dataValues, isSyncAdapter);
			}
			addBuilders(contactHandles, ops, refs, builders);
		}
		// Applies the last partial batch. With no ops left, every group was already applied by
		// addBuilders or the input was empty.
		if(ops.size()>0)
		{
			applyBatch(contactHandles, ops, refs);
		}
		
		// replacing empty contactHandles by a_Handles if any
		ContactHandle before;
		ContactHandle after;
		// When a group's first result has no URI, applyBatch recorded an empty handle; the
		// caller's handle for that index is put back so the result still names the contact. The
		// loop stops at the shorter list, so positions applyBatch never filled stay absent.
		for(int i=0; i < a_Handles.size() && i < contactHandles.size(); i++)
		{
			before = a_Handles.get(i);
			after = contactHandles.get(i);
			if(after.isEmpty()&&before!=null)
			{	
				contactHandles.set(i, before);
			}
		}

		return contactHandles;
	}
	
	/**
	 * Returns the a_Pos-th entry, counting from 0, among the entries whose Type equals a_Type;
	 * null entries and other types are skipped. Example: types [2, 1, 2] with a_Type 2 and a_Pos 1
	 * return the third entry. Returns null for a null or empty list or when there are fewer
	 * matches.
	 */
	private TDataType getData(List<TDataType> a_DataTypes, int a_Type, int a_Pos)
	{
		if(a_DataTypes==null||a_DataTypes.isEmpty())
		{
			return null;
		}
		
		int pos = 0;
		for(TDataType type : a_DataTypes)
		{
			if(type!=null&&type.Type==a_Type)
			{	
				if(pos==a_Pos)
				{
					return type;
				}
				
				pos++;
			}
		}
		return null;
	}
	
	/**
	 * Like getData, but an entry must match both Type and Protocol to be counted.
	 */
	private TDataType getImData(List<TDataType> a_DataTypes, int a_Type, int a_Protocol, int a_Pos)
	{
		if(a_DataTypes==null||a_DataTypes.isEmpty())
		{
			return null;
		}
		
		int pos = 0;
		for(TDataType type : a_DataTypes)
		{
			if(type!=null&&type.Type==a_Type&&type.Protocol==a_Protocol)
			{	
				if(pos==a_Pos)
				{
					return type;
				}
				
				pos++;
			}
		}
		return null;
	}
	
	/*
	 * @see com.dalvato.contact.ContactAccess#update(com.dalvato.contact.ContactHandle, android.content.ContentValues, java.util.List, boolean)
	 */
	@Override
	public boolean update(ContactHandle a_ContactHandle, ContentValues a_CoreValues, List<ContentValues> a_DataKindValues, boolean a_Merge)
	{
        // Broadcasts on success, writes as a normal caller and applies no field filter.
        return update(a_ContactHandle, a_CoreValues, a_DataKindValues, a_Merge, null, true, false);
	}
	
	/*
	 * @see com.dalvato.contact.ContactAccess#update(com.dalvato.contact.ContactHandle, android.content.ContentValues, java.util.List, boolean, com.dalvato.sync.client.engine.pim.api.IFields, boolean, boolean)
	 */
    @Override
	public boolean update(ContactHandle a_ContactHandle, ContentValues a_CoreValues, List<ContentValues> a_DataKindValues, boolean a_Merge, IFields iFields, boolean sendBroadcast, boolean isSyncAdapter)
	{
	    // Reconciles one raw contact and applies the builders in one batch without
	    // back-references, since _up sets RAW_CONTACT_ID on its own inserts. success reflects
	    // whether applyBatch returned a handle, that is, whether the first result carried a URI.
	    List<Builder> builders = 
	      _up(a_ContactHandle, a_CoreValues, a_DataKindValues, a_Merge, iFields, isSyncAdapter);
		
		boolean success = (addBuilders(new ArrayList<ContentProviderOperation>(), builders, false) != null);

		// Send broadcast message to inform other listeners that this contact has been edited.
		if(success)
		{
		    if(sendBroadcast)
		    {
    			Intent intent = new Intent(ACTION_UPDATE_CONTACT,
    					ContentUris.withAppendedId(Contacts.CONTENT_URI, a_ContactHandle.ContactId));
    			sendBroadcast(intent);
		    }
		}

		return success;
	}
    
    /**
     * A null iFields means no restriction, so every kind and attribute counts as supported.
     */
    private static boolean isSupported(IFields iFields, int kind, int type)
    {
        return  ((iFields==null)||(iFields.isSupported(kind, type)));
    }
    
    /**
     * Returns nine flags indexed like newName in _up: 0 display name, 1 given, 2 family, 3 prefix,
     * 4 middle, 5 suffix, 6 to 8 phonetic given, middle and family. With iFields, given comes from
     * tmp[1], family from tmp[0], prefix from tmp[3], middle from tmp[2] and suffix from tmp[4];
     * display name and the phonetic parts stay false. Without iFields every flag is true.
     */
    private static boolean[] getNameSupportedComponents(IFields iFields)
    {
        boolean[] PIM_COMPONENTS = new boolean[9];      
        
        if(iFields!=null)
        {
            java.util.Arrays.fill(PIM_COMPONENTS, false);
            boolean[] tmp = iFields.getSupportedComponents(Contact.NAME);
            PIM_COMPONENTS[1] = tmp[1];
            PIM_COMPONENTS[2] = tmp[0];
            PIM_COMPONENTS[3] = tmp[3];
            PIM_COMPONENTS[4] = tmp[2];
            PIM_COMPONENTS[5] = tmp[4];
        } else {
            java.util.Arrays.fill(PIM_COMPONENTS, true);
        }
        
        return PIM_COMPONENTS;
    }

    /**
     * Seven flags indexed as the postal comparison in _up reads them: 0 street, 1 PO box, 2
     * neighborhood, 3 city, 4 region, 5 postcode, 6 country. The ADDR components arrive in another
     * order, so tmp[0] fills the PO box flag, tmp[2] the street flag and tmp[1] the neighborhood
     * flag, while 3 to 6 keep their index.
     */
    private static boolean[] getAddrSupportedComponents(IFields iFields)
    {
        // ClientPIM API for the ADDRESS property is weird
        boolean[] PIM_COMPONENTS = new boolean[7];

        if(iFields!=null)
        {
            boolean[] tmp = iFields.getSupportedComponents(Contact.ADDR);
            PIM_COMPONENTS[1] = tmp[0];
            PIM_COMPONENTS[0] = tmp[2];
            PIM_COMPONENTS[2] = tmp[1];
            PIM_COMPONENTS[3] = tmp[3];
            PIM_COMPONENTS[4] = tmp[4];
            PIM_COMPONENTS[5] = tmp[5];
            PIM_COMPONENTS[6] = tmp[6];
        } else {
            java.util.Arrays.fill(PIM_COMPONENTS, true);
        }

        return PIM_COMPONENTS;
    }  

    /**
     * Builds, without applying, the operations that bring an existing raw contact in line with the
     * given values. Each existing data row is paired with an incoming entry by kind and, within a
     * kind, by type and position. A differing pair is updated, an unpaired row is deleted, and
     * incoming entries left unpaired are inserted with an explicit RAW_CONTACT_ID. With a_Merge
     * set, differing or unpaired rows of the multi-valued kinds stay as stored, while the name,
     * photo and birthday are still updated. iFields limits which rows may be touched.
     */
    private List<ContentProviderOperation.Builder> _up(ContactHandle a_ContactHandle, ContentValues a_CoreValues, List<ContentValues> a_DataKindValues, boolean a_Merge, IFields iFields, boolean isSyncAdapter)
    {
        // Set when an existing name, birthday or photo row has been handled, so the insert phase
        // does not add a second one.
        boolean nameDone = false;
        boolean birthdayDone = false;
        boolean photoDone = false;
        // Notes carry no type, so the nth existing note is compared with the nth incoming note.
        int newNoteIdx = 0;
        // -1 means not given; the raw contact update at the end is built only for values 0 or
        // above.
        int newStarred = -1, newTimesContacted = -1;
        TDataType newName = null, newPhotoData = null;
        String newBirthday = null; // Event type BIRTHDAY
        ArrayList<TDataType> newPhones = null, newEmails = null, newIms = null, newAddress = null, newOrgs = null;
        ArrayList<TDataType> newNotes = null, newUrls = null;
        // Anniversaries are kept apart from the other events
        ArrayList<TDataType> newEvents = null, newAnniversary = null;
        ArrayList<TDataType> newNicknames = null;

        // One counter per kind and existing type code: the nth existing row of a type is paired
        // with the nth incoming entry of that type. Anniversaries and other events share one
        // counter map, keyed by type.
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

            // The whole reconciliation runs inside these checks, so with no cursor or no existing
            // rows nothing is built, not even inserts.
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

                    	// newName is created whenever core values are given, even if no NAME_* key
                    	// is present. Data1 to Data9 hold display, given, family, prefix, middle,
                    	// suffix and the three phonetic parts, the order the name comparison uses.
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

                        // A core PHOTO fills newPhotoData first, which makes the KIND_PHOTO case
                        // below ignore photo data entries.
                        if(a_CoreValues.containsKey("PHOTO"))
                        {
                        	newPhotoData = new TDataType();
                        	newPhotoData.Blob = a_CoreValues.getAsByteArray("PHOTO");
                        }

                        if(a_CoreValues.containsKey("BIRTHDAY"))
                            newBirthday = a_CoreValues.getAsString("BIRTHDAY");
                    }

                    if(a_DataKindValues != null)
                    {
                        for(ContentValues cv : a_DataKindValues)
                        {
                            int kind = cv.getAsInteger("KING");
                            TDataType type = new TDataType();
                            // PRIMARY counts only when present and equal to 1.
                            type.IsPrimary = cv.containsKey("PRIMARY") ? (cv.getAsInteger("PRIMARY") == 1) : false;

                            switch(kind)
                            {
                                case KIND_OTHER_EVENT:
                                {
                                    // atype stays 0 when no type is given. Entries whose native
                                    // type equals TYPE_ANNIVERSARY go to newAnniversary and all
                                    // others to newEvents, the same split applied to existing
                                    // event rows below.
                                    int atype = 0;
                                    if(cv.containsKey("CONTACT_ACCESS_TYPE"))
                                        atype = toNativeType(KIND_OTHER_EVENT, cv.getAsInteger("CONTACT_ACCESS_TYPE"));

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

                                    type.Data1 = cv.getAsString("BIRTHDAY");
                                    type.Type = atype;
                                    type.Label = cv.getAsString("LABEL");
                                }
                                break;
                                case KIND_BIRTHDAY:
                                    newBirthday = a_CoreValues.getAsString("BIRTHDAY");
                                    break;
                                case KIND_EMAIL:
                                {
                                    int atype = 0;
                                    if(cv.containsKey("CONTACT_ACCESS_TYPE"))
                                        atype = toNativeType(KIND_EMAIL, cv.getAsInteger("CONTACT_ACCESS_TYPE"));

                                    if(newEmails == null)
                                        newEmails = new ArrayList<TDataType>();
                                    newEmails.add(type);

                                    type.Data1 = cv.getAsString("EMAIL_DATA");
                                    type.Type = atype;
                                    type.Label = cv.getAsString("EMAIL_LABEL");
                                }
                                break;
                                case KIND_POSTAL:
                                {
                                    int atype = 0;
                                    if(cv.containsKey("CONTACT_ACCESS_TYPE"))
                                        atype = toNativeType(KIND_POSTAL, cv.getAsInteger("CONTACT_ACCESS_TYPE"));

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
                                case KIND_IM:
                                {
                                    int atype = 0;
                                    if(cv.containsKey("CONTACT_ACCESS_TYPE"))
                                        atype = toNativeType(KIND_IM, cv.getAsInteger("CONTACT_ACCESS_TYPE"));

                                    if(newIms == null)
                                        newIms = new ArrayList<TDataType>();
                                    newIms.add(type);

                                    type.Data1 = cv.getAsString("IM_DATA");
                                    // A missing IM_PROTOCOL is stored as -1, which can only pair
                                    // with an existing row whose protocol column is also -1.
                                    type.Protocol = cv.containsKey("IM_PROTOCOL") ? toNativeProtocol(cv.getAsInteger("IM_PROTOCOL")) : -1;
                                    // Retrieve custom protocol value, if any
                                    type.Data3 = cv.getAsString("IM_CUSTOM_PROTOCOL");
                                    type.Type = atype;
                                    type.Label = cv.getAsString("IM_LABEL");
                                }
                                break;
                                case KIND_ORGANIZATION:
                                {
                                    int atype = 0;
                                    if(cv.containsKey("CONTACT_ACCESS_TYPE"))
                                        atype = toNativeType(KIND_ORGANIZATION, cv.getAsInteger("CONTACT_ACCESS_TYPE"));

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
                                case KIND_PHONE:
                                {
                                	int atype = 0;
                                    if(cv.containsKey("CONTACT_ACCESS_TYPE"))
                                    	atype = toNativeType(KIND_PHONE, cv.getAsInteger("CONTACT_ACCESS_TYPE"));

                                    if(newPhones == null)
                                        newPhones = new ArrayList<TDataType>();
                                    newPhones.add(type);

                                    type.Type = atype;
                                    type.Label = cv.getAsString("PHONE_LABEL");
                                    type.Data1 = cv.getAsString("PHONE_NUMBER");
                                }
                                break;
                                case KIND_NOTE:
                                {
                                    if(newNotes == null)
                                        newNotes = new ArrayList<TDataType>();
                                    newNotes.add(type);

                                    type.Data1 = cv.getAsString("NOTE");
                                }
                                break;
                                case KIND_NICKNAME:
                                {
                                    int atype = 0;
                                    if(cv.containsKey("CONTACT_ACCESS_TYPE"))
                                        atype = toNativeType(KIND_NICKNAME, cv.getAsInteger("CONTACT_ACCESS_TYPE"));

                                    if(newNicknames == null)
                                        newNicknames = new ArrayList<TDataType>();
                                    newNicknames.add(type);

                                    type.Type = atype;
                                    type.Label = cv.getAsString("LABEL");
                                    type.Data1 = cv.getAsString("NICKNAME");
                                }
                                break;
                                case KIND_PHOTO:
                                {
                                    // Only the first KIND_PHOTO entry that carries PHOTO is kept,
                                    // and only when no core PHOTO was given.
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
                                case KIND_WEBSITE:
                                {
                                    int atype = 0;
                                    if(cv.containsKey("CONTACT_ACCESS_TYPE"))
                                        atype = toNativeType(KIND_WEBSITE, cv.getAsInteger("CONTACT_ACCESS_TYPE"));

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

                    // One pass over the existing rows, dispatching on mime type. Kinds not listed,
                    // such as group memberships, are left alone.
                    do
                    {
                        String mime = oldCont.getString(oldCont.getColumnIndex(ContactsContract.Data.MIMETYPE));
                        long aId;

                        // Nickname rows are considered only when the field filter supports
                        // nicknames at attribute 0; otherwise they are left untouched.
                        if(ContactsContract.CommonDataKinds.Nickname.CONTENT_ITEM_TYPE.equalsIgnoreCase(mime) &&
                        		(isSupported(iFields, Contact.NICKNAME, 0)))
                        {
                            aId = oldCont.getLong(oldCont.getColumnIndex(ContactsContract.CommonDataKinds.Nickname._ID));
                            int type = oldCont.getInt(oldCont.getColumnIndex(ContactsContract.CommonDataKinds.Nickname.TYPE));

                            if(newNicknames != null && !newNicknames.isEmpty())
                            {
                            	// In case there are several nicknames with the same type
                                Integer typeCount = nickTypesCount.get(type);
                                // Counts this row among the existing rows of its type. For
                                // example, the third existing nickname of type 2 gets typeCount 3
                                // and is paired with the third incoming nickname of native type 2.
                                typeCount = (typeCount == null) ? 1 : (typeCount + 1);
                                nickTypesCount.put(type, typeCount);

                                TDataType td = getData(newNicknames, type, typeCount - 1);
                                if(td != null)
                                {
                                    String nick = oldCont.getString(oldCont.getColumnIndex(ContactsContract.CommonDataKinds.Nickname.NAME));
                                    String label = oldCont.getString(oldCont.getColumnIndex(ContactsContract.CommonDataKinds.Nickname.LABEL));

                                    // Up to date when the name is equal ignoring case and, for a
                                    // custom type 0, the label is equal too; for other types the
                                    // label is not compared.
                                    if(nick != null && nick.equalsIgnoreCase(td.Data1) &&
                                        ((td.Type != 0) || (label != null && label.equals(td.Label))))
                                    {// Data is up to date
                                        inserted.add(td);
                                    }
                                    else if(!a_Merge)
                                    {// Data is not up to date
                                        inserted.add(td);
                                        // Only NAME and, when given, LABEL are rewritten. The type
                                        // needs no rewrite, since the pairing is by type.
                                        Builder op = ContentProviderOperation.newUpdate(addCallerIsSyncAdapter(ContentUris.withAppendedId(
                                                ContactsContract.Data.CONTENT_URI, aId), isSyncAdapter)).withValue(ContactsContract.CommonDataKinds.Nickname.NAME, td.Data1);
                                        if(td.Label != null)
                                            op.withValue(ContactsContract.CommonDataKinds.Nickname.LABEL, td.Label);
                                        ops.add(op);
                                    }
                                }
                                else if(!a_Merge && isSupported(iFields, Contact.NICKNAME, type))
                                {// Data is not up to date (to be removed)
                                    // An existing nickname with no incoming partner is deleted
                                    // unless merging or unless the filter does not support its
                                    // type.
                                    ops.add(ContentProviderOperation.newDelete(addCallerIsSyncAdapter(ContentUris.withAppendedId(
                                            ContactsContract.Data.CONTENT_URI, aId), isSyncAdapter)));
                                }
                            }
                            else if(!a_Merge && isSupported(iFields, Contact.NICKNAME, type))
                            {// Data is not up to date (to be removed)
                                ops.add(ContentProviderOperation.newDelete(addCallerIsSyncAdapter(ContentUris.withAppendedId(
                                        ContactsContract.Data.CONTENT_URI, aId), isSyncAdapter)));
                            }
                        }
                        else if(ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE.equalsIgnoreCase(mime))
                        {
                            // The name row is handled whatever the field filter says; the filter
                            // instead decides which of its components are compared and written.
                            aId = oldCont.getLong(oldCont.getColumnIndex(ContactsContract.CommonDataKinds.StructuredName._ID));

                            if(newName != null)
                            {
                                ContactField cf = new ContactField20(oldCont, a_ContactHandle.getRawContactBasedUri());
                                boolean update = false;

                                boolean[] supportedComponents = getNameSupportedComponents(iFields);

                                // An update is needed as soon as one supported component differs.
                                // Equal values, or both null, mean no change; an old null with a
                                // new value, or an old value with a new null, both count as a
                                // change. The else-if chain stops at the first difference.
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
                                    // Only non-null new components are written, so a component
                                    // that is null in the new data keeps its stored value.
                                    Builder op = ContentProviderOperation.newUpdate(addCallerIsSyncAdapter(ContentUris.withAppendedId(
                                            ContactsContract.Data.CONTENT_URI, aId), isSyncAdapter));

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
                                // Set once an existing name row has been seen, whether or not it
                                // changed, so no second name is inserted.
                                nameDone = true;
                            }
                            else if(!a_Merge)
                            {// Data is not up to date (to be removed)
                                // With no core values there is no newName, and the stored name is
                                // deleted when not merging.
                                ops.add(ContentProviderOperation.newDelete(addCallerIsSyncAdapter(ContentUris.withAppendedId(
                                        ContactsContract.Data.CONTENT_URI, aId), isSyncAdapter)));
                            }
                        }
                        else if(ContactsContract.CommonDataKinds.Photo.CONTENT_ITEM_TYPE.equalsIgnoreCase(mime) &&
                        		isSupported(iFields, Contact.PHOTO, 0))
                        {
                            // Each existing photo row gets the new blob in DATA15 when a new photo
                            // is given, whatever a_Merge says.
                            aId = oldCont.getLong(oldCont.getColumnIndex(ContactsContract.CommonDataKinds.Photo._ID));
                            if(newPhotoData != null)
                            {
                                ops.add(ContentProviderOperation.newUpdate(addCallerIsSyncAdapter(ContentUris.withAppendedId(
                                        ContactsContract.Data.CONTENT_URI, aId), isSyncAdapter))
                                        .withValue(ContactsContract.Data.DATA15, newPhotoData.Blob));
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
                            // An empty type column is read as Website.TYPE_OTHER, so the row still
                            // pairs with incoming entries by type.
                            if(s == null || s.length() == 0)
                                type = ContactsContract.CommonDataKinds.Website.TYPE_OTHER;
                            else
                                type = oldCont.getInt(oldCont.getColumnIndex(ContactsContract.CommonDataKinds.Website.TYPE));

                            if(newUrls != null && !newUrls.isEmpty())
                            {
							// In case there are several page with the same type
                                Integer typeCount = urlTypesCount.get(type);
                                typeCount = (typeCount == null) ? 1 : (typeCount + 1);
                                urlTypesCount.put(type, typeCount);

                                TDataType td = getData(newUrls, type, typeCount - 1);
                                if(td != null)
                                {
                                    String url = oldCont.getString(oldCont.getColumnIndex(ContactsContract.CommonDataKinds.Website.URL));
                                    String label = oldCont.getString(oldCont.getColumnIndex(ContactsContract.CommonDataKinds.Website.LABEL));

                                    // URLs are compared ignoring case, with the same label rule as
                                    // nicknames.
                                    if(url != null && url.equalsIgnoreCase(td.Data1) &&
                                        ((td.Type != 0) || (label != null && label.equals(td.Label))))
                                    {// Data is up to date
                                        inserted.add(td);
                                    }
                                    else if(!a_Merge)
                                    {// Data is not up to date
                                        inserted.add(td);

                                        // For a custom type 0 the label is written along with the
                                        // URL; otherwise only the URL.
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
                                else if(!a_Merge && isSupported(iFields, Contact.URL, getSyncAttributeFromType(Contact.URL, type)))
                                {// Data is not up to date (to be removed)
                                    // Deletion is gated by the filter on the row's sync attribute,
                                    // which getSyncAttributeFromType derives from the native type.
                                    ops.add(ContentProviderOperation.newDelete(addCallerIsSyncAdapter(ContentUris.withAppendedId(
                                            ContactsContract.Data.CONTENT_URI, aId), isSyncAdapter)));
                                }
                            }
                            else if(!a_Merge && isSupported(iFields, Contact.URL, getSyncAttributeFromType(Contact.URL, type)))
                            {// Data is not up to date (to be removed)
                                ops.add(ContentProviderOperation.newDelete(addCallerIsSyncAdapter(ContentUris.withAppendedId(
                                        ContactsContract.Data.CONTENT_URI, aId), isSyncAdapter)));
                            }
                        }
                        else if(ContactsContract.CommonDataKinds.Note.CONTENT_ITEM_TYPE.equalsIgnoreCase(mime) &&
                        		isSupported(iFields, Contact.NOTE, 0))
                        {
                            aId = oldCont.getLong(oldCont.getColumnIndex(ContactsContract.CommonDataKinds.Note._ID));

                            // Existing notes are taken in cursor order and paired with incoming
                            // notes by position; extra existing notes are deleted unless merging.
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
                                // The index moves on for every paired note, equal or not.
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

                            if(type == ContactsContract.CommonDataKinds.Event.TYPE_BIRTHDAY)
                            {
                                // Existing birthdays are touched only when the filter supports
                                // BIRTHDAY. Then every birthday row is compared with newBirthday
                                // and updated when its date differs ignoring case, or deleted when
                                // no birthday is given and not merging.
                                if(isSupported(iFields, Contact.BIRTHDAY, 0))
                                {
                                    if(newBirthday != null)
                                    {
                                        String s = oldCont.getString(oldCont.getColumnIndex(ContactsContract.CommonDataKinds.Event.START_DATE));
                                        if(s == null || !s.equalsIgnoreCase(newBirthday))
                                        {
                                            ops.add(ContentProviderOperation.newUpdate(addCallerIsSyncAdapter(ContentUris.withAppendedId(
                                                    ContactsContract.Data.CONTENT_URI, aId), isSyncAdapter))
                                                    .withValue(ContactsContract.CommonDataKinds.Event.START_DATE, newBirthday));
                                        }

                                        // Set even when the date was equal, so no new birthday row
                                        // is added.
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
                                // Anniversaries pair by position among anniversary rows, compare
                                // only the date, and are deleted when unmatched and not merging.
                                if(isSupported(iFields, Contact.ANNIVERSARY, 0))
                                {
                                    if(newAnniversary != null && !newAnniversary.isEmpty())
                                    {
									// In case there are several events with the same type
                                        Integer typeCount = eventTypesCount.get(type);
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
                                // Other event types pair by type and need an equal date and an
                                // equal non-null label to be up to date. Unmatched ones are
                                // deleted only when there is no field filter and not merging.
                                if(newEvents != null && !newEvents.isEmpty())
                                {
								// In case there are several events with the same type
                                    Integer typeCount = eventTypesCount.get(type);
                                    typeCount = (typeCount == null) ? 1 : (typeCount + 1);
                                    eventTypesCount.put(type, typeCount);

                                    TDataType td = getData(newEvents, type, typeCount - 1);
                                    if(td != null)
                                    {
                                        String s = oldCont.getString(oldCont.getColumnIndex(ContactsContract.CommonDataKinds.Event.START_DATE));
                                        String label = oldCont.getString(oldCont.getColumnIndex(ContactsContract.CommonDataKinds.Event.LABEL));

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
                                // The type is read only when there are incoming organizations to
                                // pair with.
                                int type = oldCont.getInt(oldCont.getColumnIndex(ContactsContract.CommonDataKinds.Organization.TYPE));

							// In case there are several organizations with the same type
                                Integer typeCount = orgTypesCount.get(type);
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

                                    // Up to date only when all seven parts are equal, with null
                                    // equal only to null, and when the label rule holds for type
                                    // 0.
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
                                        // Company and title are always written, possibly as null;
                                        // the other parts and the label are written only when
                                        // non-null.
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

                            // An empty type column is read as Phone.TYPE_MOBILE, which is then the
                            // type used for pairing.
                            if(s == null || s.length() == 0)
                                type = ContactsContract.CommonDataKinds.Phone.TYPE_MOBILE;
                            else
                                type = oldCont.getInt(oldCont.getColumnIndex(ContactsContract.CommonDataKinds.Phone.TYPE));

                            if(newPhones != null && !newPhones.isEmpty())
                            {
							// In case there are several phone numbers with the same type
                                Integer typeCount = phoneTypesCount.get(type);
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
                                        // Phone.DATA and Phone.NUMBER name the same DATA1 column,
                                        // so both branches rewrite the number; type 0 also
                                        // rewrites the label.
                                        if(td.Type != 0)
                                        {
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
                                else if(!a_Merge && isSupported(iFields, Contact.TEL, getSyncAttributeFromType(Contact.TEL, type)))
                                {// Data is not up to date (to be removed)
                                    ops.add(ContentProviderOperation.newDelete(addCallerIsSyncAdapter(ContentUris.withAppendedId(
                                            ContactsContract.Data.CONTENT_URI, aId), isSyncAdapter)));
                                }
                            }
                            else if(!a_Merge && isSupported(iFields, Contact.TEL, getSyncAttributeFromType(Contact.TEL, type)))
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

                            // An empty type column is read as Email.TYPE_OTHER.
                            if(s == null || s.length() == 0)
                                type = ContactsContract.CommonDataKinds.Email.TYPE_OTHER;
                            else
                                type = oldCont.getInt(oldCont.getColumnIndex(ContactsContract.CommonDataKinds.Email.TYPE));

                            if(newEmails != null && !newEmails.isEmpty())
                            {
							// In case there are several emails with the same type
                                Integer typeCount = emailTypesCount.get(new Integer(type));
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
                                else if(!a_Merge && isSupported(iFields, Contact.EMAIL, getSyncAttributeFromType(Contact.EMAIL, type)))
                                {// Data is not up to date (to be removed)
                                    ops.add(ContentProviderOperation.newDelete(addCallerIsSyncAdapter(ContentUris.withAppendedId(
                                            ContactsContract.Data.CONTENT_URI, aId), isSyncAdapter)));
                                }
                            }
                            else if(!a_Merge && isSupported(iFields, Contact.EMAIL, getSyncAttributeFromType(Contact.EMAIL, type)))
                            {// Data is not up to date (to be removed)
                                ops.add(ContentProviderOperation.newDelete(addCallerIsSyncAdapter(ContentUris.withAppendedId(
                                        ContactsContract.Data.CONTENT_URI, aId), isSyncAdapter)));
                            }
                        }
                        else if(ContactsContract.CommonDataKinds.Im.CONTENT_ITEM_TYPE.equalsIgnoreCase(mime))
                        {
                            aId = oldCont.getLong(oldCont.getColumnIndex(ContactsContract.CommonDataKinds.Im._ID));
                            // Type and protocol are both read because IM rows pair on both.
                            int type = oldCont.getInt(oldCont.getColumnIndex(ContactsContract.CommonDataKinds.Im.TYPE));
                            int protocol = oldCont.getInt(oldCont.getColumnIndex(ContactsContract.CommonDataKinds.Im.PROTOCOL));

                            if(newIms != null && !newIms.isEmpty())
                            {
							// In case there are several IMs with the same type
                                Integer typeCount = imTypesCount.get(new Integer(getSyncImAttributeFromTypeAndProtocol(type, protocol)));
                                typeCount = (typeCount == null) ? new Integer(1) : new Integer(typeCount.intValue() + 1);
                                imTypesCount.put(new Integer(getSyncImAttributeFromTypeAndProtocol(type, protocol)), typeCount);

                                TDataType td = getImData(newIms, type, protocol, typeCount.intValue() - 1);
                                if(td != null)
                                {
                                    String im = oldCont.getString(oldCont.getColumnIndex(ContactsContract.CommonDataKinds.Im.DATA));
                                    String custom = oldCont.getString(oldCont.getColumnIndex(ContactsContract.CommonDataKinds.Im.CUSTOM_PROTOCOL));
                                    String label = oldCont.getString(oldCont.getColumnIndex(ContactsContract.CommonDataKinds.Im.LABEL));

                                    // Up to date when the address is equal ignoring case, the
                                    // protocol is the same, the custom protocol name is equal when
                                    // the protocol is custom, and the label rule holds.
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
                                else if(!a_Merge && isSupported(iFields, ContactEx.IM, getSyncImAttributeFromTypeAndProtocol(type, protocol)))
                                {// Data is not up to date (to be removed)
                                    ops.add(ContentProviderOperation.newDelete(addCallerIsSyncAdapter(ContentUris.withAppendedId(
                                            ContactsContract.Data.CONTENT_URI, aId), isSyncAdapter)));
                                }
                            }
                            else if(!a_Merge && isSupported(iFields, ContactEx.IM, getSyncImAttributeFromTypeAndProtocol(type, protocol)))
                            {// Data is not up to date (to be removed)
                                ops.add(ContentProviderOperation.newDelete(addCallerIsSyncAdapter(ContentUris.withAppendedId(
                                        ContactsContract.Data.CONTENT_URI, aId), isSyncAdapter)));
                            }
                        }
                        else if(ContactsContract.CommonDataKinds.StructuredPostal.CONTENT_ITEM_TYPE.equalsIgnoreCase(mime))
                        {
                            aId = oldCont.getLong(oldCont.getColumnIndex(ContactsContract.CommonDataKinds.StructuredPostal._ID));
                            // Postal rows pair by native type, read directly without an empty-type
                            // fallback.
                            int type = oldCont.getInt(oldCont.getColumnIndex(ContactsContract.CommonDataKinds.StructuredPostal.TYPE));

                            if(newAddress != null && newAddress.size() > 0)
                            {
							// In case there are several addresses with the same type
                                Integer typeCount = addrTypesCount.get(new Integer(type));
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

                                    // Only components the filter supports are compared, so a
                                    // difference in an unsupported part leaves the row counted as
                                    // up to date.
                                    boolean[] supportedComponents = getAddrSupportedComponents(iFields);

                                    if((supportedComponents[1] && ((td.Data3 != null || pobox != null) && (pobox == null || !pobox.equals(td.Data3)))) ||
                                       (supportedComponents[0] && ((td.Data2 != null || street != null) && (street == null || !street.equals(td.Data2)))) ||
                                       (supportedComponents[2] && ((td.Data4 != null || neighborhood != null) && (neighborhood == null || !neighborhood.equals(td.Data4)))) ||
                                       (supportedComponents[3] && ((td.Data5 != null || city != null) && (city == null || !city.equals(td.Data5)))) ||
                                       (supportedComponents[4] && ((td.Data6 != null || region != null) && (region == null || !region.equals(td.Data6)))) ||
                                       (supportedComponents[5] && ((td.Data7 != null || postcode != null) && (postcode == null || !postcode.equals(td.Data7)))) ||
                                       (supportedComponents[6] && ((td.Data8 != null || country != null) && (country == null || !country.equals(td.Data8)))))
                                    {
                                        // continue in a do-while jumps to the loop condition, so
                                        // moveToNext still runs. The incoming address is not
                                        // marked inserted and is added as a new row in the insert
                                        // phase.
                                        if(a_Merge)
                                            continue;

                                        inserted.add(td);

                                        Builder op = ContentProviderOperation.newUpdate(addCallerIsSyncAdapter(ContentUris.withAppendedId(
                                                ContactsContract.Data.CONTENT_URI, aId), isSyncAdapter));

                                        // Only non-null parts and a non-null label are written, so
                                        // null ones keep their stored values.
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
                                else if(!a_Merge && isSupported(iFields, Contact.ADDR, getSyncAttributeFromType(Contact.ADDR, type)))
                                {// Data is not up to date (to be removed)
                                    ops.add(ContentProviderOperation.newDelete(addCallerIsSyncAdapter(ContentUris.withAppendedId(
                                            ContactsContract.Data.CONTENT_URI, aId), isSyncAdapter)));
                                }
                            }
                            else if(!a_Merge && isSupported(iFields, Contact.ADDR, getSyncAttributeFromType(Contact.ADDR, type)))
                            {// Data is not up to date (to be removed)
                                ops.add(ContentProviderOperation.newDelete(addCallerIsSyncAdapter(ContentUris.withAppendedId(
                                        ContactsContract.Data.CONTENT_URI, aId), isSyncAdapter)));
                            }
                        }
                    } while(oldCont.moveToNext());


                    // Add missing data (not inserted in previous step)
                    if(!nameDone && newName != null)
                    {
                        // Insert phase: each incoming item not paired above is inserted with
                        // RAW_CONTACT_ID set explicitly to this raw contact, so these builders
                        // need no back-reference. The name is inserted when no existing name row
                        // was seen, carrying only its non-null parts.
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

                    // Nicknames are inserted even when the name is null, with the type as
                    // translated.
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
                            // Notes need non-null text and carry the incoming primary flag.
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

                    // A photo is inserted only when no existing photo row took the new blob.
                    if(!photoDone && newPhotoData != null)
                        ops.add(ContentProviderOperation.newInsert(addCallerIsSyncAdapter(
                                ContactsContract.Data.CONTENT_URI, isSyncAdapter))
                                .withValue(ContactsContract.CommonDataKinds.Photo.RAW_CONTACT_ID, a_ContactHandle.RawContactId)
                                .withValue(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.Photo.CONTENT_ITEM_TYPE)
                                .withValue(ContactsContract.CommonDataKinds.Photo.PHOTO, newPhotoData.Blob));

                    // The birthday is inserted with TYPE_BIRTHDAY only when no existing birthday
                    // row was handled.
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
                            // Null website entries are skipped; an entry with a null URL is still
                            // inserted.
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
                            // An organization needs a company or a title to be inserted.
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
                            // Phones, events, emails and IMs each need a non-null Data1 to be
                            // inserted.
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
                            // An address needs at least one structured part; a label alone does
                            // not count.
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
					if(newTimesContacted >= 0 || ( newStarred >= 0 && isSupported(iFields, ContactEx.X_FAVORITE, 0) ))
					{
						// Starred and times contacted go to the raw contact row itself: starred
						// only when the filter supports X_FAVORITE at attribute 0, times contacted
						// whenever it was given.
						Builder b = ContentProviderOperation.newUpdate(addCallerIsSyncAdapter(a_ContactHandle.getRawContactBasedUri(), isSyncAdapter));
						if(newStarred >= 0 && isSupported(iFields, ContactEx.X_FAVORITE, 0) )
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

                // Closed on every path that got a cursor, after the last read.
                if(oldCont != null)
                    oldCont.close();
            }

        return ops;
    }
	/**
	 * Builds the attribute the field filter uses for an IM row. The type part is 8, 512 or 32 for
	 * ContactAccess IM types 1, 3 and 7, and 0 otherwise; then the ContactEx bit of the protocol
	 * is ORed in. Example: native type 2 becomes ContactAccess 3, giving 512, and protocol 7 adds
	 * IM_ATTR_JABBER. Protocols 1 and 8 add the same bit, and a protocol outside 0 to 8 adds none.
	 */
	private static int getSyncImAttributeFromTypeAndProtocol(int a_AndroidType, int a_Protocol)
	{
		int syncAttribute = 0;

		// Type part of the sync attribute
		switch(toContactAccessType(KIND_IM, a_AndroidType))
		{
			case 1:
				syncAttribute = 8;
				break;

			case 3:
				syncAttribute = 512;
				break;

			case 7:
				syncAttribute = 32;
				break;
		}

		// Protocol part of the sync attribute
		switch(toContactAccessProtocol(a_Protocol))
		{
			case 0:
				syncAttribute |= ContactEx.IM_ATTR_AIM;
				break;

			case 1:
				syncAttribute |= ContactEx.IM_ATTR_MSN;
				break;

			case 2:
				syncAttribute |= ContactEx.IM_ATTR_YAHOO;
				break;

			case 3:
				syncAttribute |= ContactEx.IM_ATTR_SKYPE;
				break;

			case 4:
				syncAttribute |= ContactEx.IM_ATTR_QQ;
				break;

			case 5:
				syncAttribute |= ContactEx.IM_ATTR_GOOGLE_TALK;
				break;

			case 6:
				syncAttribute |= ContactEx.IM_ATTR_ICQ;
				break;

			case 7:
				syncAttribute |= ContactEx.IM_ATTR_JABBER;
				break;

			case 8:
				syncAttribute |= ContactEx.IM_ATTR_MSN;
				break;
		}

		return syncAttribute;
	}

	/**
	 * Maps an Android data type to a sync attribute per field. EMAIL and TEL return 0 for any
	 * unmapped type, and unknown fields return 0 at once. URL, and ADDR types other than 1, 3 and
	 * 7, fall through to the shared mapping below.
	 */
	private static int getSyncAttributeFromType(int a_Field, int a_AndroidType)
	{
		switch(a_Field)
		{
			case Contact.ADDR:
				// Postal types are translated first. Native 1 gives 8, native 2 becomes 3 and
				// gives 512, and any other non-zero native becomes 7 and gives 32. Only native 0
				// reaches the shared table, where it becomes 0 again and gives 0.
				switch(toContactAccessType(KIND_POSTAL, a_AndroidType))
				{
					case 1:
						return 8;

					case 3:
						return 512;

					case 7:
						return 32;
				}
				// Other types go on with the mapping below the switch
				break;

			case Contact.EMAIL:
				// Email: native 1 gives 8, native 4 becomes 2 and gives 16, native 2 becomes 3 and
				// gives 512, other non-zero natives become 7 and give 32, and native 0 gives 0.
				switch(toContactAccessType(KIND_EMAIL, a_AndroidType))
				{
					case 1:
						return 8;

					case 2:
						return 16;

					case 3:
						return 512;

					case 7:
						return 32;
				}
				return 0;

			case Contact.TEL:
				// Phone types are translated first, then each ContactAccess type picks a fixed
				// attribute; native 2 stays 2 and gives 16, and native 9 becomes 20 and gives 2. A
				// native 0 becomes 0, matches no case and gives 0.
				switch(toContactAccessType(KIND_PHONE, a_AndroidType))
				{
					case 1:
						return 8;

					case 2:
						return 16;

					case 3:
						return 512;

					case 4:
						return 516;

					case 5:
						return 12;

					case 6:
						return 64;

					case 7:
						return 32;

					case 8:
						return 1;

					case 9:
						return 2048;

					case 10:
						return 4608;

					case 11:
						return 1024;

					case 12:
						return 4096;

					case 13:
						return 65536;

					case 14:
						return 36;

					case 15:
						return 8192;

					case 16:
						return 16384;

					case 17:
						return 32768;

					case 18:
						return 528;

					case 19:
						return 576;

					case 20:
						return 2;
				}
				return 0;

			case Contact.URL:
				break;

			default:
				return 0;
		}

		// Reached only by URL and by ADDR types that its own switch did not map. For ADDR, types
		// 1, 3 and 7 were already returned above with the same values.
		switch(toContactAccessType(KIND_WEBSITE, a_AndroidType))
		{
			// Website examples: native 1 becomes 4 and gives 1, native 6 becomes 8 and gives 16,
			// and an unknown native becomes 7 and gives 32.
			case 1:
				return 8;

			case 3:
				return 512;

			case 4:
				return 1;

			case 5:
				return 2;

			case 6:
				return 4;

			case 7:
				return 32;

			case 8:
				return 16;
		}

		return 0;
	}

    /**
     * Display name lookup that tries the handle's identifiers in order. A ContactId above 0 reads
     * the aggregate contact; otherwise a RawContactId above 0 reads that raw contact's structured
     * name row; otherwise a lookup key goes through a lookup URI. The first row's first column is
     * returned. No row or no cursor gives null, and a null or id-less handle logs a warning with a
     * stack trace and gives null.
     */
    @Override
	public String getName(ContactHandle a_ContactHandle)
    {
		String returnName = null;

        if(a_ContactHandle == null)
        {
			Log.w("CONTACTBACKUP", "ContactAccess20 - getName called with an invalid ContactHandle", new Exception());
		}
		else
		{
			Cursor curNames = null;

			if(a_ContactHandle.ContactId > 0)
			{
				curNames = mContext.getContentResolver().query(Contacts.CONTENT_URI,
		        		new String[] {Contacts.DISPLAY_NAME},
		        		Contacts._ID + "=" + a_ContactHandle.ContactId,
		        		null, null);
			}
			else if(a_ContactHandle.RawContactId > 0)
			{
				curNames = mContext.getContentResolver().query(Data.CONTENT_URI,
		        		new String[] {CommonDataKinds.StructuredName.DISPLAY_NAME},
		        		CommonDataKinds.StructuredName.RAW_CONTACT_ID + "=" + a_ContactHandle.RawContactId + " AND "
		        		+ Data.MIMETYPE + "= '" + CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE + "'",
		        		null, null);
			}
			else if(a_ContactHandle.LookupKey != null)
			{
				Uri lookupUri = Contacts.getLookupUri(0, a_ContactHandle.LookupKey);
				curNames = mContext.getContentResolver().query(lookupUri,
						new String[] {Contacts.DISPLAY_NAME},
						null,
						null, null);
			}
		    else
		    {
		    	Log.w("CONTACTBACKUP", "ContactAccess20 - getName called with an invalid ContactHandle", new Exception());
		    	return null;
		    }

			if(curNames != null)
			{
			    if(curNames.moveToFirst())
			    {
			    	returnName = curNames.getString(0);
				}

			    curNames.close();
			}
		}

		return returnName;
    }

    /**
     * Returns true when some other data row already holds the given and family names, in either
     * column arrangement the branches below allow. Only KIND_NAME fields are checked; anything
     * else returns false without a query. The quote escaping writes back into a_FieldNameValue, so
     * the caller's Data2 and Data3 hold the doubled quotes afterwards.
     */
    @Override
	public boolean willAgregateContact(ContactHandle a_ContactHandle, ContactAccess.ContactField a_FieldNameValue)
    {
    	/**
    	 * Contacts are aggregated if their given and family names are the same
    	 ***/
    	boolean bAgregate = false;
    	Cursor curNames = null;
    	StringBuilder whereBuilder = new StringBuilder();

    	if(a_FieldNameValue.Kind == KIND_NAME)
    	{
    		if(a_FieldNameValue.Data2 == null || a_FieldNameValue.Data2.length() == 0)
    		{//No given name: match the family name against both columns
    			// LIKE without wildcards compares whole values, case-insensitively for ASCII in
    			// SQLite, but a % or _ inside the name still acts as a wildcard.
    			if(a_FieldNameValue.Data3 != null)
    	    	{
    				//Escape single quotes
    	    		a_FieldNameValue.Data3 = a_FieldNameValue.Data3.replace("'", "''");			
    	    	}
    			// Opening parenthesis
    			whereBuilder.append("(");
    			// Append Data2
    			whereBuilder.append(StructuredName.GIVEN_NAME);
    			// Append LIKE with a value of Data3
    			whereBuilder.append(" LIKE '").append(a_FieldNameValue.Data3).append("'");
				// Append OR
    			whereBuilder.append(" OR ");
				//Append Data3
				whereBuilder.append(StructuredName.FAMILY_NAME);
				// Append LIKE with a value of Data3
    			whereBuilder.append(" LIKE '").append(a_FieldNameValue.Data3).append("'");
				// Closing parenthesis
				whereBuilder.append(")");
    		}
    		else if(a_FieldNameValue.Data3 == null || a_FieldNameValue.Data3.length() == 0)
    		{//No family name: match the given name against both columns
    			//Escape single quotes
    			if(a_FieldNameValue.Data2 != null)
				{ 
					a_FieldNameValue.Data2 = a_FieldNameValue.Data2.replace("'", "''");
				}
    			// Opening parenthesis
    			whereBuilder.append("(");
    			//Append Data2
    			whereBuilder.append(StructuredName.GIVEN_NAME);
    			// Append LIKE with a value of Data2
				whereBuilder.append(" LIKE '").append(a_FieldNameValue.Data2).append("'");
				// Append OR
				whereBuilder.append(" OR ");
				//Append Data3
				whereBuilder.append(StructuredName.FAMILY_NAME);
				//Apppend LIKE with a value of Data2
				whereBuilder.append(" LIKE '").append(a_FieldNameValue.Data2).append("'");
				// Closing parenthesis
				whereBuilder.append(")");
    		} 
			else
			{
    			// With both names given, the pair must match in either order: given A and family B
    			// build (given LIKE 'A' AND family LIKE 'B') OR (given LIKE 'B' AND family LIKE
    			// 'A').
    			if(a_FieldNameValue.Data3 != null)
    	    	{
    				//Escape single quotes
    	    		a_FieldNameValue.Data3 = a_FieldNameValue.Data3.replace("'", "''");
    	    	}
    			if(a_FieldNameValue.Data2 != null)
    	    	{
    				//Escape single quotes
    	    		a_FieldNameValue.Data2 = a_FieldNameValue.Data2.replace("'", "''");
    	    	}

				// Opening parentheses
				whereBuilder.append("((");
				// Append Data2
				whereBuilder.append(StructuredName.GIVEN_NAME);
				// Append LIKE with
				whereBuilder.append(" LIKE '").append(a_FieldNameValue.Data2).append("'");
				// Append AND
				whereBuilder.append(" AND ");
				//Append Data3
				whereBuilder.append(StructuredName.FAMILY_NAME);
				// Append LIKE with
				whereBuilder.append(" LIKE '").append(a_FieldNameValue.Data3).append("'");
				// Closing parenthesis
				whereBuilder.append(")").append(" OR ").append("(");
				// Append Data2
				whereBuilder.append(StructuredName.GIVEN_NAME);
				// Append LIKE with
				whereBuilder.append(" LIKE '").append(a_FieldNameValue.Data3).append("'");
				// Append AND
				whereBuilder.append(" AND ");
				//Append Data3
				whereBuilder.append(StructuredName.FAMILY_NAME);
				// Append LIKE with
				whereBuilder.append(" LIKE '").append(a_FieldNameValue.Data2).append("'");
				// Closing parenthesis
				whereBuilder.append("))");
			}
    	}

    	if(whereBuilder.length() > 0)
    	{
    		// The handle's own raw contact is excluded so that a contact does not match itself; a
    		// null handle checks against all rows.
    		if(a_ContactHandle != null)
    		{
    			whereBuilder.append(" AND ");
    			whereBuilder.append(Data.RAW_CONTACT_ID).append(" <> ").append(a_ContactHandle.RawContactId);
    		}

    		// Any returned row is enough, so only _ID is fetched.
    		curNames = mContext.getContentResolver().query(Data.CONTENT_URI, new String[] {Data._ID},
    				whereBuilder.toString(),
    				null, null);
    	}

    	if(curNames != null)
    	{
		    if(curNames.moveToFirst())
		    {
		    	bAgregate = true;
			}

		    curNames.close();
		}

		return bAgregate;
	}



	/**
	 * Capability flags: this implementation supports structured names, structured postal addresses
	 * and several notes per contact, which matches the StructuredName and StructuredPostal rows
	 * and the positional note handling used above.
	 */
	@Override
    public boolean supportStructuredName()
    {
	    return true;
    }



	@Override
    public boolean supportStructuredPostal()
    {
	    return true;
    }



	@Override
    public boolean supportMultiNotes()
    {
	    return true;
    }



	/**
	 * Starts an asynchronous contact list query for a_Token and returns at once; results arrive
	 * through the handler. The handler is created on first use, and later calls first cancel any
	 * pending query with the same token. An empty filter lists all contacts, otherwise the encoded
	 * filter is appended to CONTENT_FILTER_URI; both sort by display name with localized
	 * collation.
	 */
	@Override
    public void startContactListQuery(int a_Token, Object a_Cookie, String a_Filter)
    {
        Uri contactUri;

		if(mNativeQueryHandler == null)
		{
			mNativeQueryHandler = new ASyncQueryHandler(mContext);
		}
		else
		{
			mNativeQueryHandler.cancelOperation(a_Token);
		}

		if(a_Filter == null || a_Filter.length() == 0)
		{
	        contactUri = Contacts.CONTENT_URI;
			mNativeQueryHandler.startQuery(a_Token, a_Cookie, contactUri, CONTACTS_PROJECTION, null, null, Contacts.DISPLAY_NAME
	        		+ " COLLATE LOCALIZED ASC");
		}
		else
		{        
			mNativeQueryHandler.startQuery(a_Token, a_Cookie,
					Uri.withAppendedPath(Contacts.CONTENT_FILTER_URI, Uri.encode(a_Filter)),
					CONTACTS_PROJECTION, null, null, Contacts.DISPLAY_NAME + " COLLATE LOCALIZED ASC");	        
		}
	}

    /**
     * Same pattern against the email data URI. Each given email adds data1=?, joined by OR, and
     * a_Emails are bound as the arguments in order; two emails give data1=? OR data1=? with both
     * addresses as arguments. No emails means no selection and null arguments.
     */
    @Override
	public void startContactListWithEmailQuery(int a_Token, Object a_Cookie, String a_Filter, String[] a_Emails)
    {
        Uri contactUri;

		String emailWhereParams = null;

		if(a_Emails != null && a_Emails.length > 0)
		{
			StringBuilder emailWhere = new StringBuilder();

			for(int i=0; i < a_Emails.length; i++)
			{
				if(i > 0)
				{
					emailWhere.append(" OR ");
				}
				
				emailWhere.append(CommonDataKinds.Email.DATA).append("=?");
			}

			emailWhereParams = emailWhere.toString();
		}

		if(mNativeQueryHandler == null)
		{
			mNativeQueryHandler = new ASyncQueryHandler(mContext);
		}
		else
		{
			mNativeQueryHandler.cancelOperation(a_Token);
		}

		if(a_Filter == null || a_Filter.length() == 0)
		{
	        contactUri = CommonDataKinds.Email.CONTENT_URI;
			mNativeQueryHandler.startQuery(a_Token, a_Cookie, contactUri, CONTACTS_PROJECTION_WITH_EMAIL, emailWhereParams, a_Emails, Contacts.DISPLAY_NAME
	        		+ " COLLATE LOCALIZED ASC");
		}
		else
		{        
			// A non-empty filter is appended to the email content URI as a path segment.
			mNativeQueryHandler.startQuery(a_Token, a_Cookie,
					Uri.withAppendedPath(CommonDataKinds.Email.CONTENT_URI, Uri.encode(a_Filter)),
					CONTACTS_PROJECTION_WITH_EMAIL, emailWhereParams, a_Emails, Contacts.DISPLAY_NAME + " COLLATE LOCALIZED ASC");	        
		}
	}

    /**
     * Synchronously builds a merged list of contacts and their phones. The first query takes
     * structured name rows whose family or given name matches matchingName position by position.
     * The second takes phone rows: either the primary numbers of the contacts found by the first
     * query, or numbers whose digits, after spaces, dashes and dots are removed, start with
     * matchingNumber. mergeNameAndPhoneCursor combines the two.
     */
    @Override
	public Cursor getFilteredContactList(ArrayList<char[]> matchingName, char[] matchingNumber)
    {
		StringBuilder where = new StringBuilder("");

		// Each char array in matchingName is the set of characters allowed at its position; the
		// resulting clause is ANDed after mimetype=?.
		if(matchingName != null && matchingName.size() > 0)
    	{
    		where.append(" AND (");
    		createMatchNameWhereClause(where, matchingName, StructuredName.FAMILY_NAME);
			where.append(" OR ");
			createMatchNameWhereClause(where, matchingName, StructuredName.GIVEN_NAME);
			where.append(")");
    	}

		if(AppConfig.DEBUG) Log.d("CONTACTBACKUP_SRV", "ContactAccess20 - startFilteredContactListQuery, where = " + where.toString());

		// Sorted by display name; only CONTACT_ID, at index 0, is read from this cursor here.
		Cursor curName = 
		mContext.getContentResolver().query(Data.CONTENT_URI,
				new String[] {Data.CONTACT_ID, Contacts.DISPLAY_NAME, Contacts.STARRED, Contacts.PHOTO_ID},
				Data.MIMETYPE + "=?"
				+ where.toString(),
				new String[] {CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE},
				Contacts.DISPLAY_NAME + " COLLATE LOCALIZED ASC");

		where.delete(0, where.length());

		// Builds " AND (is_primary=1 AND contact_id IN (id1,id2,...)" and leaves the outer
		// parenthesis open until the number test is appended.
		if(curName.getCount() > 0)
		{
			where.append(" AND (");
			where.append(Data.IS_PRIMARY).append("=1 AND ");
			//Query only for phone number in the name list
			where.append(Data.CONTACT_ID).append(" IN (");

			// The cursor is still before its first row after the query, so moveToNext starts at
			// row 0; isLast decides whether a comma follows.
			while(curName.moveToNext())
			{
				where.append(curName.getLong(0));

				if(!curName.isLast())
				{
					where.append(",");
				}
			}

			where.append(")");
		}

		// Example: matchingNumber 123 adds REPLACE(...) LIKE '123%', with quotes doubled. The test
		// is joined with OR when names were found, so a phone row qualifies by either test, and
		// with AND otherwise.
		if(matchingNumber != null && matchingNumber.length > 0)
		{
			if(curName.getCount() > 0)
			{
				where.append(" OR (");
			}
			else
			{
				where.append(" AND (");
			}

			where.append("REPLACE(REPLACE(REPLACE(").append(Phone.NUMBER).append(", ' ', ''), '-', ''), '.', '')");
			where.append(" LIKE '").append(new String(matchingNumber).replace("'", "''")).append("%')");
		}

		// Closes the parenthesis opened before the contact id list.
		if(curName.getCount() > 0)
		{
			where.append(")");
		}

		if(AppConfig.DEBUG) Log.d("CONTACTBACKUP_SRV", "ContactAccess20 - startFilteredContactListQuery, where = " + where.toString());

		Cursor curPhone = 
		mContext.getContentResolver().query(Data.CONTENT_URI,
				new String[] {Data.CONTACT_ID, Contacts.DISPLAY_NAME, Contacts.STARRED,
				Phone.NUMBER, Phone.TYPE, Phone.LABEL, Data._ID, Contacts.PHOTO_ID},
				Data.MIMETYPE + "=?"
				+ where.toString(),
				new String[] {CommonDataKinds.Phone.CONTENT_ITEM_TYPE},
				Contacts.DISPLAY_NAME + " COLLATE LOCALIZED ASC, "
				+ Phone.IS_PRIMARY + " DESC");


		// A MatrixCursor holds its own rows, so closing the two source cursors afterwards does not
		// affect the result.
		MatrixCursor mx = mergeNameAndPhoneCursor(curName, curPhone);
		if(curName != null) curName.close();
		if(curPhone != null) curPhone.close();

		return mx;
	}

    /**
     * Generate matching name query where clause, column can not be null
     * @param sb
     * @param matchingCharacters
     * @param columnName
     * @return the given builder
     */
    private StringBuilder createMatchNameWhereClause(StringBuilder sb, ArrayList<char[]> matchingCharacters, String columnName)
    {
		final int nbCharToMatch = matchingCharacters.size();

		sb.append("(");

		// One test per position i, on the lowered character at 1-based position i+1. [{a,b},{c}]
		// gives (LOWER(SUBSTR(col,1,1)) IN ('a', 'b') AND LOWER(SUBSTR(col,2,1)) IN ('c')). Only
		// the column is lowered, so an upper-case character in a set never matches.
		for(int i = 0; i < nbCharToMatch; i++)
		{
			sb.append("LOWER(SUBSTR(").append(columnName);
			sb.append(",").append(i+1).append(",1)) IN (");

			char[] tab = matchingCharacters.get(i);

			for(int j = 0; j < tab.length; j++)
			{
				// A single quote is doubled so that it stays inside the SQL literal.
				sb.append("'").append(tab[j] == '\'' ? "''" : String.valueOf(tab[j])).append("'");
				
				if (j + 1 < tab.length)
				{
					sb.append(", ");
				}
			}

			sb.append(")");

			if(i + 1 < nbCharToMatch)
			{
				sb.append(" AND ");
			}
		}

		sb.append(")");
		return sb;
    }

	/**
	 * Cancels a pending asynchronous query for the token; does nothing before the first query has
	 * created the handler.
	 */
	@Override
	public void cancelOperation(int a_Token)
	{
		if(mNativeQueryHandler != null)
		{
			mNativeQueryHandler.cancelOperation(a_Token);
		}
	}

	/**
	 * Synchronous contact list. Only a single-element a_Selection is understood: 1 limits the list
	 * to contacts with a phone number, 3 to starred ones, and anything else adds no filter. A
	 * non-empty filter goes through CONTENT_FILTER_URI. Results use CONTACTS_PROJECTION sorted by
	 * display name.
	 */
	@Override
	public Cursor queryContactList(int [] a_Selection, String [] a_SelectionArgs, String a_Filter)
	{
		String selection = null;
        Cursor cur = null;
        Uri contactUri;

        if(a_Selection != null && a_Selection.length == 1)
		{
            switch(a_Selection[0])
            {
                case 1:
                    selection = Contacts.HAS_PHONE_NUMBER + "=1";
                    break;

                case 3:
                    selection = Contacts.STARRED + "=1";
                    break;

                default:
                    break;
            }
		}

		if(TextUtils.isEmpty(a_Filter))
		{
	        contactUri = Contacts.CONTENT_URI;
		}
		else
		{
	        contactUri =
	        		Uri.withAppendedPath(Contacts.CONTENT_FILTER_URI, Uri.encode(a_Filter));
		}

		cur = mContext.getContentResolver().query(contactUri,
        		CONTACTS_PROJECTION, selection,
                null, Contacts.DISPLAY_NAME + " COLLATE LOCALIZED ASC");

		return cur;
	}

	/**
	 * Cursor of the account's raw contact ids that are not marked deleted; null when the account
	 * is null. getCount counts the rows of this cursor.
	 */
	@Override
	public Cursor queryContactListByAccount(ContactAccount a_ContactAccount)
	{
		Cursor listCur = null;
		
		if(a_ContactAccount == null)
		{
			if(AppConfig.DEBUG) Log.d("CONTACTBACKUP", "ContactAccess20 - queryContactListByAccount failed account null or empty");
		}
		else
		{
			listCur = mContext.getContentResolver().query(RawContacts.CONTENT_URI,
					new String[] {RawContacts._ID},
					a_ContactAccount.getQuerySelection().toString() + " AND " + RawContacts.DELETED + " <>1",
	                null, null);
		}

		return listCur;
	}

	/**
	 * Delegates with no account restriction; the (ContactAccount[]) cast selects the account
	 * overload.
	 */
	@Override
    public Cursor queryContactList(String a_Filter, int a_SortOrder)
    {
		return this.queryContactList((ContactAccount [])null, a_Filter, a_SortOrder);
    }

	@Override
    public Cursor queryContactList(String a_Filter, int a_SortOrder, int a_iLimit)
    {
		return this.queryContactList((ContactAccount [])null, a_Filter, a_SortOrder, a_iLimit);
    }

    @Override
	public Cursor queryContactList(ContactAccount[] a_ContactAccount,
			String a_Filter, int a_SortOrder)
    {
    	return this.queryContactList(a_ContactAccount, a_Filter, a_SortOrder, -1);
    }

	/**
	 * Builds a quoted, comma-separated list of account types, skipping null entries and doubling
	 * quotes; two accounts give 't1' , 't2'. Account names are not part of the test. Sort order 2
	 * means unsorted, 3 means by id, and anything else means by localized display name. addLimit
	 * adds a_iLimit, which the shorter overloads pass as -1.
	 */
	@Override
	public Cursor queryContactList(ContactAccount[] a_ContactAccount,
			String a_Filter, int a_SortOrder, int a_iLimit)
    {
        Cursor cur = null;
        Uri contactUri;
		String sortOrder = null; 
        String accountList = "";


		if(a_ContactAccount != null && a_ContactAccount.length > 0)
		{
			for(ContactAccount contactAccount : a_ContactAccount)
			{
				if(contactAccount != null)
				{
					if(!TextUtils.isEmpty(accountList))
					{
						accountList = accountList + " , '";
					}
					else
					{
						accountList += "'";
					}

					accountList = accountList + String.valueOf(contactAccount.type).replace("'", "''") + "'";
				}
			}
		}

		if(AppConfig.DEBUG) Log.d("CONTACTBACKUP", "ContactAccess20 - AccountList = " + accountList);

		switch(a_SortOrder)
		{
			case 2:
				sortOrder = null;
				break;

			case 3:
				sortOrder =  Contacts._ID + " ASC";
				break;

			default:
				sortOrder = Contacts.DISPLAY_NAME + " COLLATE LOCALIZED ASC";
				break;
		}

		if(a_Filter == null || a_Filter.length() == 0)
		{
	        contactUri = Contacts.CONTENT_URI;

	        if(TextUtils.isEmpty(accountList))
	        {
	        	cur = mContext.getContentResolver().query(contactUri,
		        		CONTACTS_PROJECTION, null,
		                null, addLimit(sortOrder, a_iLimit));
	        }
	        else
	        {
				// The subquery reads the raw_contacts table directly and keeps aggregate contacts
				// that have at least one raw contact of a listed type.
				cur = mContext.getContentResolver().query(contactUri,
	        		CONTACTS_PROJECTION, "_id IN(SELECT contact_id FROM raw_contacts WHERE ACCOUNT_TYPE in (" + accountList + "))",
	                null, addLimit(sortOrder, a_iLimit));
	        }
		}
		else
		{
	        contactUri =
	        		Uri.withAppendedPath(Contacts.CONTENT_FILTER_URI, Uri.encode(a_Filter));

	        if(TextUtils.isEmpty(accountList))
	        {
	        	cur = mContext.getContentResolver().query(contactUri,
		        		CONTACTS_PROJECTION, null,
		                null, addLimit(sortOrder, a_iLimit));
	        }
	        else
	        {
				cur = mContext.getContentResolver().query(contactUri,
	        		CONTACTS_PROJECTION, "_id IN(SELECT contact_id FROM raw_contacts WHERE ACCOUNT_TYPE in (" + accountList + "))",
	                null, addLimit(sortOrder, a_iLimit));
	        }
		}

		return cur;
	}

	@Override
    public Cursor queryContactList(int [] a_Selection, String [] a_SelectionArgs, int a_SortOrder)
    {
		return this.queryContactList(a_Selection, a_SelectionArgs, a_SortOrder, -1);
    }

	/**
	 * Builds an AND of conditions from the codes in a_Selection, each with a ? bound from
	 * a_SelectionArgs in order: 3 starred, 5 times contacted above, 8 times contacted equal to, 6
	 * id above. Code 2 switches to the My Contacts group URI and binds nothing. Any other code
	 * returns null at once. Example: {3, 5} gives starred>? AND times_contacted>?. Only _ID is
	 * returned.
	 */
	@Override
    public Cursor queryContactList(int [] a_Selection, String [] a_SelectionArgs, int a_SortOrder, int a_iLimit)
    {
        Cursor cur = null;
        Uri contactUri;
		String sortOrder = null; 
        StringBuilder selBuilder = new StringBuilder();

		contactUri = Contacts.CONTENT_URI;

		for(int select : a_Selection)
        {
            switch(select)
            {
                case 3:
                    if(selBuilder.length() > 0)
                    {
                        selBuilder.append(" AND ");
                    }

                    selBuilder.append(Contacts.STARRED).append(">?");
                    
    		        if(AppConfig.DEBUG) Log.d("CONTACTBACKUP", "ContactAccess20 - contactAccess20:" + selBuilder.toString());
    		        
    		        break;

                case 5:
                    if(selBuilder.length() > 0)
                    {
                        selBuilder.append(" AND ");
                    }

                    selBuilder.append(Contacts.TIMES_CONTACTED).append(">?");
                    break;

                case 8:
                    if(selBuilder.length() > 0)
                    {
                        selBuilder.append(" AND ");
                    }

                    selBuilder.append(Contacts.TIMES_CONTACTED).append("=?");
                    break;

                case 6:
                    if(selBuilder.length() > 0)
                    {
                        selBuilder.append(" AND ");
                    }

                    selBuilder.append(Contacts._ID).append(">?");
                    break;

                case 2:
                	contactUri = Uri.withAppendedPath(Contacts.CONTENT_GROUP_URI, "System Group: My Contacts");
                	break;

                default:
                    return null;
            }
        }

		// Sort 0 orders by times contacted, 1 adds last time contacted, and 3 orders by id; 2 and
		// unknown values leave the provider's order.
		switch(a_SortOrder)
		{
			case 0:
				sortOrder =  Contacts.TIMES_CONTACTED + " DESC";
				break;

			case 1:
				sortOrder =  Contacts.TIMES_CONTACTED + " DESC, " + Contacts.LAST_TIME_CONTACTED + " DESC";
				break;

			case 2:
				break;

			case 3:
				sortOrder =  Contacts._ID + " ASC";
				break;
		}

        cur = mContext.getContentResolver().query(contactUri,
        		new String[]{Contacts._ID}, selBuilder.toString(),
        		a_SelectionArgs, addLimit(sortOrder, a_iLimit));

		return cur;
	}

	/**
	 * The same codes applied to raw contacts of one account, with the account selection first.
	 * Code 8 is not handled here and, like any other unknown code, returns null; code 2 keeps the
	 * raw contacts URI. A null or empty account returns null without a query. No limit is applied.
	 */
	@Override
	public Cursor queryContactListByAccount(ContactAccount a_ContactAccount,
			int[] a_Selection, String[] a_SelectionArgs, int a_SortOrder)
	{
        Uri contactUri;
        Cursor cur = null;
		StringBuilder selBuilder = new StringBuilder();
		String sortOrder = null;

		contactUri = RawContacts.CONTENT_URI;

		if(a_ContactAccount == null || a_ContactAccount.isEmpty())
        {
			if(AppConfig.DEBUG) Log.d("CONTACTBACKUP", "ContactAccess20 - queryContactListByAccount failed account null or empty");
			return cur;
        }
		else
		{
            if(selBuilder.length() > 0)
            {
                selBuilder.append(" AND ");
            }

            selBuilder.append(a_ContactAccount.getQuerySelection().toString());
		}

		for(int select : a_Selection)
        {
			switch(select)
            {
                case 3:
                    if(selBuilder.length() > 0)
                    {
                        selBuilder.append(" AND ");
                    }

                    selBuilder.append(Contacts.STARRED).append(">?");

                    if(AppConfig.DEBUG) Log.d("CONTACTBACKUP", "ContactAccess20 - contactAccess20:" + selBuilder.toString());

                    break;

                case 5:
                    if(selBuilder.length() > 0)
                    {
                        selBuilder.append(" AND ");
                    }

                    selBuilder.append(Contacts.TIMES_CONTACTED).append(">?");
                    break;

                case 6:
                    if(selBuilder.length() > 0)
                    {
                        selBuilder.append(" AND ");
                    }

                    selBuilder.append(Contacts._ID).append(">?");
                    break;

                case 2:
                	contactUri = RawContacts.CONTENT_URI;
                	break;

                default:
                    return cur;
            }
        }

		switch(a_SortOrder)
		{
			case 0:
				sortOrder =  Contacts.TIMES_CONTACTED + " DESC";
				break;

			case 1:
				sortOrder =  Contacts.TIMES_CONTACTED + " DESC, " + Contacts.LAST_TIME_CONTACTED + " DESC";
				break;

			case 2:
				break;

			case 3:
				sortOrder =  Contacts._ID + " ASC";
				break;
		}

        cur = mContext.getContentResolver().query(contactUri,
        		new String[]{Contacts._ID}, selBuilder.toString(),
        		a_SelectionArgs, sortOrder);

        return cur;
	}
	/**
	 * Delete a supplied contact field.
	 * 
	 * @return True if the deletion was successful, otherwise false.
	 */
	@Override
	public boolean deleteField(int a_Kind, Uri a_FieldUri)
	{
		// Deletes one data row through a one-operation batch. Returns true when the batch ran
		// without exception, even if no row matched the URI.
		boolean blnReturn = false;
		ArrayList<ContentProviderOperation> oOperations = new ArrayList<ContentProviderOperation>();

		oOperations.add(ContentProviderOperation.newDelete(addCallerIsSyncAdapter(a_FieldUri, false)).build());
		try
		{
			mContext.getContentResolver().applyBatch(ContactsContract.AUTHORITY, oOperations);
			blnReturn = true;
		}
		catch (Exception e)
		{
			Log.e("SAMPLEBACKUP_SRV", "ContactAccess20 - ", e);
		}
		return blnReturn;
	}

	/**
	 * Utility method to create a ContentProviderOperation.
	 * @param a_ContactHandle The contact
	 * @param a_FieldValues The field of the contact with his value
	 * @return The insert operation, or null if the kind of field is not handled.
	 */
	private ContentProviderOperation getContentProviderOperation(
			ContactHandle a_ContactHandle, ContactField a_FieldValues)
	{
		ContentProviderOperation.Builder oOperationBuilder = null;
		ContentProviderOperation oReturn = null;
		int iNativeType = 0;
		int iNativeProtocol = 0;

		if (a_FieldValues == null)
		{
			throw new IllegalArgumentException("a_FieldValues == null"); //$NON-NLS-1$
		}

		switch (a_FieldValues.Kind)
		{
		case KIND_EMAIL:
			iNativeType = toNativeType(a_FieldValues.Kind, a_FieldValues.Type);

			// For a custom type 0 the label is written too; other types leave LABEL unset.
			if (a_FieldValues.Type == 0)
			{
				oOperationBuilder = ContentProviderOperation.newInsert(addCallerIsSyncAdapter(ContactsContract.Data.CONTENT_URI, false))
						.withValue(
								ContactsContract.Data.MIMETYPE,
								ContactsContract.CommonDataKinds.Email.CONTENT_ITEM_TYPE)
						.withValue(
								ContactsContract.CommonDataKinds.Email.ADDRESS,
								a_FieldValues.Data1)
						.withValue(
								ContactsContract.CommonDataKinds.Email.TYPE,
								iNativeType)
						.withValue(
								ContactsContract.CommonDataKinds.Email.LABEL,
								a_FieldValues.Label)
							
						.withValue(
								ContactsContract.CommonDataKinds.Email.IS_PRIMARY,
								a_FieldValues.IsPrimary ? 1 : 0);
			}
			else
			{
				oOperationBuilder = ContentProviderOperation.newInsert(addCallerIsSyncAdapter(ContactsContract.Data.CONTENT_URI, false))
						.withValue(
								ContactsContract.Data.MIMETYPE,
								ContactsContract.CommonDataKinds.Email.CONTENT_ITEM_TYPE)
						.withValue(
								ContactsContract.CommonDataKinds.Email.ADDRESS,
								a_FieldValues.Data1)
						.withValue(
								ContactsContract.CommonDataKinds.Email.TYPE,
								iNativeType)
						.withValue(
								ContactsContract.CommonDataKinds.Email.IS_PRIMARY,
								a_FieldValues.IsPrimary ? 1 : 0);
			}
			break;
		case KIND_POSTAL:
			iNativeType = toNativeType(a_FieldValues.Kind, a_FieldValues.Type);

			// Every postal part is written, null ones included, together with the translated type.
			oOperationBuilder = ContentProviderOperation.newInsert(addCallerIsSyncAdapter(ContactsContract.Data.CONTENT_URI, false))
					.withValue(
							ContactsContract.Data.MIMETYPE,
							ContactsContract.CommonDataKinds.StructuredPostal.CONTENT_ITEM_TYPE)
					.withValue(
							ContactsContract.CommonDataKinds.StructuredPostal.TYPE,
							iNativeType)
					.withValue(
							ContactsContract.CommonDataKinds.StructuredPostal.LABEL,
							a_FieldValues.Label)
					.withValue(
							ContactsContract.CommonDataKinds.StructuredPostal.POBOX,
							a_FieldValues.Data3)
					.withValue(
							ContactsContract.CommonDataKinds.StructuredPostal.STREET,
							a_FieldValues.Data2)
					.withValue(
							ContactsContract.CommonDataKinds.StructuredPostal.CITY,
							a_FieldValues.Data5)
					.withValue(
							ContactsContract.CommonDataKinds.StructuredPostal.REGION,
							a_FieldValues.Data6)
					.withValue(
							ContactsContract.CommonDataKinds.StructuredPostal.POSTCODE,
							a_FieldValues.Data7)
					.withValue(
							ContactsContract.CommonDataKinds.StructuredPostal.COUNTRY,
							a_FieldValues.Data8)
					.withValue(
							ContactsContract.CommonDataKinds.StructuredPostal.IS_PRIMARY,
							a_FieldValues.IsPrimary ? 1 : 0);
			break;
		case KIND_IM:
			iNativeType = toNativeType(a_FieldValues.Kind, a_FieldValues.Type);
			iNativeProtocol = toNativeProtocol(a_FieldValues.Protocol);

			oOperationBuilder = ContentProviderOperation.newInsert(addCallerIsSyncAdapter(ContactsContract.Data.CONTENT_URI, false))
					.withValue(ContactsContract.Data.MIMETYPE,
							ContactsContract.CommonDataKinds.Im.CONTENT_ITEM_TYPE)
					.withValue(ContactsContract.CommonDataKinds.Im.DATA,
							a_FieldValues.Data1)
					.withValue(ContactsContract.CommonDataKinds.Im.TYPE,
							iNativeType)
					.withValue(ContactsContract.CommonDataKinds.Im.LABEL,
							a_FieldValues.Label)
					.withValue(ContactsContract.CommonDataKinds.Im.PROTOCOL,
							iNativeProtocol)
					.withValue(ContactsContract.CommonDataKinds.Im.CUSTOM_PROTOCOL,
							a_FieldValues.Data3)
					.withValue(
							ContactsContract.CommonDataKinds.Im.IS_PRIMARY,
							a_FieldValues.IsPrimary ? 1 : 0);
			break;
		case KIND_ORGANIZATION:
			// Type 0 writes TYPE and LABEL; any other type writes neither.
			if (a_FieldValues.Type == 0)
			{
				iNativeType = toNativeType(a_FieldValues.Kind, a_FieldValues.Type);

				oOperationBuilder = ContentProviderOperation.newInsert(addCallerIsSyncAdapter(ContactsContract.Data.CONTENT_URI, false))
						.withValue(
								ContactsContract.Data.MIMETYPE,
								ContactsContract.CommonDataKinds.Organization.CONTENT_ITEM_TYPE)
						.withValue(
								ContactsContract.CommonDataKinds.Organization.COMPANY,
								a_FieldValues.Data1)
						.withValue(
								ContactsContract.CommonDataKinds.Organization.TITLE,
								a_FieldValues.Data2)
						.withValue(
								ContactsContract.CommonDataKinds.Organization.DEPARTMENT,
								a_FieldValues.Data3)
						.withValue(
								ContactsContract.CommonDataKinds.Organization.JOB_DESCRIPTION,
								a_FieldValues.Data4)
						.withValue(
								ContactsContract.CommonDataKinds.Organization.SYMBOL,
								a_FieldValues.Data5)
						.withValue(
								ContactsContract.CommonDataKinds.Organization.PHONETIC_NAME,
								a_FieldValues.Data6)
						.withValue(
								ContactsContract.CommonDataKinds.Organization.OFFICE_LOCATION,
								a_FieldValues.Data7)
							
						.withValue(
								ContactsContract.CommonDataKinds.Organization.TYPE,
								iNativeType)
						.withValue(ContactsContract.CommonDataKinds.Organization.LABEL,
								a_FieldValues.Label)
						.withValue(
								ContactsContract.CommonDataKinds.Organization.IS_PRIMARY,
								a_FieldValues.IsPrimary ? 1 : 0);
			}
			else
			{
				oOperationBuilder = ContentProviderOperation.newInsert(addCallerIsSyncAdapter(ContactsContract.Data.CONTENT_URI, false))
						.withValue(
								ContactsContract.Data.MIMETYPE,
								ContactsContract.CommonDataKinds.Organization.CONTENT_ITEM_TYPE)
						.withValue(
								ContactsContract.CommonDataKinds.Organization.COMPANY,
								a_FieldValues.Data1)
						.withValue(
								ContactsContract.CommonDataKinds.Organization.TITLE,
								a_FieldValues.Data2)
						.withValue(
								ContactsContract.CommonDataKinds.Organization.DEPARTMENT,
								a_FieldValues.Data3)
						.withValue(
								ContactsContract.CommonDataKinds.Organization.JOB_DESCRIPTION,
								a_FieldValues.Data4)
						.withValue(
								ContactsContract.CommonDataKinds.Organization.SYMBOL,
								a_FieldValues.Data5)
						.withValue(
								ContactsContract.CommonDataKinds.Organization.PHONETIC_NAME,
								a_FieldValues.Data6)
						.withValue(
								ContactsContract.CommonDataKinds.Organization.OFFICE_LOCATION,
								a_FieldValues.Data7)
							
						.withValue(
								ContactsContract.CommonDataKinds.Organization.IS_PRIMARY,
								a_FieldValues.IsPrimary ? 1 : 0);
			}
			break;
		case KIND_PHONE:
			iNativeType = toNativeType(a_FieldValues.Kind, a_FieldValues.Type);

			// Same type 0 label rule as for email.
			if (a_FieldValues.Type == 0)
			{
				oOperationBuilder = ContentProviderOperation.newInsert(addCallerIsSyncAdapter(ContactsContract.Data.CONTENT_URI, false))
						.withValue(
								ContactsContract.Data.MIMETYPE,
								ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE)
						.withValue(
								ContactsContract.CommonDataKinds.Phone.NUMBER,
								a_FieldValues.Data1)
						.withValue(ContactsContract.CommonDataKinds.Phone.TYPE,
								iNativeType)
						.withValue(ContactsContract.CommonDataKinds.Phone.LABEL,
								a_FieldValues.Label)
						.withValue(
								ContactsContract.CommonDataKinds.Phone.IS_PRIMARY,
								a_FieldValues.IsPrimary ? 1 : 0);
			}
			else
			{
				oOperationBuilder = ContentProviderOperation.newInsert(addCallerIsSyncAdapter(ContactsContract.Data.CONTENT_URI, false))
						.withValue(
								ContactsContract.Data.MIMETYPE,
								ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE)
						.withValue(
								ContactsContract.CommonDataKinds.Phone.NUMBER,
								a_FieldValues.Data1)
						.withValue(ContactsContract.CommonDataKinds.Phone.TYPE,
								iNativeType)
						.withValue(
								ContactsContract.CommonDataKinds.Phone.IS_PRIMARY,
								a_FieldValues.IsPrimary ? 1 : 0);
			}
			break;
		case KIND_NOTE:
			oOperationBuilder = ContentProviderOperation.newInsert(addCallerIsSyncAdapter(ContactsContract.Data.CONTENT_URI, false))
					.withValue(ContactsContract.Data.MIMETYPE,
							ContactsContract.CommonDataKinds.Note.CONTENT_ITEM_TYPE)
					.withValue(ContactsContract.CommonDataKinds.Note.NOTE,
							a_FieldValues.Data1)
					.withValue(
							ContactsContract.CommonDataKinds.Note.IS_PRIMARY,
							a_FieldValues.IsPrimary ? 1 : 0);
			break;
		case KIND_NICKNAME:
			oOperationBuilder = ContentProviderOperation.newInsert(addCallerIsSyncAdapter(ContactsContract.Data.CONTENT_URI, false))
					.withValue(
							ContactsContract.Data.MIMETYPE,
							ContactsContract.CommonDataKinds.Nickname.CONTENT_ITEM_TYPE)
					.withValue(ContactsContract.CommonDataKinds.Nickname.NAME,
							a_FieldValues.Data1)
					.withValue(
							ContactsContract.CommonDataKinds.Nickname.IS_PRIMARY,
							a_FieldValues.IsPrimary ? 1 : 0);
			break;
		case KIND_NAME:
			// Every name part is written, null ones included, under the DataN layout that
			// ContactField20 uses.
			oOperationBuilder = ContentProviderOperation.newInsert(addCallerIsSyncAdapter(ContactsContract.Data.CONTENT_URI, false))
					.withValue(ContactsContract.Data.MIMETYPE,
							ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE)
					.withValue(
							ContactsContract.CommonDataKinds.StructuredName.DISPLAY_NAME,
							a_FieldValues.Data1)
					.withValue(
							ContactsContract.CommonDataKinds.StructuredName.FAMILY_NAME,
							a_FieldValues.Data3)
					.withValue(
							ContactsContract.CommonDataKinds.StructuredName.GIVEN_NAME,
							a_FieldValues.Data2)
					.withValue(
							ContactsContract.CommonDataKinds.StructuredName.MIDDLE_NAME,
							a_FieldValues.Data5)
					.withValue(
							ContactsContract.CommonDataKinds.StructuredName.PREFIX,
							a_FieldValues.Data4)
					.withValue(
							ContactsContract.CommonDataKinds.StructuredName.SUFFIX,
							a_FieldValues.Data6)
					.withValue(
							ContactsContract.CommonDataKinds.StructuredName.PHONETIC_GIVEN_NAME,
							a_FieldValues.Data7)
					.withValue(
							ContactsContract.CommonDataKinds.StructuredName.PHONETIC_MIDDLE_NAME,
							a_FieldValues.Data8)
					.withValue(
							ContactsContract.CommonDataKinds.StructuredName.PHONETIC_FAMILY_NAME,
							a_FieldValues.Data9)
					.withValue(
							ContactsContract.CommonDataKinds.StructuredName.IS_PRIMARY,
							a_FieldValues.IsPrimary ? 1 : 0);
			break;
		case KIND_WEBSITE:
			iNativeType = toNativeType(KIND_WEBSITE, a_FieldValues.Type);

			oOperationBuilder = ContentProviderOperation.newInsert(addCallerIsSyncAdapter(ContactsContract.Data.CONTENT_URI, false))
					.withValue(ContactsContract.Data.MIMETYPE,
							ContactsContract.CommonDataKinds.Website.CONTENT_ITEM_TYPE)
					.withValue(ContactsContract.CommonDataKinds.Website.URL,
							a_FieldValues.Data1).withValue(
							ContactsContract.CommonDataKinds.Website.TYPE, iNativeType)
					.withValue(ContactsContract.CommonDataKinds.Website.LABEL,
							a_FieldValues.Label)
					.withValue(
							ContactsContract.CommonDataKinds.Website.IS_PRIMARY,
							a_FieldValues.IsPrimary ? 1 : 0);
			break;
		case KIND_BIRTHDAY:
		case KIND_OTHER_EVENT:
			// KIND_BIRTHDAY translates to native 3, and other events go through the event table.
			iNativeType = toNativeType(a_FieldValues.Kind, a_FieldValues.Type);

			oOperationBuilder = ContentProviderOperation.newInsert(addCallerIsSyncAdapter(ContactsContract.Data.CONTENT_URI, false))
					.withValue(ContactsContract.Data.MIMETYPE,
							ContactsContract.CommonDataKinds.Event.CONTENT_ITEM_TYPE)
					.withValue(ContactsContract.CommonDataKinds.Event.START_DATE,
							a_FieldValues.Data1)
					.withValue(ContactsContract.CommonDataKinds.Event.LABEL,
							a_FieldValues.Label)
					.withValue(ContactsContract.CommonDataKinds.Event.TYPE,
							iNativeType);
			break;
		case KIND_PHOTO:
			oOperationBuilder = ContentProviderOperation.newInsert(addCallerIsSyncAdapter(ContactsContract.Data.CONTENT_URI, false))
					.withValue(ContactsContract.Data.MIMETYPE,
							ContactsContract.CommonDataKinds.Photo.CONTENT_ITEM_TYPE)
					.withValue(ContactsContract.CommonDataKinds.Photo.PHOTO,
							a_FieldValues.Blob)
					.withValue(
							ContactsContract.CommonDataKinds.Photo.IS_PRIMARY,
							a_FieldValues.IsPrimary ? 1 : 0);
			break;
		case KIND_RINGTONE: // not stored as a data row
			oOperationBuilder = null;
			break;
		default:
			// Unknown kinds produce no operation
			oOperationBuilder = null;
			break;
		}

		if (oOperationBuilder != null)
		{
			// A null handle means the caller's batch starts with the raw contact insert at index
			// 0; createRawContact builds its batch that way.
			if (a_ContactHandle == null)
			{
				// refers to the raw contact inserted by the first operation of the batch
				oOperationBuilder = oOperationBuilder.withValueBackReference(
						ContactsContract.Data.RAW_CONTACT_ID, 0);
			}
			else
			{
				oOperationBuilder = oOperationBuilder.withValue(
						ContactsContract.Data.RAW_CONTACT_ID,
						a_ContactHandle.RawContactId);
			}
			oReturn = oOperationBuilder.build();
		}
		else
		{
			oReturn = null;
		}
		return oReturn;
	}

	/**
	 * Add supplied fields to an existing contact.
	 * 
	 * @param a_ContactHandle
	 *            Handle on the contact to add fields to.
	 * @param a_FieldValues
	 *            Array of the fields and values to add.
	 * @return False if no operation could be built or a result has no URI, else true.
	 */
	@Override
	public boolean addField(ContactHandle a_ContactHandle,
			ContactField[] a_FieldValues)
	{
		// All buildable fields go into one batch with an explicit RAW_CONTACT_ID from the handle.
		// Null fields are skipped, and kinds with no operation are logged. Returns false when
		// nothing could be built or when any result lacks a URI.
		ArrayList<ContentProviderOperation> oOperationList = new ArrayList<ContentProviderOperation>();
		ContentProviderResult[] oContentProviderResultArray = null;
		ContentProviderOperation oContentProviderOperation = null;
		boolean blnReturn = false;

		for (ContactField a_FieldValue : a_FieldValues)
		{
			if (a_FieldValue != null)
			{
				oContentProviderOperation = getContentProviderOperation(
						a_ContactHandle, a_FieldValue);

				if (oContentProviderOperation != null)
				{
					if (!oOperationList.add(oContentProviderOperation))
					{
						Log.e("SAMPLEBACKUP_SRV",
								"ContactAccess20 - addField a_ContactHandle add operation FAILED"); //$NON-NLS-1$
					}
				}
				else
				{
					Log.e("SAMPLEBACKUP_SRV",
							"ContactAccess20 - addField a_ContactHandle getContentProviderOperation FAILED"); //$NON-NLS-1$
				}
			}
		}

		if (!oOperationList.isEmpty())
		{
			try
			{
				oContentProviderResultArray = mContext.getContentResolver().applyBatch(ContactsContract.AUTHORITY, oOperationList);
				for (ContentProviderResult oContentProviderResult : oContentProviderResultArray)
				{
					if (oContentProviderResult.uri == null)
					{
						Log.e("SAMPLEBACKUP_SRV",
								"ContactAccess20 - addField some oContentProviderResult is null"); //$NON-NLS-1$
						return blnReturn;
					}
				}
			}
			catch (Exception e)
			{
				Log.e("SAMPLEBACKUP_SRV", "ContactAccess20 - ", e);
			}
			blnReturn = true;
		}
		else
		{
			if (AppConfig.DEBUG) Log.w("SAMPLEBACKUP_SRV",
					"ContactAccess20 - addField a_ContactHandle ops.isEmpty FAILED"); //$NON-NLS-1$
		}

		return blnReturn;
	}
	
	/**
	 * Create a raw contact with the supplied fields in the contact provider.
	 * 
	 * @param a_ContactAccount
	 *            Account to save the contact to.
	 * @param a_FieldValues
	 *            Array of the fields and values to add to the contact.
	 * @return Handle on the new contact or NULL if unsuccessful.
	 */
	public ContactHandle createRawContact(ContactAccount a_ContactAccount, ContactField[] a_FieldValues)
	{
		final ArrayList<ContentProviderOperation> oOperationList = new ArrayList<ContentProviderOperation>();
		ContentProviderResult[] oContentProviderResultArray;
		ContentProviderOperation.Builder oOperationBuilder;
		ContentProviderOperation oContentProviderOperation;
		Intent oUpdateBirthday;

		ContactHandle oHandle;
		Uri oResultUri, oNewRawContactUri;
		boolean blnBirthday = false;

		// The raw contact insert is operation 0, with account type and name read from
		// a_ContactAccount, which must not be null; the field operations back-reference it.
		oOperationBuilder = ContentProviderOperation.newInsert(ContactsContract.RawContacts.CONTENT_URI);
		oOperationBuilder.withValue(ContactsContract.RawContacts.ACCOUNT_TYPE, a_ContactAccount.type);
		oOperationBuilder.withValue(ContactsContract.RawContacts.ACCOUNT_NAME, a_ContactAccount.name);
		oOperationList.add(oOperationBuilder.build());

		for (ContactField a_FieldValue : a_FieldValues)
		{
			if (a_FieldValue.Kind == KIND_BIRTHDAY)
			{
				blnBirthday = true;
			}
			// Each field becomes one operation in list order, after the raw contact insert.
			// KIND_RINGTONE and unknown kinds yield null here.
			oContentProviderOperation = getContentProviderOperation(null, a_FieldValue);
			oOperationList.add(oContentProviderOperation);
		}

		try
		{
			// Result 0 is the raw contact URI, from which the factory builds the handle. A single
			// birthday broadcast follows when any field was a birthday. Failures, including
			// runtime exceptions from the batch or the factory, are logged and give null.
			oContentProviderResultArray = mContext.getContentResolver().applyBatch(ContactsContract.AUTHORITY, oOperationList);

			// the uri will look like : content://com.android.contacts/raw_contacts/####
			oResultUri = oContentProviderResultArray[0].uri;

			oNewRawContactUri = oResultUri;

			oHandle = ContactAccessFactory.create(mContext, oNewRawContactUri);

			if (blnBirthday)
			{
				oUpdateBirthday = new Intent(ACTION_UPDATE_CONTACT_BIRTHDAY, ContentUris.withAppendedId(ContactsContract.Contacts.CONTENT_URI, oHandle.ContactId));
				sendBroadcast(oUpdateBirthday);
			}
		}
		catch (RemoteException e)
		{
			Log.e("SAMPLEBACKUP", "ContactAccess20 - createRawContact", e);
			oHandle = null;
		}
		catch (OperationApplicationException e)
		{
			Log.e("SAMPLEBACKUP", "ContactAccess20 - createRawContact", e);
			oHandle = null;
		}
		catch (RuntimeException e)
		{
			Log.e("SAMPLEBACKUP", "ContactAccess20 - createRawContact", e);
			oHandle = null;
		}
		return oHandle;
	}

	/**
	 * Add supplied field to an existing contact.
	 * 
	 * @param a_ContactHandle
	 *            Handle on the contact to add the field to.
	 * @param a_FieldValue
	 *            Field and value to add.
	 * @return Handle on the new field or NULL if unsuccessful.
	 */
	@Override
	public Uri addField(ContactHandle a_ContactHandle, ContactField a_FieldValue)
	{
		Uri oReturn = null;
		ArrayList<ContentProviderOperation> oOperationList = new ArrayList<ContentProviderOperation>();
		ContentProviderResult[] oContentProviderResultArray = null;
		ContentProviderOperation oContentProviderOperation = null;
		Intent oUpdateBirthday;

		// Adds one field to an existing raw contact and returns the new data row's URI. Returns
		// null when the handle is null, when the kind has no operation, or when the batch fails. A
		// birthday field also sends ACTION_UPDATE_CONTACT_BIRTHDAY for the contact.
		if (a_ContactHandle == null)
		{
			Log.e("SAMPLEBACKUP_SRV", "ContactAccess20 - manageField a_ContactHandle null"); //$NON-NLS-1$
		}
		else
		{
			oContentProviderOperation = getContentProviderOperation(a_ContactHandle, a_FieldValue);
			if (oContentProviderOperation != null)
			{
				if (oOperationList.add(oContentProviderOperation))
				{
					try
					{
						oContentProviderResultArray = mContext.getContentResolver().applyBatch(ContactsContract.AUTHORITY, oOperationList);

						// The broadcast goes out after the batch has returned and before the
						// result URI is read.
						if (a_FieldValue.Kind == KIND_BIRTHDAY)
						{
							Uri uri = a_ContactHandle.getContactBasedUri();
							oUpdateBirthday = new Intent(ACTION_UPDATE_CONTACT_BIRTHDAY, uri);
							sendBroadcast(oUpdateBirthday);
						}

						// may have a null in array index 0 if it was not
						// able to add the data
						oReturn = oContentProviderResultArray[0].uri;
					}
					catch (Exception e)
					{
						Log.e("SAMPLEBACKUP_SRV", "ContactAccess20 - ", e);
					}
				}
				else
				{
					Log.e("SAMPLEBACKUP_SRV", "ContactAccess20 - manageField a_ContactHandle add operation FAILED"); //$NON-NLS-1$
				}
			}
			else
			{
				Log.e("SAMPLEBACKUP_SRV",
						"ContactAccess20 - manageField a_ContactHandle getContentProviderOperation FAILED"); //$NON-NLS-1$
			}
		}

		return oReturn;
	}

	/**
	 * Update a supplied field of an existing contact.
	 * 
	 * @param oField
	 *            Field and value to update.
	 * @return True if successful, else false.
	 */
	@Override
	public boolean updateField(ContactField oField)
	{
		// Updates the data row at oField.FieldUri with the field's values, translating types to
		// native codes. Unknown kinds return false without a write; otherwise true means the batch
		// ran without exception. A birthday update also broadcasts ACTION_UPDATE_CONTACT_BIRTHDAY
		// for the contact of oField.RawContactId.
		boolean blnReturn = false;
		ArrayList<ContentProviderOperation> ops = new ArrayList<ContentProviderOperation>();
		boolean isBirthday = false;

		switch (oField.Kind)
		{
		case KIND_EMAIL:
			// Type 0 rewrites the label too; other types leave the stored label as it is.
			if (oField.Type == 0)
			{
				ops.add(ContentProviderOperation
						.newUpdate(addCallerIsSyncAdapter(oField.FieldUri, false))
						.withValue(
								ContactsContract.CommonDataKinds.Email.ADDRESS,
								oField.Data1)
						.withValue(ContactsContract.CommonDataKinds.Email.LABEL,
								oField.Label)
						.withValue(
								ContactsContract.CommonDataKinds.Email.TYPE,
								Integer.valueOf(toNativeType(
										KIND_EMAIL, oField.Type)))
						.withValue(
								ContactsContract.CommonDataKinds.Email.IS_PRIMARY,
								Integer.valueOf(oField.IsPrimary ? 1 : 0))
						.build());
			}
			else
			{
				ops.add(ContentProviderOperation
						.newUpdate(addCallerIsSyncAdapter(oField.FieldUri, false))
						.withValue(
								ContactsContract.CommonDataKinds.Email.ADDRESS,
								oField.Data1)
						.withValue(
								ContactsContract.CommonDataKinds.Email.TYPE,
								Integer.valueOf(toNativeType(
										KIND_EMAIL, oField.Type)))
						.withValue(
								ContactsContract.CommonDataKinds.Email.IS_PRIMARY,
								Integer.valueOf(oField.IsPrimary ? 1 : 0))
						.build());
			}
			break;
		case KIND_POSTAL:
			// Every postal part is written, so null parts clear the stored values.
			ops.add(ContentProviderOperation
					.newUpdate(addCallerIsSyncAdapter(oField.FieldUri, false))
					.withValue(
							ContactsContract.CommonDataKinds.StructuredPostal.POBOX,
							oField.Data3)
					.withValue(
							ContactsContract.CommonDataKinds.StructuredPostal.STREET,
							oField.Data2)
					.withValue(
							ContactsContract.CommonDataKinds.StructuredPostal.NEIGHBORHOOD,
							oField.Data4)
					.withValue(
							ContactsContract.CommonDataKinds.StructuredPostal.CITY,
							oField.Data5)
					.withValue(
							ContactsContract.CommonDataKinds.StructuredPostal.REGION,
							oField.Data6)
					.withValue(
							ContactsContract.CommonDataKinds.StructuredPostal.POSTCODE,
							oField.Data7)
					.withValue(
							ContactsContract.CommonDataKinds.StructuredPostal.COUNTRY,
							oField.Data8)
					.withValue(
							ContactsContract.CommonDataKinds.StructuredPostal.TYPE,
							Integer.valueOf(toNativeType(
									KIND_POSTAL, oField.Type)))
					.withValue(
							ContactsContract.CommonDataKinds.StructuredPostal.LABEL,
							oField.Label)
					.withValue(
							ContactsContract.CommonDataKinds.StructuredPostal.IS_PRIMARY,
							Integer.valueOf(oField.IsPrimary ? 1 : 0))
					.build());
			break;
		case KIND_PHONE:
			if (oField.Type == 0)
			{
				ops.add(ContentProviderOperation
						.newUpdate(addCallerIsSyncAdapter(oField.FieldUri, false))
						.withValue(
								ContactsContract.CommonDataKinds.Phone.NUMBER,
								oField.Data1)
						.withValue(
								ContactsContract.CommonDataKinds.Phone.TYPE,
								Integer.valueOf(toNativeType(
										KIND_PHONE, oField.Type)))
						.withValue(ContactsContract.CommonDataKinds.Phone.LABEL,
								oField.Label)
						.withValue(
								ContactsContract.CommonDataKinds.Phone.IS_PRIMARY,
								Integer.valueOf(oField.IsPrimary ? 1 : 0))
						.build());
			}
			else
			{
				ops.add(ContentProviderOperation
						.newUpdate(addCallerIsSyncAdapter(oField.FieldUri, false))
						.withValue(
								ContactsContract.CommonDataKinds.Phone.NUMBER,
								oField.Data1)
						.withValue(
								ContactsContract.CommonDataKinds.Phone.TYPE,
								Integer.valueOf(toNativeType(
										KIND_PHONE, oField.Type)))
						.withValue(
								ContactsContract.CommonDataKinds.Phone.IS_PRIMARY,
								Integer.valueOf(oField.IsPrimary ? 1 : 0))
						.build());
			}
			break;
		case KIND_IM:
			ops.add(ContentProviderOperation
					.newUpdate(addCallerIsSyncAdapter(oField.FieldUri, false))
					.withValue(ContactsContract.CommonDataKinds.Im.DATA,
							oField.Data1)
					.withValue(ContactsContract.CommonDataKinds.Im.TYPE,
							Integer.valueOf(toNativeType(KIND_IM,
									oField.Type)))
					.withValue(ContactsContract.CommonDataKinds.Im.LABEL,
							oField.Label)
					.withValue(
							ContactsContract.CommonDataKinds.Im.PROTOCOL,
							Integer.valueOf(toNativeProtocol(oField.Protocol)))
					.withValue(
							ContactsContract.CommonDataKinds.Im.CUSTOM_PROTOCOL,
							oField.Data3)
					.withValue(
							ContactsContract.CommonDataKinds.Im.IS_PRIMARY,
							Integer.valueOf(oField.IsPrimary ? 1 : 0)).build());
			break;
		case KIND_ORGANIZATION:
			if (oField.Type == 0)
			{
				ops.add(ContentProviderOperation
						.newUpdate(addCallerIsSyncAdapter(oField.FieldUri, false))
						.withValue(
								ContactsContract.CommonDataKinds.Organization.COMPANY,
								oField.Data1)
						.withValue(
								ContactsContract.CommonDataKinds.Organization.TITLE,
								oField.Data2)
						.withValue(ContactsContract.CommonDataKinds.Organization.LABEL,
								oField.Label)
						.withValue(
								ContactsContract.CommonDataKinds.Organization.TYPE,
								Integer.valueOf(toNativeType(
										KIND_ORGANIZATION,
										oField.Type)))
						.withValue(
								ContactsContract.CommonDataKinds.Organization.IS_PRIMARY,
								Integer.valueOf(oField.IsPrimary ? 1 : 0))
						.build());
			}
			else
			{
				ops.add(ContentProviderOperation
						.newUpdate(addCallerIsSyncAdapter(oField.FieldUri, false))
						.withValue(
								ContactsContract.CommonDataKinds.Organization.COMPANY,
								oField.Data1)
						.withValue(
								ContactsContract.CommonDataKinds.Organization.TITLE,
								oField.Data2)
						.withValue(
								ContactsContract.CommonDataKinds.Organization.TYPE,
								Integer.valueOf(toNativeType(
										KIND_ORGANIZATION,
										oField.Type)))
						.withValue(
								ContactsContract.CommonDataKinds.Organization.IS_PRIMARY,
								Integer.valueOf(oField.IsPrimary ? 1 : 0))
						.build());
			}
			break;
		case KIND_NOTE:
			ops.add(ContentProviderOperation
					.newUpdate(addCallerIsSyncAdapter(oField.FieldUri, false))
					.withValue(ContactsContract.CommonDataKinds.Note.NOTE,
							oField.Data1).build());
			break;
		case KIND_NICKNAME:
			ops.add(ContentProviderOperation
					.newUpdate(addCallerIsSyncAdapter(oField.FieldUri, false))
					.withValue(ContactsContract.CommonDataKinds.Nickname.NAME,
							oField.Data1).build());
			break;
		case KIND_NAME:
			// The name update writes family, given, middle, prefix and suffix only; display name
			// and phonetic parts stay as stored.
			ops.add(ContentProviderOperation
					.newUpdate(addCallerIsSyncAdapter(oField.FieldUri, false))
					.withValue(
							ContactsContract.CommonDataKinds.StructuredName.FAMILY_NAME,
							oField.Data3)
					.withValue(
							ContactsContract.CommonDataKinds.StructuredName.GIVEN_NAME,
							oField.Data2)
					.withValue(
							ContactsContract.CommonDataKinds.StructuredName.MIDDLE_NAME,
							oField.Data5)
					.withValue(
							ContactsContract.CommonDataKinds.StructuredName.PREFIX,
							oField.Data4)
					.withValue(
							ContactsContract.CommonDataKinds.StructuredName.SUFFIX,
							oField.Data6).build());
			break;
		case KIND_WEBSITE:
			// The website label is not written, whatever the type.
			ops.add(ContentProviderOperation
					.newUpdate(addCallerIsSyncAdapter(oField.FieldUri, false))
					.withValue(ContactsContract.CommonDataKinds.Website.URL,
							oField.Data1)
					.withValue(
							ContactsContract.CommonDataKinds.Website.TYPE,
							Integer.valueOf(toNativeType(KIND_WEBSITE,
									oField.Type))).build());
			break;
		case KIND_BIRTHDAY:
			ops.add(ContentProviderOperation
					.newUpdate(addCallerIsSyncAdapter(oField.FieldUri, false))
					.withValue(
							ContactsContract.CommonDataKinds.Event.START_DATE,
							oField.Data1)
					.withValue(
							ContactsContract.CommonDataKinds.Event.TYPE,
							Integer.valueOf(ContactsContract.CommonDataKinds.Event.TYPE_BIRTHDAY))
					.build());
			isBirthday = true;
			break;
		case KIND_PHOTO:
			ops.add(ContentProviderOperation
					.newUpdate(addCallerIsSyncAdapter(oField.FieldUri, false))
					.withValue(ContactsContract.CommonDataKinds.Photo.PHOTO,
							oField.Blob)
					.build());
			break;
		// Ringtone and voicemail write Contacts columns through FieldUri, so for these kinds
		// FieldUri must point at a contact rather than a data row. Setting a ringtone also clears
		// SEND_TO_VOICEMAIL.
		case KIND_RINGTONE:
			ops.add(ContentProviderOperation
					.newUpdate(addCallerIsSyncAdapter(oField.FieldUri, false))
					.withValue(ContactsContract.Contacts.CUSTOM_RINGTONE,
							oField.Data1)
					.withValue(ContactsContract.Contacts.SEND_TO_VOICEMAIL,
							Integer.valueOf(0)).build());
			break;
		case KIND_VOICEMAIL: // redirect to voicemail
			// Data1 is parsed with Integer.valueOf before the try block, so a non-numeric value
			// throws NumberFormatException to the caller.
			ops.add(ContentProviderOperation
					.newUpdate(addCallerIsSyncAdapter(oField.FieldUri, false))
					.withValue(ContactsContract.Contacts.SEND_TO_VOICEMAIL,
							Integer.valueOf(oField.Data1)).build());
			break;
		default:
			return blnReturn;
		}

		try
		{
			mContext.getContentResolver().applyBatch(ContactsContract.AUTHORITY, ops);

			if (isBirthday)
			{
				ContactHandle oContactHandle = ContactAccessFactory.create(mContext, -1L, oField.RawContactId);
				Intent oUpdateBirthday = new Intent(ACTION_UPDATE_CONTACT_BIRTHDAY, oContactHandle.getContactBasedUri());
				sendBroadcast(oUpdateBirthday);
			}

			blnReturn = true;
		}
		catch (Exception e)
		{
			Log.e("SAMPLEBACKUP_SRV", "ContactAccess20 - ", e);
		}

		return blnReturn;
	}
    
    /* (non-Javadoc)
     * @see com.dalvato.contact.ContactAccess#updateFirstField(com.dalvato.contact.ContactAccess.ContactField)
     */
    
	@Override
	public boolean updateFirstField(ContactField a_FieldValues)
	{ 	
		// Writes the value onto every row of the kind for the raw contact, selected by
		// RAW_CONTACT_ID and MIMETYPE, rather than onto one chosen row. A nickname or photo is
		// inserted when no row was updated, but a missing name is not created. Each handled kind
		// broadcasts ACTION_UPDATE_CONTACT with the contact URI. Other kinds, and any exception,
		// give false.
		boolean result = true;
		try {
			
			switch(a_FieldValues.Kind)
			{
			case KIND_NICKNAME:
			{
				ContentValues newValues = new ContentValues(1);
				newValues.put(ContactsContract.CommonDataKinds.Nickname.NAME, a_FieldValues.Data1); 
				int res = mContext.getContentResolver().update(ContactsContract.Data.CONTENT_URI, newValues, 
					ContactsContract.Data.RAW_CONTACT_ID+"=? AND "+ContactsContract.Data.MIMETYPE+"=?",
					new String[]{String.valueOf(a_FieldValues.RawContactId), ContactsContract.CommonDataKinds.Nickname.CONTENT_ITEM_TYPE }); 
				if(res == 0)
				{
					// The insert reuses the update values and adds MIMETYPE and RAW_CONTACT_ID.
					newValues.put(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.Nickname.CONTENT_ITEM_TYPE);
					newValues.put(ContactsContract.Data.RAW_CONTACT_ID, Long.valueOf(a_FieldValues.RawContactId));
					mContext.getContentResolver().insert(ContactsContract.Data.CONTENT_URI, newValues);
				}
				ContactHandle oContactHandle = ContactAccessFactory.create(mContext, -1L, a_FieldValues.RawContactId);
				sendBroadcast(new Intent(ContactAccess.ACTION_UPDATE_CONTACT).setData(oContactHandle.getContactBasedUri()));
			}
				break;
				
			case KIND_NAME:
			{
				// Only the given and family names are written.
				ContentValues newValues = new ContentValues(2);
				
				newValues.put(ContactsContract.CommonDataKinds.StructuredName.GIVEN_NAME, a_FieldValues.Data2);
				newValues.put(ContactsContract.CommonDataKinds.StructuredName.FAMILY_NAME, a_FieldValues.Data3);
				
				mContext.getContentResolver().update(
					ContactsContract.Data.CONTENT_URI, newValues,
					ContactsContract.Data.RAW_CONTACT_ID+"=? AND "+ContactsContract.Data.MIMETYPE+"=?",
					new String[]{String.valueOf(a_FieldValues.RawContactId), ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE }); 
				ContactHandle oContactHandle = ContactAccessFactory.create(mContext, -1L, a_FieldValues.RawContactId);
				sendBroadcast(new Intent(ContactAccess.ACTION_UPDATE_CONTACT).setData(oContactHandle.getContactBasedUri()));
			}
				break;
				
			case KIND_PHOTO:
			{
				ContentValues newValues = new ContentValues(1);
				newValues.put(ContactsContract.CommonDataKinds.Photo.PHOTO, a_FieldValues.Blob); 
				
	 			 int res = mContext.getContentResolver().update(
	 				ContactsContract.Data.CONTENT_URI, newValues,
	 				ContactsContract.Data.RAW_CONTACT_ID+"=? AND "+ContactsContract.Data.MIMETYPE+"=?",
	 				new String[]{String.valueOf(a_FieldValues.RawContactId), ContactsContract.CommonDataKinds.Photo.CONTENT_ITEM_TYPE }); 
	 			if(res == 0)
				{
					newValues.put(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.Photo.CONTENT_ITEM_TYPE);
					newValues.put(ContactsContract.Data.RAW_CONTACT_ID, Long.valueOf(a_FieldValues.RawContactId));
					mContext.getContentResolver().insert(ContactsContract.Data.CONTENT_URI, newValues);
				}
	 			ContactHandle oContactHandle = ContactAccessFactory.create(mContext, -1L, a_FieldValues.RawContactId);
				sendBroadcast(new Intent(ContactAccess.ACTION_UPDATE_CONTACT).setData(oContactHandle.getContactBasedUri()));
			}
	 		break;
	 		
			default:
				Log.e("SYNCAPP_SRV", "ContactAccess20 - updateFirstField FIELD NOT MANAGED"); //$NON-NLS-1$
				result = false;
				break;
			} // switch(a_FieldValues.Kind)
		} // try
		catch(Exception e)
		{
			Log.e("SYNCAPP", "ContactAccess20 - updateFirstField failed", e); //$NON-NLS-1$
			result = false;
		}
		
		return result;
	} // updateFirstField
	
	/**
	   * Perform an asynchronous query of the contacts matching the given filter
	   * using an AsyncQueryHandler
	   */
	  @Override
	  public void getContactsOfGroup(int a_Token, Object a_Cookie, int a_Filter, String a_OptionalCriterion, String SortOrderOption)
	  {
		  // Asynchronous contact list for a filter code: 5 most contacted, 3 starred, 1 with a
		  // phone number, 2 the My Contacts group, 4 the group titled a_OptionalCriterion, 7
		  // birthdays, and anything else all contacts. SortOrderOption is appended directly to the
		  // sort string, so it must begin with its own separator, such as ", _id ASC". The queries
		  // start with a null cookie.
		  if(AppConfig.DEBUG) Log.d("SYNCAPP", "ContactAccess20 - getContactOfGroup, filter=" + a_Filter + ", gp name=" + a_OptionalCriterion ); //$NON-NLS-1$ //$NON-NLS-2$

		  String sort = "display_name COLLATE LOCALIZED ASC" ;
		  if( SortOrderOption != null)
		  {
			  sort += SortOrderOption;
		  }
		  if (mNativeQueryHandler == null) {
				mNativeQueryHandler = new ASyncQueryHandler(mContext);
			} else {
				mNativeQueryHandler.cancelOperation(a_Token);
			}
		  switch (a_Filter) 
		  {
		  // Most contacted replaces the display name sort, again with SortOrderOption appended,
		  // and skips contacts never contacted.
		  case 5:  // "most frequently used"
				  sort = "times_contacted DESC"; //$NON-NLS-1$
				  if( SortOrderOption != null)
				  {
					  sort += SortOrderOption;
				  }
	
				  mNativeQueryHandler.startQuery(a_Token, null, ContactsContract.Contacts.CONTENT_URI, PROJECTION_GROUP_MOST_FREQUENTLY_USED, "times_contacted>0",  null, sort);

				  break;
			  case 3: // favorites
				  mNativeQueryHandler.startQuery(a_Token, null, ContactsContract.Contacts.CONTENT_URI, CONTACTS_PROJECTION, "starred=1", null,  sort);
				  break;
			  case 1: // with phone number
				  mNativeQueryHandler.startQuery(a_Token, null, ContactsContract.Contacts.CONTENT_URI, CONTACTS_PROJECTION, "has_phone_number=1", null,  sort); //$NON-NLS-1$
				  break;
			  case 2: // "My Contacts" system group
				  Uri	mycontactsUri = Uri.withAppendedPath(ContactsContract.Contacts.CONTENT_GROUP_URI, "System Group: My Contacts"); //$NON-NLS-1$
				  mNativeQueryHandler.startQuery(a_Token, null, mycontactsUri, CONTACTS_PROJECTION, null, null,  sort);
				  break;
			  case 4: // user group
                  Uri groupsUri = Uri.withAppendedPath(ContactsContract.Contacts.CONTENT_GROUP_URI, a_OptionalCriterion);
                  
                  mNativeQueryHandler.startQuery(a_Token, null, groupsUri, CONTACTS_PROJECTION, null, null,  sort);
				  break;
			  // Birthday rows whose date is exactly 10 characters long, the YYYY-MM-DD shape that
			  // the ordering's substr calls assume. They are sorted ascending by days to the next
			  // occurrence, using the same expression as BIRTHDAY_ORDER_BY. Each row is an event
			  // data row, so a contact appears once per birthday row.
			  case 7: // birthdays, ordered by the next coming date
				  mNativeQueryHandler.startQuery(a_Token, null, ContactsContract.Data.CONTENT_URI, BIRTHDAY_PROJECTION, 
						  "mimetype = ? and data2 = ? and length(data1) = 10 ", 
						  new String[]{ContactsContract.CommonDataKinds.Event.CONTENT_ITEM_TYPE, String.valueOf(ContactsContract.CommonDataKinds.Event.TYPE_BIRTHDAY)},
						  "case when (julianday(substr(date('now', 'start of day'), 1, 4) || '-' || substr(data1, 6, 5)) - julianday('now', 'start of day') < 0 ) then (julianday(substr(date('now', 'start of day', '+1 year'), 1, 4) || '-' || substr(data1, 6, 5)) - julianday('now', 'start of day') ) when ((date(data1 , 'start of year')) - date('now', 'start of year') >= 1) then (julianday(date(data1, 'start of day')) - julianday('now', 'start of day') ) else (julianday(substr(date('now', 'start of day'), 1, 4) || '-' || substr(data1, 6, 5)) - julianday('now', 'start of day')) end ASC");
				  break;
			  default:
				  mNativeQueryHandler.startQuery(a_Token, null, ContactsContract.Contacts.CONTENT_URI, CONTACTS_PROJECTION, null, null,  sort);
				  break;
		  }
	  } // getContactsOfGroup

	  /**
	   * Perform a query to a specific account contacts using an AsyncQueryHandler to process the request
	   */
	  @Override
	  public void getContactsOfGroupByAccount(ContactAccount a_ContactAccount, int a_Token, Object a_Cookie, int a_Filter, String a_OptionalCriterion, String a_SortOrderOption)
	  {
		  // Account-restricted variant on raw contacts. Only filters 3 (starred) and 5 (times
		  // contacted above 0) start a query; other filters only cancel a pending query with that
		  // token. The filter is ANDed after the account selection. A null or empty account
		  // returns without a query.
		  if(AppConfig.DEBUG) Log.d("SYNCAPP", "ContactAccess20 - getContactOfGroup, filter=" + a_Filter + ", gp name=" + a_OptionalCriterion ); //$NON-NLS-1$ //$NON-NLS-2$

		  if(a_ContactAccount == null || a_ContactAccount.isEmpty())
		  {
			  if(AppConfig.DEBUG) Log.d("SYNCAPP", "ContactAccess20 - getContactsOfGroupByAccount failed account null or empty"); //$NON-NLS-1$
			  return;
		  }

		  // The default order is by id, with a_SortOrderOption appended directly.
		  String sort = "_id ASC " ;
		  StringBuilder selectSb = a_ContactAccount.getQuerySelection();
		  if(selectSb == null)
		  {
			  selectSb = new StringBuilder();
		  }
		  
		  if( a_SortOrderOption != null)
		  {
			  sort += a_SortOrderOption;
		  }
		  
		  if (mNativeQueryHandler == null) {
				mNativeQueryHandler = new ASyncQueryHandler(mContext);
			} else {
				mNativeQueryHandler.cancelOperation(a_Token);
			}
		  switch (a_Filter) 
		  	{
		  	case 3: // favorites
		  		if(selectSb != null && selectSb.length() > 0)
		  		{
		  			selectSb.append(" AND "); //$NON-NLS-1$
		  		}
		  		selectSb.append(ContactsContract.RawContacts.STARRED).append("=1"); //$NON-NLS-1$
		  		mNativeQueryHandler.startQuery(a_Token, null, ContactsContract.RawContacts.CONTENT_URI, PROJECTION_GROUP_BY_ACCOUNTD, selectSb.toString(), null,  sort);
			  break;

		  	case 5: // most frequently used
		  		sort = "times_contacted DESC"; //$NON-NLS-1$
		  		if( a_SortOrderOption != null)
		  		{
		  			sort += a_SortOrderOption;
		  		}
		  		if(selectSb != null && selectSb.length() > 0)
		  		{
		  			selectSb.append(" AND "); //$NON-NLS-1$
		  		}
		  		selectSb.append(ContactsContract.RawContacts.TIMES_CONTACTED).append(">0"); //$NON-NLS-1$
		  		mNativeQueryHandler.startQuery(a_Token, null, ContactsContract.RawContacts.CONTENT_URI, PROJECTION_GROUP_BY_ACCOUNTD, selectSb.toString(), null,  sort);
		  		break;
		  		default:
		  			break;
		  	}
	  } // getContactsOfGroupByAccount
	  
	  /**
		 * Get all the groups of the phonebook
		 * @param a_ExcludeMyContacts should system group "My Contacts" be excluded ?
		 * @param a_ExcludeFavorite should favorite group be excluded? 
		 * @return a Cursor we have to close once not needed any more
		 */
		@Override
		public Cursor getGroups(boolean a_ExcludeMyContacts, boolean a_ExcludeFavorite) 
		{
			// The selection excludes the titles asked for, joined with and, with matching
			// arguments; with both flags false the selection is empty and all groups are returned.
			StringBuilder selectSb = new StringBuilder();
			ArrayList<String> arrayListOfSelectionsArgs = new ArrayList<String>(2);
			
		  	if(a_ExcludeMyContacts)
		  	{
		  		selectSb.append(ContactsContract.Groups.TITLE).append(" != ?"); //$NON-NLS-1$
		  		arrayListOfSelectionsArgs.add("System Group: My Contacts"); //$NON-NLS-1$
		  	}
		  	if(a_ExcludeFavorite)
		  	{
		  		if(a_ExcludeMyContacts)
		  		{
		  			selectSb.append(" and "); //$NON-NLS-1$
		  		}
		  		selectSb.append(ContactsContract.Groups.TITLE).append(" != ?"); //$NON-NLS-1$
		  		arrayListOfSelectionsArgs.add("Starred in Android"); //$NON-NLS-1$
		  	}
		  	String[] selArgs = arrayListOfSelectionsArgs.toArray(new String[arrayListOfSelectionsArgs.size()])  ;

			ContentResolver cResolver = mContext.getContentResolver();
			Cursor result = cResolver.query(ContactsContract.Groups.CONTENT_URI, GROUPS_PROJECTION, 
					selectSb.toString(), selArgs, null);

			return result;
		}
	
		/* (non-Javadoc)
		 * @see com.dalvato.contact.ContactAccess#isStarred(com.dalvato.contact.ContactHandle)
		 */
		@Override
		public boolean isStarred(ContactHandle a_ContactHandle) 
		{
			// Reads STARRED of the raw contact. A negative RawContactId, a missing row or a value
			// of 0 give false.
			Assert.assertNotNull(a_ContactHandle);
			int starred = 0;
			boolean result;
			if(a_ContactHandle.RawContactId < 0)
			{
				result = false;
				if(AppConfig.DEBUG) Log.w("SYNCAPP", "ContactAccess20 - isStarred FAILED a_ContactHandle.RawContactId :" + a_ContactHandle.RawContactId);
			}
			else
			{
				Cursor cursor = mContext.getContentResolver().query(
					a_ContactHandle.getRawContactBasedUri(),
					new String[]{ ContactsContract.RawContacts.STARRED },
					null,
					null,
					null);
				if(cursor != null )
				{
					if(cursor.moveToFirst())
					{
						starred = cursor.getInt(0);
					}
					cursor.close();
				}
				result = (starred > 0) ;
			}
			return result;
		}
		/* (non-Javadoc)
		 * @see com.dalvato.contact.ContactAccess#setStarred(com.dalvato.contact.ContactHandle, boolean)
		 */
		@Override
		public boolean setStarred(ContactHandle a_ContactHandle, boolean a_Favorite) 
		{
			// Stars or unstars one raw contact; true only when exactly one row is updated. A null
			// handle or a RawContactId of 0 or below gives false without a write.
			boolean result = true;
			if(a_ContactHandle == null || a_ContactHandle.RawContactId <= 0)
			{
				result = false;
			}
			else
			{
				ContentValues values = new ContentValues(1);
				values.put(ContactsContract.RawContacts.STARRED, a_Favorite?1L:0L);
				if(mContext.getContentResolver().update(
					a_ContactHandle.getRawContactBasedUri(),
					values,
					null,
					null) != 1)
				{
					result = false;
				}
			} // else if(a_ContactHandle == null)
			return result;
		}
		
		/* (non-Javadoc)
		 * @see com.dalvato.contact.ContactAccess#setContactStarred(com.dalvato.contact.ContactHandle, boolean)
		 */
		@Override
		public boolean setContactStarred(ContactHandle a_ContactHandle, boolean a_Favorite) 
		{
			// Stars or unstars every raw contact of the aggregate ContactId; true when at least
			// one row changed.
			boolean result = true;
			if(a_ContactHandle == null || a_ContactHandle.ContactId <= 0 )
			{
				result = false;
			}
			else
			{
				ContentValues values = new ContentValues(1);
				values.put(ContactsContract.RawContacts.STARRED, a_Favorite?1L:0L);
				if(mContext.getContentResolver().update(
					ContactsContract.RawContacts.CONTENT_URI,
					values,
					ContactsContract.RawContacts.CONTACT_ID+"="+a_ContactHandle.ContactId,
					null) <= 0)
				{
					result = false;
				}
			} // else if(a_ContactHandle == null)
			return result;
		}
		


		/* (non-Javadoc)
		 * @see com.dalvato.contact.ContactAccess#getContactHandleWithPhoneNumber(java.lang.String)
		 */
		@Override
		public ContactHandle getContactHandleWithPhoneNumber(String a_Number) 
		{
			// Phone lookup by number through PhoneLookup. Empty input, "-1" and anything
			// containing voicemail return an empty handle. Rows are tried in order, each filling
			// ContactId and LookupKey and then resolving the raw contact id, until isEmpty reports
			// false. If no row gets that far, the values of the last row remain in the returned
			// handle.
			ContactHandle oContactIds = ContactAccessFactory.createEmpty();
			if(!TextUtils.isEmpty(a_Number) && !a_Number.equals("-1") && !a_Number.toLowerCase().contains("voicemail")) //$NON-NLS-1$ 
			{
				Uri lookupUri = Uri.withAppendedPath(ContactsContract.PhoneLookup.CONTENT_FILTER_URI, Uri.encode(a_Number));
				Cursor oCursor = mContext.getContentResolver().query(lookupUri, new String[] {
					ContactsContract.PhoneLookup._ID, 
					ContactsContract.PhoneLookup.LOOKUP_KEY,
					ContactsContract.PhoneLookup.DISPLAY_NAME
				}, 
				null, null, null);
					
				if(oCursor != null)
				{
					if(oCursor.moveToFirst())
					{
						
						do
						{
							oContactIds.ContactId = oCursor.getLong(0);
							oContactIds.LookupKey = oCursor.getString(1);
							oContactIds.setContext(mContext, false);
							oContactIds.setRawContactId();
						}
						while(oCursor.moveToNext() && oContactIds.isEmpty() == true);
					}
					oCursor.close();
				}
			}
			return oContactIds;
		} // getContactHandleWithPhoneNumber
		/**
		 * Retrieve the ContactHandle of the Contact which has a_Number has phone number removing prefixes
		 * @param a_Number the number we compare to the ones in Android Phones records 
		 * @return the ContactHandle of the first match, the empty ContactHandle if none.
		 */	
		@Override
		public ContactHandle getContactHandleWithPhoneNoPrefix(String a_Number)
		{
			// Suffix search across phone rows: spaces and dashes are removed from each stored
			// number, which is compared with LIKE '%' followed by a_Number, so 123 matches any
			// number ending in 123. The first row fills a new handle. With no match the shared
			// mEmptyContactHandle itself is returned, so callers must not modify it.
			ContactHandle oContactIds = mEmptyContactHandle;
			if(!TextUtils.isEmpty(a_Number) && !a_Number.equals("-1") ) //$NON-NLS-1$ 
			{	
				final Cursor phonesCursor = mContext.getContentResolver().query(
					ContactsContract.Data.CONTENT_URI, 
					new String[] {ContactsContract.CommonDataKinds.Phone.CONTACT_ID, ContactsContract.CommonDataKinds.Phone.RAW_CONTACT_ID, ContactsContract.CommonDataKinds.Phone.LOOKUP_KEY },  
					" replace(replace("+ ContactsContract.CommonDataKinds.Phone.NUMBER +", ' ', ''), '-', '') LIKE ?",   
					new String[] { "%" + a_Number }, null);
				
				if (phonesCursor != null) 
				{
					if(phonesCursor.moveToFirst())
			    	{
						oContactIds = ContactAccessFactory.createEmpty();
			    		oContactIds.ContactId = phonesCursor.getLong(0);
			    		oContactIds.RawContactId = phonesCursor.getLong(1);
			    		oContactIds.LookupKey = phonesCursor.getString(2);
			    		oContactIds.setContext(mContext, false);
			    	} 
					phonesCursor.close();
				}
			}
			return oContactIds;
		} // getContactHandleWithPhoneNoPrefix

		/**
		 * Retrieve the ContactHandle of the Contact which has an IM address corresponding 
		 * @param value the IM value
		 * @return ContactHandle
		 */
		@Override
		public ContactHandle getContactHandleWithIm(String value) 
		{
			// Exact match on the IM address in DATA1. The first row fills a new handle; otherwise
			// the shared mEmptyContactHandle is returned.
			ContactHandle oContactIds = mEmptyContactHandle;
			final Cursor cursor = mContext.getContentResolver().query(
					ContactsContract.Data.CONTENT_URI, 
					PROJECTION_ID,
					ContactsContract.Data.MIMETYPE + "=? and " + ContactsContract.CommonDataKinds.Im.DATA1 + "=?", 
					new String[] { ContactsContract.CommonDataKinds.Im.CONTENT_ITEM_TYPE, value}, 
					null);
			if (cursor != null) 
			{
				if (cursor.moveToFirst()) 
				{
					oContactIds = ContactAccessFactory.createEmpty();
					oContactIds.ContactId = cursor.getLong(0);
					oContactIds.RawContactId = cursor.getLong(1);
					oContactIds.LookupKey = cursor.getString(2);
					oContactIds.setContext(mContext, false);
				}
				cursor.close();
			}
			return oContactIds;
		}

		/**
		 * Get all contact ids having a birthday date defined
		 * @return a cursor on birthday dates 
		 */
		@Override
		public Cursor queryBirthdays()
		{
			// Every birthday event row as contact id and start date; a contact can appear more
			// than once.
			Cursor oCursor;
			final String[] projection = new String[]{
				ContactsContract.CommonDataKinds.Event.CONTACT_ID,
				ContactsContract.CommonDataKinds.Event.START_DATE
			};
			final String selection = ContactsContract.Data.MIMETYPE+"=? and "+ContactsContract.CommonDataKinds.Event.TYPE+"=?"; //$NON-NLS-1$ //$NON-NLS-2$
			final String[] selectionArgs = new String[] { ContactsContract.CommonDataKinds.Event.CONTENT_ITEM_TYPE, String.valueOf(ContactsContract.CommonDataKinds.Event.TYPE_BIRTHDAY)};
			
			oCursor = mContext.getContentResolver().query(ContactsContract.Data.CONTENT_URI, projection, selection, selectionArgs, null);
			return oCursor;
		}
		
		/**
		 * Get the number of contacts, restricted to an account if one is given
		 * @param a_ContactAccount the account of Contacts, or null for all contacts
		 * @return nb of contacts
		 */
		@Override
		public int getCount(ContactAccount a_ContactAccount) {
			// Counts rows through a cursor, giving 0 for a missing or empty cursor. With an
			// account, it counts the account's raw contacts not marked deleted, so contacts joined
			// from several raw contacts of that account count once per raw contact.
			Cursor oCursor ;
			int count = 0;
			if(a_ContactAccount == null)
			{
				oCursor = queryContactList(null);
			}
			else
			{
				oCursor = queryContactListByAccount(a_ContactAccount);
			}

			if(oCursor != null)
			{ 
				if (oCursor.moveToFirst())
				{
					count = oCursor.getCount();
				}
			}
			if(oCursor != null)
			{
				oCursor.close();
			}
			
			return count;
		} // getCount

		/**
		 * Get the number of contacts
		 * @return nb of contacts
		 */
		@Override
		public int getCount()
		{
			// Counts the rows of queryContactList(null).
			Cursor oCursor ;
			int count = 0;
			oCursor = queryContactList(null);

			if (oCursor.moveToFirst())
			{
				count = oCursor.getCount();
			}

			if (oCursor != null)
			{
				oCursor.close();
			}

			return count;
		}// getCount
		
		/* (non-Javadoc)
		 * @see com.dalvato.contact.ContactAccess#hasPhoneNumber(com.dalvato.contact.ContactHandle)
		 */
		@Override
		public boolean hasPhoneNumber(ContactHandle a_ContactHandle)
		{
			// Reads HAS_PHONE_NUMBER of the aggregate contact; true only for the value 1. A null
			// handle or a ContactId of 0 or below is logged and gives false.
			boolean hasPhone = false;
			if (a_ContactHandle != null && a_ContactHandle.ContactId > 0)
			{ 
				Cursor oCursor = mContext.getContentResolver().query(
					ContentUris.withAppendedId(ContactsContract.Contacts.CONTENT_URI, a_ContactHandle.ContactId),
					new String[]{ContactsContract.Contacts.HAS_PHONE_NUMBER},
					null,
					null,
					null);
	
				if(oCursor != null)
				{
					if (oCursor.moveToFirst())
					{
						hasPhone = (oCursor.getInt(0) == 1);
					}
					oCursor.close();
				}
			} else {
				Log.e("SYNCAPP", "ContactAccess20 - Contact id:" + (a_ContactHandle != null ? String.valueOf(a_ContactHandle.ContactId) : "null") ); //$NON-NLS-1$
			}
			return(hasPhone);
		}
		
		/* (non-Javadoc)
		 * @see com.dalvato.contact.ContactAccess#isContactExist(com.dalvato.contact.ContactHandle)
		 */
		@Override
		public boolean isContactExist(ContactHandle a_ContactHandle)
		{
			// True when the raw contact row exists and is not marked deleted. A null handle or
			// negative RawContactId gives false without a query. moveToNext on the fresh cursor
			// moves to its first row.
			boolean isContactExist = false;		
			
				if(a_ContactHandle == null)
				{
					isContactExist = false;
					Log.e("SYNCAPP", "ContactAccess20 - isContactExist FAILED a_ContactHandle null"); //$NON-NLS-1$
				}
				else if(a_ContactHandle.RawContactId < 0)
				{
					isContactExist = false;
					if(AppConfig.DEBUG) Log.w("SYNCAPP", "ContactAccess20 - isContactExist FAILED a_ContactHandle.RawContactId :" + a_ContactHandle.RawContactId);
				}
				else
				{
					if(AppConfig.DEBUG) Log.d("SYNCAPP", "ContactAccess20 - isContactExist a_ContactHandle.ContactId :" + a_ContactHandle.ContactId);
					if(AppConfig.DEBUG) Log.d("SYNCAPP", "ContactAccess20 - isContactExist a_ContactHandle.RawContactId :" + a_ContactHandle.RawContactId);
					Cursor contactCursor = null;
					try{
						contactCursor = mContext.getContentResolver().query(
							a_ContactHandle.getRawContactBasedUri(),
							new String[]{ContactsContract.RawContacts._ID},
							ContactsContract.RawContacts.DELETED + "=0" , //$NON-NLS-1$
							null,
							null);
						isContactExist = contactCursor.moveToNext();
						
					} 
					finally
					{
						if (contactCursor != null)
						{
							contactCursor.close();
						}
					}
				}
			return isContactExist;
		}
		
		@Override
		public int resetTimesContacted() {
			// Sets TIMES_CONTACTED to 0 on every contact and returns the provider's row count.
			final ContentValues values = new ContentValues(1);
			values.put(ContactsContract.Contacts.TIMES_CONTACTED, 0);
			return mContext.getContentResolver().update(ContactsContract.Contacts.CONTENT_URI, values, null, null);
		}



		/**
		 * Query the contacts whose display name matches exactly one of the given names
		 * @param alreadyMatchedContacts the already matched contact ids to not deal with
		 * @param displayNames the display names strings to compare
		 * @param page the page of 50 display names to deal with
		 * @return a cursor on the matching contacts
		 */
		@Override
		protected Cursor queryPerfectMatches(Set<Long> alreadyMatchedContacts, String[] displayNames, int page)
		{
			// Compares display names, ignoring case, against one page of 50 names, excluding
			// contacts already matched. Page 2 covers names 100 to 149; with 120 names it covers
			// 100 to 119. doubleQuote writes each name into its quoted literal. Results sort by
			// display name ignoring case.
			Cursor cursor = null;
			int len = displayNames.length;
			StringBuilder whereClause = new StringBuilder(20 * len);

	  	 	whereClause.append(ContactsContract.Contacts._ID).append(" not in (").append(TextUtils.join(",", alreadyMatchedContacts)).append(")");; 
			if(len > 0)
			{
				whereClause.append(" AND ( "); // $NON-NLS-NLS-1
				boolean first = true;
				for(int i = (page * 50) ; i < (page + 1) * 50 && i < len; i++)
				{	
					if(!first)
					{
						 whereClause.append(" or "); // $NON-NLS-NLS-1
					}
					else
					{
						first = false;
					}


					whereClause.append(ContactsContract.Contacts.DISPLAY_NAME);
					whereClause.append(" collate nocase "); // $NON-NLS-NLS-1
					whereClause.append("='"); // $NON-NLS-NLS-1
					doubleQuote(whereClause, displayNames[i]);
					whereClause.append("'"); // $NON-NLS-NLS-1
				}
				whereClause.append(")");		
			}

			if(AppConfig.DEBUG) Log.d("SYNCAPP", "ContactAccess20 - whereClause=" + whereClause);

	     	final String[] projection = { 
	     			ContactsContract.Contacts._ID, 
	     			ContactsContract.Contacts.DISPLAY_NAME 
	    			} ;
			
			cursor = mContext.getContentResolver().query(ContactsContract.Contacts.CONTENT_URI, 
					projection,
					whereClause.toString(), 
					null,
					ContactsContract.Contacts.DISPLAY_NAME  + " collate nocase asc");// $NON-NLS-NLS-1-A$ 
			
			return(cursor);
		}
		
		/**
		 * Query the contacts not already matched
		 * @param alreadyMatchedContacts the already matched contact ids to not deal with
		 * @return a cursor on the remaining contacts
		 */
		@Override
		public Cursor queryPartialMatches(Set<Long> alreadyMatchedContacts)
		{
			Cursor cursor;
			
			// Every contact not yet matched, as id and display name.
			String whereClause = ContactsContract.Contacts._ID  + " not in (" + TextUtils.join(",", alreadyMatchedContacts) + ")";
			final String[] projection = new String[]{ContactsContract.Contacts._ID, ContactsContract.Contacts.DISPLAY_NAME};
			
			cursor = mContext.getContentResolver().query(ContactsContract.Contacts.CONTENT_URI, 
					projection,
					whereClause, null, "display_name ASC");
			
			return(cursor);
		}
	
	
	/* (non-Javadoc)
	 * @see com.dalvato.contact.ContactAccess#registerContactBroadcastReceiver(android.content.BroadcastReceiver)
	 */
	@Override
	public void registerContactBroadcastReceiver(BroadcastReceiver broadcastReceiver)
	{
		// Registers one receiver for creation and update broadcasts, whose intents carry a contact
		// URI, and for deletion broadcasts. Deletion intents carry the handle as an extra and no
		// data, so the second filter has no data type. A broadcast reaches the receiver only when
		// its sender holds AppConfig.PERMISSION_BROADCAST.
		if(AppConfig.DEBUG) Log.d("SYNCAPP", "ContactAccess20 - Registering broadcast receiver for contact creation, update, deletion"); //$NON-NLS-1$
		IntentFilter intentFilter = new IntentFilter(ACTION_CREATE_CONTACT);
        intentFilter.addAction(ACTION_UPDATE_CONTACT);
        // The filter requires the MIME type of a single contact URI on the intent's data. A
        // malformed literal here would be a programming error, so it is rethrown as an
        // AssertionError.
        try	{intentFilter.addDataType("vnd.android.cursor.item/contact"); }	//$NON-NLS-1$
        	catch(IntentFilter.MalformedMimeTypeException e) { throw new AssertionError(e); }		
        mContext.registerReceiver(broadcastReceiver, intentFilter, AppConfig.PERMISSION_BROADCAST, null);
		
        intentFilter = new IntentFilter(ACTION_DELETE_CONTACT);
        mContext.registerReceiver(broadcastReceiver, intentFilter, AppConfig.PERMISSION_BROADCAST, null);

	}
	@Override
	public void registerContactBirthdayBroadcastReceiver(BroadcastReceiver broadcastReceiver)
	{
		// Birthday updates carry a contact URI as data, so the same data type is required.
		if(AppConfig.DEBUG) Log.d("SYNCAPP", "ContactAccess20 - Registering broadcast receiver for contact birthday update"); //$NON-NLS-1$
		IntentFilter intentFilter = new IntentFilter(ACTION_UPDATE_CONTACT_BIRTHDAY);
        try	{ intentFilter.addDataType("vnd.android.cursor.item/contact"); }	//$NON-NLS-1$
        	catch(IntentFilter.MalformedMimeTypeException e) { throw new AssertionError(e); }		
        mContext.registerReceiver(broadcastReceiver, intentFilter, AppConfig.PERMISSION_BROADCAST, null);
	}
	/**
	 * @return false: the phone number is not part of the contact queries
	 * @see com.dalvato.contact.ContactAccess#isPhoneAvailableInQueries()
	 */
	@Override
	public boolean isPhoneAvailableInQueries()
	{
		return false;
	}

  @Override
  public String[] getUnsubscribedContactPhones(final String serviceName) {
    // Returns one address per matching phone row, built from getJID of the number and, when
    // serviceName is non-empty, "@" plus serviceName. Returns null when the cursor is null or
    // empty. The array is sized from the cursor count, and the loop stops early if the cursor runs
    // out.
    String[] lPhonesNumberList = null;
    // mobile numbers of raw contacts that have no Jabber address on the service
    final String lQuery = "mimetype=? and data2=2 and raw_contact_id not in ( select raw_contact_id from data where mimetype='"
        + Im.CONTENT_ITEM_TYPE + "' and data5=7 and data1 like ? )";

    // The second argument binds the LIKE in the subquery, so any IM address ending in serviceName
    // counts.
    final Cursor lCursor = mContext.getContentResolver().query(Data.CONTENT_URI, new String[] { "data1" }, lQuery,
        new String[] { Phone.CONTENT_ITEM_TYPE, "%" + serviceName }, null);

    if ((lCursor != null)) {
      if (lCursor.moveToFirst()) {
        lPhonesNumberList = new String[lCursor.getCount()];
      } else {
        if (AppConfig.DEBUG) {
          Log.e("CONTACTBACKUP", "ContactAccess20 - getUnsubscribedContactPhones: could not move to first in cursor");
        }
        lCursor.close();
        return lPhonesNumberList;
      }
      final StringBuilder localJid = new StringBuilder();
      for (int i = 0; i < lPhonesNumberList.length; i++) {
        if (localJid.length() > 0) {
          localJid.delete(0, localJid.length());
        }

        localJid.append(getJID(lCursor.getString(0)));
        if (serviceName != null && !TextUtils.isEmpty(serviceName)) {
          localJid.append("@");
          localJid.append(serviceName);
        }
        lPhonesNumberList[i] = localJid.toString();
        if (AppConfig.DEBUG) {
          Log.d("CONTACTBACKUP", "ContactAccess20 - getUnsubscribedContactPhones: " + i + " generated jid " + localJid.toString());
        }
        if (!lCursor.moveToNext()) {
          break;
        }

      }
      lCursor.close();
    }

    return lPhonesNumberList;
  }

  @Override
  public int deleteAllContacts(final ContactAccount aAccount) {
    // Refuses an empty account and deletes as a normal caller.
    return deleteAllContacts(aAccount, false, false);
  }

  @Override
  public int deleteAllContacts(final ContactAccount aAccount, final boolean isEmptyAllowed, final boolean isASyncAdapter) {

    // Deletes every raw contact matching the account's selection in one call and returns the row
    // count. An empty account is accepted only with isEmptyAllowed, and a null account never. No
    // broadcast is sent.
    int lResult = 0;

    if (aAccount != null && (!aAccount.isEmpty() || isEmptyAllowed)) {

      final StringBuilder lSelectionClause = aAccount.getQuerySelection();
      final Uri lBaseUri = addCallerIsSyncAdapter(RawContacts.CONTENT_URI, isASyncAdapter);

      if (AppConfig.DEBUG) {
        Log.d("CONTACTBACKUP", "ContactAccess20 - deleteAllContacts : selection.toString() " + lSelectionClause.toString());
      }
      lResult = mContext.getContentResolver().delete(lBaseUri, lSelectionClause.toString(), null);

      if (lResult <= 0) {
        if (AppConfig.DEBUG) {
          Log.e("CONTACTBACKUP", "ContactAccess20 - deleteAllContacts : delete FAILED");
        }
      }

    } else {
      if (AppConfig.DEBUG) {
        Log.d("CONTACTBACKUP", "ContactAccess20 - deleteAllContacts : mAccountName and mAccountType empty");
      }
    }

    return lResult;
  }

  public Map<ContactHandle, ContactFieldsIterator> getFieldsByAccount(final ContactHandle handle,
      final long aMimeTypeFlags) {
    // Builds one field iterator per raw contact of the aggregate, keyed by a handle that carries
    // that raw contact's account, in ascending raw id order kept by the LinkedHashMap. Each
    // iterator holds an open cursor until it is exhausted or closed by the caller. A null cursor
    // gives an empty immutable map.
    final ContactAccountAccess20 lContactAccountAccess = new ContactAccountAccess20(mContext);
    final ContentResolver resolver = mContext.getContentResolver();
    final Cursor lCursor = resolver.query(RawContacts.CONTENT_URI,
        new String[] { RawContacts._ID, RawContacts.ACCOUNT_TYPE, RawContacts.ACCOUNT_NAME },
        RawContacts.CONTACT_ID + "=" + handle.ContactId, null, RawContacts._ID);

    if (lCursor == null) {
      return Collections.emptyMap();
    }

    final Map<ContactHandle, ContactFieldsIterator> lResult = new LinkedHashMap<ContactHandle, ContactFieldsIterator>(
        lCursor.getCount());

    Long lRawContactId;
    String lAccountType, lAccountName;
    ContactAccount lContactAccount;
    ContactHandle lContactHandle;
    ContactFieldsIterator lFieldsIterator;

    while (lCursor.moveToNext()) {
      lRawContactId = lCursor.getLong(0);
      lAccountType = lCursor.getString(1);
      lAccountName = lCursor.getString(2);

      // Read-only status comes from the account type, and setFullDataDescriptor is applied to
      // every account built here.
      lContactAccount = new ContactAccount20(mContext, lAccountName, lAccountType, lContactAccountAccess
          .isReadOnly(lAccountType));
      lContactAccount.setFullDataDescriptor();
      lContactHandle = ContactAccessFactory.create(
          handle.ContactId, lRawContactId);
      lContactHandle.mContactAccount = lContactAccount;
      lFieldsIterator = getFields(lContactHandle, aMimeTypeFlags);

      lResult.put(lContactHandle, lFieldsIterator);
    }

    lCursor.close();

    return lResult;
  }

  public ContactHandle createEmptyRawContact(final ContactAccount account) {
    // Inserts a raw contact with only an account type and name, and returns a handle built from
    // the new URI.
    final ContentValues lValues = new ContentValues();
    lValues.put(RawContacts.ACCOUNT_TYPE, account.type);
    lValues.put(RawContacts.ACCOUNT_NAME, account.name);

    final Uri rawContactUri = mContext.getContentResolver().insert(RawContacts.CONTENT_URI, lValues);

    return ContactAccessFactory.create(mContext, rawContactUri);
  }

  public void joinAggregate(final Long[] rawContactIds) {

    // Marks every ordered pair of the ids to be kept together, so n ids produce n*(n-1) updates; 3
    // ids give 6. All of them go into one batch, and failures are logged.
    final ArrayList<ContentProviderOperation> operations = new ArrayList<ContentProviderOperation>();

    for (int j = 0, i = 0; i < rawContactIds.length; j = 0, i++) {
      while (j < rawContactIds.length) {
        if (i != j) {
          buildJoinContactDiff(operations, rawContactIds[i], rawContactIds[j]);
        }
        j++;
      }
    }
    try {
      mContext.getContentResolver().applyBatch(ContactsContract.AUTHORITY, operations);
    } catch (RemoteException e) {
      Log.e("CONTACTBACKUP", "ContactAccess20 - joinAggregate", e);
    } catch (OperationApplicationException e) {
      Log.e("CONTACTBACKUP", "ContactAccess20 - joinAggregate", e);
    }
  }
  
  private void buildJoinContactDiff(final ArrayList<ContentProviderOperation> operations, final long contactId1, final long contactId2) {
    // An update on AggregationExceptions sets the aggregation rule for a pair of raw contacts.
    // Despite the parameter names, both values are raw contact ids, as joinAggregate passes them.
    final Builder builder = ContentProviderOperation.newUpdate(AggregationExceptions.CONTENT_URI);
    builder.withValue(AggregationExceptions.TYPE, AggregationExceptions.TYPE_KEEP_TOGETHER);
    builder.withValue(AggregationExceptions.RAW_CONTACT_ID1, contactId1);
    builder.withValue(AggregationExceptions.RAW_CONTACT_ID2, contactId2);
    operations.add(builder.build());
  }

  public void addToGroupGoogleMyContacts(final ContactHandle contact, final ContactAccount account) {
    // Only for the one account type named in the test: finds that account's group whose SYSTEM_ID
    // is Contacts and adds a membership row for the raw contact. Nothing is inserted when the
    // account has no such group.
    if ("com.google".equals(account.type)) {
      final ContentResolver cr = mContext.getContentResolver();
      final Cursor lCursor = cr.query(Groups.CONTENT_URI, new String[] { Groups._ID },
          Groups.ACCOUNT_TYPE + "=? and " + Groups.ACCOUNT_NAME + "=? and " 
          + Groups.SYSTEM_ID + "='Contacts'", new String[] { account.type, String.valueOf(account.name) }, null); 

      if (lCursor.moveToFirst()) {
        final long groupId = lCursor.getLong(0);

        ContentValues values = new ContentValues(3);
        values.put(GroupMembership.RAW_CONTACT_ID, contact.RawContactId);
        values.put(GroupMembership.MIMETYPE, GroupMembership.CONTENT_ITEM_TYPE);
        values.put(GroupMembership.GROUP_ROW_ID, groupId);

        cr.insert(Data.CONTENT_URI, values);
      }
      lCursor.close();
    }
  }

  @Override
  public boolean supportVcard() {
    return true;
  }

  @Override
  public boolean supportQuickContact() {
    return true;
  }

  @Override
  public void sendAsVcard(final ContactHandle a_ContactHandle) {
    // Shares the contact as a vCard stream, addressed by its lookup key, through a chooser; an
    // empty handle only logs in debug builds.
    if (a_ContactHandle != null && !a_ContactHandle.isEmpty() && mContext != null) {

      final Uri oContactVcardUri = Uri.withAppendedPath(Contacts.CONTENT_VCARD_URI, a_ContactHandle.LookupKey);
      final Intent oSendIntent = new Intent(Intent.ACTION_SEND);

      oSendIntent.setType("*/*");
      oSendIntent.putExtra(Intent.EXTRA_STREAM, oContactVcardUri);

      mContext.startActivity(Intent.createChooser(oSendIntent, null));

    } else {
      if (AppConfig.DEBUG) {
        Log.e("CONTACTBACKUP", "ContactAccess20 - sendAsVcard invlaid contact handle");
      }
    }
  }

  @Override
  public void showQuickContact(final View a_Target, final ContactHandle a_ContactHandle) {
    // Shows the quick contact panel for the handle at a_Target, using a lookup URI built from
    // ContactId and LookupKey.
    if (a_ContactHandle != null && !a_ContactHandle.isEmpty() && mContext != null) {

      final Uri oLookupUri = Contacts.getLookupUri(a_ContactHandle.ContactId, a_ContactHandle.LookupKey);
      QuickContact.showQuickContact(mContext, a_Target, oLookupUri, QuickContact.MODE_MEDIUM, null);

    } else {
      if (AppConfig.DEBUG) {
        Log.e("CONTACTBACKUP", "ContactAccess20 - showQuickContact invlaid contact handle");
      }
    }
  }

  @Override
  public byte[] getPhotoData(final long a_PhotoFileId) {
    // a_PhotoFileId is a data row id, as found in Contacts.PHOTO_ID. Returns the raw photo bytes,
    // or null when there is no row or the blob is null.
    byte[] oPhotoData = null;

    final Cursor lCursor = mContext.getContentResolver().query(
        ContentUris.withAppendedId(Data.CONTENT_URI, a_PhotoFileId), new String[] { Photo.PHOTO }, null,
        null, null);

    if (lCursor != null) {
      try {
        if (lCursor.moveToFirst() && !lCursor.isNull(0)) {
          oPhotoData = lCursor.getBlob(0);
        }
      } finally {
        if (lCursor != null) {
          lCursor.close();
        }
      }
    }

    return oPhotoData;
  }

  @Override
  public int getHashCode(final ContactHandle contactHandle) {

    // Change signal for a raw contact: VERSION combined with STARRED through
    // HashUtils.combineHash. Returns 0 for a negative RawContactId or a missing row.
    int hashcode = 0;

    Assert.assertNotNull(contactHandle);

    if(contactHandle.RawContactId < 0) {
      if(AppConfig.DEBUG) {
        Log.w("CONTACTBACKUP", "ContactAccess20 - getHashCode FAILED contactHandle.RawContactId :" + contactHandle.RawContactId);
      }
    }
    else {
      final Uri rawContactBasedUri = contactHandle.getRawContactBasedUri();
      final Cursor cur = mContext.getContentResolver().query(rawContactBasedUri, HASHCODE_PROJECTION, null, null, null);

      if(cur != null) {

        if(cur.moveToFirst()) {
          hashcode = cur.getInt(0);
          hashcode = HashUtils.combineHash(hashcode, cur.getInt(1));
        }

        cur.close();
      }
    }

    return hashcode;
  }

  @Override
  public Bitmap getPhoto(final ContactHandle a_ContactHandle) {
    // Decodes the contact's photo: the handle is bound to the context, PHOTO_ID is read through
    // the contact URI, getPhotoData loads the bytes and ImageTools decodes them. null when there
    // is no URI, no photo id or no bytes.
    Bitmap oPhoto = null;
    long lPhotoFileId = 0L;

    a_ContactHandle.setContext(mContext, true);

    if (a_ContactHandle.getContactBasedUri() != null) {

      final Cursor lCursor = mContext.getContentResolver().query(a_ContactHandle.getContactBasedUri(),
          new String[] { Contacts.PHOTO_ID }, null, null, null);

      boolean lHasPhoto = false;
      try {
        if (lCursor.moveToFirst() && !lCursor.isNull(0)) {

          lPhotoFileId = lCursor.getLong(0);
          lHasPhoto = true;
        }
      } finally {
        lCursor.close();
      }

      if (lHasPhoto) {
        final byte[] lImageData = getPhotoData(lPhotoFileId);
        if (lImageData != null) {
          oPhoto = ImageTools.retryDecodeByteArray(lImageData, 0, lImageData.length);
        }
      }
    }

    return oPhoto;
  }

  @Override
  public int setAsVisible(final ContactHandle contact, final ContactAccount account) {
    // Adds the raw contact to the first visible group of the account, matched by name and type,
    // and returns 1. Returns 0 when no visible group exists or an argument is missing.
    int res = 0;
    if((contact != null) && (contact.RawContactId > 0) && (account != null)) {
      // Visible group : query
      final Cursor lGroupCursor = mContext.getContentResolver().query(Groups.CONTENT_URI, 
          new String[] {Groups._ID, Groups.TITLE}, 
          Groups.GROUP_VISIBLE + " = 1 AND " + Groups.ACCOUNT_NAME + "=? AND " + Groups.ACCOUNT_TYPE + " = ?", 
          new String[] { String.valueOf(account.name), String.valueOf(account.type) }, 
          null);

      // use the first visible group of the account
      if (lGroupCursor.moveToFirst()) {
        if (AppConfig.DEBUG) {
          Log.d("CONTACTBACKUP", "ContactAccess20 - Adding to visible group : " + lGroupCursor.getString(1));
        }

        final ContentValues lGroupValues = new ContentValues();                // Put the visible group id in the Data of the raw contact
        lGroupValues.put(GroupMembership.RAW_CONTACT_ID, contact.RawContactId);
        lGroupValues.put(GroupMembership.MIMETYPE, GroupMembership.CONTENT_ITEM_TYPE);
        lGroupValues.put(GroupMembership.GROUP_ROW_ID, Long.valueOf(lGroupCursor.getLong(0)));

        mContext.getContentResolver().insert(Data.CONTENT_URI, lGroupValues);
        lGroupCursor.close();

        res = 1;
      }
    }

    return res;
  }

  /**
   * Iterator over a field cursor that keeps the cursor on the row the next call to next() will
   * return. mHasNext is computed ahead of time, and the cursor is closed and dropped as soon as it
   * runs out, so a fully read iterator holds no cursor.
   */
  public class ContactFieldsIterator20 implements ContactFieldsIterator {

    private Cursor mCursor;
    private final Uri mUri;
    private boolean mHasNext;

    /**
     * Takes ownership of a_Cursor; an empty cursor is closed at once.
     */
    public ContactFieldsIterator20(final Cursor a_Cursor, final Uri a_Uri) {
      mCursor = a_Cursor;
      mUri = a_Uri;

      if (mCursor != null) {
        // init state on first field
        if (mCursor.moveToFirst()) {
          mHasNext = true;
        } else {
          // empty cursor: nothing to iterate
          mHasNext = false;
          mCursor.close();
          mCursor = null;
        }
      } else {
        mHasNext = false;
      }
    }

    @Override
    public void close() {
      // Safe to call more than once and after exhaustion.
      if (mCursor != null) {
        mCursor.close();
      }
      mCursor = null;
    }

    @Override
    public int getCount() {
      // Returns 0 once the cursor has been released, so the count only holds before iteration
      // ends.
      int oCount = 0;

      if (mCursor != null) {
        oCount = mCursor.getCount();
      }

      return oCount;
    }

    @Override
    public boolean hasNext() {
      return mHasNext;
    }

    @Override
    public ContactField next() {
      // Builds the field from the current row, then moves on; returns null once no field is left.
      final ContactField oContactField;

      // null when no field is left
      if (!mHasNext) {
        oContactField = null;
      } else {
        oContactField = new ContactField20(mCursor, mUri);
        mHasNext = false;

        if (mCursor != null) {
          // update state for future hasNext
          mHasNext = mCursor.moveToNext();

          // cleanup cursor if needed
          if (!mHasNext) {
            mCursor.close();
            mCursor = null;
          }
        }
      }

      return oContactField;
    }

    /**
     * Removal is not supported, so the call does nothing.
     */
    @Override
    public void remove() {

    }

  } // End Of ContactFieldsIterator20 class



    /**
     * ContactField whose values come from a METHODS_PROJECTION row and go back out as the
     * ContentValues keys that _add and _up read.
     */
    public static class ContactField20 extends ContactAccess.ContactField {
        /**
         * Converts this contact field to a <code>ContentValues</code> object.
         *
         * @return A <code>ContentValues</code> object that contains the fields of this contact field.
         */
        @Override
        public ContentValues toContentValues() {
            // KING and PRIMARY come first, then each kind adds its own keys. CONTACT_ACCESS_TYPE
            // holds the ContactAccess type, which _add and _up translate to native. Example: a
            // postal field with only a city gives KING, PRIMARY, POSTAL_CITY and
            // CONTACT_ACCESS_TYPE.
            ContentValues cv = new ContentValues();

            cv.put("KING", Kind);
            cv.put("PRIMARY", IsPrimary ? 1 : 0);

            switch (Kind) {
                case KIND_EMAIL:
                    cv.put("EMAIL_DATA", Data1);
                    if (Label != null) {
                        cv.put("EMAIL_LABEL", Label);
                    }
                    cv.put("CONTACT_ACCESS_TYPE", Type);
                    break;

                case KIND_POSTAL:
                    // Building the address.
                    if (Data2 != null) {
                        cv.put("POSTAL_STREET", Data2);
                    }
                    if (Data3 != null) {
                        cv.put("POSTAL_POBOX", Data3);
                    }
                    if (Data4 != null) {
                        cv.put("POSTAL_NEIGHBORHOOD", Data4);
                    }
                    if (Data5 != null) {
                        cv.put("POSTAL_CITY", Data5);
                    }
                    if (Data6 != null) {
                        cv.put("POSTAL_REGION", Data6);
                    }
                    if (Data7 != null) {
                        cv.put("POSTAL_POSTCODE", Data7);
                    }
                    if (Data8 != null) {
                        cv.put("POSTAL_COUNTRY", Data8);
                    }

                    if (Label != null) {
                        cv.put("POSTAL_LABEL", Label);
                    }
                    cv.put("CONTACT_ACCESS_TYPE", Type);
                    break;

                case KIND_IM:
                    cv.put("IM_DATA", Data1);
                    // IM_PROTOCOL may be -1 for a protocol outside 0 to 8, which toNativeProtocol
                    // keeps at -1.
                    cv.put("IM_PROTOCOL", Protocol);
                    if (Data3 != null) {
                        cv.put("IM_CUSTOM_PROTOCOL", Data3);
                    }
                    if (Label != null) {
                        cv.put("IM_LABEL", Label);
                    }
                    cv.put("CONTACT_ACCESS_TYPE", Type);
                    break;

                case KIND_ORGANIZATION:
                    // Building the organization.
                    cv.put("ORGANIZATION_COMPANY", Data1);
                    cv.put("ORGANIZATION_TITLE", Data2);
                    if (Data3 != null) {
                        cv.put("ORGANIZATION_DEPARTMENT", Data3);
                    }
                    if (Data4 != null) {
                        cv.put("ORGANIZATION_JOB_DESCRIPTION", Data4);
                    }
                    if (Data5 != null) {
                        cv.put("ORGANIZATION_SYMBOL", Data5);
                    }
                    if (Data6 != null) {
                        cv.put("ORGANIZATION_PHONETIC_NAME", Data6);
                    }
                    if (Data7 != null) {
                        cv.put("ORGANIZATION_OFFICE_LOCATION", Data7);
                    }
                    if (Label != null) {
                        cv.put("ORGANIZATION_LABEL", Label);
                    }
                    cv.put("CONTACT_ACCESS_TYPE", Type);
                    break;

                case KIND_NOTE:
                    cv.put("NOTE", Data1);
                    break;

                case KIND_NICKNAME:
                    cv.put("NICKNAME", Data1);
                    if (Label != null) {
                        cv.put("LABEL", Label);
                    }
                    cv.put("CONTACT_ACCESS_TYPE", Type);
                    break;

                case KIND_NAME:
                    if (Data1 != null) {
                        cv.put("NAME_DISPLAY_NAME", Data1);
                    }
                    if (Data2 != null) {
                        cv.put("NAME_GIVEN_NAME", Data2);
                    }
                    if (Data3 != null) {
                        cv.put("NAME_FAMILY_NAME", Data3);
                    }
                    if (Data4 != null) {
                        cv.put("NAME_PREFIX", Data4);
                    }
                    if (Data5 != null) {
                        cv.put("NAME_MIDDLE_NAME", Data5);
                    }
                    if (Data6 != null) {
                        cv.put("NAME_SUFFIX", Data6);
                    }
                    if (Data7 != null) {
                        cv.put("NAME_PHONETIC_GIVEN_NAME", Data7);
                    }
                    if (Data8 != null) {
                        cv.put("NAME_PHONETIC_MIDDLE_NAME", Data8);
                    }
                    if (Data9 != null) {
                        cv.put("NAME_PHONETIC_FAMILY_NAME", Data9);
                    }
                    break;

                case KIND_PHOTO:
                    cv.put("PHOTO", Blob);
                    break;

                case KIND_WEBSITE:
                    cv.put("URL", Data1);
                    if (Label != null) {
                        cv.put("LABEL", Label);
                    }
                    cv.put("CONTACT_ACCESS_TYPE", Type);
                    break;

                case KIND_BIRTHDAY:
                case KIND_OTHER_EVENT:
                    // Both event kinds put the date under BIRTHDAY, the key _add reads for them.
                    cv.put("BIRTHDAY", Data1);
                    if (Label != null) {
                        cv.put("LABEL", Label);
                    }
                    cv.put("CONTACT_ACCESS_TYPE", Type);
                    break;
                default:
                    // Any Kind not listed here, including KIND_PHONE, is written by the
                    // parent class; the "KING" and "PRIMARY" entries put above are thrown away
                    // because cv is replaced.
                    cv = super.toContentValues();
                    break;
            }
            return cv;
        }

        /**
         * Default constructor.
         */
        public ContactField20() {
            super();
        }


        /**
         * Creates the object 'ContactField' from the given cursor.
         *
         * @param a_Cursor : Cursor initialised with the ContactsContract Content Provider.
         */
        public ContactField20(Cursor a_Cursor, Uri a_Uri) {
            // Reads the current row of a cursor laid out as METHODS_PROJECTION; the mime strings
            // are the item types of the matching ContactsContract kinds. FieldUri is a_Uri with
            // the row id appended, so a field read from Data.CONTENT_URI can be updated or deleted
            // directly.
            super();

            // Get the mime type of the contact field.
            String mimeType = a_Cursor.getString(1);

            // RawContactId comes from index 14 for every mime type, recognised or not.
            RawContactId = a_Cursor.getLong(14);
            // Name parts: Data1 to Data9 take DATA1 to DATA9 from indexes 3 to 11, the same order
            // that _up and toContentValues use.
            if ("vnd.android.cursor.item/name".equalsIgnoreCase(mimeType)) {
                // Save the contact name.
                Kind = KIND_NAME;
                Data1 = a_Cursor.getString(3); // Save the name (first, last ...)
                Data2 = a_Cursor.getString(4);
                Data3 = a_Cursor.getString(5);
                Data4 = a_Cursor.getString(6);
                Data5 = a_Cursor.getString(7);
                Data6 = a_Cursor.getString(8);
                Data7 = a_Cursor.getString(9);
                Data8 = a_Cursor.getString(10);
                Data9 = a_Cursor.getString(11);
                Id = a_Cursor.getLong(0); // Save the identifier.
                IsPrimary = (a_Cursor.getInt(2) == 1);

                FieldUri = ContentUris.withAppendedId(a_Uri, Id);
            } else if ("vnd.android.cursor.item/nickname".equalsIgnoreCase(mimeType)) {
                // Save the nickname field.
                Kind = KIND_NICKNAME;
                // Type and label come from indexes 4 and 5, DATA2 and DATA3.
                Type = ContactAccess20.toContactAccessType(Kind, a_Cursor.getInt(4));
                Data1 = a_Cursor.getString(3); // Nickname is in data1
                Label = a_Cursor.getString(5);
                Id = a_Cursor.getLong(0); // Save the identifier.
                IsPrimary = (a_Cursor.getInt(2) == 1);

                FieldUri = ContentUris.withAppendedId(a_Uri, Id);
            } else if ("vnd.android.cursor.item/organization".equalsIgnoreCase(mimeType)) {
                // Save the organization field.
                Kind = KIND_ORGANIZATION; // Save the type.
                Type = ContactAccess20.toContactAccessType(Kind, a_Cursor.getInt(4));
                Label = a_Cursor.getString(5);
                Data1 = a_Cursor.getString(3); // Company is put en data1
                Data2 = a_Cursor.getString(6); // Title in data2
                Data3 = a_Cursor.getString(7); // Department in data3
                Data4 = a_Cursor.getString(8); // job description in data4
                Data5 = a_Cursor.getString(9); // company symbol in data5
                Data6 = a_Cursor.getString(10); // phonetic company name in data6
                Data7 = a_Cursor.getString(11); // office location in data7
                Id = a_Cursor.getLong(0); // Save the identifier.
                IsPrimary = (a_Cursor.getInt(2) == 1);

                FieldUri = ContentUris.withAppendedId(a_Uri, Id);
            } else if ("vnd.android.cursor.item/note".equalsIgnoreCase(mimeType)) {
                // Save the note field.
                Kind = KIND_NOTE;
                Data1 = a_Cursor.getString(3);
                Id = a_Cursor.getLong(0); // Save the identifier.
                IsPrimary = (a_Cursor.getInt(2) == 1);

                FieldUri = ContentUris.withAppendedId(a_Uri, Id);
            } else if ("vnd.android.cursor.item/phone_v2".equalsIgnoreCase(mimeType)) {
                // Save the phone field.
                Kind = KIND_PHONE;
                // An empty DATA2 gives type 2; otherwise the value is translated, so native 9
                // gives 20.
                String type = a_Cursor.getString(4);
                if (type == null || type.length() == 0) {
                    Type = 2; // Default type when none is given
                } else {
                    Type = ContactAccess20.toContactAccessType(Kind, a_Cursor.getInt(4));
                }
                Data1 = a_Cursor.getString(3);
                Label = a_Cursor.getString(5);  // LABEL
                IsPrimary = (a_Cursor.getInt(2) == 1);  // IS_PRIMARY

                Id = a_Cursor.getLong(0); // Save the identifier.
                FieldUri = ContentUris.withAppendedId(a_Uri, Id);
            } else if ("vnd.android.cursor.item/email_v2".equalsIgnoreCase(mimeType)) {
                // Save the email field.
                Kind = KIND_EMAIL;
                // An empty DATA2 gives type 7.
                String type = a_Cursor.getString(4);
                if (type == null || type.length() == 0) {
                    Type = 7;
                } else {
                    Type = ContactAccess20.toContactAccessType(Kind, a_Cursor.getInt(4));
                }
                Label = a_Cursor.getString(5);
                Data1 = a_Cursor.getString(3);
                Id = a_Cursor.getLong(0); // Save the identifier.
                IsPrimary = (a_Cursor.getInt(2) == 1);
                FieldUri = ContentUris.withAppendedId(a_Uri, Id);
            } else if ("vnd.android.cursor.item/postal-address_v2".equalsIgnoreCase(mimeType)) {
                // Save the address field.
                Kind = KIND_POSTAL;
                Label = a_Cursor.getString(5); // LABEL

                // Data1 keeps the formatted address from DATA1, and the structured parts fill
                // Data2 to Data8.
                Data1 = a_Cursor.getString(3);
                Data2 = a_Cursor.getString(6); // Street is in data2
                Data3 = a_Cursor.getString(7); // Pobox is in data3
                Data4 = a_Cursor.getString(8); // Neighborhood is in data4
                Data5 = a_Cursor.getString(9); // City is in data5
                Data6 = a_Cursor.getString(10); // Region is in data6
                Data7 = a_Cursor.getString(11); // Postcode is in data7
                Data8 = a_Cursor.getString(12); // Country is in data8

                Type = ContactAccess20.toContactAccessType(Kind, a_Cursor.getInt(4));

                Id = a_Cursor.getLong(0); // Save the identifier.
                IsPrimary = (a_Cursor.getInt(2) == 1);
                FieldUri = ContentUris.withAppendedId(a_Uri, Id);
            } else if ("vnd.android.cursor.item/im".equalsIgnoreCase(mimeType)) {
                // Save the IM field.
                Kind = KIND_IM;
                // IM Addresses are in Data1
                Data1 = a_Cursor.getString(3);
                // The protocol comes from index 7, DATA5, and is -1 outside 0 to 8.
                Protocol = ContactAccess20.toContactAccessProtocol(a_Cursor.getInt(7));

                // Custom protocol
                Data3 = a_Cursor.getString(8);

                // LABEL
                Label = a_Cursor.getString(5);

                Type = ContactAccess20.toContactAccessType(Kind, a_Cursor.getInt(4));
                Id = a_Cursor.getLong(0); // Save the identifier.
                IsPrimary = (a_Cursor.getInt(2) == 1);

                FieldUri = ContentUris.withAppendedId(a_Uri, Id);
            } else if ("vnd.android.cursor.item/photo".equalsIgnoreCase(mimeType)) {
                // Save the photo field.
                Kind = KIND_PHOTO;
                Blob = a_Cursor.getBlob(13); // photo is in blob
                Id = a_Cursor.getLong(0); // Save the identifier.
                IsPrimary = (a_Cursor.getInt(2) == 1);  // IS_PRIMARY

                FieldUri = ContentUris.withAppendedId(a_Uri, Id);
            } else if ("vnd.android.cursor.item/website".equalsIgnoreCase(mimeType)) {
                // Save the url field.
                Kind = KIND_WEBSITE;
                String type = a_Cursor.getString(4);
                // An empty DATA2 gives type 7.
                if (type == null || type.length() == 0) {
                    Type = 7;
                } else {
                    Type = ContactAccess20.toContactAccessType(Kind, a_Cursor.getInt(4));
                }
                Data1 = a_Cursor.getString(3);
                // LABEL
                Label = a_Cursor.getString(5);

                Id = a_Cursor.getLong(0); // Save the identifier.
                IsPrimary = (a_Cursor.getInt(2) == 1);  // IS_PRIMARY

                FieldUri = ContentUris.withAppendedId(a_Uri, Id);
            } else if ("vnd.android.cursor.item/contact_event".equalsIgnoreCase(mimeType)) {
                // Save the birthday field.
                if (a_Cursor.getInt(4) == 3) {
                    Kind = KIND_BIRTHDAY; // Save the type.
                } else {
                    Kind = KIND_OTHER_EVENT;
                }
                Type = ContactAccess20.toContactAccessType(Kind, a_Cursor.getInt(4));
                Data1 = a_Cursor.getString(3);
                // LABEL
                Label = a_Cursor.getString(5);

                Id = a_Cursor.getLong(0); // Save the identifier.
                FieldUri = ContentUris.withAppendedId(a_Uri, Id);

                IsPrimary = (a_Cursor.getInt(2) == 1);  // IS_PRIMARY
            }

            // Just log all the unknown mimetype
            if (Kind == 0 && AppConfig.DEBUG) {
                // Kind keeps 0 for mime types not listed, such as group memberships, and such
                // fields get no Id or FieldUri here.
                Log.w("SYNCBACKUP_SRV", "ContactAccess20 - ContactField20 unknown mimeType " + mimeType);
            }
        }
    }

}
