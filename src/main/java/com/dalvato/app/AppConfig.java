/*
 * Holds the application's settings as static fields: constants fixed in code, plus mutable
 * defaults that the Resources constructor overwrites from the servicefactory XML resource. The
 * base class parses the XML and hands each name/value pair found inside the Main element to
 * parameter. The override here passes each pair to the base keys first, then matches its own keys
 * case-insensitively. Every value lands in a static field, so settings are shared process-wide,
 * and code that reads them before the XML load sees the defaults below.
 */
package com.dalvato.app;

import android.content.res.Resources;

import com.ixvoza.addressbook.R;

public class AppConfig extends BAppConfig {
	/**
	 * ***** Application settings *****
	 * 
	 */
	// Product line information
	public static final String PRODUCT_LINE_BACKUP = "backup";
	public static final String PRODUCT_LINE_SYNC = "sync";

	// Product information
	public static final String PRODUCT_NAME = "vodafoneaddressbookbackup";
	public static final String PRODUCT_LANGUAGE = "en";

	public static final String TAG_APP = "VODAFONEBACKUP";
	public static final String TAG_SRV = "VODAFONEBACKUP_SRV";

	// Signature permission a sender must hold to reach the app's own receivers
	public static final String PERMISSION_BROADCAST = "com.ixvoza.addressbook.permission.BROADCAST";

	public static final boolean FONT_ENABLED = false;

	public static final int SCREEN_WAKE_LOCK = 0x3000000A;

	/**
	 * ***** API Debug settings *****
	 * 
	 */
	// ACCOUNT
	public static final boolean ALLOW_CUSTOM_LOGIN = true;

	// PROFILE
	public static final boolean DEBUG_ENABLE_FILES_3G = false;

	// WS DEBUG
	public static final boolean DEBUG_NO_NETWORK = false;
	public static final String DEBUG_WS_TEST_LOGIN = "YOUR_TEST_LOGIN";
	public static final String DEBUG_WS_TEST_PASSWORD = "YOUR_TEST_PASSWORD";
	/**
	 * These final flags are computed once, when the class loads, from the code default of
	 * DEBUG_FEATURES (true). A later DebugFeatures entry in the XML changes DEBUG_FEATURES but
	 * never these.
	 */
	public static final boolean DEBUG_WS_LOGIN = DEBUG_FEATURES ? false : false;
	public static final boolean DEBUG_WS_AUTH = DEBUG_FEATURES ? false : false;
	public static final boolean DEBUG_WS_SIGNUP = DEBUG_FEATURES ? false
			: false;
	public static final boolean DEBUG_WS_CHECK_ACCOUNT = DEBUG_FEATURES ? false
			: false;
	public static final boolean DEBUG_WS_RESET_PASSWORD = DEBUG_FEATURES ? false
			: false;
	public static final boolean DEBUG_WS_CHECK_VERSION = DEBUG_FEATURES ? false
			: false;
	public static final boolean DEBUG_WS_DISCOVER = DEBUG_FEATURES ? false
			: false;
	public static final boolean DEBUG_WS_PREPARE = DEBUG_FEATURES ? false
			: false;
	public static final boolean DEBUG_WS_REPORT_SETTINGS = DEBUG_FEATURES ? false
			: false;
	public static final boolean DEBUG_WS_REPORT = DEBUG_FEATURES ? false
			: false;
	public static final boolean DEBUG_WS_VALIDATE = DEBUG_FEATURES ? false
			: false;
	public static final boolean DEBUG_WS_GENERATEPWD = DEBUG_FEATURES ? false
			: false;
	public static final boolean DEBUG_WS_SENDPIN = DEBUG_FEATURES ? false
			: false;
	public static final boolean DEBUG_WS_TEST_CREDENTIALS = DEBUG_FEATURES ? false
			: false;

	// SPL DEBUG
	public static final boolean DEBUG_SPL_VODA_ACCOUNT = DEBUG_FEATURES ? false
			: false;

	public static final boolean DEBUG_SPL_USER_REGISTERED = DEBUG_FEATURES ? false
			: false;
	public static final boolean DEBUG_SPL_USER_REGISTERED_VALUE = true;

	/**
	 * Unlike the final flags, this pair and the 3G pair below are rewritten by parameter. The flag
	 * follows DEBUG_FEATURES at that moment, and the _VALUE field takes the XML text.
	 */
	public static boolean DEBUG_SPL_VF_SIM = DEBUG_FEATURES ? false : false;
	public static boolean DEBUG_SPL_VF_SIM_VALUE = true;

