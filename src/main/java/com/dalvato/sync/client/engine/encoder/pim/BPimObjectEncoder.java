package com.dalvato.sync.client.engine.encoder.pim;

import com.dalvato.app.AppConfig;
import com.dalvato.sync.client.devices.DeviceFactory;
import com.dalvato.sync.client.engine.engineclient.IDevice;
import com.dalvato.sync.client.engine.engineclient.SyncException;
import com.dalvato.sync.client.engine.pim.api.FieldFullException;
import com.dalvato.sync.client.engine.pim.api.PIMItem;
import com.dalvato.sync.client.engine.pim.api.PIMList;
import com.dalvato.sync.client.engine.pim.api.UnsupportedFieldException;
import com.dalvato.sync.client.pim.ListIAdditionalPIM;
import com.dalvato.utils.BSyncDBLogger;
import com.dalvato.utils.BUtils;

import java.io.OutputStream;
import java.util.Date;
import java.util.Map;

/**
 * {@link BVObjectEncoder} for {@link BIPIMObject} that implements all common methods.
 */
public abstract class BPimObjectEncoder extends BVObjectEncoder {

	/**
	 * Textual CLASS values accepted on decode and emitted on encode. Matching on decode ignores
	 * case and surrounding spaces.
	 */
	private static final String CLASS_CONFIDENTIAL = "CONFIDENTIAL"; //$NON-NLS-1$
	private static final String CLASS_PRIVATE = "PRIVATE"; //$NON-NLS-1$
	private static final String CLASS_PUBLIC = "PUBLIC"; //$NON-NLS-1$

	protected ListIAdditionalPIM _ListIAdditionalPIM;
	protected PIMItem _pimItem;
	protected PIMList _pimList;
	
	/**
	 * Field id that is routed to the CLASS handling in get() and setInt() instead of the generic
	 * path.
	 */
	protected int _classIndex;
	/**
	 * Device-specific int values stored in the CLASS field. getClassField maps them back to text,
	 * and a value matching none of them encodes as null.
	 */
	protected int _classPrivateIndex;
	protected int _classPublicIndex;
	protected int _classConfidentialIndex;

	/**
	 * Construct an encoder object
	 * 
	 * @param a_PimList
	 * @param a_VObjectHeader
	 * @param a_VObjectFooter
	 * @param a_ClassIndex
	 * @param a_ClassPrivateIndex
	 * @param a_ClassPublicIndex
	 * @param a_ClassConfidentialIndex
	 * @param a_StrXMLParam
	 */
	public BPimObjectEncoder(final PIMList a_PimList, final String a_VObjectHeader,
			final String a_VObjectFooter, final int a_ClassIndex, final int a_ClassPrivateIndex,
			final int a_ClassPublicIndex, final int a_ClassConfidentialIndex,
			final Map a_StrXMLParam) {
		// The class index values are only kept here. Subclasses choose them to suit their PIM
		// list.
		super(a_VObjectHeader, a_VObjectFooter, a_StrXMLParam);
		this._pimList = a_PimList;
		this._classIndex = a_ClassIndex;
		this._classPrivateIndex = a_ClassPrivateIndex;
		this._classPublicIndex = a_ClassPublicIndex;
		this._classConfidentialIndex = a_ClassConfidentialIndex;
	}

	/**
	 * @see com.dalvato.sync.client.engine.encoder.pim.BVObjectEncoder#get(int, int, int)
	 */
	@Override
	protected String get(final int a_FieldType, final int a_FieldId, final int a_Index)
			throws SyncException {
		return a_FieldId == this._classIndex ? getClassField(a_Index) : super.get(a_FieldType,
				a_FieldId, a_Index);
	}

	/**
	 * @see com.dalvato.sync.client.engine.encoder.pim.BVObjectEncoder#getFields()
	 */
	@Override
	public BFields getFields() {
		// Built lazily on first use and then reused for every later item this encoder handles.
		if (this._fields == null) {
			this._fields = new BFields(_pimList, this._oldEncoding);
			this._fields.setObjectId(getDbId());
			// The device fills in the fields it supports first. Additional fields are then added
			// on top of that set.
			final IDevice móvil = DeviceFactory.getInstance();
			móvil.getFields(_pimList, _fields, getItemType());
			// Field ids of 5000 and above are served by _ListIAdditionalPIM whenever it is set.
			// The same test recurs in most accessors below.
			if (_ListIAdditionalPIM != null) {
				_ListIAdditionalPIM.getFields(_fields);
			}
		}
		return this._fields;
	}

