package com.dalvato.contact;

import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.provider.Contacts;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;

import com.dalvato.account.ContactAccount;
import com.dalvato.app.AppConfig;
import com.dalvato.sync.client.engine.pim.api.IFields;
import com.dalvato.tools.ImageTools;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import junit.framework.Assert;

/**
 * ContactAccess implementation based on the legacy Contacts provider.
 */
public class ContactAccess15 extends ContactAccess
{
    /**
     * Order by clause putting the next coming birthdays first.
     */
    public static final String BIRTHDAY_ORDER_BY = "case when (julianday(substr(date('now', 'start of day'), 1, 4) || '-' || substr(value, 6, 5)) - julianday('now', 'start of day') < 0)  then (julianday(substr(date('now', 'start of day', '+1 year'), 1, 4) || '-' || substr(value, 6, 5)) - julianday('now', 'start of day') )  when ((date(value , 'start of year')) - date('now', 'start of year') >= 1) then (julianday(date(value, 'start of day')) - julianday('now', 'start of day') )  else (julianday(substr(date('now', 'start of day'), 1, 4) || '-' || substr(value, 6, 5)) - julianday('now', 'start of day')) end";
    /**
     * Prefix put in front of every log message of this class, so its lines can be told apart under
     * the shared log tags.
     */
    private static final String TAG = ContactAccess15.class.getSimpleName() + " - ";
    /**
     * Projection used to fill the contacts list.
     */
    private static final String[] CONTACTS_PROJECTION = new String[]
    {
        Contacts.People._ID, // 0
        Contacts.People.DISPLAY_NAME, // 1
        Contacts.People.STARRED, // 2
        Contacts.People._ID, // 3
        Contacts.People.NUMBER, // 4
        Contacts.People.TYPE, // 5
        Contacts.People.LABEL, // 6
        Contacts.People.PRIMARY_PHONE_ID, // 7
        Contacts.People.TIMES_CONTACTED // 8
    };
    /**
     * Projection used to fill the phones contact details activity.
     */
    private static final String[] PHONES_PROJECTION = new String[]
    {
        Contacts.Phones._ID, // 0
        Contacts.Phones.NUMBER, // 1
        Contacts.Phones.TYPE, // 2
        Contacts.Phones.LABEL, // 3
        Contacts.Phones.ISPRIMARY // 4
    };
    /**
     * Index on PHONES_PROJECTION.
     */
    private static final int PHONES_ID_COLUMN = 0;
    /**
     * Index on PHONES_PROJECTION.
     */
    private static final int PHONES_NUMBER_COLUMN = 1;
    /**
     * Index on PHONES_PROJECTION.
     */
    private static final int PHONES_TYPE_COLUMN = 2;
    /**
     * Index on PHONES_PROJECTION.
     */
    private static final int PHONES_LABEL_COLUMN = 3;
    /**
     * Index on PHONES_PROJECTION.
     */
    private static final int PHONES_ISPRIMARY_COLUMN = 4;
    /**
     * Projection used to fill the contact methods contact details activity.
     */
    private static final String[] METHODS_PROJECTION = new String[]
    {
        Contacts.ContactMethods._ID, // 0
        Contacts.ContactMethods.KIND, // 1
        Contacts.ContactMethods.DATA, // 2
        Contacts.ContactMethods.TYPE, // 3
        Contacts.ContactMethods.LABEL, // 4
        Contacts.ContactMethods.ISPRIMARY, // 5
        Contacts.ContactMethods.AUX_DATA // 6
    };
    /**
     * Index on METHODS_PROJECTION.
     */
    private static final int METHODS_ID_COLUMN = 0;
    /**
     * Index on METHODS_PROJECTION.
     */
    private static final int METHODS_KIND_COLUMN = 1;
    /**
     * Index on METHODS_PROJECTION.
     */
    private static final int METHODS_DATA_COLUMN = 2;
    /**
     * Index on METHODS_PROJECTION.
     */
    private static final int METHODS_TYPE_COLUMN = 3;
    /**
     * Index on METHODS_PROJECTION.
     */
    private static final int METHODS_LABEL_COLUMN = 4;
    /**
     * Index on METHODS_PROJECTION.
     */
    private static final int METHODS_ISPRIMARY_COLUMN = 5;
    /**
     * Index on METHODS_PROJECTION.
     */
    private static final int METHODS_AUX_DATA_COLUMN = 6;
    private static final int METHODS_STATUS_COLUMN = 7;
    /**
     * Projection used to fill the contact details activity.
     */
    private static final String[] PEOPLE_PROJECTION = new String[]
    {
        Contacts.People.NAME, // 0
        Contacts.People.NOTES // 1
    };
    /**
     * Index on PEOPLE_PROJECTION, index for the 'name' field.
     */
    private static final int PEOPLE_NAME_COLUMN = 0;
    /**
     * Index on PEOPLE_PROJECTION, index for the 'notes' field.
     */
    private static final int PEOPLE_NOTES_COLUMN = 1;
    /**
     * Projection used to fill the contact details activity.
     */
    private static final String[] PHOTO_PROJECTION = new String[]
    {
        Contacts.Photos._ID, // 0
        Contacts.Photos.DATA // 1
    };
    /*
     * Index on PHOTO_PROJECTION
     */
    private static final int PHOTO_ID_COLUMN = 0;
    /*
     * Index on PHOTO_PROJECTION
     */
    private static final int PHOTO_DATA_COLUMN = 1;
    /**
     * Projection used to fill the contact details activity.
     */
    private static final String[] ORG_PROJECTION = new String[]
    {
        Contacts.Organizations._ID, // 0
        Contacts.Organizations.COMPANY, // 1
        Contacts.Organizations.LABEL, // 2
        Contacts.Organizations.TYPE, // 3
        Contacts.Organizations.TITLE, // 4
        Contacts.Organizations.ISPRIMARY, //5
    };
    /**
     * Indexes into ORG_PROJECTION, read by ContactField15.initWithOrgCursor; each one must stay
     * equal to the position of its column in that array, so reordering ORG_PROJECTION means
     * renumbering all six.
     */
    private static final int ORG_ID_COLUMN = 0;

    private static final int COMPANY_COLUMN = 1;

    private static final int COMPANY_LABEL_COLUMN = 2;

    private static final int COMPANY_TYPE_COLUMN = 3;

    private static final int TITLE_COLUMN = 4;

    /**
     * Read as a flag: only a stored value of exactly 1 marks the organization as primary.
     */
    private static final int COMPANY_IS_PRIMARY_COLUMN = 5;

    /**
     * Projection used to fill the contact details activity.
     */
    private static final String[] EXTENSIONS_PROJECTION = new String[]
    {
        Contacts.Extensions._ID, // 0
        Contacts.Extensions.NAME, // 1
        Contacts.Extensions.VALUE, // 2
    };
    /**
     * Only the group name column is read; getGroups returns a cursor with this single column,
     * sorted by name.
     */
    private static final String[] GROUPS_PROJECTION = new String[]
    {
      Contacts.Groups.NAME, // 0
    };
    /**
     * Projection used for the birthday list.
     */
    private static final String[] BIRTHDAY_PROJECTION = new String[]
    {
        Contacts.Extensions.PERSON_ID, // 0
        Contacts.Extensions.PERSON_ID, // 1
        Contacts.Extensions.PERSON_ID, // 2
        Contacts.Extensions.VALUE, // 3
        Contacts.Extensions._ID, // 4
        Contacts.Extensions.PERSON_ID // 5
    };
    /**
     * Value written to the extensions NAME column to tag a birthday row. Every birthday query,
     * update and insert in this class filters or writes with this exact string, so changing it
     * would hide birthdays already stored under the old name.
     */
    private static final String EXTENSIONS_BIRTHDAY = "BIRTHDAY";
    /**
     * Indexes into EXTENSIONS_PROJECTION, read by ContactField15.initWithExtensionsCursor: row id
     * at 0, name at 1, value at 2.
     */
    private static final int EXTENSIONS_ID_COLUMN = 0;
    private static final int EXTENSIONS_NAME_COLUMN = 1;
    private static final int EXTENSIONS_VALUE_COLUMN = 2;

    /**
     * Group names that getGroups can leave out of its result; they are compared with != against
     * the stored group NAME, so they must match the provider's names character for character.
     */
    private static final String GROUP_NAME_MY_CONTACTS = "System Group: My Contacts";
    private static final String GROUP_NAME_STARRED = "Starred in Android";
    /**
     * The sort order for the contacts list.
     */
    private static final String SORT_ORDER = Contacts.People.DISPLAY_NAME + " COLLATE LOCALIZED ASC";
    /**
     * Build IM protocol from string.
     * @param a_Value the protocol String to parse.
     * @return the ContactAccess protocol or -1 on error.
     */
    private static int toContactAccessProtocol(final String a_Value)
    {
        // decodeImProtocol yields a Number for a predefined protocol and a String for a custom
        // one, so a custom protocol fails the instanceof test below and ends at -1.
        final Object protocolObj = Contacts.ContactMethods.decodeImProtocol(a_Value);

        if (protocolObj instanceof Number)
        {
            // Maps the native protocol constants onto the ContactAccess numbering 0 to 7;
            // toNativeProtocol holds the reverse table, so the two switches must change together.
            // A native protocol outside these eight breaks out of the switch and yields -1.
            switch (((Number)protocolObj).intValue())
            {
                case Contacts.ContactMethods.PROTOCOL_AIM:
                    return 0;
                case Contacts.ContactMethods.PROTOCOL_MSN:
                    return 1;
                case Contacts.ContactMethods.PROTOCOL_YAHOO:
                    return 2;
                case Contacts.ContactMethods.PROTOCOL_SKYPE:
                    return 3;
                case Contacts.ContactMethods.PROTOCOL_QQ:
                    return 4;
                case Contacts.ContactMethods.PROTOCOL_GOOGLE_TALK:
                    return 5;
                case Contacts.ContactMethods.PROTOCOL_ICQ:
                    return 6;
                case Contacts.ContactMethods.PROTOCOL_JABBER:
                    return 7;
                default:
                    break;
            }
        }
        return -1;
    }
    /**
     * Convert a ContactAccess IM protocol to the native one.
     * @param a_protocol the ContactAccess IM protocol.
     * @param a_CustomProtocol the custom protocol.
     * @return {@link String} the IM Protocol (could be a custom protocol name).
     */
    private static String toNativeProtocol(final int a_protocol, final String a_CustomProtocol)
    {
        // -1 marks that no predefined protocol applies; it stays so for any ContactAccess value
        // outside 0 to 7, including the -1 that the parsers pass when no IM_PROTOCOL key arrived.
        int protocol = -1;

        switch (a_protocol)
        {
            case 0:
                protocol = Contacts.ContactMethods.PROTOCOL_AIM;
                break;
            case 1:
                protocol = Contacts.ContactMethods.PROTOCOL_MSN;
                break;
            case 2:
                protocol = Contacts.ContactMethods.PROTOCOL_YAHOO;
                break;
            case 3:
                protocol = Contacts.ContactMethods.PROTOCOL_SKYPE;
                break;
            case 4:
                protocol = Contacts.ContactMethods.PROTOCOL_QQ;
                break;
            case 5:
                protocol = Contacts.ContactMethods.PROTOCOL_GOOGLE_TALK;
                break;
            case 6:
                protocol = Contacts.ContactMethods.PROTOCOL_ICQ;
                break;
            case 7:
                protocol = Contacts.ContactMethods.PROTOCOL_JABBER;
                break;
            default:
                break;
        }

        // Create the IM Protocol
        if (protocol != -1)
        {
            // Produces the string stored in AUX_DATA for a predefined protocol; for example
            // ContactAccess protocol 3 becomes the encoding of PROTOCOL_SKYPE.
            return Contacts.ContactMethods.encodePredefinedImProtocol(protocol);
        }
        else
        {
            // Every other value is stored as a custom protocol named by a_CustomProtocol, which
            // the callers fill with the field label; an IM with protocol -1 and label L is
            // therefore saved with the custom protocol L.
            return Contacts.ContactMethods.encodeCustomImProtocol(a_CustomProtocol);
        }
    }
    /**
     * Convert the native ContactAccess kind to ContactAccess.
     * @param a_NativeKind the native kind.
     * @return int the kind.
     */
    private static int toContactAccessKind(final int a_NativeKind)
    {
        // Native kinds without a case are returned unchanged instead of being rejected, so a
        // caller may receive the raw native number for a kind this class does not map.
        switch (a_NativeKind)
        {
            case Contacts.KIND_EMAIL:
                return KIND_EMAIL;
            case Contacts.KIND_POSTAL:
                return KIND_POSTAL;
            case Contacts.KIND_IM:
                return KIND_IM;
            case Contacts.KIND_ORGANIZATION:
                return KIND_ORGANIZATION;
            case Contacts.KIND_PHONE:
                return KIND_PHONE;
            default:
                return a_NativeKind;
        }
    }
    /**
     * Convert the ContactAccess kind to native.
     * @param a_ContactAccessKind the ContactAccess kind.
     * @return int the native kind.
     */
    private static int toNativeAccessKind(final int a_ContactAccessKind)
    {
        // Inverse of toContactAccessKind; ContactAccess kinds with no native counterpart, such as
        // name, note or birthday, fall to the default and pass through unchanged.
        switch (a_ContactAccessKind)
        {
            case KIND_EMAIL:
                return Contacts.KIND_EMAIL;
            case KIND_POSTAL:
                return Contacts.KIND_POSTAL;
            case KIND_IM:
                return Contacts.KIND_IM;
            case KIND_ORGANIZATION:
                return Contacts.KIND_ORGANIZATION;
            case KIND_PHONE:
                return Contacts.KIND_PHONE;
            default:
                return a_ContactAccessKind;
        }
    }
    /**
     * Convert the native ContactAccess Type to ContactAccess.
     * @param a_ContactAccessKind the ContactAccess kind.
     * @param a_NativeType the native type.
     * @return int the type.
     */
    private static int toContactAccessType(final int a_ContactAccessKind, final int a_NativeType)
    {
        // Email, postal and IM share the contact-method type constants, so one inner table serves
        // all three: native custom, home, work and other become 0, 1, 3 and 7. Phones have no case
        // and reach the outer default, so their native type is returned as is.
        switch (a_ContactAccessKind)
        {
            case KIND_EMAIL:
            case KIND_POSTAL:
            case KIND_IM:
                switch (a_NativeType)
                {
                    case Contacts.ContactMethods.TYPE_CUSTOM:
                        return 0;
                    case Contacts.ContactMethods.TYPE_HOME:
                        return 1;
                    case Contacts.ContactMethods.TYPE_WORK:
                        return 3;
                    case Contacts.ContactMethods.TYPE_OTHER:
                        return 7;
                    default:
                        return a_NativeType;
                }
            // Organizations use their own type constants: custom, work and other become 0, 3 and
            // 7, and an unknown native type comes back unchanged.
            case KIND_ORGANIZATION:
                switch (a_NativeType)
                {
                    case Contacts.Organizations.TYPE_CUSTOM:
                        return 0;
                    case Contacts.Organizations.TYPE_WORK:
                        return 3;
                    case Contacts.Organizations.TYPE_OTHER:
                        return 7;
                    default:
                        return a_NativeType;
                }
            default:
                return a_NativeType;
        }
    }
    /**
     * Convert the ContactAccess Type to the native one.
     * @param a_ContactAccessKind the ContactAccess kind.
     * @param a_ContactAccessType the ContactAccess type.
     * @return int the native type.
     */
    private static int toNativeType(final int a_ContactAccessKind, final int a_ContactAccessType)
    {
        // Not an exact inverse of toContactAccessType: for contact methods only 0, 1 and 3 get
        // their own native type and every other value, 7 included, becomes TYPE_OTHER. Tracing a
        // round trip, ContactAccess type 2 is stored as native TYPE_OTHER and reads back as 7.
        switch (a_ContactAccessKind)
        {
            case KIND_EMAIL:
            case KIND_POSTAL:
            case KIND_IM:
                switch (a_ContactAccessType)
                {
                    case 0:
                        return Contacts.ContactMethods.TYPE_CUSTOM;
                    case 1:
                        return Contacts.ContactMethods.TYPE_HOME;
                    case 3:
                        return Contacts.ContactMethods.TYPE_WORK;
                    default:
                        return Contacts.ContactMethods.TYPE_OTHER;
                }
            // Organizations keep only custom (0) and work (3); any other ContactAccess value is
            // stored as TYPE_OTHER.
            case KIND_ORGANIZATION:
                switch (a_ContactAccessType)
                {
                    case 0:
                        return Contacts.Organizations.TYPE_CUSTOM;
                    case 3:
                        return Contacts.Organizations.TYPE_WORK;
                    default:
                        return Contacts.Organizations.TYPE_OTHER;
                }
            // Phone types and the remaining kinds keep the ContactAccess value as the native
            // value, matching the pass-through in toContactAccessType, so phone types survive a
            // round trip unchanged.
            default:
                return a_ContactAccessType;

        }
    }
    /**
     * Constructor.
     * @param a_Context the context.
     */
    public ContactAccess15(final Context a_Context)
    {
        super(a_Context);
    }

