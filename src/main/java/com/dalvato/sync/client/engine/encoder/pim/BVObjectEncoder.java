/*
 * Converts an item's fields to and from line-based vObject text, where each property is a
 * NAME;PARAMS:value line ending in CRLF, placed between a fixed header and footer. encode walks
 * getFilledFields, reads each value through the typed abstract getters and writes lines into a
 * reused buffer, using quoted-printable or Base64 as needed. decode scans the bytes with
 * nextField, maps names and TYPE text to ids through the BFields catalog, undoes quoted-printable,
 * Base64 and escaping, and passes values to typed abstract setters. Type codes 1 to 6 select
 * binary, int, date, string, string array and boolean handling in both directions. Instances share
 * one output buffer and group counter, so one encode must finish before another starts on the same
 * object.
 */
package com.dalvato.sync.client.engine.encoder.pim;

import com.dalvato.app.AppConfig;
import com.dalvato.sync.client.engine.engineclient.SyncException;
import com.dalvato.tools.ImageTools;
import com.dalvato.util.PlatformLib;
import com.dalvato.utils.BSyncDBLogger;
import com.dalvato.utils.Base64;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * Subclasses put the catalog in _fields and implement every getter and setter for the stored item;
 * this class handles only the text format.
 */
public abstract class BVObjectEncoder {

    /**
     * Keywords are kept as bytes so they can be written straight to the stream and compared byte
     * by byte against incoming data in startsWith.
     */
    private final static byte TYPE[] = "TYPE=".getBytes();

    private final static byte ENCODING[] = "ENCODING=".getBytes();

    private final static byte CHARSET[] = "CHARSET=".getBytes();

    private final static byte UTF8[] = "UTF-8".getBytes();

    private final static byte BASE64[] = "BASE64".getBytes();

    private final static byte QUOTED_PRINTABLE[] = "QUOTED-PRINTABLE".getBytes();

    /**
     * Hex digits indexed by a 4-bit nibble when writing quoted-printable escapes such as =E9.
     */
    private final static byte CODES[] = "0123456789ABCDEF".getBytes();

    /**
     * Field catalog from the subclass; while it is null every field counts as unsupported, names
     * resolve to null and ids to -1, so decode skips every property.
     */
    protected BFields _fields;

    /**
     * Parse state for one property line, refilled by each nextField call; Value and Next are byte
     * offsets into the data being decoded.
     */
    protected static class TField {
        public String Name; // field name

        public String Grouping; // grouping

        public String Type; // type parameter

        public boolean B64; // encoded in base 64

        public boolean QP; // encoded in quoted printable

        public String Charset; // encoding used

        /**
         * Stays -1 until the first ':' of the line is found; a -1 after nextField means no further
         * property exists.
         */
        public int Value; // value position

        /**
         * On entry to nextField this is where scanning starts; after a true return it is the
         * offset of the CR ending the value, so the caller adds 2 to step over the CRLF.
         */
        public int Next; // next value position

        public TField() {
        }
    };

    /**
     * Holds the first member of a G<n>. group seen during decode until its partner arrives; -1 ids
     * mark an entry not yet filled.
     */
    protected static class TGroupingField {
        public int FieldId;

        public int AttributesId;

        public String[] Values;

        public TGroupingField() {
            FieldId = -1;
            AttributesId = -1;
        }
    };

    /**
     * When true, encode writes attribute names without TYPE= and with commas turned into
     * semicolons, and setParameters accepts bare keywords as the type, joining several with
     * commas.
     */
    protected boolean _oldEncoding;

    /**
     * Written unchanged before and after the property lines on every encode.
     */
    private byte[] _vobjectHeader;

    private byte[] _vobjectFooter;

    /**
     * Counter for the G<n>. prefixes of grouped properties; reset to 0 at the start of each encode
     * so numbering restarts per item.
     */
    protected int _groupIndex;

    /**
     * Decodes quoted-printable ranges during decode; encoding writes its own quoted-printable
     * output in encodeValue.
     */
    private BQPEncoder _qpEncoder;

    /**
     * Reused by every encode call and reset before the header is written; the caller gets a
     * separate array from toByteArray.
     */
    protected ByteArrayOutputStream _bufferOut;

    /**
     * Charset used to turn values into bytes in encodeValue and named in the CHARSET= parameter
     * whenever quoted-printable is used.
     */
    protected String _charset;

    protected byte[] _charsetAsBytes;

    /**
     * When set, data that ImageTools recognises as an image is converted to JPEG before Base64
     * encoding.
     */
    protected boolean _SendOnlyJpg;

    /**
     * a_StrXMLParam must be non-null; a missing or empty Charset entry falls back to UTF-8, and
     * the SendOnlyJpg entry sets _SendOnlyJpg.
     */
    public BVObjectEncoder(String a_VObjectHeader, String a_VObjectFooter, Map a_StrXMLParam) {
        try {
            _vobjectHeader = a_VObjectHeader.getBytes("US-ASCII");
            _vobjectFooter = a_VObjectFooter.getBytes("US-ASCII");
        }
        catch (Exception e) {
            // in any case try to continue, nothing will work if US-ASCII is not supported
        }

        _qpEncoder = new BQPEncoder();
        _bufferOut = new ByteArrayOutputStream(1024);
        _charset = (String) a_StrXMLParam.get("Charset");
        if (_charset == null || _charset.length() == 0) {
            _charset = "UTF-8";
        }
        _charsetAsBytes = _charset.getBytes();

        _SendOnlyJpg = PlatformLib.Boolean.parseBoolean((String) a_StrXMLParam
                .get("SendOnlyJpg"));
    }

