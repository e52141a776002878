package com.dalvato.sync.client.engine.parser;

/**
 * Common part of the SyncML commands carrying items (Add, Replace, Delete, Move, Results).
 */
public class TCmd
{
  public int       CmdId;
  public TItem[]   Items;
  public String    EncodingType;
  public String    EncodingVersion;
  public String    EMI;
  public boolean   FieldLevel;
  public boolean   NoResponse;
  public long      Size;    // total size of a large object
  public long      Offset;  // offset of the chunk carried, sent in EMI

  /**
   * Builds the Meta of the command, the reverse of what the reader takes from it: Type, Version,
   * FieldLevel, Size, and EMI (or the offset when no EMI is given). Null when all are unset.
   */
  public TMetaInf getMetaInf()
  {
    TMetaInf meta = new TMetaInf();
    boolean empty = true;

    if (this.EncodingType != null)
    {
      empty = false;
      meta.Type = this.EncodingType;
    }
    if (this.EncodingVersion != null)
    {
      empty = false;
      meta.Version = this.EncodingVersion;
    }
    if (this.FieldLevel)
    {
      empty = false;
      meta.FieldLevel = true;
    }
    if (this.Size > 0)
    {
      empty = false;
      meta.Size = Long.toString(this.Size);
    }
    if (this.EMI != null)
    {
      empty = false;
      meta.EMI = this.EMI;
    }
    else if (this.Offset > 0)
    {
      empty = false;
      meta.EMI = Long.toString(this.Offset);
    }
    return empty ? null : meta;
  }
}
