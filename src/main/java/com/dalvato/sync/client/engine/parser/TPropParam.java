/*
 * Plain holder for a property parameter's name, display name, type and allowed values.
 */
package com.dalvato.sync.client.engine.parser;

public class TPropParam
{
  public String   Name;
  public String   DisplayName;
  public String   Type;
  public String[] ValEnums;
}
