package com.dalvato.sync.client.engine.parser;

public class TMetaInf
{
  public String Type; // This item is also used to give the data format in Item
  public String Format;
  public String Version;
  /**
   * Kept as a decimal string; TSyncHeader fills it with Integer.toString.
   */
  public String MaxMsgSize;
  public String MaxObjSize;
  public String Size; // This item is also used to give the data size in Item
  public String NextNonce;
  public String Next;
  public String Last;
  public String EMI;  
  public boolean FieldLevel; 
}
