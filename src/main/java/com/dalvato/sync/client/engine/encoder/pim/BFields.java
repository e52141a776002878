package com.dalvato.sync.client.engine.encoder.pim;

import com.dalvato.sync.client.engine.engineclient.BPersistentObject;
import com.dalvato.sync.client.engine.pim.api.IFields;
import com.dalvato.sync.client.engine.pim.api.PIMList;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

/**
 * PIM fields list
 */
public class BFields extends BPersistentObject implements IFields {


  	/** Contact/Event preferred attribute ID */
	public static final int ATTR_PREFERRED = 0x80;
  	
  	/** Empty attribute name value */
	public static final String EMPTY_ATTRIBUTE_NAME = "EMPTY-ATTR-NAME";

	/** Contact/Event objectId */
	private String _objectId;

	/** PIM list objet */
	private PIMList _pimList;
	
	/** Contacts/Events old encoding */
	private boolean _oldEncoding;

	/** Fields is stored into hashmap (by Id) for faster access */
	private HashMap _fieldsById;
	
	/** Fields is stored into hashmap (by name) for faster access */
	private HashMap _fieldsByName;

	/**
	 * Set PIM list in fields object.
	 * @param a_PimList PIM List object.
	 * @param a_OldEncoding TRUE if old encoding is used with Voxel Server.
	 */
	public BFields(PIMList a_PimList, boolean a_OldEncoding) {
		super(a_PimList.getParameters());
		_pimList = a_PimList;
		_oldEncoding = a_OldEncoding;
		_fieldsById = new HashMap();
		_fieldsByName = new HashMap();
	}


	/**
	 * Set Contact/Event objectId.
	 * @param a_ObjetctId New objectId.
	 */
	public void setObjectId(String a_ObjetctId) {
		_objectId = a_ObjetctId;
	}


	/**
	 * Add new field in the list.
	 * @param a_Id Field id.
	 * @param a_Name Field name.
	 * @return TRUE if field has been added on success else FALSE.
	 */
	public boolean addField(int a_Id, String a_Name) {
		return addField(a_Id, a_Name, false);
	}
	
	/**
	 * Add new extended field in the list.
	 * @param a_Id Extended field id.
	 * @param a_Name Extended field name.
	 * @return TRUE if field has been added on success else FALSE.
	 */
	public boolean addExtendedField(int a_Id, String a_Name) {
		return addField(a_Id, a_Name, true);
	}
	

	/**
	 * Add new field or extended field in the list.
	 * @param a_Id Field id.
	 * @param a_Name Field name.
	 * @param a_Extended TRUE: extended field; FALSE: normal field.
	 * @return TRUE if field has been added on success else FALSE.
	 */
	private boolean addField(int a_Id, String a_Name, boolean a_Extended) {

		boolean result = false;
		
		if (a_Name != null && a_Name.length() >= 1 && a_Id >= 0) {
			// Extended fields skip the PIM list's support check; normal fields must be supported
			// by the list to be registered.
			if (a_Extended || _pimList.isSupportedField(a_Id)) {
				TField field = new TField();
				// New fields start as supported until resetSupported or a stream load says
				// otherwise.
				field.Field = new TNamedId(a_Id, a_Name, true);
				field.HasPreferred = false;
				field.PreferredSupported = false;
				field.Extended = a_Extended;
				// A repeated id or name replaces the earlier entry in that map only, so the two
				// maps can then point to different fields.
				_fieldsById.put(new Integer(a_Id), field);
				_fieldsByName.put(a_Name, field);
				result = true;
			}
		}
		
		return result;
	}
	

	/**
	 * Add new attributes in the list.
	 * @param a_FieldId Field id.
	 * @param a_AttributesId Attributes id.
	 * @param a_AttributesName Attributes name.
	 * @return TRUE if attributes has been added on success else FALSE.
	 */
	public boolean addAttributes(int a_FieldId, int a_AttributesId, String a_AttributesName) {
		return addAttributes(a_FieldId, a_AttributesId, a_AttributesName, false);
	}
	