    public BFields getFields() {
        return _fields;
    }

    /**
     * This and the lookups below delegate to _fields and give false, null or -1 when no catalog is
     * set.
     */
    public boolean isSupported(int a_FieldId, int a_AttributesId) {
        return (_fields != null) ? _fields.isSupported(a_FieldId, a_AttributesId) : false;
    }

    protected String getFieldName(int a_FieldId) {
        return (_fields != null) ? _fields.getFieldName(a_FieldId) : null;
    }

    protected String getAttributesName(int a_FieldId, int a_AttributesId) {
        return (_fields != null) ? _fields.getAttributesName(a_FieldId, a_AttributesId) : null;
    }

    protected int getFieldId(String a_FieldName) {
        return (getFields() != null) ? _fields.getFieldId(a_FieldName) : -1;
    }

    protected int getAttributesId(String a_FieldName, String a_AttributesName) {
        return (getFields() != null) ? _fields.getAttributesId(a_FieldName, a_AttributesName) : -1;
    }

    // return here the revision field_id (GET), to avoid update it with default
    // since revision is always supported.
    protected int getRevisionId() {
        return -1;
    }

    /**
     * Called first by decode with its a_Update flag, before any field is removed or set.
     */
    protected abstract void setForUpdate(boolean a_Update);

    /**
     * Used by removeFields during an update decode for each filled, supported field other than the
     * revision field.
     */
    protected abstract void removeField(int a_FieldId);

    /////////////////////////////////////////////////////////
    // Encodage

    protected byte[] encode() throws SyncException {
        // Builds the whole object in _bufferOut: header, one line per supported value of each
        // filled field, then footer. A SyncException on one value is logged and only that value is
        // skipped; any other exception skips the remaining values of that field; only a failure
        // writing the header or footer aborts with SyncException(12).
        int i, count;
        int[] fields;

        _groupIndex = 0;
        fields = getFilledFields();

        try {
            // write header
            _bufferOut.reset();
            _bufferOut.write(_vobjectHeader);
        } catch (Exception e) {
            if (AppConfig.DEBUG) {
                BSyncDBLogger.debug(e);
            }
            throw new SyncException(12);
        }

        // write fields
        for (i = 0; i < fields.length; i++) {
            try {
                count = countValues(fields[i]);
                int type = getFieldType(fields[i]);
                // Type codes: 0 skips the field, 1 is binary, 2 int, 3 date, 4 string, 5 string
                // array and 6 boolean, as dispatched here and in get.
                if (type != 0) {
                    for (int j = 0; j < count; j++) {
                        int attrs = getAttributes(fields[i], j);
                        // Support is checked per value because each value can carry its own
                        // attribute set; rejected pairs go to checkUnsupported, which also gets
                        // the full field list.
                        if (isSupported(fields[i], attrs)) {
                            if (type == 1) {
                                byte[] data;
                                try {
                                    data = getBinary(fields[i], j);
                                    if (data != null && data.length > 0) {
                                        encode(_bufferOut, fields[i], attrs, null, data, null);
                                    }
                                    // The continue runs only when getBinary succeeded; after a
                                    // SyncException control leaves this branch and the loop moves
                                    // on to the next value anyway.
                                    continue;
                                } catch (SyncException e) {
                                    if (AppConfig.DEBUG){
                                        BSyncDBLogger.debug(e.getMessage() + ", continue to encode field at position +1");
                                    }
                                }
                            } else {
                                    try{
                                        // A string array with a supported grouping field is
                                        // written as a pair: the element at groupingArrayPos
                                        // becomes a separate G<n>. property, and the joined array
                                        // follows under the same prefix. If that element is null
                                        // or empty no prefix is written and the array goes out as
                                        // a plain line.
                                        if (type == 5
                                                && isSupported(getGroupingField(fields[i]), 0)) {
                                            String value = null;
                                            String[] group = getStringArray(fields[i], j);
                                            int groupingpos = groupingArrayPos(fields[i], getGroupingField(fields[i]));
                                            if (group != null && group.length > groupingpos) {
                                                value = group[groupingpos];
                                            }
                                            StringBuilder buffer = new StringBuilder(300);
                                            // Nothing is written when every slot up to
                                            // stringArraySize is null or empty.
                                            boolean encode = concatStringArray(group, stringArraySize(fields[i]), buffer);
                                            if (encode) {
                                                encode(_bufferOut, fields[i], attrs, buffer.toString(),
                                                    null, value);
                                            }
                                        } else {
                                            // Other types go through get; empty strings count as
                                            // absent, so an empty value never produces a line.
                                            String value = get(type, fields[i], j);
                                            if (value != null && value.length() > 0) {
                                                encode(_bufferOut, fields[i], attrs, value, null,
                                                    null);
                                            }
                                        }
                                    }catch(SyncException e){
                                        if (AppConfig.DEBUG){
                                            BSyncDBLogger.debug(e.getMessage() + ", continue to encode field at position +1");
                                        }
                                    }
                                
                            }
                        } else {
                            checkUnsupported(fields, _bufferOut, fields[i], attrs);
                        }
                    }
                }
            }
            catch(Exception e) {
                if (AppConfig.DEBUG){
                    BSyncDBLogger.debug(e.getMessage() + ", continue to encode other fields");                    	
                }
            }
        }

        try {
            // write footer
            _bufferOut.write(_vobjectFooter);

            return _bufferOut.toByteArray();
        } catch (UnsupportedEncodingException e) {
            if (AppConfig.DEBUG) {
                BSyncDBLogger.debug(e);
            }
            throw new SyncException(12);
        } catch (IOException e) {
            if (AppConfig.DEBUG) {
                BSyncDBLogger.debug(e);
            }
            throw new SyncException(12);
        }
    }

