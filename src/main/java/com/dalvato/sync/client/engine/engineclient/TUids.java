package com.dalvato.sync.client.engine.engineclient;

/**
 * Class used to match local and server Uids
 */

public class TUids
{
    /** Server UID */
    public String  ServerUid;
    /** LUID */
    public String  ClientUid;

    /**
     * Empty Constructor
     */
    public TUids()
    {
        super();
    }

    /**
     * Constructor
     * @param a_ServerUid Server UID
     * @param a_ClientUid Client UID
     */
    public TUids(String a_ServerUid, String a_ClientUid)
    {
        // Either id may be null; no check is made.
        super();
        ServerUid = a_ServerUid;
        ClientUid = a_ClientUid;
    }
}
