package com.dalvato.sync.client.engine.pim.api;

/**
 * Signals that an operation was attempted for an unsupported
 * field of a list or an item.
 */

public class UnsupportedFieldException
    extends RuntimeException
{

    /**
     * Fixed serialization id. Change it only if the serialized form must stop being compatible.
     */
    private static final long serialVersionUID = 1L;
    
    /**
     * Public constructor. Constructs a UnsupportedFieldException with
     * no detail message.
     */
    public UnsupportedFieldException()
    {

    }

    /**
     * Public constructor.
     * @param message the detail message
     */
    public UnsupportedFieldException(String message)
    {

    }

    /**
     * Public constructor.
     * @param message the detail message
     * @param field the field involved in the exception
     */
    public UnsupportedFieldException(String message, int field)
    {
        
    }

    /**
     * Returns the field which was causing this exception.
     */
    public int getField()
    {
        return 0;
    }

}
