package com.dalvato.tools;

import android.content.ContentUris;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;
import android.provider.Contacts;
import android.provider.Contacts.ContactMethods;
import android.provider.Contacts.People;
import android.text.TextUtils;

import com.ixvoza.addressbook.R;

import java.util.ArrayList;

/**
 * This class manages all methods fields
 * for a contact
 */

@Deprecated
public class TMethodsField  implements Parcelable {
    
    //--- Projections used by Cursor for contacts array
    public static final String PHONES_PROJECTION[] = new String[] { People.Phones._ID, People.Phones.NUMBER, People.Phones.TYPE };
    /**
     * Column indexes follow PHONES_PROJECTION order; LABEL and ISPRIMARY (3 and 4) lie past its
     * three columns, so reading them from a cursor built with this projection would fail.
     */
    public static final int PHONES_ID_COLUMN = 0;
    public static final int PHONES_NUMBER_COLUMN = 1;
    public static final int PHONES_TYPE_COLUMN = 2;
    public static final int PHONES_LABEL_COLUMN = 3;
    public static final int PHONES_ISPRIMARY_COLUMN = 4;
    /**
     * Order here fixes METHODS_*_COLUMN below; reordering the array needs the indexes changed with
     * it.
     */
    public static final String METHODS_PROJECTION[] = new String[] { ContactMethods._ID, ContactMethods.KIND,ContactMethods.TYPE,ContactMethods.DATA };
    public static final int METHODS_ID_COLUMN = 0;
    public static final int METHODS_KIND_COLUMN = 1;
    public static final int METHODS_TYPE_COLUMN = 2;
    public static final int METHODS_DATA_COLUMN = 3;
    /**
     * These KIND_* values are this class's own kinds and are not the same numbers as
     * Contacts.KIND_*; loadMethods maps one onto the other.
     */
    public static final int KIND_NONE =   0;
    public static final int KIND_NUMBER = 1;
    public static final int KIND_ADDRESS = 2;
    public static final int KIND_EMAIL = 3;
    public static final int KIND_ADDRESS_LOCATION = 4;
    public static final int KIND_COMPANY = 5;
    public static final int KIND_TITLE = 6;
    public static final int KIND_BIRTHDAY = 7;
    public static final int KIND_URL = 8;
    /**
     * 256 is outside the 0..8 run, so it never collides with the sequential kinds.
     */
    public static final int KIND_TAGLINE = 256;
           
    public String Value;
    public int IconId;
    public int Type;
    public long Id;
    public long Date;
    /**
     * Only Value, IconId, Type, Id, Kind, FriendId and Date travel through a Parcel; uri and Icon
     * are lost on unparcel.
     */
    public int Kind; // kind of value. Is one of KIND_?? constants
    public String FriendId;
    public Uri uri; 
    public Bitmap Icon;
    
    /**
     * Load all phones numbers for a contact
     * @param a_Context Context to use
     * @param a_ContactUri URI of contact
     * @return an array of phones numbers. null if no number
     */
    @Deprecated
    public static TMethodsField[] loadPhones(Context a_Context,Uri a_ContactUri) {
        Uri l_PhonesUri;
        Cursor l_Cur;
        ArrayList<TMethodsField> l_AL;
        TMethodsField l_PhoneField;
        TMethodsField[] l_Result;
        int l_Type;
        String l_Number;

        l_Result = null;
        
        l_PhonesUri = Uri.withAppendedPath(a_ContactUri,People.Phones.CONTENT_DIRECTORY);
        // Primary numbers are sorted first, so index 0 of the result is the primary phone when one
        // exists.
        l_Cur = a_Context.getContentResolver().query(l_PhonesUri, PHONES_PROJECTION, null, null,People.Phones.ISPRIMARY+" DESC");
        l_AL = new ArrayList<TMethodsField>(3);
        if (l_Cur != null) {
            while (l_Cur.moveToNext()) {
                l_Type = l_Cur.getInt(PHONES_TYPE_COLUMN);
                l_Number = l_Cur.getString(PHONES_NUMBER_COLUMN);
                // Rows with a null or empty number are dropped, so the array can be shorter than
                // the cursor count.
                if (! TextUtils.isEmpty(l_Number)) {
                    l_PhoneField = new TMethodsField();
                    l_PhoneField.IconId = getPhonesIconId(l_Type);
                    l_PhoneField.Value = l_Number;
                    l_PhoneField.Type = l_Type;
                    l_PhoneField.Kind = KIND_NUMBER;
                    // Row uri is the phones directory plus the row _ID, e.g. .../phones/12 for _ID
                    // 12.
                    l_PhoneField.uri = ContentUris.withAppendedId(l_PhonesUri, l_Cur.getLong(PHONES_ID_COLUMN));
                    l_AL.add(l_PhoneField);
                }
            }
            l_Cur.close();
        }
        // An empty list gives null rather than a zero-length array; callers must null-check.
        if (l_AL.size() > 0) {
            l_Result = new TMethodsField[l_AL.size()];
            l_AL.toArray(l_Result);
        }
        
        return l_Result;
    }