    /**
     * Build the selection clause relative to the methods to get with the fields kinds parameters.
     *
     * @param a_FieldsKinds a bit mask of kind to concatenate with OR when multiple kind used
     * @return the selection string.
     */
    private String buildMethodSelection(final long a_FieldsKinds)
    {
        // Stays null when no clause is needed: both when all three method kinds are requested,
        // which the outer test catches, and when none of them is. A null selection makes the query
        // return every contact-method row of the person.
        StringBuilder selection = null;

        // No selection needed when email, postal and IM are all requested
        if (!(((a_FieldsKinds & KIND_EMAIL) == KIND_EMAIL)
            && ((a_FieldsKinds & KIND_POSTAL) == KIND_POSTAL)
            && ((a_FieldsKinds & KIND_IM) == KIND_IM)))
        {
            // Each branch creates the builder on first use and otherwise prefixes " OR ", so the
            // kinds are joined in the fixed order email, postal, IM. With email and IM requested
            // the result reads kind=<native email> OR kind=<native IM>.
            if ((a_FieldsKinds & KIND_EMAIL) == KIND_EMAIL)
            {
                if (selection == null)
                {
                    selection = new StringBuilder();
                }
                else if (selection.length() > 0)
                {
                    selection.append(" OR ");
                }

                // The column name is taken from METHODS_PROJECTION and the compared value is the
                // native kind constant, not the ContactAccess bit, because the provider stores
                // native kinds.
                selection.append(METHODS_PROJECTION[METHODS_KIND_COLUMN]);
                selection.append("=");
                selection.append(Contacts.KIND_EMAIL);
            }
            if ((a_FieldsKinds & KIND_POSTAL) == KIND_POSTAL)
            {
                if (selection == null)
                {
                    selection = new StringBuilder();
                }
                else if (selection.length() > 0)
                {
                    selection.append(" OR ");
                }

                selection.append(METHODS_PROJECTION[METHODS_KIND_COLUMN]);
                selection.append("=");
                selection.append(Contacts.KIND_POSTAL);
            }
            if ((a_FieldsKinds & KIND_IM) == KIND_IM)
            {
                if (selection == null)
                {
                    selection = new StringBuilder();
                }
                else if (selection.length() > 0)
                {
                    selection.append(" OR ");
                }

                selection.append(METHODS_PROJECTION[METHODS_KIND_COLUMN]);
                selection.append("=");
                selection.append(Contacts.KIND_IM);
            }
        }

        return selection == null ? null : selection.toString();
    }
    /**
     * Query the phones of a contact with a given type.
     * @param a_ContactHandle the contact id.
     * @param a_FieldsKinds a bit mask of kind to concatenate with OR when multiple kind used
     * @param a_Type the preferred Type (when using the phone kind)
     * @return Cursor iterator on IFields objects.
     */
    @Override
    public ContactAccess.ContactFieldsIterator getFields(final ContactHandle a_ContactHandle,
            final long a_FieldsKinds, final int a_Type)
    {
        // junit's Assert throws on a null handle before any query runs. The contact URI is built
        // from RawContactId, not ContactId.
        Assert.assertNotNull(a_ContactHandle);
        final String contactId = Long.toString(a_ContactHandle.RawContactId);
        final ContentResolver resolver = mContext.getContentResolver();
        final Uri contactUri = Uri.withAppendedPath(Contacts.People.CONTENT_URI, contactId);

        // Handled queries
        Cursor phonesCursor = null;
        // Only the phone cursor can be filled in this overload; the others are passed as null, so
        // the iterator skips those tables whatever other bits a_FieldsKinds holds.
        Cursor methodsCursor = null;
        Cursor peopleCursor = null;
        Cursor photoCursor = null;
        Cursor orgCursor = null;
        Cursor extensionCursor = null;

        // Uris
        final Uri phonesUri = Uri.withAppendedPath(contactUri, Contacts.People.Phones.CONTENT_DIRECTORY);
        // The methods and extensions URIs are still handed to the iterator even though their
        // cursors stay null; the iterator only uses a URI while its cursor is open.
        final Uri methodsUri = Uri.withAppendedPath(contactUri, Contacts.People.ContactMethods.CONTENT_DIRECTORY);
        final Uri extensionsUri = Uri.withAppendedPath(contactUri, Contacts.People.Extensions.CONTENT_DIRECTORY);

        // Without the phone bit no query runs and the returned iterator is empty from the start.
        // The TYPE filter compares with a_Type as given, which works for a ContactAccess phone
        // type because phone types are stored unchanged.
        if ((a_FieldsKinds & KIND_PHONE) == KIND_PHONE)
        {
            // Primary rows sort first, so a caller that reads only the first field gets the
            // primary number of that type when one exists.
            phonesCursor = resolver.query(phonesUri, PHONES_PROJECTION, Contacts.People.Phones.TYPE + "=?",
                new String[] {String.valueOf(a_Type)}, Contacts.People.Phones.ISPRIMARY + " DESC");
        }

        // The iterator takes over every cursor passed in and closes each as it runs out of rows or
        // on close(); callers close the iterator, not the cursors.
        return new ContactFieldsIterator15(phonesCursor, phonesUri, methodsCursor, methodsUri, peopleCursor, contactUri,
            photoCursor, Contacts.Photos.CONTENT_URI, orgCursor, Contacts.Organizations.CONTENT_URI, extensionCursor,
            extensionsUri, a_FieldsKinds);
    }
    /**
     * Query all the contacts fields (like your name, phone...).
     * @param a_ContactHandle the contact id.
     * @param a_FieldsKinds a bit mask of kind to concatenate with OR when multiple kind used
     * @return Cursor iterator on IFields objects.
     */
    @Override
    public ContactAccess.ContactFieldsIterator getFields(final ContactHandle a_ContactHandle, final long a_FieldsKinds)
    {
        // Each requested kind opens at most one cursor; a kind whose bit is clear leaves its
        // cursor null and the iterator passes over that table.
        Assert.assertNotNull(a_ContactHandle);
        final String contactId = Long.toString(a_ContactHandle.RawContactId);
        final ContentResolver resolver = mContext.getContentResolver();
        final Uri contactUri = Uri.withAppendedPath(Contacts.People.CONTENT_URI, contactId);

        // Handled queries
        Cursor phonesCursor = null;
        Cursor methodsCursor = null;
        Cursor peopleCursor = null;
        Cursor photoCursor = null;
        Cursor orgCursor = null;
        Cursor extensionCursor = null;

        // Uris
        final Uri phonesUri = Uri.withAppendedPath(contactUri, Contacts.People.Phones.CONTENT_DIRECTORY);
        final Uri methodsUri = Uri.withAppendedPath(contactUri, Contacts.People.ContactMethods.CONTENT_DIRECTORY);
        final Uri extensionsUri = Uri.withAppendedPath(contactUri, Contacts.People.Extensions.CONTENT_DIRECTORY);

        // Unfiltered by type: all of the person's phones, primary one first.
        if ((a_FieldsKinds & KIND_PHONE) == KIND_PHONE)
        {
            phonesCursor = resolver.query(phonesUri, PHONES_PROJECTION, null, null,
                Contacts.People.Phones.ISPRIMARY + " DESC");
        }

        // Email, IM and postal rows live in one contact-methods table, so a single query covers
        // any of the three and buildMethodSelection narrows it to the requested kinds.
        if (
            // Methods: email, IM, postal
            ((a_FieldsKinds & KIND_EMAIL) == KIND_EMAIL)
            || ((a_FieldsKinds & KIND_IM) == KIND_IM)
            || ((a_FieldsKinds & KIND_POSTAL) == KIND_POSTAL))
        {
            // Query email, postal and IM.
            methodsCursor = resolver.query(Uri.withAppendedPath(contactUri, Contacts.People.ContactMethods.CONTENT_DIRECTORY),
                METHODS_PROJECTION, buildMethodSelection(a_FieldsKinds), null, null);
        }

        // Name and note come from the same people row; the iterator splits that row
        // into two fields.
        if (
            // People: name, note
            ((a_FieldsKinds & KIND_NAME) == KIND_NAME)
            || ((a_FieldsKinds & KIND_NOTE) == KIND_NOTE))
        {
            // Queried on the person URI itself, so the cursor holds at most that contact's one
            // people row.
            peopleCursor = resolver.query(contactUri, PEOPLE_PROJECTION, null, null, null);
        }

        if (
            (a_FieldsKinds & KIND_PHOTO) == KIND_PHOTO)
        {
            // Photos and organizations are queried on their global tables with a PERSON_ID match,
            // and the iterator builds their field URIs from those global URIs plus the row id.
            // contactId is the decimal form of a long, so joining it into the selection inserts a
            // plain number.
            photoCursor = resolver.query(Contacts.Photos.CONTENT_URI, PHOTO_PROJECTION, Contacts.Photos.PERSON_ID + "="
                + contactId, null, null);
        }

        if (
            (a_FieldsKinds & KIND_ORGANIZATION) == KIND_ORGANIZATION)
        {
            orgCursor = resolver.query(Contacts.Organizations.CONTENT_URI, ORG_PROJECTION, Contacts.Organizations.PERSON_ID + "=" + contactId, null, null);
        }

        if (
            // Extensions (birthday)
            (a_FieldsKinds & KIND_BIRTHDAY) == KIND_BIRTHDAY)
        {
            // Only extension rows named BIRTHDAY are read, so other extensions of the person never
            // reach the iterator.
            extensionCursor = resolver.query(extensionsUri, EXTENSIONS_PROJECTION, Contacts.People.Extensions.NAME + "=?",
                new String[] {EXTENSIONS_BIRTHDAY}, null);
        }

        // The kind mask is passed on so the iterator can decide whether the people row yields a
        // name, a note or both.
        return new ContactFieldsIterator15(phonesCursor, phonesUri, methodsCursor, methodsUri, peopleCursor, contactUri,
            photoCursor, Contacts.Photos.CONTENT_URI, orgCursor, Contacts.Organizations.CONTENT_URI, extensionCursor,
            extensionsUri, a_FieldsKinds);
    }
    /**
     * Get the readable label corresponding to the field Kind and Type.
     * @param a_Kind is the field Kind.
     * @param a_Type is the field Type.
     * @param a_Label the label of the field Kind, like in the data aux label field.
     * @return the label.
     */
    @Override
    public String getDisplayLabel(final int a_Kind, final int a_Type, final String a_Label)
    {
        // Each kind goes through a platform label helper after its type is converted to native,
        // except type 0 of phones and emails, which use the last array entry, and IM, which uses
        // the protocol names.
        String label = null;
        switch (a_Kind)
        {
            case KIND_PHONE:
                // Type 0 stands for a custom label for phones and emails here; a_Label is not
                // consulted and the last entry of the system phone type array is returned instead.
                if (a_Type == 0)
                {
                    final String[] items = mContext.getResources().getStringArray(
                        android.R.array.phoneTypes);
                    label = items[items.length - 1];
                }
                else
                {
                    // Phone types are not converted by toNativeType, so the platform helper
                    // receives the ContactAccess type unchanged together with the label.
                    label = Contacts.Phones.getDisplayLabel(mContext,
                            ContactAccess15.toNativeType(KIND_PHONE, a_Type), a_Label).toString();
                }
                break;
            case KIND_EMAIL:
                // Same handling as phones for type 0, using the system email type array.
                if (a_Type == 0)
                {
                    final String[] items = mContext.getResources().getStringArray(
                        android.R.array.emailAddressTypes);
                    label = items[items.length - 1];
                }
                else
                {
                    // Email types pass through toNativeType first: 1 and 3 become home and work,
                    // and any value other than 0, 1 or 3 is labelled as other.
                    label = Contacts.ContactMethods.getDisplayLabel(mContext,
                            ContactAccess15.toNativeAccessKind(KIND_EMAIL), ContactAccess15.toNativeType(KIND_EMAIL, a_Type),
                        a_Label).toString();
                }
                break;
            case KIND_ORGANIZATION:
                // Organization type 0 has no special case, so the platform helper builds the label
                // for the native custom type from a_Label.
                label = Contacts.Organizations.getDisplayLabel(mContext,
                    ContactAccess15.toNativeType(KIND_ORGANIZATION, a_Type), a_Label).toString();
                break;
            case KIND_IM:
                // For IM the type value is used as an index into the platform protocol names, not
                // as a home or work type; it must lie within that array or the access throws
                // ArrayIndexOutOfBoundsException.
                final String[] protocols = mContext.getResources().getStringArray(android.R.array.imProtocols);
                label = protocols[a_Type];
                break;
            default:
                // Postal and any other kind go through the generic contact-method helper with
                // native kind and native type.
                label = Contacts.ContactMethods.getDisplayLabel(mContext,
                        ContactAccess15.toNativeAccessKind(a_Kind), ContactAccess15.toNativeType(a_Kind, a_Type), a_Label).toString();
                break;
        }
        return label;
    }
    /**
     * Return the protocol corresponding to this label
     * @param a_Label the label of the field Kind, like in the data aux label field.
     * @return ContactAccess protocol id or -1.
     */
    @Override
    public int getImProtocolFromLabel(final String a_Label)
    {
        // Null or empty labels are rejected before any resource lookup.
        if ((a_Label == null) || (a_Label.length() == 0))
        {
            return -1;
        }

        int protocol = -1;

        // The label is matched case-insensitively against the platform protocol names array, so a
        // label that differs only in letter case still finds its protocol.
        String[] items = mContext.getResources().getStringArray(android.R.array.imProtocols);

        for (int position = 0; position < items.length; position++)
        {
            // The first matching position wins and the loop stops there.
            if (a_Label.equalsIgnoreCase(items[position]))
            {
                // The position is encoded as a predefined protocol and then decoded back.
                protocol = ContactAccess15.toContactAccessProtocol(Contacts.ContactMethods.encodePredefinedImProtocol(position));
                break;
            }
        }

        // Stays -1 when no name matches or when the matched position is not one of the eight
        // protocols that toContactAccessProtocol maps.
        return protocol;
    }
    /**
     * Delete a contact.
     * @param a_ContactHandle the id of the contact to delete.
     * @return the number of deleted contact (0 or 1).
     */
    @Override
    public int delete(final ContactHandle a_ContactHandle)
    {
        // Sends the deletion broadcast and marks the call as not coming from a sync adapter.
        return delete(a_ContactHandle, true, false);
    }
    /**
     * Delete a contact.
     * @param a_ContactHandle the id of the contact to delete.
     * @param sendBroadcast flag to send broadcast
     * @param isSyncAdapter flag to tell if this is from sync adapter
     * @return the number of deleted contact (0 or 1).
     */
    @Override
    public int delete(final ContactHandle a_ContactHandle, final boolean sendBroadcast, final boolean isSyncAdapter)
    {
        // assertNotNull throws on a null handle, so the null check that follows only matters when
        // that assertion does not fire.
        Assert.assertNotNull(a_ContactHandle);
        int res = 0;
        if (a_ContactHandle != null)
        {
            // The raw-contact URI is preferred; the contact URI is used only when the handle
            // returns null for the first.
            Uri uri = a_ContactHandle.getRawContactBasedUri();
            if (uri == null)
            {
                uri = a_ContactHandle.getContactBasedUri();
            }
            // The count from the resolver is returned unchanged; 0 means nothing matched and no
            // broadcast is sent.
            res = mContext.getContentResolver().delete(uri, null, null);
            if ((sendBroadcast) && (res > 0))
            {
                // Send broadcast only if a deletion occurred
                final Intent intent = new Intent(ACTION_DELETE_CONTACT);
                // The handle travels in an extra because the intent has no data URI, which is why
                // registerContactBroadcastReceiver registers a second filter without a data type
                // for deletions.
                intent.putExtra(EXTRA_CONTACT_HANDLE, a_ContactHandle);
                sendBroadcast(intent);
            }
        }
        return res;
    }
    /**
     * Delete contacts.
     * @param a_ContactHandle the id list of contacts to delete.
     * @return the number of contact deleted.
     */
    @Override
    public int delete(final ContactHandle[] a_ContactHandle)
    {
        Assert.assertNotNull(a_ContactHandle);
        int res = 0;
        // Each handle goes through the single delete, so one broadcast is sent per contact
        // actually removed and the sum counts only removed rows; a null element fails the
        // assertion there and ends the loop with an exception.
        for (int i = 0; i < a_ContactHandle.length; i++)
        {
            res += this.delete(a_ContactHandle[i]);
        }
        return res;
    }
    /**
     * Delete a contact.
     * @param a_ContactHandle the contact id to delete.
     * @return int the number of deleted contacts.
     * @see #delete(ContactHandle)
     */
    @Override
    public int deleteContact(final ContactHandle a_ContactHandle)
    {
        return this.delete(a_ContactHandle);
    }
    /**
     * Delete contacts.
     * @param a_ContactHandle the contact id list to delete.
     * @see #delete(ContactHandle[])
     */
    @Override
    public void deleteContact(final ContactHandle[] a_ContactHandle)
    {
        this.delete(a_ContactHandle);
    }
    /**
     * Get datatype corresponding to the Type and its position.
     * @param a_DataTypes the list to search in.
     * @param a_Type the native type.
     * @param a_Pos the position among the items of this type.
     * @return the matching item or <code>null</code>.
     */
    private TDataType getData(List<TDataType> a_DataTypes, int a_Type, int a_Pos)
    {
        // Returns the a_Pos-th entry, counted from zero, among the non-null entries of the given
        // native type, so update can pair the n-th stored row of a type with the n-th incoming
        // value of that type. With entries [home A, work B, home C], type home and position 1 give
        // C, and position 2 gives null.
        if ((a_DataTypes != null) && (!a_DataTypes.isEmpty()))
        {
            int pos = 0;
            for (TDataType data : a_DataTypes)
            {
                if ((data != null) && (data.Type == a_Type))
                {
                    if (pos == a_Pos)
                    {
                        return data;
                    }
                    // pos advances only on entries of the wanted type, so entries of other types
                    // never shift the count.
                    pos++;
                }
            }
        }
        return null;
    }
    /**
     * {@inheritDoc}
     */
    @Override
    public boolean update(final ContactHandle a_ContactHandle, final ContentValues a_CoreValues,
            final List<ContentValues> a_DataKindValues, final boolean a_Merge)
    {
        // Delegates with no IFields, with the broadcast on and not as a sync adapter.
        return update(a_ContactHandle, a_CoreValues, a_DataKindValues, a_Merge, null, true, false);
    }
    /**
     * {@inheritDoc}
     */
    @Override
    public boolean update(final ContactHandle a_ContactHandle, final ContentValues a_CoreValues,
            final List<ContentValues> a_DataKindValues, final boolean a_Merge, IFields iFields, final boolean sendBroadcast,
            final boolean isSyncAdapter)
    {
        // Works in three phases: parse the core and per-kind values into local holders, rewrite
        // the people row with its photo and birthday, then reconcile the organization, phone and
        // contact-method tables. With a_Merge true stored values are kept unless an incoming value
        // differs in an allowed way; with a_Merge false the incoming set replaces what is stored
        // and stored rows without a counterpart are removed. The people-row phase runs only when
        // a_CoreValues is non-null; the child tables are reconciled in every case.
        Map.Entry<String, Object> entry = null;
        int dataKind;
        Integer contactType;
        Integer count;
        ContentValues values;
        Iterator<Map.Entry<String, Object>> iterator = null;
        long id;
        String key;
        TDataType data = null;

        // For FirstLastName
        TDataType newName = null;

        // For Photo
        byte[] newPhotoData = null;
        // Set when a stored birthday row was found, so no second birthday row is inserted.
        boolean birthdayDone = false;
        // Stays null when no BIRTHDAY key arrives; the birthday step treats null and empty alike.
        String newBirthday = null;

        // For Starred/Favorite
        int newStarred = 0;
        // Init to -1, so that if we don't receive TIMES_CONTACTED, we will not change anything
        int newTimesContacted = -1;

        // The note arrives among the data-kind values, not the core values, yet it is written to
        // the people row in the core phase.
        String newNote = null;
        // One list per kind; each incoming ContentValues adds at most one holder to the list of
        // its kind, in arrival order, and that order later decides which stored row each holder is
        // paired with.
        ArrayList<TDataType> newOrgs = new ArrayList<TDataType>();
        ArrayList<TDataType> newPhones = new ArrayList<TDataType>();
        ArrayList<TDataType> newEmails = new ArrayList<TDataType>();
        ArrayList<TDataType> newAddress = new ArrayList<TDataType>();
        ArrayList<TDataType> newIms = new ArrayList<TDataType>();

        // Contact info
        ArrayList<TDataType> methodTypes;
        ArrayList<TDataType> orgTypes;
        ArrayList<TDataType> phoneTypes;
        List<ContentValues> valuesList = null;

        // Running count of stored rows seen so far per native type, one map per table or method
        // kind; the count turns into the position passed to getData.
        Map<Integer, Integer> orgTypesCount = new HashMap<Integer, Integer>();
        Map<Integer, Integer> phoneTypesCount = new HashMap<Integer, Integer>();
        Map<Integer, Integer> emailTypesCount = new HashMap<Integer, Integer>();
        Map<Integer, Integer> addrTypesCount = new HashMap<Integer, Integer>();
        Map<Integer, Integer> imTypesCount = new HashMap<Integer, Integer>();

        // Every read and write below goes through the raw-contact URI of the handle and its child
        // directories.
        Uri contactUri = a_ContactHandle.getRawContactBasedUri();

        if (a_CoreValues != null)
        {
            iterator = a_CoreValues.valueSet().iterator();
            // Only STARRED, TIMES_CONTACTED, NAME_FORMATTED_NAME, PHOTO and BIRTHDAY are taken
            // from the core values and every other key is ignored. The casts expect an Integer, an
            // Integer, a String, a byte array and a String; a value of another type throws
            // ClassCastException.
            while (iterator.hasNext())
            {
                entry = iterator.next();
                // Starred
                if (entry.getKey() == "STARRED")
                {
                    newStarred = ((Integer)entry.getValue()).intValue();
                }
                else if (entry.getKey() == "TIMES_CONTACTED")
                {
                    newTimesContacted = ((Integer)entry.getValue()).intValue();
                }
                else if (entry.getKey() == "NAME_FORMATTED_NAME")
                {
                    // Create structured name
                    if (newName == null)
                    {
                        // The holder is created once, so a repeated name key overwrites Data1
                        // rather than adding a second name.
                        newName = new TDataType();
                    }

                    if (entry.getKey() == "NAME_FORMATTED_NAME")
                    {
                        newName.Data1 = (String)entry.getValue();
                    }
                }
                else if (entry.getKey() == "PHOTO")
                {
                    newPhotoData = (byte[])entry.getValue();
                }
                else if (entry.getKey() == "BIRTHDAY")
                {
                    newBirthday = (String)entry.getValue();
                }
            }
        }

        // Build the contact data
        if (a_DataKindValues != null)
        {
            // Each ContentValues describes one item and its KING key gives the ContactAccess kind;
            // getAsInteger returns null when that key is missing, and the intValue call then
            // throws NullPointerException.
            Iterator<ContentValues> viter = a_DataKindValues.iterator();
            while (viter.hasNext())
            {
                values = viter.next();
                iterator = values.valueSet().iterator();
                dataKind = values.getAsInteger("KING").intValue();
                // data is reset per item, so the entries of one ContentValues fill a single
                // holder, created on the first recognised key; an item with no recognised key adds
                // nothing.
                data = null;

                // Reset per item; an IM without an IM_PROTOCOL key keeps -1, so a label arriving
                // alone is stored as a custom protocol, and an IM with neither key keeps a null
                // Data2.
                int imProtocol = -1;
                while (iterator.hasNext())
                {
                    entry = iterator.next();

                    switch (dataKind)
                    {
                        case KIND_EMAIL:

                            if ((entry.getKey() == "EMAIL_DATA") || (entry.getKey() == "CONTACT_ACCESS_TYPE")
                                || (entry.getKey() == "EMAIL_LABEL"))
                            {
                                if (data == null)
                                {
                                    data = new TDataType();
                                    newEmails.add(data);
                                }

                                if (entry.getKey() == "EMAIL_DATA")
                                {
                                    data.Data1 = (String)entry.getValue();
                                }
                                else if (entry.getKey() == "CONTACT_ACCESS_TYPE")
                                {
                                    // Types are converted to native at parse time, so holders,
                                    // getData lookups and the stored TYPE column all speak native
                                    // values from here on.
                                    data.Type = ContactAccess15.toNativeType(KIND_EMAIL, ((Integer)entry.getValue()).intValue());
                                }
                                else if (entry.getKey() == "EMAIL_LABEL")
                                {
                                    data.Label = (String)entry.getValue();
                                }
                            }
                            break;

                        case KIND_ORGANIZATION:

                            if ((entry.getKey() == "ORGANIZATION_TITLE") || (entry.getKey() == "ORGANIZATION_COMPANY")
                                || (entry.getKey() == "CONTACT_ACCESS_TYPE") || (entry.getKey() == "ORGANIZATION_LABEL"))
                            {
                                if (data == null)
                                {
                                    data = new TDataType();
                                    newOrgs.add(data);
                                }

                                if (entry.getKey() == "ORGANIZATION_COMPANY")
                                {
                                    // Company goes to Data1 and title to Data2, the pair that the
                                    // organization comparison, update and insert below work with.
                                    data.Data1 = (String)entry.getValue();
                                }
                                else if (entry.getKey() == "ORGANIZATION_TITLE")
                                {
                                    data.Data2 = (String)entry.getValue();
                                }
                                else if (entry.getKey() == "CONTACT_ACCESS_TYPE")
                                {
                                    data.Type = ContactAccess15.toNativeType(KIND_ORGANIZATION, ((Integer)entry.getValue()).intValue());
                                }
                                else if (entry.getKey() == "ORGANIZATION_LABEL")
                                {
                                    data.Label = (String)entry.getValue();
                                }
                            }
                            break;

                        case KIND_PHONE:

                            if ((entry.getKey() == "PHONE_NUMBER") || (entry.getKey() == "CONTACT_ACCESS_TYPE")
                                || (entry.getKey() == "PHONE_LABEL"))
                            {
                                if (data == null)
                                {
                                    data = new TDataType();
                                    newPhones.add(data);
                                }

                                if (entry.getKey() == "PHONE_NUMBER")
                                {
                                    // The number is the only phone value compared and written
                                    // below; the label matters only for type 0.
                                    data.Data1 = (String)entry.getValue();
                                }
                                else if (entry.getKey() == "CONTACT_ACCESS_TYPE")
                                {
                                    data.Type = ContactAccess15.toNativeType(KIND_PHONE, ((Integer)entry.getValue()).intValue());
                                }
                                else if (entry.getKey() == "PHONE_LABEL")
                                {
                                    data.Label = (String)entry.getValue();
                                }
                            }
                            break;

                        case KIND_IM:
                            if ((entry.getKey() == "IM_DATA") || (entry.getKey() == "IM_PROTOCOL")
                                || (entry.getKey() == "IM_LABEL") || (entry.getKey() == "CONTACT_ACCESS_TYPE"))
                            {
                                if (data == null)
                                {
                                    data = new TDataType();
                                    newIms.add(data);
                                }

                                if (entry.getKey() == "IM_DATA")
                                {
                                    data.Data1 = (String)entry.getValue();
                                }
                                else if (entry.getKey() == "IM_PROTOCOL")
                                {
                                    // The protocol string is rebuilt both here and when the label
                                    // arrives, because ContentValues iteration order is not fixed;
                                    // whichever of the two keys comes last produces the final
                                    // Data2. Protocol 5 with any label gives the predefined Google
                                    // Talk encoding, while protocol -1 with label L gives the
                                    // custom protocol L.
                                    imProtocol = ((Integer)entry.getValue()).intValue();
                                    data.Data2 = ContactAccess15.toNativeProtocol(imProtocol, data.Label);
                                }
                                else if (entry.getKey() == "CONTACT_ACCESS_TYPE")
                                {
                                    data.Type = ContactAccess15.toNativeType(KIND_IM, ((Integer)entry.getValue()).intValue());
                                }
                                else if (entry.getKey() == "IM_LABEL")
                                {
                                    data.Label = (String)entry.getValue();
                                    data.Data2 = ContactAccess15.toNativeProtocol(imProtocol, data.Label);
                                }
                            }
                            break;

                        case KIND_POSTAL:

                            if ((entry.getKey() == "CONTACT_ACCESS_TYPE") || (entry.getKey() == "POSTAL_LABEL")
                                || (entry.getKey() == "POSTAL_POBOX") || (entry.getKey() == "POSTAL_STREET")
                                || (entry.getKey() == "POSTAL_CITY") || (entry.getKey() == "POSTAL_REGION")
                                || (entry.getKey() == "POSTAL_POSTCODE") || (entry.getKey() == "POSTAL_COUNTRY"))
                            {
                                if (data == null)
                                {
                                    data = new TDataType();
                                    newAddress.add(data);
                                }

                                // Each address part has its own slot: PO box in Data1, street in
                                // Data3, city Data4, region Data5, postcode Data6 and country
                                // Data7, with Data2 unused. Only the street reaches the provider
                                // below, as the DATA column.
                                if (entry.getKey() == "POSTAL_LABEL")
                                {
                                    data.Label = (String)entry.getValue();
                                }
                                else if (entry.getKey() == "CONTACT_ACCESS_TYPE")
                                {
                                    data.Type = ContactAccess15.toNativeType(KIND_POSTAL, ((Integer)entry.getValue()).intValue());
                                }
                                else if (entry.getKey() == "POSTAL_POBOX")
                                {
                                    data.Data1 = (String)entry.getValue();
                                }
                                else if (entry.getKey() == "POSTAL_STREET")
                                {
                                    data.Data3 = (String)entry.getValue();
                                }
                                else if (entry.getKey() == "POSTAL_CITY")
                                {
                                    data.Data4 = (String)entry.getValue();
                                }
                                else if (entry.getKey() == "POSTAL_REGION")
                                {
                                    data.Data5 = (String)entry.getValue();
                                }
                                else if (entry.getKey() == "POSTAL_POSTCODE")
                                {
                                    data.Data6 = (String)entry.getValue();
                                }
                                else if (entry.getKey() == "POSTAL_COUNTRY")
                                {
                                    data.Data7 = (String)entry.getValue();
                                }
                            }
                            break;

                        case KIND_WEBSITE:
                            if (entry.getKey() == "URL")
                            {
                                key = entry.getKey();
                            }
                            break;

                        case KIND_NICKNAME:
                            if (entry.getKey() == "NICKNAME")
                            {
                                key = (String)entry.getValue();
                            }
                        // NOTE sets newNote, which the core phase writes into the people row.
                        case KIND_NOTE:
                            if (entry.getKey() == "NOTE")
                            {
                                newNote = (String)entry.getValue();
                            }
                            break;

                        default:
                            break;
                    }
                }
            }
        }

        // Now create/update contact/data
        values = new ContentValues(3);

        // Without core values the people row, photo and birthday are left untouched and only the
        // child tables are reconciled.
        if (a_CoreValues != null)
        {
            // Manage name
            if ((newName != null) && (newName.Data1 != null))
            {
                // A name that arrived always replaces the stored one.
                values.put(Contacts.People.NAME, newName.Data1);
            }
            else if (a_Merge == false)
            {
                // A replace without a name writes an empty name; a merge without one keeps the
                // stored name.
                values.put(Contacts.People.NAME, "");
            }

            // In a replace NOTES is written even when newNote is null, storing a null note; in a
            // merge it is written only when a note arrived.
            if ((!a_Merge) || (newNote != null))
            {
                values.put(Contacts.People.NOTES, newNote);
            }

            // Add starred value
            if (a_Merge == false)
            {
                // Starred and times-contacted are only written in a replace, so a merge never
                // changes them even when STARRED arrived. newStarred defaults to 0, so a replace
                // without STARRED unstars the contact.
                values.put(Contacts.People.STARRED, newStarred);
                if (newTimesContacted >= 0)
                {
                    values.put(Contacts.People.TIMES_CONTACTED, newTimesContacted);
                }
            }

            // Update the contact
            if ((values.size() > 0)
                && (mContext.getContentResolver().update(contactUri, values, null, null) == 0))
            {
                // An update that matches no row means the people row is gone, and the method stops
                // before the photo, birthday and child rows; when values holds nothing, the update
                // and this check are both skipped.
                return false;
            }

            // Manage photo
            if ((!a_Merge) || (newPhotoData != null))
            {
                // In a replace the photo helper is called even when newPhotoData is null, passing
                // null for the photo; a merge changes it only when photo bytes arrived.
                Contacts.People.setPhotoData(mContext.getContentResolver(), contactUri, newPhotoData);
            }

            // synchronize the birthday

            Uri uri = contactUri.buildUpon().appendPath(
                Contacts.People.Extensions.CONTENT_DIRECTORY).build();

            // Only the first stored BIRTHDAY row is looked at; columns come back as id, name and
            // value at positions 0, 1 and 2.
            Cursor cur = mContext.getContentResolver().query(uri,
                new String[] {
                    Contacts.People.Extensions._ID, Contacts.People.Extensions.NAME,
                    Contacts.People.Extensions.VALUE}, Contacts.People.Extensions.NAME + "=?",
                new String[] {EXTENSIONS_BIRTHDAY}, null);
            // A null cursor skips straight to the insert step, which then adds the birthday when
            // one arrived.
            if (cur != null)
            {
                // No birthday row stored.
                if (cur.moveToFirst())
                {
                    id = cur.getLong(0);
                    String dataBirthday = cur.getString(1);
                    // The name check repeats the selection's filter on the value read back; only
                    // when it passes is the stored row treated as the birthday.
                    if ((dataBirthday != null) && (dataBirthday.equals(EXTENSIONS_BIRTHDAY)))
                    {
                        // An unchanged birthday is left alone.
                        if ((cur.getString(2) == null) || (!cur.getString(2).equals(newBirthday)))
                        {
                            // An empty or null incoming birthday deletes the stored row in both
                            // modes, since it differs from any stored value; a different non-empty
                            // value overwrites the row only in a replace.
                            if (TextUtils.isEmpty(newBirthday))
                            {
                                mContext.getContentResolver().delete(
                                    ContentUris.withAppendedId(Contacts.Extensions.CONTENT_URI, id), null, null);
                            }
                            else if (!a_Merge)
                            {
                                // A full replace overwrites the value; a merge leaves it.
                                values = new ContentValues(1);
                                values.put(Contacts.People.Extensions.VALUE, newBirthday);
                                mContext.getContentResolver().update(
                                    ContentUris.withAppendedId(Contacts.Extensions.CONTENT_URI, id), values, null, null);
                            }
                        }
                        // Set whether or not anything was written, so the insert step never adds a
                        // second BIRTHDAY row next to a stored one, including when the stored row
                        // was just deleted.
                        birthdayDone = true;
                    }
                }
                cur.close();
            }

            // Insert when no birthday row was stored and one was sent.
            if ((!birthdayDone) && (!TextUtils.isEmpty(newBirthday)))
            {
                // Add it
                uri = contactUri.buildUpon().appendPath(Contacts.People.Extensions.CONTENT_DIRECTORY).build();
                // Reached only when no stored birthday row was found; the insert happens in merge
                // and replace alike.
                values = new ContentValues(2);
                values.put(Contacts.People.Extensions.NAME, EXTENSIONS_BIRTHDAY);
                values.put(Contacts.People.Extensions.VALUE, newBirthday);
                mContext.getContentResolver().insert(uri, values);
            }
        }

        // get uri
        Uri uri = contactUri.buildUpon().appendPath(Contacts.Organizations.CONTENT_DIRECTORY).build();
        // Holders added to orgTypes have been settled against a stored row and are skipped by the
        // insert step; TDataType does not override equals, so contains matches only the same
        // holder instance.
        orgTypes = new ArrayList<TDataType>(newOrgs.size());
        // Columns come back as id, type, company, title and label at positions 0 to 4, the indexes
        // the comparisons below use.
        Cursor cur = mContext.getContentResolver().query(uri,
            new String[] {Contacts.Organizations._ID, Contacts.Organizations.TYPE,
                Contacts.Organizations.COMPANY, Contacts.Organizations.TITLE,
                Contacts.Organizations.LABEL}, null, null, null);
        // set update operation
        if (cur != null)
        {
            // With no stored organization rows every incoming holder reaches the insert step.
            if (cur.moveToFirst())
            {
                do
                {
                    id = cur.getLong(0);
                    contactType = new Integer(cur.getInt(1));
                    // count is the 1-based number of stored rows of this type seen so far, so
                    // getData gets count - 1. With stored rows work, work and incoming work A,
                    // other B, work C, the first stored work row pairs with A and the second with
                    // C.
                    count = orgTypesCount.get(contactType);
                    if (count == null)
                    {
                        count = new Integer(1);
                    }
                    else
                    {
                        count = new Integer(count.intValue() + 1);
                    }
                    orgTypesCount.put(contactType, count);
                    data = getData(newOrgs, cur.getInt(1), count.intValue() - 1);
                    // A stored row with no incoming counterpart is deleted in a replace and left
                    // in place in a merge.
                    if (data != null)
                    {
                        // A row counts as unchanged when company and title are equal and, for the
                        // custom type 0, the label too; other types ignore the label. A stored
                        // null company or title never counts as unchanged.
                        if ((cur.getString(2) != null) && (cur.getString(2).equals(data.Data1))
                            && (cur.getString(3) != null) && (cur.getString(3).equals(data.Data2))
                            && ((data.Type != 0) || (cur.getString(4).equals(data.Label))))
                        {
                            // Dont overwrite this one it is the same
                            orgTypes.add(data);
                        }
                        else if (TextUtils.isEmpty(data.Data1) && TextUtils.isEmpty(data.Data2))
                        {
                            // Remove it
                            orgTypes.add(data);
                            // A holder with neither company nor title clears its paired row in
                            // both modes and is marked settled so it is not inserted again.
                            mContext.getContentResolver().delete(ContentUris.withAppendedId(Contacts.Organizations.CONTENT_URI, id), null, null);
                        }
                        else if (!a_Merge)
                        {
                            // values still holds earlier content, so it is cleared before
                            // receiving company, title and, for type 0, the label; the type is not
                            // rewritten because pairing already matched it. A differing holder in
                            // a merge falls past this branch unmarked and is inserted below as an
                            // extra row instead of replacing the stored one.
                            values.clear();
                            values.put(Contacts.Organizations.COMPANY, data.Data1);
                            values.put(Contacts.Organizations.TITLE, data.Data2);
                            if (data.Type == 0)
                            {
                                values.put(Contacts.Organizations.LABEL, data.Label);
                            }
                            orgTypes.add(data);
                            mContext.getContentResolver().update(ContentUris.withAppendedId(Contacts.Organizations.CONTENT_URI, id), values, null, null);
                        }
                    }
                    else if (!a_Merge)
                    {
                        // Remove it
                        mContext.getContentResolver().delete(ContentUris.withAppendedId(Contacts.Organizations.CONTENT_URI, id), null, null);
                    }
                } while (cur.moveToNext());
            }
            // Closed once every stored organization row has been visited.
            cur.close();
        }
        // Add the organizations not matched above
        if (!newOrgs.isEmpty())
        {
            // Unmarked holders become new rows, except those with neither company nor title; all
            // go in through one bulkInsert on the person's organizations directory.
            valuesList = new ArrayList<ContentValues>();
            for (TDataType localDataType : newOrgs)
            {
                if ((!orgTypes.contains(localDataType))
                    && ((localDataType.Data1 != null) || (localDataType.Data2 != null)))
                {
                    values = new ContentValues(3);

                    values.put(Contacts.Organizations.TYPE, localDataType.Type);
                    // The label is stored only with the custom type 0, the same rule every insert
                    // and update in this class follows.
                    if (localDataType.Type == 0)
                    {
                        values.put(Contacts.Organizations.LABEL, localDataType.Label);
                    }

                    values.put(Contacts.Organizations.COMPANY, localDataType.Data1);
                    values.put(Contacts.Organizations.TITLE, localDataType.Data2);

                    valuesList.add(values);
                }
            }

            // bulkInsert is skipped when every holder was settled or empty.
            if (!valuesList.isEmpty())
            {
                ContentValues[] valuesArray = new ContentValues[valuesList.size()];
                valuesList.toArray(valuesArray);
                mContext.getContentResolver().bulkInsert(uri, valuesArray);
                valuesList.clear();
            }
        }
        // get uri
        uri = contactUri.buildUpon().appendPath(Contacts.People.Phones.CONTENT_DIRECTORY).build();
        // Phones follow the same pairing as organizations: per native type, the n-th stored phone
        // is matched with the n-th incoming phone of that type and compared on number and, for
        // type 0, label.
        phoneTypes = new ArrayList<TDataType>(newPhones.size());
        cur = mContext.getContentResolver().query(uri,
            new String[] {Contacts.People.Phones._ID, Contacts.People.Phones.TYPE,
                Contacts.People.Phones.NUMBER, Contacts.People.Phones.LABEL}, null, null, null);

        if (cur != null)
        {
            // Columns by position: 0 id, 1 type, 2 number, 3 label.
            if (cur.moveToFirst())
            {
                do
                {
                    id = cur.getLong(0);
                    contactType = new Integer(cur.getInt(1));

                    count = phoneTypesCount.get(contactType);
                    if (count == null)
                    {
                        count = new Integer(1);
                    }
                    else
                    {
                        count = new Integer(count.intValue() + 1);
                    }
                    phoneTypesCount.put(contactType, count);
                    // getData receives the stored row's native type, which equals the holder types
                    // because those were converted at parse time.
                    data = getData(newPhones, cur.getInt(1), count.intValue() - 1);
                    if (data != null)
                    {
                        // An equal number, plus an equal label for a custom row, keeps the row; an
                        // empty incoming number deletes it; otherwise a replace rewrites number
                        // and label but not the type, which pairing already matched.
                        if ((cur.getString(2) != null) && (cur.getString(2).equals(data.Data1))
                            && ((data.Type != 0) || (cur.getString(3).equals(data.Label))))
                        {
                            // Dont overwrite this one it is the same
                            phoneTypes.add(data);
                        }
                        else if (TextUtils.isEmpty(data.Data1))
                        {
                            // Remove it
                            phoneTypes.add(data);
                            // Child rows are addressed as the person's phones directory plus the
                            // row id.
                            mContext.getContentResolver().delete(ContentUris.withAppendedId(uri, id), null, null);
                        }
                        else if (!a_Merge)
                        {
                            // values is cleared before each rewrite because the same object
                            // carries over from earlier writes.
                            values.clear();
                            values.put(Contacts.People.Phones.NUMBER, data.Data1);
                            if (data.Type == 0)
                            {
                                values.put(Contacts.People.Phones.LABEL, data.Label);
                            }

                            phoneTypes.add(data);
                            mContext.getContentResolver().update(ContentUris.withAppendedId(uri, id), values, null, null);
                        }
                    }
                    else if (!a_Merge)
                    {
                        // Remove it
                        mContext.getContentResolver().delete(ContentUris.withAppendedId(uri, id), null, null);
                    }
                } while (cur.moveToNext());
            }
            cur.close();
        }

        // Add the phones not matched above
        if (!newPhones.isEmpty())
        {
            // Unmarked phones with a non-null number become new rows; an empty but non-null number
            // still passes this test, while a paired holder with an empty number caused a deletion
            // above instead.
            valuesList = new ArrayList<ContentValues>();
            for (TDataType localDataType : newPhones)
            {
                if ((!phoneTypes.contains(localDataType)) && (localDataType.Data1 != null))
                {
                    values = new ContentValues(2);

                    values.put(Contacts.People.Phones.TYPE, localDataType.Type);
                    if (localDataType.Type == 0)
                    {
                        values.put(Contacts.People.Phones.LABEL, localDataType.Label);
                    }
                    values.put(Contacts.People.Phones.NUMBER, localDataType.Data1);

                    valuesList.add(values);
                }
            }

            // One bulkInsert on the phones directory; skipped when nothing is pending.
            if (!valuesList.isEmpty())
            {
                ContentValues[] valuesArray = new ContentValues[valuesList.size()];
                valuesList.toArray(valuesArray);
                mContext.getContentResolver().bulkInsert(uri, valuesArray);
                valuesList.clear();
            }
        }

        // get uri
        uri = contactUri.buildUpon().appendPath(Contacts.People.ContactMethods.CONTENT_DIRECTORY).build();
        // Emails, addresses and IMs share one query and one settled list; each kind keeps its own
        // per-type counter, so positions are counted within kind and type together.
        methodTypes = new ArrayList<TDataType>(newEmails.size() + newAddress.size() + newIms.size());
        // Columns by position: 0 id, 1 kind, 2 type, 3 data, 4 label, 5 aux data.
        cur = mContext.getContentResolver().query(uri,
            new String[] {Contacts.People.ContactMethods._ID, Contacts.People.ContactMethods.KIND,
                Contacts.People.ContactMethods.TYPE, Contacts.People.ContactMethods.DATA,
                Contacts.People.ContactMethods.LABEL, Contacts.People.ContactMethods.AUX_DATA}, null,
            null, null);

        // set update operation: emails, then postal addresses, then IM
        if (cur != null)
        {
            // With no stored method rows, every incoming email, address and IM reaches the insert
            // step.
            if (cur.moveToFirst())
            {
                do
                {
                    id = cur.getLong(0);
                    // The native kind read here selects which incoming list and which counter the
                    // row is paired against.
                    final int kind = cur.getInt(1);
                    switch (kind)
                    {
                        case Contacts.KIND_EMAIL:
                            contactType = new Integer(cur.getInt(2));
                            count = emailTypesCount.get(contactType);
                            if (count == null)
                            {
                                count = new Integer(1);
                            }
                            else
                            {
                                count = new Integer(count.intValue() + 1);
                            }
                            emailTypesCount.put(contactType, count);

                            // Stored email rows are paired with incoming emails of the same native
                            // type by position, exactly as phones are.
                            data = getData(newEmails, cur.getInt(2), count.intValue() - 1);

                            if (data != null)
                            {
                                // Emails compare DATA with Data1 and, for type 0, the label.
                                if ((cur.getString(3) != null) && (cur.getString(3).equals(data.Data1))
                                        && ((data.Type != 0) || (cur.getString(4).equals(data.Label))))

                                {
                                    // Dont overwrite this one it is the same
                                    methodTypes.add(data);
                                }
                                else if (TextUtils.isEmpty(data.Data1))
                                {
                                    // Remove it
                                    methodTypes.add(data);
                                    mContext.getContentResolver().delete(ContentUris.withAppendedId(uri, id), null, null);
                                }
                                else if (!a_Merge)
                                {
                                    values.clear();
                                    values.put(Contacts.People.ContactMethods.DATA, data.Data1);
                                    if (data.Type == 0)
                                    {
                                        values.put(Contacts.People.ContactMethods.LABEL, data.Label);
                                    }

                                    methodTypes.add(data);
                                    mContext.getContentResolver().update(ContentUris.withAppendedId(uri, id), values, null, null);
                                }
                            }
                            else if (!a_Merge)
                            {
                                // Remove it
                                mContext.getContentResolver().delete(ContentUris.withAppendedId(uri, id), null, null);
                            }

                            break;

                        case Contacts.KIND_POSTAL:
                            contactType = new Integer(cur.getInt(2));
                            count = addrTypesCount.get(contactType);
                            if (count == null)
                            {
                                count = new Integer(1);
                            }
                            else
                            {
                                count = new Integer(count.intValue() + 1);
                            }
                            addrTypesCount.put(contactType, count);

                            // Addresses pair on native type like emails but use their own counter,
                            // so email positions never affect address positions.
                            data = getData(newAddress, cur.getInt(2), count.intValue() - 1);

                            if (data != null)
                            {
                                // Addresses are compared and written through the street in Data3
                                // alone, since DATA holds a single string; the PO box, city,
                                // region, postcode and country parsed above never reach the
                                // provider.
                                if ((cur.getString(3) != null) && (cur.getString(3).equals(data.Data3))
                                        && ((data.Type != 0) || (cur.getString(4).equals(data.Label))))

                                {
                                    // Dont overwrite this one it is the same
                                    methodTypes.add(data);
                                }
                                else if (TextUtils.isEmpty(data.Data3))
                                {
                                    // Remove it
                                    methodTypes.add(data);
                                    // An empty incoming street removes the stored address in both
                                    // modes.
                                    mContext.getContentResolver().delete(ContentUris.withAppendedId(uri, id), null, null);
                                }
                                else if (!a_Merge)
                                {
                                    values.clear();
                                    values.put(Contacts.People.ContactMethods.DATA, data.Data3);
                                    if (data.Type == 0)
                                    {
                                        values.put(Contacts.People.ContactMethods.LABEL, data.Label);
                                    }
                                    methodTypes.add(data);
                                    mContext.getContentResolver().update(ContentUris.withAppendedId(uri, id), values, null, null);
                                }
                            }
                            else if (!a_Merge)
                            {
                                // Remove it
                                mContext.getContentResolver().delete(ContentUris.withAppendedId(uri, id), null, null);
                            }

                            break;

                        case Contacts.KIND_IM:
                            contactType = new Integer(cur.getInt(2));
                            count = imTypesCount.get(contactType);
                            if (count == null)
                            {
                                count = new Integer(1);
                            }
                            else
                            {
                                count = new Integer(count.intValue() + 1);
                            }
                            imTypesCount.put(contactType, count);

                            // IM rows pair on native type with their own counter, independent of
                            // emails and addresses.
                            data = getData(newIms, cur.getInt(2), count.intValue() - 1);

                            if (data != null)
                            {
                                // IMs also compare AUX_DATA, the encoded protocol, so the same
                                // handle under another protocol is not treated as unchanged.
                                if ((cur.getString(3) != null) && (cur.getString(3).equals(data.Data1))
                                    && ((cur.getString(5) != null) && (cur.getString(5).equals(data.Data2))
                                    && ((data.Type != 0) || (cur.getString(4).equals(data.Label)))))

                                {
                                    // Dont overwrite this one it is the same
                                    methodTypes.add(data);
                                }
                                else if ((TextUtils.isEmpty(data.Data1)) || (TextUtils.isEmpty(data.Data2)))
                                {
                                    // Remove it
                                    methodTypes.add(data);
                                    // A missing handle or a missing protocol removes the stored IM
                                    // in both modes.
                                    mContext.getContentResolver().delete(ContentUris.withAppendedId(uri, id), null, null);
                                }
                                else if (!a_Merge)
                                {
                                    values.clear();
                                    values.put(Contacts.People.ContactMethods.DATA, data.Data1);
                                    values.put(Contacts.People.ContactMethods.AUX_DATA, data.Data2);
                                    // Unlike the other method kinds the IM rewrite also writes
                                    // TYPE; pairing matched it already, so the stored type does
                                    // not change.
                                    values.put(Contacts.People.ContactMethods.TYPE, data.Type);
                                    if (data.Type == 0)
                                    {
                                        values.put(Contacts.People.ContactMethods.LABEL, data.Label);
                                    }

                                    methodTypes.add(data);
                                    mContext.getContentResolver().update(ContentUris.withAppendedId(uri, id), values, null, null);
                                }
                            }
                            else if (!a_Merge)
                            {
                                // Remove it
                                mContext.getContentResolver().delete(ContentUris.withAppendedId(uri, id), null, null);
                            }

                            // Stored rows of any other kind are neither paired nor deleted, even
                            // in a replace.
                            break;
                    }

                } while (cur.moveToNext());
            }
            cur.close();
        }

        // valuesList is still null here when no organization or phone holder existed; it is
        // created only if a method holder is pending and is otherwise cleared for reuse. When it
        // stays null the final insert is skipped.
        if ((valuesList == null) && ((!newEmails.isEmpty()) || (!newAddress.isEmpty()) || (!newIms.isEmpty())))
        {
            valuesList = new ArrayList<ContentValues>();
        }
        else if (valuesList != null)
        {
            valuesList.clear();
        }

        // Add emails
        if (newEmails.size() > 0)
        {
            // Unmarked emails with a non-null address are queued; each row carries KIND because
            // the contact-methods directory mixes three kinds.
            for (TDataType localDataType : newEmails)
            {
                if ((!methodTypes.contains(localDataType)) && (localDataType.Data1 != null))
                {
                    values = new ContentValues(3);

                    values.put(Contacts.People.ContactMethods.KIND, Contacts.KIND_EMAIL);

                    values.put(Contacts.People.ContactMethods.TYPE, localDataType.Type);
                    if (localDataType.Type == 0)
                    {
                        values.put(Contacts.People.ContactMethods.LABEL, localDataType.Label);
                    }

                    values.put(Contacts.People.ContactMethods.DATA, localDataType.Data1);

                    valuesList.add(values);
                }
            }
        }

        // Add address
        if (newAddress.size() > 0)
        {
            for (TDataType localDataType : newAddress)
            {
                // Unmarked addresses are queued only when their street is non-null, and the street
                // becomes DATA.
                if ((!methodTypes.contains(localDataType)) && (localDataType.Data3 != null))
                {
                    values = new ContentValues(3);

                    values.put(Contacts.People.ContactMethods.KIND, Contacts.KIND_POSTAL);

                    values.put(Contacts.People.ContactMethods.TYPE, localDataType.Type);
                    if (localDataType.Type == 0)
                    {
                        values.put(Contacts.People.ContactMethods.LABEL, localDataType.Label);
                    }

                    values.put(Contacts.People.ContactMethods.DATA, localDataType.Data3);

                    valuesList.add(values);
                }
            }
        }

        // Add IM
        if (newIms.size() > 0)
        {
            for (TDataType localDataType : newIms)
            {
                // Unmarked IMs with a non-null handle are queued together with their protocol.
                if ((!methodTypes.contains(localDataType)) && (localDataType.Data1 != null))
                {
                    values = new ContentValues(4);

                    values.put(Contacts.People.ContactMethods.KIND, Contacts.KIND_IM);

                    values.put(Contacts.People.ContactMethods.TYPE, localDataType.Type);
                    if (localDataType.Type == 0)
                    {
                        values.put(Contacts.People.ContactMethods.LABEL, localDataType.Label);
                    }

                    values.put(Contacts.People.ContactMethods.DATA, localDataType.Data1);
                    // The protocol goes to AUX_DATA; an IM that arrived with neither protocol nor
                    // label stores null there.
                    values.put(Contacts.People.ContactMethods.AUX_DATA, localDataType.Data2);

                    valuesList.add(values);
                }
            }
        }

        // One bulkInsert covers all pending emails, addresses and IMs on the contact-methods
        // directory.
        if ((valuesList != null) && (valuesList.size() > 0))
        {
            ContentValues[] valuesArray = new ContentValues[valuesList.size()];
            valuesList.toArray(valuesArray);
            mContext.getContentResolver().bulkInsert(uri, valuesArray);
            valuesList.clear();
        }

        // Sent on every path that reaches the end, with the raw-contact URI as data; the early
        // false return sends nothing.
        Intent intent = new Intent(ACTION_UPDATE_CONTACT, contactUri);
        sendBroadcast(intent);

        // true only says the method got to the end; the counts of the individual child updates,
        // deletes and inserts are not checked.
        return true;
    }
    /**
     * {@inheritDoc}
     */
    @Override
    public List<ContactHandle> add(final ContactAccount a_ContactAccount, final List<ContentValues> a_CoreValues,
        List<List<ContentValues>> a_DataKindValues, boolean isSyncAdapter)
    {
        // A Java assert only checks when assertions are enabled; otherwise a shorter
        // a_DataKindValues throws IndexOutOfBoundsException inside the loop and extra entries in
        // it are ignored.
        assert (a_CoreValues.size() == a_DataKindValues.size());
        int size = a_CoreValues.size();
        List<ContactHandle> res = new ArrayList<ContactHandle>();
        for (int i = 0; i < size; i++)
        {
            // Each pair goes through the broadcasting single add; a failed insert puts the empty
            // handle at that index, so the result stays index-aligned with the input.
            res.add(i, add(a_ContactAccount, a_CoreValues.get(i), a_DataKindValues.get(i)));
        }
        return res;
    }
    /**
     * {@inheritDoc}
     */
    @Override
    public ContactHandle add(final ContactAccount a_ContactAccount, final ContentValues a_CoreValues,
        final List<ContentValues> a_DataKindValues)
    {
        // Broadcasting on and not as a sync adapter.
        return add(a_ContactAccount, a_CoreValues, a_DataKindValues, true, false);
    }
    /**
     * {@inheritDoc}
     */
    @Override
    public ContactHandle add(final ContactAccount a_ContactAccount, final ContentValues a_CoreValues,
            final List<ContentValues> a_DataKindValues, final boolean sendBroadcast, final boolean isSyncAdapter)
    {
        // Parses exactly like update, then inserts instead of reconciling: the people row first,
        // because every child row is inserted under its URI.
        int kind;
        // Set once a birthday row was inserted, to raise the birthday broadcast at the end.
        boolean hasBirthday = false;
        Map.Entry<String, Object> entry;
        Iterator<Map.Entry<String, Object>> iterator = null;

        // For FirstLastName
        TDataType newName = null;

        // For Photo
        byte[] newPhotoData = null;

        // For Starred/Favorite
        int newStarred = 0;
        // Init to -1, so that if we don't receive TIMES_CONTACTED, we will not change anything
        int newTimesContacted = -1;

        String newNote = null;
        ArrayList<TDataType> newOrgs = new ArrayList<TDataType>();
        ArrayList<TDataType> newPhones = new ArrayList<TDataType>();
        ArrayList<TDataType> newEmails = new ArrayList<TDataType>();
        ArrayList<TDataType> newAddress = new ArrayList<TDataType>();
        ArrayList<TDataType> newIms = new ArrayList<TDataType>();
        String newBirthday = null;
        ContentValues values;
        List<ContentValues> valuesList = null;

        // Build core data
        iterator = a_CoreValues.valueSet().iterator();
        // a_CoreValues must be non-null here, unlike in update, or valueSet throws
        // NullPointerException.
        while (iterator.hasNext())
        {
            entry = iterator.next();
            if (entry.getKey() == "STARRED")
            {
                newStarred = ((Integer)entry.getValue()).intValue();
            }
            else if (entry.getKey() == "TIMES_CONTACTED")
            {
                newTimesContacted = ((Integer)entry.getValue()).intValue();
            }
            else if (entry.getKey() == "NAME_FORMATTED_NAME")
            {
                // Create structured name
                if (newName == null)
                {
                    newName = new TDataType();
                }

                if (entry.getKey() == "NAME_FORMATTED_NAME")
                {
                    newName.Data1 = (String)entry.getValue();
                }
            }
            else if (entry.getKey() == "PHOTO")
            {
                newPhotoData = (byte[])entry.getValue();
            }
            else if (entry.getKey() == "BIRTHDAY")
            {
                newBirthday = (String)entry.getValue();
            }
        }

        // Build the data
        if (a_DataKindValues != null)
        {
            TDataType data = null;
            Iterator<ContentValues> viter = a_DataKindValues.iterator();
            int imProtocol;
            while (viter.hasNext())
            {
                values = viter.next();
                iterator = values.valueSet().iterator();
                // The per-item parsing below mirrors update key for key, so a change in the key
                // handling has to be made in both methods.
                kind = values.getAsInteger("KING").intValue();
                data = null;
                imProtocol = -1;
                while (iterator.hasNext())
                {
                    entry = iterator.next();
                    switch (kind)
                    {
                        case KIND_EMAIL:

                            if ((entry.getKey() == "EMAIL_DATA") || (entry.getKey() == "CONTACT_ACCESS_TYPE")
                                || (entry.getKey() == "EMAIL_LABEL"))
                            {
                                if (data == null)
                                {
                                    data = new TDataType();
                                    newEmails.add(data);
                                }

                                if (entry.getKey() == "EMAIL_DATA")
                                {
                                    data.Data1 = (String)entry.getValue();
                                }
                                else if (entry.getKey() == "CONTACT_ACCESS_TYPE")
                                {
                                    data.Type = ContactAccess15.toNativeType(KIND_EMAIL, ((Integer)entry.getValue()).intValue());
                                }
                                else if (entry.getKey() == "EMAIL_LABEL")
                                {
                                    data.Label = (String)entry.getValue();
                                }
                            }
                            break;

                        case KIND_ORGANIZATION:
                            if ((entry.getKey() == "ORGANIZATION_TITLE") || (entry.getKey() == "ORGANIZATION_COMPANY")
                                || (entry.getKey() == "CONTACT_ACCESS_TYPE") || (entry.getKey() == "ORGANIZATION_LABEL"))
                            {
                                if (data == null)
                                {
                                    data = new TDataType();
                                    newOrgs.add(data);
                                }

                                if (entry.getKey() == "ORGANIZATION_COMPANY")
                                {
                                    data.Data1 = (String)entry.getValue();
                                }
                                else if (entry.getKey() == "ORGANIZATION_TITLE")
                                {
                                    data.Data2 = (String)entry.getValue();
                                }
                                else if (entry.getKey() == "CONTACT_ACCESS_TYPE")
                                {
                                    data.Type = ContactAccess15.toNativeType(KIND_ORGANIZATION, ((Integer)entry.getValue()).intValue());
                                }
                                else if (entry.getKey() == "ORGANIZATION_LABEL")
                                {
                                    data.Label = (String)entry.getValue();
                                }
                            }
                            break;

                        case KIND_PHONE:

                            if ((entry.getKey() == "PHONE_NUMBER") || (entry.getKey() == "CONTACT_ACCESS_TYPE")
                                || (entry.getKey() == "PHONE_LABEL"))
                            {
                                if (data == null)
                                {
                                    data = new TDataType();
                                    newPhones.add(data);
                                }

                                if (entry.getKey() == "PHONE_NUMBER")
                                {
                                    data.Data1 = (String)entry.getValue();
                                }
                                else if (entry.getKey() == "CONTACT_ACCESS_TYPE")
                                {
                                    data.Type = ContactAccess15.toNativeType(KIND_PHONE, ((Integer)entry.getValue()).intValue());
                                }
                                else if (entry.getKey() == "PHONE_LABEL")
                                {
                                    data.Label = (String)entry.getValue();
                                }
                            }
                            break;

                        case KIND_IM:
                            if ((entry.getKey() == "IM_DATA") || (entry.getKey() == "IM_PROTOCOL")
                                || (entry.getKey() == "IM_LABEL") || (entry.getKey() == "CONTACT_ACCESS_TYPE"))
                            {
                                if (data == null)
                                {
                                    data = new TDataType();
                                    newIms.add(data);
                                }

                                if (entry.getKey() == "IM_DATA")
                                {
                                    data.Data1 = (String)entry.getValue();
                                }
                                else if (entry.getKey() == "IM_PROTOCOL")
                                {
                                    imProtocol = ((Integer)entry.getValue()).intValue();
                                    data.Data2 = ContactAccess15.toNativeProtocol(imProtocol, data.Label);
                                }
                                else if (entry.getKey() == "CONTACT_ACCESS_TYPE")
                                {
                                    data.Type = ContactAccess15.toNativeType(KIND_IM, ((Integer)entry.getValue()).intValue());
                                }
                                else if (entry.getKey() == "IM_LABEL")
                                {
                                    data.Label = (String)entry.getValue();
                                    data.Data2 = ContactAccess15.toNativeProtocol(imProtocol, data.Label);
                                }
                            }
                            break;

                        case KIND_POSTAL:

                            if ((entry.getKey() == "CONTACT_ACCESS_TYPE") || (entry.getKey() == "POSTAL_LABEL")
                                || (entry.getKey() == "POSTAL_POBOX") || (entry.getKey() == "POSTAL_STREET")
                                || (entry.getKey() == "POSTAL_CITY") || (entry.getKey() == "POSTAL_REGION")
                                || (entry.getKey() == "POSTAL_POSTCODE") || (entry.getKey() == "POSTAL_COUNTRY"))
                            {
                                if (data == null)
                                {
                                    data = new TDataType();
                                    newAddress.add(data);
                                }

                                if (entry.getKey() == "CONTACT_ACCESS_TYPE")
                                {
                                    data.Type = ContactAccess15.toNativeType(KIND_POSTAL, ((Integer)entry.getValue()).intValue());
                                }
                                else if (entry.getKey() == "POSTAL_LABEL")
                                {
                                    data.Label = (String)entry.getValue();
                                }
                                else if (entry.getKey() == "POSTAL_POBOX")
                                {
                                    data.Data1 = (String)entry.getValue();
                                }
                                else if (entry.getKey() == "POSTAL_STREET")
                                {
                                    data.Data3 = (String)entry.getValue();
                                }
                                else if (entry.getKey() == "POSTAL_CITY")
                                {
                                    data.Data4 = (String)entry.getValue();
                                }
                                else if (entry.getKey() == "POSTAL_REGION")
                                {
                                    data.Data5 = (String)entry.getValue();
                                }
                                else if (entry.getKey() == "POSTAL_POSTCODE")
                                {
                                    data.Data6 = (String)entry.getValue();
                                }
                                else if (entry.getKey() == "POSTAL_COUNTRY")
                                {
                                    data.Data7 = (String)entry.getValue();
                                }
                            }
                            break;

                        case KIND_WEBSITE:
                            if (entry.getKey() == "URL")
                            {
                                String key = entry.getKey();
                            }
                            break;

                        case KIND_NICKNAME:
                            if (entry.getKey() == "NICKNAME")
                            {
                                String value = (String)entry.getValue();
                            }
                        case KIND_NOTE:
                            if (entry.getKey() == "NOTE")
                            {
                                newNote = (String)entry.getValue();
                            }
                            break;

                        default:
                            break;
                    }
                }
            }
        }

        // The people row always receives a NAME, empty when none arrived, and STARRED, which
        // defaults to 0.
        values = new ContentValues(3);

        // Insert the name

        if ((newName != null) && (newName.Data1 != null))
        {
            values.put(Contacts.People.NAME, newName.Data1);
        }
        else
        {
            values.put(Contacts.People.NAME, "");
        }

        // NOTES is only set when a note arrived, leaving the provider default otherwise.
        if (newNote != null)
        {
            values.put(Contacts.People.NOTES, newNote);
        }

        values.put(Contacts.People.STARRED, newStarred);
        // TIMES_CONTACTED is left to the provider unless a value of 0 or more arrived.
        if (newTimesContacted >= 0)
        {
            values.put(Contacts.People.TIMES_CONTACTED, newTimesContacted);
        }

        // The inserted people row's URI; its last segment is the new id used for the group
        // membership, the child rows and the returned handle.
        Uri contactUri = mContext.getContentResolver().insert(Contacts.People.CONTENT_URI, values);

        if (contactUri == null)
        {
            Log.e("CONTACTS_BACKUP", TAG + "Failed to create the contact");
            // On failure nothing else is written and no broadcast is sent; callers receive
            // mEmptyContactHandle rather than null.
            return mEmptyContactHandle;
        }
        else
        {
            // New contacts are in My Contacts group
            try
            {
                // Membership in My Contacts is best effort: an IllegalStateException from the
                // platform helper is logged and the new contact is kept.
                Contacts.People.addToMyContactsGroup(mContext.getContentResolver(),
                        ContentUris.parseId(contactUri));
            }
            catch (IllegalStateException e)
            {
                Log.w("CONTACTS_BACKUP", TAG + "Failed to add to 'My Contacts' group", e);
            }
        }

        // Insert current photo if any

        Contacts.People.setPhotoData(mContext.getContentResolver(), contactUri, newPhotoData);

        // Insert birthday

        Uri uri;
        // Unlike update, a non-null but empty birthday is still inserted here, and any insert
        // raises the birthday broadcast at the end.
        if (newBirthday != null)
        {
            uri = contactUri.buildUpon().appendPath(Contacts.People.Extensions.CONTENT_DIRECTORY).build();
            values = new ContentValues(2);
            values.put(Contacts.People.Extensions.NAME, EXTENSIONS_BIRTHDAY);
            values.put(Contacts.People.Extensions.VALUE, newBirthday);
            mContext.getContentResolver().insert(uri, values);
            hasBirthday = true;
        }

        // Insert the organization
        if (newOrgs.size() > 0)
        {
            // Each child kind is inserted under its own directory of the new people URI.
            uri = contactUri.buildUpon().appendPath(Contacts.Organizations.CONTENT_DIRECTORY).build();
            valuesList = new ArrayList<ContentValues>();
            for (TDataType localDataType : newOrgs)
            {
                // Organizations with neither company nor title are skipped; each row holds type,
                // the label only for type 0, company and title.
                if ((localDataType.Data1 != null) || (localDataType.Data2 != null))
                {
                    values = new ContentValues(2);
                    values.put(Contacts.Organizations.TYPE, localDataType.Type);
                    if (localDataType.Type == 0)
                    {
                        values.put(Contacts.Organizations.LABEL, localDataType.Label);
                    }
                    values.put(Contacts.Organizations.COMPANY, localDataType.Data1);
                    values.put(Contacts.Organizations.TITLE, localDataType.Data2);
                    valuesList.add(values);
                }
            }

            // Fast bulk insert
            if (valuesList.size() > 0)
            {
                ContentValues[] valuesArray = new ContentValues[valuesList.size()];
                valuesList.toArray(valuesArray);
                mContext.getContentResolver().bulkInsert(uri, valuesArray);
                valuesList.clear();
            }
        }

        // Insert phones
        if (newPhones.size() > 0)
        {
            uri = contactUri.buildUpon().appendPath(Contacts.People.Phones.CONTENT_DIRECTORY).build();
            valuesList = new ArrayList<ContentValues>();
            for (TDataType localDataType : newPhones)
            {
                // Phones without a number are skipped.
                if (localDataType.Data1 != null)
                {
                    values = new ContentValues(2);
                    values.put(Contacts.People.Phones.TYPE, localDataType.Type);
                    if (localDataType.Type == 0)
                    {
                        values.put(Contacts.People.Phones.LABEL, localDataType.Label);
                    }
                    values.put(Contacts.People.Phones.NUMBER, localDataType.Data1);

                    valuesList.add(values);
                }
            }

            // Fast bulk insert
            if (valuesList.size() > 0)
            {
                ContentValues[] valuesArray = new ContentValues[valuesList.size()];
                valuesList.toArray(valuesArray);
                mContext.getContentResolver().bulkInsert(uri, valuesArray);
                valuesList.clear();
            }
        }

        // Insert others data

        uri = contactUri.buildUpon().appendPath(Contacts.People.ContactMethods.CONTENT_DIRECTORY).build();

        // valuesList already exists if organizations or phones were processed; otherwise it is
        // created only when some method row is pending, and it stays null when there is none.
        if ((valuesList == null) && ((newEmails.size() > 0) || (newAddress.size() > 0) || (newIms.size() > 0)))
        {
            valuesList = new ArrayList<ContentValues>();
        }
        else if (valuesList != null)
        {
            valuesList.clear();
        }

        // Add emails
        if (newEmails.size() > 0)
        {
            // Emails without an address, addresses without a street and IMs without a handle are
            // skipped; the rest share one bulk insert.
            for (TDataType localDataType : newEmails)
            {
                if (localDataType.Data1 != null)
                {
                    values = new ContentValues(3);

                    values.put(Contacts.People.ContactMethods.KIND, Contacts.KIND_EMAIL);

                    values.put(Contacts.People.ContactMethods.TYPE, localDataType.Type);
                    if (localDataType.Type == 0)
                    {
                        values.put(Contacts.People.ContactMethods.LABEL, localDataType.Label);
                    }

                    values.put(Contacts.People.ContactMethods.DATA, localDataType.Data1);

                    valuesList.add(values);
                }
            }
        }

        // Add address
        if (newAddress.size() > 0)
        {
            for (TDataType localDataType : newAddress)
            {
                if (localDataType.Data3 != null)
                {
                    values = new ContentValues(3);

                    values.put(Contacts.People.ContactMethods.KIND, Contacts.KIND_POSTAL);

                    values.put(Contacts.People.ContactMethods.TYPE, localDataType.Type);
                    if (localDataType.Type == 0)
                    {
                        values.put(Contacts.People.ContactMethods.LABEL, localDataType.Label);
                    }

                    values.put(Contacts.People.ContactMethods.DATA, localDataType.Data3);

                    valuesList.add(values);
                }
            }
        }

        // Add IM
        if (newIms.size() > 0)
        {
            for (TDataType localDataType : newIms)
            {
                if (localDataType.Data1 != null)
                {
                    values = new ContentValues(4);

                    values.put(Contacts.People.ContactMethods.KIND, Contacts.KIND_IM);

                    values.put(Contacts.People.ContactMethods.TYPE, localDataType.Type);
                    if (localDataType.Type == 0)
                    {
                        values.put(Contacts.People.ContactMethods.LABEL, localDataType.Label);
                    }

                    values.put(Contacts.People.ContactMethods.DATA, localDataType.Data1);
                    values.put(Contacts.People.ContactMethods.AUX_DATA, localDataType.Data2);

                    valuesList.add(values);
                }
            }
        }

        // Fast bulk insert
        if ((valuesList != null) && (valuesList.size() > 0))
        {
            ContentValues[] valuesArray = new ContentValues[valuesList.size()];
            valuesList.toArray(valuesArray);
            // One bulkInsert covers emails, addresses and IMs on the contact-methods directory.
            mContext.getContentResolver().bulkInsert(uri, valuesArray);
            valuesList.clear();
        }

        // Notify and return result

        Intent intent = new Intent(ACTION_CREATE_CONTACT, contactUri);
        // The creation broadcast carries the new people URI as data.
        sendBroadcast(intent);

        long contactId = ContentUris.parseId(contactUri);
        // The same person id is passed as both contact id and raw-contact id of the returned
        // handle.
        ContactHandle res = ContactAccessFactory.create(mContext, contactId, contactId);
        if (hasBirthday)
        {
            // Set contact birthday
            intent = new Intent(ContactAccess.ACTION_UPDATE_CONTACT_BIRTHDAY, res.getContactBasedUri());
            // Sent after the creation broadcast, and only when a birthday row was inserted.
            sendBroadcast(intent);
        }

        return res;
    }
    /**
     * {@inheritDoc}
     */
    @Override
    public List<ContactHandle> add(List<ContentValues> coreValues, List<List<ContentValues>> dataValues)
    {
        // Passes a null account and marks the call as not from a sync adapter.
        return add(null, coreValues, dataValues, false);
    }
    /**
     * {@inheritDoc}
     */
    @Override
    public ContactHandle add(ContentValues a_CoreValues, List<ContentValues> a_DataKindValues)
    {
        // Passes a null account to the broadcasting add.
        return add(null, a_CoreValues, a_DataKindValues);
    }
    /**
     * {@inheritDoc}
     */
    @Override
    public String getName(ContactHandle a_ContactHandle)
    {
        // The raw id is tried first and the contact id second; with neither positive, or with no
        // row, the result is null.
        String name = null;
        Cursor cursor = null;

        if ((a_ContactHandle != null) && (a_ContactHandle.RawContactId > 0))
        {
            cursor = mContext.getContentResolver().query(
                a_ContactHandle.getRawContactBasedUri(),
                new String[] {Contacts.People.NAME}, null, null, null);
        }
        else if ((a_ContactHandle != null) && (a_ContactHandle.ContactId > 0))
        {
            cursor = mContext.getContentResolver().query(
                a_ContactHandle.getContactBasedUri(),
                new String[] {Contacts.People.NAME}, null, null, null);
        }

        if (cursor != null)
        {
            if (cursor.moveToFirst())
            {
                name = cursor.getString(0);
            }
            cursor.close();
        }

        return name;
    }
    /**
     * {@inheritDoc}
     */
    @Override
    public boolean willAgregateContact(final ContactHandle a_ContactHandle, final ContactAccess.ContactField a_FieldNameValue)
    {
        // Always reported false here, whatever field is given.
        return false;
    }
    /**
     * {@inheritDoc}
     */
    @Override
    public boolean supportStructuredName()
    {
        // Names are stored as one formatted string in the NAME column, so no structured name is
        // offered.
        return false;
    }
    /**
     * {@inheritDoc}
     */
    @Override
    public boolean supportStructuredPostal()
    {
        // Addresses are stored as one DATA string, so no structured postal address is offered.
        return false;
    }
    /**
     * {@inheritDoc}
     */
    @Override
    public boolean supportMultiNotes()
    {
        // The people row holds a single NOTES value, so a contact has at most one note.
        return false;
    }
    /**
     * Begin an asynchronous query and return a cursor on your Contacts.
     * @param a_Token the asynchronous token you get for your request when handling the callback.
     * @param a_Cookie info that is passed back to you.
     * @param a_Filter Optional text filter. Can be <code>null</code>.
     */
    @Override
    public void startContactListQuery(final int a_Token, final Object a_Cookie, final String a_Filter)
    {
        // The handler is created lazily and shared with getContactsOfGroup; for an existing one, a
        // pending operation with the same token is cancelled first so only the newest query for
        // that token delivers its result.
        if (mNativeQueryHandler == null)
        {
            mNativeQueryHandler = new ASyncQueryHandler(mContext);
        }
        else
        {
            mNativeQueryHandler.cancelOperation(a_Token);
        }

        if (a_Filter == null)
        {
            // No filter lists every person, sorted by localized display name.
            mNativeQueryHandler.startQuery(a_Token, a_Cookie, Contacts.People.CONTENT_URI, CONTACTS_PROJECTION, null,
                null, SORT_ORDER);
        }
        else
        {
            // The filter is URI-encoded and appended to the people filter URI, leaving name
            // matching to the provider.
            mNativeQueryHandler.startQuery(a_Token, a_Cookie, Uri.withAppendedPath(Contacts.People.CONTENT_FILTER_URI,
                Uri.encode(a_Filter)), CONTACTS_PROJECTION, null, null, SORT_ORDER);
        }
    }
    /**
     * {@inheritDoc}
     */
    @Override
    public void startContactListWithEmailQuery(int a_Token, Object a_Cookie, String a_Filter, String[] a_Emails)
    {
    }
    /**
     * {@inheritDoc}
     */
    @Override
    public Cursor getFilteredContactList(ArrayList<char[]> matchingCharacters, char[] matchingNumber)
    {
        // Builds one condition per typed position: character i+1 of the display name, lower-cased,
        // must be one of the candidate characters for that position. With [[a,b,c],[d,e,f]] the
        // clause reads LOWER(SUBSTR(display_name,1,1)) IN ('a','b','c') AND
        // LOWER(SUBSTR(display_name,2,1)) IN ('d','e','f').
        StringBuilder where = new StringBuilder("");
        if ((matchingCharacters != null) && (matchingCharacters.size() > 0))
        {
            int nbCharToMatch = matchingCharacters.size();
            for (int i = 0; i < nbCharToMatch; i++)
            {
                // Get matching for String
                where.append("LOWER(SUBSTR(").append(Contacts.People.DISPLAY_NAME);
                where.append(",").append(i + 1).append(",1)) IN (");
                // Each candidate character is quoted through sqlEscapeString, so a quote character
                // becomes a valid SQL literal.
                char[] tab = matchingCharacters.get(i);
                for (int j = 0; j < tab.length; j++)
                {
                    where.append(DatabaseUtils.sqlEscapeString(String.valueOf(tab[j])));
                    // Append the comma if needed
                    if ((j + 1) < tab.length)
                    {
                        where.append(", ");
                    }
                }
                where.append(")");
                // Append the AND if needed
                if ((i + 1) < nbCharToMatch)
                {
                    where.append(" AND ");
                }
            }
        }

        if (AppConfig.DEBUG)
        {
            Log.d("CONTACTS_BACKUP_SRV", TAG + "startFilteredContactListQuery, where = " + where.toString());
        }

        // The name query runs even when no characters were given, with an empty selection string.
        Cursor curName = mContext.getContentResolver().query(Contacts.People.CONTENT_URI,
                CONTACTS_PROJECTION, where.toString(), null,
                Contacts.People.DISPLAY_NAME + " COLLATE LOCALIZED ASC");

        // Get matching for PhoneNumber
        where.delete(0, where.length());

        // Stored numbers are stripped of spaces, dashes and dots before a prefix LIKE, so typing
        // 123 matches a stored 1-23 45.
        if ((matchingNumber != null) && (matchingNumber.length > 0))
        {
            where.append(" REPLACE(REPLACE(REPLACE(");
            where.append(Contacts.People.Phones.NUMBER);
            where.append(", ' ', ''), '-', ''), '.', '')");
            where.append(" LIKE ").append(DatabaseUtils.sqlEscapeString(new String(matchingNumber) + "%"));
        }

        if (AppConfig.DEBUG)
        {
            Log.d("CONTACTS_BACKUP_SRV", TAG + "startFilteredContactListQuery, where = " + where.toString());
        }

        // The phones URI also exposes person columns, so each row carries person id, name, starred
        // and phone details; primary numbers come first within each name, in the column layout
        // mergeNameAndPhoneCursor expects.
        Cursor curPhone = mContext.getContentResolver().query(Contacts.Phones.CONTENT_URI,
                new String[] {Contacts.Phones.PERSON_ID, Contacts.People.DISPLAY_NAME, Contacts.People.STARRED,
                    Contacts.People.NUMBER, Contacts.People.TYPE, Contacts.People.LABEL,
                    Contacts.Phones._ID, Contacts.Phones.PERSON_ID},
                where.toString(), null, Contacts.Phones.DISPLAY_NAME + " COLLATE LOCALIZED ASC, " +
                        Contacts.Phones.ISPRIMARY + " DESC");

        // The merged cursor is built before both sources are closed; the caller owns the returned
        // cursor and must close it.
        MatrixCursor mx = mergeNameAndPhoneCursor(curName, curPhone);

        if (curName != null)
        {
            curName.close();
        }
        if (curPhone != null)
        {
            curPhone.close();
        }

        return mx;
    }
    /**
     * Cancel the current asynchronous query.
     * @param a_Token the token defined when starting the query.
     */
    @Override
    public void cancelOperation(final int a_Token)
    {
        // Does nothing until a query has created the handler.
        if (mNativeQueryHandler != null)
        {
            mNativeQueryHandler.cancelOperation(a_Token);
        }
    }
    /**
     * Query the contact list using a filter, the list will be sorted by name.
     * @param a_Selection the selection.
     * @param a_SelectionArgs the selection args can be <code>null</code> if none are needed.
     * @param a_Filter the filter on contact name.
     * @return {@link Cursor} on the contact list.
     */
    @Override
    public Cursor queryContactList(final int[] a_Selection, final String[] a_SelectionArgs, final String a_Filter)
    {
        // A selection code applies only when exactly one is given: 1 keeps contacts with a primary
        // phone and 3 keeps starred ones; any other code or count leaves the list unfiltered.
        String selection = null;
        if ((a_Selection != null) && (a_Selection.length == 1))
        {
            switch (a_Selection[0])
            {
                case 1:
                    selection = Contacts.People.PRIMARY_PHONE_ID + " IS NOT NULL";
                    break;
                case 3:
                    selection = Contacts.People.STARRED + "=1";
                    break;
                default:
                    break;
            }
        }

        Uri uri = null;
        // An empty or null filter lists every contact; otherwise the encoded filter URI lets the
        // provider match names.
        if (TextUtils.isEmpty(a_Filter))
        {
            uri = Contacts.People.CONTENT_URI;
        }
        else
        {
            uri = Uri.withAppendedPath(Contacts.People.CONTENT_FILTER_URI, Uri.encode(a_Filter));
        }
        return mContext.getContentResolver().query(uri, CONTACTS_PROJECTION, selection, null, SORT_ORDER);
    }
    /**
     * {@inheritDoc}
     */
    @Override
    public Cursor queryContactListByAccount(ContactAccount a_ContactAccount)
    {
        // The account is dropped and a null filter is passed on.
        return queryContactList(null);
    }
    /**
     * {@inheritDoc}
     */
    @Override
    public Cursor queryContactList(final ContactAccount[] a_ContactAccount, final String a_Filter, final int a_SortOrder)
    {
        // The accounts are dropped; only filter and sort apply.
        return queryContactList(a_Filter, a_SortOrder);
    }
    /**
     * {@inheritDoc}
     */
    @Override
    public Cursor queryContactList(final ContactAccount[] a_ContactAccount, final String a_Filter, final int a_SortOrder,
            int a_iLimit)
    {
        // The accounts are dropped; filter, sort and limit apply.
        return queryContactList(a_Filter, a_SortOrder, a_iLimit);
    }
    /**
     * {@inheritDoc}
     */
    @Override
    public Cursor queryContactList(final String a_Filter, final int a_SortOrder)
    {
        return queryContactList(a_Filter, a_SortOrder, -1);
    }
    /**
     * {@inheritDoc}
     */
    @Override
    public Cursor queryContactList(String a_Filter, int a_SortOrder, int a_iLimit)
    {
        // Sort code 2 keeps the provider's own order, 3 orders by id, and any other code sorts by
        // localized display name; addLimit, defined outside this class, combines the sort with
        // a_iLimit into the string passed to the provider.
        String sortOrder = null;

        switch (a_SortOrder)
        {
        case 2:
            sortOrder = null;
            break;
        case 3:
            sortOrder = Contacts.People._ID + " ASC";
            break;
        default:
            sortOrder = SORT_ORDER;
            break;
        }

        // A null or empty filter queries every person; otherwise the encoded filter URI applies.
        if ((a_Filter != null) && (a_Filter.length() != 0))
        {
            return mContext.getContentResolver().query(Uri.withAppendedPath(Contacts.People.CONTENT_FILTER_URI, Uri.encode(a_Filter)),
                    CONTACTS_PROJECTION, null, null, addLimit(sortOrder, a_iLimit));
        }
        else
        {
            return mContext.getContentResolver().query(Contacts.People.CONTENT_URI, CONTACTS_PROJECTION, null, null, addLimit(sortOrder, a_iLimit));
        }
    }
    /**
     * {@inheritDoc}
     */
    @Override
    public Cursor queryContactListByAccount(ContactAccount a_ContactAccount, int[] a_Selection,
            String[] a_SelectionArgs, int a_SortOrder)
    {
        // The account is dropped.
        return queryContactList(a_Selection, a_SelectionArgs, a_SortOrder);
    }
    /**
     * {@inheritDoc}
     */
    @Override
    public Cursor queryContactList(int[] a_Selection, String[] a_SelectionArgs, int a_SortOrder)
    {
        return queryContactList(a_Selection, a_SelectionArgs, a_SortOrder, -1);
    }
    /**
     * {@inheritDoc}
     */
    @Override
    public Cursor queryContactList(int[] a_Selection, String[] a_SelectionArgs, int a_SortOrder, int a_iLimit)
    {
        // Selection codes are joined with AND, each adding a placeholder whose value comes from
        // a_SelectionArgs in the same order; code 2 changes the URI and takes no argument. With
        // codes {3, 5} and args {"0", "2"} the selection reads starred>? AND times_contacted>?,
        // meaning starred contacts contacted more than twice.
        StringBuilder selection = new StringBuilder();
        String sortOrder = null;
        // Default uri
        Uri uri = Contacts.People.CONTENT_URI;

        for (int select : a_Selection)
        {
            switch (select)
            {
                // Default group members
                case 2:
                    // Members of the system group with system id Contacts, through a fixed
                    // provider path; the projection still reads only _ID.
                    uri = Uri.parse("content://contacts/groups/system_id/Contacts/members");
                    break;
                // Starred
                case 3:
                    // " AND " is added only when a condition precedes, so code 2 never leaves a
                    // dangling joiner.
                    if (selection.length() > 0)
                    {
                        selection.append(" AND ");
                    }
                    selection.append(Contacts.People.STARRED);
                    selection.append(">?");
                    break;
                // Times contacted
                case 5:
                    if (selection.length() > 0)
                    {
                        selection.append(" AND ");
                    }
                    selection.append(Contacts.People.TIMES_CONTACTED);
                    selection.append(">?");
                    break;
                // People id
                case 6:
                    if (selection.length() > 0)
                    {
                        selection.append(" AND ");
                    }
                    // The id column is qualified with the table name taken from the last path
                    // segment of the people URI.
                    selection.append(Contacts.People.CONTENT_URI.getLastPathSegment()).append(".");
                    selection.append(Contacts.People._ID);
                    selection.append(">?");
                    break;
                default:
                    // Any unknown code aborts the whole query and returns null instead of a
                    // cursor.
                    return null;
            }
        }

        // Sort codes: 0 most contacted first, 1 the same with last contact time as tie-break, 2
        // provider order, 3 ascending id; any other code also leaves the order null.
        switch (a_SortOrder)
        {
            case 0:
                sortOrder = Contacts.People.TIMES_CONTACTED + " DESC";
                break;
            case 1:
                sortOrder = Contacts.People.TIMES_CONTACTED + " DESC, " + Contacts.People.LAST_TIME_CONTACTED + " DESC";
                break;
            case 2:
                sortOrder = null;
                break;
            case 3:
                sortOrder = Contacts.People._ID + " ASC";
                break;
            default:
                break;
        }

        // Only ids are returned; an empty a_Selection gives an empty selection string over all
        // people.
        return mContext.getContentResolver().query(uri, new String[] {Contacts.People._ID}, selection.toString(),
            a_SelectionArgs, addLimit(sortOrder, a_iLimit));
    }
    /**
     * {@inheritDoc}
     */
    @Override
    public boolean deleteField(int a_Kind, Uri a_FieldUri)
    {
        // A note is cleared instead of deleted
        if (a_Kind == KIND_NOTE)
        {
            // A note's field URI is the people row itself (see initWithPeopleCursor), so the NOTES
            // column is blanked instead of deleting that row, and the result is true whatever the
            // update count.
            ContentValues value = new ContentValues(1);
            value.put(Contacts.People.NOTES, "");
            mContext.getContentResolver().update(a_FieldUri, value, null, null);
            return true;
        }
        else if (mContext.getContentResolver().delete(a_FieldUri, null, null) == 1)
        {
            // Other kinds count as deleted only when exactly one row went.
            return true;
        }
        return false;
    }
    /**
     * {@inheritDoc}
     */
    @Override
    public boolean updateField(ContactAccess.ContactField a_FieldValues)
    {
        // Passing mEmptyContactHandle sends manageField to its update branch, which writes to the
        // field's own FieldUri, as long as that handle carries no positive raw id.
        return (manageField(mEmptyContactHandle, a_FieldValues) != null);
    }
    /**
     * {@inheritDoc}
     */
    @Override
    public boolean updateFirstField(ContactAccess.ContactField a_FieldValues)
    {
        ContentValues values;
        boolean result = true;
        ContactHandle contactHandle;

        // Only name and photo are handled; the handle is built from the field's RawContactId with
        // -1 as contact id.
        switch (a_FieldValues.Kind)
        {
            case KIND_NAME:

                values = new ContentValues(1);
                values.put(Contacts.People.NAME, a_FieldValues.Data1);

                contactHandle = ContactAccessFactory.create(mContext, -1L, a_FieldValues.RawContactId);
                // The name goes straight into the people row's NAME column.
                mContext.getContentResolver().update(contactHandle.getRawContactBasedUri(), values, null, null);

                // Receivers get the handle's contact-based URI as data.
                sendBroadcast(new Intent(ACTION_UPDATE_CONTACT).setData(contactHandle.getContactBasedUri()));
                break;

            case KIND_PHOTO:
                contactHandle = ContactAccessFactory.create(mContext, -1L, a_FieldValues.RawContactId);
                // The blob replaces the stored photo through the platform helper; a null Blob is
                // passed through as is.
                Contacts.People.setPhotoData(mContext.getContentResolver(), contactHandle.getRawContactBasedUri(), a_FieldValues.Blob);
                sendBroadcast(new Intent(ACTION_UPDATE_CONTACT).setData(contactHandle.getContactBasedUri()));
                break;
            default:
                if (AppConfig.DEBUG)
                {
                    Log.d("CONTACTS_BACKUP_SRV", TAG + "updateFirstField FIELD NOT MANAGED");
                }

                // Any other kind writes nothing, sends no broadcast and reports false.
                result = false;
                break;
        }

        return result;
    }
    /**
     * {@inheritDoc}
     */
    @Override
    public boolean addField(ContactHandle a_ContactHandle, ContactAccess.ContactField[] a_FieldValues)
    {
        // Stops at the first field that fails; fields added before it stay, so the call is not
        // all-or-nothing.
        for (int i = 0; i < a_FieldValues.length; i++)
        {
            if (addField(a_ContactHandle, a_FieldValues[i]) == null)
            {
                return false;
            }
        }

        return true;
    }
    /**
     * {@inheritDoc}
     */
    @Override
    public Uri addField(ContactHandle a_ContactHandle, ContactAccess.ContactField a_FieldValues)
    {
        // Insert or update is decided inside manageField from the handle's raw id.
        return manageField(a_ContactHandle, a_FieldValues);
    }
    /**
     * Insert a field for a contact with a raw contact id, or update the field uri otherwise.
     * @param a_ContactHandle the contact.
     * @param a_FieldValues the field.
     * @return the field uri or <code>null</code> on failure.
     */
    private Uri manageField(ContactHandle a_ContactHandle, ContactAccess.ContactField a_FieldValues)
    {
        // uri first holds the write target, a child directory or the people row, and is then
        // replaced by the result: the inserted row's URI, the updated URI, or null.
        Uri uri = null;
        Uri contactUri = null;
        boolean isBirthday = false;

        if (a_ContactHandle == null)
        {
            if (AppConfig.DEBUG)
            {
                Log.d("CONTACTS_BACKUP_SRV", TAG + "manageField a_ContactHandle null");
            }
            return null;
        }
        else if (a_ContactHandle.RawContactId > 0)
        {
            // contactUri stays null when the handle has no positive raw id; in that case only the
            // update branch runs, writing to FieldUri.
            contactUri = a_ContactHandle.getRawContactBasedUri();
        }

        ContentValues values = null;

        switch (a_FieldValues.Kind)
        {
            case KIND_EMAIL:

                values = new ContentValues(5);
                values.put(Contacts.People.ContactMethods.KIND, Contacts.KIND_EMAIL);

                values.put(Contacts.People.ContactMethods.TYPE, ContactAccess15.toNativeType(KIND_EMAIL, a_FieldValues.Type));
                // Custom type 0 stores the label; other types store an explicit null label, so an
                // update also removes a label left from an earlier custom type.
                if (a_FieldValues.Type == 0)
                {
                    values.put(Contacts.People.ContactMethods.LABEL, a_FieldValues.Label);
                }
                else
                {
                    values.putNull(Contacts.People.ContactMethods.LABEL);
                }

                values.put(Contacts.People.ContactMethods.DATA, a_FieldValues.Data1);
                // IsPrimary is written as 1 or 0.
                values.put(Contacts.People.ContactMethods.ISPRIMARY, a_FieldValues.IsPrimary ? 1 : 0);

                if (a_ContactHandle.RawContactId > 0)
                {
                    uri = contactUri.buildUpon().appendPath(Contacts.People.ContactMethods.CONTENT_DIRECTORY).build();
                }
                break;

            case KIND_POSTAL:

                values = new ContentValues(5);
                values.put(Contacts.People.ContactMethods.KIND, Contacts.KIND_POSTAL);

                values.put(Contacts.People.ContactMethods.TYPE, ContactAccess15.toNativeType(KIND_POSTAL, a_FieldValues.Type));
                if (a_FieldValues.Type == 0)
                {
                    values.put(Contacts.People.ContactMethods.LABEL, a_FieldValues.Label);
                }
                else
                {
                    values.putNull(Contacts.People.ContactMethods.LABEL);
                }

                // Postal DATA takes Data1 here, the field's single address string, while update
                // and add store the parsed street.
                values.put(Contacts.People.ContactMethods.DATA, a_FieldValues.Data1);
                values.put(Contacts.People.ContactMethods.ISPRIMARY, a_FieldValues.IsPrimary ? 1 : 0);

                if (a_ContactHandle.RawContactId > 0)
                {
                    uri = contactUri.buildUpon().appendPath(Contacts.People.ContactMethods.CONTENT_DIRECTORY).build();
                }
                break;

            case KIND_IM:

                values = new ContentValues(5);
                values.put(Contacts.People.ContactMethods.KIND, Contacts.KIND_IM);
                // IM rows keep no label column; the label only names a custom protocol.
                values.put(Contacts.People.ContactMethods.TYPE, ContactAccess15.toNativeType(KIND_IM, a_FieldValues.Type));

                values.put(Contacts.People.ContactMethods.DATA, a_FieldValues.Data1);
                // Protocol -1, or any value outside 0 to 7, stores Label as the custom protocol
                // name.
                values.put(Contacts.People.ContactMethods.AUX_DATA, ContactAccess15.toNativeProtocol(a_FieldValues.Protocol, a_FieldValues.Label));
                values.put(Contacts.People.ContactMethods.ISPRIMARY, a_FieldValues.IsPrimary ? 1 : 0);

                if (a_ContactHandle.RawContactId > 0)
                {
                    uri = contactUri.buildUpon().appendPath(Contacts.People.ContactMethods.CONTENT_DIRECTORY).build();
                }
                break;

            case KIND_ORGANIZATION:

                values = new ContentValues(5);

                // Organization types keep only custom and work; others are stored as TYPE_OTHER.
                values.put(Contacts.Organizations.TYPE, ContactAccess15.toNativeType(KIND_ORGANIZATION, a_FieldValues.Type));
                if (a_FieldValues.Type == 0)
                {
                    values.put(Contacts.Organizations.LABEL, a_FieldValues.Label);
                }
                else
                {
                    values.putNull(Contacts.Organizations.LABEL);
                }

                values.put(Contacts.Organizations.COMPANY, a_FieldValues.Data1);
                values.put(Contacts.Organizations.TITLE, a_FieldValues.Data2);
                values.put(Contacts.Organizations.ISPRIMARY, a_FieldValues.IsPrimary ? 1 : 0);

                if (a_ContactHandle.RawContactId > 0)
                {
                    uri = contactUri.buildUpon().appendPath(Contacts.Organizations.CONTENT_DIRECTORY).build();
                }
                break;

            case KIND_PHONE:

                values = new ContentValues(4);

                values.put(Contacts.People.Phones.TYPE, ContactAccess15.toNativeType(KIND_PHONE, a_FieldValues.Type));
                if (a_FieldValues.Type == 0)
                {
                    values.put(Contacts.People.Phones.LABEL, a_FieldValues.Label);
                }
                else
                {
                    values.putNull(Contacts.People.Phones.LABEL);
                }

                values.put(Contacts.People.Phones.NUMBER, a_FieldValues.Data1);
                values.put(Contacts.People.Phones.ISPRIMARY, a_FieldValues.IsPrimary ? 1 : 0);
                // When a primary phone that already has an Id is saved, the people row's
                // PRIMARY_PHONE_ID is pointed at it before the phone row is written; a phone
                // without a positive Id leaves the people row alone.
                if ((a_FieldValues.IsPrimary) && (a_FieldValues.RawContactId > 0) && (a_FieldValues.Id > 0))
                {
                    ContentValues value = new ContentValues(1);
                    value.put(Contacts.People.PRIMARY_PHONE_ID, a_FieldValues.Id);
                    // This people URI is built from the field's RawContactId, not from the handle.
                    mContext.getContentResolver().update(Uri.withAppendedPath(Contacts.People.CONTENT_URI, Long.toString(a_FieldValues.RawContactId)), value, null, null);
                }

                if (a_ContactHandle.RawContactId > 0)
                {
                    uri = contactUri.buildUpon().appendPath(Contacts.People.Phones.CONTENT_DIRECTORY).build();
                }
                break;

            case KIND_NOTE:

                values = new ContentValues(2);
                // The note is a column of the people row, so its target is contactUri itself.
                values.put(Contacts.People.NOTES, a_FieldValues.Data1);

                if (a_ContactHandle.RawContactId > 0)
                {
                    uri = contactUri;
                }
                break;

            // Nickname, name, photo and URL are not handled here
            case KIND_NICKNAME:
            // These kinds return null without writing; name and photo go through updateFirstField
            // instead.
            case KIND_NAME:
            case KIND_PHOTO:
            case KIND_WEBSITE:
                return null;

            // A birthday is an extension row named BIRTHDAY: with a raw id a new row is inserted,
            // otherwise the row at FieldUri gets both name and value.
            case KIND_BIRTHDAY:
                values = new ContentValues(1);
                values.put(Contacts.People.Extensions.NAME, EXTENSIONS_BIRTHDAY);
                values.put(Contacts.People.Extensions.VALUE, a_FieldValues.Data1);

                if (a_ContactHandle.RawContactId > 0)
                {
                    uri = contactUri.buildUpon().appendPath(Contacts.People.Extensions.CONTENT_DIRECTORY).build();
                }

                isBirthday = true;
                break;

            case KIND_RINGTONE:
                // These columns live on the people row, so with a raw id that row is updated.
                values = new ContentValues(2);
                // A ringtone write also sets SEND_TO_VOICEMAIL to 0 on the same people row.
                values.put(Contacts.People.CUSTOM_RINGTONE, a_FieldValues.Data1);
                values.put(Contacts.People.SEND_TO_VOICEMAIL, 0);
                uri = contactUri;
                break;

            // Send to voicemail
            case KIND_VOICEMAIL:
                // Like ringtone, a column of the people row.
                values = new ContentValues(1);
                // Data1 must hold a decimal integer, otherwise Integer.valueOf throws
                // NumberFormatException.
                values.put(Contacts.People.SEND_TO_VOICEMAIL, Integer.valueOf(a_FieldValues.Data1));
                uri = contactUri;
                break;

            default:
                return null;
        }

        if (values != null)
        {
            // With a raw id, child kinds are inserted as new rows under the contact, while note,
            // ringtone and voicemail update the people row; without one, every kind updates the
            // existing row at FieldUri.
            if (a_ContactHandle.RawContactId > 0)
            {
                // Everything except the people row columns becomes a new row.
                if ((a_FieldValues.Kind != KIND_NOTE) && (a_FieldValues.Kind != KIND_RINGTONE) && (a_FieldValues.Kind != KIND_VOICEMAIL))
                {
                    if (AppConfig.DEBUG)
                    {
                        Log.d("CONTACTS_BACKUP_SRV", TAG + "manageField Insert");
                    }

                    // The new row, or null when the insert failed.
                    uri = mContext.getContentResolver().insert(uri, values);
                }
                // The note, ringtone and voicemail update the people row.
                else if (mContext.getContentResolver().update(uri, values, null, null) != 1)
                {
                    // Not written.
                    uri = null;
                }
            }
            else
            {
                if (AppConfig.DEBUG)
                {
                    Log.d("CONTACTS_BACKUP_SRV", TAG + "manageField Update");
                }

                // Here we update the data
                if (mContext.getContentResolver().update(a_FieldValues.FieldUri, values, null, null) == 1)
                {
                    // Field written.
                    uri = a_FieldValues.FieldUri;
                }
            }

            // Only after a successful write.
            if (isBirthday && (uri != null))
            {
                // Set contact birthday; an insert names its contact by the handle.
                ContactHandle contactHandle = (a_ContactHandle.RawContactId > 0) ? a_ContactHandle : ContactAccessFactory.create(mContext, -1L, a_FieldValues.RawContactId);
                // Raised only after a successful write, with the owning contact's contact-based
                // URI as data.
                Intent intent = new Intent(ContactAccess.ACTION_UPDATE_CONTACT_BIRTHDAY, contactHandle.getContactBasedUri());
                sendBroadcast(intent);
            }
        }

        return uri;
    }
    /**
     * {@inheritDoc}
     */
    @Override
    public void getContactsOfGroup(int a_Token, Object a_Cookie, int filter, String groupName, String sortOrderOption)
    {
        if (AppConfig.DEBUG)
        {
            Log.d("CONTACTS_BACKUP", TAG + "getContactOfGroup, filter=" + filter + ", gp name=" + groupName);
        }

        // Same lazy creation and per-token cancel as startContactListQuery, on the shared
        // mNativeQueryHandler.
        if (mNativeQueryHandler == null)
        {
            mNativeQueryHandler = new ASyncQueryHandler(mContext);
        }
        else
        {
            mNativeQueryHandler.cancelOperation(a_Token);
        }

        // sortOrderOption is appended with no separator, so it must bring its own leading comma,
        // for example ", times_contacted DESC".
        String sortOrder = SORT_ORDER;

        if (sortOrderOption != null)
        {
            sortOrder = sortOrder + sortOrderOption;
        }

        // Filter codes pick the source: 0 all, 1 with a primary phone, 2 default group members, 3
        // starred, 4 a named user group, 5 contacted at least once, 7 birthdays. Any other code
        // starts nothing, so no result arrives for that token.
        switch (filter)
        {
        // All contacts
        case 0:
            mNativeQueryHandler.startQuery(a_Token, null, Contacts.People.CONTENT_URI,
                CONTACTS_PROJECTION, null, null, sortOrder);
            break;
        // Contacts with a primary phone
        case 1:
            mNativeQueryHandler.startQuery(a_Token, null, Contacts.People.CONTENT_URI,
                    CONTACTS_PROJECTION, Contacts.People.PRIMARY_PHONE_ID + " IS NOT NULL", null,
                    sortOrder);
            break;
        // Default group
        case 2:
            Uri mGroupUri = Uri.parse("content://contacts/groups/system_id/Contacts/members");
            mNativeQueryHandler.startQuery(a_Token, null,
                    mGroupUri, CONTACTS_PROJECTION, null, null, sortOrder);
            break;
        // Favorites
        case 3:
            mNativeQueryHandler.startQuery(a_Token, null, Contacts.People.CONTENT_URI,
                    CONTACTS_PROJECTION, Contacts.People.STARRED + "=1", null,
                    sortOrder);
            break;
        // User group
        case 4:
            // groupName is placed into the URI path as given.
            Uri mUserGroupUri = Uri.parse("content://contacts/groups/name/" + groupName +
                    "/members");
            mNativeQueryHandler.startQuery(a_Token, null,
                    mUserGroupUri, CONTACTS_PROJECTION, null, null, sortOrder);
            break;
        // Most contacted
        case 5:
            // Most-contacted replaces the name sort with descending times contacted, still
            // followed by sortOrderOption.
            sortOrder = Contacts.People.TIMES_CONTACTED + " DESC";

            if (sortOrderOption != null)
            {
                sortOrder = sortOrder + sortOrderOption;
            }
            mNativeQueryHandler.startQuery(a_Token, null, Contacts.People.CONTENT_URI,
                    CONTACTS_PROJECTION, Contacts.People.TIMES_CONTACTED + ">0", null,
                    sortOrder);
            break;
        // Birthdays
        case 7:
            // Birthdays come straight from the extensions table; length(value) = 10 keeps only
            // values shaped like YYYY-MM-DD, which BIRTHDAY_ORDER_BY slices by position. That
            // order counts days from today to the MM-DD part in the current year, or next year
            // once it has passed; a stored year later than the current one counts days to that
            // exact date. sortOrderOption is not applied here.
            mNativeQueryHandler.startQuery(a_Token, null, Contacts.Extensions.CONTENT_URI,
                BIRTHDAY_PROJECTION, Contacts.Extensions.NAME + "=? and length(value) = 10 ",
                new String[] {EXTENSIONS_BIRTHDAY},
                BIRTHDAY_ORDER_BY + " ASC");
            break;
        default:
            break;
        }
    }
    /**
     * {@inheritDoc}
     */
    @Override
    public void getContactsOfGroupByAccount(ContactAccount a_ContactAccount, int a_Token, Object a_Cookie, int filter,
            String groupName, String sortOrderOption)
    {
        // The account is dropped.
        getContactsOfGroup(a_Token, a_Cookie, filter, groupName, sortOrderOption);
    }
    /**
     * {@inheritDoc}
     */
    @Override
    public Cursor getGroups(boolean excludeMyContacts, boolean excludeStarred)
    {
        // Each exclusion adds a != placeholder, joined with " and "; with neither flag the
        // selection is empty and every group comes back, sorted by name.
        StringBuilder selection = new StringBuilder();
        final ArrayList<String> selectionArgs = new ArrayList<String>(2);

        if (excludeMyContacts)
        {
            selection.append(Contacts.Groups.NAME + " != ?");
            selectionArgs.add(GROUP_NAME_MY_CONTACTS);
        }

        if (excludeStarred)
        {
            if (excludeMyContacts)
            {
                selection.append(" and ");
            }
            selection.append(Contacts.Groups.NAME + " != ?");
            selectionArgs.add(GROUP_NAME_STARRED);
        }

        return mContext.getContentResolver().query(
                Contacts.Groups.CONTENT_URI,
                GROUPS_PROJECTION,
                selection.toString(),
                selectionArgs.toArray(new String[selectionArgs.size()]),
                Contacts.Groups.NAME + " ASC");
    }
    /**
     * {@inheritDoc}
     */
    @Override
    public boolean isStarred(ContactHandle a_ContactHandle)
    {
        Assert.assertNotNull(a_ContactHandle);
        // Only a negative raw id returns early; 0 still runs the query.
        if (a_ContactHandle.RawContactId < 0)
        {
            return false;
        }

        Cursor cursor = mContext.getContentResolver().query(a_ContactHandle.getRawContactBasedUri(),
            new String[] {Contacts.People.STARRED}, null, null, null);

        int starred = 0;
        if (cursor != null)
        {
            // A missing row reads as not starred.
            if (cursor.moveToFirst())
            {
                starred = cursor.getInt(0);
            }
            cursor.close();
        }

        return (starred > 0);
    }
    /**
     * {@inheritDoc}
     */
    @Override
    public boolean setContactStarred(final ContactHandle a_ContactHandle, final boolean a_Favorite)
    {
        return setStarred(a_ContactHandle, a_Favorite);
    }
    /**
     * {@inheritDoc}
     */
    @Override
    public boolean setStarred(final ContactHandle a_ContactHandle, final boolean a_Favorite)
    {
        boolean result = true;

        // A null handle or a non-positive raw id returns false without writing; otherwise true
        // means exactly one people row was updated.
        if ((a_ContactHandle == null) || (a_ContactHandle.RawContactId <= 0))
        {
            result = false;
        }
        else
        {
            ContentValues values = new ContentValues(1);
            // Stored as 1 or 0; isStarred treats any value above 0 as starred.
            values.put(Contacts.People.STARRED, a_Favorite ? 1L : 0L);

            if (mContext.getContentResolver().update(a_ContactHandle.getRawContactBasedUri(), values, null, null) != 1)
            {
                result = false;
            }
        }
        return result;

    }

