package com.dalvato.sync.client.engine.pim.api;

import android.database.Cursor;

import com.dalvato.sync.client.engine.encoder.pim.BFields;

import java.util.Map;

/**
 * Interface for adding PIM Field to the sync.
 */
public interface IAdditionalPIM {
	
	/**
	 * Initialization
	 * @param datasource Specific initialization of the interface
	 */
	void init(Object datasource);
	
	/**
	 * Gets the number of supported fields
	 * @return the number of values this extension class implements, must return 0 if the extension is not supported
	 */
	int supportedFieldsCount();

	/**
	 * Tells if a field is a compond field
	 * @param field field to test
	 */
	boolean isCompound(int field);

	/**
	 * Tells if a field is supported
	 * @param field field to test
	 * @param attributes attributes to test on the field or PIMItem.ATTR_NONE
	 * @return true if the field is supported, false if it is not
	 */
	boolean isSupported(int field, int attributes);

	/**
	 * Gets the correct data type of the specified field
	 * @param field the field to get 
	 * @return the data type of the field
	 */
	int getFieldDataType(int field);
	
	/**
	 * Gets the string representation of the specified field
	 * @param field The field to get 
	 * @param index Which value of the specified field to get
	 * @return the string value of the field
	 */
	String getString(int field, int index);
	
	/**
	 * Returns the length of a string array for a specified field
	 * @param field The field to get 
	 * @return the value of the specified field
	 */
	int stringArraySize(int field);
	
	/**
	 * Gets the string array value of the specified field
	 * @param field The field to get 
	 * @param index Which String array to get
	 * @return the value of the specified field
	 */
	String[] getStringArray(int field, int index);
	
	/**
	 * Gets the numerical representation of the specified field
	 * @param field the field to get 
	 * @param index which value of the specified field to get
	 * @return the numerical value of the field
	 */
	long getDate(int field, int index);
	
	/**
	 * Gets the attributes associated with the value at the given index of the given field
	 * @param field the field for which the attribute are wanted
	 * @param index the index of the value for which the attribute are wanted
	 * @return the int representing the attributes, <code>ATTR_NONE</code> should be returned if the is no attribute for the value.
	 */
	int getAttributes(int field, int index);
	
	/**
	 * Sets the string value of the specified field
	 * @param field the field to set 
	 * @param index which value to set 
	 * @param attributes Attributes to set to the value
	 * @param value the value of the field to set
	 */
	void setString(int field, int index, int attributes, String value);
	
	/**
	 * Sets the string array value of the specified field
	 * @param field The field to set 
	 * @param index Which String array to set 
	 * @param attributes Attributes to set to the value(s)
	 * @param stringArray the value of the field to set 
	 */
	void setStringArray(int field, int index, int attributes, String[] stringArray);
	
	/**
	 * Sets the date value of the specified field
	 * @param field The field to set 
	 * @param index Which value to set 
	 * @param attributes Attributes to set to the value
	 * @param value The value of the field to set
	 */
	void setDate(int field, int index, int attributes, long value);
	
	/**
	 * Gets the type of this additional PIM
	 * @return The type
	 */
	int getType();
	
	/**
	 * Gets field to encode
	 * @param fields
	 */
	void getFields(BFields fields);
	
	/**
	 * Gets the field of the PIMItem
	 * @param fields fields to fill
	 * @param count the count of fields that could be set with value
	 * @return field count acutally written
	 */
	int getFilledFields(int[] fields, int count);
	
	/**
	 * Save the PIMItem in the datasource
	 * @param pimItem Pim Item where value will be saved
	 * @param remote
	 */
	void save(PIMItem pimItem, boolean remote);
	
	/**
	 * Load the PIMItem in the datasource
	 * @param pimItem Pim Item from where value will be loaded from
	 */
	void load(PIMItem pimItem);
	
	
	/**
	 * Load PIMItem from Dat Base in order to refresh the local FastSync Hash DB ONLY
	 * @param uid Pim Item key from where value will be loaded from
	 */
	void loadForHashcodeOnly(final String uid);
	
	
	/**
	 * Delete the PIMItem in the datasource
	 * @param uid PIMItem identifier
	 */
	void delete(String uid);
	
	/**
	 * Delete the PIMItem in the datasource
	 * @param pimItem PIMItem to delete
	 */
	void delete(PIMItem pimItem);
	
	/**
	 * Configure the instance of the interface
	 * @param parameters Extra data needed to configure the instance
	 */
	void configure(Map parameters);

	/**
	 * Mandatory for the hashcode - fast-sync system
	 * Must be unique for an instance of this interface
	 */
	@Override
	int hashCode();
	
	/**
	 * Allow to pre-load some values before fast sync check.
	 */
	boolean preLoadInFastSync(Cursor cursor);
	
	/**
	 * Sets the PIMItem that will own this PIM data
	 */
	void setPimItem(PIMItem pimItem);
	
	/**
	 * Retrieve the count of value for the field
	 */
	int countValues(int field);
}