	/**
	 * Add new attributes in the list.
	 * @param a_FieldId Field id.
	 * @param a_AttributesId Attributes id.
	 * @param a_AttributesName Attributes name.
	 * @return TRUE if attributes has been added on success else FALSE.
	 */
	public boolean addAttributes(int a_FieldId, int a_AttributesId, String a_AttributesName, boolean a_ExportOnly) {

		boolean result = false;

		if (a_FieldId >= 0 && a_AttributesId >= 0 && a_AttributesName != null && a_AttributesName.length() >= 1) {
			TField field = (TField)_fieldsById.get(new Integer(a_FieldId));
			if (field != null) {
				int id = 0;
				int[] supported = _pimList.getSupportedAttributes(a_FieldId); 
				if (supported != null) {
					for (int i = 0; i < supported.length; i++) {
						if (a_AttributesId == supported[i]) {
							id = supported[i];
							break;
						}
					}
				}
				// id starts at 0, so attribute id 0 is accepted even when the list reports no
				// supported attributes; any other id must be listed.
				if (id == a_AttributesId) {
					TNamedId attribute = new TNamedId(a_AttributesId, a_AttributesName, true);
					if (field.AttributesById == null) {
						field.AttributesById = new HashMap();
					}
					// Every attribute, export-only or not, is indexed by id. A repeated id
					// replaces the earlier entry.
					field.AttributesById.put(new Integer(a_AttributesId), attribute);
					if (a_ExportOnly) {
						if (field.AttributesForExportOnly == null) {
							field.AttributesForExportOnly = new HashMap();
						}
						// Export-only attributes are grouped in a list per name, because several
						// ids can share one export name; they are not added to AttributesByName,
						// so name lookups never return them.
						ArrayList attributes = (ArrayList)field.AttributesForExportOnly.get(a_AttributesName);
						if (attributes == null) {
							attributes = new ArrayList();
							field.AttributesForExportOnly.put(a_AttributesName, attributes);
						}
						attributes.add(attribute);
					}
					else {
						if (field.AttributesByName == null) {
							field.AttributesByName = new HashMap();
						}
						field.AttributesByName.put(a_AttributesName, attribute);
					}
					result = true;
				}
			}
		}

		return result;
	}

	/**
	 * Set field components and their names.
	 * @param a_FieldId Field id.
	 * @param a_Components Field components names.
	 * @return TRUE if components added successfully else FALSE.
	 */
	public boolean setComponents(int a_FieldId, String[] a_Components) {

		boolean result = false;
		
		if (a_FieldId >= 0 && a_Components != null) {
			TField field = (TField)_fieldsById.get(a_FieldId);
			if (field != null) {
				field.Components = new TNamedId[a_Components.length];
				for (int i = 0; i < a_Components.length; i++) {
					// Component ids are their positions in the array, which matches the index used
					// by setComponentAsSupported and the ids written to the stream.
					field.Components[i] = new TNamedId(i, a_Components[i], true);
				}
				result = true;
			}
		}
		
		return result;		
	}



	/**
	 * Set field to be PREFERRED or not.
	 * An hidden field (ATTR_PREFERRED) is added to field.
	 * @param a_FieldId Field id.
	 * @param a_Preferred TRUE to set field has PREFERRED else FALSE to set field has not PREFERRED.
	 * @return TRUE if components added successfully else FALSE.
	 */
	public boolean setPreferred(int a_FieldId, boolean a_Preferred) {

		boolean result = false;
		
		if (a_FieldId >= 0) {
			TField field = (TField)_fieldsById.get(a_FieldId);
			if (field != null) {
				field.HasPreferred = a_Preferred;
				result = true;
			}
		}
		
		return result;		
	}
	
	
	/**
	 * Check if field attributes is PREFERRED.
	 * @param a_FieldId Field id.
	 * @param a_AttributesId Attributes id.
	 * @return TRUE if attributes is PREFERRED else FALSE.
	 */
	public boolean hasPreferred(int a_FieldId, int a_AttributesId) {

		boolean result = false;
		
		if (a_FieldId >= 0) {
			TField field = (TField)_fieldsById.get(a_FieldId);
			// True only when the field wants PREF and it has also been reported as supported; the
			// attribute id is not checked.
			if (field != null && field.HasPreferred && field.PreferredSupported) {
				result = true;
			}
		}
		
		return result;
	}


