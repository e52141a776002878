package com.dalvato.sync.client.engine.engineclient;

/**
 * This classes is used to link a item to a get request
 */
public class TGetItem
{
    /** The target reference for the item to get */
    public String TargetRef;
    
    /** The message reference */
    public int MsgRef;
    
    /** The command reference */
    public int CmdRef;
    
    /** The id of the item to be sent */
    public String Id;


    /** Create new TGetItem object */
    public TGetItem(String TargetRef, int MsgRef, int CmdRef, String Id)
    {
        // Links a requested item to the message and command it answers, so the reply can refer to
        // them.
        this.TargetRef = TargetRef;
        this.MsgRef = MsgRef;
        this.CmdRef = CmdRef;
        this.Id = Id;
    } // TGetItem()


} // TGetItem
