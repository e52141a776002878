/*
 * Pairs a SyncML tag id with its one-byte WBXML token.
 */
package com.dalvato.sync.client.engine.parser;

public class TTagParam
{
  public int      SyncMlId;
  public byte     WbxmlId;
  
  public TTagParam(int a_SyncMlId, byte a_WbxmlId)
  {
    this.SyncMlId = a_SyncMlId;
    this.WbxmlId = a_WbxmlId;
  }
}