	/**
	 * Return TRUE if supported field (and attributes) else FALSE.
	 * @param a_FieldId Field id.
	 * @param a_AttributesId Attributes id.
	 * @return TRUE if supported field (and attributes) else FALSE.
	 */
	public boolean isSupported(int a_FieldId, int a_AttributesId) {

		boolean result = false;
		
		if (a_FieldId >= 0) {
			TField field = (TField)_fieldsById.get(new Integer(a_FieldId));
			if (field != null && field.Field != null && field.Field.Supported) {
				// Attribute id 0 means "no attribute", so only the field's own support is checked.
				if (a_AttributesId == 0) {
					result = true;
				}
				else if (field.AttributesById != null) {
					TNamedId attribute = (TNamedId)field.AttributesById.get(a_AttributesId);
					if (attribute != null) {
						result = attribute.Supported;
					}
				}
			}
		}
		
		return result;
	}
	

	/**
	 * Return TRUE if attributes fields is supported.
	 * @param a_FieldId Field id.
	 */
	public boolean hasAttributes(int a_FieldId) {

		boolean result = false;
		
		if (a_FieldId >= 0) {
			TField field = (TField)_fieldsById.get(new Integer(a_FieldId));
			if (field != null && field.Field != null && field.Field.Supported && field.AttributesById != null) {
				result = true;
			}
		}
		
		return result;
	}

	
	/**
	 * Return TRUE if field is the extended field.
	 * @param a_FieldId Field id.
	 */
	public boolean isExtended(int a_FieldId) {

		boolean result = false;
		
		if (a_FieldId >= 0) {
			TField field = (TField)_fieldsById.get(new Integer(a_FieldId));
			if (field != null) {
				result = field.Extended;
			}
		}
		
		return result;
	}

	
	/**
	 * Return field name (if supported).
	 * @param a_FieldId Field id.
	 * @return Field name else null.
	 */
	public String getFieldName(int a_FieldId) {

		String name = null;
		
		if (a_FieldId >= 0) {
			TField field = (TField)_fieldsById.get(new Integer(a_FieldId));
			if (field != null) {
				name = field.Field.Name;
			}
		}
		
		return name;
	}

	
	/**
	 * Return field id.
	 * @param a_FieldName Field name.
	 * @return field id else -1.
	 */
	public int getFieldId(String a_FieldName) {

		int id = -1;
		
		if (a_FieldName != null && a_FieldName.length() >= 1) {
			TField field = (TField)_fieldsByName.get(a_FieldName);
			if (field != null) {
				id = field.Field.Id;
			}
		}
		
		return id;
	}
	

	/**
	 * Return attributes name (if supported).
	 * @param a_FieldId Field id.
	 * @param a_AttributesId Attributes id.
	 * @return Attributes Name else null.
	 */
	public String getAttributesName(int a_FieldId, int a_AttributesId) {

		String name = null;
		
		if (a_FieldId >= 0 && a_AttributesId >= 0) {
			TField field = (TField)_fieldsById.get(new Integer(a_FieldId));
			if (field != null && field.AttributesById != null) {
				TNamedId attribute = (TNamedId)field.AttributesById.get(a_AttributesId);
				// An attribute registered under EMPTY_ATTRIBUTE_NAME has an id but is reported as
				// having no name.
				if (attribute != null && !attribute.Name.equals(EMPTY_ATTRIBUTE_NAME)) {
					name = attribute.Name;
				}
			}
		}
		
		return name;
	}

	
	/**
	 * Return attributes id.
	 * @param a_FieldName Field name.
	 * @param a_AttributesName Attributes name.
	 * @return attribute id else -1 (0 if no attributes name is given).
	 */
	public int getAttributesId(String a_FieldName, String a_AttributesName) {
		
		int notFound = -1;
		
		if(a_AttributesName == null) {
			// When no attribute name is given and nothing matches, 0 is returned instead of -1.
			notFound = 0;
		}
		
		if (a_FieldName != null && a_FieldName.length() >= 1) {
			TField field = (TField)_fieldsByName.get(a_FieldName);
			if (field != null && field.AttributesByName != null) {
				// A null attribute name is looked up as EMPTY_ATTRIBUTE_NAME, so a field may
				// register that name to give the id used when no type is present.
				TNamedId attribute = getAttributesByName(field, a_AttributesName == null ? EMPTY_ATTRIBUTE_NAME : a_AttributesName);
				if (attribute != null) {
					notFound = attribute.Id;
				}
			}
		}
		
		return notFound;
	}

	
	/**
	 * Look up a field attribute by name, also trying the two comma separated types in reverse order.
	 * @param a_Field Field.
	 * @param a_AttributesName Attributes name.
	 * @return Attribute else null.
	 */
	private TNamedId getAttributesByName(TField a_Field, String a_AttributesName) {
		
		TNamedId attribute = (TNamedId)a_Field.AttributesByName.get(a_AttributesName);
		
		if (attribute == null) {
			// For some servers and some fields, types must be inversed.
			if(a_AttributesName.indexOf(',') != -1) {
				// Only the first two comma-separated parts are swapped, so "A,B,C" is looked up as
				// "B,A". A name that has a comma but splits into fewer than two parts (for example
				// "A,") throws here.
				String[] attributes = a_AttributesName.split(",");
				StringBuilder temp = new StringBuilder(a_AttributesName.length());
				temp.append(attributes[1]).append(',').append(attributes[0]);
				
				attribute = (TNamedId)a_Field.AttributesByName.get(temp.toString());				
			}
			
		}
		return attribute;
	}
	

