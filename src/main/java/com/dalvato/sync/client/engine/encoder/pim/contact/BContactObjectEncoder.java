package com.dalvato.sync.client.engine.encoder.pim.contact;

import com.dalvato.sync.client.devices.DeviceFactory;
import com.dalvato.sync.client.engine.encoder.pim.BPimObjectEncoder;
import com.dalvato.sync.client.engine.encoder.pim.TFieldType;
import com.dalvato.sync.client.engine.engineclient.IDevice;
import com.dalvato.sync.client.engine.engineclient.SyncException;
import com.dalvato.sync.client.engine.pim.api.Contact;
import com.dalvato.sync.client.engine.pim.api.ContactEx;
import com.dalvato.sync.client.engine.pim.api.PIMList;
import com.dalvato.sync.client.pim.ListIAdditionalPIM;
import com.dalvato.utils.BUtils;

import java.io.OutputStream;
import java.util.Calendar;
import java.util.Date;
import java.util.Map;

public class BContactObjectEncoder extends BPimObjectEncoder {
    private static final String DB_ID = "contactinfos";

    public BContactObjectEncoder(PIMList pimList, Map strXmlParam,
            ListIAdditionalPIM listIAdditionalPim, boolean oldEncoding) {
        // The vCard 2.1 header and footer wrap every encoded contact.
        super(pimList, "BEGIN:VCARD\r\nVERSION:2.1\r\n", "END:VCARD\r\n",
                Contact.CLASS, Contact.CLASS_PRIVATE,
                Contact.CLASS_PUBLIC, Contact.CLASS_CONFIDENTIAL, strXmlParam);

        _ListIAdditionalPIM = listIAdditionalPim;
        _oldEncoding = oldEncoding;
    }

    @Override
    protected String getDbId() {
        return DB_ID;
    }

    @Override
    protected int getItemType() {
        return 5;
    }

    /**
     * Only the jpg attributes are supported for the photo field when
     * only jpg has to be sent.
     */
    public boolean isSupported(int field, int attributes) {
        // if it's a preferred code, remove the flag
        if ((attributes & Contact.ATTR_PREFERRED) != 0) {
            attributes = attributes & ~ Contact.ATTR_PREFERRED;
        }

        // When only JPEG is sent, the photo field is checked with ATTR_JPEG whatever was
        // requested.
        if (field == Contact.PHOTO && _SendOnlyJpg) {
            return super.isSupported(field, Contact.ATTR_JPEG);
        } else {
            return super.isSupported(field, attributes);
        }
    }

    protected int getFieldType(int field) {
        // the formatted name is handled as a string array
        if (field == Contact.FORMATTED_NAME) {
            return TFieldType.STRING_ARRAY;
        } else {
            return super.getFieldType(field);
        }
    }

    /**
     * Returns the attributes of the field at the specified position. The
     * preferred flag is removed when the field has no preferred value.
     * 
     * @param field the id of the field
     * @param pos   the position of the value in the field
     * @return the attributes of the field value
     */
    protected int getAttributes(int field, int pos) {
        int prefAtts = super.getAttributes(field, pos);

        // if the preferred bit is activated, check that it has been set
        // (possibly different), if not, remove the flag
        if (((prefAtts & Contact.ATTR_PREFERRED) != 0) && (_fields != null)) {

            // if the result contains preferred but hasPreferred is false, remove
            // preferred
            if (!_fields.hasPreferred(field, prefAtts)) {
                prefAtts = prefAtts & ~ Contact.ATTR_PREFERRED;
            }
        }
        return prefAtts;
    }

