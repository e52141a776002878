package com.dalvato.contact;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.util.Log;
import com.dalvato.app.AppConfig;

public class ContactAccess20 extends ContactAccess {


    /**
     * Maps one row of the ContactsContract Data table to a ContactField and back, using Kind as a
     * bit-valued discriminator (1, 2, 4 ... 2048) that decides which DataN slots carry meaning.
     */
    public static class ContactField20 extends ContactAccess.ContactField {
        /**
         * Converts this contact field to a <code>ContentValues</code> object.
         *
         * @return A <code>ContentValues</code> object that contains the fields of this contact field.
         */
        @Override
        public ContentValues toContentValues() {
            ContentValues cv = new ContentValues();

            // The key is spelled "KING", not "KIND"; any reader of these values must look up this
            // exact string.
            cv.put("KING", Kind);
            cv.put("PRIMARY", IsPrimary ? 1 : 0);

            switch (Kind) {
                case 1: // e-mail
                    cv.put("EMAIL_DATA", Data1);
                    if (Label != null) {
                        cv.put("EMAIL_LABEL", Label);
                    }
                    cv.put("CONTACT_ACCESS_TYPE", Type);
                    break;

                // Data1 is read from the cursor for addresses but never written here; only the
                // split parts from Data2 to Data8 go out.
                case 2: // postal address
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

                case 4: // instant messaging
                    cv.put("IM_DATA", Data1);
                    cv.put("IM_PROTOCOL", Protocol);
                    if (Data3 != null) {
                        cv.put("IM_CUSTOM_PROTOCOL", Data3);
                    }
                    if (Label != null) {
                        cv.put("IM_LABEL", Label);
                    }
                    cv.put("CONTACT_ACCESS_TYPE", Type);
                    break;

                case 8: // organization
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

                // Notes and names carry no Type or Label, so "CONTACT_ACCESS_TYPE" is left out for
                // them.
                case 32: // note
                    cv.put("NOTE", Data1);
                    break;

                case 64: // nickname
                    cv.put("NICKNAME", Data1);
                    if (Label != null) {
                        // Nicknames, URLs and events share the generic "LABEL" key, so a reader
                        // has to check Kind before reading it.
                        cv.put("LABEL", Label);
                    }
                    cv.put("CONTACT_ACCESS_TYPE", Type);
                    break;

                case 128: // name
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

                case 256: // photo
                    cv.put("PHOTO", Blob);
                    break;

                case 512: // url
                    cv.put("URL", Data1);
                    if (Label != null) {
                        cv.put("LABEL", Label);
                    }
                    cv.put("CONTACT_ACCESS_TYPE", Type);
                    break;

                case 1024: // birthday
                // Birthdays and other events share one layout and both go under the "BIRTHDAY"
                // key; only Kind tells them apart.
                case 2048: // other event
                    cv.put("BIRTHDAY", Data1);
                    if (Label != null) {
                        cv.put("LABEL", Label);
                    }
                    cv.put("CONTACT_ACCESS_TYPE", Type);
                    break;
                default:
                    // Any Kind not listed here, including 16 for phone numbers, is written by the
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
            super();

            // Get the mime type of the contact field.
            String mimeType = a_Cursor.getString(1);

            // Set before the mime type check, so even rows of an unknown kind keep their raw
            // contact id.
            RawContactId = a_Cursor.getLong(14);
            // Mime types are compared without regard to case. The first match decides Kind, and
            // Kind stays 0 when nothing matches.
            if ("vnd.android.cursor.item/name".equalsIgnoreCase(mimeType)) {
                // Save the contact name.
                Kind = 128;
                // Columns 3 to 11 are kept in order as Data1 to Data9, matching the order in which
                // toContentValues writes the name parts back.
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

                // The field URI is the base URI with this row id added, for example base/42 when
                // Id is 42, so the row can be updated or deleted later.
                FieldUri = ContentUris.withAppendedId(a_Uri, Id);
            } else if ("vnd.android.cursor.item/nickname".equalsIgnoreCase(mimeType)) {
                // Save the nickname field.
                Kind = 64;
                Type = ContactAccess20.toContactAccessType(Kind, a_Cursor.getInt(4));
                Data1 = a_Cursor.getString(3); // Nickname is in data1
                Label = a_Cursor.getString(5);
                Id = a_Cursor.getLong(0); // Save the identifier.
                IsPrimary = (a_Cursor.getInt(2) == 1);

                FieldUri = ContentUris.withAppendedId(a_Uri, Id);
            } else if ("vnd.android.cursor.item/organization".equalsIgnoreCase(mimeType)) {
                // Save the organization field.
                Kind = 8; // Save the type.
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
                Kind = 32;
                Data1 = a_Cursor.getString(3);
                Id = a_Cursor.getLong(0); // Save the identifier.
                IsPrimary = (a_Cursor.getInt(2) == 1);

                FieldUri = ContentUris.withAppendedId(a_Uri, Id);
            } else if ("vnd.android.cursor.item/phone_v2".equalsIgnoreCase(mimeType)) {
                // Save the phone field.
                Kind = 16;
                // The type column is read as a string first so that a null or empty value can be
                // told apart, since getInt would give 0 for both.
                String type = a_Cursor.getString(4);
                if (type == null || type.length() == 0) {
                    // With no type given, phone numbers fall back to 2, while emails and websites
                    // below fall back to 7.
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
                Kind = 1;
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
                Kind = 2;
                Label = a_Cursor.getString(5); // LABEL

                // Column 3 goes into Data1, but the address parts start at column 6 because
                // columns 4 and 5 hold the type and the label.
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
                Kind = 4;
                // IM Addresses are in Data1
                Data1 = a_Cursor.getString(3);
                // The IM protocol is read from column 7 and the custom protocol from column 8,
                // different from the other kinds that use columns 6 and up for their data.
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
                Kind = 256;
                // The photo bytes come only from column 13; no text data is read for this kind.
                Blob = a_Cursor.getBlob(13); // photo is in blob
                Id = a_Cursor.getLong(0); // Save the identifier.
                IsPrimary = (a_Cursor.getInt(2) == 1);  // IS_PRIMARY

                FieldUri = ContentUris.withAppendedId(a_Uri, Id);
            } else if ("vnd.android.cursor.item/website".equalsIgnoreCase(mimeType)) {
                // Save the url field.
                Kind = 512;
                String type = a_Cursor.getString(4);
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
                    Kind = 1024; // Save the type.
                } else {
                    Kind = 2048;
                }
                // This uses the Kind chosen just above, so birthdays and other events can map the
                // same raw type to different values.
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
                Log.w("SYNCBACKUP_SRV", "ContactAccess20 - ContactField20 unknown mimeType " + mimeType);
            }
        }
    }

}