	/**
	 * Return field's id of supported fields.
	 * @return Array of fields id or NULL if no fields id found.
	 */
	public int[] getSupportedFields() {

		int[] result = null;
		Iterator fields = null;
		
		if (_fieldsById != null) {
			fields = _fieldsById.values().iterator();
			if (fields != null) {
				ArrayList ids = new ArrayList();
				while (fields.hasNext()) {
					TField field = (TField)fields.next();
					if (field != null && field.Field != null && field.Field.Supported) {
						// Id order follows HashMap iteration, so callers must not depend on it.
						ids.add(field.Field);
					}
				}
				if (ids.size() >= 1) {
					int position = 0;
					result = new int[ids.size()];
					Iterator nameds = ids.iterator();
					while (nameds.hasNext()) {
						result[position++] = ((TNamedId)nameds.next()).Id;
					}
				}
			}
		}
		
		return result;
	}
	

	/**
	 * Return if list of field's components of supported fields is supported.
	 * @param a_FieldId Field id.
	 * @return List of field's components for supported field else NULL.
	 */
	public boolean[] getSupportedComponents(int a_FieldId) {
		
		boolean[] result = null;
		
		if (a_FieldId >= 0) {
			TField field = (TField)_fieldsById.get(a_FieldId);
			if (field != null && field.Components != null && field.Components.length >= 1) {
				// Null components remain false in the result, so indexes stay aligned with
				// component positions.
				result = new boolean[field.Components.length];
				for (int i = 0; i < field.Components.length; i++) {
					if(field.Components[i] != null) {
						result[i] = field.Components[i].Supported;
					}					
				}
			}
		}
		
		return result;
	}
	

	/**
	 * Return list of field's components names.
	 * @param a_FieldId Field id.
	 * @return List of supported field's components name else NULL.
	 */
	public String[] getSupportedComponentsName(int a_FieldId) {
		
		String[] result = null;

		if (a_FieldId >= 0) {
			TField field = (TField)_fieldsById.get(a_FieldId);
			if (field != null && field.Components != null && field.Components.length >= 1) {
				int count = 0;
				for (int i = 0; i < field.Components.length; i++) {
					if(field.Components[i] != null && field.Components[i].Supported) {
						count++;
					}					
				}
				if(count != 0) {
					result = new String[count];
					int position = 0;
					for (int i = 0; i < field.Components.length; i++) {
						if(field.Components[i] != null && field.Components[i].Supported) {
							result[position++] = field.Components[i].Name;
						}					
					}				
				}
			}
		}
		
		return result;
	}
	

	/**
	 * Return names of list of fields. Only collected fields are returned.
	 * @return List of fields name else NULL.
	 */
	public String[] getFieldsList() {

		String[] result = null;
		
		if (_fieldsByName != null) {
			Iterator fields = _fieldsByName.values().iterator();
			if (fields != null) {
				ArrayList names = new ArrayList();
				while (fields.hasNext()) {
					TField field = (TField)fields.next();
					// This checks support against the PIM list, not the Supported flag, so fields
					// stay listed after resetSupported.
					if (field != null && field.Field != null && field.Field.Name != null && (field.Extended || _pimList.isSupportedField(field.Field.Id))) {
						names.add(field.Field.Name);
					}
				}
				if (names.size() >= 1) {
					result = new String[names.size()];
					names.toArray(result);
				}
			}
		}
			
		return result;
	}