    /** concat string array 
     * @throws SyncException **/
    private boolean concatStringArray(String[] a_values, int a_ArrayLimit, StringBuilder a_value) throws SyncException {
        // Joins the first a_ArrayLimit slots with ';', writing a separator even for null, empty or
        // missing slots so positions are kept. Slots are escaped only when there is more than one,
        // and the result is true only if some slot had text. Example: {"A", null, "B;C"} with
        // limit 3 gives A;;B\;C and true; limit 0 leaves the buffer empty and returns false.
        boolean encode = false;
        for (int i = 0; i < a_ArrayLimit; i++) {
            if (i > 0) {
                a_value.append(";");
            }
            if (a_values != null && i < a_values.length && a_values[i] != null && a_values[i].length() > 0) {
                if (a_ArrayLimit == 1) {
                    a_value.append(a_values[i]);
                } else {
                    a_value.append(escape(a_values[i]));
                }
                encode = true;
            }
        }
        return encode;
    }

    /**
     * Turns one stored value into text by type code: ints become decimal text, dates go through
     * dateToUTC, string arrays are joined as in concatStringArray and give null when every slot is
     * empty, and unknown codes give null. Type 1 is absent because encode reads binaries itself.
     */
    protected String get(int a_FieldType, int a_FieldId, int a_Index) throws SyncException {
        String value;

        switch (a_FieldType) {
        case 6:
            value = getBoolean(a_FieldId, a_Index);
            break;
        case 2:
            value = String.valueOf(getInt(a_FieldId, a_Index));
            break;
        case 4:
            value = getString(a_FieldId, a_Index);
            break;
        case 5: {
            String[] group = getStringArray(a_FieldId, a_Index);
            StringBuilder buffer = new StringBuilder(300);
            boolean encode = concatStringArray(group, stringArraySize(a_FieldId), buffer);
            if (encode) {
                value = buffer.toString();
            } else {
                value = null;
            }
        }
            break;
        case 3:
            value = dateToUTC(getDate(a_FieldId, a_Index));
            break;
        default:
            value = null;
            break;
        }
        return value;
    }

    /**
     * Writes one property line: optional grouping line and prefix, the name, the attribute
     * parameter, then either Base64 data or a text value, ending in CRLF. Nothing is written when
     * the field has no name. A non-null a_Data selects the binary path and a_Value is then not
     * used.
     */
    protected void encode(OutputStream a_Out, int a_FieldId, int a_AttributesId, String a_Value,
            byte[] a_Data, String a_PropGrouping) throws SyncException {
        String str;
        StringBuilder propGroup = null;

        str = getFieldName(a_FieldId);
        if (str == null || str.length() < 1) {
            return;
        }
        try {
            // V2.1|V3.0
            if (a_PropGrouping != null && a_PropGrouping.length() > 0) {
                propGroup = new StringBuilder();
                propGroup.append(BVObjectEncoder.GROUPING_NAME);
                propGroup.append(_groupIndex);
                _groupIndex++;
                propGroup.append(".");
                StringBuilder property = new StringBuilder();
                property.setLength(0);
                property.append(propGroup.toString());
                property.append(getFieldName(getGroupingField(a_FieldId)));
                a_Out.write(property.toString().getBytes("US-ASCII"));// name
                                                              // property

                

                // value
                encodeValue(a_Out, a_PropGrouping);

                a_Out.write((byte)'\r');
                a_Out.write((byte)'\n');
            }

            if (propGroup != null && propGroup.length() > 0) {
                a_Out.write(propGroup.toString().getBytes("US-ASCII"));
            }

            a_Out.write(str.getBytes("US-ASCII"));

            str = getAttributesName(a_FieldId, a_AttributesId);
            // A null attribute name writes no parameter. Example for HOME,VOICE: normal mode
            // writes ;TYPE=HOME,VOICE, old mode writes ;HOME;VOICE, which setParameters reads back
            // as HOME,VOICE.
            if (str != null) {
                a_Out.write((byte)';');
                // in old mode, TYPE= is omitted and commas become semicolons,
                // except for binary data
                if(_oldEncoding && a_Data == null){
                    str = str.replace(",", ";");
                }else{
                    a_Out.write(TYPE);
                }
                a_Out.write(str.getBytes("US-ASCII"));
            }

            // Binary values skip encodeValue, so no CHARSET or QUOTED-PRINTABLE parameter is added
            // and the Base64 text follows ENCODING=BASE64: directly.
            if (a_Data != null) {
                a_Out.write((byte)';');
                a_Out.write(ENCODING);
                a_Out.write(BASE64);
                a_Out.write((byte)':');
                // With _SendOnlyJpg set and a non-zero image type, the image is converted to JPEG
                // before encoding. A null result from the conversion writes an empty value.
                int type = ImageTools.getImageType(a_Data);
                byte data[] = null;
                if(type != 0){
                    if(_SendOnlyJpg){
                        data = ImageTools.convertToJpg(a_Data);
                    }else{
                        data = a_Data;
                    }
                }else{
                    data = a_Data;
                }
                if(data != null){
                    data = Base64.encodeBase64(data);
                }
                if(data != null){
                    a_Out.write(data);
                }
            } else {
                // encodeValue writes the ':' itself, because it may first need to add the CHARSET
                // and ENCODING parameters.
                encodeValue(a_Out,a_Value);
            }

            a_Out.write((byte)'\r');
            a_Out.write((byte)'\n');
            
        } // end of write ok

        catch (UnsupportedEncodingException e) {
            // Charset and stream failures are both reported as SyncException(12), the code used
            // throughout this class.
            if (AppConfig.DEBUG) {
                BSyncDBLogger.debug(e);
            }
            throw new SyncException(12);
        } catch (IOException e) {
            if (AppConfig.DEBUG) {
                BSyncDBLogger.debug(e);
            }
            throw new SyncException(12);
        }
    }