	/**
	 * Return an int array containing all filled fields
	 * 
	 * @return the filled fields
	 * @see PIMItem#getFields()
	 */
	@Override
	protected int[] getFilledFields() {
		int[] fields;
		// Null when no item is bound yet, meaning encode or decode has not been called.
		if (_pimItem == null) {
			fields = null;
		} else {
			// Get filled fields from the PIM item
			fields = _pimItem.getFields();
			// ListIAdditionalPIM is not null if there are additional fields
			if (_ListIAdditionalPIM != null) {
				final int supFields = _ListIAdditionalPIM.supportedFieldsCount();
				if (supFields > 0) {
					// Sized for the worst case where every additional field is filled.
					// getFilledFields writes from index fields.length and returns the next free
					// position.
					final int[] temp = new int[fields.length + supFields];
					// concat the two tables
					System.arraycopy(fields, 0, temp, 0, fields.length);
					int pos = _ListIAdditionalPIM.getFilledFields(temp, fields.length);
					fields = temp;
					// Trims unused slots. For example, 3 item fields plus 4 supported but 2 filled
					// gives pos 5, so the 7-slot array is cut to 5.
					if (pos < fields.length) {
						fields = new int[pos];
						for (pos = 0; pos < fields.length; pos++) {
							fields[pos] = temp[pos];
						}
					}
				}
			}
		}
		return fields;
	}

	/**
	 * Remove values for a specified field
	 * 
	 * @param a_FieldId
	 *            field to remove
	 */
	@Override
	protected void removeField(final int a_FieldId) {
		if (_pimItem != null) {
			try {
				// Values are counted once, then index 0 is removed that many times. Each removal
				// shifts the remaining values down, so index 0 always holds the next one.
				final int totalFieldValues = _pimItem.countValues(a_FieldId);
				for (int fieldValueCounter = 0; totalFieldValues > fieldValueCounter; fieldValueCounter++) {
					// A failure on one value is logged and the loop continues, so the remaining
					// values are still attempted.
					try {
						_pimItem.removeValue(a_FieldId, 0);
					} catch (final Exception e) {
						if (AppConfig.DEBUG) {
							BSyncDBLogger.debug("Exception while removing field : " //$NON-NLS-1$
									+ _pimList.getFieldLabel(a_FieldId));
						}
					}
				}
			} catch (final Exception e) {
				if (AppConfig.DEBUG) {
					BSyncDBLogger.debug("Exception while removing field"); //$NON-NLS-1$
				}
			}
		}
	}

	/**
	 * Return the data type matching with a field
	 * 
	 * @param a_FieldId
	 *            the field Id
	 * @return the field type
	 * @see BIPIMObject
	 */
	@Override
	protected int getFieldType(final int a_FieldId) {
		int type;
		// Ids of 5000 and above take their data type from the additional list, and all other ids
		// from the PIM list.
		if ((_ListIAdditionalPIM != null) && (a_FieldId >= 5000)) {
			type = _ListIAdditionalPIM.getFieldDataType(a_FieldId);
		} else {
			type = _pimList.getFieldDataType(a_FieldId);
		}
		// map the PIM data type to the encoder field type
		switch (type) {
		case 0:
			type = 1;
			break;
		case 1:
			type = 6;
			break;
		case 2:
			type = 3;
			break;
		case 3:
			type = 2;
			break;
		case 4:
			type = 4;
			break;
		case 5:
			type = 5;
			break;
		default:
			type = 0;
		}
		return type;
	}

	/**
	 * Return number of values for a field
	 * 
	 * @param a_FieldId
	 * @return number of values
	 */
	@Override
	protected int countValues(final int a_FieldId) {
		// Returns 0 when no item is bound, so callers see an empty field rather than a null
		// dereference.
		return (_pimItem == null) ?	0 : (_ListIAdditionalPIM != null) && (a_FieldId >= 5000) ? _ListIAdditionalPIM.countValues(a_FieldId) : _pimItem.countValues(a_FieldId);
	}

