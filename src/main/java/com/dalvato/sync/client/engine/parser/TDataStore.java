/*
 * Plain holder for a data store's description, with no methods: display name, source reference,
 * maximum GUID size, sync modes, preferred and listed encodings and decodings, filter capabilities
 * and sync capabilities.
 */
package com.dalvato.sync.client.engine.parser;

public class TDataStore
{
  public TDSMem       Memory;
  public String       DisplayName;
  public int          MaxGuidSize;
  public int[]        SyncModes;
  public TEncodingInf EncodingPref;
  public TEncodingInf FilterRx;
  public TEncodingInf[] Encoding;
  public TFilterCapabilities FilterCapabilities;
  public TSyncCapabilities[] SyncCapabilities;
  public boolean      SupportHierarchicalSync;
  public TEncodingInf DecodingPref;
  public TEncodingInf[] Decoding;
  public String       SourceRef;
}
