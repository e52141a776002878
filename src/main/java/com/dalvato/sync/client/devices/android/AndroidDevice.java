package com.dalvato.sync.client.devices.android;

import android.content.Context;
import android.os.Build;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.Log;
import android.view.WindowManager;

import com.dalvato.app.AppConfig;
import com.dalvato.http.ITransportParams;
import com.dalvato.service.devices.BAndroidDevice;
import com.dalvato.sync.client.engine.encoder.pim.BFields;
import com.dalvato.sync.client.engine.engineclient.IDevice;
import com.dalvato.sync.client.engine.engineclient.TDeviceInfo;
import com.dalvato.sync.client.engine.pim.api.Contact;
import com.dalvato.sync.client.engine.pim.api.ContactEx;
import com.dalvato.sync.client.engine.pim.api.EventEx;
import com.dalvato.sync.client.engine.pim.api.PIMList;

import java.io.IOException;

/**
 * AndroidDevice Implementation.
 */
public class AndroidDevice implements IDevice {

    /** Application context to get APP running. */
	private Context mContext;

	/** Device identifier. */
    private String _deviceId = null;

    /** TAG for LOG message */
    private static final String TAG = 
	    AndroidDevice.class.getSimpleName()
	    + " - ";

    /** Prefix of the IMEI value. */
    private static final String IMEI_PREFIX = "IMEI.V:";
    
	/** IMEI real value. */
	private String _imei;
	
	/** Transparent pixels. */
	protected boolean _transparentPixels;
	
	/** Player supports JPEG. */
	protected boolean _playerSupportJpeg;
	
	/** Support Sprite system. */
	protected boolean _supportSprite;
    
    /** Maximum picture file size for resize. */
    private static final int MAX_FILE_SIZE_FOR_RESIZING = 20000;
    
    /** Screen width. */
    protected int _screenWidth;

    /** Screen height. */
    protected int _screenHeight;

    /** Icon width. */
    protected int _iconWidth;

    /** Icon height. */
    protected int _iconHeight;

    /** Advertising icons width. */
    protected int _advWidth;

    /** Advertising icons height. */
    protected int _advHeight;
    
    /** Photo path on phone. */
    protected String _photoPathOnPhone;
    
    /** Audio path on phone. */
    protected String _audioPathOnPhone;
    
    /** Video path on phone. */
    protected String _videoPathOnPhone;
    
    /** Photo path on memory card. */
    protected String _photoPathOnMemoryCard;
    
    /** Video path on memory card. */
    protected String _videoPathOnMemoryCard;
    
    /** Audio path on memory card. */
    protected String _audioPathOnMemoryCard;
	
    /** the key of the current device. */
    private String _deviceKey;
    
    /** the platform name of the current device. */
    private String _plateformName;
    
    /** The device info for the current device. */
    protected TDeviceInfo _deviceInfo;

    /** Left soft key code. */
    private static final int NATIVE_SOFTKEY_LEFT = -6;

    /** Right soft key code. */
    private static final int NATIVE_SOFTKEY_RIGHT = -7;

    /** Middle soft key code. */
    private static final int NATIVE_SOFTKEY_MIDDLE = -5;
    
    //components for vCard's fields
    /** The name components. */
    private static final String[] NAME_COMPONENTS = {
    		"LASTNAME",
    		"FIRSTNAME",
    		"MIDDLENAME",
    		"PREFIX",
    		"SUFFIX"};
    /** The address components. */
    private static final String[] ADDRESS_COMPONENTS = {
    		"POBOX",
    		"EXTENDED",
    		"STREET",
    		"CITY",
    		"STATE",
    		"POSTAL",
    		"COUNTRY"};
    /** The X-Address components. */
    private static final String[] X_ADDRESS_COMPONENTS = {
    		"POBOX",
    		"LABEL",
    		"STREET",
    		"TOWN",
    		"STATE",
    		"COUNTRY",
    		"ZIPCODE"};
	/** The tags components. */
    private static final String[] TAGS_COMPONENTS = {
    		"LABEL",
    		"PATH",
    		"VALUE"};
	/** The linked ContactPoint components. */
    private static final String[] LINKED_CP_COMPONENTS = {
    		"LABEL",
    		"VALUE",
    		"OLD"};
	/** The ContactPoint components. */
    private static final String[] CONTACT_POINT_COMPONENTS = {
    		"LABEL",
    		"VALUE"};
    /** The organization components. */
    private static final String[] ORG_COMPONENTS = {
    		"NAME"};