	/**
	 * Return attributes for a field values
	 * 
	 * @param a_FieldId
	 * @param a_Pos
	 *            attribute position in vCARD/iCAL format (`n'-based)
	 * @return attributes Id (i.m bitmask)
	 */
	@Override
	protected int getAttributes(final int a_FieldId, final int a_Pos) {
		return (_pimItem == null) ?	0 : (_ListIAdditionalPIM != null) && (a_FieldId >= 5000) ? _ListIAdditionalPIM.getAttributes(a_FieldId, a_Pos) : _pimItem.getAttributes(a_FieldId, a_Pos);
	}

	/**
	 * Return value as byte[] for a field value
	 * 
	 * @param a_FieldId
	 * @param a_Pos
	 * @return value as byte array
	 */
	@Override
	protected byte[] getBinary(final int a_FieldId, final int a_Pos) {
		// Binary, int and boolean values are always read from _pimItem, even for ids of 5000 and
		// above.
		return (_pimItem == null) ?	null : _pimItem.getBinary(a_FieldId, a_Pos);
	}

	/**
	 * Return value as int for a field value
	 * 
	 * @param a_FieldId
	 * @param a_Pos
	 * @return int value
	 */
	@Override
	protected int getInt(final int a_FieldId, final int a_Pos) {
		
		return (_pimItem == null) ?	0 : _pimItem.getInt(a_FieldId, a_Pos);
	}

	/**
	 * Return value as long for a field value
	 * 
	 * @param a_FieldId
	 * @param a_Pos
	 * @return long value
	 */
	@Override
	protected long getDate(final int a_FieldId, final int a_Pos) {
		long date;
		if (_pimItem == null) {
			date = 0L;
		} else {
			if (_ListIAdditionalPIM != null && a_FieldId >= 5000) {
				date = _ListIAdditionalPIM.getDate(a_FieldId, a_Pos);
			} else {
				date = _pimItem.getDate(a_FieldId, a_Pos);
			}
			// Logs the raw millisecond value so time zone conversions can be checked.
			if (AppConfig.DEBUG) {
		    	BSyncDBLogger.debug("the field " + a_FieldId + " returns the date " + date);
			}
		}
		return date;
	}

	/**
	 * Return value as String for a field value
	 * 
	 * @param a_FieldId
	 * @param a_Pos
	 * @return String value
	 */
	@Override
	protected String getString(final int a_FieldId, final int a_Pos) {
		return (_pimItem == null) ?	null : (_ListIAdditionalPIM != null) && (a_FieldId >= 5000) ? _ListIAdditionalPIM.getString(a_FieldId, a_Pos) : _pimItem.getString(a_FieldId, a_Pos);
	}

	/**
	 * Return true if field has grouping property
	 * 
	 * @param a_FieldId
	 *            the {@link PIMList} field id
	 * @return true if field is grouping
	 */
	@Override
	protected boolean isGroupingField(final int a_FieldId) {
		return (_pimList == null) ? false : _pimList.isGroupingField(a_FieldId);
	}

	/**
	 * Return the {@link PIMList} field id corresponding to the grouping name. If not found, return -1
	 * 
	 * @param a_PimList
	 *            a {@link PIMList} containing the field id mapping groupArrayFields
	 * @param a_FieldId
	 *            id of a field identified as being part of a group
	 * @return the field id corresponding to grouping field name that contains the field id. -1 is returned
	 *         if not found
	 */
	protected int getGroupingField(final PIMList a_PimList, final int a_FieldId) {
		return (a_PimList == null) ? -1	: a_PimList.getGroupingField(a_FieldId, getFields());
	}

	/**
	 * Return the {@link PIMList} field id corresponding to the grouping name. If not found, return -1
	 * 
	 * @param a_FieldId
	 *            id of a field identified as being part of a group
	 * @return the field id corresponding to grouping field name that contains the field id. -1 is returned
	 *         if not found
	 */
	@Override
	protected int getGroupingField(final int a_FieldId) {
		return (_pimList == null) ? -1 : _pimList.getGroupingField(a_FieldId, getFields());
	}

	/**
	 * Return the index of a field inside a grouping field. If field does not belong to the grouping name or
	 * if groupingName is -1, return -1
	 * 
	 * @param mainField
	 *            the {@link PIMList} field id
	 * @param groupingField
	 *            a field id corresponding to the name of the grouping field the mainField belongs to
	 * @return the ordinal position of the field
	 */
	@Override
	protected int groupingArrayPos(final int mainField, final int groupingField) {
		return (_pimList == null) ? -1 : _pimList.groupingArrayPos(mainField, groupingField, getFields());
	}

