/*
 * Wraps Android SharedPreferences in static helpers and holds the key names and integer codes the
 * rest of the program stores with them. The generic isPresent, get, set and remove methods take a
 * preferences file name and a key, open that file in private mode on every call, and for writes
 * commit at once. They are synchronized on the class, so two of them never interleave. The
 * roaming, data-connection and battery helpers near the end always use the file named by
 * PREFS_NAME, with private keys and their own defaults, and are not synchronized. Nothing is
 * cached in this class, so every read goes back through the platform's SharedPreferences object.
 */
package com.dalvato.tools;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Application preferences centralization
 * 
 */
public class PreferencesManager
{
	/**
	 * Day codes run from 1 for Sunday to 7 for Saturday, the same numbers java.util.Calendar uses
	 * for DAY_OF_WEEK, so a stored day equals the matching Calendar constant without conversion.
	 */
	public static final int PREFS_AUTOSYNC_DAY_SUNDAY 		= 1;
	public static final int PREFS_AUTOSYNC_DAY_MONDAY 		= 2;
	public static final int PREFS_AUTOSYNC_DAY_TUESDAY 		= 3;
	public static final int PREFS_AUTOSYNC_DAY_WEDNESDAY 	= 4;
	public static final int PREFS_AUTOSYNC_DAY_THURSDAY 	= 5;
	public static final int PREFS_AUTOSYNC_DAY_FRIDAY 		= 6;
	public static final int PREFS_AUTOSYNC_DAY_SATURDAY 	= 7;
	
	/**
	 * Preference file names are passed as a_PrefsName. Unlike the keys, these two are not final,
	 * so assigning a new value at run time redirects every later call that reads the field; in
	 * particular each roaming and battery helper below opens whatever PREFS_NAME holds at the
	 * moment of the call.
	 */
	public static String   PREFS_UI_NAME					= "UISettings";
	public static String   PREFS_NAME						= "Settings";

	/**
	 * Keys inside a preferences file. The string value, not the constant name, is what is written
	 * to storage, so renaming a constant is harmless. Changing its string makes values saved
	 * earlier unreachable, and the getters then fall back to their defaults.
	 */
	public static final String PREFS_FIRST_BOOT             = "firstboot";
	public static final String PREFS_NEVER_LAUNCHED         = "neverlaunched";
	public static final String PREFS_REFRESH_SYNC_DATE      = "refreshsyncdate";
	public static final String PREFS_SYNC_SERVER_URL        = "syncserverurl";
	public static final String PREFS_HTTP_PACKET_COUNTER    = "httppacketcounter";
	public static final String PREFS_NEW_VERSION            = "newversion";
	public static final String PREFS_VERSION_CODE           = "versioncode";
	public static final String PREFS_SYNC_HAS_MEDIA_DB      = "syncHasMediaDb";
	public static final String PREFS_COUNTRY_CODE           = "countryCode";
	public static final String PREFS_TC_ACCEPTED            = "tcAccepted";
	public static final String PREFS_TERMS_VALIDATED        = "termsValidation";
	public static final String PREFS_USER_EXISTS            = "userExists";
	public static final String PREFS_EMAIL_NEEDED           = "emailneeded";
	public static final String PREFS_DONOTREMIND            = "doNotRemind"; 
	public static final String PREFS_LAST_SMS_SYNC_FAILED   = "lastsmssyncfailed";
	/**
	 * Keys are case-sensitive, and this one starts with a capital letter, unlike most of its
	 * neighbours, so it must be spelled exactly this way wherever it is repeated.
	 */
	public static final String PREFS_AUTO_SYNC              = "AutoSync"; 	
	public static final String PREFS_ACCOUNT_TYPE           = "accountType"; 
	public static final String PREFS_PASSCODE_SENT          = "passcodeSent"; 
	public static final String PREFS_ACCOUNT_EXIST          = "accountExist"; 
	public static final String PREFS_TC_CHECKBOX            = "tcCheckbox"; 
	public static final String PREFS_CLOSE_REGISTRATION     = "closeRegistration"; 
	public static final String PREFS_TEMP_EMAIL             = "temp_email"; 
	
