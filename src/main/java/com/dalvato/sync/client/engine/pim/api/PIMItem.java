package com.dalvato.sync.client.engine.pim.api;

/**
 * An item of a PIM list (contact, event, task): fields holding indexed values with attributes.
 */
public interface PIMItem
{
	int ATTR_NONE = 0;

	PIMList getPIMList();

	/**
	 * Saves the item in its list, only the given fields when a_Fields is not null.
	 */
	void commit(IFields a_Fields) throws PIMException;

	boolean isModified();

	int[] getFields();

	/**
	 * Id of the item in its list.
	 */
	String getId();

	/**
	 * Unique id of the item, as given to the sync.
	 */
	String getUid();

	byte[] getBinary(int field, int index);

	void addBinary(int field, int attributes, byte[] value, int offset, int length);

	void setBinary(int field, int index, int attributes, byte[] value, int offset, int length);

	long getDate(int field, int index);

	void addDate(int field, int attributes, long value);

	void setDate(int field, int index, int attributes, long value);

	int getInt(int field, int index);

	void addInt(int field, int attributes, int value);

	void setInt(int field, int index, int attributes, int value);

	String getString(int field, int index);

	void addString(int field, int attributes, String value);

	void setString(int field, int index, int attributes, String value);

	boolean getBoolean(int field, int index);

	void addBoolean(int field, int attributes, boolean value);

	void setBoolean(int field, int index, int attributes, boolean value);

	String[] getStringArray(int field, int index);

	void addStringArray(int field, int attributes, String[] value);

	void setStringArray(int field, int index, int attributes, String[] value);

	int countValues(int field);

	void removeValue(int field, int index);

	int getAttributes(int field, int index);

	void addToCategory(String category) throws PIMException;

	void removeFromCategory(String category);

	String[] getCategories();

	int maxCategories();
}