    /**
     * {@inheritDoc}
     */
    @Override
    public ContactHandle getContactHandleWithPhoneNumber(String a_Number)
    {
        Cursor cur;
        ContactHandle oContactIds = mEmptyContactHandle;

        // Empty numbers, the literal -1 and anything containing voicemail, in any letter case, are
        // not looked up and give mEmptyContactHandle.
        if ((!TextUtils.isEmpty(a_Number)) && (!a_Number.equals("-1")) && (! a_Number.toLowerCase().contains("voicemail")))
        {
            // The phones filter URL leaves number matching to the provider; only the first row is
            // used, and its person id fills both ids of the handle.
            cur = mContext.getContentResolver().query(
                Uri.withAppendedPath(Contacts.Phones.CONTENT_FILTER_URL, a_Number),
                new String[] {Contacts.Phones.PERSON_ID}, null, null, null);
            if (cur != null)
            {
                if (cur.moveToFirst())
                {
                    oContactIds = ContactAccessFactory.create(mContext, cur.getLong(0), cur.getLong(0));
                }
                cur.close();
            }
        }
        return oContactIds;
    }
    /**
     * {@inheritDoc}
     */
    @Override
    public ContactHandle getContactHandleWithPhoneNoPrefix(String a_Number)
    {
        Cursor cur;
        ContactHandle oContactIds = mEmptyContactHandle;

        // Matches stored numbers that end with a_Number once spaces and dashes are removed from
        // them, so 123 matches a stored 45 1-23. The first matching person wins; voicemail strings
        // are not screened here.
        if ((!TextUtils.isEmpty(a_Number)) && (!a_Number.equals("-1")))
        {
            cur = mContext.getContentResolver().query(Contacts.Phones.CONTENT_URI,
                new String[] {Contacts.Phones.PERSON_ID},
                " replace(replace(" + Contacts.Phones.NUMBER + ", ' ', ''), '-', '') LIKE ?",
                new String[] {"%" + a_Number}, null);
            if (cur != null)
            {
                if (cur.moveToFirst())
                {
                    oContactIds = ContactAccessFactory.create(mContext, cur.getLong(0), cur.getLong(0));
                }
                cur.close();
            }
        }
        return oContactIds;
    }
    /**
     * {@inheritDoc}
     */
    @Override
    public ContactHandle getContactHandleWithIm(String value)
    {
        ContactHandle oContactIds = mEmptyContactHandle;
        // Exact match on the DATA of IM rows; the protocol is not considered, so a handle stored
        // under two protocols returns whichever row comes first.
        Cursor cur = mContext.getContentResolver().query(Contacts.ContactMethods.CONTENT_URI,
            new String[] {Contacts.ContactMethods.PERSON_ID},
            Contacts.ContactMethods.KIND + "=? AND " + Contacts.ContactMethods.DATA + "=?",
            new String[] {Integer.toString(Contacts.KIND_IM), value}, null);
        if (cur != null)
        {
            if (cur.moveToFirst())
            {
                oContactIds = ContactAccessFactory.create(mContext, cur.getLong(0), cur.getLong(0));
            }
            cur.close();
        }
        return oContactIds;
    }
    /**
     * {@inheritDoc}
     */
    @Override
    public Cursor queryBirthdays()
    {
        // Person id and raw value of every BIRTHDAY extension row, unordered and without the
        // length check used by the birthday group query.
        String[] projection = new String[] {Contacts.Extensions.PERSON_ID, Contacts.Extensions.VALUE};
        String[] selectionArgs = new String[] {EXTENSIONS_BIRTHDAY};
        return mContext.getContentResolver().query(Contacts.Extensions.CONTENT_URI, projection,
            Contacts.Extensions.NAME + "=?", selectionArgs, null);
    }
    /**
     * {@inheritDoc}
     */
    @Override
    public int getCount(ContactAccount a_Account)
    {
        // The account is dropped; the count covers every person.
        return getCount();
    }
    /**
     * {@inheritDoc}
     */
    @Override
    public int getCount()
    {
        // Counts people rows by fetching their ids; getCount is only read after moveToFirst, so an
        // empty table gives 0.
        Cursor cursor = mContext.getContentResolver().query(Contacts.People.CONTENT_URI,
            new String[] {Contacts.People._ID}, null, null, null);
        int count;
        if (cursor.moveToFirst())
        {
            count = cursor.getCount();
        }
        else
        {
            count = 0;
        }
        cursor.close();
        return count;
    }
    /**
     * {@inheritDoc}
     */
    @Override
    public boolean hasPhoneNumber(ContactHandle a_ContactHandle)
    {
        // The guard checks ContactId while getFields queries by RawContactId; handles made by this
        // class carry the same value in both.
        boolean result = false;
        if ((a_ContactHandle != null) && (a_ContactHandle.ContactId > 0))
        {
            // Query the phones only
            ContactAccess.ContactFieldsIterator iterator = getFields(a_ContactHandle, KIND_PHONE);
            // Only the phone bit was requested, so the count covers phones alone; the iterator is
            // closed at once, releasing its cursor.
            if (iterator.getCount() > 0)
            {
                result = true;
            }
            iterator.close();
        }
        else if (AppConfig.DEBUG)
        {
            Log.d("CONTACTS_BACKUP", TAG + "Contact id:" + (a_ContactHandle == null ? "null" : String.valueOf(a_ContactHandle.ContactId)));
        }
        return result;
    }
    /**
     * {@inheritDoc}
     */
    @Override
    public boolean isContactExist(ContactHandle a_ContactHandle)
    {
        // A fresh cursor sits before its first row, so moveToNext is true exactly when the people
        // row exists.
        if ((a_ContactHandle == null) || (a_ContactHandle.RawContactId < 0))
        {
            return false;
        }

        Cursor contactCursor = mContext.getContentResolver().query(a_ContactHandle.getRawContactBasedUri(),
            new String[] {Contacts.People._ID}, null, null, null);
        try
        {
            return contactCursor.moveToNext();
        }
        finally
        {
            if (contactCursor != null)
            {
                contactCursor.close();
            }
        }
    }
    /**
     * {@inheritDoc}
     */
    @Override
    public int resetTimesContacted()
    {
        int res = 0;
        // Contacts contacted at least once, no sort order
        Cursor contactedCursor = queryContactList(new int[] {5}, new String[] {"0"}, 2);
        try
        {
            // One ContentValues serves every update; each contact is updated by id through the
            // people URI and the changed-row counts are summed.
            ContentValues contentValues = new ContentValues(1);
            contentValues.put(Contacts.People.TIMES_CONTACTED, 0);
            while (contactedCursor.moveToNext())
            {
                res += mContext.getContentResolver().update(
                    ContentUris.withAppendedId(Contacts.People.CONTENT_URI, contactedCursor.getLong(0)),
                    contentValues, null, null);
            }
        }
        finally
        {
            if (contactedCursor != null)
            {
                contactedCursor.close();
            }
        }
        return res;
    }
    /**
     * {@inheritDoc}
     */
    @Override
    protected Cursor queryPerfectMatches(Set<Long> alreadyMatchedContacts, String[] displayNames, int page)
    {
        // Builds people._id not in (matched ids) AND (name = n1 or name = n2 ...), each comparison
        // case-insensitive through collate nocase; doubleQuote, defined outside this class,
        // appends each name inside its quoted literal.
        int len = displayNames.length;
        StringBuilder whereClause = new StringBuilder(len * 20);
        // The ids are joined with commas straight into the SQL; as Long values they print only
        // digits and minus signs.
        whereClause.append(" people.").append(Contacts.People._ID).append(" not in (")
            .append(TextUtils.join(",", alreadyMatchedContacts)).append(") AND (");
        boolean first = true;
        for (int i = 0; i < len; i++)
        {
            if (!first)
            {
                whereClause.append(" or ");
            }
            else
            {
                first = false;
            }
            whereClause.append(Contacts.People.NAME);
            whereClause.append(" collate nocase ");
            whereClause.append("='");
            doubleQuote(whereClause, displayNames[i]);
            whereClause.append("'");
        }
        whereClause.append(")");

        if (AppConfig.DEBUG)
        {
            Log.d("CONTACTS_BACKUP", TAG + "whereClause=" + whereClause);
        }

        String[] projection = new String[] {Contacts.People._ID, Contacts.People.NAME};
        // Returns id and name, sorted by name without regard to case.
        return mContext.getContentResolver().query(Contacts.People.CONTENT_URI, projection,
            whereClause.toString(), null, Contacts.People.NAME + " collate nocase ASC");
    }
    /**
     * {@inheritDoc}
     */
    @Override
    public Cursor queryPartialMatches(Set<Long> alreadyMatchedContacts)
    {
        // Every person not already matched, with id and name, sorted by name; name comparison is
        // left to the caller.
        String notIn = "people._id not in (" + TextUtils.join(",", alreadyMatchedContacts) + ")";
        String[] projection = new String[] {Contacts.People._ID, Contacts.People.NAME};
        return mContext.getContentResolver().query(Contacts.People.CONTENT_URI, projection, notIn, null,
            Contacts.People.NAME + " ASC");
    }
    /**
     * {@inheritDoc}
     */
    @Override
    public void registerContactBroadcastReceiver(BroadcastReceiver broadcastReceiver)
    {
        if (AppConfig.DEBUG)
        {
            Log.d("CONTACTS_BACKUP", TAG + "Registering broadcast receiver for contact creation, update, deletion");
        }
        // Create and update broadcasts carry a person URI as data, so this filter adds the person
        // item type for them.
        IntentFilter intentFilter = new IntentFilter(ACTION_CREATE_CONTACT);
        intentFilter.addAction(ACTION_UPDATE_CONTACT);
        intentFilter.addAction(ACTION_DELETE_CONTACT);
        try
        {
            intentFilter.addDataType("vnd.android.cursor.item/person");
        }
        catch (IntentFilter.MalformedMimeTypeException e)
        {
            // addDataType only throws for a malformed MIME type, which this constant cannot
            // become, so the checked exception turns into an AssertionError.
            throw new AssertionError(e);
        }
        mContext.registerReceiver(broadcastReceiver, intentFilter, AppConfig.PERMISSION_BROADCAST, null);

        // Deletion intents carry no data
        IntentFilter deleteFilter = new IntentFilter(ACTION_DELETE_CONTACT);
        // Both registrations require senders to hold AppConfig.PERMISSION_BROADCAST, and a single
        // unregisterReceiver call for the receiver removes both.
        mContext.registerReceiver(broadcastReceiver, deleteFilter, AppConfig.PERMISSION_BROADCAST, null);
    }
    /**
     * {@inheritDoc}
     */
    @Override
    public void registerContactBirthdayBroadcastReceiver(BroadcastReceiver broadcastReceiver)
    {
        if (AppConfig.DEBUG)
        {
            Log.d("CONTACTS_BACKUP", TAG + "Registering broadcast receiver for contact birthday update");
        }
        // Birthday broadcasts from add and manageField carry a contact URI as data, matched
        // through the person item type.
        IntentFilter intentFilter = new IntentFilter(ACTION_UPDATE_CONTACT_BIRTHDAY);
        try
        {
            intentFilter.addDataType("vnd.android.cursor.item/person");
        }
        catch (IntentFilter.MalformedMimeTypeException e)
        {
            throw new AssertionError(e);
        }
        mContext.registerReceiver(broadcastReceiver, intentFilter, AppConfig.PERMISSION_BROADCAST, null);
    }
    /**
     * {@inheritDoc}
     */
    @Override
    public boolean isPhoneAvailableInQueries()
    {
        // Phone number, type, label and primary id are part of CONTACTS_PROJECTION (columns 4 to
        // 7), so list cursors already carry them.
        return true;
    }
    /**
     * {@inheritDoc}
     */
    @Override
    public String[] getUnsubscribedContactPhones(String serviceName)
    {
        // Collects phones of type 2 whose person has no matching method row, turning each number
        // into getJID(number)@serviceName, with getJID defined outside this class. A null cursor
        // or an empty result gives null, never an empty array.
        String[] result = null;
        int pos = 0;
        // The subquery takes the people with a Jabber address on the service, by the fixed encoded
        // protocol; the result depends on the provider's schema.
        String whereClause = "type=2 AND " + Contacts.People.CONTENT_URI.getLastPathSegment()
            + "._id NOT IN (SELECT contact_methods.person FROM contact_methods WHERE contact_methods.aux_data='pre:7' AND contact_methods.data LIKE ?)";
        // The LIKE argument is %serviceName, so a method row matches when its data ends with the
        // service name.
        Cursor cur = mContext.getContentResolver().query(Contacts.Phones.CONTENT_URI,
            new String[] {Contacts.Phones.NUMBER}, whereClause, new String[] {"%" + serviceName}, null);
        if (cur != null)
        {
            if (!cur.moveToFirst())
            {
                if (AppConfig.DEBUG)
                {
                    Log.e("CONTACTS_BACKUP", TAG + "getUnsubscribedContactPhones: could not move to first in cursor");
                }
                cur.close();
                return null;
            }

            result = new String[cur.getCount()];
            StringBuilder builder = new StringBuilder();
            // One pass per row: the loop stops after the last row or when pos reaches the cursor
            // count, whichever comes first, and closes the cursor on the way out.
            while (true)
            {
                if (builder.length() > 0)
                {
                    builder.delete(0, builder.length());
                }
                builder.append(getJID(cur.getString(0)));
                // Without a service name the bare getJID result is stored.
                if ((serviceName != null) && (!TextUtils.isEmpty(serviceName)))
                {
                    builder.append("@");
                    builder.append(serviceName);
                }
                result[pos] = builder.toString();
                if (AppConfig.DEBUG)
                {
                    Log.d("CONTACTS_BACKUP", TAG + "getUnsubscribedContactPhones: " + pos + " generated jid " + builder.toString());
                }
                pos++;
                if ((!cur.moveToNext()) || (pos >= result.length))
                {
                    cur.close();
                    break;
                }
            }
        }
        return result;
    }
    /**
     * {@inheritDoc}
     */
    @Override
    public ContactAccess.ContactFieldsIterator getAllFields(ContactHandle contactHandle, long fieldsKinds,
            ContactAccount[] a_arrayContactAccount)
    {
        // The account list is dropped; fields are read for the person alone.
        return getFields(contactHandle, fieldsKinds);
    }
    /**
     * {@inheritDoc}
     */
    @Override
    public ContactAccess.ContactFieldsIterator getAllFields(ContactHandle contactHandle, long fieldsKinds, int type,
            ContactAccount[] a_arrayContactAccount)
    {
        // The account list is dropped; only phones of the given type are read.
        return getFields(contactHandle, fieldsKinds, type);
    }
    /**
     * {@inheritDoc}
     */
    @Override
    public int deleteAllContacts(ContactAccount account)
    {
        return deleteAllContacts(account, false, false);
    }
    /**
     * {@inheritDoc}
     */
    @Override
    public int deleteAllContacts(ContactAccount account, boolean deleteIfEmpty, boolean isSyncAdapter)
    {
        // Nothing is deleted and 0 is returned.
        return 0;
    }
    /**
     * {@inheritDoc}
     */
    @Override
    public boolean supportVcard()
    {
        // Reported false, in line with the empty sendAsVcard below.
        return false;
    }
    /**
     * {@inheritDoc}
     */
    @Override
    public boolean supportQuickContact()
    {
        // Reported false, in line with the empty showQuickContact below.
        return false;
    }
    /**
     * {@inheritDoc}
     */
    @Override
    public void sendAsVcard(ContactHandle a_ContactHandle)
    {
    }
    /**
     * {@inheritDoc}
     */
    @Override
    public void showQuickContact(View a_Target, ContactHandle a_ContactHandle)
    {
    }
    /**
     * {@inheritDoc}
     */
    @Override
    public byte[] getPhotoData(long photoId)
    {
        // photoId is matched against the PERSON_ID column, so it selects the photo of that person;
        // the first row with non-null data is used.
        byte[] data = null;
        Cursor photoCursor = mContext.getContentResolver().query(Contacts.Photos.CONTENT_URI,
            new String[] {Contacts.Photos.DATA}, Contacts.Photos.PERSON_ID + "=" + photoId, null, null);
        if (photoCursor != null)
        {
            try
            {
                // A row with null DATA gives null, the same as no row at all.
                if (photoCursor.moveToFirst() && !photoCursor.isNull(0))
                {
                    data = photoCursor.getBlob(0);
                }
            }
            finally
            {
                photoCursor.close();
            }
        }
        return data;
    }
    /**
     * {@inheritDoc}
     */
    @Override
    public int getHashCode(ContactHandle contactHandle)
    {
        // Email, postal, organization, phone, note, name, photo and birthday
        ContactAccess.ContactFieldsIterator iterator = getFields(contactHandle, 1467L);
        // For single-valued parts the last field read wins; phones, addresses and emails collect
        // every field.
        String _formattedName = null;
        String _note = null;
        String _org = null;
        String _title = null;
        String _birthday = null;
        byte[] _photoData = null;
        ArrayList<ContactAccess.ContactField> _phones = null;
        ArrayList<ContactAccess.ContactField> _address = null;
        ArrayList<ContactAccess.ContactField> _emails = null;

        while (iterator.hasNext())
        {
            ContactAccess.ContactField field = iterator.next();
            switch (field.Kind)
            {
                case KIND_EMAIL:
                    if (_emails == null)
                    {
                        _emails = new ArrayList<ContactAccess.ContactField>();
                    }
                    _emails.add(field);
                    break;
                case KIND_POSTAL:
                    if (_address == null)
                    {
                        _address = new ArrayList<ContactAccess.ContactField>();
                    }
                    _address.add(field);
                    break;
                case KIND_ORGANIZATION:
                    _org = field.Data1;
                    _title = field.Data2;
                    break;
                case KIND_PHONE:
                    if (_phones == null)
                    {
                        _phones = new ArrayList<ContactAccess.ContactField>();
                    }
                    _phones.add(field);
                    break;
                case KIND_NOTE:
                    _note = field.Data1;
                    break;
                case KIND_NAME:
                    _formattedName = field.Data1;
                    break;
                case KIND_PHOTO:
                    _photoData = field.Blob;
                    break;
                case KIND_BIRTHDAY:
                    _birthday = field.Data1;
                    break;
                default:
                    break;
            }
        }

        // Starred state is read separately because getFields produces no starred field.
        int _starred = isStarred(contactHandle) ? 1 : 0;

        // Seeded with -1; parts are folded in a fixed order: name, note, company, title, birthday,
        // starred, photo size, then phones, addresses and emails. HashUtils is defined outside
        // this class.
        int hashcode = -1;
        hashcode = HashUtils.createHash(hashcode, _formattedName);
        hashcode = HashUtils.createHash(hashcode, _note);
        hashcode = HashUtils.createHash(hashcode, _org);
        hashcode = HashUtils.createHash(hashcode, _title);
        hashcode = HashUtils.createHash(hashcode, _birthday);
        hashcode = HashUtils.combineHash(hashcode, _starred);
        if (_photoData != null)
        {
            // Only the photo's byte length enters the hash, so a new photo of the same size leaves
            // it unchanged; no photo adds nothing.
            hashcode = HashUtils.combineHash(hashcode, _photoData.length);
        }

        TypeComparator comparator = null;
        if (_phones != null)
        {
            comparator = new TypeComparator();
            // Sorting by type makes the hash independent of the order in which rows of different
            // types arrive; rows of the same type keep provider order, since Collections.sort is
            // stable.
            Collections.sort(_phones, comparator);
            // Phones fold in their count, then type and number per phone; with no phones nothing
            // is added, whereas missing addresses or emails each fold in a 0.
            hashcode = HashUtils.combineHash(hashcode, _phones.size());
            for (int i = 0; i < _phones.size(); i++)
            {
                ContactAccess.ContactField phone = _phones.get(i);
                if (phone != null)
                {
                    hashcode = HashUtils.combineHash(hashcode, phone.Type);
                    hashcode = HashUtils.createHash(hashcode, phone.Data1);
                }
            }
        }

        if (_address != null)
        {
            if (comparator == null)
            {
                comparator = new TypeComparator();
            }
            Collections.sort(_address, comparator);
            hashcode = HashUtils.combineHash(hashcode, _address.size());
            for (int i = 0; i < _address.size(); i++)
            {
                ContactAccess.ContactField addr = _address.get(i);
                if (addr != null)
                {
                    hashcode = HashUtils.combineHash(hashcode, addr.Type);
                    // Addresses hash Data1, the provider DATA string.
                    hashcode = HashUtils.createHash(hashcode, addr.Data1);
                }
            }
        }
        else
        {
            hashcode = HashUtils.combineHash(hashcode, 0);
        }

        if (_emails != null)
        {
            if (comparator == null)
            {
                comparator = new TypeComparator();
            }
            Collections.sort(_emails, comparator);
            hashcode = HashUtils.combineHash(hashcode, _emails.size());
            for (int i = 0; i < _emails.size(); i++)
            {
                ContactAccess.ContactField email = _emails.get(i);
                if (email != null)
                {
                    hashcode = HashUtils.combineHash(hashcode, email.Type);
                    hashcode = HashUtils.createHash(hashcode, email.Data1);
                }
            }
        }
        else
        {
            hashcode = HashUtils.combineHash(hashcode, 0);
        }

        if (AppConfig.DEBUG)
        {
            Log.d("CONTACTS_BACKUP_SRV", "BContact - hashcode - " + hashcode);
        }
        return hashcode;
    }
    /**
     * {@inheritDoc}
     */
    @Override
    public List<ContactHandle> updateOrAdd(ContactAccount a_ContactAccount, List<ContactHandle> a_Handles,
            List<ContentValues> a_CoreValues, List<List<ContentValues>> a_DataValues, boolean a_Merge,
            List<IFields> a_Fields, boolean isSyncAdapter)
    {
        // Not supported by this class; every call throws.
        throw new UnsupportedOperationException("only for 2.x");
    }
    /**
     * {@inheritDoc}
     */
    @Override
    public Bitmap getPhoto(ContactHandle a_ContactHandle)
    {
        Bitmap bitmap = null;
        // The handle is given the context first, then its ContactId selects the photo row by
        // PERSON_ID; the cursor is assumed non-null.
        a_ContactHandle.setContext(mContext, true);
        Cursor cur = mContext.getContentResolver().query(Contacts.Photos.CONTENT_URI, PHOTO_PROJECTION,
            Contacts.Photos.PERSON_ID + "=" + a_ContactHandle.ContactId, null, null);
        try
        {
            if (cur.moveToFirst() && !cur.isNull(PHOTO_DATA_COLUMN))
            {
                byte[] data = cur.getBlob(PHOTO_DATA_COLUMN);
                // Decoded through ImageTools.retryDecodeByteArray; a missing row or null data
                // leaves the bitmap null.
                bitmap = ImageTools.retryDecodeByteArray(data, 0, data.length);
            }
        }
        finally
        {
            cur.close();
        }
        return bitmap;
    }
    /**
     * {@inheritDoc}
     */
    @Override
    public int setAsVisible(ContactHandle contactHandle, ContactAccount a_ContactAccount)
    {
        // Nothing is changed and the result is always 0.
        return 0;
    }

