/*
 * Base for the configuration classes. It holds static settings with code defaults, a pull-parser
 * loop that walks an XML resource and feeds each setting inside the Main element to parameter, and
 * helpers that build the main-activity Intent. A subclass calls parse from a constructor and
 * overrides parameter, calling the base version so the base keys here are also recognised.
 */
package com.dalvato.app;

import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.content.res.XmlResourceParser;
import android.text.TextUtils;
import android.util.Log;

import com.dalvato.util.PlatformLib;

import java.io.IOException;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public abstract class BAppConfig {
	/**
	 * ********* Log settings *********
	 * 
	 */
	public static boolean DEBUG = false;
	/**
	 * Derived once at class load from DEBUG's initial false, so this starts false. A later Debug
	 * entry does not change it; only a Verbose entry does.
	 */
	public static boolean VERBOSE = DEBUG ? true : false;

	public static boolean MENU_DEBUG = true;
	public static boolean DEBUG_FEATURES = true;

	/**
	 * **** Application main activity settings ****
	 * 
	 */
	// Main activity class name
	public static String MAIN_ACTIVITY_CLASS_NAME = "com.dalvato.vodafoneaddressbookbackup.MainActivity";

	/**
	 * ***** API Debug settings *****
	 * 
	 */
	public static final boolean DEBUG_REMINDER = false;

	// APP
	public static boolean DEBUG_NO_FIRST_USE = false;
	public static final boolean SIMULATE_SIM_SWAP = DEBUG_FEATURES ? false
			: false;
	public static final boolean DEBUG_FIRST_USE = false;
	public static final boolean DEBUG_FIRST_USE_STIMULATION = false;

	// APP STATUS
	public static final boolean DEBUG_APP_STATUS = false;
	public static final byte DEBUG_APP_STATUS_DATA[] = { 0x00, 0x00, 0x00, 0x01,
			0x02, 0x00, 0x00, 0x00, 0x01, 0x61 };
	public static int DEBUG_APP_STATUS_VALUE = 1;

	// HTTP
	public static boolean LOG_HTTP_PACKETS = false;
	public static boolean HTTP_COMPRESS = false;

	// SYNCADAPTER
	public static final boolean SYNC_ADAPTER_LOGIN_ACTIVITY = false;
	public static boolean SYNC_ADAPTER_ADD_ACCOUNT_WITH_LOGIN = true;

	/**
	 * ***** Application resources settings *****
	 * 
	 */

	public static String BLOWFISH_PRIVATE_KEY = "";

	// SIM MCC settings
	public static final boolean DEBUG_SIM_MCC = false;

	/**
	 * ******** Contact Section Settings *****
	 * 
	 */
	public static final boolean ENABLE_CUSTOM_DEFAULT_CONTACT_ACCOUNT = false;
	public static final boolean DEBUG_MULTIPLE_ACCOUNT = false;

	// Alphabetic index
	public static final boolean UNGROUPED_VISIBLE = true;

	public static final boolean EDIT_CONTACT_BIRTHDAY_ENABLED = false;
	public static final boolean EDIT_CONTACT_HIDE_SECTION_IF_EMPTY = false;

	/**
	 * ******** Contact Section Settings (simulate a slow access to the database) *****
	 * 
	 */
	public static final boolean DEBUG_SIMULATE_SLOW_DATABASE = false;

	/**
	 * Steps through parser events until END_DOCUMENT. Inside a Main section, an element goes to
	 * parameter as its name plus its first attribute's value, but only when that attribute is
	 * named exactly "value". For example, <TermsValidation value="false"/> becomes
	 * parameter("TermsValidation", "false"); the same element outside Main, or with value as its
	 * second attribute, is skipped.
	 */
	protected void parse(Resources res, int xmlConfigurationRid) {

		boolean insideMainMarkup = false;

		XmlResourceParser parser = res.getXml(xmlConfigurationRid);
		try {
			int event = parser.getEventType();
			boolean end = false;
			while (!end) {
				switch (event) {
				case XmlPullParser.START_TAG:
					// The Main tag itself is never passed to parameter, even if it carries a value
					// attribute.
					if (parser.getName().equalsIgnoreCase("Main")) {
						insideMainMarkup = true;
					} else if (parser.getAttributeCount() > 0
							&& insideMainMarkup) {
						if (parser.getAttributeName(0).equals("value")) {
							parameter(parser.getName(),
									parser.getAttributeValue(0));
						}
					}
					break;
				case XmlPullParser.END_TAG:
					// Nesting is not counted: the first closing Main turns the flag off for the
					// rest of any outer Main section.
					if (parser.getName().equalsIgnoreCase("Main")) {
						insideMainMarkup = false;
					}
					break;
				case XmlPullParser.END_DOCUMENT:
					end = true;
					break;
				default:
					break;
				}
				if (!end) {
					event = parser.next();
				}
			}
		} catch (IOException e) {
			if (DEBUG) {
				Log.e("VODAFONEBACKUP", "AppConfig ", e); //$NON-NLS-1$ //$NON-NLS-2$
			}
		} catch (XmlPullParserException e) {
			if (DEBUG) {
				Log.e("VODAFONEBACKUP", "AppConfig ", e); //$NON-NLS-1$ //$NON-NLS-2$
			}
		}
	}

	/**
	 * Names are matched case-insensitively; a repeated name simply overwrites the field with the
	 * last value read.
	 */
	public void parameter(String name, String value) {
		if (name.equalsIgnoreCase("Debug")) {
			DEBUG = PlatformLib.Boolean.parseBoolean(value);
		} else if (name.equalsIgnoreCase("Verbose")) {
			VERBOSE = PlatformLib.Boolean.parseBoolean(value);
		} else if (name.equalsIgnoreCase("MenuDebug")) {
			MENU_DEBUG = PlatformLib.Boolean.parseBoolean(value);
		} else if (name.equalsIgnoreCase("DebugFeatures")) {
			DEBUG_FEATURES = PlatformLib.Boolean.parseBoolean(value);
		} else if (name.equalsIgnoreCase("LogHttpPackets")) {
			LOG_HTTP_PACKETS = PlatformLib.Boolean.parseBoolean(value);
		} else if (name.equalsIgnoreCase("HttpCompress")) {
			HTTP_COMPRESS = PlatformLib.Boolean.parseBoolean(value);
		} else if (name.equalsIgnoreCase("NoFirstUse")) {
			DEBUG_NO_FIRST_USE = PlatformLib.Boolean.parseBoolean(value);
		} else if (name.equalsIgnoreCase("BlowfishPrivateKey")) {
			BLOWFISH_PRIVATE_KEY = value;
		}
	}

	/**
	 * Returns an Intent aimed at the named class. If the name is null or empty, or no class by
	 * that name loads, it returns a bare Intent with no target, so the result is never null. On a
	 * missing class the stack trace is printed whether or not DEBUG is set.
	 */
	public static Intent getMainActivityIntent(final Context context,
			String mainActivityClassName) {
		Intent intent = new Intent();
		if (!TextUtils.isEmpty(mainActivityClassName)) {
			try {
				Class<?> mainActivityClass = Class
						.forName(mainActivityClassName);
				intent = new Intent(context, mainActivityClass);
			} catch (ClassNotFoundException e) {
				if (DEBUG) {
					Log.e(AppConfig.TAG_APP,
							"getMainActivityIntent ClassNotFoundException " + e.getMessage());
				}
				e.printStackTrace();
			}
		}
		return intent;
	}

	/**
	 * Gets the intent for the application main activity
	 * 
	 * @param context
	 *            the Context
	 * @return the Intent of main activity
	 */
	public static Intent getMainActivityIntent(final Context context) {
		// parameter has no key for MAIN_ACTIVITY_CLASS_NAME, so it changes only if code assigns
		// the static field.
		return getMainActivityIntent(context, MAIN_ACTIVITY_CLASS_NAME);
	}

}
