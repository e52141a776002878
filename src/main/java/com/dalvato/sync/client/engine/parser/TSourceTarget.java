/*
 * Holds a location name, URI and optional filter.
 */
package com.dalvato.sync.client.engine.parser;

public class TSourceTarget
{
  public String  LocName;
  public String  LocUri;
  public TFilter Filter;
}
