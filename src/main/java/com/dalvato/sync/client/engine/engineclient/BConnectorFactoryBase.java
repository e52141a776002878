/*
 * Gives each syncable data kind an integer id, a sync database path and an HTTP header name, and
 * converts between them through three if/else chains. The id constants are single bits, and the
 * path and header pair for each kind sits in a private TDbName record. getVoxDefaultDataBaseId
 * turns a path into an id, and the two public lookups turn an id back into a path or a header
 * name. newConnector creates a connector from a class name through reflection, and
 * newConnectorParameter builds the parameter object that matches an id.
 */
package com.dalvato.sync.client.engine.engineclient;

import android.content.Context;
import android.util.Log;

import com.dalvato.app.AppConfig;
import com.dalvato.service.devices.AndroidDeviceFactory;
import com.dalvato.sync.client.connector.TConnectorParameters;
import com.dalvato.sync.client.connector.pim.TPimConnectorParameters;

import java.util.Map;

/**
 * This base class lets add connector to the application
 */
public abstract class BConnectorFactoryBase implements IConnectorFactory {

	/**
	 * Prefix added to the log messages written by newConnector.
	 */
	protected static final String TAG = "BConnectorFactory - ";

	/**
	 * Ids are distinct powers of two from 2 up to 1 << 20, so the value 1 is never an id; the
	 * lookups below compare with ==, so a value combining two bits, such as CONTACT | SMS (2 | 64
	 * = 66), matches no branch.
	 */
	public static final int CONTACT = 1 << 1;

	public static final int FILE = 1 << 2;

	public static final int ALBUM = 1 << 3;
	
	public static final int LIST = 1 << 4;

	public static final int SN = 1 << 5;

	public static final int SMS = 1 << 6;

	public static final int APPS = 1 << 7;

	public static final int MESSAGE = 1 << 8;

	public static final int PROFILE = 1 << 9;

	public static final int FEED = 1 << 10;

	public static final int EVENT = 1 << 11;

	public static final int PHOTO = 1 << 12;

	public static final int VIDEO = 1 << 13;

	public static final int PHOTO_THUMBNAIL = 1 << 14;

	public static final int VIDEO_THUMBNAIL = 1 << 15;

	public static final int CONVERSATION_BROWSING = 1 << 16;

	public static final int SMS_BROWSING = 1 << 17;

	public static final int SETTINGS = 1 << 18;
	
	public static final int PHOTO_VIDEO = 1 << 19;
	
	public static final int PHOTO_VIDEO_THUMBNAIL = 1 << 20;

	/**
	 * Pair holding, for one data kind, the path matched by getVoxDefaultDataBaseId and the name
	 * returned by getVoxDefaultHTTPHeaderDBName.
	 */
	private static class TDbName {

		String syncDbName;

		String HTTPHeaderName;

		public TDbName(String a_syncDbName, String a_HTTPHeaderName) {

			syncDbName = a_syncDbName;
			HTTPHeaderName = a_HTTPHeaderName;
		}
	}

	private static final TDbName CONTACT_SYNC_NAME = new TDbName("./Address",
			"contact");

	/**
	 * LIST and FILE share the path ./Files, and FILE also shares the header name photo with PHOTO,
	 * so neither field on its own identifies one kind.
	 */
	private static final TDbName LIST_SYNC_NAME = new TDbName("./Files",
			"list");

	private static final TDbName FILE_SYNC_NAME = new TDbName("./Files",
			"photo");

	private static final TDbName ALBUM_SYNC_NAME = new TDbName("./Albums",
			"folder");

	private static final TDbName SN_SYNC_NAME = new TDbName("./Account",
			"socialnetwork");

	private static final TDbName SMS_SYNC_NAME = new TDbName("./Sms", "sms");

	private static final TDbName APPS_SYNC_NAME = new TDbName("./App", "apps");

	private static final TDbName MESSAGE_SYNC_NAME = new TDbName("./Messages",
			"messages");

	private static final TDbName PROFILE_SYNC_NAME = new TDbName("./Profile",
			"profile");

	private static final TDbName FEED_SYNC_NAME = new TDbName("./Feeds",
			"feeds");

	private static final TDbName EVENT_SYNC_NAME = new TDbName("./Event",
			"event");

	private static final TDbName PHOTO_SYNC_NAME = new TDbName("./Photo",
			"photo");

	private static final TDbName VIDEO_SYNC_NAME = new TDbName("./Video",
			"video");

	/**
	 * All three thumbnail kinds and LIST use the header name list.
	 */
	private static final TDbName PHOTO_THUMBNAIL_SYNC_NAME = new TDbName(
			"./PhotoThumbnail", "list");

	private static final TDbName VIDEO_THUMBNAIL_SYNC_NAME = new TDbName(
			"./VideoThumbnail", "list");