	/**
	 * Return a list of field's attributes names.
	 * @param a_FieldName Field name.
	 * @return List of fields name else NULL.
	 */
	public String[] getAttributesList(String a_FieldName) {

		String[] result = null;

		// Throws if the name is not a registered field; callers must pass a known field name.
		TField field = (TField)_fieldsByName.get(a_FieldName);
		if (field.AttributesByName != null) {
			Iterator attributes = field.AttributesByName.values().iterator();
			if (attributes != null) {
				// Get all supported attributes of field
				int[] pimlist_supported = _pimList.getSupportedAttributes(field.Field.Id);
				if (pimlist_supported != null && pimlist_supported.length >= 1) {
					int supported = 0;
					for (int i = 0; i < pimlist_supported.length; i++) {
						// The supported ids are merged into one bitmask so that combined attribute
						// ids can be checked in one step.
						supported |= pimlist_supported[i];
					}
					// Get all attributes
					ArrayList names = new ArrayList();
					while (attributes.hasNext()) {
						TNamedId attribute = (TNamedId)attributes.next();
						if (attribute != null && attribute.Name != null && !attribute.Name.equals(EMPTY_ATTRIBUTE_NAME)) {
							// Collect only supported attributes
							if ((attribute.Id & supported) == attribute.Id) {
								names.add(attribute.Name);
							}
						}
					}
					// PREF is added as a name whenever the field has HasPreferred, whether or not
					// it is actually supported.
					if(field.HasPreferred) {
						names.add("PREF");
					}
					if (names.size() >= 1) {
						result = new String[names.size()];
						names.toArray(result);
					}
				}
			}
		}
			
		return result;
	}
	

	/**
	 * Return a list of field's components names.
	 * @param a_FieldName Field name.
	 * @return List of fields name else NULL.
	 */
	public String[] getComponentsList(String a_FieldName) {

		String[] result = null;

		// Throws if the name is not a registered field.
		TField field = (TField)_fieldsByName.get(a_FieldName);
		if (field.Components != null || field.HasPreferred) {
			ArrayList names = new ArrayList();
			
			if(field.HasPreferred) {
				names.add("PREF");
			}

			if (field.Components != null) {
				for (int i = 0; i < field.Components.length; i++) {
					// Components are filtered by the PIM list, not by their own Supported flag.
					if (field.Components[i] != null && field.Components[i].Name != null && _pimList.isSupportedArrayElement(field.Field.Id, field.Components[i].Id)) {
						names.add(field.Components[i].Name);
					}
				}
			}

			if (names.size() >= 1) {
				result = new String[names.size()];
				names.toArray(result);
			}
		}
			
		return result;
	}
	

	/**
	 * Initialize Supported field of field.
	 */
	public void resetSupported() {
		if (_fieldsById != null && _fieldsById.size() >= 1) {
			Iterator fields = _fieldsById.values().iterator();
			while (fields.hasNext()) {
				TField field = (TField)fields.next();
				if (field != null) {
					if (field.Field != null) {
						field.Field.Supported = false;
						field.PreferredSupported = false;
					}
					if (field.AttributesById != null && field.AttributesById.size() > 0) {
						Iterator attributes = field.AttributesById.values().iterator();
						while (attributes.hasNext()) {
							TNamedId attribute = (TNamedId)attributes.next();
							// Attributes named EMPTY_ATTRIBUTE_NAME keep their current support
							// state, so the no-type case stays usable after a reset.
							if (attribute != null && !attribute.Name.equals(EMPTY_ATTRIBUTE_NAME)) {
								attribute.Supported = false;
							}
						}
					}
					if (field.Components != null) {
						for (int i = 0; i < field.Components.length; i++) {
							// Only for new encoding (old does not provide this feature)
							if (field.Components[i] != null && !_oldEncoding) {
								field.Components[i].Supported = false;
							}
						}
					}
				}
			}
			// Marks the object dirty so the cleared state gets persisted.
			setHasChanged(true);
		}
	}
	

	/**
	 * Set a supported field.
	 * @param a_FieldName Field name.
	 */
	public void setSupportedField(String a_FieldName) {
		
		if (_fieldsByName != null) {
			TField field = (TField)_fieldsByName.get(a_FieldName);
			if (field != null && field.Field != null) {
				field.Field.Supported = true;
			}
		}
	}
	