    /**
     * Ids of fields holding data, in the order encode writes them; removeFields also uses it to
     * choose what to clear before an update.
     */
    protected abstract int[] getFilledFields();

    /**
     * encode asks the getters below for indexes 0 to count-1 of each field.
     */
    protected abstract int countValues(int a_FieldId);

    protected abstract String getBoolean(int a_FieldId, int a_Index);

    protected abstract int getInt(int a_FieldId, int a_Index);

    protected abstract String getString(int a_FieldId, int a_Index);

    protected abstract String[] getStringArray(int a_FieldId, int a_Index);

    protected abstract long getDate(int a_FieldId, int a_Index);

    protected abstract byte[] getBinary(int a_FieldId, int a_Index);

    /**
     * Id of the field whose value is written as the separate G<n>. property of a grouped string
     * array; its support is checked with attribute 0.
     */
    protected abstract int getGroupingField(int a_FieldId);

    /**
     * Returns one of the type codes listed in encode; decode uses the same codes to pick a setter.
     */
    protected abstract int getFieldType(int a_FieldId);

    protected abstract int getAttributes(int a_FieldId, int a_Index);

    /**
     * Called by encode for each value whose field and attribute pair the catalog rejects, with the
     * full field list and the output stream.
     */
    protected abstract void checkUnsupported(int[] fields, OutputStream a_Out, int a_FieldId,
            int a_Attributes) throws SyncException;

    protected abstract String dateToUTC(long a_Date);

    /**
     * In decode, tells which member of a G<n>. pair is the grouping property and which carries the
     * array.
     */
    protected abstract boolean isGroupingField(int a_FieldId);

    /**
     * Number of slots concatStringArray writes for this field.
     */
    protected abstract int stringArraySize(int a_FieldId);

    /**
     * Slot of the string array that holds the grouping property's value, read on encode and filled
     * on decode.
     */
    protected abstract int groupingArrayPos(int a_FieldId, int a_GroupingFieldId);

    /**
     * 
     * @return type of this item to be synced
     */
    protected abstract int getItemType();

    /**
     * The value of _groupIndex is appended to this prefix, giving group names G0, G1 and so on.
     */
    private static final String GROUPING_NAME = "G";

    // V2.1|V3.0
    protected String escape(String a_Value) throws SyncException {
        // Backslash-escapes ';' and '\' so an element can sit inside a ';'-joined array; example
        // a;b\c becomes a\;b\\c. Working on UTF-8 bytes is enough, because every byte of a
        // multi-byte UTF-8 sequence is 0x80 or above and cannot match these two ASCII marks.
        int i;
        ByteArrayOutputStream bufOut = new ByteArrayOutputStream();

        try {
            byte[] data = a_Value.getBytes("UTF-8");
            for (i = 0; i < data.length; i++) {
                if (data[i] == ';' || data[i] == '\\') {
                    bufOut.write('\\');
                    bufOut.write(data[i]);
                } else {
                    bufOut.write(data[i]);
                }
            }
            return bufOut.toString("UTF-8");
        } catch (UnsupportedEncodingException e) {
            if (AppConfig.DEBUG) {
                BSyncDBLogger.debug(e);
            }
            throw new SyncException(12);
        }
    }

