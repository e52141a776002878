/*
 * Defines a sync exception that passes a numeric error type, taken from the constants below,
 * unchanged to the BHttpException constructors, and may also carry the id of the item that failed.
 * Only the three-argument constructor sets that id, so getId returns null after the other two
 * constructors.
 */
package com.dalvato.sync.client.engine.engineclient;

import com.dalvato.http.BHttpException;

/**
 * Inherit class from BHttpException for sync exception
 */
public class SyncException extends BHttpException
{
    /**
     * A fixed version number lets serialized instances be read back while the class's fields stay
     * compatible.
     */
    private static final long serialVersionUID = 1L;

    /**
     * Error type codes for a_ErrorType; each value is distinct, so callers can tell errors apart
     * by comparing codes with ==.
     */
    public static final int SECURITY_ERROR          = 1;

    public static final int LOGIN_MISSING           = 2;

    public static final int PWD_MISSING             = 3;

    public static final int URL_MISSING             = 4;

    public static final int DATABASE_OPEN_ERROR     = 5;

    public static final int LIST_IDS_ERROR          = 6;

    public static final int DATABASE_NOT_FOUND      = 7;

    public static final int DATABASE_CLOSE_ERROR    = 8;

    public static final int ITEM_INVALID            = 9;

    public static final int ITEM_PARSING_ERROR      = 10;

    public static final int ITEM_NOT_FOUND          = 11;

    public static final int ITEM_ACCESS_ERROR       = 12;

    public static final int ITEM_ALREADY_EXISTS     = 13;

    public static final int ITEM_CREATION_ERROR     = 14;

    public static final int SYNC_RESULTS_ERROR      = 15;

    public static final int NO_RESPONSE             = 17;

    public static final int DATABASE_FULL_ERROR     = 18;

    public static final int ITEM_INVALID_SIZE       = 19;

    public static final int BAD_FORMAT              = 20;

    public static final int ITEM_LEAVE_FILTER       = 21;

    public static final int CONNECTOR_NOT_FOUND     = 22;

    /** The id of the item where the problem occured */
    private String _id;

    public SyncException( int a_ErrorType )
    {
        super( a_ErrorType );
    } // SyncException()


    public SyncException( int a_ErrorType,
                          String a_Message )
    {
        super( a_ErrorType, a_Message );
    } // SyncException()


    /**
     * Use when the failure concerns one item; a null a_Id is stored as is and returned by getId.
     */
    public SyncException( int a_ErrorType,
                          String a_Message,
                          String a_Id )
    {
        super( a_ErrorType, a_Message );
        _id = a_Id;
    } // SyncException()


    /**
     * @return the id
     */
    public String getId()
    {
        return _id;
    } // getId()


} // class SyncException
