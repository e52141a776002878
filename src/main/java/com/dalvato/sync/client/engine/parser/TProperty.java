/*
 * Plain holder describing one property: name, type, display name, size and occurrence limits,
 * truncation flag, allowed values and parameters.
 */
package com.dalvato.sync.client.engine.parser;

public class TProperty
{
  public String     Name;
  public String     Type;
  public String     DisplayName;
  public int        MaxSize;
  public int        MaxOccur;
  public boolean    NoTruncate;
  public String[]   ValEnums;
  public TPropParam[] PropParams;
}
