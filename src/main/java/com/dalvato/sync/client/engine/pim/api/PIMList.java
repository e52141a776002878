package com.dalvato.sync.client.engine.pim.api;

import java.util.Enumeration;

/**
 * Base interface of all PIM lists.
 */
public interface PIMList {
	
	/**
	 * The string returned by the <code>getCategories()</code> method to
	 * indicate the person is uncategorized.
	 */
	public static final String UNCATEGORIZED = "";
	
    /**
     * Specifies that the items in the enumeration will have all fields set.
     * This may incur a performance penalty.
     */
	public static final int MODE_CONTACT = 1;
	
	/**
     * Specifies that the items in the enumeration will only have its <code>UID</code>
     * field set.
     */
	public static final int MODE_ID = 0;
	
	/**
	 * Provides the supported fields for this <code>PIMList</code>.
	 * 
	 * @return the array of Field-IDs that are supported.
	 */
	public int[] getSupportedFields();

	/**
	 * Provides the supported attributes for this <code>PIMList</code>.
	 *
	 * @param fieldId one of the Field-IDs defined in <code>Person</code> or the
	 *                Field-IDs defined in subclasses of <code>PIMList</code>.
	 * @return The Attributes for the field which fieldID was passed in
	 */
	public int[] getSupportedAttributes(int fieldId);
	
	/**
	 * Provides the supported array elements for this <code>PIMList</code>.
	 *
	 * @param fieldId one of the Field-IDs defined in <code>Person</code> or the
	 *                Field-IDs defined in subclasses of <code>PIMList</code>.
	 * @return The Elements for the field which fieldID was passed in
	 */
	public int[] getSupportedArrayElements(int fieldId);

	/**
	 * Provides a Human readable label for a <code>fieldID</code>.
	 * @param fieldId one of the Field-IDs defined in <code>Person</code> or the
	 *                Field-IDs defined in subclasses of <code>PIMList</code>.
	 * @return A human readable label for fieldID.
	 */
	public String getFieldLabel(int fieldId);

	/**
	 * Provides a human readable label for a <code>attributeID</code>.
	 * @param attributeId one of the attribute IDs supported by this list.
	 * @return A human readable label for attributeId, or null if attributeId does not belong to any field
	 */
	public String getAttributeLabel(int attributeId);
	
	/**
	 * Provides a human readable label for an array element.
	 *
	 * @param fieldId one of the Field-IDs defined in <code>Person</code> or the
	 *                Field-IDs defined in subclasses of <code>PIMList</code>.
	 * @param element the index of the element in the array
	 * @return A human readable label for the indexed array element,
	 * or null if <code>field</code> is not of type
	 * <code>STRING_ARRAY</code>
	 */
	public String getArrayElementLabel(int fieldId, int element);

	/**
	 * <p>
	 * Returns the data type for a field.
	 * </p>
	 *
	 * @param fieldId one of the Field-IDs defined in <code>Person</code> or the
	 *                Field-IDs defined in subclasses of <code>PIMList</code>.
	 * @return the data type for <code>field</code>.
	 */
	public int getFieldDataType(int fieldId);

	/**
	 * 
	 * Determines the maximum number of values that can be stored in an array field.
	 * The return value of 0 indicates that number is undefined.
	 *
	 * @param fieldId one of the Field-IDs defined in <code>Person</code> or the
	 *                Field-IDs defined in subclasses of <code>PIMList</code>.
	 * @return The number of values the array can store.
	 */
	public int maxValues(int fieldId);

	/**
	 * Determines the size of string arrays that are fields are constructed with.
	 * 
	 * @param fieldId one of the Field-IDs defined in <code>Person</code> or the
	 *                Field-IDs defined in subclasses of <code>PIMList</code>.
	 * @return The size of the string array that will be contained in this
	 * field, or 0 if the field is not an array field or the size
	 * of the array is not fixed.
	 */
	public int stringArraySize(int fieldId);

	/**
	 * Determines if a field is supported by this <code>PIMList</code>.
	 * 
	 * @param fieldId value to check
	 * @return <code>true</code> if the field is supported
	 */
	public boolean isSupportedField(int fieldId);