    /**
     * Initialize the device.
     * 
     * @param a_Context the current application context
     * @param a_ProductName the product name (for the key)
     * @param a_WhiteMark the white mark flag
     */
    @Override
    public void init(
            final Context a_Context
            , final String a_ProductName
            , final boolean a_WhiteMark) {
    	
    	this.mContext = a_Context;

        // Get the IMEI
        final TelephonyManager objTelephonyManager =
                (TelephonyManager) a_Context.getSystemService(
                        Context.TELEPHONY_SERVICE);
        
        // On the emulator no IMEI is kept, so getDeviceId falls back to the time-based pseudo id
        // instead of the emulator's device id.
        if (isEmulator() == false) {
            if (objTelephonyManager != null) {
                final String sIMEI = objTelephonyManager.getDeviceId();
                if (null != sIMEI) {
                    // The stored IMEI carries the "IMEI.V:" prefix, so getDeviceId returns e.g.
                    // "IMEI.V:123456" and not the bare number.
                    _imei = IMEI_PREFIX + sIMEI;
                }
            }        	
        }
        

        //collect SystemInformation
        _deviceInfo = new TDeviceInfo();
        if (objTelephonyManager != null) {
            _deviceInfo.TEL_SOFTWARE_VERSION
            = objTelephonyManager.getDeviceSoftwareVersion();
            // Unlike _imei, this keeps the raw device id with no prefix, and it is filled even on
            // the emulator.
            _deviceInfo.TEL_DEVICE_ID = objTelephonyManager.getDeviceId();
            _deviceInfo.MSISDN
            = objTelephonyManager.getLine1Number();

        }
        _deviceInfo.MANUFACTURER = filter(android.os.Build.BRAND);
        _deviceInfo.PRODUCT = filter(android.os.Build.PRODUCT);
        _deviceInfo.MODEL = filter(android.os.Build.MODEL);

        _deviceInfo.VERSION_RELEASE
        = android.os.Build.VERSION.RELEASE;
        _deviceInfo.VERSION_SDK
        = android.os.Build.VERSION.SDK;
        _deviceInfo.VERSION_INCREMENTAL
        = android.os.Build.VERSION.INCREMENTAL;

        _deviceInfo.ID
        = android.os.Build.ID;
        _deviceInfo.DEVICE
        = android.os.Build.DEVICE;
        _deviceInfo.BOARD
        = android.os.Build.BOARD;
        _deviceInfo.FINGERPRINT
        = android.os.Build.FINGERPRINT;
        _deviceInfo.HOST
        = android.os.Build.HOST;

        // The "unknown" defaults run after filter(), so a null Build value still yields a usable
        // key. The "tmobile" check matches the filtered, lower-cased brand.
        if (_deviceInfo.MANUFACTURER == null) {
            _deviceInfo.MANUFACTURER = "unknown";
        } else if (_deviceInfo.MANUFACTURER.equals("tmobile")) {
            _deviceInfo.MANUFACTURER = "t-mobile";
        }
        if (_deviceInfo.MODEL == null) {
            _deviceInfo.MODEL = "unknown";
        }
        if (_deviceInfo.PRODUCT == null) {
            _deviceInfo.PRODUCT = "unknown";
        }
        // The key has the form manufacturer.product_model.productName, e.g.
        // "htc.bravo_nexus_one.App". filter() turns dots in each part into underscores, so every
        // dot left in the key is one of these separators.
        _deviceKey = _deviceInfo.MANUFACTURER + "." + _deviceInfo.PRODUCT + "_"
        + _deviceInfo.MODEL + "." + a_ProductName;
        if(AppConfig.DEBUG) {
            Log.d(
                    "EXAMPLEBACKUP_SRV"
                    , TAG + "DeviceKey = " + _deviceKey);
        }
        final WindowManager wm =
                (WindowManager) a_Context.getSystemService(
                        Context.WINDOW_SERVICE);
        // The size is read from the default display in its current orientation, so width and
        // height swap if init runs in landscape.
        _screenWidth = wm.getDefaultDisplay().getWidth();
        _screenHeight = wm.getDefaultDisplay().getHeight();
        // Dots are stripped from the release and the screen size is appended, e.g. release "2.2"
        // on a 480x800 screen gives "ANDROID_V22_480x800". This reads VERSION.RELEASE without a
        // null check.
        _plateformName = "ANDROID_V"
            + _deviceInfo.VERSION_RELEASE.replace(".", "")
            + "_" +
            _screenWidth + "x" + _screenHeight;
        if(AppConfig.DEBUG) {
            Log.d(
                    "EXAMPLEBACKUP_SRV"
                    , TAG + "PlatformName = " + _plateformName);
        }

    }
    
    /**
     * Lower-cases the value and turns '.', ' ' and '-' into '_', e.g. "Nexus One" becomes
     * "nexus_one". Null stays null so init can put in its default.
     */
    public static String filter(final String a_Value) {
        if (a_Value == null) {
            return null;
        } else {
            return a_Value.replace('.', '_').replace(' ', '_').replace('-', '_').toLowerCase();
        }
    }

    /**
     * Are we running in the emulator ?
     * @return true if the device is the emulator. 
     */
    @Override
    public boolean isEmulator() {
        // Only the model names "google_sdk" and "sdk" count as the emulator, in any case. A null
        // model is never the emulator.
        return ((android.os.Build.MODEL != null)
                && (android.os.Build.MODEL.equalsIgnoreCase("google_sdk")
                        || android.os.Build.MODEL.equalsIgnoreCase("sdk")));
    }
    
    /**
	 * Return the IMEI of the current device.
	 * @return the IMEI (null if not present)
	 */
    public String getImei() {
    	return _imei;
    }

    /**
     * Returns the full model name of the device.
     * @see com.dalvato.sync.client.engine.engineclient.IDevice#getFullModelName()
     */
    @Override
    public String getFullModelName() {
        return _deviceKey;
    }

    /**
     * Returns the manufacturer name.
     * @see com.dalvato.sync.client.engine.engineclient.IDevice#getSoftwareManufacturer()
     */
    @Override
    public String getSoftwareManufacturer() {
        return "Examplesoft";
    }

    /**
     * Returns the version of the software.
     * @see com.dalvato.sync.client.engine.engineclient.IDevice#getSoftwareVersion()
     */
    @Override
    public String getSoftwareVersion() {
    	// The build fingerprint stands in as the software version.
    	return _deviceInfo.FINGERPRINT;
    }

    /**
     * Returns the OEM name.
     * @see com.dalvato.sync.client.engine.engineclient.IDevice#getOEM()
     */
    @Override
    public String getOEM() {
    	return _deviceInfo.PRODUCT;
    }

    /**
     * Return the native path where picture files are located on the phone.
     * 
     * @return the native path on the phone.
     */
    public String getPhotoPathOnPhone() {
        return checkAndReturnValidPath(
                System.getProperty("fileconn.dir.photos"));
    }

    /**
     * Return the native path where video files are located on the phone.
     * 
     * @return the native path on the phone.
     */
    public String getVideoPathOnPhone() {
        return checkAndReturnValidPath(
                System.getProperty("fileconn.dir.videos"));
    }

    /**
     * Return the native path where audio files are located on the phone.
     * 
     * @return the native path on the phone.
     */
    public String getAudioPathOnPhone() {
        return checkAndReturnValidPath(
                System.getProperty("fileconn.dir.music"));
    }

    /**
     * Return the photo path on the memory card.
     * 
     * @return the path of the photo directory on the memory card, return null
     *      if unknown
     */
    public String getPhotoPathOnMemoryCard() {
        return checkAndReturnValidPath(getMemoryCardSystemProperty());
    }

