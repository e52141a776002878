/*
 * Plain holder for filter capabilities: type, version, property names and keywords.
 */
package com.dalvato.sync.client.engine.parser;

public class TFilterCapabilities
{
  public String   Type;
  public String   Version;
  public String[] PropNames;
  public String[] KeyWords;
  
}
