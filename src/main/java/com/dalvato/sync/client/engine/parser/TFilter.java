/*
 * Holds a filter's type, a record part (grammar and text) and a field part (type and properties),
 * and builds from each the meta or item objects used to send it.
 */
package com.dalvato.sync.client.engine.parser;

public class TFilter
{
  public String         Type;
  public String         FilterType;
  public TProperty[]    FieldProperties;
  public String         FieldType;
  public String         RecordGrammar;
  public String         Record;
  
  
  public TMetaInf getMetaInf()
  {
    TMetaInf meta;
    
    meta = new TMetaInf();
    meta.Type = this.Type;
    
    return meta;
  }
  /**
   * Meta is made only for a non-empty RecordGrammar and Data only for a non-empty Record, so an
   * empty filter gives an item with both null; Record is turned into bytes with the platform
   * default charset.
   */
  public TItem getItemRecord()
  {
    TItem item;
    
    item = new TItem();
    
    if (this.RecordGrammar != null && this.RecordGrammar.length() > 0)
      {
        item.Meta = new TMetaInf();
        item.Meta.Type = this.RecordGrammar;        
      }
    
    if (this.Record != null && this.Record.length() > 0)
      {
        item.Data = this.Record.getBytes();    
      }
    
    return item;
  }

  public TItem getItemField()
  {
    TItem item;
    
    item = new TItem();
    
    if (this.FieldType != null && this.FieldType.length() > 0)
      {
        item.Meta = new TMetaInf();
        item.Meta.Type = FieldType;
      }
    
    if (this.FieldProperties != null && this.FieldProperties.length > 0)
      {
        // The item gets this filter's own array reference, so a later change to FieldProperties
        // elements shows in the item too.
        item.Properties = this.FieldProperties;
      }
    
    return item;
  }
}