	private static final String SYNC_CONTACT_ROAMING = "SyncContactWhenRoaming";
	/**
	 * SYNC_ROAMING through ROAMING_POPUP_DONT_PROMPT are private keys in the PREFS_NAME file;
	 * outside this class they are reached only through the helper methods below.
	 */
	private static final String SYNC_ROAMING = "SyncRoaming";
    private static final String ROAMING_POPUP_VALIDATED = "RoamingPopupValidated";
    private static final String USE_DATACONNECT_WIFIOFF = "UseDataConnectWhenWifiOff";
    private static final String SYNC_STATUS_ROAMING = "SyncStatusWhenRoaming";
    private static final String STOP_SYNC_BATTERY_LOW = "StopSyncWhenBatteryLow";
    private static final String ROAMING_POPUP_DONT_PROMPT = "RoamingPopupDontPrompt";
    /**
     * These three are public, so, unlike the private keys above, they are used through the generic
     * accessors with a file name the caller chooses.
     */
    public static final String SETTINGS_PROCESS_STATUS = "ContactImportManagerProcessStatus";
    public static final String SETTINGS_INVISIBLE_FOR_SYNC = "ContactImportManagerInvisibleForSync";
	public static final String PREFS_CONTACT_IMPORT_NAME = "ContactImportManagerSettings";
	
	/** SIM MCC */
	public static final int SIM_MCC_FR = 1;
	public static final int SIM_MCC_UK = 2;
	public static final int SIM_MCC_ES = 3;
	/**
	 * 0 marks an unknown SIM and 4 any other, so the specific codes 1 to 3 sit between the two
	 * catch-all values, and a new specific code must avoid 0 to 4.
	 */
	public static final int SIM_MCC_UNKNOWN = 0;
	public static final int SIM_MCC_OTHER = 4;
	
	
	/**
	 * These are integer codes stored as values, not keys; 0 means no stimulation.
	 */
	public static final int PREFS_STIMULATION_NONE = 0;
	public static final int PREFS_STIMULATION_NEVER_USED = 1;
	public static final int PREFS_STIMULATION_NON_USAGE = 2;
	public static final int PREFS_STIMULATION_USER_INACTIVITY = 3;

	/**
	 * Backup mode codes start at 1, so an int read with a default of 0 can be told apart from
	 * every defined mode.
	 */
	public final static int PREFS_BACKUP_MODE_MANUAL = 1;
	public final static int PREFS_BACKUP_MODE_DAILY = 2;
	public final static int PREFS_BACKUP_MODE_WEEKLY = 3;
	public final static int PREFS_BACKUP_MODE_MONTHLY = 4;
	public final static int PREFS_BACKUP_MODE_AT_CHANGES = 5;

	public final static String PREFS_BACKUP_MODE = "backupmode";
	public final static String PREFS_BACKUP_MODE_LOW_BATTERY = "lowbattery";
	public static final String PREFS_LAST_SYNC = "preflastsync";
	
	public static final String PREFS_COREDB_NAME = "coredb";
	
	public static String PREFS_SRV_NAME = "SRVSettings";
	
	// SYNC DATAS
	public static final String PREFS_INTERRUPTED_BY           = "syncinterruptedby";
	/**
	 * 0 stands for no one, so a reader using 0 as its default treats a missing value as not
	 * interrupted.
	 */
	public static final int PREFS_INTERRUPTED_BY_NO_ONE       = 0;
	public static final int PREFS_INTERRUPTED_BY_USER         = 1;
	public static final int PREFS_INTERRUPTED_BY_ENGINE       = 2;
	public static final String PREFS_PWD_GEN                  = "pwdgen";
	public static final String PREFS_LAST_ALARM_TIME          = "lastalarmtime";
	public static final String PREFS_SYNC_INTERRUPTED         = "syncinterrupted";
	public static final String PREFS_SYNC_LAST                = "synclastaction";
	public static final String PREFS_SYNC_AUTH_MSISDN         = "authmsisdn";
	/**
	 * The new and old day keys have different stored strings. A value saved under
	 * autosyncdayofweek is not seen through PREFS_SYNC_DAYOFWEEK, and the reverse is also true,
	 * unless some code copies it across.
	 */
	public static final String PREFS_SYNC_DAYOFWEEK           = "autonewsyncdayofweek";
	public static final String PREFS_SYNC_DAYOFMONTH          = "autonewsyncdayofmonth";
	public static final String PREFS_OLD_SYNC_DAYOFWEEK       = "autosyncdayofweek";
	public static final String PREFS_OLD_SYNC_DAYOFMONTH      = "autosyncdayofmonth";
	public static final String PREFS_REMIND_LATER_TIME        = "remindlatertime";
	public static final String PREFS_LAST_REFRESH_ACCOUNTS    = "lastrefreshaccount";
	public static final String PREFS_NETWORK_ERROR_FLAG       = "networkerrorflag";
	public static final String PREFS_PRECONDITION_FAILED      = "error412_or_403";
	public static final String PREFS_FIRST_LAUNCH             = "firstLaunch";
	public static final String PREFS_RENEW_TOKEN             = "renewtoken";

