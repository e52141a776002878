/*
 * Builds a list of Device entries from an XML device list and matches the running device's model
 * and manufacturer against it. A devices element supplies a default device class for later device
 * elements that lack their own. Account elements inside a device attach a contact account parsed
 * from the shared parser, and endElement appends the finished device. getDeviceAuthorized parses
 * the file afresh on each call and returns the first entry that matches, treating an empty or "*"
 * model or manufacturer as a wildcard, or null if none matches.
 */
package com.dalvato.service.devices;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import com.dalvato.account.ContactAccountParserConfig;
import com.dalvato.app.AppConfig;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Parser class for device list configuration file. 
 *
 */
public class DeviceListParserConfig extends AbstractParserConfig {

	/***************************************************************************
	 * Constants
	 **************************************************************************/

	private static final String DEFAULT_XML_DEVICES_LIST = "res/xml/devices_list.xml";
	private static final String TAG = "DeviceListParserConfig - ";

	/***************************************************************************
	 * Members
	 **************************************************************************/

	protected List _devicesList;
    /**
     * Device under construction between the start and end of a device element. It is null outside
     * one, so account elements found there are ignored.
     */
    protected Device _currentDevice;
    /**
     * Set from the devices element and kept for all later device elements, so that element must
     * come before the devices it applies to.
     */
    protected String _defaultDeviceClass;

	/***************************************************************************
	 * Public methods
	 **************************************************************************/

	/**
	 * Constructor.
	 */
	public DeviceListParserConfig(final Context a_context) {
		super(a_context, DEFAULT_XML_DEVICES_LIST);
		_devicesList = new ArrayList();
	}

	/***************************************************************************
	 * Inherited methods
	 **************************************************************************/

	/**
	 * {@inheritDoc}
	 */
	public void startElement(final String a_Name, final Map a_Attributes) {
		if (a_Name.equalsIgnoreCase("devices")) {
                if (a_Attributes.containsKey("deviceclass")) {
                    _defaultDeviceClass = (String)a_Attributes.get("deviceclass");
                }
		} else 	if (a_Name.equalsIgnoreCase("device")) {
                _currentDevice = new Device();
                if (a_Attributes.containsKey("model")) {
                    _currentDevice.setDeviceModel((String)a_Attributes.get("model"));
                }
                if (a_Attributes.containsKey("manufacturer")) {
                    _currentDevice.setDeviceManufacturer((String)a_Attributes.get("manufacturer"));
                }
                if (a_Attributes.containsKey("deviceclass")) {
                    _currentDevice.setDeviceClass((String)a_Attributes.get("deviceclass"));
                }
                if (a_Attributes.containsKey("embedded")) {
                	String value = (String)a_Attributes.get("embedded");
                	// Any value other than "false" (compared case-insensitively) sets embedded, so
                	// "no" gives true. An absent attribute leaves the Device default untouched.
                	_currentDevice.setEmbedded(value == null || (! "false".equalsIgnoreCase(value)));
                }

                // Class precedence: the device's own attribute, then the devices default,
                // otherwise the class is left empty and only logged.
                if (TextUtils.isEmpty(_currentDevice.getDeviceClass())) {
                    if (!TextUtils.isEmpty(_defaultDeviceClass)) {
                        _currentDevice.setDeviceClass(_defaultDeviceClass);
                    } else {
                        if (AppConfig.DEBUG) {
                            Log.e("VODAFONEBACKUP", TAG + "loadAndParse no device class for this item getDeviceModel "
                                    + _currentDevice.getDeviceModel() + " getDeviceManufacturer " + _currentDevice.getDeviceManufacturer());
                        }
                    }
                }
        } else 	if (a_Name.equalsIgnoreCase("account")) {
        	if (_currentDevice != null) {
                // Passes the base class's context and parser to the contact account parser. A name
                // of "*" then triggers retrieveAccountName, and a failure there is only logged
                // while the device keeps its account.
                _currentDevice.setContactAccount(ContactAccountParserConfig.parseContactAccount(_context, _parser));
        		if (_currentDevice.getContactAccount() != null
        				&& _currentDevice.getContactAccount().name != null
        				&& _currentDevice.getContactAccount().name.equals("*")) {
        			Boolean result = _currentDevice.getContactAccount().retrieveAccountName();
        			if (!result) {
        				if (AppConfig.DEBUG) {
        					Log.e("VODAFONEBACKUP", TAG + "cannot retrieveAccountName");
        				}
        			} else {
        				if (AppConfig.DEBUG) {
        					Log.e("VODAFONEBACKUP", TAG + "retrieveAccountName " + _currentDevice.getContactAccount().name);
        				}
        			}
        		}
        	}
		}
	}

