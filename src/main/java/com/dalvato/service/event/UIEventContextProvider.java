package com.dalvato.service.event;

import java.util.HashMap;

/**
 * Keeps one event context per service id.
 */
public class UIEventContextProvider implements IEventContextProvider
{
	private final HashMap<Integer, IEventContext> mEventsContext;

	/**
	 * Constructor
	 */
	public UIEventContextProvider()
	{
		mEventsContext = new HashMap<Integer, IEventContext>(5);
	}

	/**
	 * Register an event context under its service id
	 * 
	 * @param a_EventContext
	 *            The context
	 */
	public void register(IEventContext a_EventContext)
	{
		// A second context with the same service id replaces the first.
		mEventsContext.put(a_EventContext.getServiceId(), a_EventContext);
	}

	/**
	 * To get the event context corresponding to a service
	 * 
	 * @param a_ServiceId
	 *            The id of the service
	 * @return the event context
	 */
	public IEventContext getEventContext(int a_ServiceId)
	{
		// Returns null for a service with no registered context.
		return mEventsContext.get(a_ServiceId);
	}
}