    /**
     * Load all methods (address,email,...) for a contact
     * @param a_Context Context to use
     * @param a_ContactUri URI of contact
     * @param a_Emails array for emails (allow null)
     * @param a_Address array for addresses (allow null)
     * @return Number of MethodsField found, -1 if no cursor
     */
    @Deprecated
    public static int loadMethods(Context a_Context,Uri a_ContactUri,ArrayList<TMethodsField>a_Emails,ArrayList<TMethodsField>a_Address) {
        int l_Result;
        Uri l_ContactMethodsUri;
        Cursor l_Cur;
        int l_Kind;
        TMethodsField l_MethodField;
        
        // Built by appending "contact_methods" to the contact uri, so each row uri below becomes
        // .../contact_methods/<_ID>.
        l_ContactMethodsUri = a_ContactUri.buildUpon().appendPath("contact_methods").build();
        l_Cur = a_Context.getContentResolver().query(l_ContactMethodsUri,METHODS_PROJECTION,null,null,null);
        // -1 means the query failed; 0 means the contact has no methods. Lists are left untouched
        // in both cases.
        if (l_Cur == null) {
            l_Result = -1;
        } else if (! l_Cur.moveToFirst()) {
            l_Result = 0;
            l_Cur.close();
        } else {
            // The count covers every row, including kinds not kept and rows skipped because their
            // list is null, so it can exceed what was added.
            l_Result = l_Cur.getCount();
            do {
                l_Kind = l_Cur.getInt(METHODS_KIND_COLUMN);
                l_MethodField = new TMethodsField();
                l_MethodField.Type = l_Cur.getInt(METHODS_TYPE_COLUMN);
                l_MethodField.IconId = getMethodsIconId(l_MethodField.Type);
                l_MethodField.Value = l_Cur.getString(METHODS_DATA_COLUMN);
                l_MethodField.uri = ContentUris.withAppendedId(l_ContactMethodsUri, l_Cur.getLong(METHODS_ID_COLUMN));
                // A null list means that kind is skipped; rows of any other kind are built then
                // discarded.
                if ((a_Emails != null) && (l_Kind == Contacts.KIND_EMAIL)) {
                    l_MethodField.Kind = KIND_EMAIL;
                    a_Emails.add(l_MethodField);
                } else if ((a_Address != null) && (l_Kind == Contacts.KIND_POSTAL)) {
                    l_MethodField.Kind = KIND_ADDRESS;
                    a_Address.add(l_MethodField);
                }
            } while (l_Cur.moveToNext());
            l_Cur.close();
        }

        return l_Result;
    }

    /**
     * Fill string array with values of a TMethodsField
     * @param a_MethodsField array to use
     * @return a new String array
     */
    @Deprecated
    public static String[] toString(TMethodsField[] a_MethodsField) {
        String [] l_Result;

        l_Result = null;

        // Null or empty input gives null, not an empty array; each entry's Value may itself be
        // null.
        if ((a_MethodsField != null) && (a_MethodsField.length > 0)) {
            l_Result = new String[a_MethodsField.length];
            for (int l_A = 0;l_A < a_MethodsField.length;l_A++) {
                l_Result[l_A] = a_MethodsField[l_A].Value;
            }
        }
        return l_Result;
    }
    
