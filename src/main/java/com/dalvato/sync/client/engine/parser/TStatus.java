/*
 * Status reply carrying a return code, the referenced command, message and command ids, source and
 * target references, an optional challenge and optional items. The constructors fill the
 * references either from a received TSyncCmd or from explicit values; getRetCode only reads
 * RetCode back.
 */
package com.dalvato.sync.client.engine.parser;

public class TStatus
{
  public int        MsgRef;
  public int        CmdRef;
  public int        CmdId;
  public String     TargetRef;
  public String     SourceRef;
  public int        RetCode;
  public TMetaInf   Chal;
  public TItem[]    Items;
  public int        Cmd;
  
  
  public TStatus(){};
  
  /**
   * Copies Cmd and CmdId from the received command and both references from its first item, so
   * a_SyncItem needs a non-empty Items array whose first entry has Source and Target set,
   * otherwise this throws.
   */
  public TStatus(int a_RetCode, TSyncCmd a_SyncItem, int a_MsgRef)
  {
    this.RetCode = a_RetCode;
    this.Cmd = a_SyncItem.Cmd;
    this.CmdRef = a_SyncItem.CmdId;
    this.MsgRef = a_MsgRef;
    this.SourceRef = a_SyncItem.Items[0].Source.LocUri;
    this.TargetRef = a_SyncItem.Items[0].Target.LocUri;
  }
  
  /**
   * Sets no TargetRef, Chal or Items; they stay null.
   */
  public TStatus(int a_RetCode, int a_Cmd, int a_CmdRef, int a_MsgRef,
                 String a_SourceRef)
  {
    this.RetCode = a_RetCode;
    this.Cmd = a_Cmd;
    this.CmdRef = a_CmdRef;
    this.MsgRef = a_MsgRef;
    this.SourceRef = a_SourceRef;
  }
  
  public TStatus(int a_RetCode, int a_Cmd, int a_CmdRef, 
          int a_MsgRef, String a_SourceRef, String a_TargetRef,
          TMetaInf a_Chal, TMetaInf a_ItemData, String a_ItemMeta)
  {
    this.RetCode = a_RetCode;
    this.Cmd = a_Cmd;
    this.CmdRef = a_CmdRef;
    this.MsgRef = a_MsgRef;
    this.SourceRef = a_SourceRef;
    this.TargetRef = a_TargetRef;
    this.Chal = a_Chal;

    // Items is created only when item data is given, holding one item whose MetaData is
    // a_ItemData; otherwise Items stays null.
    if (a_ItemData != null)
      {
        this.Items = new TItem[1];
        this.Items[0] = new TItem();
        this.Items[0].MetaData = a_ItemData;        
      }
    
  }
  
  public int getRetCode()
  {return this.RetCode;}
  
}