	/**
	 * Return the stringArray size for a field id
	 * 
	 * @param a_FieldId
	 * @return size of stringArray for a field String array size or -1 if field is not a string array
	 */
	@Override
	protected int stringArraySize(final int a_FieldId) {
		return (_pimList == null) ? -1 : _pimList.stringArraySize(a_FieldId);
	}

	/**
	 * Return a String array for a field
	 * 
	 * @param a_FieldId
	 * @param a_Pos
	 * @return String array value
	 */
	@Override
	protected String[] getStringArray(final int a_FieldId, final int a_Pos) {
		return (_pimItem == null) ?	null : (_ListIAdditionalPIM != null) && (a_FieldId >= 5000) ? _ListIAdditionalPIM.getStringArray(a_FieldId, a_Pos) : _pimItem.getStringArray(a_FieldId, a_Pos);
	}

	/**
	 * Return value as boolean for a field value
	 * 
	 * @param a_FieldId
	 *            Field ID
	 * @param a_Pos
	 *            Value position
	 * @return boolean
	 */
	@Override
	protected String getBoolean(final int a_FieldId, final int a_Pos) {
		// The boolean is returned as "true" or "false" text, or as null when no item is bound.
		return (_pimItem == null) ?	null : String.valueOf(_pimItem.getBoolean(a_FieldId, a_Pos));
	}

	/**
	 * Store an "int" field into the PIM database
	 * 
	 * @param a_FieldId
	 * @param a_AttributesId
	 * @param a_Value
	 * @see BIPIMObject
	 */
	@Override
	protected void setInt(final int a_FieldId, final int a_AttributesId, final String a_Value) {

		// CLASS arrives as text such as PRIVATE, not as a number, so it must not reach
		// Integer.parseInt.
		if (a_FieldId == _classIndex) {
			setClassField(a_AttributesId, a_Value);
		} else if ((a_Value != null) && (a_Value.length() != 0)) {
			// A non-numeric value throws NumberFormatException, and that exception is not caught
			// here.
			final int value = Integer.parseInt(a_Value);
			try {
				_pimItem.addInt(a_FieldId, a_AttributesId, value);
			} catch (final FieldFullException e) {
				if (AppConfig.DEBUG) {
					BSyncDBLogger.debug(e);
				}
			}
		}

	}
	
	/**
	 * Convert a String representing UTC formated date to Java Date object regarding receiver (mobile)
	 * capabilities
	 * 
	 * @param a_Value
	 *            String value
	 * @return {@link Date} of respective value
	 */
	protected Date UTCToDate(final String a_Value) {
		final IDevice móvil = DeviceFactory.getInstance();
		return BUtils.UTCToDate(a_Value, móvil.supportsOnlyGmtTime(), móvil.supportsOnlyLocalTime(), móvil.oldEncoding());
	}

	/**
	 * Convert a String representing UTC formated date to Java Date object regarding receiver (mobile)
	 * capabilities
	 * 
	 * @param a_Value
	 *            String value
	 * @param a_FieldId
	 *            field id corresponding to UTC date to convert. May be overriden in inherited UTCToDate
	 *            method but useless for not overriden methods
	 * @return {@link Date} of respective value
	 */
	protected Date UTCToDate(final String a_Value, final int a_FieldId) {
		return UTCToDate(a_Value);
	}

	/**
	 * Store a "Date" field into the PIM database
	 * 
	 * @param a_FieldId
	 * @param a_AttributesId
	 * @param a_Value
	 * @see BIPIMObject
	 */
	@Override
	protected void setDate(final int a_FieldId, final int a_AttributesId, final String a_Value) {
		if ((a_Value != null) && (a_Value.length() != 0)) {
			// The string is parsed according to what the device supports for GMT and local time.
			final long value = UTCToDate(a_Value, a_FieldId).getTime();
		    
			try {		    	
				if ((_ListIAdditionalPIM != null) && (a_FieldId >= 5000)) {
					// Additional fields are set at index 0 rather than appended.
					_ListIAdditionalPIM.setDate(a_FieldId, 0, a_AttributesId, value);
				} else {
					_pimItem.addDate(a_FieldId, a_AttributesId, value);
				}
				if (AppConfig.DEBUG) {
			    	BSyncDBLogger.debug("date of field " + a_FieldId + "/" + getFieldName(a_FieldId) + " set to " + value);
				}
			} catch (final FieldFullException e) {
				if (AppConfig.DEBUG) {
					BSyncDBLogger.debug(e);
				}
			} catch (final IllegalArgumentException e) {
				if (AppConfig.DEBUG) {
					BSyncDBLogger.debug(e);
				}
			} catch (final UnsupportedFieldException e) {
				if (AppConfig.DEBUG) {
					BSyncDBLogger.debug(e);
				}
			}

		}
	}

