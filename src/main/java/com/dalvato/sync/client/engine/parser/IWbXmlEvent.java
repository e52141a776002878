/*
 * Receives tokenized parse events: element starts with page, literal flag, tag and attributes,
 * element ends, and text or byte content.
 */
package com.dalvato.sync.client.engine.parser;

import java.io.IOException;
import java.util.Hashtable;

public interface IWbXmlEvent
{
	public TOutputStream startElement(int a_XmlPage, boolean a_Literal, int a_Tag, Hashtable a_AttributeList) throws IOException;

	public void endElement(int a_XmlPage, int a_Tag) throws IOException;

	public boolean dataElement(String a_Data) throws IOException;

	public void dataElement(byte [] a_Data) throws IOException;

	public void dataElement(byte [] a_Data, int a_Length) throws IOException;
}