    /**
     * Recreates the string representing the attributes of a field. When the
     * preferred flag is set, "PREF" is added to the attributes name.
     * 
     * @param field      the id of the field
     * @param attributes the attributes id
     * @return The attributes name
     */
    protected String getAttributesName(int field, int attributes) {
        String attributesName = null;

        if (getFields() != null) {
            if ((attributes & Contact.ATTR_PREFERRED) != 0) {
                // preferred flag selected
                attributes = attributes & ~ Contact.ATTR_PREFERRED;
                attributesName = _fields.getAttributesName(field, attributes);
                // Use "PREF" only if there's no value
                if (attributesName == null) {
                    attributesName = "PREF";
                } else {
                    attributesName += ",PREF";
                }
            } else {
                if (field == Contact.PHOTO) {
                    if (_SendOnlyJpg) {
                        attributes = Contact.ATTR_JPEG;
                    }
                }
                attributesName = _fields.getAttributesName(field, attributes);
            }
        }

        return attributesName;
    }

    /**
     * From the attributes name passed, this method calls <code>getAttributesId</code>
     * method on the object family, and returns the result. It manages alone the
     * preferred field, and removes it from the string.
     * 
     * @param key            The name of the field.
     * @param attributeName  The string representing the attributes.
     * @return The attributes id
     * @see #getAttributesName(int, int)
     */
    protected int getAttributesId(String key, String attributeName) {
        int attributes = -1;
        if (getFields() != null) {
            if (attributeName != null) {
                // Strips the 5-character ",PREF" suffix and turns it back into the preferred flag.
                if (attributeName.endsWith(",PREF")) {
                    attributeName = attributeName.substring(0, attributeName
                            .length()
                            - 5);
                    attributes = _fields.getAttributesId(key, attributeName);
                    attributes = attributes | Contact.ATTR_PREFERRED;
                } else if (_oldEncoding) {
                    int pos = attributeName.indexOf("PREF");
                    if (pos != -1) {
                        // remove "PREF" string
                        attributeName = attributeName.replace(",PREF", "")
                                .replace("PREF,", "");
                        if (attributeName.equals("PREF")) {
                            attributeName = null;
                        }

                        attributes = _fields.getAttributesId(key, attributeName);
                        attributes = attributes | Contact.ATTR_PREFERRED;
                    } else {
                        attributes = _fields.getAttributesId(key, attributeName);
                    }
                } else {
                    attributes = _fields.getAttributesId(key, attributeName);
                }
            } else {
                attributes = _fields.getAttributesId(key, attributeName);
            }
        }
        return attributes;
    }

    protected int getRevisionId() {
        return Contact.REVISION;
    }

    protected String get(int field_type, int field, int pos)
            throws SyncException {
        String retVal = null;

        if (field == Contact.FORMATTED_NAME) {
            if (pos == 0 && _pimItem != null) {
                retVal = getFormattedName();
            }
        } else if ((field == Contact.BIRTHDAY)
                || (field == Contact.ANNIVERSARY)) {
            // Unlike the formatted-name branch, this path does not check _pimItem for null.
            long millis = _pimItem.getDate(field, pos);
            retVal = BUtils.dateToUTC(millis, DeviceFactory.getInstance()
                    .supportsOnlyGmtTime(), DeviceFactory.getInstance()
                    .oldEncoding(), true);
            // A 5-character result is taken as a date without a year. Its first character is
            // dropped and the current year is prepended; for example, a result whose last four
            // characters are "0314" becomes "<current year>0314".
            if (retVal.length() == 5) {
                // no year: drop the leading character and prepend the current year
                retVal = retVal.substring(1);
                Calendar calendar = Calendar.getInstance();
                retVal = String.valueOf(calendar.get(Calendar.YEAR)) + retVal;
            }
        } else {
            retVal = super.get(field_type, field, pos);
        }

        return retVal;
    }

    protected Date UTCToDate(String strUTCTime, int field) {
        Date date;
        if ((field == Contact.BIRTHDAY
                || field == Contact.ANNIVERSARY)) {
            IDevice deviceType = DeviceFactory.getInstance();
            date = BUtils.UTCToDate(strUTCTime,
                    deviceType.forceGmtForBirthday(), deviceType
                            .supportsOnlyLocalTime(),
                    deviceType.oldEncoding());
        } else {
            date = super.UTCToDate(strUTCTime);
        }
        return date;
    }

