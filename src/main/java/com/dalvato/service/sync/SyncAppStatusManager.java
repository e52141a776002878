/*
 * Tracks the backup service's application status held on the server and turns it into follow-up
 * actions. onCreate restores the cached status from preferences, reads its configuration
 * parameters, makes sure server settings exist and registers a private broadcast receiver, which
 * onDestroy unregisters. Other components send get, reset, reset-and-get or blacklist broadcasts
 * through the static helpers. The receiver handles the get and reset actions on new threads; for a
 * get, the inner BAppStatus fetches the code over HTTP with retries, picking the mobile or wifi
 * URL and headers. The result is cached as "AppStatus" and "ReadAppStatus" and broadcast out,
 * followed by launch-mode intents that decide contact deletion, SIM import and sync launch. Fields
 * such as _appStatus, _readAppStatus, _newAppStatus and _getAppStatus are shared by those threads
 * without locking.
 */
package com.dalvato.service.sync;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.Log;

import com.ixvoza.addressbook.R;
import com.dalvato.app.AppConfig;
import com.dalvato.http.BBasicTransportParams;
import com.dalvato.http.BHttpException;
import com.dalvato.http.BHttpUtils;
import com.dalvato.http.BTransportParamsFactory;
import com.dalvato.service.BAbstractServiceComponent;
import com.dalvato.service.IServiceManager;
import com.dalvato.service.ServiceParserConfig;
import com.dalvato.service.ShareObject;
import com.dalvato.service.impl.PhoneStateManager;
import com.dalvato.sync.client.provider.SyncProvider;
import com.dalvato.tools.PreferencesManager;
import com.dalvato.util.PlatformLib;

import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Service that retrieve application status with backup
 */
public class SyncAppStatusManager extends BAbstractServiceComponent
{
	public static final String SYNC_APP_STATUS_SHARE_OBJECT = "SyncAppStatusShareObject";
	public static final String NAME = "SyncAppStatusManager";

	/**
	 * The receiver listens for this action and the reset-and-get, reset and blacklist actions;
	 * ACTION_SET_APP_STATUS is never received here, it is only broadcast after each read.
	 */
	public static final String ACTION_GET_APP_STATUS = "com.dalvato.syncappstatusmanager.vodafoneaddressbookbackup.actiongetappstatus";
	public static final String ACTION_RESET_AND_GET_APP_STATUS = "com.dalvato.syncupappstatusmanager.vodafoneaddressbookbackup.actionresetandgetappstatus";
	public static final String ACTION_RESET = "com.dalvato.syncappstatusmanager.vodafoneaddressbookbackup.actionappstatusreset";
	/**
	 * Sent after every get request with the resulting code, including negative error codes, in the
	 * PARAM_APP_STATUS_CODE int extra.
	 */
	public static final String ACTION_SET_APP_STATUS = "com.dalvato.syncappstatusmanager.vodafoneaddressbookbackup.actionsetappstatus";
	public static final String ACTION_SET_BLACKLISTED_STATUS = "com.dalvato.syncappstatusmanager.vodafoneaddressbookbackup.actionsetblacklistedstatus";
	public static final String PARAM_APP_STATUS_CODE = "appstatuscode";

	// Service ok
	public static final int APP_STATUS_DEFAULT_VALUE = 0;
	// Service OK : a smartphone
	public static final int APP_STATUS_MOBILE = 51;
	// Service OK : data
	public static final int APP_STATUS_BASIC = 50;
	/**
	 * A read of this code makes the receiver ask for contact deletion, SIM import and a sync
	 * launch; like any value from 1 to 12 it also ends repeated server reads.
	 */
	public static final int APP_STATUS_NOT_FOUND = 1;
	// Service not subscribed
	public static final int APP_STATUS_BLACKLISTED = 2;
	// Service in pending state (others user)
	public static final int APP_STATUS_NAB = 3;
	// Service in pending state (others user)
	public static final int APP_STATUS_PIM = 4;
	// other value
	public static final int APP_STATUS_ERROR = 0;
	// checking App Status
	public static final int APP_STATUS_CHECKING = -1;
	// No status associated
	public static final int APP_STATUS_UNKNOWN = -2;
	// Error in reading APP status during roaming
	public static final int APP_STATUS_ERR_ROAMING = -3;
	// Error in reading APP status, wrong header credentials
	public static final int APP_STATUS_ERR_UNAUTHORIZED = -4;
	// Error in reading APP status, access forbidden
	public static final int APP_STATUS_ERR_FORBIDDEN = -5;

	/**
	 * No switch case matches this value, so it takes the default branch; being above 12 it leaves
	 * ReadAppStatus true, so the next request queries the server again.
	 */
	public static final int APP_STATUS_ROAMING = 100;
	// Token expires soon
	public static final int APP_STATUS_RENEW_TOKEN = 101;
	// Token expired
	public static final int APP_STATUS_TOKEN_EXPIRED = 102;

	// For debugging purpose : force app status
	public static final boolean DEBUG_APP_STATUS = false;
	public static final byte[] DEBUG_APP_STATUS_DATA = new byte[] {0,0,0,1, 2,0,0,0,1,97};
	public static int DEBUG_APP_STATUS_VALUE = 1;

	// Status code changed during AppStatus update.
	public static final int BAD_APP_STATUS = 101;

	private static final String TAG = "SyncAppStatusManager - ";

	/**
	 * Taken from the database providers under "SyncShareObject" and used for credentials, the wifi
	 * token, the client id and notifications; readAppStatus and BAppStatus call it directly, so it
	 * must be present before any status read.
	 */
	private SyncManager.SyncShareObject mSyncManager;