    // V2.1|V3.0
    private void encodeValue(OutputStream a_Out, String a_Value) throws SyncException{
        // Writes the value part of a line. Quoted-printable is chosen when any byte in _charset is
        // outside 0x20 to 0x7F or the value is longer than 76 bytes, and then
        // ;CHARSET=<charset>;ENCODING=QUOTED-PRINTABLE is written before the ':'.
        int i;
        int count = 0;
        boolean qp = false;

        try {
            byte[] data = a_Value.getBytes(_charset);

            // if any character not printable
            for (i = 0; i < data.length; i++) {
                // non-printable character
                if (data[i] < 0x20 || data[i] > 0x7F) {
                    qp = true;
                    break;
                }
            }
            // if line is too long
            if (data.length > 76) {
                qp = true;
            }
            if (qp) {
                a_Out.write((byte)';');
                a_Out.write(CHARSET);
                a_Out.write(_charsetAsBytes);
                a_Out.write((byte)';');
                a_Out.write(ENCODING);
                a_Out.write(QUOTED_PRINTABLE);
            }
            a_Out.write((byte)':');

            for (i = 0; i < data.length; i++) {
                if (qp) {
                    // all quoted printable characters
                    if (data[i] == 0x3D || data[i] < 0x20 || data[i] > 0x7F) {
                        // A CR, an LF or a CRLF pair becomes the six characters =0D=0A, kept on
                        // one line by asking for 6 columns; a lone CR or LF is written as the same
                        // pair.
                        if (data[i] == 0x0D || data[i] == 0x0A) {
                            count = addNewLineIfNeeded(a_Out, count, 6);
                            a_Out.write((byte)0x3D);// =
                            a_Out.write((byte)0x30);// 0
                            a_Out.write((byte)0x44);// D
                            a_Out.write((byte)0x3D);// =
                            a_Out.write((byte)0x30);// 0
                            a_Out.write((byte)0x41);// A

                            if (data[i] == 0x0D && i + 1 < data.length
                                    && data[i + 1] == 0x0A) {
                                i++;
                            }
                        } else {
                            // Other escaped bytes become '=' and two hex digits; the
                            // sign-extending shift is masked to 4 bits, so byte 0xE9 (-23) gives
                            // nibbles E and 9 and is written =E9.
                            count = addNewLineIfNeeded(a_Out, count, 3);
                            a_Out.write((byte)0x3D);
                            a_Out.write(CODES[(data[i]>>4) & 0x0F]);
                            a_Out.write(CODES[data[i] & 0x0F]);
                        }
                    } else // normal characters
                    {
                        count = addNewLineIfNeeded(a_Out, count, 1);
                        a_Out.write(data[i]);
                    }
                } else {
                    count = addNewLineIfNeeded(a_Out, count, 1);
                    a_Out.write(data[i]);
                }
            }
        } // end of write value

        catch (UnsupportedEncodingException e) {
            if (AppConfig.DEBUG) {
                BSyncDBLogger.debug(e);
            }
            throw new SyncException(12);
        } catch (IOException e) {
            if (AppConfig.DEBUG) {
                BSyncDBLogger.debug(e);
            }
            throw new SyncException(12);
        }
    }

    // V2.1|V3.0
    private int addNewLineIfNeeded(OutputStream a_Out, int a_Count, int a_Size)
            throws IOException {
        // Tracks the column inside the value and writes a soft break =CRLF before a piece of
        // a_Size characters would pass column 76, so no escape is split across lines. The count
        // starts at 0 at the ':' and leaves out the name and parameters. Example: at count 75 a
        // 3-character escape would reach 78, so the break is written and 3 is returned.
        if (a_Count + a_Size > 76) {
            a_Out.write((byte)0x3D);
            a_Out.write((byte)0x0D);
            a_Out.write((byte)0x0A);
            a_Count = 0;
        }
        return a_Count + a_Size;
    }

    /////////////////////////////////////////////////////////
    // Decodage

    // V2.1|V3.0
    private boolean startsWith(byte[] a_Data, int a_Offset, byte[] a_Pattern) {
        // Compares a_Pattern byte by byte with a_Data from a_Offset; setParameters uses it to
        // recognise parameter keywords.
        int j = 0;
        for (int i = a_Offset; i < a_Data.length && j < a_Pattern.length; i++, j++) {
            if (a_Data[i] != a_Pattern[j]) {
                return false;
            }
        }
        return true;
    }

    // V2.1|V3.0
    private void setParameters(byte[] a_Data, TField a_Field, int[] a_Params, int a_ParamCount)
            throws UnsupportedEncodingException {
        // a_Params holds the offset of each ';' on the line, followed at a_Params[a_ParamCount] by
        // the ':' offset, so parameter i spans a_Params[i]+1 up to a_Params[i+1]. ENCODING= sets
        // B64 or QP, CHARSET= and TYPE= copy their text, and in old mode any other word becomes
        // the type, several joined with commas. Outside old mode other parameters are ignored.
        for (int i = 0; i < a_ParamCount; i++) {
            if (startsWith(a_Data, a_Params[i] + 1, ENCODING)) {
                if (startsWith(a_Data, a_Params[i] + ENCODING.length + 1, BASE64)) {
                    a_Field.B64 = true;
                } else if (startsWith(a_Data, a_Params[i] + ENCODING.length + 1, QUOTED_PRINTABLE)) {
                    a_Field.QP = true;
                }
            } else if (startsWith(a_Data, a_Params[i] + 1, CHARSET)) {
                a_Field.Charset = new String(a_Data, a_Params[i] + CHARSET.length + 1, a_Params[i + 1]
                        - a_Params[i] - CHARSET.length - 1, "US-ASCII");
            }
            // V2.1|V3.0
            else if (startsWith(a_Data, a_Params[i] + 1, TYPE)) {
                a_Field.Type = new String(a_Data, a_Params[i] + TYPE.length + 1, a_Params[i + 1]
                        - a_Params[i] - TYPE.length - 1, "US-ASCII");
            } else { // V2.0
                // Old mode keyword exclusively type
                if (_oldEncoding) {
                    // V2.0 keyword name introducing a type
                    if(a_Field.Type == null){
                        a_Field.Type = new String(a_Data, a_Params[i] + 1, a_Params[i + 1]
                                - a_Params[i] - 1, "US-ASCII");
                    } else { // allows more keywords instead of one, joined with commas
                        a_Field.Type = a_Field.Type + "," + new String(a_Data, a_Params[i] + 1, a_Params[i
                                + 1]
                                - a_Params[i] - 1, "US-ASCII");
                    }
                }
            }
        }
    }