	/**
	 * This is a second pair of interrupt codes, separate from the PREFS_INTERRUPTED_BY_ values,
	 * though both use 0 for none.
	 */
	public static final int PREFS_INTERRUPT_NONE = 0;
	public static final int PREFS_INTERRUPT_SYNC = 1;
	
	// Backup products
	public final static String PREFS_SYNC_BACKUP_PRODUCT = "backpupproduct";

	// Auto sync datas
	public final static String PREFS_SRV_LAST_SYNCRETRY_DATE = "lastautosyncdate";
	/**
	 * The retry keys are separate entries. Each generic setter commits a single key, so updating
	 * several of them takes several commits, and a reader between two calls can see a mix of old
	 * and new values.
	 */
	public final static String PREFS_SRV_RETRY_MODES = "retrymodes";
	public final static String PREFS_SRV_RETRY_COUNT = "retrycount";
	public final static String PREFS_SRV_RETRY_TIME = "retrytime";
	public final static String PREFS_SRV_RETRY_DBS = "retrydbs";
	public static final String PREFS_UI_SYNC_ONCE_PER_DAY = "synconceperday";
	
	// UI Settings
	public final static String PREFS_OPCO = "opco";
	public final static String PREFS_MSISDN = "msisdn";
	public final static String PREFS_SIM_MCCNC      = "simmccmnc";
	public final static String PREFS_SIM_MCC      = "simmcc";
	public final static String PREFS_WIFI = "wifi";
	public final static String PREFS_WIFI_DEACTIVATED = "wifideactivated";
	public final static String PREFS_ROAMING = "roaming";
	public final static String PREFS_REPORT_TYPE = "reporttype";
	public final static String PREFS_REPORT_FREQUENCY = "reportfrequency";
	/**
	 * Frequency codes: 0 for none, 1 for once per day.
	 */
	public final static int FREQUENCY_NONE = 0;
	public final static int FREQUENCY_ONCE_PER_DAY = 1;
	public final static String PREFS_IMPLICIT = "implicit";
	public final static String PREFS_DEVICE_COMPLIANCE_CHECKED = "devicecompliancechecked";
	public final static String PREFS_SYNC_OVER_WIFI = "syncoverwifi";

	/**
	 * The hour and minute are stored under their own keys, apart from PREFS_REPORT_TIME and
	 * PREFS_SCHEDULE_TIME below; nothing in this class keeps the two forms consistent.
	 */
	public final static String PREFS_REPORT_HOUR = "reporthour";
	public final static String PREFS_REPORT_MIN = "reportminute";
	public final static String PREFS_SCHEDULE_HOUR = "schedulehour";
	public final static String PREFS_SCHEDULE_MIN = "scheduleminute";
	

	public final static String PREFS_SIM_SWAP = "SimSwap";

	/**
	 * Read these size limits with the same getter type used to write them, because the platform
	 * does not convert between int and long; a mismatch throws ClassCastException.
	 */
	public final static String PREFS_SYNC_MAX_VIDEO_SIZE = "maxvideosize";
	public final static String PREFS_SYNC_MAX_PHOTO_SIZE = "maxphotosize";

	public final static String PREFS_WEB_SERVICE_MSSIDN = "WebServiceMsisdn";

	public final static String PREFS_SRV_APP_STATUS = "AppStatus";
	public final static String PREFS_SRV_READ_APPSTATUS = "ReadAppStatus";
	/**
	 * This one is not final, unlike its neighbours, so even the key string itself can be
	 * reassigned at run time.
	 */
	public static String PREFS_SRV_SIM_NUMBER = "SimNumber";
	