    /**
     * Return the video path on the memory card.
     * 
     * @return the path of the video directory on the memory card, return null
     *      if unknown
     */
    public String getVideoPathOnMemoryCard() {
        return checkAndReturnValidPath(getMemoryCardSystemProperty());
    }

    /**
     * Return the audio path on the memory card.
     * 
     * @return the path of the audio directory on the memory card, return null
     *      if unknown
     */
    public String getAudioPathOnMemoryCard() {
        return checkAndReturnValidPath(getMemoryCardSystemProperty());
    }

    /**
     * Restore photo path on phone.
     * 
     * @return photo path on phone
     */
    public String getRestorePhotoPathOnPhone() {
        return null;
    }

    /**
     * Restore video path on phone.
     * 
     * @return video path on phone
     */
    public String getRestoreVideoPathOnPhone() {
        return null;
    }

    /**
     * Restore photo path on memory card.
     * 
     * @return photo path on memory card
     */
    public String getRestorePhotoPathOnMemoryCard() {
        return null;
    }

    /**
     * Restore video path on memory card.
     * 
     * @return video path on memory card
     */
    public String getRestoreVideoPathOnMemoryCard() {
        return null;
    }

    /**
     * Return the memory card path read from the system property.
     * 
     * @return the path of the memory card if available, return null if
     *      unknown.
     */
    protected String getMemoryCardSystemProperty() {
        return System.getProperty("fileconn.dir.memorycard");
    }

    /**
     * Return the list of valid extensions for photo files.
     * 
     * @return the list of file extensions (without dot)
     */
    public String[] getPhotoFileExtensions() {
        final String[] values = {"jpg", "jpeg", "gif", "png"};
        return values;
    }

    /**
     * Return the list of valid extensions for video files.
     * 
     * @return the list of file extensions (without dot)
     */
    public String[] getVideoFileExtensions() {
        final String[] values = {"3gp"};
        return values;
    }

    /**
     * Return the list of valid extensions for audio files.
     * 
     * @return the list of file extensions (without dot)
     */
    public String[] getAudioFileExtensions() {
        final String[] values = {"mp3", "mid", "midi"};
        return values;
    }

    /**
     * Does this device support contacts on SIM card ?
     * 
     * @return true if device supports contacts on SIM card
     */
    public boolean supportContactsOnSim() {
        // Disabled for this device
        return false;
    }

    /**
     * Returns the default key of this device. this key must be unique so 
     * probably based on the Manufacturer, the product name and the
     * model name.
     * 
     * @return the device key
     */
    @Override
    public String getDeviceKey() {
        return _deviceKey;
    }

    /**
     * Gets the device manufacturer. 
     * 
     * @return the manufacturer name
     */
    @Override
    public String getManufacturer() {
        return null;
    }


    /**
     * Gets the device model.
     * 
     * @return the model name
     */
    @Override
    public String getModel() {
        return null;
    }

    /**
     * Return true if the device supports PIM API (JSR 75).
     * 
     * @return true if JSR 75 is supported
     */
    public boolean supportsPimApi() {
        return System.getProperty(
                "microedition.pim.version") != null;
    }

    /**
     * Return true if the device supports WMA API (SMS + MMS) (JSR 205,...).
     * 
     * @return true if JSR 205 is supported
     */
    public boolean supportsWmaApi() {
        return System.getProperty(
                "wireless.messaging.sms.smsc") != null;
    }

    /**
     * Return true if the application is compliant with the device. This method
     * is called during the startup phase of the application.
     * 
     * @return true if the application is compliant with the device
     */
    public boolean isApplicationCompliant() {
        // Both the PIM and the messaging system properties must be present.
        return supportsPimApi()
        && supportsWmaApi();
    }

    /**
     * Check if the device supports several event databases.
     * When two or more event databases are supported, you MUST override the
     * following method to return true.
     * {@link #supportsMultipleEventDatabase()}
     * 
     * @return true if the device supports several event databases
     */
    public boolean supportsMultipleEventDatabase() {
        return false;
    }

    /**
     * Get the event database name for the specified event database type.
     * Override this method if the device supports several event databases. You
     * also MUST override the following method to return true.
     * {@link #supportsMultipleEventDatabase()}
     * This method should return a non-null value for at least one database type
     * supported.
     * 
     * @param a_EventDatabaseType
     *            the type number of the event database
     * @param a_PimListNames
     *            the EventDatabase names
     * 
     * @return the event database name
     */
    public String getEventDatabaseName(
    		final int a_EventDatabaseType, String[] a_PimListNames) {
    	// Always picks the first list name whatever type is asked for. A null or empty array
    	// throws.
    	return a_PimListNames[0];
    	
    }

    public int getDefaultEventDatabaseType() {
        return 0;
    }

    public String getDefaultEventDatabaseName(
            final String[] allAvailableEventDatabases) {
        // Returns "" for a null or empty list, otherwise the first entry.
        return (allAvailableEventDatabases == null
                || allAvailableEventDatabases.length <= 0)
                    ? "" : allAvailableEventDatabases[0];
    }
    public String[] getSupportedEventDatabases(
            final String[] allAvailableEventDatabases) {
        return allAvailableEventDatabases;
    }
    public int getEventDatabaseTypeByName(final String aName, String[] a_PimListNames) {
    	return 0;
    }
    
    /**
     * Returns true if the device support application launching when the phone starts.
     * 
     * @return true if the device current implementation supports it
     */
    public boolean supportsApplicationLaunchOnPhoneStartup() {
        return false;
    }

   /**
    * Return the default file database type.
    * 
    * @return the default file database type
    */
   public int getDefaultFileDatabaseType() {
       return 0;
   }

   /**
    * Return the default contact database type.
    * 
    * @return the default contact database type
    */
   public int getDefaultContactDatabaseType() {
       return 0;
   }

   /**
    * Return the default task database type.
    * 
    * @return the default task database type
    */
   public int getDefaultTaskDatabaseType() {
       return 0;
   }

   /**
    * Always returns null, so every phone and memory-card path getter returns null whatever the
    * system property holds.
    */
   protected String checkAndReturnValidPath(final String a_FilePath) {
       return null;
   }


