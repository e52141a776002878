package com.dalvato.sync.client.engine.parser;

public class TDevInf
{
  public String       VersionDtd;
  public String       Manufacturer;
  public String       Model;
  public String       OEM;
  public String       Firmware;
  public String       Software;
  public String       Hardware;
  public String       DeviceId;
  public String       DeviceType;
  public boolean      Utc;
  public boolean      SupportLargeObjs;
  public boolean      SupportNumberOfChanges;
  public TDevInfExt[] Ext;
  public TDataStore[] DataStores;
}