	/**
	 * Class name passed to BTransportParamsFactory.create for each HTTP request; read from the
	 * "TransportParamsClassName" parameter.
	 */
	private String _TransportParamsClassName;

	private Context mContext = null;
	private boolean mRegistered = false;
	/**
	 * When true, the next read goes to the server; it is persisted as "ReadAppStatus", set false
	 * once a code from 1 to 12 arrives, and set true again by reset and by the blacklist action.
	 */
	private boolean _readAppStatus = true;
	/**
	 * Last stored status code, persisted as "AppStatus"; error codes never overwrite it.
	 */
	private int _appStatus;
	/**
	 * Non-null only while a server read runs; both getAppStatus and readAppStatus treat it as a
	 * busy marker and answer APP_STATUS_CHECKING.
	 */
	private BAppStatus _getAppStatus;
	/**
	 * True only when the most recent read changed the stored code; the default-value branch of the
	 * receiver uses it to decide whether to launch sync.
	 */
	private boolean _newAppStatus = false;
	/**
	 * Only the literal "false" (any case) in "LaunchSyncOnAppStatusResult" turns this off; a
	 * missing value keeps it true.
	 */
	private boolean mbLaunchSyncOnAppStatusResult = true;
	/**
	 * Same parsing rule as above, from "EnableFirstUseAppStatusOverWifi"; consulted by
	 * isAppStatusEnable.
	 */
	private boolean mbEnableFirstUseAppStatusOverWifi = true;
	/**
	 * Mobile status URL; the wifi URL below falls back to it when empty.
	 */
	private String mAppStatusServerUrl = null;
	private String mAppStatusServerUrlWifi = null;
	/**
	 * When true, an expired token only blocks the sync launch and no popup activity is started.
	 */
	private boolean mbModeSilent = false;
	/**
	 * Socket read timeout in milliseconds (15 s); the connection timeout is set separately to 60
	 * s.
	 */
	public static int                    SERVICE_STATUS_TIMEOUT      = 15*1000;

	@Override
	public void onCreate(IServiceManager a_ServiceManager, ServiceParserConfig.TServiceParameters a_Parameters, Map a_DatabaseProviders)
	{
		mContext = (Context)a_ServiceManager.getContext();

		// Defaults true and 0 mean that a fresh install has no cached status and its first request
		// goes to the server.
		_readAppStatus = PreferencesManager.getBoolean(mContext, PreferencesManager.PREFS_SRV_NAME, "ReadAppStatus", true);
		_appStatus = PreferencesManager.getInt(mContext, PreferencesManager.PREFS_SRV_NAME, "AppStatus", 0);

		// Fetched before any URL handling because checkServerInfo and every later read depend on
		// this object being set.
		mSyncManager = (SyncManager.SyncShareObject)a_DatabaseProviders.get("SyncShareObject");

		mAppStatusServerUrl = a_Parameters.get("AppStatusServerUrl");
		if (mAppStatusServerUrl != null && AppConfig.DEBUG) 
		{
			Log.d("VODAFONEBACKUP", TAG + "mAppStatusServerUrl " + mAppStatusServerUrl);
		}

		mAppStatusServerUrlWifi = a_Parameters.get("AppStatusServerUrlWifi");
		if (mAppStatusServerUrlWifi != null && AppConfig.DEBUG) 
		{
			Log.d("VODAFONEBACKUP", TAG + "mAppStatusServerUrlWifi " + mAppStatusServerUrlWifi);
		}

		String strModeSilent = a_Parameters.get("ModeSilent");
		if(strModeSilent != null)
		{
			// Parsed only when present, so an absent "ModeSilent" leaves the popup enabled.
			mbModeSilent = PlatformLib.Boolean.parseBoolean(strModeSilent);
		}

		// Runs after both URLs are loaded, since it copies them into the stored server settings
		// when those are missing or empty.
		checkServerInfo();

		String tmp;
		tmp = a_Parameters.get("LaunchSyncOnAppStatusResult");
		if(AppConfig.DEBUG)
		{
			Log.v("VODAFONEBACKUP_SRV", TAG + "onCreate - LaunchSyncOnAppStatusResult = " + tmp + " in ServiceFactory.xml");
		}
		// Example: "FALSE" gives false, while null, "no" or "0" all give true.
		if(tmp != null && tmp.equalsIgnoreCase("false"))
		{
			mbLaunchSyncOnAppStatusResult = false;
		}
		else
		{
			mbLaunchSyncOnAppStatusResult = true;
		}

		if(AppConfig.DEBUG)
		{
			Log.v("VODAFONEBACKUP_SRV", TAG + "onCreate => mbLaunchSyncOnAppStatusResult = " + mbLaunchSyncOnAppStatusResult);
		}

		tmp = a_Parameters.get("EnableFirstUseAppStatusOverWifi");
		if(AppConfig.DEBUG)
		{
			Log.v("VODAFONEBACKUP_SRV", TAG + "onCreate - EnableFirstUseAppStatusOverWifi = " + tmp + " in ServiceFactory.xml");
		}
		if(tmp != null && tmp.equalsIgnoreCase("false"))
		{
			mbEnableFirstUseAppStatusOverWifi = false;
		}
		else
		{
			mbEnableFirstUseAppStatusOverWifi = true;
		}

		if(AppConfig.DEBUG)
		{
			Log.v("VODAFONEBACKUP_SRV", TAG + "onCreate => mbEnableFirstUseAppStatusOverWifi = " + mbEnableFirstUseAppStatusOverWifi);
		}
		_TransportParamsClassName = a_Parameters.get("TransportParamsClassName");
		if(AppConfig.DEBUG)
		{
			Log.v("VODAFONEBACKUP_SRV", TAG + "onCreate => TransportParamsClassName = " + _TransportParamsClassName);
		}

		// Registered last so that no broadcast can reach the receiver before the fields above are
		// initialised.
		registerContentObserver();
	} // End of onCreate