    /**
     * Get id for Icon used to present a phone type
     * @param a_Type the type
     * @return the id of the icon. 0 if none
     */
    @Deprecated
    public static int getPhonesIconId(int a_Type) {
        int l_Result;
        
        // Every branch yields 0, so no phone type currently gets an icon.
        switch (a_Type) {
        case People.Phones.TYPE_HOME:
            l_Result = 0;
            break;
        case People.Phones.TYPE_MOBILE:
            l_Result = 0;
            break;
        case People.Phones.TYPE_WORK:
            l_Result = 0;
            break;
        default:
            l_Result = 0;
            break;
        }
        
        return l_Result;
    }
    
    /**
     * Get label used to present a phone type
     * @param a_Type the type
     * @return the label of the phone type
     */
    @Deprecated
    public static String getPhoneLabel(Context aContext, int a_Type) {
        int l_ResourceId;
        
        switch (a_Type) {
        case People.Phones.TYPE_HOME:
            l_ResourceId = R.string.phone_label_home;
            break;
        case People.Phones.TYPE_MOBILE:
            l_ResourceId = R.string.phone_label_mobile;
            break;
        case People.Phones.TYPE_WORK:
            l_ResourceId = R.string.phone_label_work;
            break;
        // Unknown types fall back to the home label rather than failing.
        default:
            l_ResourceId = R.string.phone_label_home;
            break;
        }
        return aContext.getResources().getString(l_ResourceId);
    }
    
    /**
     * Get id for Icon used to present a contact methods address type
     * @param a_Type the type
     * @return the id of the icon. 0 if none
     */
    @Deprecated
    public static int getMethodsIconId(int a_Type) {
        int l_Result;
        // Cases use phone type constants for contact method types; all branches yield 0.
        switch (a_Type) {
        case People.Phones.TYPE_HOME:
            l_Result = 0;
            break;
        case People.Phones.TYPE_MOBILE:
        case People.Phones.TYPE_WORK:
            l_Result = 0;
            break;
        default:
            l_Result = 0;
            break;
        }
        return l_Result;
    }
    
    /**
     * Create a TMethodsField
     */
    @Deprecated
    public TMethodsField() {
    }
    
    /**
     * Create a TMethodsField
     * @param a_Value Value
     * @param a_Kind kind of value
     * @param a_Type type of value
     *  -if a_Kind == KIND_NUMBER use TMethodsField.getPhonesIconId()
     *  -otherwise use TMethodsField.getMethodsIconId()
     */
    @Deprecated
    public TMethodsField(String a_Value,int a_Kind,int a_Type) {
        Value = a_Value;
        // Icon lookup depends on the kind: numbers use the phone table, all others the methods
        // table.
        if (a_Kind == KIND_NUMBER) {
            IconId = getPhonesIconId(a_Type);
        } else {
            IconId = getMethodsIconId(a_Type);
        }
        Type = a_Type;
        Kind = a_Kind;
    }
    
    /**
     * Parcelable implementation
     * @see android.os.Parcelable.Creator
     */
    @Deprecated
    public static final Parcelable.Creator<TMethodsField> CREATOR
        = new Parcelable.Creator<TMethodsField>() {
        @Override
        public TMethodsField createFromParcel(Parcel in) {
            return new TMethodsField(in);
        }

        @Override
        public TMethodsField[] newArray(int size) {
            return new TMethodsField[size];
        }
    };

    /**
     * @see android.os.Parcelable#describeContents()
     */
    @Override
    @Deprecated
    public int describeContents() {
        return 0;
    }

    /**
     * @see android.os.Parcelable#writeToParcel(android.os.Parcel, int)
     */
    @Override
    @Deprecated
    public void writeToParcel(Parcel out, int flags) {
        // Field order must match the Parcel constructor exactly; changing one side alone corrupts
        // every later field.
        out.writeString(Value);
        out.writeInt(IconId);
        out.writeInt(Type);
        out.writeLong(Id);
        out.writeInt(Kind);
        out.writeString(FriendId);
        out.writeLong(Date);
    }

    /**
     * Parcelable constructor implementation
     * @param in the parcel to decode
     */
    @Deprecated
    private TMethodsField(Parcel in) {
        // Reads in the same order writeToParcel writes; uri and Icon stay null.
        Value = in.readString();
        IconId = in.readInt();
        Type = in.readInt();
        Id = in.readLong();
        Kind = in.readInt();
        FriendId = in.readString();
        Date = in.readLong();
    }
}