	/**
	 * Set supported attributes of field.
	 * @param a_FieldName Field name.
	 * @param a_AttributesNames Attributes names.
	 */
	public void setSupportedAttributes(String a_FieldName, String[] a_AttributesNames) {
		
		TField field;
		TNamedId attribute;
		String finalAttribute;
		
		
		if (_fieldsByName != null) {
			field = (TField)_fieldsByName.get(a_FieldName);
			if (field != null && field.AttributesByName != null) {
				// Throws if a_AttributesNames is null.
				for (int i = 0; i < a_AttributesNames.length; i++) {
					//  For some servers and some fields, types must be inversed.
					if(!_oldEncoding && a_FieldName.equalsIgnoreCase("TEL") ) {
						if(a_AttributesNames[i].equalsIgnoreCase("HOME")) {
							finalAttribute = "HOME,VOICE";
						}
						else if(a_AttributesNames[i].equalsIgnoreCase("WORK")) {
							finalAttribute = "WORK,VOICE";
						}
						else if(a_AttributesNames[i].equalsIgnoreCase("CELL")) {
							finalAttribute = "X-UNTYPED,CELL";
						}
						else {
							finalAttribute = a_AttributesNames[i];
						}
					}
					else {
						finalAttribute = a_AttributesNames[i];
					}
					
					attribute = getAttributesByName(field, finalAttribute);
					if (attribute != null) {
						//only set supported attributes that are in the local patterns
						attribute.Supported = true;
					}
					// If attribute is not found locally.
					else {
						if (finalAttribute.equalsIgnoreCase("PREF")) {
							//Enable PREF field of field.
							field.PreferredSupported = true;
						}
					}  
					// Export-only attributes are keyed by the name after the TEL mapping, and all
					// entries under that name are marked supported.
					if(field.AttributesForExportOnly != null) {
						ArrayList attributesForExportOnly = (ArrayList)field.AttributesForExportOnly.get(finalAttribute);
						if(attributesForExportOnly != null) {
							Iterator iterator = attributesForExportOnly.iterator();
							while (iterator.hasNext()) {
								TNamedId exportAttribute = (TNamedId) iterator.next();
								exportAttribute.Supported = true;
							}
						}
					}
				}
			}
		}
	}
	

	/**
	 * Set supported of field's components.
	 * @param a_FieldName Field name.
	 * @param a_Components Components names.
	 */
	public void setSupportedComponents(String a_FieldName, String[] a_Components) {
		
		if (_fieldsByName != null) {
			TField field = (TField)_fieldsByName.get(a_FieldName);
			if (field != null && field.Components != null) {
				for (int i = 0; i < field.Components.length; i++) {
					// Only exact, case-sensitive name matches are marked; components are never
					// cleared here, so this only adds support.
					for (int j = 0; j < a_Components.length; j++) {
						if (field.Components[i] != null && field.Components[i].Name != null && field.Components[i].Name.equals(a_Components[j])) {
							// Only set supported components that are in the local patterns.
							field.Components[i].Supported = true;
							break;
						}
					}
				}
			}
		}
	}
	

	/**
	 * Set supported of field's components.
	 * @param a_FieldId Field id.
	 * @param a_Index Index od components (position).
	 * @param a_Supported TRUE if component is supported else FALSE.
	 */
	public void setComponentAsSupported(int a_FieldId, int a_Index, boolean a_Supported) {
		
		if (_fieldsById != null) {
			TField field = (TField)_fieldsById.get(a_FieldId);
			// Only the upper bound is checked; a negative index throws.
			if (field != null && field.Components != null && field.Components.length > a_Index) {
				field.Components[a_Index].Supported = a_Supported;
			}
		}
	}


	/**
	 * Return Contact/Event objectId.
	 */
	public String getObjectId() {
		return _objectId;
	}
	

	/**
	 * Nothing to be done.
	 */
	public void setDefaultValues() {
	}
	

