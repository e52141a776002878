package com.dalvato.sync.client.engine.pim.api;

import java.util.Enumeration;

/**
 * Contains information about the ToDoList.
 */

public interface ToDoList
	extends
		PIMList
{

	/**
	 * Returns a new ToDo object.
	 * @return a new ToDo object.
	 */
	public ToDo createToDo();


	/**
	 * Removes the given ToDo from this list.
	 * @param ToDo The ToDo to be removed.
	 */
	public void removeToDo(ToDo ToDo) throws PIMException;

	
	public ToDo importToDo(ToDo ToDo);

	
	/**
	 * <p>
	 * Returns an <code>Enumeration</code> of <code>items</code>
	 * from the underlying native data store which are enclosed by 
	 * the specified intervals.
	 * </p>
	 * <p>
	 * If there are no <code>items</code> to be returned, then an empty 
	 * <code>Enumeration</code> is returned instead of a 
	 * <code>null</code> reference.
	 * </p>
	 *
	 * @param fieldID one of the Field-IDs defined in 
	 *                <code>Person</code> or the
	 *                Field-IDs defined in subclasses of <code>PIMList</code>
	 * @param startDate of the interval
	 * @param endDate of the interval
	 * @return An <code>Enumeration</code> of items in the list 
	 * within the interval.
	 * @exception PIMException if a problem occurs while retrieving the
	 * <code>items</code>.
	 */
	public Enumeration items(int fieldID, long startDate, long endDate) throws PIMException;
}
