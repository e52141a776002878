package com.dalvato.service.devices;

import com.dalvato.account.ContactAccount;

/**
 * Class to define the device.
 */
public class Device {

	/** The TAG for debug Logcat. */
	@SuppressWarnings("unused")
    private static final String TAG = "Device - ";

    /** The model's device. */
    private String mDeviceModel;

    /** The manufacturer's device. */
    private String mDeviceManufacturer;

    /** The class's device corresponding to the compatibility for specific device. */
    private String mDeviceClass;

    /** Embedded information on the device. */
    private boolean mbEmbedded;

    /** The account's device. */
    protected ContactAccount mContactAccount;

    /**
     * Starts with empty strings instead of null, so the getters return "" before any setter is
     * called.
     */
    public Device() {
        setDeviceModel("");
        setDeviceManufacturer("");
        mDeviceClass = "";
        mbEmbedded = false;
        mContactAccount = null;
    }

    /**
     * Constructor of device.
     * @param a_DeviceManufacturer  The manufacturer's device
     * @param a_DeviceModel  The model's device
     */
    public Device( String a_DeviceManufacturer, String a_DeviceModel ) {
        // This constructor leaves mDeviceClass null, not the "" the no-arg constructor sets.
        setDeviceManufacturer(a_DeviceManufacturer);
        setDeviceModel(a_DeviceModel);
    }

    /**
     * Gets the model's device.
     * @return String with the model's device
     */
    public String getDeviceModel() {
        return mDeviceModel;
    }

    /**
     * Gets the manufacturer's device.
     * @return String with the manufacturer's device
     */
    public String getDeviceManufacturer() {
            return mDeviceManufacturer;
    }

    /**
     * Gets the class's device.
     * @return String the class's device
     */
    public String getDeviceClass() {
    	return mDeviceClass;
    }

    /**
     * Gets boolean that indicates if the information of device are embedded.
     * @return boolean
     */
	public boolean getEmbedded() {
		return mbEmbedded;
	}

	/**
	 * Sets that the device is embedded.
	 * @param a_bEmbedded
	 */
	public void setEmbedded(boolean a_bEmbedded) {
		this.mbEmbedded = a_bEmbedded;
	}
    
	/**
     * Sets the model's device.
     * @param a_DeviceModel the model's device
     */
	public void setDeviceModel(String a_DeviceModel) {
		mDeviceModel = a_DeviceModel;
	}

	/**
     * Sets the manufacturer device.
     *
     * @param a_DeviceManufacturer  the manufacturer's device
     */
    public void setDeviceManufacturer(String a_DeviceManufacturer) {
    	mDeviceManufacturer = a_DeviceManufacturer;
    }

    /**
     * Sets the class's device.
     * @param a_DeviceClass  the class's device
     */
    public void setDeviceClass(String a_DeviceClass) {
    	mDeviceClass = a_DeviceClass;
    }

    /**
     * Sets the contact account.
     *
     * @param a_ContactAccount The contact account
     */
    public void setContactAccount(ContactAccount a_ContactAccount) {
        mContactAccount = a_ContactAccount;
    }

    /**
     * Gets the contact account.
     *
     * @return The contact account
     */
    public ContactAccount getContactAccount(){
        return mContactAccount;
    }
}