   /**
    * Return not updateable fields for the specified database (Videos, ...).
    * This method must return a non-null value if the method
    * {@link #checkHaveOneItemBeforeUpdate(int)} returns true.
    * 
    * @param a_DatabaseType
    *            the database type
    * 
    * @return a list of non-updateable fields or null if there is none
    */
   public int[] getFieldsNotUpdatable(final int a_DatabaseType) {
       return null;
   }

   /**
    * Check the fact we must have at least one element in the list before
    * trying to update it. In fact, some updates are possible only if we have
    * already at least one item in it.
    * If this method returns true, you must also override the method
    * {@link #getFieldsNotUpdatable(int)}
    * 
    * @param a_DatabaseType
    *            the database type
    * 
    * @return true if we should check the number of element before trying to
    *         update the list
    */
   public boolean checkHaveOneItemBeforeUpdate(final int a_DatabaseType) {
       return false;
   }

    /**
     * Is the given permission for this MIDlet has been allowed ?
     * 
     * @param a_CheckPermissionValue
     *            the permission to check
     * 
     * @return true if authorize
     */
    public boolean isAuthorizedPermission(final int a_CheckPermissionValue) {
        // Only the value 1 counts as granted.
        return a_CheckPermissionValue == 1;
    }
    /**
     * Return an integer describing the database existing in the device.
     * @return  i status
     */
   public int getSupportedDatabases() {
       return 0;
   }

   /**
    * Return true if the device doesn't support timezone (timezone for the
    * event is always the local timezone).
    * 
    * @return true if the device doesn't support timezone for the events
    */
   @Override
   public boolean supportsOnlyLocalTime() {
       return false;
   }

   /**
    * Return true if the device supports only GMT with some tricks. If this
    * method returns true, GMT events will be aggregate with all-day events
    * (timezone = local timezone, start and end = midnight and
    * all-day field set to true). With this trick, when sending the event to
    * the device, the event will not be modified by the device (timezone
    * shift for GMT time if happen !!). If the device supports only the local
    * time, this method must return false.
    * 
    * @return true if the device supports only GMT time
    */
   @Override
   public boolean supportsOnlyGmtTime() {
       return false;
   }

   /**
    * Return true if the device always handles the birthday field as a GMT value.
    * 
    * @return true if this device handles the birthday field as a GMT value.
    */
   @Override
   public boolean forceGmtForBirthday() {
       return false;
   }

   public int getScreenWidth() {
       return _screenWidth;
   }
   public int getScreenHeight() {
       return _screenHeight;
   }

   public int getIconWidth() {
       return _iconWidth;
   }
   public int getIconHeight() {
       return _iconHeight;
   }
   
    public void setIconSize(int a_Iw, int a_Ih) 
    {
         _iconWidth = a_Iw;
         _iconHeight = a_Ih;
    }

   public int getAdvWidth() {
       return _advWidth;
   }
   public int getAdvHeight() {
       return _advHeight;
   }

   /**
    * Get maximum file size for resizing.
    * @return the maximum file size
    */
   public int getMaxFileSizeForResizing() {
       return MAX_FILE_SIZE_FOR_RESIZING;
   }

   /**
    * Is player support JPEG format ?
    * @return true if the player can load JPEG
    */
   public boolean isPlayerSupportJpeg() {
       return _playerSupportJpeg;
   }

   /**
    * Is player support transparent pixels ?
    * @return true if the player support transparent pixels
    */
   public boolean supportTransparentPixels() {
       return _transparentPixels;
   }

    /**
     * Is player support sprite class ?
     * @return true if the player support sprite class
     */
    public boolean supportSprite() {
       return _supportSprite;
    }

   public int getSoftKeyLeft() {
       return NATIVE_SOFTKEY_LEFT;
   }

   public int getSoftKeyRight() {
       return NATIVE_SOFTKEY_RIGHT;
   }

   public int getSoftKeyMiddle() {
	   return NATIVE_SOFTKEY_MIDDLE;
   }
   
   public boolean isSoftKey(final int aKeyCode) {
       // The middle soft key is not counted here; only the left (-6) and right (-7) codes match.
       return (aKeyCode == getSoftKeyLeft()) || (aKeyCode == getSoftKeyRight());
   }

   /**
    * Return true if the device support the minimization of the application.
    *
    * @return true if supported
    */
   public boolean supportMinimize() {
       return false;
   }

   /**
    * Return the device plateform name.
    *
    * @return the plateformName
    *
    * @see com.dalvato.sync.client.engine.engineclient.IDevice#getPlateformName()
    */
   @Override
   public String getPlateformName() {
       return _plateformName ;
   }

   public int getFeaturePack() {
       return -1;
   }

    /**
     * Does this device support the Roaming system property.
     * @return true if device supports the roaming property
     */
    public boolean supportsRoamingProperty() {       
        return false;
    }

    /**
     * Is the device roaming ?
     * This method requires the method {@link #supportsRoamingProperty()}
     * to return true.
     * 
     * @return true if the device roaming
     */
    public boolean isRoaming() {
        return false;
    }

    /**
     * Does this device support snapshot API ?
     * @return true if device supports snapshots
     */
    public boolean supportsSnapshot() {
       return false;
    }
    
    /**
     * Does this device support Camera capture ?
     * @return true if device supports camera API
     */
    public boolean supportsCamera() { 	
        return false;
    }

    /**
     * Does this device support Camera capture and video preview ?
     * @return true if device supports video preview
     */
    public boolean supportsVideoPreview() {
        return false;
    }

    /**
     * Does this device uses a MediaLocator to open a recorded media ?
     * @return true if device uses a MediaLocator to open a recorded media
     */
     public boolean useMediaLocator() {
         return true;
     }
     
