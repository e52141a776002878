package com.dalvato.sync.client.engine.pim.api;

/**
 * A task.
 */
public interface ToDo extends PIMItem
{
}