	private static final TDbName CONVERSATION_BROWSING_SYNC_NAME = new TDbName(
			"./Conversation", "sms");

	/**
	 * SMS_BROWSING reuses the ./Sms path of SMS.
	 */
	private static final TDbName SMS_BROWSING_SYNC_NAME = new TDbName(
			"./Sms", "sms");

	private static final TDbName SETTINGS_SYNC_NAME = new TDbName(
			"./Settings", "settings");
	
	private static final TDbName PHOTO_VIDEO_SYNC_NAME = new TDbName(
			"./PhotoVideo", "photovideo");
	
	private static final TDbName PHOTO_VIDEO_THUMBNAIL_SYNC_NAME = new TDbName(
			"./PhotoVideoThumbnail", "list");

	/**
	 * Returns the database id matching the given sync database name, or -1.
	 */
	protected static int getVoxDefaultDataBaseId(String a_DbName) {
		// Starts at -1, so a path that matches no entry returns -1; a null a_DbName throws
		// NullPointerException at the first equalsIgnoreCase call.
		int l_DataBaseId = -1;
		// Tests run in this order and the first match wins, so ./Files yields FILE rather than
		// LIST, and ./Sms yields SMS rather than SMS_BROWSING; matching ignores case, so ./address
		// also yields CONTACT.
		if (a_DbName.equalsIgnoreCase(CONTACT_SYNC_NAME.syncDbName)) {
			l_DataBaseId = CONTACT;
		} else if (a_DbName.equalsIgnoreCase(FILE_SYNC_NAME.syncDbName)) {
			l_DataBaseId = FILE;
		} else if (a_DbName.equalsIgnoreCase(ALBUM_SYNC_NAME.syncDbName)) {
			l_DataBaseId = ALBUM;
		} else if (a_DbName.equalsIgnoreCase(SN_SYNC_NAME.syncDbName)) {
			l_DataBaseId = SN;
		} else if (a_DbName.equalsIgnoreCase(SMS_SYNC_NAME.syncDbName)) {
			l_DataBaseId = SMS;
		} else if (a_DbName.equalsIgnoreCase(APPS_SYNC_NAME.syncDbName)) {
			l_DataBaseId = APPS;
		} else if (a_DbName.equalsIgnoreCase(MESSAGE_SYNC_NAME.syncDbName)) {
			l_DataBaseId = MESSAGE;
		} else if (a_DbName.equalsIgnoreCase(PROFILE_SYNC_NAME.syncDbName)) {
			l_DataBaseId = PROFILE;
		} else if (a_DbName.equalsIgnoreCase(FEED_SYNC_NAME.syncDbName)) {
			l_DataBaseId = FEED;
		} else if (a_DbName.equalsIgnoreCase(EVENT_SYNC_NAME.syncDbName)) {
			l_DataBaseId = EVENT;
		} else if (a_DbName.equalsIgnoreCase(PHOTO_SYNC_NAME.syncDbName)) {
			l_DataBaseId = PHOTO;
		} else if (a_DbName.equalsIgnoreCase(VIDEO_SYNC_NAME.syncDbName)) {
			l_DataBaseId = VIDEO;
		} else if (a_DbName.equalsIgnoreCase(PHOTO_THUMBNAIL_SYNC_NAME.syncDbName)) {
			l_DataBaseId = PHOTO_THUMBNAIL;
		} else if (a_DbName.equalsIgnoreCase(VIDEO_THUMBNAIL_SYNC_NAME.syncDbName)) {
			l_DataBaseId = VIDEO_THUMBNAIL;
		} else if(a_DbName.equalsIgnoreCase(CONVERSATION_BROWSING_SYNC_NAME.syncDbName)) {
			l_DataBaseId = CONVERSATION_BROWSING;
		} else if(a_DbName.equalsIgnoreCase(SMS_BROWSING_SYNC_NAME.syncDbName)) {
			l_DataBaseId = SMS_BROWSING;
		}else if(a_DbName.equalsIgnoreCase(SETTINGS_SYNC_NAME.syncDbName)) {
			l_DataBaseId = SETTINGS;
		} else if (a_DbName.equalsIgnoreCase(LIST_SYNC_NAME.syncDbName)) {
			l_DataBaseId = LIST;
		} else if(a_DbName.equalsIgnoreCase(PHOTO_VIDEO_SYNC_NAME.syncDbName)) {
			l_DataBaseId = PHOTO_VIDEO;
		} else if(a_DbName.equalsIgnoreCase(PHOTO_VIDEO_THUMBNAIL_SYNC_NAME.syncDbName)) {
			l_DataBaseId = PHOTO_VIDEO_THUMBNAIL;
		}
		return l_DataBaseId;
	}