	@Override
	public void getFields(
	        final PIMList aPimList, BFields aFields, final int aDbId) {

		// The database id chooses the field table: 5 is contacts, 0 to 3 are calendars and 6 is
		// tasks. Any other id adds no fields.
		if (aDbId == 5) {

		    // use FORMATTED_NAME when NAME is not supported by the list
            if (aPimList != null 
                    && !aPimList.isSupportedField(Contact.NAME)) {
                // The name goes to FORMATTED_NAME as plain "N" only when a list is given and does
                // not support NAME. A null list takes the component form on NAME.
                aFields.addField(Contact.FORMATTED_NAME, "N");
            } else {
                aFields.addField(Contact.NAME, "N");
                aFields.setComponents(Contact.NAME, NAME_COMPONENTS);
            }

		    aFields.addField(Contact.NICKNAME, "X-NICKNAME");
		    aFields.addField(Contact.BIRTHDAY,"BDAY");
		    aFields.addField(Contact.ANNIVERSARY,"X-ANNIVERSARY");
		    aFields.addField(Contact.TITLE, "TITLE");
		    aFields.addField(ContactEx.USER_ID, "X-ON-USER_ID");
		    aFields.addField(ContactEx.LINKING_STATUS, "X-ON-LINKING_STATUS");
		    // X-FAVORITE simple format = normal PIM field
		    aFields.addField(ContactEx.X_FAVORITE, "X-FAVORITE");
		    // X-FAVORITE (X-ON-FAVORITE) format = replica of the PIM contact favorite status 
		    aFields.addField(ContactEx.X_ON_FAVORITE, "X-ON-FAVORITE");
		    // TAG list
		    aFields.addField(ContactEx.TAGS, "X-ON-TAG");
		    // Components must be set after addField with the same id, because they are attached to
		    // the field already added.
		    aFields.setComponents(
		            ContactEx.TAGS, TAGS_COMPONENTS);
		    // LINKED TAG list
		    aFields.addField(
		            ContactEx.TAGS_LINKED, "X-ON-LINKED-TAG");
		    aFields.setComponents(
		            ContactEx.TAGS_LINKED, TAGS_COMPONENTS);
		    // X-ON-LINKED-TEL / X-ON-LINKED-EMAIL/ X-ON-LINKED-IMPP
		    aFields.addField(
		            ContactEx.CONTACT_POINT_TEL, "X-ON-LINKED-TEL");
		    aFields.addAttributes(
		            ContactEx.CONTACT_POINT_TEL, 
		            Contact.ATTR_NONE, "X-UNTYPED");
		    aFields.setComponents(
		            ContactEx.CONTACT_POINT_TEL, 
		            LINKED_CP_COMPONENTS);
		    aFields.addField(
		            ContactEx.CONTACT_POINT_EMAIL,
		            "X-ON-LINKED-EMAIL");
		    aFields.addAttributes(
		            ContactEx.CONTACT_POINT_EMAIL, 
		            Contact.ATTR_NONE, "X-UNTYPED");
		    aFields.setComponents(
		            ContactEx.CONTACT_POINT_EMAIL, 
		            LINKED_CP_COMPONENTS);
		    aFields.addField(
		            ContactEx.CONTACT_POINT_IM, 
		            "X-ON-LINKED-IMPP");
		    aFields.addAttributes(
		            ContactEx.CONTACT_POINT_IM,
		            Contact.ATTR_NONE, "X-UNTYPED");
		    aFields.setComponents(
		            ContactEx.CONTACT_POINT_IM, 
		            LINKED_CP_COMPONENTS);
		    // DEDUCTED CONTACT POINT LIST
		    aFields.addField(
		            ContactEx.X_TEL, "X-TEL");
		    aFields.setComponents(
		            ContactEx.X_TEL, 
		            CONTACT_POINT_COMPONENTS);
		    aFields.setPreferred(
		            ContactEx.X_TEL, true);
		    aFields.addField(
		            ContactEx.X_EMAIL, "X-EMAIL");
		    aFields.setComponents(
		            ContactEx.X_EMAIL, 
		            CONTACT_POINT_COMPONENTS);
		    aFields.setPreferred(
		            ContactEx.X_EMAIL, true);
		    aFields.addField(
		            ContactEx.X_IM, "IMPP");
		    aFields.addAttributes(ContactEx.X_IM, Contact.ATTR_NONE, "X-UNTYPED");
		    // The IMPP service attributes are single bits, e.g. AIM is 1048576 = 2^20. The
		    // location bits below combine with them.
		    aFields.addAttributes(ContactEx.X_IM, ContactEx.IM_ATTR_AIM, "X-UNTYPED,AIM");
		    aFields.addAttributes(ContactEx.X_IM, ContactEx.IM_ATTR_GOOGLE_TALK, "X-UNTYPED,GTALK");
		    aFields.addAttributes(ContactEx.X_IM, ContactEx.IM_ATTR_ICQ, "X-UNTYPED,ICQ");
		    aFields.addAttributes(ContactEx.X_IM, ContactEx.IM_ATTR_JABBER, "X-UNTYPED,JABBER");
		    aFields.addAttributes(ContactEx.X_IM, ContactEx.IM_ATTR_MSN, "X-UNTYPED,MSN");
		    aFields.addAttributes(ContactEx.X_IM, ContactEx.IM_ATTR_OTHER, "X-UNTYPED,OTHER");
		    aFields.addAttributes(ContactEx.X_IM, ContactEx.IM_ATTR_QQ, "X-UNTYPED,QQ");
		    aFields.addAttributes(ContactEx.X_IM, ContactEx.IM_ATTR_SKYPE, "X-UNTYPED,SKYPE");
		    aFields.addAttributes(ContactEx.X_IM, ContactEx.IM_ATTR_SSIP, "X-UNTYPED,SSIP");
		    aFields.addAttributes(ContactEx.X_IM, ContactEx.IM_ATTR_WVILLAGE, "X-UNTYPED,WVILLAGE");
		    aFields.addAttributes(ContactEx.X_IM, ContactEx.IM_ATTR_YAHOO,	"X-UNTYPED,YAHOO");
		    aFields.setPreferred(
		            ContactEx.X_IM, true);
		    // DEDUCTED ADDRESS LIST
		    aFields.addField(
		            ContactEx.X_ADDR, "X-ADDR");
		    aFields.setComponents(
		            ContactEx.X_ADDR, 
		            X_ADDRESS_COMPONENTS);
		    aFields.setPreferred(
		            ContactEx.X_ADDR, true);

		    aFields.addField(Contact.ORG, "ORG");
		    aFields.setComponents(
		            Contact.ORG, ORG_COMPONENTS);
		    aFields.addField(Contact.ADDR, "ADR");
		    aFields.setComponents(
		            Contact.ADDR, ADDRESS_COMPONENTS);
		    // The location attributes are bit flags: HOME = 8, WORK = 512, X-OTHER = 32, and 0 is
		    // untyped. TEL, EMAIL, URL and IMPP reuse the same values.
		    aFields.addAttributes(Contact.ADDR, Contact.ATTR_HOME, "HOME");
		    aFields.addAttributes(Contact.ADDR, Contact.ATTR_WORK, "WORK");
		    aFields.addAttributes(Contact.ADDR, Contact.ATTR_OTHER, "X-OTHER");
		    aFields.addAttributes(Contact.ADDR, Contact.ATTR_NONE,"X-UNTYPED");
		    aFields.setPreferred(Contact.ADDR, true);

		    aFields.addField(Contact.TEL, "TEL");
		    // TEL values are a location bit added to a kind bit, e.g. HOME (8) + CELL (16) = 24
		    // and WORK (512) + FAX (4) = 516. Each sum must map to only one attribute string.
		    aFields.addAttributes(Contact.TEL, Contact.ATTR_HOME, "HOME,VOICE");
		    aFields.addAttributes(Contact.TEL, 9, "HOME,ASSISTANT");
		    aFields.addAttributes(Contact.TEL, 10, "HOME,CAR");
		    aFields.addAttributes(Contact.TEL, 12, "HOME,FAX");
		    aFields.addAttributes(Contact.TEL, 24, "HOME,CELL");
		    aFields.addAttributes(Contact.TEL, 72, "HOME,PAGER");
		    aFields.addAttributes(Contact.TEL, 264, "HOME,MSG");
		    aFields.addAttributes(Contact.TEL, Contact.ATTR_WORK, "WORK,VOICE");
		    aFields.addAttributes(Contact.TEL, 513, "WORK,ASSISTANT");
		    aFields.addAttributes(Contact.TEL, 514, "WORK,CAR");
		    aFields.addAttributes(Contact.TEL, 516, "WORK,FAX");
		    aFields.addAttributes(Contact.TEL, 528, "WORK,CELL");
		    aFields.addAttributes(Contact.TEL, 576, "WORK,PAGER");
		    aFields.addAttributes(Contact.TEL, 768, "WORK,MSG");
		    // 4608 is WORK (512) plus the X-MAIN bit (4096), which is also listed alone below.
		    aFields.addAttributes(Contact.TEL, 4608, "WORK,X-MAIN");
		    aFields.addAttributes(Contact.TEL, Contact.ATTR_OTHER, "X-OTHER,VOICE");
		    aFields.addAttributes(Contact.TEL, 33, "X-OTHER,ASSISTANT");
		    aFields.addAttributes(Contact.TEL, 34, "X-OTHER,CAR");
		    aFields.addAttributes(Contact.TEL, 36, "X-OTHER,FAX");
		    aFields.addAttributes(Contact.TEL, 48, "X-OTHER,CELL");
		    aFields.addAttributes(Contact.TEL, 96, "X-OTHER,PAGER");
		    aFields.addAttributes(Contact.TEL, 288, "X-OTHER,MSG");
		    aFields.addAttributes(Contact.TEL, Contact.ATTR_NONE, "X-UNTYPED,VOICE");
		    aFields.addAttributes(Contact.TEL, Contact.ATTR_CUSTOM, "X-CUSTOM");
		    aFields.addAttributes(Contact.TEL, Contact.ATTR_ASST, "X-UNTYPED,X-ASSISTANT");
		    aFields.addAttributes(Contact.TEL, Contact.ATTR_AUTO, "X-UNTYPED,CAR");
		    aFields.addAttributes(Contact.TEL, Contact.ATTR_FAX, "X-UNTYPED,FAX");
		    aFields.addAttributes(Contact.TEL, Contact.ATTR_MOBILE, "X-UNTYPED,CELL");
		    aFields.addAttributes(Contact.TEL, Contact.ATTR_PAGER, "X-UNTYPED,PAGER");
		    aFields.addAttributes(Contact.TEL, Contact.ATTR_SMS, "X-UNTYPED,MSG");
		    aFields.addAttributes(Contact.TEL, Contact.ATTR_ISDN, "X-UNTYPED,ISDN");
		    aFields.addAttributes(Contact.TEL, Contact.ATTR_CALLBACK, "X-UNTYPED,X-CALLBACK");
		    aFields.addAttributes(Contact.TEL, Contact.ATTR_MAIN, "X-MAIN");
		    aFields.addAttributes(Contact.TEL, Contact.ATTR_RADIO, "X-UNTYPED,X-RADIO");
		    aFields.addAttributes(Contact.TEL, Contact.ATTR_TELEX, "X-UNTYPED,X-TELEX");
		    aFields.addAttributes(Contact.TEL, Contact.ATTR_TTYTDD, "X-UNTYPED,X-TTYTDD");
		    aFields.addAttributes(Contact.TEL, Contact.ATTR_MMS, "X-UNTYPED,X-MMS");
		    aFields.setPreferred(
		            Contact.TEL, true);


		    aFields.addField(Contact.EMAIL,"EMAIL");
		    aFields.addAttributes(Contact.EMAIL, Contact.ATTR_HOME, "HOME");
		    aFields.addAttributes(Contact.EMAIL, Contact.ATTR_WORK, "WORK");
		    aFields.addAttributes(Contact.EMAIL, Contact.ATTR_OTHER, "X-OTHER");
		    aFields.addAttributes(Contact.EMAIL, Contact.ATTR_MOBILE, "X-UNTYPED,CELL");
		    aFields.addAttributes(Contact.EMAIL, Contact.ATTR_NONE,"X-UNTYPED");
		    aFields.addAttributes(Contact.EMAIL, Contact.ATTR_CUSTOM, "X-CUSTOM");
		    aFields.setPreferred(
		            Contact.EMAIL, true);

		    aFields.addField(Contact.URL, "URL");
		    aFields.addAttributes(Contact.URL, Contact.ATTR_HOME, "HOME");
		    aFields.addAttributes(Contact.URL, Contact.ATTR_WORK, "WORK");
		    aFields.addAttributes(Contact.URL, Contact.ATTR_OTHER, "X-OTHER");
		    aFields.addAttributes(Contact.URL, Contact.ATTR_NONE, "X-UNTYPED");
		    aFields.setPreferred(Contact.URL, true);

		    aFields.addField(Contact.NOTE,"NOTE");
		    aFields.addField(Contact.CLASS,"CLASS");
		    aFields.addField(Contact.PHOTO,"PHOTO");
		    aFields.addAttributes(Contact.PHOTO, Contact.ATTR_JPEG, "JPEG");
		    aFields.addAttributes(Contact.PHOTO, Contact.ATTR_PNG, "PNG");

		    aFields.addField(
		            Contact.REVISION, "REV");
		    aFields.addField(
		            ContactEx.X_SERVER_REV, "X-SERVER-REV");

		    aFields.addField(
		            ContactEx.MYFAVES_ID,"X-TMO-MYFAVESID");
		    aFields.addField(
		            ContactEx.MYFAVES_UI_POSITION,"X-TMO-MYFAVESUIPOSITION");
		    aFields.addField(
		            ContactEx.MYFAVES_PHONE_NUMBER,"X-TMO-MYFAVESNUMBER");
		    aFields.addField(
		            ContactEx.MYFAVES_LOCAL_ICON,"X-TMO-MYFAVESLOCALICON");
		    aFields.addAttributes(
		            ContactEx.MYFAVES_LOCAL_ICON, 
		            Contact.ATTR_JPEG, "JPEG");
		    aFields.addField(
		            ContactEx.MYFAVES_NAME,"X-TMO-MYFAVESNAME");

		    aFields.addField(
		            ContactEx.MYFAVES_LOCAL_ICON_FILENAME,
		            "X-TMO-MYFAVESLOCALICON-FILENAME");

		    // Definition of instant messaging fields
		    // impp = instant messaging field where we can add attributes

		    // The attributes identify:
		    // - the instant messaging service (AIM, ICQ, ...)
		    // - the instant messaging location (home, work, ...)

		    aFields.addField(
		            ContactEx.IM, "IMPP");
		    // service
		    // untyped
		    aFields.addAttributes(ContactEx.IM, ContactEx.IM_ATTR_AIM, "X-UNTYPED,AIM");
		    aFields.addAttributes(ContactEx.IM, ContactEx.IM_ATTR_ICQ, "X-UNTYPED,ICQ");
		    aFields.addAttributes(ContactEx.IM, ContactEx.IM_ATTR_JABBER, "X-UNTYPED,JABBER");
		    aFields.addAttributes(ContactEx.IM, ContactEx.IM_ATTR_MSN, "X-UNTYPED,MSN");
		    aFields.addAttributes(ContactEx.IM, ContactEx.IM_ATTR_SSIP, "X-UNTYPED,SSIP");
		    aFields.addAttributes(ContactEx.IM, ContactEx.IM_ATTR_WVILLAGE, "X-UNTYPED,WVILLAGE");
		    aFields.addAttributes(ContactEx.IM, ContactEx.IM_ATTR_YAHOO, "X-UNTYPED,YAHOO");
		    aFields.addAttributes(ContactEx.IM, ContactEx.IM_ATTR_OTHER, "X-UNTYPED,OTHER");
		    aFields.addAttributes(ContactEx.IM, ContactEx.IM_ATTR_SKYPE, "X-UNTYPED,SKYPE");
		    aFields.addAttributes(ContactEx.IM, ContactEx.IM_ATTR_GOOGLE_TALK, "X-UNTYPED,GTALK");
		    aFields.addAttributes(ContactEx.IM, ContactEx.IM_ATTR_QQ, "X-UNTYPED,QQ");
		    // location
		    // home
		    aFields.addAttributes(ContactEx.IM, 1048584, "HOME,AIM");
		    aFields.addAttributes(ContactEx.IM, 2097160, "HOME,ICQ");
		    aFields.addAttributes(ContactEx.IM, 4194312, "HOME,JABBER");
		    aFields.addAttributes(ContactEx.IM, 8388616, "HOME,MSN");
		    aFields.addAttributes(ContactEx.IM, 16777224, "HOME,SSIP");
		    aFields.addAttributes(ContactEx.IM, 33554440, "HOME,WVILLAGE");
		    aFields.addAttributes(ContactEx.IM, 67108872, "HOME,YAHOO");
		    aFields.addAttributes(ContactEx.IM, 134217736, "HOME,OTHER");
		    aFields.addAttributes(ContactEx.IM, 1073741832, "HOME,SKYPE");
		    aFields.addAttributes(ContactEx.IM, 268435464, "HOME,GTALK");
		    aFields.addAttributes(ContactEx.IM, 536870920, "HOME,QQ");
		    // work
		    aFields.addAttributes(ContactEx.IM, 1049088, "WORK,AIM");
		    aFields.addAttributes(ContactEx.IM, 2097664, "WORK,ICQ");
		    aFields.addAttributes(ContactEx.IM, 4194816, "WORK,JABBER");
		    aFields.addAttributes(ContactEx.IM, 8389120, "WORK,MSN");
		    aFields.addAttributes(ContactEx.IM, 16777728, "WORK,SSIP");
		    aFields.addAttributes(ContactEx.IM, 33554944, "WORK,WVILLAGE");
		    aFields.addAttributes(ContactEx.IM, 67109376, "WORK,YAHOO");
		    aFields.addAttributes(ContactEx.IM, 134218240, "WORK,OTHER");
		    aFields.addAttributes(ContactEx.IM, 1073742336, "WORK,SKYPE");
		    aFields.addAttributes(ContactEx.IM, 268435968, "WORK,GTALK");
		    aFields.addAttributes(ContactEx.IM, 536871424, "WORK,QQ");
		    // other
		    aFields.addAttributes(ContactEx.IM, 1048608, "X-OTHER,AIM");
		    aFields.addAttributes(ContactEx.IM, 2097184, "X-OTHER,ICQ");
		    aFields.addAttributes(ContactEx.IM, 4194336, "X-OTHER,JABBER");
		    aFields.addAttributes(ContactEx.IM, 8388640, "X-OTHER,MSN");
		    aFields.addAttributes(ContactEx.IM, 16777248, "X-OTHER,SSIP");
		    aFields.addAttributes(ContactEx.IM, 33554464, "X-OTHER,WVILLAGE");
		    aFields.addAttributes(ContactEx.IM, 67108896, "X-OTHER,YAHOO");
		    aFields.addAttributes(ContactEx.IM, 134217760, "X-OTHER,OTHER");
		    aFields.addAttributes(ContactEx.IM, 1073741856, "X-OTHER,SKYPE");
		    aFields.addAttributes(ContactEx.IM, 268435488, "X-OTHER,GTALK");
		    aFields.addAttributes(ContactEx.IM, 536870944, "X-OTHER,QQ");

		    // Label fields
		    aFields.addField(ContactEx.X_LABEL, "X-LABEL");
		    aFields.addField(ContactEx.X_ABLABEL, "X-ABLABEL");
		}
		// CALENDAR
		else if(aDbId == 0
		        || aDbId == 2
		        || aDbId == 1
		        || aDbId == 3){
		    // The calendar ids reuse numbers taken by contact fields, so the same id means
		    // something else in each database.
		    aFields.addField(106,"DTSTART");
		    aFields.addField(102,"DTEND");
		    aFields.addField(107,"SUMMARY");
		    aFields.addField(104,"NOTE");
		    aFields.addField(101,"CLASS");
		    aFields.addField(100,"AALARM");
		    aFields.addField(103,"LOCATION");
		    aFields.addField(105,"LAST-MODIFIED");
		    aFields.addExtendedField(
		            EventEx.RRULE,"RRULE");
		    aFields.addExtendedField(
		            EventEx.EXDATE,"EXDATE");
            aFields.addExtendedField(
                    EventEx.UNTIMED,"X-UNTIMED");
            aFields.addExtendedField(
                    EventEx.ENTRYTYPE,"X-ENTRYTYPE");
		}
		else if(aDbId == 6) {
		    aFields.addField(103,"DUE");
		    aFields.addField(107,"SUMMARY");
		    aFields.addField(104,"DESCRIPTION");
		    aFields.addField(100,"CLASS");
		    aFields.addField(105,"PRIORITY");
		    aFields.addField(102,"COMPLETED");
		    aFields.addField(
		            101,"STATUS");
		    aFields.addField(106,"LAST-MODIFIED");
		}
	}
	
