package com.dalvato.sync.client.engine.pim.api;

/**
 * A calendar event.
 */
public interface Event extends PIMItem
{
	RepeatRule getRepeat();

	void setRepeat(RepeatRule value);
}