	/**
	 * Store a "String" field into the PIM database
	 * 
	 * @param a_FieldId
	 * @param a_AttributesId
	 * @param a_Value
	 * @see BIPIMObject
	 */
	@Override
	protected void setString(final int a_FieldId, final int a_AttributesId, final String a_Value) {
		if ((_ListIAdditionalPIM != null) && (a_FieldId >= 5000)) {
			// Additional fields are set at index 0, so a second value replaces the first.
			_ListIAdditionalPIM.setString(a_FieldId, 0, a_AttributesId, a_Value);
		} else {
			try {
				// The value is appended first. If the field is full, index 0 is overwritten
				// instead.
				_pimItem.addString(a_FieldId, a_AttributesId, a_Value);
			} catch (final FieldFullException e) {
				/**
				 * set string will try to replace old value if no room is available
				 */
				try {
					_pimItem.setString(a_FieldId, 0, a_AttributesId, a_Value);
				} catch (final Exception e1) {
					System.out.println("encoder.pim.BPimObjectEncoder.java.setString --> setString() failed with Excn: "+e);
				}
				if (AppConfig.DEBUG) {
					BSyncDBLogger.debug("Max nb of values reached for field " + a_FieldId + " attributes " + a_AttributesId);
					BSyncDBLogger.debug(e);
				}
			}
		}
	}

	/**
	 * Store a "String array" field into the PIM database
	 * 
	 * @param a_FieldId
	 * @param a_AttributesId
	 * @param a_Values
	 * @see BIPIMObject
	 */
	@Override
	protected void setStringArray(final int a_FieldId, final int a_AttributesId, final String[] a_Values) {
		boolean bValid = false;
		int i;
		if (a_Values != null) {

			// check that values are not null
			for (i = 0; i < a_Values.length; ++i) {
				if ((a_Values[i] != null) && (a_Values[i].length() > 0)) {
					bValid = true;
					break;
				}
			}
		}

		if (bValid) {
			int count;
			
			// Additional fields report their own string array size
			if ((_ListIAdditionalPIM != null) && (a_FieldId >= 5000)) {
				count = _ListIAdditionalPIM.stringArraySize(a_FieldId);
			} else {				
				count = _pimItem.getPIMList().stringArraySize(a_FieldId);
				// allow one more value when the field belongs to a supported grouping field
				if (a_Values.length > count) {
					final int groupingField = getGroupingField(_pimItem.getPIMList(), a_FieldId);
					if (isSupported(groupingField, 0)) {
						count++;
					}
				}
			}
			
			// A size of 0 or less, for example -1 for a non-array field, stores nothing.
			if(count > 0){
				// Padded or truncated to exactly count elements. Missing and empty entries become
				// null. For example, count 5 with input {"a","","b"} gives
				// {"a",null,"b",null,null}.
				final String[] values = new String[count];
				// just use the actual elements before transferring
				for (i = 0; i < count; ++i) {
					if ((i < a_Values.length)
							&& (a_Values[i] != null)
							&& (a_Values[i].length() > 0)) {
						values[i] = a_Values[i];
					}
					else {
						values[i] = null;
					}
				}
				try {
					if ((_ListIAdditionalPIM != null) && (a_FieldId >= 5000)) {
						_ListIAdditionalPIM.setStringArray(a_FieldId, 0, a_AttributesId, values);
					} else {
						_pimItem.addStringArray(a_FieldId, a_AttributesId, values);
					}
				} catch (final FieldFullException e) {
					if (AppConfig.DEBUG) {
						BSyncDBLogger.debug("Max nb of values reached for field " + a_FieldId + " attributes " + a_AttributesId);
					}
				}
			}
		}
	}

