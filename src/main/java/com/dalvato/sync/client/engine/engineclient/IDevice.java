package com.dalvato.sync.client.engine.engineclient;

import android.content.Context;

import com.dalvato.http.ITransportParams;
import com.dalvato.sync.client.engine.encoder.pim.BFields;
import com.dalvato.sync.client.engine.pim.api.PIMList;

import java.io.IOException;

/**
 * Device description used by the engine: identity, platform quirks and time handling.
 */
public interface IDevice {
	/**
	 * Value returned by getPlatform on Android.
	 */
	public static final int PLATFORM_ANDROID = 40;
	
	/**
	 * Init the object
	 * @param aContext Context of the app
	 * @param a_TagId the tag
	 * @param a_IncrDebugTag the debug tag flag
	 */
	public void init(Context aContext, String a_TagId, boolean a_IncrDebugTag);
	
    /**
     * Return a unique ID. This ID can be use by client connector.
     *
     * @return The unique ID the device
     */
    public abstract String getDeviceId() throws IOException;
    
    /**
     * Fill the fields of a PIM list
     */
    public abstract void getFields(PIMList aList, BFields aFields, int aType);
    
    /**
     * Return the type corresponding to the device
     * @return the type corresponding to the device
     */
    public abstract int getPlatform();
    
    /**
     * Get the device's platform name
     * 
     * @return the platform name
     */
    public abstract String getPlateformName();

    /**
     * Get the device's manufacturer
     * 
     * @return the manufacturer
     */
    public abstract String getManufacturer();

    /**
     * Get the device's model
     * 
     * @return the model
     */
    public abstract String getModel();

    /**
     * Get the device's OEM
     * 
     * @return the oem
     */
    public abstract String getOEM();

    /**
     * Get the software version
     * 
     * @return the software version
     */
    public abstract String getSoftwareVersion();

    /**
     * Get the software manufacturer
     * 
     * @return the software manufacturer
     */
    public abstract String getSoftwareManufacturer();

    /**
     * Indicates if the UTC time is only supported by the device
     * 
     * @return true if only UTC time is supported, false otherwise
     */
    public abstract boolean supportsOnlyGmtTime();

    /**
     * Indicates if the Local time is only supported by the device
     * 
     * @return true if only Local time is supported, false otherwise
     */
    public abstract boolean supportsOnlyLocalTime();

    /**
     * Indicates if the GMT time should be used for the birthday
     * field.
     * 
     * @return true if GMT should be used for the birthday field, false otherwise
     */
    public abstract boolean forceGmtForBirthday();

    /**
     * Indicates if the contacts should all be forced as visible for
     * the server.
     * 
     * @return true if the contact should be forced as visible, false otherwise
     */
    public abstract boolean forceContactAsVisible();

    /**
     * The the delay (in ms) needed by the device to switch
     * between SAN and Sync.
     * 
     * @return the delay (in ms) needed by the device to switch
     * 		   between SAN and Sync mode
     */
    public long getSyncDelayAfterSan();

    /**
     * Indicates if the old encoding format should be used
     * instead of the new encoding format
     * @return true if the old encoding is forced, false otherwise
     */
    public abstract boolean oldEncoding();

    /**
     * Return the system version information
     * 
     * @return the system version information data structure
     */
    public abstract TDeviceInfo getSystemInfo();
    
    /**
     * Return the full device model that is used during the DevInf sending
     * 
     * @return the full model name
     */
    public abstract String getFullModelName();
    
    /**
     * returns a formated device key
     * this device key is supposed to be the same on each installation,
     * the purpose is to provide an uniq key for preferences
     * @return the device key
     */
    public abstract String getDeviceKey();
    
    /**
     * Indicates if the running app uses the emulator or a device
     * 
     * @return true if the running app uses the emulator or false if it's the device
     */
    public abstract boolean isEmulator();
    
    /**
     * Build the final server url by adding some extra parameters used by some plugins
     *
     * @param a_ServerUrl Server url set by the user
     * @param a_HttpParams Transport parameters
     * 
     * @return the server URL with the extra parameters
     */
    public abstract String addUrlParameters(String a_ServerUrl, ITransportParams a_HttpParams);
    
    /**
     * Lets the device adapt a contact note before it is used; implementations define the change.
     */
    public abstract String filterContactNote(String note);

}
