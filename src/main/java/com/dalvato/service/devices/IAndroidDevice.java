package com.dalvato.service.devices;

/**
 * Interface providing methods defining features to device porting
 *
 */
public interface IAndroidDevice {
	/**
	 * @return manufacturer identifier.
	 */
	public String getManufacturerKey();


	/**
	 * @return <code>true</code> if the formatted name of the contact must be reversed.
	 */
	public boolean reverseFormattedName();

    /**
     * check if a field is supported for a particular contact attribute.
     *
     * @param field field id to check.
     * @return <code>true</code> if this field is supported by the current manufacturer.
     */
    public boolean supportField(int field);

    /**
     * Forces the hidden field to be visible
     *
     * @param contactAnchor the account type to check
     * @return <code>true</code> if the account must be forced as visible
     */
	public boolean forceContactAccountAsVisible(String contactAnchor);

	/**
	 * Is a given contact account type read only.
     * @param androidType the android type to check
     * @return <code>true</code> if it's read-only.
     */
    public boolean isContactAccountTypeReadOnly(String androidType);

    /**
     * Converts a birthday from the device format.
     * @param birthday birthday as a string
     * @return birthday as a long value
     */
    public long birthdayFromDeviceFormat(String birthday);
    /**
     * Converts a birthday to the device format.
     * @param birthday birthday as a long value
     * @return birthday as a string
     */
    public String birthdayToDeviceFormat(long birthday);
    

    /**
     * @return <code>true</code> if the device supports camera display orientation.
     */
    public boolean supportCameraDisplayOrientation();
    /**
     * @return the number of cameras on this device.
     */
    public int getNumberOfCameras();
}