	@Override
	public void onUpgrade(int a_OldVersion, int a_NewVersion)
	{
		//Nothing
	}

	@Override
	public void onStart(Object a_Params)
	{
		//Nothing
	}

	@Override
	public Object onBind(Object a_Params)
	{
		return null;
	}

	@Override
	public void onDestroy()
	{
		// The flag keeps onDestroy from unregistering a receiver that was never registered.
		if (mRegistered)
		{
			unregisterContentObserver();
			mRegistered = false;
		}
	}

	@Override
	public boolean isStarted()
	{
		return true;
	}

	@Override
	public List getDatabaseComponents()
	{
		return null;
	}

	@Override
	public ShareObject getShareObject()
	{
		return null;
	}

	public interface AppStatusState
	{
		public int getStatus();
	}

	/**
	 * registration
	 */
	private void registerContentObserver()
	{
		IntentFilter intentFilter  = new IntentFilter(ACTION_GET_APP_STATUS);
		intentFilter.addAction(ACTION_RESET_AND_GET_APP_STATUS);
		intentFilter.addAction(ACTION_RESET);
		intentFilter.addAction(ACTION_SET_BLACKLISTED_STATUS);
		// From API 33 the receiver is registered as not exported; on older versions only senders
		// holding AppConfig.PERMISSION_BROADCAST can reach it.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
		{
			mContext.registerReceiver(mBroadcastReceiver, intentFilter, Context.RECEIVER_NOT_EXPORTED);
		}
		else
		{
			mContext.registerReceiver(mBroadcastReceiver, intentFilter, AppConfig.PERMISSION_BROADCAST, null);
		}

		mRegistered = true;
	} // End of registerContentObserver

	/**
	 * unregister the broadcast receiver
	 */
	private void unregisterContentObserver()
	{
		mContext.unregisterReceiver(mBroadcastReceiver);
	} // End of unregisterContentObserver

	/**
	 * first use of the application
	 */
	private boolean isFirstUse()
	{
		// Defaults to true, so a missing "firstLaunch" preference counts as first use; reset and
		// the blacklist action write it back to true.
		boolean firstuse = PreferencesManager.getBoolean(mContext, PreferencesManager.PREFS_NAME, "firstLaunch", true);
		if(AppConfig.DEBUG)
		{
			Log.v("VODAFONEBACKUP_SRV", TAG + "isFirstUse - firstuse = " + firstuse);
		}
		return firstuse;
	}

	/**
	 * Whether the AppStatus may be requested (not over wifi during first use unless enabled)
	 * @param a_Context
	 */
	private boolean isAppStatusEnable(Context a_Context)
	{
		// Returns false only when all four terms fail: the first-use wifi option is off, it is
		// first use, AppConfig.FIRSTUSE_ENABLE_WIFI is false and the device is on wifi; in that
		// case get requests are dropped.
		return (mbEnableFirstUseAppStatusOverWifi || !isFirstUse() || AppConfig.FIRSTUSE_ENABLE_WIFI || !PhoneStateManager.isWifiNetWork(a_Context));
	}

	/**
	 * Broadcast blacklisted status
	 * @param a_Context
	 */
	public static void setBlacklistedStatus(Context a_Context)
	{
		// A null context is ignored silently; the other static helpers follow the same rule.
		if(a_Context != null)
		{
			Intent i = new Intent(ACTION_SET_BLACKLISTED_STATUS);
			a_Context.sendBroadcast(i);
		}
	}

	/**
	 * Internal set status
	 */
	private void setBlacklistedStatusSettings()
	{
		// Automatic backup not available...
		// And import SIM contacts
		Intent intent = new Intent("com.dalvato.SyncFirstUseManager.vodafoneaddressbookbackup.LAUNCH_MODE");
		// These extras ask the first-use launch mode to disable automatic sync, keep existing
		// contacts and import SIM contacts.
		intent.putExtra("disableautosync", true);
		intent.putExtra("deletecontacts", false);
		intent.putExtra("simimport", true);
		mContext.sendBroadcast(intent);
	}

	/**
	 * Request AppStatus to server
	 * @param a_Context
	 */
	public static void getAppStatus(Context a_Context)
	{
		if(a_Context != null)
		{
			Intent i = new Intent(ACTION_GET_APP_STATUS);
			a_Context.sendBroadcast(i);
		}
	}

	public static void resetAndGetAppStatus(Context a_Context)
	{
		if(a_Context != null)
		{
			Intent i = new Intent(ACTION_RESET_AND_GET_APP_STATUS);
			a_Context.sendBroadcast(i);
		}
	}

	/**
	 * The flag is written before the broadcast, so the receiver thread reads it; passing false
	 * makes the read return the cached code without a network call.
	 */
	public static void getAppStatus(Context a_Context, boolean a_ForceReadAppStatus)
	{
		// Force the read AppStatus from SyncAppStatusService, instead of a PreferencesManager
		PreferencesManager.setBoolean(a_Context, PreferencesManager.PREFS_SRV_NAME, "ReadAppStatus", a_ForceReadAppStatus);
		getAppStatus(a_Context);
	}