	/**
	 * {@inheritDoc}
	 */
	public void endElement(final String a_Name) {
        if (a_Name.equalsIgnoreCase("device")) {
            // Appended only on the closing tag, after any nested account elements have been
            // attached.
            _devicesList.add(_currentDevice);
            _currentDevice = null;
        }
	}

	/**
	 * {@inheritDoc}
	 */
	public void dataElement(final String a_Data) {
	}

	public List getDevicesList() {
		return _devicesList;
	}
	/**
	 * Method used to detect if a device is a supported device.
	 *
	 * @param a_context our activity context
	 * @return A device if the device is a supported device, null if not
	 */
	public static Device getDeviceAuthorized(final Object a_context) {
		if (AppConfig.DEBUG) {
			Log.d("VODAFONEBACKUP", TAG + "getDeviceAuthorized ");
		}
		// Each call builds and parses a new list, with nothing cached between calls. a_context
		// must be a Context or the cast throws ClassCastException.
		DeviceListParserConfig oDeviceListParserConfig = new DeviceListParserConfig((Context)a_context);
		oDeviceListParserConfig.loadAndParse();
		int iDeviceListSize = oDeviceListParserConfig.getDevicesList().size();

		if (AppConfig.DEBUG) {
			Log.d("VODAFONEBACKUP", TAG + "getDeviceAuthorized device list size " + iDeviceListSize);
		}
		// we must have at least one item in the device list
		if (iDeviceListSize > 0) {
			String strDeviceModel = BAndroidDevice.getDeviceModel();
			String strDeviceManufacturer = BAndroidDevice.getDeviceManufacturer();
			if (AppConfig.DEBUG) {
				Log.d("VODAFONEBACKUP", TAG + "getDeviceAuthorized  current device model name : " + strDeviceModel + " manufacturer " + strDeviceManufacturer);
			}
			// if model and manufacturer are empty => problem
			if (TextUtils.isEmpty(strDeviceModel) && TextUtils.isEmpty(strDeviceManufacturer)) {
				if (AppConfig.DEBUG) {
					Log.e("VODAFONEBACKUP", TAG + "getDeviceAuthorized  AndroidDeviceFactory.createDevice FAILED");
				}
			} else {
				// browse the supported device list to find the supported device
				for (int i = 0; i < iDeviceListSize; i++) {
					Device device = (Device)oDeviceListParserConfig.getDevicesList().get(i);
					boolean bModelFound = false;
					if (device != null) {
						String strTemp1 = device.getDeviceModel();
						String strTemp2 = device.getDeviceManufacturer();
						if (AppConfig.DEBUG) {
							Log.d("VODAFONEBACKUP", TAG + "getDeviceAuthorized  device model name : " + strTemp1 + " manufacturer " + strTemp2);
						}
						// if the model is specified in the XML file
						if (!TextUtils.isEmpty(strTemp1) && !strTemp1.equals("*")) {
							if (strDeviceModel.compareToIgnoreCase(strTemp1) == 0) {
								if (AppConfig.DEBUG) {
									Log.d("VODAFONEBACKUP", TAG + "getDeviceAuthorized  device found : ");
								}
								bModelFound = true;
							}
						} else {
							// the model is not defined in the XML, we consider that the device model is supported
							bModelFound = true;
						}
						// if the manufacturer is specified in the XML file
						if (!TextUtils.isEmpty(strTemp2) && !strTemp2.equals("*")) {
							if (bModelFound) {
								if (strDeviceManufacturer.compareToIgnoreCase(strTemp2) == 0) {
									if (AppConfig.DEBUG) {
										Log.d("VODAFONEBACKUP", TAG + "getDeviceAuthorized  device found : ");
									}
									return device;
								}
							}
						} else {
							if (bModelFound) {
								if (AppConfig.DEBUG) {
									Log.d("VODAFONEBACKUP", TAG + "getDeviceAuthorized  device found : ");
								}
								return device;
							}
							if (AppConfig.DEBUG) {
								Log.d("VODAFONEBACKUP", TAG + "getDeviceAuthorized  device not found");
							}
						}
					}
				}
			}
		} else {
			if (AppConfig.DEBUG) {
				Log.d("VODAFONEBACKUP", TAG + "getDeviceAuthorized no device defined ");
			}
		}
		// Reached when the list is empty, when the device identity is empty, or when no entry
		// matches.
		return null;
	}
}
