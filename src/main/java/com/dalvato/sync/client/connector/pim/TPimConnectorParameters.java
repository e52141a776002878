package com.dalvato.sync.client.connector.pim;

import com.dalvato.sync.client.connector.TConnectorParameters;

import java.util.Map;

/**
 * This class contain parameters for the PIM connector.
 */
public class TPimConnectorParameters extends TConnectorParameters {

	/** Group identifier */
	public String GroupId;
	
	/**
	 * True to not reverse the formatted name.
	 */
	public boolean DontReverseFormattedName;

	/**
	 * Leaves DontReverseFormattedName at its default of false.
	 */
	public TPimConnectorParameters(Object a_Context, String a_GroupId, Map a_strParams) {
		super(a_Context, a_strParams);
		GroupId = a_GroupId;
	}

	/**
	 * Same as the other constructor but also sets whether the formatted name is reversed.
	 */
	public TPimConnectorParameters(Object a_Context, String a_GroupId, boolean a_DontReverseFormattedName, Map a_strParams) {
		super(a_Context, a_strParams);
		GroupId = a_GroupId;
		DontReverseFormattedName = a_DontReverseFormattedName;
	}
}