	/**
	 * To get the App Status server side.<BR>
	 * @return the AppStatus, or APP_STATUS_CHECKING if a check is already running
	 */
	private int getAppStatus()
	{
		int appStatus = -1;
		// Answers APP_STATUS_CHECKING at once while another read holds _getAppStatus;
		// readAppStatus checks the same marker again.
		if(null != _getAppStatus)
		{
			// Limitation: The AppStatus isn't thread safe
			if (AppConfig.DEBUG)
			{
				Log.v("VODAFONEBACKUP", "SyncAppStatusService - already checking appStatus");
			}

			appStatus = APP_STATUS_CHECKING;
		}
		else
		{
			appStatus = readAppStatus();
		}

		return appStatus;
	} // End of getAppStatus()

	/**
	 * To read the App Status client side. On server side if needed.<BR>
	 * @return the AppStatus, or APP_STATUS_CHECKING if a check is already running
	 */
	private int readAppStatus()
	{
		if (AppConfig.DEBUG)
		{
			Log.v("VODAFONEBACKUP", "SyncAppStatusManager - checkAppStatus");
		}
		int newAppStatusVal;

		if(null != _getAppStatus)
		{
			// Limitation: The AppStatus isn't thread safe
			if (AppConfig.DEBUG)
			{
				Log.v("VODAFONEBACKUP", "SyncAppStatusManager - checkAppStatus already checking appStatus");
			}

			newAppStatusVal = APP_STATUS_CHECKING;
		}
		else
		{
			// Read if needed
			_readAppStatus = PreferencesManager.getBoolean(mContext, PreferencesManager.PREFS_SRV_NAME , "ReadAppStatus", true);

			// If no server read is needed, the cached code is returned and _newAppStatus stays
			// false, so a default-value result does not trigger a sync.
			newAppStatusVal = _appStatus;
			_newAppStatus = false;

			if (_readAppStatus == true)
			{
				// Get the new AppStatus
				_getAppStatus = new BAppStatus(mContext);
				// Called on every server read, before the HTTP request is made.
				mSyncManager.checkAccountSettings();
				newAppStatusVal = _getAppStatus.getAppStatus();
				// Only codes 1 to 12 stop further server reads. Example: 2 stores
				// ReadAppStatus=false and later requests return the cached 2; 51, 0 or -4 leave
				// the flag true, so every request reads again.
				if ((newAppStatusVal > 0) && (newAppStatusVal <= 12))
				{
					_readAppStatus = false;
					// Save the readAppStatus flag
					PreferencesManager.setBoolean(mContext, PreferencesManager.PREFS_SRV_NAME , "ReadAppStatus", _readAppStatus);
				}

				// Check if the AppStatus has been changed
				if ((newAppStatusVal > SyncAppStatusManager.APP_STATUS_CHECKING)
						&& (newAppStatusVal != _appStatus))
				{
					// Reached only for codes above APP_STATUS_CHECKING that differ from the cache.
					// Example: cache 51 and read -4 returns -4 to the caller but keeps 51 stored;
					// cache 0 and read 51 stores 51 and marks it new.
					_appStatus = newAppStatusVal;
					_newAppStatus = true;

					// Save the AppStatus Value
					PreferencesManager.setInt(mContext, PreferencesManager.PREFS_SRV_NAME , "AppStatus", _appStatus);
				}
				else
				{
					if (AppConfig.DEBUG)
					{
						Log.v("VODAFONEBACKUP", "SyncAppStatusManager - appStatus = " + _appStatus + " haven't changed");
					}
				}
				// Releasing the busy marker here lets the next get request start a new server
				// read.
				_getAppStatus = null;

				if (AppConfig.DEBUG)
				{
					Log.v("VODAFONEBACKUP", "SyncAppStatusManager - /checkAppStatus");
				}
			}
		} //End of if(null == _getAppStatus)

		// Either the cached code, a fresh code, or APP_STATUS_CHECKING when a read was already
		// running.
		return newAppStatusVal;
	} // End of checkAppStatus()


	/**
	 * hide notification
	 */
	public void hideNotification()
	{
		// The notification helpers do nothing when the sync object is absent.
		if(mSyncManager != null)
		{
			mSyncManager.hideUISimpleNotification();
		}
	} // End of hideNotification


	/**
	 * show notification
	 */
	public void showNotification(String msg, Intent a_Intent )
	{
		if(mSyncManager != null)
		{
			mSyncManager.showUINotification(msg, a_Intent);
		}
	} // End of showNotification


	/**
	 * show notification with the given id
	 */
	public void showNotification(String msg, Intent a_Intent, int errorId)
	{
		if(mSyncManager != null)
		{
			mSyncManager.showUINotification(msg, a_Intent, errorId);
		}
	} // End of showNotification



	/**
	 * To reset the Service Status.<BR>
	 */
	public static void reset(Context a_Context)
	{
		if(a_Context != null)
		{
			Intent i = new Intent(ACTION_RESET);
			a_Context.sendBroadcast(i);
		}
	}

