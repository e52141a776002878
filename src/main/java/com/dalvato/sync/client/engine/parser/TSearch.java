/*
 * Plain holder for a search command: target, source, command id, response flags, language, meta
 * and query data.
 */
package com.dalvato.sync.client.engine.parser;

public class TSearch
{
  public TSourceTarget Target;
  public TSourceTarget Source;
  public int           CmdId;
  public boolean       NoResults;
  public boolean       NoResponse;
  public String        Lang;
  public TMetaInf      Meta;
  public String        Data;
}
