package com.dalvato.contact;

import android.content.Context;
import android.content.res.Resources;
import android.provider.ContactsContract;

import com.dalvato.account.ContactAccount;
import com.dalvato.account.ContactAccountFactory;

/**
 * Android contacts access built on ContactsContract. It converts between the ContactAccess kind,
 * type and protocol codes and the platform's own values, and builds Data-table queries from a kind
 * bit mask.
 */
public class ContactAccess20 extends ContactAccess
{

    /**
     * Positions in METHODS_PROJECTION, not in the platform column numbering. For example,
     * PHONE_NUMBER_COLUMN 3 is DATA1 and PHONE_TYPE_COLUMN 4 is DATA2.
     */
    private static final int MIME_TYPE_COLUMN = 1;
    private static final int IS_PRIMARY_COLUMN = 2;
    private static final int PHONE_NUMBER_COLUMN = 3;
    private static final int PHONE_TYPE_COLUMN = 4;
    private static final int PHONE_LABEL_COLUMN = 5;

    /**
     * Index 0 of METHODS_PROJECTION, the Data row _ID.
     */
    private static final int ID_COLUMN = 0;

    private static final int WEBSITE_COLUMN = 3;
    private static final int WEBSITE_TYPE_COLUMN = 4;
    private static final int WEBSITE_LABEL_COLUMN = 5;

    /**
     * Postal columns run from DATA1 (index 3) through DATA10 (index 12), following
     * METHODS_PROJECTION order.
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

    private static final int EMAIL_DATA_COLUMN = 3;
    private static final int EMAIL_TYPE_COLUMN = 4;
    private static final int EMAIL_LABEL_COLUMN = 5;

    private static final int IM_DATA_COLUMN = 3;
    private static final int IM_TYPE_COLUMN = 4;
    private static final int IM_LABEL = 5;
    private static final int IM_PROTOCOL = 7;
    private static final int IM_CUSTOM_PROTOCOL = 8;

    private static final int NICKNAME_COLUMN = 3;
    private static final int NICKNAME_TYPE_COLUMN = 4;
    private static final int NICKNAME_LABEL_COLUMN = 5;

    /**
     * Index 8 of METHODS_PROJECTION, which is DATA6.
     */
    private static final int JOB_COLUMN = 8;

    private static final int NOTE_COLUMN = 3;

    private static final int PREFIX_COLUMN = 6;

    private static final int SUFFIX_COLUMN = 8;

    private static final int MIDDLE_NAME_COLUMN = 7;

    private static final int COMPANY_COLUMN = 3;

    private static final int ORGANIZATION_TYPE_COLUMN = 4;
    private static final int COMPANY_LABEL_COLUMN = 5;
    private static final int TITLE_COLUMN = 6;
    private static final int SYMBOL_COLUMN = 9;
    private static final int DEPARTEMENT_COLUMN = 7;

    /**
     * Structured-name columns: DATA1 at index 3, DATA2 at 4 and DATA3 at 5. Prefix, middle name
     * and suffix use indexes 6 to 8 (DATA4 to DATA6).
     */
    private static final int DISPLAY_NAME_COLUMN = 3;
    private static final int GIVEN_NAME_COLUMN = 4;
    private static final int FAMILY_NAME_COLUMN = 5;

    /**
     * Phonetic name parts use indexes 9 to 11, which are DATA7 to DATA9 in METHODS_PROJECTION.
     */
    private static final int PHONETIC_GIVEN_NAME_COLUMN = 9;
    private static final int PHONETIC_MIDDLE_NAME_COLUMN = 10;
    private static final int PHONETIC_FAMILY_NAME_COLUMN = 11;

    private static final int PHONETIC_NAME_COLUMN = 10;

    private static final int EVENT_COLUMN = 3;
    private static final int EVENT_TYPE_COLUMN = 4;
    private static final int EVENT_LABEL_COLUMN = 5;