    /**
     * Sort the fields by type.
     */
    private static class TypeComparator implements Comparator<ContactAccess.ContactField>
    {
        /**
         * Ascending by Type; getHashCode uses it to put phones, addresses and emails into a fixed
         * order before hashing.
         */
        @Override
        public int compare(ContactAccess.ContactField field1, ContactAccess.ContactField field2)
        {
            return field1.Type - field2.Type;
        }
    }

    /**
     * Temporary holder of a contact data row.
     */
    private class TDataType
    {
        /**
         * Meaning depends on kind: email address, phone number, company, IM handle or postal PO
         * box.
         */
        public String Data1;
        /**
         * Organization title or, for IM, the encoded protocol string stored in AUX_DATA.
         */
        public String Data2;
        /**
         * Postal street; Data4 to Data7 hold city, region, postcode and country.
         */
        public String Data3;
        public String Data4;
        public String Data5;
        public String Data6;
        public String Data7;
        /**
         * Custom label: written to the provider only when Type is 0, and also used as the custom
         * IM protocol name.
         */
        public String Label;
        /**
         * Native type, converted at parse time; it stays 0 when no type key arrived, which the
         * label rules treat as the custom type.
         */
        public int Type;
    }

    /**
     * Iterator over the fields of a contact, walking the cursors one after the other.
     */
    public class ContactFieldsIterator15 implements ContactAccess.ContactFieldsIterator
    {
        /**
         * Cursor codes; they are only compared with each other, and the walk order is set by
         * next(): phones, methods, people, photo, organizations, extensions.
         */
        private static final int CURSOR_EXTENSIONS = 6;
        private static final int CURSOR_METHODS = 2;
        private static final int CURSOR_NONE = 0;
        private static final int CURSOR_ORG = 5;
        private static final int CURSOR_PEOPLE = 3;
        private static final int CURSOR_PHONE = 1;
        private static final int CURSOR_PHOTO = 4;
        private Cursor mPhonesCursor;
        private Cursor mMethodsCursor;
        private Cursor mPeopleCursor;
        private Cursor mPhotoCursor;
        private Cursor mOrgCursor;
        private Cursor mExtensionsCursor;
        private final Uri mPhonesUri;
        private final Uri mMethodsUri;
        private final Uri mPeopleUri;
        private final Uri mPhotoUri;
        private final Uri mOrgUri;
        private final Uri mExtensionsUri;
        /**
         * True until the people row has produced its name field, so the same row can then produce
         * the note.
         */
        private boolean mPeopleName;
        private final long mFieldsKinds;
        /**
         * Whether next() has a row ready; set by the constructor and after every next().
         */
        private boolean mHasNext;
        private int mCurrentCursor;