	/**
	 * Read supported fields, attributes and components from the stream.
	 */
	public void readInfosFromInputStream(DataInputStream a_DataInputStream) throws IOException {

		int id;
		TField field;
		boolean found;
		TNamedId attribute;
		boolean valid = false;

		if (_fieldsById == null) {
			// Force object with pb to be re-created.
			setLoadedSuccesfully(false);
		}
		else {
			// Everything is cleared to unsupported first, so only what the stream lists ends up
			// supported; anything the stream omits stays false.
			resetSupported();
			// Record layout read here: a field id, then attribute ids ending in -1, then component
			// ids ending in -1, all 4-byte ints; this mirrors writeInfosToOutputStream. The "> 3"
			// test stops once fewer than one int remains available, so a short tail is ignored
			// rather than read.
			while (a_DataInputStream.available() > 3) {
				id = a_DataInputStream.readInt();
				field = (TField)_fieldsById.get(new Integer(id));
				found = (field != null && field.Field != null);
				// Ids not known locally are still read to the end of their record so the stream
				// stays aligned for the next field.
				if (found) {
					valid = true;
					field.Field.Supported = true;
				}
				// Read this field attributes
				while (a_DataInputStream.available() > 3) {
					id = a_DataInputStream.readInt();
					if (id == -1) {
						break;
					}
					if (found && field.AttributesById != null) {
						attribute = (TNamedId)field.AttributesById.get(id);
						if (attribute != null) {
							attribute.Supported = true;
						}
						else if (id == ATTR_PREFERRED) {
							field.PreferredSupported = true;
						}
					}
				}
				// Read this field components
				while (a_DataInputStream.available() > 3) {
					id = a_DataInputStream.readInt();
					if (id == -1) {
						break;
					}
					if (found && field.Components != null) {
						for (int i = 0; i < field.Components.length; i++) {
							if (field.Components[i] != null && field.Components[i].Id == id) {
								field.Components[i].Supported = true;
							}
						}
					}
				}
			}
			// If no id in the stream matched a known field, the object is flagged so it gets
			// re-created rather than used with nothing supported.
			if (!valid) {
				// Force object with pb to be re-created.
				setLoadedSuccesfully(false);
			}		
		}
	}


	/**
	 * Write supported fields, attributes and components to the stream.
	 * @throws IOException 
	 */
	public void writeInfosToOutputStream(DataOutputStream a_DataOutputStream) throws IOException {

		Iterator fields;
		Iterator attributes;
		TField field;
		TNamedId attribute;

		if (_fieldsById != null) {
			fields = _fieldsById.values().iterator();
			if (fields != null) {
				while (fields.hasNext()) {
					field = (TField)fields.next();
					if (field != null && field.Field != null && field.Field.Supported) {
						// Write supported field
						a_DataOutputStream.writeInt(field.Field.Id);
						// Write supported attributes
						if (field.AttributesById != null) {
							attributes = field.AttributesById.values().iterator();
							if (attributes != null) {
								while (attributes.hasNext()) {
									attribute = (TNamedId)attributes.next();
									if (attribute != null && attribute.Supported) {
										a_DataOutputStream.writeInt(attribute.Id);
									}
								}
							}
							
						}
						// Write supported PREF
						if(field.HasPreferred && field.PreferredSupported) {
							a_DataOutputStream.writeInt(ATTR_PREFERRED);
						}
						// Write attributes EOT
						a_DataOutputStream.writeInt(-1);
						// Write supported components
						if (field.Components != null) {
							for (int i = 0; i < field.Components.length; i++) {
								if (field.Components[i] != null && field.Components[i].Supported) {
									a_DataOutputStream.writeInt(field.Components[i].Id);
								}
							}
						}
						// Write components EOT
						a_DataOutputStream.writeInt(-1);
					}
				}
			}
		}
	}

	////////////////////////////////////////////////////////////////////////////////////////////////

	/**
	 * Field for dedicated private use.
	 */
	static class TField {
		private TNamedId Field;
		private boolean HasPreferred;
		private boolean PreferredSupported;
		private boolean Extended;
		private HashMap AttributesById;
		private HashMap AttributesForExportOnly;
		private HashMap AttributesByName;
		private TNamedId[] Components;
	}

	static private class TNamedId {
		private int Id;
		private String Name;
		private boolean Supported;

		/**
		 * Set private value of internal structure.
		 * @param a_Id Attribute/component id.
		 * @param a_Name Attribute/component name.
		 * @param a_Supported Attribute/component supporte status.
		 */
		private TNamedId(int a_Id, String a_Name, boolean a_Supported) {
			this.Id = a_Id;
			this.Name = a_Name;
			this.Supported = a_Supported;
		}
	}
}