    /**
	 * Get the system information for this device.
	 * 
	 * @return the table of the system information
	 */
	@Override
	public TDeviceInfo getSystemInfo(){
		return _deviceInfo;
	}
	
	/**
	 * Add new parameters to URL command.
	 * 
	 * @param aUrl to be appended to
	 * @param a_HttpParams the default values
	 * @return the Url unchanged
	 */
	@Override
	public String addUrlParameters(
	        final String aUrl, final ITransportParams a_HttpParams) {
        return aUrl;
	}
	
	/**
	 * Do we want to use the old base64 encoder ? 
	 * @see com.dalvato.sync.client.engine.engineclient.IDevice#oldEncoding()
	 */
	@Override
	public boolean oldEncoding() {
		return false;
	}

	/**
	 * Return the platform identifier. This is useful to make differences
	 * between devices having the same model name but running a different OS.
	 * 
	 * @return the platform identifier
	 */
	@Override
	public int getPlatform() {
		// A fixed platform identifier that is reported for every Android device.
		return 40;
	}

    /**
     * Returns a device id (the IMEI).
     * @return the device id
     * @throws IOException if no device id can be found
     */
	@Override
	public String getDeviceId() throws IOException {
		// The id is computed once and cached. An IMEI wins; without one, the emulator gets a hash
		// of the model key plus the current time, and a real device gets ANDROID_ID.
		if (_deviceId == null) {
			if (_imei == null) {
				// No real IMEI, try a pseudo IMEI
				if (isEmulator()) {
					// On the Emulator, compute a pseudo IMEI based on the
					// current time
					_deviceId = Integer.toString(
							(getFullModelName() + "/" + Long.toString(System.currentTimeMillis())).hashCode());
				} else {
					// Use the ANDROID_ID as a pseudo IMEI
					_deviceId = Settings.Secure.getString(mContext.getContentResolver(), Settings.Secure.ANDROID_ID);
				}
			} else {
				_deviceId = _imei;
			}
		}
		// This check runs on every call, even when the cached value came from a source that
		// returned null or empty, so callers get IOException rather than an empty id.
		if (TextUtils.isEmpty(_deviceId)) {
			throw new IOException("No deviceId found on this device");
		}
		return _deviceId;	
	}
	
