package com.dalvato.sync.client.engine.engineclient;

/**
 * The information about the device/os used during the sync
 */
public class TDeviceInfo
{
    // Build/Os attributes 
    public String VERSION_RELEASE = "";
    /**
     * Empty strings, never null, so readers need no null check.
     */
    public String VERSION_SDK = ""; 
    public String VERSION_INCREMENTAL = "";
    public String ID = "";
    public String DEVICE = "";
    public String BOARD = "";
    public String MANUFACTURER = "";
    public String FINGERPRINT = "";
    public String MODEL = "";
    public String PRODUCT = ""; 
    public String HOST = ""; 
    
    // Telephony attributes
    public String TEL_DEVICE_ID = "";
    public String TEL_SOFTWARE_VERSION = ""; 
    
    // Line1Number
    public String MSISDN = "";
    
}