	public static String getVoxDefaultDataBaseName(int a_DbId) {
		// Stays null for any id that has no branch, including the -1 that getVoxDefaultDataBaseId
		// returns, so the result can be null.
		String l_DataBaseId = null;
		// Ids are compared by exact value, and each of the twenty ids appears in exactly one
		// branch of this chain.
		if (a_DbId == CONTACT) {
			l_DataBaseId = CONTACT_SYNC_NAME.syncDbName;
		} else if (a_DbId == FILE) {
			l_DataBaseId = FILE_SYNC_NAME.syncDbName;
		} else if (a_DbId == ALBUM) {
			l_DataBaseId = ALBUM_SYNC_NAME.syncDbName;
		} else if (a_DbId == LIST) {
			l_DataBaseId = LIST_SYNC_NAME.syncDbName;
		} else if (a_DbId == SN) {
			l_DataBaseId = SN_SYNC_NAME.syncDbName;
		} else if (a_DbId == SMS) {
			l_DataBaseId = SMS_SYNC_NAME.syncDbName;
		} else if (a_DbId == APPS) {
			l_DataBaseId = APPS_SYNC_NAME.syncDbName;
		} else if (a_DbId == MESSAGE) {
			l_DataBaseId = MESSAGE_SYNC_NAME.syncDbName;
		} else if (a_DbId == PROFILE) {
			l_DataBaseId = PROFILE_SYNC_NAME.syncDbName;
		} else if (a_DbId == FEED) {
			l_DataBaseId = FEED_SYNC_NAME.syncDbName;
		} else if (a_DbId == EVENT) {
			l_DataBaseId = EVENT_SYNC_NAME.syncDbName;
		} else if (a_DbId == PHOTO) {
			l_DataBaseId = PHOTO_SYNC_NAME.syncDbName;
		} else if (a_DbId == VIDEO) {
			l_DataBaseId = VIDEO_SYNC_NAME.syncDbName;
		} else if (a_DbId == PHOTO_THUMBNAIL) {
			l_DataBaseId = PHOTO_THUMBNAIL_SYNC_NAME.syncDbName;
		} else if (a_DbId == VIDEO_THUMBNAIL) {
			l_DataBaseId = VIDEO_THUMBNAIL_SYNC_NAME.syncDbName;
		} else if(a_DbId == CONVERSATION_BROWSING) {
			 l_DataBaseId = CONVERSATION_BROWSING_SYNC_NAME.syncDbName;
		} else if(a_DbId == SMS_BROWSING){
			 l_DataBaseId = SMS_BROWSING_SYNC_NAME.syncDbName;		
		} else if(a_DbId == SETTINGS){
			l_DataBaseId = SETTINGS_SYNC_NAME.syncDbName;
		} else if(a_DbId == PHOTO_VIDEO){
			l_DataBaseId = PHOTO_VIDEO_SYNC_NAME.syncDbName;
		} else if(a_DbId == PHOTO_VIDEO_THUMBNAIL){
			l_DataBaseId = PHOTO_VIDEO_THUMBNAIL_SYNC_NAME.syncDbName;
		}
		return l_DataBaseId;
	}