    /**
     * description: To modify the building of the formatted name.
     */

    protected void setStringArray(int field, int attributes, String[] objectValues) {

        if (field == Contact.FORMATTED_NAME) {
            int len = objectValues.length;
            // With one part, or an empty second part, only the first part is stored. The first
            // part must not be null here.
            if (len == 1 || objectValues[1] == null
                    || objectValues[1].length() == 0) {
                super.setString(field, attributes, objectValues[0].trim());
            } else if (objectValues[0] == null
                    || objectValues[0].length() == 0) {
                super.setString(field, attributes, " " + objectValues[1].trim());
            } else {
                // Both parts present: they are stored as "second first", reversing the order of
                // the incoming array, unless the list keeps the formatted name unreversed.
                if (_pimList.getDontReverseFormattedName()) {
                    super.setString(field, attributes, objectValues[0].trim() + " "
                            + objectValues[1].trim());
                } else {
                    super.setString(field, attributes, objectValues[1].trim() + " "
                            + objectValues[0].trim());
                }
            }
        } else {
            super.setStringArray(field, attributes, objectValues);
        }
    }

    /**
     * @param idList
     * @return Returns true if the array of id's contain the name field
     */
    private boolean hasNameId(int[] idList) {
        boolean hasVcardName = false;

        for (int i = 0; i < idList.length; i++) {
            if (idList[i] == Contact.NAME) {
                hasVcardName = true;
                break;
            }
        }

        return hasVcardName;
    }

    /**
     * @return the formatted name split in two parts separated by ";", or the
     *         name unchanged when it contains no space
     * @throws SyncException
     */
    private String getFormattedName() throws SyncException {
        String formattedName = null;
        String fullName = _pimItem.getString(Contact.FORMATTED_NAME,
                0);
        if (fullName != null && fullName.length() >= 1) {
            int nPos = fullName.indexOf(' ');
            if (nPos != -1) {
                if (_pimList.getDontReverseFormattedName()) {
                    formattedName = escape(fullName.substring(0, nPos)) + ";"
                            + escape(fullName.substring(nPos + 1).trim());
                } else {
                    formattedName = escape(fullName.substring(nPos + 1).trim())
                            + ";" + escape(fullName.substring(0, nPos));
                }
            } else {
                formattedName = fullName;
            }
        }
        return formattedName;
    }

    protected void checkUnsupported(int[] fields, OutputStream os, int field,
            int attributes) throws SyncException {

        // If the field list has no name field, one is written from the formatted name so the
        // vCard still carries a name.
        if (field == Contact.FORMATTED_NAME && !hasNameId(fields)) {
            super.encode(os, Contact.NAME, Contact.ATTR_NONE, getFormattedName(), null,
                    null);
        }
    }

    public static class TStringField {
        public int Field;

        public int Attribute;

        public String Value = null;

        public TStringField(int field, int attribute, String value) {
            Field = field;
            Attribute = attribute;
            Value = value;
        }
    }

    /**
     * Method Overridden : Determine if a field is compound or not. The
     * overridden method adds the compound fields of this encoder to those of
     * the parent method.
     */
    protected boolean isCompound(int fieldId) {

        // The listed ids are treated as compound in addition to those of the parent encoder.
        return (fieldId == Contact.NAME || fieldId == Contact.FORMATTED_NAME
                || fieldId == Contact.ADDR || fieldId == Contact.ORG
                || fieldId == ContactEx.X_ADDR || fieldId == ContactEx.X_TEL
                || fieldId == ContactEx.X_EMAIL || fieldId == ContactEx.X_IM
                || fieldId == ContactEx.TAGS || fieldId == ContactEx.TAGS_LINKED
                || fieldId == ContactEx.CONTACT_POINT_EMAIL || fieldId == ContactEx.CONTACT_POINT_TEL
                || fieldId == ContactEx.CONTACT_POINT_IM || super
                .isCompound(fieldId));

    }

}
