/*
 * Plain holder pairing a content type string with a version string.
 */
package com.dalvato.sync.client.engine.parser;

public class TEncodingInf
{
  public String ContentType;
  public String Version;
}