	public static boolean DEBUG_SPL_3G_AVAILABLE = DEBUG_FEATURES ? false
			: false;
	public static boolean DEBUG_SPL_3G_VALUE = true;

	/**
	 * Evaluated once at class load, when DEBUG_SPL_VF_SIM still holds its initializer value false.
	 * It is therefore false and stays false even after parameter later sets DEBUG_SPL_VF_SIM.
	 */
	public static final boolean DEBUG_SU_TC_CHECK = DEBUG_FEATURES
			&& DEBUG_SPL_VF_SIM;
	public static final boolean DEBUG_SU_TC_CHECK_VALUE = true;

	/**
	 * ***** Application resources settings *****
	 * 
	 */
	public static String SYNC_ACCOUNT_NAME = PRODUCT_NAME;
	/**
	 * With the defaults this gives "com.dalvato.vodafoneaddressbookbackup.voxsyncadapter". The
	 * XML can replace it as a whole through "SyncAccountType", and the new value is not checked
	 * against PRODUCT_NAME.
	 */
	public static String SYNC_ACCOUNT_TYPE = "com.dalvato."
			+ PRODUCT_NAME + ".voxsyncadapter";

	/**
	 * ***** Setup settings *****
	 * 
	 */
	public static boolean TERMS_VALIDATION = true;
	public static boolean TERMS_VALIDATION_FR_SIMCARD = true;
	public static boolean LAUNCH_FIRST_SYNC = false;
	public static boolean LAUNCH_SIM_IMPORT = true;
	public static int AFTER_N_CHANGES = 0;
	public static boolean MCC_SPECIFIC_BEHAVIOUR = false;

	/**
	 * ***** Setting settings *****
	 * 
	 */
	public static boolean EDIT_SYNC_URL = false;
	public static boolean EDIT_SYNC_URL_WIFI = false;
	public static boolean ENABLE_SETTING_OPTION_MENU = false;
	public static boolean ENABLE_COMPLETE_POPUP_NETWORK_ISSUE = false;

	/**
	 * ***** History settings *****
	 * 
	 */
	public static boolean DISPLAY_MULTIPLE_HISTORY = false;
	public static boolean DISPLAY_COMPLETE_HISTORY = false;
	public static boolean DISPLAY_HISTORY_IN_TABS = false;

	public static boolean FIRST_SCHEDULE_N_1 = false;

	public static boolean SELECT_DBS_FOR_AUTO_SYNC = false;

	// WiFi intro
	public static boolean CHECK_WIFI_AUTH_AT_LAUNCH = false;
	public static boolean FIRSTUSE_ENABLE_WIFI = false;

	// Alert popup
	public static int ALERT_FILE_BACKUP_SIZE = 50 * 1024 * 1024;
	public static int ALERT_PHOTO_RESTORE_COUNT = 15;
	public static int ALERT_VIDEO_RESTORE_COUNT = 5;

	// Version check
	public static boolean CHECK_VERSION_AT_ALL_LAUNCH = true;

	// HTTP configuration
	public static boolean DISABLE_SSL_CERTIFICATE_CHECK = false;

	// Multiple Account
	public static boolean ENABLE_SMAPI = false;

	// AccountHelper
	public static String AUTO_COMPLETE_EMAIL = "";

	// HTTP
	public static boolean ENABLE_BIS = true;
	public static String NETWORK_APN = "";

	// Account pin / password
	public static int PASSWORD_MINIMAL_LENGTH = 8;
	public static int PASSWORD_MAXIMUM_LENGTH = 25;
	public static int PIN_MINIMAL_LENGTH = 4;

	/**
	 * Leaves every static setting as it is; only the Resources constructor loads the XML.
	 */
	public AppConfig() {
	}

	/**
	 * Parsing writes only static fields, so the instance carries no state and may be discarded;
	 * each construction re-applies the XML over the current values.
	 */
	public AppConfig(Resources res) {
		parse(res, R.xml.servicefactory);
	}

