package com.dalvato.sync.client.engine.pim.api;

/**
 * <p>Defines the interface for an Event list.</p>
 *
 * <p>Is an access point (i.e. an entry point) to an Event database, including
 * individual events and lists of events.</p>
 * 
 * @see PIMList
 * @see Event
 * 
 */
public interface EventList extends PIMList 
{

	/**
     * Used as the value for <code>countValues()</code>.
     * Counts all future events stored in the list.
     */
    int STARTING = 0;

    /**
     * Used as the value for <code>countValues()</code>.
     * Counts events stored in the list that are still
     * in progress.
     */
    int ENDING = 1;

    /**
     * Used as the value for <code>countValues()</code>.
     * Counts annual events stored in the list that are occurring
     * on a fixed, specified date.
     */
    int OCCURRING = 2;

    /**
     * Creates and returns a new <code>event</code> that can be added
     * to the list.
     * 
     * @return The item so that the caller can fill in its field values.
     */
    Event createEvent();

    /**
     * Imports an <code>event</code> that came from some other
     * <code>eventList</code> into this list.
     * 
     * @param event The event to import.
     * @return The imported event
     */
    Event importEvent(Event event);

    /**
     * Removes a specified event.
     *
     * @param event Items that have been removed.
     * @exception PIMException If the removal of the event fails.
     * @see Event
     */    
    void removeEvent(Event event)         
        throws PIMException;

    /**
     * Allows the client to determine the valid array of
     * repeat components for an event field.
     *
     * @param event The event to be checked.
     * @return The <code>intArray</code> containing valid values for the event.
     */
    int[] getSupportedRepeatRuleFields( int event );

}
