package com.dalvato.service.event;

import android.content.Context;

/**
 * Display helpers an event type implements to render itself in lists.
 */
public interface IEvent
{
	// /////////////////////////////////////////////
	// Display method
	// /////////////////////////////////////////////

	/**
	 * To get the view name of communication corresponding to the service
	 * 
	 * @param a_Context
	 * @return the resource id of the view name
	 */
	int getDisplayService(Context a_Context);

	/**
	 * To get the data corresponding to the type.
	 * 
	 * @param a_Context
	 * 
	 * @return
	 */
	String getDisplayData(Context a_Context, String a_Data);

	/**
	 * To get the display time corresponding to a_WithToday.
	 * 
	 * @param a_Context
	 *            The Context
	 * @param a_WithToday
	 * 
	 * @return the display time
	 */
	String getDisplayTime(Context a_Context, boolean a_WithToday);

	/**
	 * To get the display time without text corresponding to a_WithToday.
	 * 
	 * @param a_Context
	 *            The Context
	 * @param a_WithToday
	 * 
	 * @return the display time
	 */
	String getDisplayTimeNoText(Context a_Context, boolean a_WithToday);

	/**
	 * To get the main name corresponding to the event
	 * 
	 * @param a_Context
	 *            The context
	 * @param a_Text
	 *            the text to use
	 * @return the string displayed for the main name
	 */
	String getDisplayMainName(Context a_Context, String a_Text);

	/**
	 * To get the second name corresponding to the event
	 * 
	 * @param a_Context
	 *            The context
	 * @return the string displayed for the secondary name
	 */
	String getDisplaySecondName(Context a_Context, String a_Text);
}
