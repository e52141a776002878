package com.dalvato.sync.client.engine.parser;

public class TPut
{
  public int           CmdId;
  public String        Type;
  public boolean       NoResponse;
  public TSourceTarget Source;
  public TDevInf       DevInf = new TDevInf(); // filled in place by the reader

  public TMetaInf getMetaInf()
  {
    TMetaInf meta = null;
    if (this.Type != null)
    {
      meta = new TMetaInf();
      meta.Type = this.Type;
    }
    return meta;
  }

  public TItem getItem()
  {
    TItem item = new TItem();
    item.Source = this.Source;
    return item;
  }
}