	/**
	 * Determines if an attribute is supported by this <code>PIMList</code>.
	 *
	 * @param fieldId one of the Field-IDs defined in <code>Person</code> or the
	 *                Field-IDs defined in subclasses of <code>PIMList</code>
	 * @param attrId attribute value
	 * @return <code>true</code> if attrID and field are supported by this
	 * list; <code>false</code> otherwise.
	 */
	public boolean isSupportedAttribute(int fieldId, int attrId);

	/**
	 * Determines if an array element is supported by this <code>PIMList</code> 
	 * for the specified field.
	 *
	 * @param fieldId one of the Field-IDs defined in <code>Person</code> or the
	 *                Field-IDs defined in subclasses of <code>PIMList</code>
	 * @param elementId of the array element to be checked
	 * @return <code>true</code> if elementID is supported for the field and
	 * list; <code>false</code> otherwise.
	 */
	public boolean isSupportedArrayElement(int fieldId, int elementId);

	/**
	 * Determines if a field is a grouping field. A grouping field is one that 
	 * MUST be unique among items in the list.
	 *
	 * @param fieldId A Field-ID identifying an existing field supported by this list.
	 * @return <code>true</code> if the field is a grouping field.
	 */
	public boolean isGroupingField(int fieldId);

	/**
	 * Returns the grouping field related to the given field.
	 *
	 * @param fieldId A Field-ID identifying an existing field supported by this list.
	 * @param fields the fields in use.
	 * @return the grouping field for <code>fieldId</code>.
	 */
	public int getGroupingField(int fieldId, IFields fields);

	/**
	 * Determines the position of a supported array element within a
	 * grouping field. If an array element of a <code>grouping field</code> 
	 * is not <code>supported</code> by
	 * this list, the resulting value is undefined. The positions of the 
	 * array elements of a grouping field have to be determined in an 
	 * implementation specific manner and will be the same for every list 
	 * instance of a specific implementation.
	 *
	 * @param fieldId A Field-ID identifying an existing grouping field 
	 * supported by this list.
	 * @param elementId A supported array element defined within 
	 * the <code>grouping field</code>.
	 * @param fields the fields in use.
	 * @return The position of <code>elementId</code> within the
	 * <code>grouping field fieldID</code>.
	 */
	public int groupingArrayPos(int fieldId, int elementId, IFields fields);

	/**
	 * Returns the number of items in this list.
	 *
	 * @return the number of items.
	 */
	public int count();

	/**
	 * <p>
	 * Returns an <code>Enumeration</code> of all the <code>items</code>
	 * in the list.
	 * </p>
	 * <p>
	 * If there are no <code>items</code> to be returned, then an empty 
	 * <code>enumeration</code> is returned as opposed to a 
	 * <code>null</code> reference.
	 * </p>
	 *
	 * @return The <code>Enumeration</code> of all the <code>items</code>
	 * in the list.
	 * @exception PIMException - if a problem occurs while retrieving the 
	 * <code>items.</code>
	 */

	public Enumeration items() throws PIMException;

	/**
	 * <p>
	 * Returns an <code>Enumeration</code> of all the <code>items</code> in 
	 * the supplied category. If there are no <code>items</code> to be 
	 * returned, the empty <code>Enumeration</code> is returned instead of 
	 * a <code>null</code> reference.
	 * </p>
	 * <p> 
	 * If the list does not support <code>categories</code>, or the list
	 * supports <code>categories</code> but the device has no 
	 * <code>categories</code> for this list type, this method returns 
	 * <code>items()</code>.
	 * </p>
	 * 
	 * @param category the desired category for searching
	 * @return An Enumeration of items in this category
	 * @exception PIMException - if a problem occurs while retrieving 
	 * the <code>items</code>.
	 */
	public Enumeration items(String category) throws PIMException;

