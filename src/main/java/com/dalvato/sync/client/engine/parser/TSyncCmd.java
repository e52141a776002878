/*
 * Sync command built on TCmd, holding its command code, message id and soft-delete flag.
 */
package com.dalvato.sync.client.engine.parser;

public class TSyncCmd extends TCmd
{
  public int      Cmd;
  public int      MsgId;
  public boolean  SoftDelete;
  
  public TSyncCmd(int a_Cmd)
  {
    this.Cmd = a_Cmd;
  }
  
}
