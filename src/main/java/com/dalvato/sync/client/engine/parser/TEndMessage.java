package com.dalvato.sync.client.engine.parser;

/**
 * Contains informations use for syncml module.
 * Represent the EndMessage Command in SyncML
 *
 */
public class TEndMessage 
{ 
  /**
   * if the message is not final, an answer it need.
   */
  public boolean    Final;
}
