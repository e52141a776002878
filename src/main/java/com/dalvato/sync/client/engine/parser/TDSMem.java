package com.dalvato.sync.client.engine.parser;

public class TDSMem
{
  public boolean Shared;
  public long    MaxMem;
  public int     MaxId;
}