	// SITEMINDER
	public final static String PREFS_SITEMINDER_ENABLED = "siteminderenabled";
	
	//SCHEDULED TIMES
	public final static String PREFS_REPORT_TIME = "reporttime";
	public final static String PREFS_SCHEDULE_TIME = "scheduletime";
	
	public final static String PREFS_ACCOUNT_BLOCK = "accountvblock";
	
	public final static String PREFS_FIRSTUSE_R3 = "firstuseR3";
	public final static String PREFS_REMINDER = "reminder";
	
	public final static String PREFS_LAST_TUMB_REFRESH = "lastthumbrefresh";
	

    /**
     * Short, generic key strings such as id and token must stay unique within whichever file they
     * are used in, since a file holds one value per key and a later put of any type replaces the
     * earlier one.
     */
    public final static String PREFS_ID = "id";
    public final static String PREFS_TOKEN = "token";
    public final static String PREFS_REMINDER_DELAY = "reminderdelay";
    /** PROMPT USER AFTER N CHANGES SETTINGS */
    public final static String PREFS_PROMPT_CHANGES = "popupAfterNChanges";
    public final static String PREFS_SYNC_SERVER_URL_WIFI = "syncserverurlwifi";
    public final static String PREFS_SYNC_PACKAGE_DOWNLOAD_URL = "packagedownloadurl";
    /** LAST SYNCHRO DATE */
    public final static String LASTSYNC_DATE = "LastSyncDate";
    /** LAST SYNCHRO NB OF CONTACTS */
    public final static String LASTSYNC_NB_CONTACT = "LastSyncNbContact";
    /** LAST SYNCHRO LAUNCHED DATE */
    public final static String LASTSYNC_LAUNCHED_DATE = "LastSyncLaunchedDate";
    
    /**
     * These two short strings carry no file of their own, so any code using them as keys must make
     * sure they do not clash with other keys in the same file.
     */
    public final static String PARAM_LAST_PHOTO_SYNC = "photo";
    public final static String PARAM_LAST_VIDEO_SYNC = "video";
    
    public final static String PREFS_OLD_VERSION_NB = "oldversionnumber";
    public final static String PREFS_DBS_AT_CHANGES = "dbsatchanges";
    public final static String PREFS_DBS_SELECTION = "dbsselection";
    public final static String PREFS_DBS_SELECTION_AUTOSYNC = "dbsselectionautosync";
    public final static String PREFS_DBS_SELECTION_RESTORE = "dbsselectionrestore";
    
    /**
     * Authentication, count of attempts before lock
     */
	public final static String PREFS_AUTH_ATTEMPTS = "authattempts";
	/**
	 * Lock start time
	 */
	public final static String PREFS_AUTH_LOCKSTART = "authlockstart";
	/** Account locked flag */
	public static final String PREFS_VOXWS_ACCOUNT_LOCKED = "voxwsaccountlocked";
	/** Account locked time */
	public static final String PREFS_VOXWS_ACCOUNT_LOCKED_TIME = "voxwsaccountlockedtime";
	/** Account locked attempt */
	public static final String PREFS_VOXWS_ACCOUNT_LOCKED_ATTEMPT = "voxwsaccountlockedattempt";

	
	/**
	 * Tells a stored key apart from one that was never set or was removed. Because it ignores
	 * defaults, it answers correctly even when the stored value equals the default a getter would
	 * return.
	 */
	public static synchronized boolean isPresent( Context a_Context, String a_PrefsName, String a_Key )
	{
		// A file that was never written simply has no keys, so this returns false for every key
		// instead of failing.
		SharedPreferences settings	= a_Context.getSharedPreferences(a_PrefsName, Context.MODE_PRIVATE);
        boolean result=settings.contains(a_Key); 
		return(result);
	}
	
	
	/**
	 * Returns a_DefaultValue when the key is absent; if the key holds a value of another type, the
	 * platform throws ClassCastException.
	 */
	public static synchronized boolean getBoolean( Context a_Context, String a_PrefsName, String a_Key, boolean a_DefaultValue )
	{
		SharedPreferences settings 	= a_Context.getSharedPreferences(a_PrefsName, Context.MODE_PRIVATE);
		return(settings.getBoolean(a_Key, a_DefaultValue));
	}