	/**
	 * To reset the Service Status.<BR>
	 */
	private void reset()
	{
		if (AppConfig.DEBUG)
			Log.v("VODAFONEBACKUP", "SyncAppStatusManager - resetStatus");

		// Both values are also persisted below, so a restarted process sees the reset state.
		_readAppStatus = true;
		_appStatus = APP_STATUS_DEFAULT_VALUE;

		String syncAppStatusServerUrlWifi = getSyncAppStatusServerUrlWifi();
		// The wifi URL getter falls back to the mobile URL, so the token is cleared whenever
		// either URL is configured.
		if(!TextUtils.isEmpty(syncAppStatusServerUrlWifi))
		{
			// Clear the wifi token
			clearWifiToken();
		}
			
		// Save to leave the state even if the process restart.
		PreferencesManager.setBoolean(mContext, PreferencesManager.PREFS_SRV_NAME, "ReadAppStatus", _readAppStatus);
		PreferencesManager.setInt(mContext, PreferencesManager.PREFS_SRV_NAME, "AppStatus", _appStatus);

		// Set the following first use information
		PreferencesManager.setBoolean(mContext, PreferencesManager.PREFS_NAME, "firstLaunch", true);
		// Setting firstLaunch true and termsValidation false makes the first-use flow, including
		// the terms, run again.
		PreferencesManager.setBoolean(mContext, PreferencesManager.PREFS_NAME, "termsValidation", false);

		// Reset the simSwap flag value
		SyncFirstUseManager.resetSimSwap(mContext);
	} // End of resetStatus()

	protected String getSyncAppStatusServerUrl()
	{
		if (mAppStatusServerUrl != null && AppConfig.DEBUG)
			Log.d("VODAFONEBACKUP", TAG + "getSyncAppStatusServerUrl " + mAppStatusServerUrl);
		return mAppStatusServerUrl;
	}

	protected String getSyncAppStatusServerUrlWifi()
	{
		// Example: an empty "AppStatusServerUrlWifi" returns the mobile URL, so wifi requests then
		// use it.
		String ret = (TextUtils.isEmpty(mAppStatusServerUrlWifi) ? mAppStatusServerUrl : mAppStatusServerUrlWifi);
		if (ret != null && AppConfig.DEBUG)
			Log.d("VODAFONEBACKUP", TAG + "getSyncAppStatusServerUrlWifi " + mAppStatusServerUrlWifi);
		return ret;
	}

	/*
	 * Create the server settings or fill in their missing URLs
	 */
	protected boolean checkServerInfo()
	{
		// Always true; the method reports no failure.
		boolean bRet = true;

		// Stored settings take priority over the configured URLs; configuration only fills in what
		// is missing.
		SyncProvider.TSettingsServiceInfo tmpSettings = SyncProvider.TSettingsServiceInfo.getDefault(mContext);

		// The settings doesn't exist
		if(tmpSettings == null)
		{
			// Initialise the URL
			tmpSettings = new SyncProvider.TSettingsServiceInfo(getSyncAppStatusServerUrl(), getSyncAppStatusServerUrlWifi());
			if(AppConfig.DEBUG)	{Log.v("VODAFONEBACKUP_SRV", TAG + "checkServerInfo - create settings");}
			// Creation stores both configured URLs in a single step.
			tmpSettings.create(mContext);
		}
		else
		{
			// Only one URL is repaired per call: if the mobile URL was empty, the wifi URL is not
			// checked until the next call.
			if ((tmpSettings.SyncAppStatusServerUrl == null) || (tmpSettings.SyncAppStatusServerUrl.length() == 0) )
			{
				// Force the URL
				tmpSettings.SyncAppStatusServerUrl = getSyncAppStatusServerUrl();
				tmpSettings.save(mContext);
			}
			else
			{
				if ((tmpSettings.SyncAppStatusServerUrlWifi == null) || (tmpSettings.SyncAppStatusServerUrlWifi.length() == 0) )
				{
					// Force the URL Wifi
					tmpSettings.SyncAppStatusServerUrlWifi = getSyncAppStatusServerUrlWifi();
					tmpSettings.save(mContext);
				}
			}
		} // Settings exist

		return bRet;
	} // End of checkServerInfo()


	/**
	 * One instance is created for each server read and stored in _getAppStatus; _abort is checked
	 * before each attempt, so abort cannot interrupt a request already in progress.
	 */
	public class BAppStatus
	{
		private static final String TAG = "BAppStatus - ";
		private boolean _abort;
		private Context _context;

		public BAppStatus(Context a_Context)
		{
			_context = a_Context;
		}

		/**
		 * Get AppStatus value
		 * @return The status of the service for the subscriber(mobile or not mobile value), -1 if failure, -2 if stopped.
		 */
		public int getAppStatus()
		{
			// Returns a server code, APP_STATUS_CHECKING (-1) on failure, -4 or -5 on HTTP 401 or
			// 403, or APP_STATUS_UNKNOWN (-2) when aborted.
			return readAppStatus();
		}

		/**
		 * Abort read AppStatus
		 */
		public void abort()
		{
			_abort = true;
		}

