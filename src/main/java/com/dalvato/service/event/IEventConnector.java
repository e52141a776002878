package com.dalvato.service.event;

import android.content.Context;

import com.dalvato.contact.ContactAccess;
import com.dalvato.contact.ContactHandle;

/**
 * Interface for using the event connector
 * 
 */
public interface IEventConnector
{
	/**
	 * To get contact handle from a contact id
	 * 
	 * @param a_Context
	 *            the context
	 * @param a_ContactId
	 *            the contact id
	 * @param a_ContactAccess
	 * 
	 * @return the contact handle
	 */
	ContactHandle getContactHandle(Context a_Context, long a_ContactId, ContactAccess a_ContactAccess);

	/**
	 * To get contact guid for a contact Id
	 * 
	 * @param a_Context
	 *            the context
	 * @param a_ContactId
	 *            the contact id
	 * @return the contact guid
	 */
	long getContactGUID(Context a_Context, long a_ContactId);

	/**
	 * To have the event connector handle the event to insert
	 * 
	 * @param a_Context
	 *            The context
	 * @param a_Event
	 *            The event to insert
	 */
	boolean onInsertEntry(final Context a_Context, final TEvent a_Event);

	/**
	 * To have the event connector handle the event to update in the database
	 * 
	 * @param a_Context
	 *            The context
	 * @param a_Event
	 *            The event to update
	 */
	boolean onUpdateEntry(final Context a_Context, final TEvent a_Event);
}