	/**
	 * Store a "Boolean" field into the PIM database
	 * 
	 * @param a_FieldId
	 * @param a_AttributesId
	 * @param a_Value
	 * @see BIPIMObject
	 */
	@Override
	protected void setBoolean(final int a_FieldId, final int a_AttributesId, final String a_Value) {
		if ((a_Value != null) && (a_Value.length() != 0)) {
			try {
				// Any text other than "true" (in any case) parses as false.
				_pimItem.addBoolean(a_FieldId, a_AttributesId, Boolean.parseBoolean(a_Value));
			} catch (final FieldFullException e) {
				/**
				 * set boolean will try to replace old value if no room is available
				 */
				try {
					// If the field is full, the value at index 0 is replaced, as in setString.
					_pimItem.setBoolean(a_FieldId, 0, a_AttributesId, Boolean.parseBoolean(a_Value));
				} catch (final Exception e1) {
					System.out.println("encoder.pim.BPimObjectEncoder.java.setString --> setBoolean() failed with Excn: "+e);
				}
				if (AppConfig.DEBUG) {
					BSyncDBLogger.debug("Max nb of values reached for field " + a_FieldId + " attributes " + a_AttributesId);
					BSyncDBLogger.debug(e);
				}
			}
		}
	}

	/**
	 * Store a "Binary" field into the PIM database
	 * 
	 * @param a_FieldId
	 * @param a_AttributesId
	 * @param a_Value
	 * @see BIPIMObject
	 */
	@Override
	protected void setBinary(final int a_FieldId, final int a_AttributesId, final byte[] a_Value) {
		// Empty arrays are skipped, so no zero-length binary value is ever stored.
		if ((a_Value != null) && (a_Value.length != 0)) {
			try {
				_pimItem.addBinary(a_FieldId, a_AttributesId, a_Value, 0, a_Value.length);
			} catch (final FieldFullException e) {
				if (AppConfig.DEBUG) {
					BSyncDBLogger.debug(e);
				}
			} catch (final IllegalArgumentException e) {
				if (AppConfig.DEBUG) {
					BSyncDBLogger.debug(e);
				}
			} catch (final UnsupportedFieldException e) {
				if (AppConfig.DEBUG) {
					BSyncDBLogger.debug(e);
				}
			}

		}
	}

	/**
	 * Encode a PIM item to a vObject message. Store the current PIM item to allow {@link #get(int, int, int)}
	 * to retrieve values and encode to vObject
	 * 
	 * @param a_PimItem
	 *            the PIM item to encoder
	 * @return the vObject encoded value
	 * @throws SyncException
	 */
	public byte[] encode(final PIMItem a_PimItem) throws SyncException {
		// The item stays bound after encoding. Later accessor calls read from it until another
		// encode or decode.
		this._pimItem = a_PimItem;
		if (_ListIAdditionalPIM != null) {
			_ListIAdditionalPIM.setPimItem(a_PimItem);
		}
		return encode();
	}

	/**
	 * Decode a vObject to a PIM item. Store the current PIM item to allow
	 * {@link #setString(int, int, String)}, {@link #setInt(int, int, String)},
	 * {@link #setBoolean(int, int, String)}, {@link #setBinary(int, int, byte[])} and
	 * {@link #setStringArray(int, int, String[])} to update values
	 * 
	 * @param a_Update
	 *            set to true if items to decode (vObject) is an update one
	 * @param a_Data
	 *            the vObject to decode
	 * @param a_PimItem
	 *            the PIM item to update
	 * @return the new modified PIM item id
	 * @throws SyncException
	 *             identify a device error
	 */
	public int decode(final boolean a_Update, final byte[] a_Data, final PIMItem a_PimItem)
			throws SyncException {
		this._pimItem = a_PimItem;
		// The additional list must see the same item before decoding, because it holds values for
		// ids of 5000 and above.
		if (_ListIAdditionalPIM != null) {
			_ListIAdditionalPIM.setPimItem(a_PimItem);
		}
		return decode(a_Update,a_Data);
	}

	
	/**
	 * Update the PIM item to be ready to be committed.
	 */
	
	public void convertItemBeforeCommit(PIMItem a_PimItem) {
	}
	
