/*
 * Pairs a public identifier with the extension id WbXmlParser starts in when a document declares
 * that identifier, or declares the unknown identifier 1.
 */
package com.dalvato.sync.client.engine.parser;

public class TWbXmlExtension
{
  public int      IdIdentifier;
  public int      Extension;
  
  public TWbXmlExtension(int a_IdIdentifier, int a_Extension)
  {
    this.IdIdentifier = a_IdIdentifier;
    this.Extension = a_Extension;
  }
}