	/**
	 * <p>
	 * Returns an <code>Enumeration</code> of <code>items</code> 
	 * from the underlying native data store which match the information 
	 * contained within the supplied <code>PIMItem.</code> This includes the 
	 * field values and the category.
	 * </p>
	 * <p> 
	 * Opening an item enumeration by a complete <code>PIMItem</code> 
	 * is only a convenience method. Logically, the 
	 * <code>PIMItem.matches()</code> method is called for 
	 * all the <code>items</code> in this <code>PIMList</code> 
	 * and only the <code>matching</code> ones are returned.
	 * </p>
	 * <p>
	 * If there are no <code>items</code> to be returned, the empty 
	 * <code>Enumeration</code> is returned instead of a <code>null</code> 
	 * reference.
	 * </p>
	 *
	 * @param matchingItem <code>PIMItem</code> to be used for comparison
	 * @return An <code>Enumeration</code> of items in the list 
	 * which match the contents of <code>matchingItem.</code>
	 * @exception PIMException if a problem occurs while  retrieving the
	 * <code>items</code>.
	 */
	public Enumeration items(final PIMItem matchingItem) throws PIMException ;

	/**
	 * Returns the item with the given UID.
	 *
	 * @param uid the UID of the item
	 * @param modifiable whether the returned item can be modified
	 * @param fields the fields to load
	 * @return The <code>PIMItem</code> instance which represents the
	 * <code>item.</code>
	 */
	public PIMItem getItem(long uid, boolean modifiable, IFields fields);
	
	/**
	 * <p>
	 * Adds a new <code>category</code> to this list. Once created, the same 
	 * <code>category</code> can be then set on one or more <code>items</code>.
	 * </p><p> 
	 * The maximum number of <code>categories</code> which can be
	 * added to a particular list is defined by 
	 * <code>maxCategories()</code>. If this limit is reached no more 
	 * <code>categories</code> can be added to a list.
	 * </p>
	 * <p> 
	 * If the supplied <code>category</code> string is twin of existing 
	 * <code>category</code>, no action will be performed.
	 * </p>
	 * <p> 
	 * If the <code>category</code> string contains the comma character "," 
	 * this character must be ignored and will not be 
	 * stored as a part of the <code>category</code> string. If after 
	 * filtering of comma character the <code>category</code> string is empty, 
	 * it must not be added to the list of <code>categories</code>.
	 * </p>
	 * <p> 
	 * If called on a list which doesn't support <code>categories</code>, 
	 * <code>UnsupportedOperationException</code> is thrown.
	 * </p>
	 *
	 * @param category the category to add
	 * @exception java.lang.SecurityException if the caller does
	 * not have security clearance to call this method.
	 * @exception java.lang.UnsupportedOperationException if the list itself
	 * does not support <code>categories</code>.
	 */

	public void addCategory(final String category);

	/**
	 * <p>
	 * Returns a string array of <code>categories</code> in this list. This
	 * includes categories added by calling addCategory(String category)
	 * and all categories "growned" by adding new items with previousily
	 * unknown categories by method PIMItem.commit(). If the list does
	 * not support <code>categories</code>, <code>null</code> is returned.
	 * </p>
	 * <p> 
	 * To find out if a particular <code>category</code> exists within the 
	 * returned array the <code>isCategory(String category)</code> method 
	 * can be used.
	 * </p>
	 *
	 * @return The <code>string array</code> containing the
	 * <code>categories</code> that are known for this <code>list</code>
	 * or <code>null</code> if <code>categories</code> are not supported.
	 * @exception java.lang.SecurityException - if the caller does not have
	 * security clearance to call this method.
	 */
	public String[] getCategories();

	/**
	 * 
	 * Returns an <code>Enumeration</code> of all the <code>items</code>
	 * in a particular <code>category</code> in the list. An 
	 * <code>empty Enumeration</code> is returned if no 
	 * <code>items</code> exists in the specified <code>category</code>
	 * <code> null category</code> is not accepted. This method always
	 * throws <code>UnsupportedOperation</code> exception if the list does
	 * not support <code>categories</code>
	 *
	 * @param category - the desired category for searching
	 * @return An Enumeration of items in this category
	 * @exception PIMException if called on a <code>list</code> 
	 * which does not support <code>categories</code>,if there is a problem
	 * extracting items from the underlying <code>list</code>, or if a
	 * <code>null</code> is passed in place of a <code>category.</code>
	 * @exception java.lang.SecurityException if the caller does not have
	 * security clearance to call this method.
	 * @exception java.lang.UnsupportedOperationException if the list itself
	 * does not support <code>categories</code>
	 */
	public Enumeration itemsByCategory(String category) throws PIMException;