		/**
		 * Send a request to read the AppStatus
		 */
		private int readAppStatus()
		{
			int appStatus = APP_STATUS_CHECKING;

			// Make sure the server settings exist
			SyncAppStatusManager.this.checkServerInfo();

			// Settings are read again after checkServerInfo, so the stored URLs are used, not the
			// configured ones.
			SyncProvider.TSettingsServiceInfo tmpSettings = SyncProvider.TSettingsServiceInfo.getDefault(_context);

			if ((tmpSettings != null) && (!TextUtils.isEmpty(tmpSettings.SyncAppStatusServerUrl)))
			{
				SyncAppStatusManager.this.showNotification(_context.getString(R.string.service_app_status_started), null);
				// One attempt when areSiteMinderAuthEnabled returns true, three otherwise; only
				// APP_STATUS_CHECKING causes a retry, so a 401 (-4) ends the loop at once.
				int numRetries = 1;
				if (!SyncAppStatusManager.this.mSyncManager.areSiteMinderAuthEnabled())
					numRetries = 3;

				for (int i = 0; i < numRetries; i++)
				{
					if (_abort)
					{
						if (AppConfig.DEBUG)
						{
							Log.v("VODAFONEBACKUP", TAG + "aborted");
						}
						SyncAppStatusManager.this.hideNotification();
						// The notification shown above is hidden before this early return as well.
						return APP_STATUS_UNKNOWN;
					}

					if (AppConfig.DEBUG)
					{
						Log.v("VODAFONEBACKUP", TAG + "readAppStatus with url = " + tmpSettings.SyncAppStatusServerUrl);
					}


					if (AppConfig.DEBUG)
					{
						Log.v("VODAFONEBACKUP", TAG + "readAppStatus with url wifi = " + tmpSettings.SyncAppStatusServerUrlWifi);
					}


					appStatus = httpGetAppStatus(tmpSettings);

					if (appStatus != APP_STATUS_CHECKING)
						break;
				}

				// The progress notification is hidden on every non-aborted path that showed it.
				SyncAppStatusManager.this.hideNotification();
			}
			else
			{
				// With no stored URL the result stays APP_STATUS_CHECKING and no notification is
				// shown.
				Log.e("VODAFONEBACKUP", TAG + "readAppStatus with url NULL ");
			} //End of if (settings != null)

			return appStatus;
		}


		private int httpGetAppStatus(SyncProvider.TSettingsServiceInfo a_Settings)
		{
			int appStatus = APP_STATUS_CHECKING;
			// Without a network connection no request is made and -1 is returned, which the
			// caller's loop retries.
			if (PhoneStateManager.isNetworkConnected(mContext))
			{
				String url = a_Settings.SyncAppStatusServerUrl;
				boolean bIsWifi = false;
				try
				{
					if(PhoneStateManager.isWifiNetWork(mContext))
					{
						if (AppConfig.DEBUG)
						{
							Log.d("VODAFONEBACKUP_SRV", TAG + "httpGetAppStatus Wifi NetWork connected ");
						}
						// On wifi the stored wifi URL is used and the wifi headers are added.
						url = a_Settings.SyncAppStatusServerUrlWifi;
						bIsWifi = true;
					}
					else
					{
						if (AppConfig.DEBUG)
						{
							Log.d("VODAFONEBACKUP_SRV", TAG + "httpGetAppStatus 3G NetWork connected ");
						}
					}

					// An IOException is logged and leaves the result at -1.
					appStatus = httpGetAppStatus(url, bIsWifi);
				}
				catch (IOException e)
				{
					Log.e("VODAFONEBACKUP_SRV", TAG + "httpGetAppStatus IOException " + e.getMessage());
					e.printStackTrace();
				}
			} // End of if(PhoneStateManager.isNetworkConnected(mContext))
			else
			{
				Log.e("VODAFONEBACKUP_SRV", TAG + "httpGetAppStatus NetWork not connected ");
			}

			return appStatus;
		} // End of httpGetAppStatus()


		private int httpGetAppStatus(String a_Url, boolean a_isWifi) throws IOException
		{
			int appStatus;
			try
			{
				// A new transport configuration is built for each attempt.
				BBasicTransportParams oTransportParams = BTransportParamsFactory.create(_TransportParamsClassName);
				oTransportParams.setConnectionTimeout(60000);
				oTransportParams.setSocketTimeout(SERVICE_STATUS_TIMEOUT);
				oTransportParams.setUserAgent(BBasicTransportParams.getUserAgent("ServiceStatus"));

				// An empty content type is set because the request carries no body.
				oTransportParams.setContentType("");

				//add cookies
				oTransportParams.setCookiesEnabled(mSyncManager.areCookiesEnabled());
				oTransportParams.setLogin(mSyncManager.getAccountLogin());
				oTransportParams.setPassword(mSyncManager.getAccountPassword());
				oTransportParams.setMaxAuthAttempts(mSyncManager.getMaxAuthAttempts());

				// Set the headers
				HashMap<String, String> oHashMap = new HashMap<String, String>();
				// The device id and the auth token headers are sent only on wifi, and each only
				// when non-empty.
				if(a_isWifi)
				{
					String temp = getClientID();
					if(!TextUtils.isEmpty(temp))
					{
						if(AppConfig.DEBUG)
						{
							Log.d("VODAFONEBACKUP_SRV", TAG + "httpGetAppStatus setHeader x-vox-deviceid " + temp);
						}
						oHashMap.put("x-vox-deviceid", temp);
					}

					temp = getWifiTokenValue();
					if(!TextUtils.isEmpty(temp))
					{
						if(AppConfig.DEBUG)
						{
							Log.d("VODAFONEBACKUP_SRV", TAG + "httpGetAppStatus setHeader x-vox-auth-token");
						}
						oHashMap.put("x-vox-auth-token", temp);
					}
				}
				// 1 marks wifi transport and 2 mobile transport.
				oTransportParams.transportType(a_isWifi ? 1 : 2);
				TelephonyManager tm = (TelephonyManager)_context.getSystemService(Context.TELEPHONY_SERVICE);
				// Any exception thrown here falls into the generic catch below and yields
				// APP_STATUS_CHECKING.
				String imei = tm.getDeviceId();
				
				if(AppConfig.DEBUG)
				{
					Log.v("VODAFONEBACKUP", TAG + "httpGetAppStatus - imei:" + imei);
				}
				
				if(imei !=null && imei.length() > 0) {
					if(AppConfig.DEBUG)
					{
						Log.v("VODAFONEBACKUP", TAG + "httpGetAppStatus - send imei");
					}
					oHashMap.put("tmo-imei", imei);
				}
				
				oTransportParams.setHeaders(oHashMap);
				// Retries are left to the loop in readAppStatus, so the transport makes a single
				// attempt.
				oTransportParams.setConnectionRetries(0);

				byte[] temp = BHttpUtils.getAsBytes(mContext, a_Url, oTransportParams, null);

				if((temp != null) && (temp.length > 0))
				{
					// Decoded with the platform default charset.
					String answer = new String(temp);

					if (AppConfig.DEBUG)
					{
						Log.w("VODAFONEBACKUP_SRV", TAG + "httpGetAppStatus = " + answer);
					}

					// The body must be a bare integer: "51" gives 51, but " 51\n" throws
					// NumberFormatException because parseInt does not trim, and the result is then
					// -1.
					appStatus = Integer.parseInt(answer);
				}
				else
				{
					// An empty or null body is turned into an exception so that it ends in the
					// generic catch with -1.
					throw new Exception("no status received.");
				}
			}
			catch(NumberFormatException nfe)
			{
				if (AppConfig.DEBUG)
				{
					Log.v("VODAFONEBACKUP_SRV", TAG + "httpGetAppStatus  No status");
				}
				appStatus = APP_STATUS_CHECKING;
			}
			catch (BHttpException e)
			{
				if (AppConfig.DEBUG)
				{
					Log.v("VODAFONEBACKUP_SRV", TAG + "httpGetAppStatus = erreur ", e);
				}
				// Example: 401 gives -4 and 403 gives -5, which stop the retries; 500 gives -1,
				// which is retried.
				if(e.getStatusCode() == 401)
				{
					appStatus = APP_STATUS_ERR_UNAUTHORIZED;
				}
				else if(e.getStatusCode() == 403)
				{
					appStatus = APP_STATUS_ERR_FORBIDDEN;
				}
				else
				{
					appStatus = APP_STATUS_CHECKING;
				}
			}
			catch (Exception e) 
			{
				if (AppConfig.DEBUG)
				{
					Log.v("VODAFONEBACKUP_SRV", TAG + "httpGetAppStatus = erreur ", e);
				}
				appStatus = APP_STATUS_CHECKING;
			}

			return appStatus;
		} // End of httpGetAppStatus()
	}