    /**
     * Index 13 is DATA15 in METHODS_PROJECTION.
     */
    private static final int PHOTO_COLUMN = 13;

    private static final int OFFICE_LOCATION_COLUMN = 11;

    /**
     * Maximum number of operations executed in a single content provider
     */
    private static final int MAX_CONTENT_PROVIDER_OPERATIONS = 490;

    /**
     * CONTACT_ID, RAW_CONTACT_ID and LOOKUP_KEY at indexes 0, 1 and 2.
     */
    private static final String[] PROJECTION_ID =
    {
        ContactsContract.Data.CONTACT_ID,
        ContactsContract.Data.RAW_CONTACT_ID,
        ContactsContract.Contacts.LOOKUP_KEY
    };


    /**
     * The repeated _ID entries fill positions 4 to 7 so that TIMES_CONTACTED lands at index 8.
     * Removing or adding entries shifts that index for anything reading the cursor by position.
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

    private static final String[] CONTACTS_PROJECTION =
    {
        ContactsContract.Contacts._ID, ContactsContract.Contacts.DISPLAY_NAME, ContactsContract.Contacts.STARRED,
        ContactsContract.Contacts.PHOTO_ID
    };

    /**
     * Same leading four columns as CONTACTS_PROJECTION, so index-based reads of 0 to 3 work for
     * both. DATA1 and CONTACT_ID follow at 4 and 5.
     */
    private static final String[] CONTACTS_PROJECTION_WITH_EMAIL =
    {
        ContactsContract.Contacts._ID, ContactsContract.Contacts.DISPLAY_NAME, ContactsContract.Contacts.STARRED,
        ContactsContract.Contacts.PHOTO_ID,
        ContactsContract.Data.DATA1, ContactsContract.Data.CONTACT_ID
    };

    /**
     * The *_COLUMN constants above index into this array. DATA1 is index 3, DATA2 index 4, DATA3
     * index 5, and so on through DATA10 at index 12. DATA15 is index 13 (PHOTO_COLUMN) and
     * RAW_CONTACT_ID is index 14. Reordering or inserting entries silently breaks every one of
     * those constants.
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
     * Last entry of METHODS_PROJECTION. Any column appended to the projection must go after it or
     * this index moves.
     */
    private static final int RAW_CONTACT_ID_COLUMN = 14;

    private static final String[] GROUPS_PROJECTION =
    {
        ContactsContract.Groups.TITLE
    };

    private static final String GROUP_NAME_MY_CONTACTS = "System Group: My Contacts";
    private static final String GROUP_SYSTEM_ID_MY_CONTACTS = "Contacts";

    private static final String GROUP_NAME_STARRED = "Starred in Android";

    /**
     * SQLite ORDER BY expression that sorts birthdays by the number of days until the next
     * occurrence. It expects data1 in "yyyy-mm-dd" form, because substr(data1, 6, 5) takes the
     * "mm-dd" part and grafts it onto the current year.
     */
    public static final String BIRTHDAY_ORDER_BY = "case " +
                                                   "when (julianday(substr(date('now', 'start of day'), 1, 4) || '-' || substr(data1, 6, 5)) - julianday('now', 'start of day') < 0 ) then (julianday(substr(date('now', 'start of day', '+1 year'), 1, 4) || '-' || substr(data1, 6, 5)) - julianday('now', 'start of day') ) " +
                                                   "when ((date(data1 , 'start of year')) - date('now', 'start of year') >= 1) then (julianday(date(data1, 'start of day')) - julianday('now', 'start of day') ) " +
                                                   "else (julianday(substr(date('now', 'start of day'), 1, 4) || '-' || substr(data1, 6, 5)) - julianday('now', 'start of day')) " +
                                                   "end";