    // return 'true' if a field was read, 'false' at the end
    // V2.1|V3.0
    protected boolean nextField(byte[] a_Data, TField a_Field) throws SyncException {
        // Scans from a_Field.Next for the next line containing a ':', records parameter offsets
        // and fills a_Field; lines without a ':' are skipped whole. A value runs across a CRLF
        // only when it is quoted-printable and the line ends in '=', matching the soft breaks
        // encodeValue writes. Returns true with Next on the CR ending the value, false when no ':'
        // is found or fewer than three bytes follow the end.
        int count = 0;
        int i, c, e;
        int[] params = null;

        a_Field.Name = null;
        a_Field.Grouping = null;
        a_Field.Type = null;
        a_Field.B64 = false;
        a_Field.QP = false;
        a_Field.Charset = null;
        a_Field.Value = -1;
        i = a_Field.Next;
        e = -1;

        // Offsets of ';' separators before the ':', then the ':' itself; the array grows by 10
        // when full, so index count always has room for the ':'.
        params = new int[10];
        while (e == -1) { // no end
            if (i >= a_Data.length) // end
            {
                e = i;
                continue;
            }
            c = a_Data[i];
            if (c == '\r') // end of line
            {
                // Before any ':', a CR ends a line without a value: Next moves past the CRLF so
                // the name starts on the next line and the parameter list restarts. This ++i plus
                // the one at the end of the loop steps over the LF.
                if (a_Field.Value == -1) // field not complete
                {
                    // skip CR-LF
                    a_Field.Next = i + 2;
                    count = 0;
                    ++i;
                } else if (i <= 0 || a_Data[i - 1] != '=' || !a_Field.QP) {
                    // any line may end with '=' if quoted printable (no CRLF),
                    // otherwise end of the complete field
                    e = i;
                }
            } else if (a_Field.Value == -1) // field not complete, no CRLF
            {
                // Only the first ':' counts; once Value is set, later ':' and ';' bytes belong to
                // the value.
                if (c == ':') // end of field name
                {
                    a_Field.Value = i + 1;
                    params[count] = i;
                    // V2.1|V3.0
                    try {
                        setParameters(a_Data, a_Field, params, count);
                    } catch (UnsupportedEncodingException ex1) {
                        a_Field.Next = e + 2;
                        // recursive call
                        return nextField(a_Data, a_Field);
                    }
                } else if (c == ';') // parameters
                {
                    params[count] = i;
                    ++count;

                    if (count == params.length) // end of buffer reached
                    {
                        int[] newParams = new int[params.length + 10];
                        for (int j = 0; j < count; j++) {
                            newParams[j] = params[j];
                        }
                        params = newParams;
                    }
                }
            }

            ++i;
        }

        // not a vobject
        if (a_Field.Value == -1) {
            return false;
        }

        try {
            // V2.1|V3.0
            String name = new String(a_Data, a_Field.Next, params[0] - a_Field.Next, "US-ASCII");
            BStringTokenizer tokenizer = new BStringTokenizer(name, ".", true);
            if (tokenizer.getNbTokens() > 1) {
                a_Field.Grouping = tokenizer.getNextToken();
            }
            a_Field.Name = tokenizer.getNextToken();
        } catch (UnsupportedEncodingException ex) {
            a_Field.Next = e + 2;
            return nextField(a_Data, a_Field);// recursive call
        }
        // too small for a right vobject ?
        if (a_Data.length - e < 3) {
            return false;
        }

        // The caller must add 2 before the next call to step over the CRLF, as decode does.
        a_Field.Next = e; // user should go to next by calling this method

        return true;
    }

