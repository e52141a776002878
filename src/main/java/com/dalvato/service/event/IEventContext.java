package com.dalvato.service.event;

import com.dalvato.widget.BActivityLauncher;

/**
 * Per-service handler for actions on events.
 */
public interface IEventContext
{
	/**
	 * To perform an action
	 * 
	 * @param a_Action
	 *            the action to perform
	 * @param a_EventId
	 *            The id
	 */
	void action(BActivityLauncher a_ActivityLauncher, final int a_Action, final long a_EventId);

	/**
	 * To get the id of the service related to this context
	 * 
	 * @return The id of the service
	 */
	int getServiceId();

}