	private String getWifiTokenValue()
	{
		return mSyncManager.getWifiTokenValue();
	}

	private String getClientID()
	{
		return mSyncManager.getClientID();
	}

	private void clearWifiToken()
	{
		// Clearing the token means wifi requests send no auth token header until a new one is set.
		mSyncManager.setWifiTokenValue(null);
	}


	/**
	 * onReceive runs on the main thread, so the network read and the reset run on new threads; the
	 * blacklist branch runs inline.
	 */
	private BroadcastReceiver mBroadcastReceiver = new BroadcastReceiver()
	{
		public void onReceive(final Context a_Context, Intent a_Intent)
		{
			if (a_Intent.getAction().equalsIgnoreCase(ACTION_GET_APP_STATUS))
			{
				if (AppConfig.DEBUG)
				{
					Log.v("VODAFONEBACKUP_SRV", TAG + "onReceive - action " + ACTION_GET_APP_STATUS);
				}

				// A disabled status drops the request without sending the ACTION_SET_APP_STATUS
				// broadcast.
				if(!isAppStatusEnable(a_Context))
				{
					if (AppConfig.DEBUG)
					{
						Log.v("VODAFONEBACKUP_SRV", TAG + "onReceive - ACTION_GET_APP_STATUS - AppStatus not enabled in wifi during firstuse!");
					}
					return;
				}

				Thread t = new Thread()
				{
					public void run()
					{
						int appStatus = getAppStatus();

						// The code is broadcast for every outcome, before the launch-mode action
						// below is chosen.
						Intent i = new Intent(ACTION_SET_APP_STATUS);
						i.putExtra(PARAM_APP_STATUS_CODE, appStatus);
						mContext.sendBroadcast(i);

						Intent intent;
						boolean launchSync;
						boolean notify;
						switch(appStatus)
						{
						// Also matches APP_STATUS_ERROR, since both constants are 0.
						case APP_STATUS_DEFAULT_VALUE:
							intent = new Intent("com.dalvato.SyncFirstUseManager.vodafoneaddressbookbackup.LAUNCH_MODE");
							// The new intent has no extras yet, so this stores false.
							intent.putExtra("deletecontacts", intent.getBooleanExtra("deletecontacts", false));
							if(mbLaunchSyncOnAppStatusResult)
							{
								// Launch sync only when the AppStatus changed
								launchSync = _newAppStatus;
							}
							else
							{
								launchSync = false;
							}
							intent.putExtra("launchsync", launchSync);
							mContext.sendBroadcast(intent);
							break;
						// Contacts are deleted, SIM contacts are imported and sync is launched
						// regardless of mbLaunchSyncOnAppStatusResult.
						case APP_STATUS_NOT_FOUND:
							// Delete contacts, import SIM contacts and launch sync
							intent = new Intent("com.dalvato.SyncFirstUseManager.vodafoneaddressbookbackup.LAUNCH_MODE");
							intent.putExtra("deletecontacts", true);
							intent.putExtra("simimport", true);
							intent.putExtra("launchsync", true);
							mContext.sendBroadcast(intent);
							break;
						// Only the launch-mode broadcast is sent; the stored state is left as the
						// read set it.
						case APP_STATUS_BLACKLISTED:
							setBlacklistedStatusSettings();
							break;

						// No launch-mode intent is sent for these codes, so a failed read changes
						// nothing beyond the status broadcast.
						case APP_STATUS_CHECKING:
						case APP_STATUS_UNKNOWN:
						case APP_STATUS_ERR_ROAMING:
						case APP_STATUS_ERR_UNAUTHORIZED:
						case APP_STATUS_ERR_FORBIDDEN:
							// no-op
							break;

						// Shows a notification that opens the wifi settings, keyed by the string
						// id, and asks for no sync launch.
						case APP_STATUS_RENEW_TOKEN:
							// Notification
							notify = true;
							if(notify){
								showNotification(mContext.getString(R.string.sync_token_expires_soon), 
										new Intent(android.provider.Settings.ACTION_WIFI_SETTINGS), R.string.sync_token_expires_soon);
							}
							intent = new Intent("com.dalvato.SyncFirstUseManager.vodafoneaddressbookbackup.LAUNCH_MODE");
							intent.putExtra("deletecontacts", false);
							// Don't import SIM and Launch Sync if token almost expired
							intent.putExtra("launchsync", false);
							mContext.sendBroadcast(intent);
							break;

						// The popup needs FLAG_ACTIVITY_NEW_TASK because it is started from a
						// service context rather than an activity.
						case APP_STATUS_TOKEN_EXPIRED:
							// Display a popup
							if(!mbModeSilent)
							{
								Intent intent1 = new Intent("com.dalvato.sync.client.vodafoneaddressbookbackup.VIEW_MESSAGE_TOKEN_EXPIRED");
								intent1.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK); 
								mContext.startActivity(intent1);
							}
							// Don't launch sync if token expired
							intent = new Intent("com.dalvato.SyncFirstUseManager.vodafoneaddressbookbackup.LAUNCH_MODE");
							intent.putExtra("deletecontacts", false);
							intent.putExtra("launchsync", false);
							mContext.sendBroadcast(intent);
							break;
						// Covers 50, 51, 3, 4, 100 and any other server code; sync follows
						// mbLaunchSyncOnAppStatusResult, without regard to whether the code
						// changed.
						default:
							Log.e("VODAFONEBACKUP_SRV", TAG + "onReceive - AppStatus = " + appStatus);
							// Start Sync
							intent = new Intent("com.dalvato.SyncFirstUseManager.vodafoneaddressbookbackup.LAUNCH_MODE");
							intent.putExtra("deletecontacts", false);
							intent.putExtra("launchsync", mbLaunchSyncOnAppStatusResult);
							mContext.sendBroadcast(intent);
							break;
						} // End of switch(appStatus)
					}
				};
				// Each get request starts its own thread; overlapping threads see _getAppStatus
				// set and receive APP_STATUS_CHECKING.
				t.start();
			}
			else if (a_Intent.getAction().equalsIgnoreCase(ACTION_RESET_AND_GET_APP_STATUS))
			{

				if (AppConfig.DEBUG)
				{
					Log.v("VODAFONEBACKUP_SRV", TAG + "onReceive - action " + ACTION_RESET_AND_GET_APP_STATUS);
				}

				// The first-use wifi check runs before the reset, so a disabled state keeps the
				// old status stored.
				if(!isAppStatusEnable(a_Context))
				{
					if (AppConfig.DEBUG)
					{
						Log.v("VODAFONEBACKUP_SRV", TAG + "onReceive - ACTION_RESET_AND_GET_APP_STATUS - AppStatus not enabled in wifi during firstuse!");
					}
					return;
				}

				Thread t = new Thread()
				{
					public void run()
					{
						// The reset runs first so that ReadAppStatus is true when the new get
						// arrives; that broadcast passes through this receiver and the enable
						// check again.
						reset();
						mContext.sendBroadcast(new Intent(ACTION_GET_APP_STATUS));
					}
				};
				t.start();
			}
			else if (a_Intent.getAction().equalsIgnoreCase(ACTION_RESET))
			{
				if (AppConfig.DEBUG)
				{
					Log.v("VODAFONEBACKUP_SRV", TAG + "onReceive - action " + ACTION_RESET);
				}

				Thread t = new Thread()
				{
					public void run()
					{
						// Runs off the main thread because it writes preferences and clears the
						// token.
						reset();
					}
				};
				t.start();
			}
			else if (a_Intent.getAction().equals(ACTION_SET_BLACKLISTED_STATUS))
			{
				if (AppConfig.DEBUG)
				{
					Log.v("VODAFONEBACKUP_SRV", TAG + "onReceive - action " + ACTION_SET_BLACKLISTED_STATUS);
				}

				// Runs on the main thread; value 2 is APP_STATUS_BLACKLISTED and is persisted
				// below.
				_appStatus = 2;//blacklisted
				// ReadAppStatus is set true so the next get request queries the server instead of
				// returning the stored blacklist code.
				_readAppStatus = true;
				//force the reading of the AppStatus
				PreferencesManager.setBoolean(mContext, PreferencesManager.PREFS_SRV_NAME, "ReadAppStatus", _readAppStatus);
				PreferencesManager.setInt(mContext, PreferencesManager.PREFS_SRV_NAME, "AppStatus", _appStatus);
				//it's the first use...
				PreferencesManager.setBoolean(mContext, PreferencesManager.PREFS_NAME, "firstLaunch", true);
				// The same launch-mode broadcast as a server blacklist result, so auto sync is
				// disabled and SIM contacts are imported.
				setBlacklistedStatusSettings();
			}
		}
	};
}