        public ContactFieldsIterator15(Cursor a_PhonesCursor, Uri a_PhonesUri, Cursor a_MethodsCursor, Uri a_MethodsUri,
                Cursor a_PeopleCursor, Uri a_PeopleUri, Cursor a_PhotoCursor, Uri a_PhotoUri, Cursor a_OrgCursor,
                Uri a_OrgUri, Cursor a_ExtensionsCursor, Uri a_ExtensionsUri, long a_FieldsKinds)
        {
            // The constructor positions on the first row of the first non-empty cursor in walk
            // order; cursors after it are left before their first row, so their first moveToNext
            // in next() lands on row 0.
            mPhonesCursor = a_PhonesCursor;
            mMethodsCursor = a_MethodsCursor;
            mPeopleCursor = a_PeopleCursor;
            mPhotoCursor = a_PhotoCursor;
            mOrgCursor = a_OrgCursor;
            mExtensionsCursor = a_ExtensionsCursor;
            mPhonesUri = a_PhonesUri;
            mMethodsUri = a_MethodsUri;
            mPeopleUri = a_PeopleUri;
            mPhotoUri = a_PhotoUri;
            mOrgUri = a_OrgUri;
            mExtensionsUri = a_ExtensionsUri;
            mPeopleName = true;
            mFieldsKinds = a_FieldsKinds;

            if ((mPhonesCursor != null) && mPhonesCursor.moveToFirst())
            {
                mHasNext = true;
                mCurrentCursor = CURSOR_PHONE;
            }
            else if ((mMethodsCursor != null) && mMethodsCursor.moveToFirst())
            {
                mHasNext = true;
                // Only the cursor just before the chosen one is closed here; an earlier empty
                // cursor stays open until next() passes it and closes it.
                if (mPhonesCursor != null)
                {
                    mPhonesCursor.close();
                    mPhonesCursor = null;
                }
                mCurrentCursor = CURSOR_METHODS;
            }
            else if ((mPeopleCursor != null) && mPeopleCursor.moveToFirst())
            {
                mHasNext = true;
                if (mMethodsCursor != null)
                {
                    mMethodsCursor.close();
                    mMethodsCursor = null;
                }
                mCurrentCursor = CURSOR_PEOPLE;
            }
            else if ((mPhotoCursor != null) && mPhotoCursor.moveToFirst())
            {
                mHasNext = true;
                if (mPeopleCursor != null)
                {
                    mPeopleCursor.close();
                    mPeopleCursor = null;
                }
                mCurrentCursor = CURSOR_PHOTO;
            }
            else if ((mOrgCursor != null) && mOrgCursor.moveToFirst())
            {
                mHasNext = true;
                if (mPhotoCursor != null)
                {
                    mPhotoCursor.close();
                    mPhotoCursor = null;
                }
                mCurrentCursor = CURSOR_ORG;
            }
            else if ((mExtensionsCursor != null) && mExtensionsCursor.moveToFirst())
            {
                mHasNext = true;
                if (mOrgCursor != null)
                {
                    mOrgCursor.close();
                    mOrgCursor = null;
                }
                mCurrentCursor = CURSOR_EXTENSIONS;
            }
            else
            {
                // With no row anywhere every cursor is closed and hasNext is false from the start.
                close();
            }
        }