	public static synchronized int getInt( Context a_Context, String a_PrefsName, String a_Key, int a_DefaultValue )
	{
		// The initial 0 is always overwritten by the read. For example, with a default of
		// SIM_MCC_UNKNOWN the result is 0 until something is stored under the key.
		int l_Result = 0;

		SharedPreferences settings 	= a_Context.getSharedPreferences(a_PrefsName, Context.MODE_PRIVATE);
		l_Result = settings.getInt(a_Key, a_DefaultValue);

		return(l_Result);
	}

	/**
	 * Same pattern for 64-bit values. An int stored under the key is not widened; the read throws
	 * ClassCastException instead.
	 */
	public static synchronized long getLong( Context a_Context, String a_PrefsName, String a_Key, long a_DefaultValue )
	{
		long l_Result = 0;

		SharedPreferences settings 	= a_Context.getSharedPreferences(a_PrefsName, Context.MODE_PRIVATE);
		l_Result = settings.getLong(a_Key, a_DefaultValue);

		return(l_Result);
	}

	/**
	 * a_DefaultValue may be null, in which case an absent key yields null and callers must check
	 * for it.
	 */
	public static synchronized String getString( Context a_Context, String a_PrefsName, String a_Key, String a_DefaultValue )
	{
		String l_Result = null;

		SharedPreferences settings 	= a_Context.getSharedPreferences(a_PrefsName, Context.MODE_PRIVATE);
		l_Result = settings.getString(a_Key, a_DefaultValue);

		return(l_Result);
	}

