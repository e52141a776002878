package com.dalvato.sync.client.engine.parser;

/**
 * Plain holder; Truncated starts false and every reference field starts null.
 */
public class TItem
{
  public TSourceTarget Source;
  public TSourceTarget Target;
  public TSourceTarget SourceParent;
  public TSourceTarget TargetParent;
  public boolean       Truncated;
  public TMetaInf      Meta; // Added by parser
  public TMetaInf      MetaData; // Used when creating a TItem to send data
  public TProperty[]   Properties; // Added by parser
  public byte[]        Data;
  public IEncoderWriter Writer;
  public TDevInf       DevInf;
}