    private static final String[] BIRTHDAY_PROJECTION =
    {
        ContactsContract.CommonDataKinds.Event.CONTACT_ID, ContactsContract.CommonDataKinds.Event.DISPLAY_NAME,
        ContactsContract.CommonDataKinds.Event.STARRED, ContactsContract.CommonDataKinds.Event.START_DATE,
        ContactsContract.CommonDataKinds.Event._ID, ContactsContract.CommonDataKinds.Event.PHOTO_ID
    };

    private static final String[] HASHCODE_PROJECTION =
    {
        ContactsContract.RawContacts.VERSION,
        ContactsContract.RawContacts.STARRED
    };

    private static final String TAG = "ContactAccess20 - ";

    // Native IM protocols 0 to 8 have the same values in ContactAccess
    private static int toContactAccessProtocol(int a_NativeProtocol)
    {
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
     * Inverse of toContactAccessProtocol: identity for 0 to 8, -1 for any other value.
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
    * Kinds: 1 email, 2 postal address, 4 IM, 8 organization, 16 phone, 64 nickname,
    * 512 website, 1024 birthday, 2048 other events.
    */
    public static int toContactAccessType(int a_ContactAccessKind, int a_NativeType)
    {
        int l_ContactAccessType = 0;

        switch (a_ContactAccessKind)
        {
            // Email: native 2 becomes 3 and native 4 becomes 2, so the two numbering schemes
            // differ here. toNativeType reverses the swap.
            case 1:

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

            case 2:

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

            case 4:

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

            // Organization: only native 1 has its own value, 3. Native 2 falls to 7, and
            // toNativeType sends 7 back to 2.
            case 8:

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

            // Phone: native 0 to 6 map to the same numbers, and native 7 falls through to 7.
            // Beyond that, the values are reordered; for example, native 9 becomes 20, native 19
            // becomes 8 and native 13 to 18 become 14 to 19. Each case needs a matching reverse
            // case in toNativeType.
            case 16:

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

            // Nickname: native 5 becomes 1. Native 1 is not listed, so it becomes 7, and
            // toNativeType maps 7 back to 1.
            case 64:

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

            // Website: native 1 to 3 become 4 to 6, native 4 becomes 1, native 5 becomes 3 and
            // native 6 becomes 8.
            case 512:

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

            // Birthday returns 3 whatever a_NativeType holds, including 0.
            case 1024:
                l_ContactAccessType = 3;
                break;

            // Other events: native 0 and 1 keep their value, and anything else becomes 7.
            case 2048:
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
        int l_NativeType = -1;
        switch (a_ContactAccessKind)
        {
            case 1:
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

                    // Email default is native 3, so ContactAccess 7 from toContactAccessType
                    // round-trips to native 3.
                    default:
                        l_NativeType = 3;
                        break;
                }

                break;

            case 2:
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

            case 4:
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

            case 8:
                switch (a_ContactAccessType)
                {
                    case 0:
                        l_NativeType = 0;
                        break;

                    case 3:
                        l_NativeType = 1;
                        break;

                    // Organization has only native 0, 1 and 2. Everything except 0 and 3 becomes
                    // 2.
                    default:
                        l_NativeType = 2;
                        break;
                }

                break;

            case 16:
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

            case 64:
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

                    // Nickname default is native 1, which is the inverse of toContactAccessType
                    // sending native 1 to 7.
                    default:
                        l_NativeType = 1;
                        break;
                }

                break;

            case 512:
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

            // Birthday always yields native 3, even when the ContactAccess type is 0.
            case 1024:
                l_NativeType = 3;
                break;

            case 2048:
                switch (a_ContactAccessType)
                {
                    case 0:
                        l_NativeType = 0;
                        break;

                    case 1:
                        l_NativeType = 1;
                        break;

                    // Other events default to native 2, which toContactAccessType reports as 7.
                    default:
                        l_NativeType = 2;
                        break;
                }
                break;

            default:
                l_NativeType = a_ContactAccessType;
                break;
        }


        return l_NativeType;
    }