	@Override
	public void parameter(String name, String value) {
		// Base keys are handled first. The two chains share no names, so at most one of them acts
		// on a key, and a name matching neither is ignored.
		super.parameter(name, value);
		if (name.equalsIgnoreCase("TermsValidation")) {
			// Boolean.parseBoolean gives true only for "true" in any letter case. Any other text,
			// an empty value included, gives false.
			TERMS_VALIDATION = Boolean.parseBoolean(value);
		} else if (name.equalsIgnoreCase("TermsValidationForFRSim")) {
			TERMS_VALIDATION_FR_SIMCARD = Boolean.parseBoolean(value);
		} else if (name.equalsIgnoreCase("LaunchFirstSync")) {
			LAUNCH_FIRST_SYNC = Boolean.parseBoolean(value);
		} else if (name.equalsIgnoreCase("LaunchSimImport")) {
			LAUNCH_SIM_IMPORT = Boolean.parseBoolean(value);
		} else if (name.equalsIgnoreCase("MccSpecificBehaviour")) {
			MCC_SPECIFIC_BEHAVIOUR = Boolean.parseBoolean(value);
		} else if (name.equalsIgnoreCase("AfterNChanges")) {
			// Integer.parseInt throws NumberFormatException on text such as "ten". parse catches
			// only IO and XML parser exceptions, so that exception leaves the constructor and
			// later entries are not applied.
			AFTER_N_CHANGES = Integer.parseInt(value);
		} else if (name.equalsIgnoreCase("EditSyncUrl")) {
			EDIT_SYNC_URL = Boolean.parseBoolean(value);
		} else if (name.equalsIgnoreCase("EditSyncUrlWifi")) {
			EDIT_SYNC_URL_WIFI = Boolean.parseBoolean(value);
		} else if (name.equalsIgnoreCase("EnableSettingsOptionMenu")) {
			ENABLE_SETTING_OPTION_MENU = Boolean.parseBoolean(value);
		} else if (name.equalsIgnoreCase("EnableCompletePopupNetworkIssue")) {
			ENABLE_COMPLETE_POPUP_NETWORK_ISSUE = Boolean
					.parseBoolean(value);
		} else if (name.equalsIgnoreCase("DisplayMultipleHistory")) {
			DISPLAY_MULTIPLE_HISTORY = Boolean.parseBoolean(value);
		} else if (name.equalsIgnoreCase("DisplayCompleteHistory")) {
			DISPLAY_COMPLETE_HISTORY = Boolean.parseBoolean(value);
		} else if (name.equalsIgnoreCase("DisplayHistoryInTabs")) {
			DISPLAY_HISTORY_IN_TABS = Boolean.parseBoolean(value);
		} else if (name.equalsIgnoreCase("DelayFirstScheduleN1")) {
			FIRST_SCHEDULE_N_1 = Boolean.parseBoolean(value);
		} else if (name.equalsIgnoreCase("SyncAccountName")) {
			// Both sync account strings are stored exactly as read, an empty attribute included,
			// with no trimming.
			SYNC_ACCOUNT_NAME = value;
		} else if (name.equalsIgnoreCase("SyncAccountType")) {
			SYNC_ACCOUNT_TYPE = value;
		} else if (name.equalsIgnoreCase("SelectDbsForAutoSync")) {
			SELECT_DBS_FOR_AUTO_SYNC = Boolean.parseBoolean(value);
		} else if (name.equalsIgnoreCase("CheckWifiAuthAtLaunch")) {
			CHECK_WIFI_AUTH_AT_LAUNCH = Boolean.parseBoolean(value);
		} else if (name.equalsIgnoreCase("FirstUseEnableWifi")) {
			FIRSTUSE_ENABLE_WIFI = Boolean.parseBoolean(value);
		} else if (name.equalsIgnoreCase("AlertFileBackupSize")) {
			ALERT_FILE_BACKUP_SIZE = Integer.parseInt(value);
		} else if (name.equalsIgnoreCase("AutoCompleteEmail")) {
			AUTO_COMPLETE_EMAIL = value;
		} else if (name.equalsIgnoreCase("EnableWifiSplashScreen")) {
			// Reads DEBUG_FEATURES as it stands now, so the result depends on XML order. With the
			// code default (true) the flag becomes true; with a DebugFeatures entry set to false
			// earlier in the document, it becomes false.
			DEBUG_SPL_3G_AVAILABLE = DEBUG_FEATURES ? true : false;
			DEBUG_SPL_3G_VALUE = Boolean.parseBoolean(value);
		} else if (name.equalsIgnoreCase("SimulateVodafoneSim")) {
			DEBUG_SPL_VF_SIM = DEBUG_FEATURES ? true : false;
			DEBUG_SPL_VF_SIM_VALUE = Boolean.parseBoolean(value);
		} else if (name.equalsIgnoreCase("DisableSSLCertificateCheck")) {
			DISABLE_SSL_CERTIFICATE_CHECK = Boolean.parseBoolean(value);
		} else if (name.equalsIgnoreCase("EnableSmApi")) {
			ENABLE_SMAPI = Boolean.parseBoolean(value);
		}
	}
}
