/*
 * Plain holder for one content type's sync capabilities: type, version, field-level flag, allowed
 * values and properties.
 */
package com.dalvato.sync.client.engine.parser;

public class TSyncCapabilities
{
  public String ContentType;
  public String Version;
  public boolean FieldLevel;
  public String[] ValEnums;
  public TProperty[] Properties;
}