    /* Default contact account */
    protected static final ContactAccount mDefaultContactAccount;

    static
    {
        // Created once when the class loads, before any instance exists. Its context is only set
        // later, by the constructor.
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
        // The account is static, so each new instance replaces the context that earlier instances
        // set on it.
        mDefaultContactAccount.setContext(mContext);
    }

    @Override
    public String getDisplayLabel(int a_Kind, int a_Type, String a_Label)
    {
        String l_DisplayLabel = null;

        switch (a_Kind)
        {
            case 1:
                
                // We must to convert the ContactAccess universal type in Android type.
                int androidType = toNativeType(a_Kind, a_Type);
                CharSequence temp = ContactsContract.CommonDataKinds.Email.getTypeLabel(mContext.getResources(), androidType, a_Label);
                l_DisplayLabel = temp.toString();
                break;

            case 2:

                // We must to convert the ContactAccess universal type in Android type.
                androidType = toNativeType(a_Kind, a_Type);
                temp = ContactsContract.CommonDataKinds.StructuredPostal.getTypeLabel(mContext.getResources(), androidType, a_Label);
                l_DisplayLabel = temp.toString();

                break;

            case 4:

                // We must to convert the ContactAccess universal protocol in Android protocol.
                androidType = toNativeProtocol(a_Type);
                temp = ContactsContract.CommonDataKinds.Im.getProtocolLabel(mContext.getResources(), androidType, a_Label);
                l_DisplayLabel = temp.toString();

                break;

            case 8:

                // We must to convert the ContactAccess universal type in Android type.
                androidType = toNativeType(a_Kind, a_Type);
                temp = ContactsContract.CommonDataKinds.Organization.getTypeLabel(mContext.getResources(), androidType, a_Label);
                l_DisplayLabel = temp.toString();

                break;

            case 16:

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

    @Override
    public int getImProtocolFromLabel(String a_Label)
    {
        int l_Protocol = -1;
        if ((a_Label == null) || (a_Label.length() == 0))
        {
            return l_Protocol;
        }
        Resources l_Resources = mContext.getResources();
        // An empty custom label is passed, so only the built-in protocol names take part in the
        // comparison.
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
     * Builds a Data-table selection restricting MIMETYPE to the kinds whose bits are set in
     * a_FieldsKinds. Bits 1 to 2048 are each tested on their own; no other bit adds a clause.
     */
    private String buildSelection(long a_FieldsKinds)
    {
        /* No selection means all fields */
        if (a_FieldsKinds == 8191L)
        {
            return null;
        }
        // A mask with no tested bit set returns an empty string, not null. Callers that treat null
        // and "" differently will see that difference.
        StringBuilder l_Selection = new StringBuilder();
        if ((a_FieldsKinds & 1L) == 1L)
        {
            // The first clause written is preceded by "(" and every later one by " OR ". Whichever
            // kind comes first in this fixed order opens the group, so the length check must stay
            // ahead of each append.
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
        if ((a_FieldsKinds & 2L) == 2L)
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
        if ((a_FieldsKinds & 4L) == 4L)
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
        if ((a_FieldsKinds & 8L) == 8L)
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
        if ((a_FieldsKinds & 16L) == 16L)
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
        if ((a_FieldsKinds & 32L) == 32L)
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
        if ((a_FieldsKinds & 64L) == 64L)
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
        if ((a_FieldsKinds & 128L) == 128L)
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
        if ((a_FieldsKinds & 256L) == 256L)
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
        if ((a_FieldsKinds & 512L) == 512L)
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
        if ((a_FieldsKinds & 1024L) == 1024L)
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
            l_Selection.append("=");
            l_Selection.append(ContactsContract.CommonDataKinds.Event.TYPE_BIRTHDAY);
            l_Selection.append(")");
        }
        // Other events
        if ((a_FieldsKinds & 2048L) == 2048L)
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
}
