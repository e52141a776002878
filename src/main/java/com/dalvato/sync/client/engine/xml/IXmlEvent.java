package com.dalvato.sync.client.engine.xml;

import java.util.Map;

/**
 * The listener interface for receiving iXmlEvent events.
 * The class that is interested in processing a iXmlEvent
 * event implements this interface, and the object created
 * with that class is registered with a component using the
 * component's method. When
 * the iXmlEvent event occurs, that object's appropriate
 * method is invoked.
 *
 */
public interface IXmlEvent
{
	
	/**
	 * Start element.
	 * 
	 * @param a_Name the a_ name
	 * @param a_Attrs the a_ attrs
	 */
	void startElement (final String a_Name, final Map a_Attrs);
	
	/**
	 * Data element.
	 * 
	 * @param a_Data the a_ data
	 */
	void dataElement (final String a_Data);
	
	/**
	 * End element.
	 * 
	 * @param a_Name the a_ name
	 */
	void endElement (final String a_Name);
}