	/**
	 * Returns an <code>Enumeration</code> containing the unique IDs of
	 * the <code>items</code> in the list.
	 *
	 * @param arg the enumeration mode
	 * @param fields - fields being stored.
	 * @return An <code>Enumeration</code> of all the unique
	 * IDs of <code>items</code> in the list.
	 * @exception PIMException if a problem occurs while retrieving
	 * the <code>items</code>.
	 */	

	public Enumeration ids(final int arg, IFields fields) throws PIMException;

	/**
	 * Removes the <code>item</code> with the given ID from the underlying storage.
	 *
	 * @param id the ID of the item to remove
	 */

	public void delete(final String id);

	/**
	 * Closes this list.
	 *
	 * @exception PIMException if a problem occurs while closing the <code>list</code>.
	 */
	public void close() throws PIMException;

	/**
	 * Returns the maximum number of <code>categories</code> supported 
	 * for this <code>list</code> or 0 if there's no limit.
	 * <p>
	 * The return value is undefined if the list does not support
	 * <code>categories</code>.
	 * </P>
	 * @return the maximum number of <code>category</code> strings this 
	 * list can contain or <code>0</code> if there is no such limit
	 */	
	public int maxCategories();

    /**
     * Returns the name of this <code>PIMList</code> instance.
     * 
     * @return name of this <code>PIMList</code>
     */
	public String getName();

	/**
	 * <p>
	 * removes the supplied <code>category</code> from this list.
	 * </p>
	 *
	 * @param category the name of <code>category</code> to be removed
	 * @param deleteItems - if <code>false</code> then after this
	 * <code>category</code> is removed items belonging to this 
	 * <code>category</code>will move to the <code>uncategorized</code>
	 * state. If <code>true</code> then all <code>items</code>
	 * belonging to this <code>category</code> will be deleted from 
	 * the <code>list.</code>
	 * @exception java.lang.SecurityException if the caller does not have
	 * security clearance to call this method.
	 */
	public void deleteCategory(String category, boolean deleteItems);

	/**
	 * <p>
	 * Check if a given <code>category</code> exists in this list or not.
	 * </p>
	 *
	 * @param category string
	 * @return <code>true</code> if the supplied <code>category</code> exists
	 * in this <code>list.</code>
	 * <code>false</code> if there is not such category
	 * @exception java.lang.SecurityException if the caller does 
	 * not have security clearance to call this method.
	 */
	public boolean isCategory(final String category);

	/**
	 * <p>
	 * Renames the existing <code>category</code> from old name to new name.
	 * </p>
	 *
	 * @param currentCategory the current name of the category
	 * @param newCategory the new name of the category
	 * @exception java.lang.SecurityException if the caller does not
	 * have security clearance to call this method.
	 */

	public void renameCategory(String currentCategory, String newCategory);

	/**
	 * Returns the numeric id of the database this list belongs to.
	 */
	public int getDbId();

	/**
	 * Attaches a group id to this list. The meaning of the value is left to the implementation.
	 */
	public void setGroupId(String groupId);
	
	/**
	 * Returns implementation-specific parameters as an untyped object. Callers must know the
	 * concrete type to use it.
	 */
	public Object getParameters();

	/**
	 * Tells whether this list can detect item modifications by itself.
	 */
	public boolean supportDetectionModifications();
	
	/**
	 * Sets whether the formatted name must keep its given order instead of being reversed.
	 */
	public void setDontReverseFormattedName(boolean dontReverse);

	/**
	 * Returns the flag last set by setDontReverseFormattedName.
	 */
	public boolean getDontReverseFormattedName();
	
	/**
	 * Whether a personal sync adapter is used for this list.
	 */
	public boolean usePersonalSyncAdapter();


}
