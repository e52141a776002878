/*
 * Declares the single call used to register an event context.
 */
package com.dalvato.service.event;

public interface IEventContextProvider
{
	public void register(IEventContext a_EventContext);
}