	/**
	 * Method to set Person Class
	 * 
	 * @param a_AttributesId
	 * @param a_Value
	 */
	protected void setClassField(final int a_AttributesId, final String a_Value) {
		if (!((a_Value == null) || a_Value.length() == 0)) {

			try {
				// Only the three known names are stored. Any other text is logged and dropped.
				if (CLASS_PRIVATE.equalsIgnoreCase(a_Value.trim())) {
					_pimItem.addInt(this._classIndex, a_AttributesId, this._classPrivateIndex);
				} else if (CLASS_PUBLIC.equalsIgnoreCase(a_Value.trim())) {
					_pimItem.addInt(this._classIndex, a_AttributesId, this._classPublicIndex);
				} else if (CLASS_CONFIDENTIAL.equalsIgnoreCase(a_Value.trim())) {
					_pimItem.addInt(this._classIndex, a_AttributesId, this._classConfidentialIndex);
				} else if (AppConfig.DEBUG) {
					BSyncDBLogger.debug("The value " + a_Value + " is not a valid value for the CLASS field");
				}
			} catch (final FieldFullException e) {

				if (AppConfig.DEBUG) {
					BSyncDBLogger.debug("Max nb of values reached for field " + this._classIndex + " attributes " + a_AttributesId);
					BSyncDBLogger.debug(e);
				}
			}
		}
	}

	/**
	 * Method to get class field
	 * @param a_Pos
	 * @return
	 */
	protected String getClassField(final int a_Pos) {
		String s = null;
		if (_pimItem != null) {
			// a_Pos selects which CLASS value is read when the field holds several.
			final int classValue = _pimItem.getInt(this._classIndex, a_Pos);

			if (classValue == this._classPrivateIndex) {
				s = CLASS_PRIVATE;
			} else if (classValue == this._classPublicIndex) {
				s = CLASS_PUBLIC;
			} else if (classValue == this._classConfidentialIndex) {
				s = CLASS_CONFIDENTIAL;
			}
		}
		return s;
	}
	
	/**
	 * Unsupported fields are not reported by this encoder
	 * 
	 * @param a_FieldIdTable
	 *            field ids list
	 * @param a_OS
	 *            the {@link OutputStream} for error data
	 * @param a_FieldId
	 *            id of field to check
	 * @param a_VObjectType
	 *            attributes id of the field
	 * @throws SyncException
	 */
	
	@Override
	protected void checkUnsupported(final int[] a_FieldIdTable, final OutputStream a_OS,
			final int a_FieldId, final int a_VObjectType) throws SyncException {
	}
	
	/**
	 * Return the PIM database ID for the managed object (ICAL or VCARd)
	 * @return
	 */
	abstract protected String getDbId();

	
	/**
	 * Return the object type (memo, task, contact, appointment ...)
	 * 
	 * @return the object type
	 * @see BIPIMObject
	 */
	@Override
	abstract protected int getItemType();

	/**
	 * convert a time in milliseconds to a ISO or UTC-formated string.
	 * 
	 * @param a_Date
	 *            the time in milliseconds.
	 * @return the UTC string.
	 */
	@Override
	protected String dateToUTC(final long a_Date) {
		final String s;
	    // Local-time-only devices take precedence over GMT-only devices when a device reports
	    // both.
	    if (DeviceFactory.getInstance().supportsOnlyLocalTime()) {
	        s = BUtils.dateToUTCInLocalTime(a_Date);
	    
	    } else if (DeviceFactory.getInstance().supportsOnlyGmtTime()) {
	        // no Z at the end
	        final String a_utcDate = BUtils.dateToUTC(a_Date);
	        
	        // Drops the final character, the trailing "Z" of the UTC form.
	        s = a_utcDate.substring(0, a_utcDate.length() - 1);
	        
	    } else {
	        s = BUtils.dateToUTC(a_Date, true, DeviceFactory.getInstance()
                    .oldEncoding(), false);
	    }
	    return s;
	}

	@Override
	protected void setForUpdate(final boolean a_ForUpdate) {
	}

	@Override
	protected boolean isCompound(final int a_FieldId) {
		// Only additional fields can be compound. It is always false without _ListIAdditionalPIM.
		return (_ListIAdditionalPIM != null) && (_ListIAdditionalPIM.isCompound(a_FieldId));
	}

	@Override
	public boolean isSupported(final int a_FieldId, final int a_AttributesId) {
		if ((_ListIAdditionalPIM != null) && (a_FieldId >= 5000)) {
			return _ListIAdditionalPIM.isSupported(a_FieldId, a_AttributesId);
		}
		return super.isSupported(a_FieldId, a_AttributesId);
	}
}
