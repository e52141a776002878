/*
 * Queries field support, attributes, components and names by integer field identifier.
 */
package com.dalvato.sync.client.engine.pim.api;

public interface IFields {
	boolean hasAttributes(int field);

	boolean[] getSupportedComponents(int field);

	boolean isSupported(int field, int attribute);

	String getFieldName(int field);

}