	public static String getVoxDefaultHTTPHeaderDBName(int a_DbId) {
		// Same chain as getVoxDefaultDataBaseName but reads the header field; for example FILE (4)
		// and PHOTO (4096) both give photo, and unknown ids give null.
		String l_HTTPHeaderDBName = null;
		if (a_DbId == CONTACT) {
			l_HTTPHeaderDBName = CONTACT_SYNC_NAME.HTTPHeaderName;
		} else if (a_DbId == FILE) {
			l_HTTPHeaderDBName = FILE_SYNC_NAME.HTTPHeaderName;
		} else if (a_DbId == ALBUM) {
			l_HTTPHeaderDBName = ALBUM_SYNC_NAME.HTTPHeaderName;
		} else if (a_DbId == LIST) {
			l_HTTPHeaderDBName = LIST_SYNC_NAME.HTTPHeaderName;
		} else if (a_DbId == SN) {
			l_HTTPHeaderDBName = SN_SYNC_NAME.HTTPHeaderName;
		} else if (a_DbId == SMS) {
			l_HTTPHeaderDBName = SMS_SYNC_NAME.HTTPHeaderName;
		} else if (a_DbId == APPS) {
			l_HTTPHeaderDBName = APPS_SYNC_NAME.HTTPHeaderName;
		} else if (a_DbId == MESSAGE) {
			l_HTTPHeaderDBName = MESSAGE_SYNC_NAME.HTTPHeaderName;
		} else if (a_DbId == PROFILE) {
			l_HTTPHeaderDBName = PROFILE_SYNC_NAME.HTTPHeaderName;
		} else if (a_DbId == FEED) {
			l_HTTPHeaderDBName = FEED_SYNC_NAME.HTTPHeaderName;
		} else if (a_DbId == EVENT) {
			l_HTTPHeaderDBName = EVENT_SYNC_NAME.HTTPHeaderName;
		} else if (a_DbId == PHOTO) {
			l_HTTPHeaderDBName = PHOTO_SYNC_NAME.HTTPHeaderName;
		} else if (a_DbId == VIDEO) {
			l_HTTPHeaderDBName = VIDEO_SYNC_NAME.HTTPHeaderName;
		} else if (a_DbId == PHOTO_THUMBNAIL) {
			l_HTTPHeaderDBName = PHOTO_THUMBNAIL_SYNC_NAME.HTTPHeaderName;
		} else if (a_DbId == VIDEO_THUMBNAIL) {
			l_HTTPHeaderDBName = VIDEO_THUMBNAIL_SYNC_NAME.HTTPHeaderName;
		} else if(a_DbId == CONVERSATION_BROWSING) {
			l_HTTPHeaderDBName = CONVERSATION_BROWSING_SYNC_NAME.HTTPHeaderName;
		} else if(a_DbId == SMS_BROWSING){
			l_HTTPHeaderDBName = SMS_BROWSING_SYNC_NAME.HTTPHeaderName;		
		} else if(a_DbId == SETTINGS){
			l_HTTPHeaderDBName = SETTINGS_SYNC_NAME.HTTPHeaderName;
		}else if(a_DbId == PHOTO_VIDEO){
			l_HTTPHeaderDBName = PHOTO_VIDEO_SYNC_NAME.HTTPHeaderName;
		} else if(a_DbId == PHOTO_VIDEO_THUMBNAIL){
			l_HTTPHeaderDBName = PHOTO_VIDEO_THUMBNAIL_SYNC_NAME.HTTPHeaderName;
		}
		return l_HTTPHeaderDBName;
	}

	/**
	 * Returns null after any of the three caught reflection failures, which are logged only when
	 * AppConfig.DEBUG is set.
	 */
	public static IDataConnector newConnector(String a_Class) {
		// The system creates a new instance of the specified class object.
		Object t_ClassInstance = null;
		try {
			// a_Class must be a fully qualified class name; Class.newInstance then needs an
			// accessible no-argument constructor, otherwise IllegalAccessException or
			// InstantiationException is thrown and caught below.
			Class t_Class = Class.forName(a_Class);
			t_ClassInstance = t_Class.newInstance();
		} catch (IllegalAccessException ex) {
			if (AppConfig.DEBUG) {
				Log.v("SYNCBACKUP", TAG + "IllegalAccessException : ", ex);
			}
		} catch (InstantiationException ex) {
			if (AppConfig.DEBUG) {
				Log.v("SYNCBACKUP", TAG + "InstantiationException : ", ex);
			}
		} catch (ClassNotFoundException ex) {
			if (AppConfig.DEBUG) {
				Log.v("SYNCBACKUP", TAG + "ClassNotFoundException : ", ex);
			}
		}
		if (null == t_ClassInstance) {
			return null;
		}
		// The cast has no check before it: an instance of a class that does not implement
		// IDataConnector raises ClassCastException here, and this method does not catch it.
		return (IDataConnector) t_ClassInstance;
	}

	/**
	 * Returns null for every id without a case, including FILE, ALBUM, LIST, the photo, video and
	 * thumbnail kinds, both browsing kinds, SETTINGS and -1.
	 */
	public static TConnectorParameters newConnectorParameter(int a_DbId,
			Object a_Context, String a_Name, boolean a_Flag, Map a_strParams) {
		TConnectorParameters l_Parameters = null;
		// Case labels must be compile-time constants, which the static final ids above are.
		switch (a_DbId) {
		case CONTACT:
		case EVENT:
			// For CONTACT and EVENT, a_Context must be an Android Context, otherwise the cast
			// throws ClassCastException; a_Flag is ignored here, and the PIM parameters get the
			// negation of the device's reverseFormattedName result instead, so a device returning
			// true passes false.
			boolean l_FormatSwitch = AndroidDeviceFactory
					.createDevice((Context) a_Context).reverseFormattedName();
			l_Parameters = new TPimConnectorParameters(a_Context, a_Name,
					!l_FormatSwitch, a_strParams);
			break;
		case APPS:
		case SN:
		case SMS:
		case MESSAGE:
		case PROFILE:
		case FEED:
			// Only this group uses a_Flag; with no break after it, control falls into the empty
			// PHOTO group and reaches the shared break without changing l_Parameters.
			l_Parameters = new TConnectorParameters(a_Context, a_Flag,
					a_strParams);
		case PHOTO:
		case PHOTO_THUMBNAIL:
		case VIDEO:
		case VIDEO_THUMBNAIL:
		default:
			break;
		}
		return l_Parameters;
	}

}