    // V2.1|V3.0
    private String[] tokenize(byte[] a_Data, int a_Start, int a_End, String a_Charset,
            boolean a_Compound) {
        // Turns bytes a_Start up to a_End into strings in a_Charset, US-ASCII when null. In
        // compound mode an unescaped ';' splits tokens and \; or \\ give the escaped byte;
        // otherwise the range is one token and backslashes stay. A token that cannot be decoded
        // becomes an empty string. Example in compound mode: A\;B;C gives A;B and C, A; gives A
        // and an empty string, and an empty range gives null.
        int i;
        byte c;
        String[] tokens = null;

        ArrayList tokensList = new ArrayList();
        ByteArrayOutputStream bufOut = new ByteArrayOutputStream(1024);

        // if no charset defined, use US-ASCII
        if(a_Charset == null){
            a_Charset = "US-ASCII";
            
        }

        for (i = a_Start; i < a_End; i++) {
            c = a_Data[i];
            if (c == '\\') {
                // if valid escape sequence
                if (a_Compound
                        && (a_End - i) >= 2
                        && (a_Data[i + 1] == ';' || a_Data[i + 1] == '\\')) {
                    c = a_Data[++i];
                }
                bufOut.write(c);
            } else if (a_Compound && c == ';') {
                try {
                    tokensList.add(new String(bufOut.toByteArray(), a_Charset));
                } catch (UnsupportedEncodingException e) {
                    if (AppConfig.DEBUG) {
                        BSyncDBLogger.debug(e);
                    }
                    // replace with empty field & continue
                    tokensList.add("");
                }
                bufOut.reset();
            } else {
                bufOut.write(c);
            }
        }

        if (a_End > a_Start) {
            try {
                tokensList.add(new String(bufOut.toByteArray(), a_Charset));
            } catch (UnsupportedEncodingException e) {
                if (AppConfig.DEBUG) {
                    BSyncDBLogger.debug(e);
                }
                // replace with empty field & continue
                tokensList.add("");
            }
        }

        if (tokensList.size() > 0) {
            tokens = new String[tokensList.size()];
            tokensList.toArray(tokens);
        }

        return tokens;
    }

    /**
     * Before an update decode, clears through removeField each filled field the catalog supports
     * with attribute 0, leaving out the id from getRevisionId.
     */
    private void removeFields() {
        int[] fields = getFilledFields();

        if (fields != null) {
            int rev = getRevisionId();
            for (int i = 0; i < fields.length; i++) {
                if (rev == fields[i]) {
                    continue;
                }
                if(isSupported(fields[i], 0)){
                    removeField(fields[i]);
                }
            }
        }
    }