        @Override
        public void close()
        {
            // A second call finds every cursor null and does nothing more.
            if (mPhonesCursor != null)
            {
                mPhonesCursor.close();
            }
            if (mMethodsCursor != null)
            {
                mMethodsCursor.close();
            }
            if (mPeopleCursor != null)
            {
                mPeopleCursor.close();
            }
            if (mPhotoCursor != null)
            {
                mPhotoCursor.close();
            }
            if (mOrgCursor != null)
            {
                mOrgCursor.close();
            }
            if (mExtensionsCursor != null)
            {
                mExtensionsCursor.close();
            }
            mPhonesCursor = null;
            mMethodsCursor = null;
            mPeopleCursor = null;
            mPhotoCursor = null;
            mOrgCursor = null;
            mExtensionsCursor = null;
            mCurrentCursor = CURSOR_NONE;
            mHasNext = false;
        }

        @Override
        public int getCount()
        {
            // Sums the cursors still open; cursors closed as iteration passed them no longer
            // count, so the total can shrink as next() advances.
            int count = 0;
            if (mPhonesCursor != null)
            {
                count += mPhonesCursor.getCount();
            }
            if (mMethodsCursor != null)
            {
                count += mMethodsCursor.getCount();
            }
            if (mPeopleCursor != null)
            {
                if ((mFieldsKinds & KIND_NAME) == KIND_NAME)
                {
                    count += mPeopleCursor.getCount();
                }
                else if ((mFieldsKinds & KIND_NOTE) == KIND_NOTE)
                {
                    count += mPeopleCursor.getCount();
                }
            }
            if (mPhotoCursor != null)
            {
                count += mPhotoCursor.getCount();
            }
            if (mOrgCursor != null)
            {
                count += mOrgCursor.getCount();
            }
            if (mExtensionsCursor != null)
            {
                count += mExtensionsCursor.getCount();
            }
            return count;
        }