	/**
	 * Each setter opens an editor, puts one key and calls commit, which writes to storage
	 * synchronously on the calling thread, so these calls should not run where blocking on storage
	 * matters.
	 */
	public static synchronized void setBoolean( Context a_Context, String a_PrefsName, String a_Key, boolean a_Value )
	{
		SharedPreferences settings = a_Context.getSharedPreferences(a_PrefsName, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = settings.edit();

		editor.putBoolean(a_Key, a_Value);

		editor.commit();
	}

	public static synchronized void setInt( Context a_Context, String a_PrefsName, String a_Key, int a_Value )
	{
		SharedPreferences settings = a_Context.getSharedPreferences(a_PrefsName, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = settings.edit();

		editor.putInt(a_Key, a_Value);

		editor.commit();
	}

	public static synchronized void setLong( Context a_Context, String a_PrefsName, String a_Key, long a_Value )
	{
		SharedPreferences settings = a_Context.getSharedPreferences(a_PrefsName, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = settings.edit();

		editor.putLong(a_Key, a_Value);

		editor.commit();
	}

	/**
	 * The platform treats putString with a null a_String as removing the key, so afterwards
	 * isPresent returns false and getString returns the caller's default.
	 */
	public static synchronized void setString( Context a_Context, String a_PrefsName, String a_Key, String a_String )
	{
		SharedPreferences settings = a_Context.getSharedPreferences(a_PrefsName, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = settings.edit();

		editor.putString(a_Key, a_String);

		editor.commit();
	}
	
	/**
	 * Removes every key of the named file in one commit. With a null context it does nothing, and
	 * it does not take the class lock that the synchronized accessors hold.
	 */
	public static void clear(Context a_Context, String a_PrefsName)
	{
		if (a_Context != null)
		{
			SharedPreferences.Editor editor = a_Context.getSharedPreferences(a_PrefsName, Context.MODE_PRIVATE).edit();
			editor.clear();
			editor.commit();
		}
	}
	
	/**
	 * Returns false when nothing was stored. There is no null check here, so a_Context must be
	 * non-null.
	 */
	public static boolean isSyncWhileRoaming(Context a_Context)
	{
		SharedPreferences settings = a_Context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		return settings.getBoolean(SYNC_ROAMING, false);
	}
	
	/**
	 * Writes the new roaming choice and resets both popup flags to false in a single commit. For
	 * example, after setSyncWhileRoaming(ctx, true), isRoamingPopupValidated and
	 * isRoamingPopupDontPrompt both return false until set again.
	 */
	public static void setSyncWhileRoaming(Context a_Context, boolean a_SyncRoaming)
	{
		// A null context skips the write entirely, leaving all three values as they were.
		if (a_Context != null)
		{
			SharedPreferences settings = a_Context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
			SharedPreferences.Editor editor = settings.edit();
			editor.putBoolean(SYNC_ROAMING, a_SyncRoaming);
			editor.putBoolean(ROAMING_POPUP_VALIDATED, false);
			editor.putBoolean(ROAMING_POPUP_DONT_PROMPT, false);
			editor.commit();
		}
	}
	
	/**
	 * Returns false by default, and it is reset to false by every setSyncWhileRoaming call.
	 */
	public static boolean isRoamingPopupValidated(Context a_Context)
    {
	    SharedPreferences settings = a_Context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
	    return settings.getBoolean(ROAMING_POPUP_VALIDATED, false);
    }
	
	public static void setRoamingPopupValidated(Context a_Context, boolean a_RoamingPopupValidated)
	{
		if (a_Context != null)
		{
			SharedPreferences settings = a_Context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
			SharedPreferences.Editor editor = settings.edit();
			editor.putBoolean(ROAMING_POPUP_VALIDATED, a_RoamingPopupValidated);
			editor.commit();
		}
	}


    /**
     * Returns true by default, so a device that never stored a choice reads as true; a_Context
     * must be non-null.
     */
    public static boolean isUseDataConnectWhenWifiOff(Context a_Context)
    {
        SharedPreferences settings = a_Context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        return settings.getBoolean(USE_DATACONNECT_WIFIOFF, true);
    }


    public static void setUseDataConnectWhenWifiOff(Context a_Context, boolean a_DataConnect)
    {
        if (a_Context != null)
        {
            SharedPreferences settings = a_Context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = settings.edit();
            editor.putBoolean(USE_DATACONNECT_WIFIOFF, a_DataConnect);
            editor.commit();
        }
    }


    /**
     * Returns true by default when the key was never written.
     */
    public static boolean isSyncStatusWhenRoaming(Context a_Context)
    {
        SharedPreferences settings = a_Context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        return settings.getBoolean(SYNC_STATUS_ROAMING, true);
    }


    public static void setSyncStatusWhenRoaming(Context a_Context, boolean a_StatusRoaming)
    {
        if (a_Context != null)
        {
            SharedPreferences settings = a_Context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = settings.edit();
            editor.putBoolean(SYNC_STATUS_ROAMING, a_StatusRoaming);
            editor.commit();
        }
    }


    /**
     * Returns true by default when the key was never written.
     */
    public static boolean isStopSyncWhenBatteryLow(Context a_Context)
    {
        SharedPreferences settings = a_Context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        return settings.getBoolean(STOP_SYNC_BATTERY_LOW, true);
    }


    public static void setStopSyncWhenBatteryLow(Context a_Context, boolean a_StopSyncBattery)
    {
        if (a_Context != null)
        {
            SharedPreferences settings = a_Context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = settings.edit();
            editor.putBoolean(STOP_SYNC_BATTERY_LOW, a_StopSyncBattery);
            editor.commit();
        }
    }


    /**
     * Returns false by default, and it is reset to false by setSyncWhileRoaming.
     */
    public static boolean isRoamingPopupDontPrompt(Context a_Context)
    {
        SharedPreferences settings = a_Context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        return settings.getBoolean(ROAMING_POPUP_DONT_PROMPT, false);
    }
    
    /**
     * Writes only its own key, unlike setSyncWhileRoaming, which also resets this flag.
     */
    public static void setRoamingPopupDontPrompt(Context a_Context, boolean a_RoamingPopupDontPrompt)
    {
        if (a_Context != null)
        {
            SharedPreferences settings = a_Context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = settings.edit();
            editor.putBoolean(ROAMING_POPUP_DONT_PROMPT, a_RoamingPopupDontPrompt);
            editor.commit();
        }
    }

    
    /**
     * Deletes one key, so later getters return their defaults and isPresent returns false.
     * Removing a key that is already absent still commits and leaves the stored values unchanged.
     */
    public static  synchronized void remove( Context a_Context, String a_PrefsName, String a_Key )
    {
        SharedPreferences settings = a_Context.getSharedPreferences(a_PrefsName, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();

        editor.remove(a_Key);

        editor.commit();
    }

}
