package com.dalvato.sync.client.engine.parser;

public class TDevInfExt
{
  public String   XNam;
  public String[] XVal;
}