	/**
	 * Check if we have to handle the contact as visible or not.
	 * @return true or false
	 */
    @Override
    public boolean forceContactAsVisible() {
        return false;
    }

	/**
	 * Delay to wait before launch a sync just after getting a san.
	 * @return the amount of time to wait
	 */
	@Override
	public long getSyncDelayAfterSan() {
		return 0;
	}

    /**
     * Filter method to remove pernicious fields from note being uploaded first.
     * @param a_note the initial note information
     * @return the new note without the problematic fields if needed
     */
    @Override
    public String filterContactNote(String a_note) {
    	String note = a_note;
    	// HTC devices append an "<HTCData>" block to the note; everything from that marker on is
    	// cut off, so "abc<HTCData>x" becomes "abc". An a_note without the marker, or from another
    	// manufacturer, is returned as is. A null a_note on an HTC device throws
    	// NullPointerException at indexOf.
    	if (BAndroidDevice.getDeviceManufacturer().equalsIgnoreCase("HTC")) { 
    		// Special handling for dealing with garbage in NOTES field for HTC devices.
    		final int index = a_note.indexOf("<HTCData>");
    		if (index >= 0) {
    			note = a_note.substring(0, index); // Remove the rest of
    				// the field
    		}
    	}
    	return note;
    }
}