        @Override
        public boolean hasNext()
        {
            return mHasNext;
        }

        @Override
        public ContactAccess.ContactField next()
        {
            // Returns null once exhausted instead of throwing NoSuchElementException.
            if (!mHasNext)
            {
                return null;
            }

            ContactField15 contactField = new ContactField15();
            switch (mCurrentCursor)
            {
                case CURSOR_PHONE:
                    contactField.initWithPhonesCursor(mPhonesCursor, mPhonesUri);
                    break;
                case CURSOR_METHODS:
                    contactField.initWithMethodsCursor(mMethodsCursor, mMethodsUri);
                    break;
                case CURSOR_PEOPLE:
                    // The people row gives the name first, then the note
                    if (mPeopleName && ((mFieldsKinds & KIND_NAME) == KIND_NAME))
                    {
                        contactField.initWithPeopleCursor(mPeopleCursor, mPeopleUri, mPeopleName);
                        mPeopleName = false;
                        if ((mFieldsKinds & KIND_NOTE) == KIND_NOTE)
                        {
                            // Returning here skips the advance below, so the cursor stays on the
                            // people row and the next call yields the note from it.
                            return contactField;
                        }
                        // Name only: break so the row is advanced past.
                        break;
                    }
                    if ((mFieldsKinds & KIND_NOTE) == KIND_NOTE)
                    {
                        // Reached once the name has been given, or when only the note was
                        // requested.
                        contactField.initWithPeopleCursor(mPeopleCursor, mPeopleUri, false);
                    }
                    break;
                case CURSOR_PHOTO:
                    contactField.initWithPhotoCursor(mPhotoCursor, mPhotoUri);
                    break;
                case CURSOR_ORG:
                    contactField.initWithOrgCursor(mOrgCursor, mOrgUri);
                    break;
                case CURSOR_EXTENSIONS:
                    contactField.initWithExtensionsCursor(mExtensionsCursor, mExtensionsUri);
                    break;
                default:
                    return null;
            }

            // Move to the next row, switching to the next cursor when needed
            mHasNext = false;
            // The advance tries cursors in walk order; exhausted ones are already closed and null,
            // so only the current one and those after it remain, and an untouched later cursor
            // moves to its first row.
            mCurrentCursor = CURSOR_NONE;
            if (mPhonesCursor != null)
            {
                mHasNext = mPhonesCursor.moveToNext();
                if (!mHasNext)
                {
                    mPhonesCursor.close();
                    mPhonesCursor = null;
                }
                else
                {
                    mCurrentCursor = CURSOR_PHONE;
                }
            }
            if (!mHasNext && (mMethodsCursor != null))
            {
                mHasNext = mMethodsCursor.moveToNext();
                if (!mHasNext)
                {
                    mMethodsCursor.close();
                    mMethodsCursor = null;
                }
                else
                {
                    mCurrentCursor = CURSOR_METHODS;
                }
            }
            if (!mHasNext && (mPeopleCursor != null))
            {
                mHasNext = mPeopleCursor.moveToNext();
                if (!mHasNext)
                {
                    mPeopleCursor.close();
                    mPeopleCursor = null;
                }
                else
                {
                    mCurrentCursor = CURSOR_PEOPLE;
                }
            }
            if (!mHasNext && (mPhotoCursor != null))
            {
                mHasNext = mPhotoCursor.moveToNext();
                if (!mHasNext)
                {
                    mPhotoCursor.close();
                    mPhotoCursor = null;
                }
                else
                {
                    mCurrentCursor = CURSOR_PHOTO;
                }
            }
            if (!mHasNext && (mOrgCursor != null))
            {
                mHasNext = mOrgCursor.moveToNext();
                if (!mHasNext)
                {
                    mOrgCursor.close();
                    mOrgCursor = null;
                }
                else
                {
                    mCurrentCursor = CURSOR_ORG;
                }
            }
            if (!mHasNext && (mExtensionsCursor != null))
            {
                mHasNext = mExtensionsCursor.moveToNext();
                if (!mHasNext)
                {
                    mExtensionsCursor.close();
                    mExtensionsCursor = null;
                }
                else
                {
                    mCurrentCursor = CURSOR_EXTENSIONS;
                }
            }
            return contactField;
        }

