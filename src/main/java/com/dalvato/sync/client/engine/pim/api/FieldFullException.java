/*
 * Unchecked exception that stores no state, because every constructor calls super() without its
 * arguments.
 */
package com.dalvato.sync.client.engine.pim.api;

public class FieldFullException extends RuntimeException
{
	private static final long serialVersionUID = 1L;

	public FieldFullException()
    {
        super();
    }
    public FieldFullException(String str)
    {
        super();
    }
    public FieldFullException(String str, int field)
    {
        super();
    }
    /**
     * Returns 0 whatever field was given to the constructor.
     */
    public int getField()
    {
        return 0;
    }
}
