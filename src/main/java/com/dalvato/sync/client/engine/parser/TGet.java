package com.dalvato.sync.client.engine.parser;

public class TGet
{
  public int       CmdId;
  public int       MsgId;
  public String    Lang;
  public String    Type;
  public String    EMI;
  public boolean   NoResponse;
  public TItem[]   Items;

  public TMetaInf getMetaInf()
  {
    TMetaInf meta = null;
    if (this.Type != null || this.EMI != null)
    {
      meta = new TMetaInf();
      meta.Type = this.Type;
      meta.EMI = this.EMI;
    }
    return meta;
  }
}