    /**
     * Decode the given data
     * 
     * @param a_Update
     *            : determine if we have to delete all the fields or if we
     *            update it
     * @param a_Data
     *            : source to be decoded
     * @return the item type
     * @throws SyncException
     */
    protected int decode(boolean a_Update, byte[] a_Data) throws SyncException {
        // Parses a_Data property by property and stores each supported value through the typed
        // setters. Properties with an empty value, an unknown name, an unknown attribute set, an
        // unsupported pair or only empty tokens are skipped with no effect. Each skip adds 2 to
        // Next only when nextField returned true, so scanning resumes after the CRLF.
        byte[] buff;
        String[] value;
        TField field;
        TGroupingField groupingField;
        // Maps a group name such as G0 to the first member of that group seen so far; the entry is
        // removed once its partner arrives.
        HashMap groupingCache = new HashMap();
        boolean status = true;

        setForUpdate(a_Update);

        if (a_Update) {
            removeFields();
        }

        field = new TField();
        field.Next = 0;
        while (status) { // for each fields
            status = nextField(a_Data, field);
            
            // Value is -1 only when nextField found no further ':'.
            if (field.Value == -1) // end of vobject reached (good or error)
            {
                break;
            }

            if (field.Value >= field.Next) {
                if (status) {
                    field.Next += 2;
                }
                continue;

            }

            int fieldId = getFieldId(field.Name);
            // field not supported
            if (fieldId == -1) {
                if (status) {
                    field.Next += 2;
                }
                continue;
            }

            // field.Type is the raw TYPE text, or the comma-joined bare keywords in old mode, and
            // must match an attribute set name in the catalog.
            int attrId = getAttributesId(field.Name, field.Type);
            // field attributes not supported
            if (attrId == -1) {
                if (status) {
                    field.Next += 2;
                }
                continue;
            }
            if (isSupported(fieldId, attrId)) {
                // Base64 values skip tokenizing, the empty-token check and grouping, and go
                // straight to setBinary; quoted-printable text is decoded first and then split.
                if (!field.B64) {
                    /** calculate value **/
                    if (field.QP) {
                        buff = _qpEncoder.decode(a_Data, field.Value, field.Next);
                        // isCompound decides whether ';' splits the value into array elements;
                        // with the base default of false each value is a single token.
                        value = tokenize(buff, 0, buff.length, field.Charset, isCompound(fieldId));
                    } else {
                        value = tokenize(a_Data, field.Value, field.Next, field.Charset,
                            isCompound(fieldId));
                    }

                    /** test value **/
                    if (value == null || value.length < 1) {
                        if (status) {
                            field.Next += 2;
                        }
                        continue;
                    }
                    // A value whose tokens are all empty, such as ;; in compound mode, is treated
                    // as absent.
                    boolean add = false;
                    for (int i = 0; i < value.length; i++) {
                        if (value[i] != null && value[i].length() > 0) {
                            add = true;
                            break;
                        }
                    }
                    if (!add) {
                        if (status) {
                            field.Next += 2;
                        }
                        continue;
                    }

                    /** grouping **/
                    // group property
                    if (field.Grouping != null && field.Grouping.length() > 0) {
                        // grouping field
                        if (isGroupingField(getFieldId(field.Name))) {
                            if (!groupingCache.containsKey(field.Grouping)) {
                                groupingField = new TGroupingField();
                                groupingField.FieldId = fieldId;
                                groupingField.AttributesId = attrId;
                                groupingField.Values = value;
                                groupingCache.put(field.Grouping, groupingField);
                                if (status) {
                                    field.Next += 2;
                                }
                                continue;
                            }
                            groupingField = (TGroupingField) groupingCache.remove(field.Grouping);
                            // grouped field
                            String[] val = new String[groupingField.Values.length + 1];
                            for (int i = 0; i < groupingField.Values.length; i++) {
                                val[i] = groupingField.Values[i];
                            }
                            if (isSupported(getGroupingField(groupingField.FieldId), 0)) {
                                int pos = groupingArrayPos(groupingField.FieldId,getGroupingField(groupingField.FieldId));
                                val[pos] = value[0];
                            }
                            fieldId = groupingField.FieldId;
                            attrId = groupingField.AttributesId;
                            value = val;
                        }// grouping field
                            else {
                                if (!groupingCache.containsKey(field.Grouping)) {
                                    groupingField = new TGroupingField();
                                    groupingField.FieldId = fieldId;
                                    groupingField.AttributesId = attrId;
                                    groupingField.Values = value;
                                    groupingCache.put(field.Grouping, groupingField);
                                    if (status) {
                                        field.Next += 2;
                                    }
                                    continue;
                                }
                                groupingField = (TGroupingField) groupingCache.remove(field.Grouping);
                                // grouped field
                                String[] val = new String[value.length + 1];
                                for (int i = 0; i < value.length; i++) {
                                    val[i] = value[i];
                                }
                                if (isSupported(getGroupingField(fieldId), 0)) {
                                    int pos = groupingArrayPos(fieldId, getGroupingField(fieldId));
                                    val[pos] = groupingField.Values[0];
                                }
                                value = val;
                            }
                        // grouped field
                    }
                    // not element of group
                    /** set value **/
                    try {
                        // Single-value types take only the first token; a setter failure is logged
                        // and the property is skipped.
                        switch (getFieldType(fieldId)) {
                        case 6:
                            setBoolean(fieldId, attrId, value[0]);
                            break;
                        case 2:
                            setInt(fieldId, attrId, value[0]);
                            break;
                        case 4:
                            setString(fieldId, attrId, value[0]);
                            break;
                        case 5:
                            setStringArray(fieldId, attrId, value);
                            break;
                        case 3:
                            setDate(fieldId, attrId, value[0]);
                            break;
                        default:
                            break;
                        }
                    } catch (Exception e) {
                        if (AppConfig.DEBUG) {
                            BSyncDBLogger.debug("decode - problem setting value to field " + fieldId + "/" + getFieldName(fieldId));
                            BSyncDBLogger.debug(e);
                        }
                    }
                }
                else {
                    // The Base64 text between Value and Next is copied out and decoded in one
                    // piece.
                    buff = new byte[field.Next - field.Value];
                    System.arraycopy(a_Data, field.Value, buff, 0, buff.length);
                    byte[] data = Base64.decodeBase64(buff);
                    setBinary(fieldId, attrId, data);
                }
                if (status) {
                    field.Next += 2;
                }
            }
        }
        /** have to get rid of false grouping **/
        if (!groupingCache.isEmpty()) {
            Iterator entriesMap = groupingCache.entrySet().iterator();
            Map.Entry entryMap;
            TGroupingField groupField;
            while (entriesMap.hasNext()) {
                entryMap = (Map.Entry) entriesMap.next();
                groupField = (TGroupingField) entryMap.getValue();
                if(!isGroupingField(groupField.FieldId)){
                    try {
                        switch (getFieldType(groupField.FieldId)) {
                        case 6:
                            setBoolean(groupField.FieldId, groupField.AttributesId, groupField.Values[0]);
                            break;
                        case 2:
                            setInt(groupField.FieldId, groupField.AttributesId, groupField.Values[0]);
                            break;
                        case 4:
                            setString(groupField.FieldId, groupField.AttributesId, groupField.Values[0]);
                            break;
                        case 5:
                            setStringArray(groupField.FieldId, groupField.AttributesId, groupField.Values);
                            break;
                        case 3:
                            setDate(groupField.FieldId, groupField.AttributesId, groupField.Values[0]);
                            break;
                        default:
                            break;
                        }
                    } catch (Exception e) {
                        if(AppConfig.DEBUG) {
                            BSyncDBLogger.debug("decode - problem setting value to field "+groupField.FieldId+"/"+getFieldName(groupField.FieldId));
                            BSyncDBLogger.debug(e);
                        }
                    }
                    
                }
            }
        }
        return getItemType();
    }

    /**
     * Subclasses return true for fields whose values are ';'-separated lists; only then does
     * tokenize split on ';' and honour \; and \\ escapes.
     */
    protected boolean isCompound(int a_FieldId) {
        return false;
    }

    /**
     * Setters receive decoded text even for int, boolean and date types; setBinary gets bytes
     * already decoded from Base64.
     */
    protected abstract void setInt(int a_FieldId, int a_AttributeId, String a_Value);

    protected abstract void setBoolean(int a_FieldId, int a_AttributeId, String a_Value);

    protected abstract void setString(int a_FieldId, int a_AttributeId, String a_Value);

    protected abstract void setStringArray(int a_FieldId, int a_AttributeId, String[] a_Value);

    protected abstract void setDate(int a_FieldId, int a_AttributeId, String a_Value);

    protected abstract void setBinary(int a_FieldId, int a_AttributeId, byte[] a_Value);

}
