/*
 * Results command carrying message, command and target references plus meta, built on TCmd.
 */
package com.dalvato.sync.client.engine.parser;

public class TResults extends TCmd
{
  public int       MsgRef;
  public int       CmdRef;
  public String    TargetRef;
  public TMetaInf  Meta;
  
  public TResults()
  {
	  this.NoResponse = false;
  }
  
  /**
   * Sets only TargetRef; unlike the no-argument constructor it leaves NoResponse as TCmd sets it.
   */
  public TResults(String a_TargetRef)
  {
    this.TargetRef = a_TargetRef;    
  }
  
}
