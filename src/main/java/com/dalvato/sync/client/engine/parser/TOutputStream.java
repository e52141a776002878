package com.dalvato.sync.client.engine.parser;

import java.io.OutputStream;

public class TOutputStream
{
  public OutputStream  outputStream; // store data receive by an Item when it is linked to a OutputStream
  public String        id;
  /**
   * getBytes clamps this to totalSize and drops bytes received beyond it.
   */
  public long          currentSize;
  public long          totalSize;
}