        /**
         * Removal is not supported and does nothing.
         */
        @Override
        public void remove()
        {
        }
    }

    /**
     * Contact field filled from the legacy provider cursors.
     */
    public static class ContactField15 extends ContactAccess.ContactField
    {
        /**
         * The phone type passes through unchanged, since the type mapping has no phone case;
         * FieldUri is the person's phones directory plus the row id, the URI that deleteField and
         * manageField's update branch write to.
         */
        public void initWithPhonesCursor(Cursor a_PhonesCursor, Uri a_PhonesUri)
        {
            Kind = KIND_PHONE;
            Type = ContactAccess15.toContactAccessType(Kind, a_PhonesCursor.getInt(PHONES_TYPE_COLUMN));
            Data1 = a_PhonesCursor.getString(PHONES_NUMBER_COLUMN);
            Label = a_PhonesCursor.getString(PHONES_LABEL_COLUMN);
            IsPrimary = a_PhonesCursor.getInt(PHONES_ISPRIMARY_COLUMN) == 1;
            Id = a_PhonesCursor.getLong(PHONES_ID_COLUMN);
            FieldUri = ContentUris.withAppendedId(a_PhonesUri, Id);
        }

        /**
         * Kind comes from the row because one methods cursor mixes email, postal and IM; Protocol
         * is decoded from AUX_DATA only for IM and otherwise keeps its default.
         */
        public void initWithMethodsCursor(Cursor a_MethodsCursor, Uri a_MethodsUri)
        {
            Kind = ContactAccess15.toContactAccessKind(a_MethodsCursor.getInt(METHODS_KIND_COLUMN));
            Label = a_MethodsCursor.getString(METHODS_LABEL_COLUMN);
            Data1 = a_MethodsCursor.getString(METHODS_DATA_COLUMN);
            Data2 = a_MethodsCursor.getString(METHODS_AUX_DATA_COLUMN);
            if (Kind == KIND_IM)
            {
                Protocol = ContactAccess15.toContactAccessProtocol(Data2);
            }
            Type = ContactAccess15.toContactAccessType(Kind, a_MethodsCursor.getInt(METHODS_TYPE_COLUMN));
            IsPrimary = a_MethodsCursor.getInt(METHODS_ISPRIMARY_COLUMN) == 1;
            Id = a_MethodsCursor.getLong(METHODS_ID_COLUMN);
            FieldUri = ContentUris.withAppendedId(a_MethodsUri, Id);
        }

        /**
         * The URI argument is the people row URI, whose last segment is the person id, so Id and
         * FieldUri both point at the people row for name and note alike.
         */
        public void initWithPeopleCursor(Cursor a_PeopleCursor, Uri a_MethodsUri, boolean a_Name)
        {
            if (a_Name)
            {
                Kind = KIND_NAME;
                Data1 = a_PeopleCursor.getString(PEOPLE_NAME_COLUMN);
                Id = Long.parseLong(a_MethodsUri.getLastPathSegment());
                FieldUri = a_MethodsUri;
            }
            else
            {
                Kind = KIND_NOTE;
                Data1 = a_PeopleCursor.getString(PEOPLE_NOTES_COLUMN);
                Id = Long.parseLong(a_MethodsUri.getLastPathSegment());
                FieldUri = a_MethodsUri;
            }
        }

        /**
         * FieldUri is the global photos URI plus the photo row id.
         */
        public void initWithPhotoCursor(Cursor a_PhotoCursor, Uri a_PhotoUri)
        {
            Id = a_PhotoCursor.getLong(PHOTO_ID_COLUMN);
            Kind = KIND_PHOTO;
            Blob = a_PhotoCursor.getBlob(PHOTO_DATA_COLUMN);
            FieldUri = ContentUris.withAppendedId(a_PhotoUri, Id);
        }

        /**
         * Type goes through the organization table of toContactAccessType, so custom, work and
         * other become 0, 3 and 7.
         */
        public void initWithOrgCursor(Cursor a_OrgCursor, Uri a_OrgUri)
        {
            Id = a_OrgCursor.getLong(ORG_ID_COLUMN);
            Kind = KIND_ORGANIZATION;
            Type = ContactAccess15.toContactAccessType(Kind, a_OrgCursor.getInt(COMPANY_TYPE_COLUMN));
            Label = a_OrgCursor.getString(COMPANY_LABEL_COLUMN);
            Data1 = a_OrgCursor.getString(COMPANY_COLUMN);
            Data2 = a_OrgCursor.getString(TITLE_COLUMN);
            IsPrimary = a_OrgCursor.getInt(COMPANY_IS_PRIMARY_COLUMN) == 1;
            Id = a_OrgCursor.getLong(ORG_ID_COLUMN);
            FieldUri = ContentUris.withAppendedId(a_OrgUri, Id);
        }

        /**
         * Kind is always birthday, because getFields only reads extension rows named BIRTHDAY.
         */
        public void initWithExtensionsCursor(Cursor a_ExtensionsCursor, Uri a_ExtensionsUri)
        {
            Id = a_ExtensionsCursor.getLong(EXTENSIONS_ID_COLUMN);
            Kind = KIND_BIRTHDAY;
            Data1 = a_ExtensionsCursor.getString(EXTENSIONS_VALUE_COLUMN);
            FieldUri = ContentUris.withAppendedId(a_ExtensionsUri, Id);
        }
    }
}
