/*
 * Pairs a target and a source reference, each created empty so neither starts null.
 */
package com.dalvato.sync.client.engine.parser;

public class TMapItem
{
  public TSourceTarget Target = new TSourceTarget();
  public TSourceTarget Source = new TSourceTarget();
}
