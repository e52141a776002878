/*
 * Runs the sync side of a background service: it takes start, stop, resume, clean and account
 * broadcasts, decides whether a sync may run, and drives a BSyncLauncher engine run on a worker
 * thread while holding a partial wake lock. The checks cover account, retry spacing, daily quota,
 * first use, SIM swap, battery, network and roaming. Engine progress arrives through event(), is
 * posted to a Handler and becomes a status-bar progress notification plus ACTION_SYNC_STATE
 * broadcasts, and each request ends in ACTION_SYNC_CANNOT_START, ACTION_SYNC_TERMINATED or a Wi-Fi
 * authentication request. Network and battery callbacks stop a running sync and later resume it
 * from the saved parameters. The static mSyncStarted flag, with mSyncStopping and mWaiting, lets
 * only one run go at a time, and create() must run before any receiver, listener or share-object
 * call because it sets the context, engine and connector factory they use.
 */
package com.dalvato.service.sync;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.PowerManager;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.Log;
import android.widget.Toast;

import com.ixvoza.addressbook.R;
import com.ixvoza.seclib.smapi.SmapiLog;
import com.ixvoza.setupwizard.AutoLogin;
import com.dalvato.account.ContactAccount;
import com.dalvato.account.ContactAccountFactory;
import com.dalvato.app.AppConfig;
import com.dalvato.app.BAppConfig;
import com.dalvato.http.BBasicTransportParams;
import com.dalvato.http.BConnectionFactory;
import com.dalvato.http.BTransportParamsFactory;
import com.dalvato.service.BAbstractServiceComponent;
import com.dalvato.service.IServiceManager;
import com.dalvato.service.ServiceParserConfig;
import com.dalvato.service.ShareObject;
import com.dalvato.service.appstate.AppStateManager;
import com.dalvato.service.devices.Device;
import com.dalvato.service.devices.DeviceListParserConfig;
import com.dalvato.service.impl.BatteryExManager;
import com.dalvato.service.impl.NetworkManager;
import com.dalvato.service.impl.PhoneStateManager;
import com.dalvato.sync.client.ab_provider.IABSyncLauncher;
import com.dalvato.sync.client.ab_provider.ISyncAdapterInterfaces;
import com.dalvato.sync.client.ab_provider.SyncAdapterFactory;
import com.dalvato.sync.client.connector.BConnectorFactory;
import com.dalvato.sync.client.connector.ConnectorParamFactory;
import com.dalvato.sync.client.connector.IConnectorParam;
import com.dalvato.sync.client.connector.conversationsmsbrowsing.conversation.TConversationConnectorParameters;
import com.dalvato.sync.client.connector.conversationsmsbrowsing.sms.TSmsCacheConnectorParameters;
import com.dalvato.sync.client.connector.pim.TPimConnectorParameters;
import com.dalvato.sync.client.engine.encoder.file.TFileParams;
import com.dalvato.sync.client.engine.engineclient.BConnectorFactoryBase;
import com.dalvato.sync.client.engine.engineclient.BLastSyncInfos;
import com.dalvato.sync.client.engine.engineclient.BSyncManager;
import com.dalvato.sync.client.engine.engineclient.IConnectorFactory;
import com.dalvato.sync.client.engine.engineclient.SyncLauncher;
import com.dalvato.sync.client.engine.engineclient.TDataBaseParameters;
import com.dalvato.sync.client.engine.parser.PARSERENUM;
import com.dalvato.sync.client.launcher.BSyncLauncher;
import com.dalvato.sync.client.launcher.TVoxSyncAccount;
import com.dalvato.sync.client.mapping.android.BMapping;
import com.dalvato.sync.client.media.BUploaderEvent;
import com.dalvato.sync.client.media.connector.file.BFileConnector;
import com.dalvato.sync.client.media.connector.file.TFileId;
import com.dalvato.sync.client.media.connector.folder.TFolderParameters;
import com.dalvato.sync.client.media.connector.getFile.TGetParameters;
import com.dalvato.sync.client.provider.SyncProvider;
import com.dalvato.tools.ApnParserConfig;
import com.dalvato.tools.DateTools;
import com.dalvato.tools.PreferencesManager;
import com.dalvato.util.PlatformLib;
import com.dalvato.vodafoneaddressbookbackup.SplashScreen;
import com.dalvato.widget.ApplicationEx;
import com.dalvato.widget.MyNotificationProgressBar;
import com.dalvato.widget.NotificationProgressFactory;
import com.dalvato.widget.UiFromService;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * It sends/receives broadcast event about the sync and also allows sync launch asynchronously with broadcast.
 * 
 */
public class SyncManager extends BAbstractServiceComponent implements BSyncLauncher.ISyncLauncherEvent,
        NetworkManager.NetworkEventListener, BatteryExManager.BatteryEventListener, IABSyncLauncher {

    /**
     * Debug tag
     */
    static final private String TAG = "SyncManager - ";

    public static final int SYNC_NOTIF_ID = 1;

    public static final int AUTO_SYNC_INTERVAL = 15000;

    public static final int CHECK_MODIFICATION_CMD = 10;

    /**
     * Public intent actions
     */
    public static final String ACTION_ENABLE_AUTO_SYNC = "com.dalvato.sync.client.vodafoneaddressbookbackup.actionenableautosync";

    /**
     * Handled by the receiver on a new thread. Its extras are the SYNC_SERVICE_* keys below, which
     * TSyncParam reads with its own defaults.
     */
    public static final String ACTION_START_SYNC = "com.dalvato.sync.client.vodafoneaddressbookbackup.startsync";

    /**
     * Acted on only while mSyncStarted is set. PARAM_CLOSE_CONNECTION defaults to true when the
     * extra is absent.
     */
    public static final String ACTION_STOP_SYNC = "com.dalvato.sync.client.vodafoneaddressbookbackup.stopsync";

    /**
     * Clears the interrupted and popup flags and triggers ACTION_CLEAN_SERVICE. With
     * PARAM_RESET_URL true it also rewrites the account's server URLs from resources or
     * preferences.
     */
    public static final String ACTION_RESET_SYNC_INFO = "com.dalvato.sync.client.vodafoneaddressbookbackup.resetsyncinfo";

    /**
     * Rebuilds a start intent from the last parameters and sends it as ACTION_START_SYNC, so a
     * resumed run goes through the same checks as a new one.
     */
    public static final String ACTION_RESUME_LAST_SYNC = "com.dalvato.sync.client.vodafoneaddressbookbackup.resumelastsync";

    /**
     * PARAM_SIMPLE_NOTIF selects which notification is cancelled: the simple one under
     * R.string.app_name, or the progress one under R.string.service_sync_started.
     */
    public static final String ACTION_HIDE_NOTIFICATION = "com.dalvato.sync.client.vodafoneaddressbookbackup.actionhidenotification";

    /**
     * Sent once every check has passed and just before the engine runs. It carries the request
     * cookie and item luid.
     */
    public static final String ACTION_SYNC_STARTED = "com.dalvato.sync.client.vodafoneaddressbookbackup.syncstarted";

    /**
     * Sent instead of a start. SYNC_RET_ERROR holds the refusal code, and the request's dbs,
     * modes, cookie and retry flag are echoed so the sender can match the reply to its request.
     */
    public static final String ACTION_SYNC_CANNOT_START = "com.dalvato.sync.client.vodafoneaddressbookbackup.synccannotstart";

    /**
     * Sent for every engine event handled in eventThread. It carries SYNC_STATE plus extras that
     * depend on the state.
     */
    public static final String ACTION_SYNC_STATE = "com.dalvato.sync.client.vodafoneaddressbookbackup.syncstate";

    /**
     * Sent when launchSync finishes without an exception, unless the result asks for Wi-Fi
     * authentication instead.
     */
    public static final String ACTION_SYNC_TERMINATED = "com.dalvato.sync.client.vodafoneaddressbookbackup.syncterminated";

    /**
     * Sent in place of ACTION_SYNC_TERMINATED when the result is 8230 and the device is on Wi-Fi
     * or _SiteMinderAuthEnabled is set.
     */
    public static final String ACTION_WIFI_AUTH_REQUESTED = "com.dalvato.sync.client.vodafoneaddressbookbackup.wifiauthrequested";

    /**
     * Leads to a one-way-from-client contact sync only when isSynclaunchedOnContactModification()
     * returns true. That method returns false in this class, so a subclass must override it.
     */
    public static final String ACTION_CONTACT_MODIFIED = "com.dalvato.sync.client.vodafoneaddressbookbackup.contactmodified";

    /**
     * Accepted only in debug builds, because registerContentObserver adds it to the filter only
     * when AppConfig.DEBUG is set.
     */
    public static final String ACTION_SET_ACCOUNT_SETTINGS = "com.dalvato.sync.client.vodafoneaddressbookbackup.setaccountsettings";

    /**
     * The receiver removes both notifications, the mappings and the persistent infos, and resets
     * the app status.
     */
    public static final String ACTION_ACCOUNT_UPDATED = "com.dalvato.sync.client.vodafoneaddressbookbackup.accountupdated";

    /**
     * Clears the mappings, the persistent infos, the stored crid and all cookies, in that order,
     * on a new thread.
     */
    public static final String ACTION_CLEAN_SERVICE = "com.dalvato.sync.client.vodafoneaddressbookbackup.cleanservice";

    /**
     * Click action of the first-use notification that canLaunchSync posts when
     * ShowEnableServiceNotification is configured.
     */
    public static final String ACTION_ENABLE_SERVICE = "com.dalvato.vodafoneaddressbookbackup.intent.action.ENABLE_SERVICE";

    /**
     * Click action that opens the main activity with the SYNC_CMD and SYNC_IN_PROGRESS extras.
     */
    public static final String ACTION_NOTIFICATION_CLICKED = "com.dalvato.vodafoneaddressbookbackup.intent.action.NOTIFICATION_CLICKED";

    public static final String ACTION_VIEW_HISTORY = "com.dalvato.vodafoneaddressbookbackup.VIEW_HISTORY";

    public static final String ACTION_VIEW_MESSAGE_ROAMING = "com.dalvato.sync.client.vodafoneaddressbookbackup.VIEW_MESSAGE_ROAMING";

    /**
     * Started as an activity when launchSync gets the result 8229.
     */
    public static final String ACTION_VIEW_MESSAGE_TOKEN_EXPIRED = "com.dalvato.sync.client.vodafoneaddressbookbackup.VIEW_MESSAGE_TOKEN_EXPIRED";

    /**
     * Action set on the SplashScreen intent attached to the authentication-failed notification.
     */
    public static final String ACTION_EDIT_LOGIN = "com.dalvato.sync.client.vodafoneaddressbookbackup.EDIT_LOGIN";

    public static final String ACTION_NOTIFICATION_SYNC_RESULT = "com.dalvato.vodafoneaddressbookbackup.intent.action.ACTION_NOTIFICATION_SYNC_RESULT";

    /**
     * Action sync intent parameters
     */
    public static final String SYNC_OK = "syncok";

    /**
     * Carries the numeric result code in cannot-start, terminated and notification intents.
     */
    public static final String SYNC_RET_ERROR = "syncretcode";

    /**
     * SYNC_LIST_DB and SYNC_LIST_RESULTS are parallel arrays in ACTION_SYNC_TERMINATED: a database
     * id at index i has its last error at the same index.
     */
    public static final String SYNC_LIST_DB = "synclistdb";

    public static final String SYNC_LIST_RESULTS = "synclistresults";

    public static final String SYNC_CMD = "synccmd";

    public static final String SYNC_DBS = "syncdbs";

    /**
     * Same key string as SYNC_SERVICE_MODES, so a value written under one name is read under the
     * other.
     */
    public static final String SYNC_MODES = "syncmodes";

    public static final String EXCLUDE_MEDIA = "excludemediaguids";

    public static final String EXCLUDE_PHOTOS = "excludephotoguids";

    public static final String EXCLUDE_VIDEOS = "excludevideoguids";

    public static final String PHOTO_IDS = "photoids";

    public static final String VIDEO_IDS = "videoids";

    public static final String MEDIA_GUIDS = "mediaguids";

    public static final String PHOTO_GUIDS = "photoguids";

    public static final String VIDEO_GUIDS = "videoguids";

    public static final String CHECK_MOD_OK = "checkModOk";

    public static final String CHECK_MOD_NB = "checkModNb";

    public static final String SIZE = "size";

    public static final String SYNC_STATE = "syncstate";

    public static final String DATABASE_ID = "databaseid";

    public static final String ITEM_COUNT = "itemcount";

    /**
     * True in intents from the progress notification and false in intents from simple
     * notifications.
     */
    public static final String SYNC_IN_PROGRESS = "syncinprogress";

    public static final String SYNC_SHARE_OBJECT = "SyncShareObject";

    public static final String ITEM_NAME = "itemname";

    public static final String CURRENT_ITEM = "currentitem";

    public static final String CURRENT_SIZE = "currentsize";

    public static final String SYNC_COOKIES = "cookies";

    /**
     * Same key string as SYNC_SERVICE_SYNC_TYPE.
     */
    public static final String SYNC_TYPE = "synctype";

    /**
     * Public intent action message type
     */
    public static final int SOURCE_SYNC = 0;

    public static final int CUSTOM_CMD_OFFSET = 100;

    /**
     * TSyncParam defaults SYNC_CMD to SYNC_CMD_CONTACT. The Bundle, contact-modified and resume
     * paths put SYNC_CMD_MULTI_DBS or the saved command.
     */
    public static final int SYNC_CMD_CONTACT = 0;

    public static final int SYNC_CMD_MULTI_DBS = 1;

    /**
     * For SyncType, any value other than SYNC_TYPE_MANUAL makes startSync pass true as
     * canLaunchSync's second argument. setHttpHeader maps each value to an x-vox-syncmode header.
     */
    public static final int SYNC_TYPE_MANUAL = 0;

    public static final int SYNC_TYPE_SCHEDULED = 1;

    public static final int SYNC_TYPE_CLIENT_ALERT = 2;

    public static final int SYNC_TYPE_SERVER_ALERT = 3;

    /**
     * New version type
     */
    public static final int NEW_VERSION_AVAILABLE = 1;

    /**
     * Selects the critical update text in showNewVersionNotification. Result 8215 uses it, while
     * engine state 22 uses NEW_VERSION_AVAILABLE.
     */
    public static final int NEW_VERSION_CRITICAL = 2;

    /**
     * Product lines
     */
    public static final String PRODUCT_LINE_BACKUP = "backup";

    /**
     * create chooses the product line from ProductLineSync and also stores the choice as the
     * backpupproduct preference.
     */
    public static final String PRODUCT_LINE_SYNC = "sync";

    /*
     * default number of authentication attempts
     */
    public static final int DEFAULT_MAX_AUTH_ATTEMPTS = 6;

    /**
     * SyncAdapter accounts parameters for the criteria of sync
     */
    public static final String PARAM_AUTOSYNC = "autosync";

    public static final String PARAM_SYNCABLE = "syncable";

    public static final String PARAM_SOURCE = "source";

    /**
     * Read by the stop branch of the receiver. True asks the engine to close the connection while
     * stopping.
     */
    public static final String PARAM_CLOSE_CONNECTION = "closeconnection";

    /**
     * Read by the hide branch of the receiver to pick the simple rather than the progress
     * notification.
     */
    public static final String PARAM_SIMPLE_NOTIF = "simplenotification";

    public static final String PARAM_VALUE = "value";

    /**
     * With true, resetSyncInfos rewrites both server URLs of the sync account.
     */
    public static final String PARAM_RESET_URL = "reseturl";

    /**
     * Start sync intent extras
     */
    public static final String SYNC_SERVICE_RETRY_SYNC = "retrysync";// Boolean

    /**
     * An int[] of database ids. Its order must match SYNC_SERVICE_MODES index for index, because
     * the code pairs them by position.
     */
    public static final String SYNC_SERVICE_DATABASES = "databases"; // Integer[]

    public static final String SYNC_SERVICE_MODES = "syncmodes";// Integer[]

    public static final String SYNC_SERVICE_ROAMING = "roaming"; // Boolean

    /**
     * Passed inverted to the engine as its fresh-start argument: Resume false starts over.
     */
    public static final String SYNC_SERVICE_RESUME = "resume"; // Boolean

    public static final String SYNC_SERVICE_MODE = "syncmode"; // Integer

    public static final String SYNC_SERVICE_COUNT = "count"; // Integer

    /**
     * TSyncParam defaults it to false. The Bundle entry point derives it from the force and upload
     * keys when it is absent.
     */
    public static final String SYNC_SERVICE_STOP_IF_NO_CHANGE = "stopifnochange"; // Boolean

    public static final String SYNC_SERVICE_DETACH = "detachsync"; // Boolean

    public static final String SYNC_SERVICE_SYNC_TYPE = "synctype"; // Integer

    public static final String SYNC_SERVICE_SYNC_MAIN_TYPE = "syncmaintype"; // String

    public static final String SYNC_SERVICE_ACTION_NOTIF_INTENT = "ActionNotifIntent";

    /**
     * Seconds since the epoch. If the extra is 0 or absent, TSyncParam falls back to the
     * refreshsyncdate preference and then to the current time.
     */
    public static final String SYNC_SERVICE_REFRESH_SYNC_DATE = "RefreshSyncDate";

    /**
     * After a successful run the same intent is broadcast again once, with this extra cleared so
     * the follow-up does not repeat.
     */
    public static final String SYNC_SERVICE_RESTART_SYNC_AT_END = "RestartSyncAtEnd"; // Boolean

    public static final String SYNC_SERVICE_ITEM_NAME = "itemname"; // String

    public static final String SYNC_SERVICE_ITEM_LUID = "itemluid"; // String

    public static final String SYNC_SERVICE_FOLDER_NAME = "foldername"; // String

    public static final String SYNC_SERVICE_FOLDER_GUID = "folderguid"; // String

    public static final String SYNC_SERVICE_START_POS = "startpos"; // Integer

    public static final String SYNC_SERVICE_MEDIA_TYPE = "mediatype"; // Integer

    /**
     * Passed inverted to the engine. Defaults to true when absent.
     */
    public static final String SYNC_SERVICE_SUSPEND_ALLOWED = "suspendallowed";// Boolean

    public static final String SYNC_SERVICE_WIDTH = "width";// Integer

    public static final String SYNC_SERVICE_HEIGHT = "height";// Integer

    public static final String SYNC_SERVICE_PAGE = "page";// Integer

    /**
     * Echoed back unchanged in cannot-start and terminated broadcasts. Defaults to true.
     */
    public static final String SYNC_SERVICE_RETRY_ALLOWED = "retryallowed";// Boolean

    /**
     * Page size for the SMS and conversation browsing connectors, used with SYNC_SERVICE_PAGE.
     */
    public static final String SYNC_SERVICE_NB_ITEM_PER_PAGE = "nbItemPerPage";

    /**
     * Broadcast receiver registration state
     */
    protected boolean mRegistered;

    /**
     * Application context
     */
    protected Context mContext;

    /**
     * The phone battery status
     */
    private BatteryExManager.IBatteryExEventRegister mBatteryExEventRegister;

    /*
     * UI notification
     */
    protected NotificationManager mNotificationManager;

    /**
     * Sync manager
     */
    public BSyncLauncher mRemoteSyncManager;

    /**
     * WakeLock to hold the cpu but not the screen
     */
    protected PowerManager.WakeLock mWakeLock;

    /**
     * Specify if the sync is suspend
     */
    protected boolean mSyncSuspended;

    /**
     * Set when a low-battery event stopped the sync. batteryLevelGood resumes only when it is set,
     * and every start that gets past the running-sync checks clears it.
     */
    private boolean mSyncSuspendedBattery;

    /**
     * Is a sync running
     */
    public static boolean mSyncStarted;

    /**
     * True while one caller is inside waitEndSync. A second start arriving meanwhile is refused
     * with 8219 instead of also waiting.
     */
    private boolean mWaiting;

    /**
     * Set by stopSync before the engine is told to stop. isSyncing reports false while it is set,
     * and startSync refuses with 8197 if it is set when the wait for the previous run ends.
     */
    private boolean mSyncStopping;

    /**
     * Configured login and password. They are used to create the sync account and are returned by
     * the share object while no account exists.
     */
    protected String mAccountLogin;

    protected String mAccountPassword;

    protected boolean mCookiesEnabled;

    /**
     * Sync account
     */
    private ContactAccount mAccount;

    /**
     * Chooses which first-use broadcast canLaunchSync sends: the app-status request or the older
     * first-use action.
     */
    protected boolean mbModeAppStatus;

    protected String mProductLine;

    /**
     * When true, file connectors receive RefreshSyncDate and each successful run stores the
     * current time in seconds as refreshsyncdate.
     */
    protected boolean mRefreshSyncDateEnable = false;

    /**
     * Connector factory
     */
    protected IConnectorFactory mConnectorFactory;

    /**
     * Native sync adapter
     */
    protected ISyncAdapterInterfaces mSyncAdapterInterfaces;

    /**
     * True only when NatifSyncAdapter is configured and the adapter reports itself usable. It
     * routes contact-only starts to the adapter and silences all notifications driven by engine
     * events.
     */
    protected boolean mUseNatifSyncAdapter;

    /**
     * Toasts from the service
     */
    protected UiFromService mUiFromService;

    protected boolean mShowEnableServiceNotification;

    /**
     * Passed to the engine on every start, and exposed to the sync launcher through
     * isWifiAuthByToken.
     */
    protected boolean mWifiAuthByToken;

    /**
     * Network event register
     */
    private NetworkManager.INetworkEventRegister mNetworkEventRegister;

    /**
     * Phone State object
     */
    private PhoneStateManager.PhoneStateShareObject mPhoneStateShareObject;

    /**
     * Sim swap management
     */
    protected boolean mSimSwapManagement;

    /**
     * Clean the service after sim swap
     */
    protected boolean mCleanServiceAfterSimSwap;

    /**
     * Auto Sync implementation
     */
    protected boolean mAutoSync = false;

    /**
     * Comes from StopSyncLowBattery. It gates the low-battery refusal in canLaunchSync and the
     * stop and resume in the battery callbacks.
     */
    protected boolean mSyncCaresBatteryLevel;

    /**
     * Started with the photo and video ids in getFileIds and handed to export TFileParams.
     */
    private BUploaderEvent mFilesUploaderEvent;

    /**
     * APN switch allows applying valid APN in parsing configuration file for
     * sync
     */
    private ApnParserConfig mApnParserConfig;

    /**
     * Passed to SyncAdapterFactory in create, so a configured value must be parsed before that
     * factory call, as create does.
     */
    protected boolean mAllowSyncAdapterRemoval = true;

    /**
     * Proxy management
     */
    protected boolean mProxyManagementEnabled = true;

    protected boolean mUseProxy = false;

    /**
     * Max size for a sync request
     */
    protected int mMaxMsgSize = 10000;

    /**
     * Wi-Fi message size limit, handed to the transport parameters alongside mMaxMsgSize.
     */
    protected int mMaxMsgSizeWifi = 10000;

    /**
     * Number of try per connection
     */
    protected int mConnectionRetries = 1;

    /**
     * Time between connection
     */
    protected int mRetryDelay = 500;

    /**
     * HTTP compression
     */
    protected boolean mCompressionEnabled = false;

    /**
     * create sets it to true unless the Light key says otherwise. It is passed to every engine
     * start.
     */
    private boolean mLight;

    /**
     * The http headers
     */
    protected Map mHttpHeaders;

    /**
     * Minimum interval between two retry sync commands
     */
    private long mRetrySyncMinInterval = 0;

    /**
     * Last date for the retry sync command
     */
    private long mLastRetrySyncTime = 0;

    /**
     * Do we show sync notification and progression bar
     */
    protected boolean mShowSyncNotification = true;

    /**
     * Notification user on sync error
     */
    protected boolean mNotifyUserOnSyncError;

    /**
     * Notification visibility from the configuration
     */
    protected boolean mShowSyncNotificationConf = true;

    /**
     * Sync state notification progress bar
     */
    protected MyNotificationProgressBar mMyNotificationProgressBar;

    /**
     * Language of the product
     */
    private String mProductLanguage = "en";

    /**
     * Proxy management need this flag
     */
    private boolean mSwitchingApn = false;

    /**
     * is sync started
     */
    private boolean mStarted = false;

    /**
     * Ongoing sync parameters
     */
    protected TSyncParam mOngoingSyncParam;

    /**
     * Current sync parameters
     */
    private TSyncParam mSyncParam;

    private SyncShareObject mSyncShareObject;

    // for SiteMinder authentication
    protected boolean _SiteMinderAuthEnabled = false;

    /**
     * Comes from MaxAuthAttempts, default 6. It is passed to the transport parameters and exposed
     * through the share object.
     */
    private int _nMaxAuthAttempts = DEFAULT_MAX_AUTH_ATTEMPTS;

    /**
     * Milliseconds. These are the defaults for _timeout and _timeoutWifi, replaced by
     * SyncConnectionTimeout and SyncConnectionTimeoutWifi when configured.
     */
    private static int DEFAULT_TIMEOUT_CELLULAR = 60000; // unit in ms

    private static int DEFAULT_TIMEOUT_WIFI = 180000; // unit in ms

    // connection timeout in ms
    private int _timeout = DEFAULT_TIMEOUT_CELLULAR;

    private int _timeoutWifi = DEFAULT_TIMEOUT_WIFI;

    /**
     * Class name given to BTransportParamsFactory.create. It is null when the configuration has no
     * TransportParamsClassName.
     */
    private String _transportClassName = null;

    /**
     * Converts the SyncRetryMinInterval setting from minutes to milliseconds.
     */
    private static long ONE_MIN_INTERVAL = 60 * 1000;

    /**
     * The static configuration values below are overwritten by each create. The static helpers use
     * them as defaults when their preference copies are missing.
     */
    private static String SYNC_SERVER_URL = "";

    private static String SYNC_SERVER_WIFI_URL = "";

    private static boolean SYNC_WHILE_ROAMING = false;

    private static boolean SYNC_OVER_WIFI = false;

    private static boolean AUTH_MSISDN = false;

    private static boolean BACKUP_PRODUCT = false;

    private static String PACKAGE_DOWNLOAD_URL = "";

    public static final long SYNCSTATE_GUID = -8294902992577332704L;

    /**
     * Size caps start at 0 and are set only by non-empty PhotoMaxSize and VideoMaxSize. They are
     * also stored as preferences for the static readers.
     */
    private static long MAX_PHOTO_SIZE = 0;

    private static long MAX_VIDEO_SIZE = 0;

    /**
     * Default daily start limit. MaxNbDailySync replaces it, and a value of 0 or less disables the
     * quota check in startSync.
     */
    private static long MAX_NB_DAILY_SYNC = 50;

    /* Number of displayed items in last operations list */
    protected int mLastOperationsListSize = 0;

    /**
     * Application foreground state
     */
    private AppStateManager.IAppState _appState;

    /**
     * Header values for x-vox-syncmode, selected from SyncType in setHttpHeader.
     */
    private static final String SYNC_MODE_MANUAL = "manual";

    private static final String SYNC_MODE_SCHEDULED = "scheduled";

    private static final String SYNC_MODE_CLIENT_ALERT = "client alert";

    private static final String SYNC_MODE_SERVER_ALERT = "server alert";

    /**
     * Appended to SyncMainType to form the connector parameter key; for example backup gives
     * backupSyncMode.
     */
    private static final String SYNC_MODE_PARAM_SUFFIX = "SyncMode";

    /**
     * Values that setSyncType stores in the engine's sync infos: sync by default, browsing or
     * restore for server-to-client runs, backup for client-to-server runs.
     */
    private static final String SYNC_TYPE_SYNC = "sync";

    private static final String SYNC_TYPE_BROWSING = "browsing";

    private static final String SYNC_TYPE_BACKUP = "backup";

    private static final String SYNC_TYPE_RETORE = "restore";

    /**
     * Bound to the Looper of the thread that constructs this object, so events posted from the
     * engine thread are handled there.
     */
    private final Handler mHandler = new Handler();

    /**
     * Runnable that holds the last posted event. event() refills it only after it has run.
     */
    private ManageEventThread mManageEventThread = new ManageEventThread();

    /**
     * Carries one engine event's arguments to eventThread. mFinished tells event() whether this
     * instance may be refilled or must be replaced.
     */
    private class ManageEventThread implements Runnable {
        boolean mFinished;

        int mnSyncState;

        int mnDbId;

        long mlParam1;

        long mlParam2;

        long mlParam3;

        long mlParam4;

        String msParam;

        public void run() {
            eventThread(mnSyncState, mnDbId, msParam, mlParam1, mlParam2, mlParam3, mlParam4);
            // Set only after eventThread returns, so an instance still waiting in the queue is
            // never refilled with newer values.
            mFinished = true;
        }
    }

    /**
     * Number of sync selected an a day
     */
    private long mMaxNbDailySync = MAX_NB_DAILY_SYNC;

    /**
     * Databases that can be used to display silent Notification
     */
    private int[] mArraySyncSilentNotifDbId = null;

    /**
     * Runs on the main thread because it is registered without a handler. Work that can block,
     * such as starting, stopping, resuming and cleaning, moves to new threads, while the
     * notification, reset and account-update branches run inline.
     */
    private BroadcastReceiver mBroadcastReceiver = new BroadcastReceiver() {
        public void onReceive(Context a_Context, Intent a_Intent) {
            if (a_Intent.getAction().equalsIgnoreCase(ACTION_START_SYNC)) {
                final Intent oItent = a_Intent;
                Thread startSyncThread = new Thread(new Runnable() {
                    public void run() {
                        // With the native adapter, a request for exactly one database that is the
                        // contact database goes to the adapter's requestSync. Every other request,
                        // including multi-database ones, goes straight to startSync on this
                        // thread.
                        if (mUseNatifSyncAdapter && mSyncAdapterInterfaces != null) {
                            int[] oDbIds = oItent.getIntArrayExtra(SYNC_SERVICE_DATABASES);
                            int[] oSyncModes = oItent.getIntArrayExtra(SYNC_SERVICE_MODES);
                            if (oDbIds != null && oDbIds.length == 1) {
                                if (oDbIds[0] == getContactDBId()) {
                                    // The array extras are removed and the first mode, if any,
                                    // becomes the single SYNC_SERVICE_MODE the adapter path
                                    // expects.
                                    oItent.removeExtra(SYNC_SERVICE_DATABASES);
                                    oItent.removeExtra(SYNC_SERVICE_MODES);
                                    if (oSyncModes != null && oSyncModes.length > 0) {
                                        oItent.putExtra(SYNC_SERVICE_MODE, oSyncModes[0]);
                                    }
                                    mSyncAdapterInterfaces.requestSync(mContext, oItent);
                                } else {
                                    startSync(oItent);
                                }
                            } else {
                                startSync(oItent);
                            }
                        } else {
                            startSync(oItent);
                        }
                    }
                });
                startSyncThread.setName("StartSync");
                startSyncThread.start();
            } else if (a_Intent.getAction().equalsIgnoreCase(ACTION_STOP_SYNC)) {
                // Ignored when no sync is running, so a late stop request cannot affect the next
                // start.
                if (mSyncStarted) {
                    final boolean bForce = a_Intent.getBooleanExtra(PARAM_CLOSE_CONNECTION, true);
                    Thread stopSyncThread = new Thread(new Runnable() {
                        public void run() {
                            stopSync(bForce);
                        }
                    });
                    stopSyncThread.start();
                }
            } else if (a_Intent.getAction().equalsIgnoreCase(ACTION_RESUME_LAST_SYNC)) {
                Thread resumeLastSyncThread = new Thread(new Runnable() {
                    public void run() {
                        resumeLastSync();
                    }
                });
                resumeLastSyncThread.setName("resumeLastSync");
                resumeLastSyncThread.start();
            } else if (a_Intent.getAction().equalsIgnoreCase(ACTION_ENABLE_AUTO_SYNC)) {
                // Both flags default to false, so an intent without extras turns auto sync and
                // syncable off.
                final boolean bAutoSync = a_Intent.getBooleanExtra(PARAM_AUTOSYNC, false);
                final boolean bSyncable = a_Intent.getBooleanExtra(PARAM_SYNCABLE, false);
                Thread t = new Thread(new Runnable() {
                    public void run() {
                        enableAutoSync(bAutoSync, bSyncable);
                    }
                });
                t.start();
            } else if (a_Intent.getAction().equalsIgnoreCase(ACTION_CLEAN_SERVICE)) {
                if (AppConfig.DEBUG) {
                    Log.d("VODAFONEBACKUP_SRV", TAG + "CLEAN_SERVICE");
                }
                Thread cleanServiceThread = new Thread(new Runnable() {
                    public void run() {
                        // Runs the steps in a fixed order: mappings and persistent infos go before
                        // the crid and the cookies, all on the same thread.
                        cleanMapping();
                        cleanPersistentInfos();
                        deleteSmapiCrid();
                        BConnectionFactory.removeAllCookies(mContext);
                    }
                });
                cleanServiceThread.start();
            } else if (a_Intent.getAction().equalsIgnoreCase(ACTION_RESET_SYNC_INFO)) {
                // Runs inline. It only writes preferences, sends another broadcast and, with the
                // URL flag, saves the account.
                resetSyncInfos(a_Intent.getBooleanExtra(PARAM_RESET_URL, false));
            } else if (a_Intent.getAction().equalsIgnoreCase(ACTION_CONTACT_MODIFIED)) {
                if (isSynclaunchedOnContactModification()) {
                    Thread startSyncThread = new Thread(new Runnable() {
                        public void run() {
                            // The Bundle entry point rewrites some of these extras:
                            // SYNC_SERVICE_RESUME becomes true and roaming is read from the
                            // preference again, while STOP_IF_NO_CHANGE true is kept because the
                            // key is present.
                            Intent oIntent = new Intent(ACTION_START_SYNC)
                                    .putExtra(SYNC_CMD, SYNC_CMD_MULTI_DBS)
                                    .putExtra(SYNC_SERVICE_DATABASES, new int[] {
                                        getContactDBId()
                                    })
                                    .putExtra(SYNC_SERVICE_MODES, new int[] {
                                        PARSERENUM.SyncMode.ONE_WAY_FROM_CLIENT
                                    })
                                    .putExtra(SYNC_SERVICE_RESUME, false)
                                    .putExtra(SYNC_SERVICE_ROAMING, syncWhileRoaming())
                                    .putExtra(SYNC_SERVICE_SYNC_TYPE, SYNC_TYPE_CLIENT_ALERT)
                                    .putExtra(SYNC_SERVICE_RETRY_SYNC, false)
                                    .putExtra(SYNC_SERVICE_STOP_IF_NO_CHANGE, true);
                            startSync(oIntent.getExtras());
                        }
                    });
                    startSyncThread.setName("StartSync");
                    startSyncThread.start();
                }
            } else if (a_Intent.getAction().equalsIgnoreCase(ACTION_HIDE_NOTIFICATION)) {
                if (a_Intent.getBooleanExtra(PARAM_SIMPLE_NOTIF, false)) {
                    hideSimpleNotification();
                } else {
                    hideNotification();
                }
            } else if (a_Intent.getAction().equalsIgnoreCase(ACTION_ACCOUNT_UPDATED)) {
                // Remove all the notifications
                hideSimpleNotification();
                // Both notification ids are cancelled before the local sync state is wiped.
                hideNotification();

                cleanMapping();
                cleanPersistentInfos();
                SyncAppStatusManager.reset(mContext);
                // Unless accounts are added with a login, the component is marked not started and
                // the native adapter is closed.
                if (!AppConfig.SYNC_ADAPTER_ADD_ACCOUNT_WITH_LOGIN) {
                    mStarted = false;
                    if (mSyncAdapterInterfaces != null) {
                        mSyncAdapterInterfaces.close();
                    }
                }
            } else if (a_Intent.getAction().equals(ACTION_SET_ACCOUNT_SETTINGS)) {
                // Reachable only in debug builds. A null URL leaves the stored server URL
                // unchanged.
                String login = a_Intent.getStringExtra("login");
                String password = a_Intent.getStringExtra("password");
                setAccountSettings(login, password, null);
            } else if (a_Intent.getAction().equals("com.dalvato.service.vodafoneaddressbookbackup.simready")
                    && a_Intent.getBooleanExtra("simswap", false) && mCleanServiceAfterSimSwap) {
                if (AppConfig.DEBUG) {
                    Log.d("VODAFONEBACKUP", TAG + "sim swap => clean");
                }
                // Sends ACTION_CLEAN_SERVICE, so the cleanup runs later on its own thread through
                // the clean branch above.
                cleanService(mContext);
            }
        }
    };

    /**
     * These static senders target the receiver's actions. The receiver was registered with
     * AppConfig.PERMISSION_BROADCAST, so only senders holding that permission are delivered.
     */
    public static void hideNotification(Context a_Context, boolean a_SimpleNotif) {
        a_Context.sendBroadcast(new Intent(ACTION_HIDE_NOTIFICATION).putExtra(PARAM_SIMPLE_NOTIF, a_SimpleNotif));
    }

    public static void stopSync(Context a_Context, boolean a_ForceCloseConnection) {
        a_Context.sendBroadcast(new Intent(ACTION_STOP_SYNC).putExtra(PARAM_CLOSE_CONNECTION, a_ForceCloseConnection));
    }

    public static void resumeLastSync(Context a_Context) {
        a_Context.sendBroadcast(new Intent(ACTION_RESUME_LAST_SYNC));
    }

    public static void cleanService(Context a_Context) {
        a_Context.sendBroadcast(new Intent(ACTION_CLEAN_SERVICE));
    }

    public static void resetSyncInfos(Context a_Context, boolean resetUrl) {
        a_Context.sendBroadcast(new Intent(ACTION_RESET_SYNC_INFO).putExtra(PARAM_RESET_URL, resetUrl));
    }

    /**
     * Lifecycle entry point that delegates all setup to create.
     */
    public void onCreate(IServiceManager serviceManager, ServiceParserConfig.TServiceParameters configParams,
            Map a_ShareObjects) {
        if (AppConfig.DEBUG) {
            Log.d("VODAFONEBACKUP", TAG + "BSYNCMANAGER ONCREATE");
        }
        create(serviceManager, configParams, a_ShareObjects);
    }

    /**
     * Reads the configuration, builds the engine and helpers, and registers listeners. The order
     * matters: the connector factory is built first because the engine and the account checks use
     * it; the share objects are fetched before registerContentObserver registers with them; and
     * the SIM-swap clean broadcast goes out only after the receiver is registered, so it is
     * received.
     */
    public void create(IServiceManager serviceManager, ServiceParserConfig.TServiceParameters configParams,
            Map a_ShareObjects) {
        if (AppConfig.DEBUG) {
            Log.d("VODAFONEBACKUP", TAG + "BSYNCMANAGER CREATE");
        }

        mContext = (Context) serviceManager.getContext();
        new AppConfig(mContext.getResources());

        PowerManager powerManager = (PowerManager) mContext.getSystemService(Context.POWER_SERVICE);
        mWakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "SyncManagerWakeLock");
        // Not reference counted, so the single release in launchSync frees it no matter how many
        // acquires happened.
        mWakeLock.setReferenceCounted(false);

        mConnectorFactory = getConnectorFactory(configParams);

        // The choice is also written as the backpupproduct preference, so syncBackupProduct can
        // read it without an instance.
        if (PlatformLib.Boolean.parseBoolean(configParams.get("ProductLineSync"))) {
            PreferencesManager.setBoolean(mContext, PreferencesManager.PREFS_NAME, "backpupproduct", false);
            mProductLine = PRODUCT_LINE_SYNC;
        } else {
            PreferencesManager.setBoolean(mContext, PreferencesManager.PREFS_NAME, "backpupproduct", true);
            mProductLine = PRODUCT_LINE_BACKUP;
        }

        String strProductLanguage = configParams.get("ProductLanguage");
        if (strProductLanguage != null) {
            mProductLanguage = strProductLanguage;
        }
        mSyncCaresBatteryLevel = PlatformLib.Boolean.parseBoolean(configParams.get("StopSyncLowBattery"));
        mSimSwapManagement = PlatformLib.Boolean.parseBoolean(configParams.get("SimSwap"));
        mAccountLogin = configParams.get("AccountLogin");
        mAccountPassword = configParams.get("AccountPassword");
        mbModeAppStatus = PlatformLib.Boolean.parseBoolean(configParams.get("ModeAppStatus"));
        mRefreshSyncDateEnable = PlatformLib.Boolean.parseBoolean(configParams.get("RefreshSyncDateEnable"));
        String strAllowSyncAdapterRemoval = configParams.get("AllowSyncAdapterRemoval");
        if (strAllowSyncAdapterRemoval != null) {
            mAllowSyncAdapterRemoval = PlatformLib.Boolean.parseBoolean(strAllowSyncAdapterRemoval);
        }

        String strProxyManagementEnabled = configParams.get("ProxyManagementEnabled");
        if (strProxyManagementEnabled != null) {
            mProxyManagementEnabled = PlatformLib.Boolean.parseBoolean(strProxyManagementEnabled);
        }
        // The adapter is created only for the value true in any case. mUseNatifSyncAdapter also
        // requires the adapter to report isUsable().
        String tmp = configParams.get("NatifSyncAdapter");
        if (tmp != null && tmp.equalsIgnoreCase("true")) {
            // Use NatifSyncAdapter
            mSyncAdapterInterfaces = SyncAdapterFactory.getInstance(mContext, this, mAllowSyncAdapterRemoval);
            mUseNatifSyncAdapter = mSyncAdapterInterfaces.isUsable();
        }

        String UseProxy = configParams.get("UseProxy");
        if (UseProxy != null) {
            mUseProxy = PlatformLib.Boolean.parseBoolean(UseProxy);
        }

        // Defaults to true. A present Light value replaces the default.
        mLight = true;
        String param = configParams.get("Light");
        if (param != null) {
            mLight = PlatformLib.Boolean.parseBoolean(param);
        }

        param = configParams.get("SyncRetryMinInterval");
        if (param != null) {
            // Converts minutes to milliseconds: a value of 5 becomes 5 * 60000 = 300000 ms. A
            // non-numeric value makes Long.parseLong throw out of create.
            mRetrySyncMinInterval = Long.parseLong(param) * ONE_MIN_INTERVAL;
        }

        param = configParams.get("MaxNbDailySync");
        if (param != null) {
            mMaxNbDailySync = Long.parseLong(param);
        }

        // Expects semicolon-separated ids; for example 3;7 gives {3, 7}. One unparsable entry
        // makes the whole list null, so no database is silenced.
        String silentNotifDbId = configParams.get("SilentNotifDbId");
        if (silentNotifDbId != null) {
            try {
                String[] silentNotifDbIdArray = silentNotifDbId.split(";");
                if (silentNotifDbIdArray != null && silentNotifDbIdArray.length > 0) {
                    mArraySyncSilentNotifDbId = new int[silentNotifDbIdArray.length];
                    for (int i = 0; i < silentNotifDbIdArray.length; i++) {
                        mArraySyncSilentNotifDbId[i] = Integer.parseInt(silentNotifDbIdArray[i]);
                    }
                }
            } catch (NumberFormatException e) {
                Log.e("VODAFONEBACKUP_SRV", TAG + "error parsing sync SilentNotifDbId delays");
                mArraySyncSilentNotifDbId = null;
            }
        }

        // Values are milliseconds, like the defaults. Here and in the size and retry settings
        // below, Integer.parseInt throws on non-numeric text.
        param = configParams.get("SyncConnectionTimeout");
        if (param != null) {
            _timeout = Integer.parseInt(param);
        }

        param = configParams.get("SyncConnectionTimeoutWifi");
        if (param != null) {
            _timeoutWifi = Integer.parseInt(param);
        }
        param = configParams.get("MaxMsgSize");
        if (param != null) {
            mMaxMsgSize = Integer.parseInt(param);
        }

        param = configParams.get("MaxMsgSizeWifi");
        if (param != null) {
            mMaxMsgSizeWifi = Integer.parseInt(param);
        }

        param = configParams.get("SyncConnectionRetries");
        if (param != null) {
            mConnectionRetries = Integer.parseInt(param);
        }

        param = configParams.get("RetryDelay");
        if (param != null) {
            mRetryDelay = Integer.parseInt(param);
        }

        // Only the word false, in any case, hides the sync notifications. Any other value leaves
        // them on.
        tmp = configParams.get("ShowSyncNotification");
        if (tmp != null && tmp.equalsIgnoreCase("false")) {
            mShowSyncNotificationConf = false;
        }

        // Only true, in any case, turns it on. It gates the SIM-swap notification and toast in
        // canLaunchSync.
        tmp = configParams.get("NotifyUserOnSyncError");
        if (tmp != null && tmp.equalsIgnoreCase("true")) {
            mNotifyUserOnSyncError = true;
        }

        mShowEnableServiceNotification = PlatformLib.Boolean.parseBoolean(configParams
                .get("ShowEnableServiceNotification"));

        tmp = configParams.get("CleanServiceAfterSimSwap");
        if (tmp != null && tmp.equalsIgnoreCase("true")) {
            mCleanServiceAfterSimSwap = true;
        }

        tmp = configParams.get("WifiAuthByToken");
        if (tmp != null && tmp.equalsIgnoreCase("true")) {
            mWifiAuthByToken = true;
        }

        mCookiesEnabled = PlatformLib.Boolean.parseBoolean(configParams.get("CookiesEnabled"));
        mCompressionEnabled = PlatformLib.Boolean.parseBoolean(configParams.get("HttpCompress"));

        _SiteMinderAuthEnabled = PlatformLib.Boolean.parseBoolean(configParams.get("SiteMinderAuthEnabled"));
        // Stored in preferences so the static areSiteMinderAuthEnabled can answer without an
        // instance.
        PreferencesManager.setBoolean(mContext, PreferencesManager.PREFS_NAME, "siteminderenabled",
                _SiteMinderAuthEnabled);
        _nMaxAuthAttempts = configParams.getInt("MaxAuthAttempts", DEFAULT_MAX_AUTH_ATTEMPTS);

        // Each create overwrites these static fields. A missing URL key leaves the field null.
        SYNC_SERVER_URL = configParams.get("SyncServerUrl");
        SYNC_SERVER_WIFI_URL = configParams.get("SyncServerWifiUrl");
        SYNC_WHILE_ROAMING = PlatformLib.Boolean.parseBoolean(configParams.get("SyncWhileRoaming"));
        SYNC_OVER_WIFI = PlatformLib.Boolean.parseBoolean(configParams.get("SyncOverWifi"));
        AUTH_MSISDN = PlatformLib.Boolean.parseBoolean(configParams.get("AuthMsisdn"));
        // The preference copies back the static syncAuthMsisdn and startDownloadNewVersion
        // readers.
        PreferencesManager.setBoolean(mContext, PreferencesManager.PREFS_NAME, "authmsisdn", AUTH_MSISDN);
        PACKAGE_DOWNLOAD_URL = configParams.get("PackageDownloadUrl");
        PreferencesManager.setString(mContext, PreferencesManager.PREFS_NAME, "packagedownloadurl",
                PACKAGE_DOWNLOAD_URL);

        // An empty or missing value keeps the previous static size, initially 0. The current
        // values are written to preferences either way.
        tmp = configParams.get("PhotoMaxSize");
        if (!TextUtils.isEmpty(tmp)) {
            MAX_PHOTO_SIZE = Long.parseLong(tmp);
        }
        tmp = configParams.get("VideoMaxSize");
        if (!TextUtils.isEmpty(tmp)) {
            MAX_VIDEO_SIZE = Long.parseLong(tmp);
        }
        PreferencesManager.setLong(mContext, PreferencesManager.PREFS_NAME, "maxphotosize", MAX_PHOTO_SIZE);
        PreferencesManager.setLong(mContext, PreferencesManager.PREFS_NAME, "maxvideosize", MAX_VIDEO_SIZE);

        tmp = configParams.get("LastOperationsListSize");
        if (!TextUtils.isEmpty(tmp)) {
            mLastOperationsListSize = Integer.parseInt(tmp);

        }

        mHttpHeaders = new HashMap();

        _transportClassName = configParams.get("TransportParamsClassName");

        mUiFromService = new UiFromService(mContext);

        mSyncShareObject = new SyncShareObject("SyncShareObject", this);

        // Built after the timeout, auth flag, product line and language are parsed, because all of
        // them are passed here.
        mRemoteSyncManager = new BSyncLauncher(mContext,
                PlatformLib.Boolean.parseBoolean(configParams.get("EnableAuthMD5")), mProductLine,
                mProductLanguage, 2, mConnectorFactory, this,
                PlatformLib.Boolean.parseBoolean(configParams.get("WhiteMark")), _timeout,
                _SiteMinderAuthEnabled);
        /*
         * Notification manager
         */
        mNotificationManager = (NotificationManager) mContext.getSystemService(Context.NOTIFICATION_SERVICE);

        // Without the native adapter, the authorized device's account type is saved before
        // checkAccount runs.
        if (!mUseNatifSyncAdapter) {
            // create the sync account
            setAccount(mContext);
        }
        // Creates the sync account if it is missing, then loads its credentials and the configured
        // transport settings into the engine.
        TVoxSyncAccount syncAccount = checkAccount();
        setSyncParameters(syncAccount);

        // Starts with the account marked as not syncing and nothing suspended.
        TVoxSyncAccount.setSyncing(mContext, false);
        mSyncSuspended = false;
        if (AppConfig.DEBUG) {
            Log.d("VODAFONEBACKUP", TAG + "onCreate mSyncSuspended : " + mSyncSuspended);
        }
        /*
         * Network manager
         */
        mPhoneStateShareObject = (PhoneStateManager.PhoneStateShareObject) a_ShareObjects
                .get("PhoneStateShareObject");
        // The network and battery registers may be null. registerContentObserver and
        // unregisterContentObserver check for that before using them.
        mNetworkEventRegister = (NetworkManager.INetworkEventRegister) a_ShareObjects
                .get("NetworkShareObject");
        /*
         * Battery manager
         */
        mBatteryExEventRegister = (BatteryExManager.IBatteryExEventRegister) a_ShareObjects
                .get("BatteryExShareObject");
        /*
         * Register receivers and listeners
         */
        registerContentObserver();

        mFilesUploaderEvent = new BUploaderEvent(mContext);

        // APN switch allows applying valid APN in parsing configuration file
        // for sync
        mApnParserConfig = new ApnParserConfig();
        // An empty APN configuration is dropped, so startSync skips the APN switch while the field
        // is null.
        mApnParserConfig.loadAndParse(mContext);
        if (mApnParserConfig.isEmpty()) {
            mApnParserConfig = null;
        }

        /*
         * check sim swap
         */
        if (AppConfig.DEBUG) {
            Log.d("VODAFONEBACKUP", TAG + "check sim swap : " + mPhoneStateShareObject + "CleanServiceAfterSimSwap"
                    + mCleanServiceAfterSimSwap);
        }
        if (AppConfig.DEBUG) {
            Log
                    .d("VODAFONEBACKUP", TAG + "check sim swap : getSimSwapped()"
                            + mPhoneStateShareObject.getSimSwapped());
        }
        // A swapped SIM with CleanServiceAfterSimSwap triggers the same cleanup as
        // ACTION_CLEAN_SERVICE, now that the receiver is registered to receive it.
        if (mPhoneStateShareObject != null && mPhoneStateShareObject.getSimSwapped() && mCleanServiceAfterSimSwap) {
            cleanService(mContext);
        }
        // May be null. Notification code then treats the app as not in the foreground.
        _appState = (AppStateManager.IAppState) a_ShareObjects.get("app_state_share_object");
    }

    public void onUpgrade(int a_OldVersion, int a_NewVersion) {
        if (AppConfig.DEBUG) {
            Log.d("VODAFONEBACKUP", TAG + "onUpgrade a_OldVersion " + a_OldVersion + "a_NewVersion " + a_NewVersion);
        }

        //
        // Force devinf to be exchanged again when upgrading past version 211
        //

        if (a_OldVersion <= 211 && a_NewVersion > 211
                && "vodafoneaddressbookbackup".equals("mydigit")) {
            IConnectorParam connectorParamFactory = ConnectorParamFactory.getInstance(mContext);
            connectorParamFactory.forceDevInfExchange(mContext);
        }

    }

    /**
     * Opens the native adapter when it is in use. onStart calls this after marking the component
     * started.
     */
    public void open() {
        if (AppConfig.DEBUG) {
            Log.d("VODAFONEBACKUP", TAG + "BSYNCMANAGER OPEN");
        }
        if (mUseNatifSyncAdapter) {
            mSyncAdapterInterfaces.open(mContext);
        }
    }

    /**
     * Marks the component stopped before closing the adapter, detaching the listeners and dropping
     * a queued event.
     */
    public void onDestroy() {
        mStarted = false;
        close();
    }

    public ShareObject getShareObject() {
        return mSyncShareObject;
    }

    /**
     * Binding is served by the native adapter. Without one the binder is null.
     */
    public Object onBind(Object a_Intent) {
        return mSyncAdapterInterfaces != null ? mSyncAdapterInterfaces.getBinder((Intent) a_Intent) : null;
    }

    public void onStart(Object a_Params) {
        if (AppConfig.DEBUG) {
            Log.d("VODAFONEBACKUP", TAG + "BSYNCMANAGER ONSTART");
        }
        mStarted = true;
        open();
    }

    public boolean isStarted() {
        return mStarted;
    }

    /**
     * Builds a resume request. Parameters of a run started in this process are preferred;
     * otherwise the databases and modes come from the engine's stored last sync infos, with
     * roaming from the current preference. Sending a broadcast rather than calling startSync keeps
     * the work off the caller's thread and puts it through the normal checks.
     */
    public void resumeLastSync() {
        Intent i = new Intent(ACTION_START_SYNC);
        i.putExtra(SYNC_SERVICE_RESUME, true);
        if (mOngoingSyncParam != null) {
            i.putExtra(SYNC_CMD, mOngoingSyncParam.SyncCmd);
            i.putExtra(SYNC_SERVICE_DATABASES, mOngoingSyncParam.DbIds);
            i.putExtra(SYNC_SERVICE_MODES, mOngoingSyncParam.SyncModes);
            i.putExtra(SYNC_SERVICE_ROAMING, mOngoingSyncParam.Roaming);
            i.putExtra(SYNC_SERVICE_SYNC_TYPE, mOngoingSyncParam.SyncType);
            i.putExtra(SYNC_SERVICE_STOP_IF_NO_CHANGE, mOngoingSyncParam.StopIfNoChange);
        } else {
            /*
             * Get last sync data to resume it
             */
            BLastSyncInfos _lastSyncInfos = mRemoteSyncManager.getSyncInfos().getLastSyncInfos();
            // The stored count sizes both arrays. If the stored list is shorter, null or has null
            // entries, the remaining slots stay 0.
            int nbDb = (int) _lastSyncInfos.getLastNbDatabases();
            int[] dbIds = new int[nbDb];
            int[] syncModes = new int[nbDb];

            ArrayList databases = _lastSyncInfos.getLastDatabases();
            if (databases != null) {
                Iterator enumeration = databases.iterator();
                TDataBaseParameters dbParams;

                for (int k = 0; k < nbDb && enumeration.hasNext(); k++) {
                    dbParams = (TDataBaseParameters) enumeration.next();
                    if (dbParams != null) {
                        dbIds[k] = dbParams.DbId;
                        syncModes[k] = dbParams.nSyncTask;
                    }
                }
            }
            i.putExtra(SYNC_SERVICE_DATABASES, dbIds);
            i.putExtra(SYNC_SERVICE_MODES, syncModes);
            i.putExtra(SYNC_SERVICE_ROAMING, syncWhileRoaming());
        }
        mContext.sendBroadcast(i);
    }

    /**
     * The progress notification object is created once and reused; later calls only refresh its
     * time and text. It is posted under R.string.service_sync_started, which is the id
     * hideNotification cancels.
     */
    public void showNotification(String a_Msg) {
        if (mShowSyncNotification) {
            if (mMyNotificationProgressBar == null) {
                mMyNotificationProgressBar = NotificationProgressFactory.createNotificationProgress(mContext,
                        R.drawable.ic_statusbar_notif_sync, a_Msg, System.currentTimeMillis());
            } else {
                mMyNotificationProgressBar.setTime(System.currentTimeMillis());
            }

            // With ActionNotifIntent, which defaults to true, a tap brings the main activity to
            // the front with SYNC_CMD and SYNC_IN_PROGRESS true. Otherwise the PendingIntent wraps
            // an empty intent.
            if (mSyncParam != null && mSyncParam.ActionNotifIntent) {
                Intent intent = BAppConfig.getMainActivityIntent(mContext).setAction(ACTION_NOTIFICATION_CLICKED);
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                if (mSyncParam != null) {
                    intent.putExtra(SYNC_CMD, mSyncParam.SyncCmd);
                }
                intent.putExtra(SYNC_IN_PROGRESS, true);
                mMyNotificationProgressBar.setLatestEventInfo(mContext, mContext.getResources().getString(
                        R.string.service_sync_label), a_Msg, PendingIntent.getActivity(mContext, 0, intent,
                        PendingIntent.FLAG_UPDATE_CURRENT));
            } else {
                mMyNotificationProgressBar.setLatestEventInfo(mContext, mContext.getResources().getString(
                        R.string.service_sync_label), a_Msg, PendingIntent.getActivity(mContext, 0, new Intent(),
                        PendingIntent.FLAG_UPDATE_CURRENT));
            }

            Notification notification = mMyNotificationProgressBar.getNotification();
            if (notification != null) {
                mNotificationManager.notify(R.string.service_sync_started, notification);
            }
        } else {
            if (AppConfig.DEBUG) {
                Log.w("VODAFONEBACKUP", TAG + "showNotification disabled");
            }
        }
    }

    /**
     * Takes the click action from the current request's ActionNotifIntent. With no current
     * request, no click action is attached.
     */
    public void showSimpleNotification(String a_Msg, int a_RetCode) {
        if (mSyncParam != null && mSyncParam.ActionNotifIntent) {
            showSimpleNotification(a_Msg, a_RetCode, ACTION_NOTIFICATION_CLICKED);
        } else {
            showSimpleNotification(a_Msg, a_RetCode, null);
        }
    }

    /**
     * Posted only for the admin user.
     */
    public void showSimpleNotification(String a_Msg, int a_RetCode, String a_Action) {
        if (PhoneStateManager.isAdminUser(mContext)) {
            showSimpleNotification(a_Msg, a_RetCode, a_Action, false);
        }
    }

    /**
     * Skipped while the app is in the foreground unless forced, and always shown when there is no
     * app-state object. All simple notifications share the id R.string.app_name, so each new one
     * replaces the previous one.
     */
    public void showSimpleNotification(String a_Msg, int a_RetCode, String a_Action, boolean a_ShowInForeground) {
        if (a_ShowInForeground || _appState == null || !_appState.isAppForeground()) {
            Notification notification = new Notification(R.drawable.ic_statusbar_notif_warning, a_Msg, 0);
            if (a_Action != null) {
                Intent intent = BAppConfig.getMainActivityIntent(mContext).setAction(a_Action);
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                if (mSyncParam != null) {
                    intent.putExtra(SYNC_CMD, mSyncParam.SyncCmd);
                }
                intent.putExtra(SYNC_IN_PROGRESS, false);
                intent.putExtra(SYNC_RET_ERROR, a_RetCode);
                notification.setLatestEventInfo(mContext, mContext.getText(R.string.app_name), a_Msg, PendingIntent
                        .getActivity(mContext, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT));
            } else {
                notification.setLatestEventInfo(mContext, mContext.getText(R.string.app_name), a_Msg, PendingIntent
                        .getActivity(mContext, 0, new Intent(), PendingIntent.FLAG_UPDATE_CURRENT));
            }
            mNotificationManager.notify(R.string.app_name, notification);
        }
    }

    /**
     * Uses the given context throughout and replaces mNotificationManager with that context's
     * manager.
     */
    public void showSimpleNotification(Context a_context, String a_Msg) {
        if (PhoneStateManager.isAdminUser(a_context)) {
            Notification notification = new Notification(R.drawable.ic_statusbar_notif_warning, a_Msg, 0);
            notification.setLatestEventInfo(a_context, a_context.getText(R.string.app_name), a_Msg, PendingIntent
                    .getActivity(a_context, 0, new Intent(), PendingIntent.FLAG_UPDATE_CURRENT));
            mNotificationManager = (NotificationManager) a_context.getSystemService(Context.NOTIFICATION_SERVICE);

            mNotificationManager.notify(R.string.app_name, notification);
        }
    }

    /**
     * In the foreground the message is a long toast through mUiFromService. In the background it
     * becomes a simple notification, which also requires the admin user.
     */
    public void showSimpleNotificationOrToast(String a_Msg, int a_RetCode) {
        boolean isAppForeground = false;
        if (_appState != null && _appState.isAppForeground()) {
            isAppForeground = true;
        }

        if (isAppForeground) {
            if (mUiFromService != null) {
                mUiFromService.makeText(mContext, a_Msg, Toast.LENGTH_LONG);
            }
        } else {
            showSimpleNotification(a_Msg, a_RetCode);
        }
    }

    /**
     * Without an intent the tap action is a broadcast PendingIntent of an empty intent. With one,
     * the given activity intent is used.
     */
    public void showSimpleNotification(String a_Msg, Intent a_Intent) {
        if (PhoneStateManager.isAdminUser(mContext)) {
            Notification notification = new Notification(R.drawable.ic_statusbar_notif_warning, a_Msg, 0);
            if (a_Intent == null) {
                notification.setLatestEventInfo(mContext, mContext.getText(R.string.app_name), a_Msg, PendingIntent
                        .getBroadcast(mContext, 0, new Intent(), 0));
            } else {
                notification.setLatestEventInfo(mContext, mContext.getText(R.string.app_name), a_Msg, PendingIntent
                        .getActivity(mContext, 0, a_Intent, PendingIntent.FLAG_UPDATE_CURRENT));
            }

            mNotificationManager.notify(R.string.app_name, notification);
        }
    }

    /**
     * Show an auto-cancelled notification with the given id.
     * 
     * @param a_Msg
     * @param a_Intent
     * @param a_Id
     *            Notification id
     */
    public void showSimpleNotification(String a_Msg, Intent a_Intent, int a_Id) {
        // Unlike the other variants, this notification cancels itself when tapped and uses the
        // caller's id. hideSimpleNotification removes it only when that id is R.string.app_name.
        if (PhoneStateManager.isAdminUser(mContext)) {
            Notification notification = new Notification(R.drawable.ic_statusbar_notif_warning, a_Msg, 0);
            if (a_Intent == null) {
                notification.setLatestEventInfo(mContext, mContext.getText(R.string.app_name), a_Msg, PendingIntent
                        .getBroadcast(mContext, 0, new Intent(), 0));
            } else {
                notification.setLatestEventInfo(mContext, mContext.getText(R.string.app_name), a_Msg, PendingIntent
                        .getActivity(mContext, 0, a_Intent, PendingIntent.FLAG_UPDATE_CURRENT));
            }
            notification.flags |= Notification.FLAG_AUTO_CANCEL;
            mNotificationManager.notify(a_Id, notification);
        }
    }

    public void hideSimpleNotification() {
        mNotificationManager.cancel(R.string.app_name);
    }

    /**
     * Cancels the progress notification, and only logs if it is called before create has set the
     * manager.
     */
    public void hideNotification() {
        if (mNotificationManager != null) {
            mNotificationManager.cancel(R.string.service_sync_started);
        } else {
            if (AppConfig.DEBUG) {
                Log.w("VODAFONEBACKUP", TAG + "hideNotification mNotificationManager invalid");
            }
        }
    }

    /**
     * Register the receiver and the network and battery listeners; can be
     * overridden by subclasses
     */
    protected void registerContentObserver() {
        // Lists every action the receiver handles. An action missing from this filter never
        // reaches onReceive.
        IntentFilter filter = new IntentFilter(ACTION_START_SYNC);
        filter.addAction(ACTION_STOP_SYNC);
        filter.addAction(ACTION_CLEAN_SERVICE);
        filter.addAction(ACTION_RESET_SYNC_INFO);
        filter.addAction(ACTION_RESUME_LAST_SYNC);
        filter.addAction(ACTION_ENABLE_AUTO_SYNC);
        filter.addAction(ACTION_CONTACT_MODIFIED);
        filter.addAction(ACTION_HIDE_NOTIFICATION);
        filter.addAction(ACTION_ACCOUNT_UPDATED);
        filter.addAction("com.dalvato.service.vodafoneaddressbookbackup.simready");

        if (AppConfig.DEBUG) {
            filter.addAction(ACTION_SET_ACCOUNT_SETTINGS);
        }

        // The null handler makes onReceive run on the main thread, and only senders holding the
        // permission are delivered.
        mContext.registerReceiver(mBroadcastReceiver, filter, AppConfig.PERMISSION_BROADCAST, null);
        mRegistered = true;

        if (mNetworkEventRegister != null) {
            mNetworkEventRegister.registerNetworkEvent(this);
        }

        if (mBatteryExEventRegister != null) {
            mBatteryExEventRegister.registerBatteryEventListener(this);
        }
    }

    /**
     * mRegistered prevents a second unregisterReceiver, which would throw for a receiver that is
     * no longer registered.
     */
    private void unregisterContentObserver() {
        if (mRegistered) {
            mContext.unregisterReceiver(mBroadcastReceiver);
            mRegistered = false;
        }
        if (mNetworkEventRegister != null) {
            mNetworkEventRegister.unregisterNetworkEvent(this);
        }
        if (mBatteryExEventRegister != null) {
            mBatteryExEventRegister.unregisterBatteryEventListener(this);
        }
    }

    /**
     * Closes the adapter, detaches the listeners and drops a queued engine event from the handler.
     */
    public void close() {
        if (mSyncAdapterInterfaces != null) {
            mSyncAdapterInterfaces.close();
        }
        if (mNetworkEventRegister != null) {
            mNetworkEventRegister.unregisterNetworkEvent(this);
        }
        unregisterContentObserver();
        // Removes only the instance currently held in mManageEventThread.
        mHandler.removeCallbacks(mManageEventThread);
    }

    /**
     * Does not block: it flags the stop and asks the engine to stop. mSyncStarted stays set until
     * launchSync finishes.
     */
    public void stopSync(boolean a_ForceCloseConnection) {
        if (AppConfig.DEBUG) {
            Log.v("VODAFONEBACKUP_SRV", TAG + "stopSync ");
        }

        if (mSyncStarted) {
            mSyncStopping = true;
            mRemoteSyncManager.stopSync(a_ForceCloseConnection, true);
        }
    }

    /**
     * Blocks the calling thread, polling every 100 ms, until launchSync clears mSyncStarted.
     * startSync is the caller here, and the receiver runs it on its own threads.
     */
    public void waitEndSync() {
        if (mSyncStarted) {
            mWaiting = true;
            if (AppConfig.DEBUG) {
                Log.v("VODAFONEBACKUP_SRV", TAG + "startSync - sync already started, wait the end");
            }
            do {
                try {
                    Thread.sleep(100);
                } catch (Exception ex) {
                    // Do nothing
                }
            } while (mSyncStarted);
            mWaiting = false;
        }
    }

    /**
     * A plain broadcast. The intent must carry ACTION_START_SYNC as its action to match the
     * receiver's filter.
     */
    public static void startSync(Context a_Context, Intent a_Intent) {
        a_Context.sendBroadcast(a_Intent);
    }

    /*
     * Sync adapter entry point; the authority is ignored and the sync is
     * started from the extras.
     */
    public void startSync(String a_Authority, Bundle a_Extras) {
        startSync(a_Extras);
    }

    /**
     * Turns adapter-style extras into a start intent. The defaults are the contact database,
     * SYNC_CMD_MULTI_DBS, the client-alert type and two-way mode. RESUME is forced true,
     * RETRY_SYNC false and ROAMING comes from the preference, overriding the bundle. The bundle is
     * changed in place and its entries are copied over the intent's, so a bundle carrying
     * SYNC_SERVICE_DATABASES or SYNC_SERVICE_MODES replaces the defaults.
     */
    private void startSync(Bundle a_Extras) {
        boolean bSyncWhileRoaming = syncWhileRoaming();
        Intent oIntent = new Intent(ACTION_START_SYNC).putExtra(SYNC_CMD, SYNC_CMD_MULTI_DBS)
                .putExtra(SYNC_SERVICE_DATABASES, new int[] {
                    getContactDBId()
                });

        if (a_Extras != null) {
            // Add default value.
            if (a_Extras.getInt(SYNC_CMD, -1) == -1) {
                a_Extras.putInt(SYNC_CMD, SYNC_CMD_MULTI_DBS);
            }
            a_Extras.putBoolean(SYNC_SERVICE_RESUME, true);
            a_Extras.putBoolean(SYNC_SERVICE_ROAMING, bSyncWhileRoaming);
            // Default sync type is client alert
            if (a_Extras.getInt(SYNC_SERVICE_SYNC_TYPE, -1) == -1) {
                a_Extras.putInt(SYNC_SERVICE_SYNC_TYPE, SYNC_TYPE_CLIENT_ALERT);
            }
            a_Extras.putBoolean(SYNC_SERVICE_RETRY_SYNC, false);
            // Applies only when the caller gave no STOP_IF_NO_CHANGE. force=true gives false, so
            // the run happens even without changes, and force=false gives true. Without force, a
            // missing upload key gives true and upload=b gives b.
            if (!a_Extras.containsKey(SYNC_SERVICE_STOP_IF_NO_CHANGE)) {
                boolean bStopIfNotChange;
                if (a_Extras.containsKey("force")) {
                    bStopIfNotChange = !a_Extras.getBoolean("force") ? true : false;
                } else if (!a_Extras.containsKey("upload")) {
                    bStopIfNotChange = true;
                } else {
                    bStopIfNotChange = a_Extras.getBoolean("upload");
                }
                a_Extras.putBoolean(SYNC_SERVICE_STOP_IF_NO_CHANGE, bStopIfNotChange);
            }
            // A single mode from SYNC_SERVICE_MODE, default TWO_WAY, which pairs with the single
            // default database.
            oIntent.putExtra(SYNC_SERVICE_MODES, new int[] {
                a_Extras.getInt(SYNC_SERVICE_MODE, PARSERENUM.SyncMode.TWO_WAY)
            });
            oIntent.putExtras(a_Extras);
        } else {
            oIntent.putExtra(SYNC_SERVICE_MODES, new int[] {
                PARSERENUM.SyncMode.TWO_WAY
            });
            oIntent.putExtra(SYNC_SERVICE_RESUME, true);
            oIntent.putExtra(SYNC_SERVICE_ROAMING, bSyncWhileRoaming);
            oIntent.putExtra(SYNC_SERVICE_SYNC_TYPE, SYNC_TYPE_CLIENT_ALERT);
            oIntent.putExtra(SYNC_SERVICE_RETRY_SYNC, false);
            oIntent.putExtra(SYNC_SERVICE_STOP_IF_NO_CHANGE, true);
        }
        startSync(oIntent);
    }

    /**
     * Start a sync from the intent parameters, or broadcast why it cannot
     * start
     */
    public void startSync(Intent a_Intent) {
        if (AppConfig.DEBUG) {
            Log.i("VODAFONEBACKUP_SRV", TAG + "startSync - " + a_Intent.toString());
        }

        // Parsed first, so every refusal broadcast below can echo the request's dbs, modes, cookie
        // and retry flag.
        TSyncParam oSyncParam = new TSyncParam(a_Intent);

        // A running sync that is not being stopped refuses the new request at once with 8219. If
        // the running sync is stopping, the request goes on and waits for it to end.
        if (!mSyncStopping && mSyncStarted) {
            if (AppConfig.DEBUG) {
                Log.i("VODAFONEBACKUP_SRV", TAG + "startSync - sync already started");
            }
            mContext.sendBroadcast(new Intent(ACTION_SYNC_CANNOT_START).putExtra(SYNC_RET_ERROR,
                    8219).putExtra(SYNC_DBS, oSyncParam.DbIds).putExtra(
                    SYNC_MODES, oSyncParam.SyncModes).putExtra(SYNC_COOKIES, oSyncParam.Cookie).putExtra(
                    SYNC_SERVICE_RETRY_ALLOWED, oSyncParam.RetryAllowed));
        } else {
            // mSyncParam is replaced before the remaining checks, so notifications built during
            // the run read this request.
            mSyncStopping = false;
            mSyncParam = oSyncParam;
            if (AppConfig.DEBUG) {
                Log.i("VODAFONEBACKUP_SRV", TAG + "startSync - " + mSyncParam.SyncCmd + " - "
                        + mSyncParam.SyncModes.toString());
            }

            if (mWaiting) {
                if (AppConfig.DEBUG) {
                    Log.i("VODAFONEBACKUP_SRV", TAG + "startSync - sync already waiting");
                }
                mContext.sendBroadcast(new Intent(ACTION_SYNC_CANNOT_START).putExtra(SYNC_RET_ERROR,
                        8219).putExtra(SYNC_DBS, oSyncParam.DbIds).putExtra(
                        SYNC_MODES, oSyncParam.SyncModes).putExtra(SYNC_COOKIES, oSyncParam.Cookie).putExtra(
                        SYNC_SERVICE_RETRY_ALLOWED, oSyncParam.RetryAllowed));
            } else {

                // Returns at once when no sync is running.
                waitEndSync();
                // A stop that arrived while this request was waiting cancels it with 8197.
                if (mSyncStopping) {
                    if (AppConfig.DEBUG) {
                        Log.i("VODAFONEBACKUP_SRV", TAG + "startSync - sync stopped");
                    }
                    mContext.sendBroadcast(new Intent(ACTION_SYNC_CANNOT_START).putExtra(SYNC_RET_ERROR,
                            8197).putExtra(SYNC_DBS, oSyncParam.DbIds).putExtra(
                            SYNC_MODES, oSyncParam.SyncModes).putExtra(SYNC_COOKIES, oSyncParam.Cookie)
                            .putExtra(SYNC_SERVICE_RETRY_ALLOWED, oSyncParam.RetryAllowed));
                } else {

                    /*
                     * Start the sync
                     */
                    mSyncStarted = true;
                    // mSyncStarted is claimed before the remaining checks and cleared again on
                    // every refusal below, so a concurrent start sees this one as running.
                    mSyncSuspendedBattery = false;

                    // We always check account before sync
                    TVoxSyncAccount syncAccount = checkAccount();

                    if (syncAccount == null) {
                        // no account so we do nothing
                        if (AppConfig.DEBUG) {
                            Log.i("VODAFONEBACKUP_SRV", TAG + "startSync - no account we do nothing");
                        }
                        mSyncStarted = false;
                        mContext.sendBroadcast(new Intent(ACTION_SYNC_CANNOT_START).putExtra(SYNC_RET_ERROR,
                                8205).putExtra(SYNC_DBS, oSyncParam.DbIds).putExtra(
                                SYNC_MODES, oSyncParam.SyncModes).putExtra(SYNC_COOKIES, oSyncParam.Cookie)
                                .putExtra(SYNC_SERVICE_RETRY_ALLOWED, oSyncParam.RetryAllowed));
                    } else {
                        /*
                         * If we retry a sync, check that the delay between 2
                         * retry sync is more than
                         */
                        /* the min interval specified by the config file */
                        if (mSyncParam.RetrySync) {
                            // Retry requests closer together than mRetrySyncMinInterval are
                            // refused with 8219, and the first retry passes because
                            // mLastRetrySyncTime is still 0. For example, with an interval of
                            // 300000 ms and the last retry 120000 ms ago, the request is refused
                            // and the timestamp stays unchanged.
                            if (mLastRetrySyncTime > 0
                                    && (System.currentTimeMillis() - mLastRetrySyncTime) < mRetrySyncMinInterval) {
                                mSyncStarted = false;
                                mContext.sendBroadcast(new Intent(ACTION_SYNC_CANNOT_START).putExtra(
                                        SYNC_RET_ERROR, 8219).putExtra(SYNC_DBS,
                                        oSyncParam.DbIds).putExtra(SYNC_MODES, oSyncParam.SyncModes).putExtra(
                                        SYNC_COOKIES, oSyncParam.Cookie).putExtra(SYNC_SERVICE_RETRY_ALLOWED,
                                        oSyncParam.RetryAllowed));
                                return; // We do nothing
                            }

                            // Recorded only for a retry that is let through.
                            mLastRetrySyncTime = System.currentTimeMillis();
                        }

                        /*
                         * Limitation on the number of sync launched daily
                         */
                        if (mMaxNbDailySync > 0) {
                            if (AppConfig.DEBUG) {
                                Log.i("VODAFONEBACKUP_SRV",
                                        TAG + "startSync - check for daily sync over quota: " + mMaxNbDailySync);
                            }
                            // get the number of syncs launched today
                            int iNb = getNbSyncDaily();
                            // The count is the number of starts already recorded today, before
                            // this one. It passes while it is not above the limit, so with the
                            // default 50 a start is allowed at counts 0 through 50 and refused
                            // with 8194 from 51 on.
                            if (iNb > mMaxNbDailySync) {
                                // sync over quota, we don't allow the sync to
                                // start
                                if (AppConfig.DEBUG) {
                                    Log
                                            .e("VODAFONEBACKUP_SRV", TAG
                                                    + "startSync - sync over quota is reached, can not start sync");
                                }

                                mSyncStarted = false;
                                mContext.sendBroadcast(new Intent(ACTION_SYNC_CANNOT_START).putExtra(
                                        SYNC_RET_ERROR, 8194).putExtra(SYNC_DBS,
                                        oSyncParam.DbIds).putExtra(SYNC_MODES, oSyncParam.SyncModes).putExtra(
                                        SYNC_COOKIES, oSyncParam.Cookie).putExtra(SYNC_SERVICE_RETRY_ALLOWED,
                                        oSyncParam.RetryAllowed));
                                return;
                            } else {
                                // save nb sync in date
                                setNbSyncDaily(iNb + 1);
                            }
                        }

                        /*
                         * To handle APN switching we need to modify sync
                         * parameters
                         */
                        if (mApnParserConfig != null) {
                            // mSwitchingApn makes networkDisConnected ignore a disconnection that
                            // happens while the APN is being changed.
                            mSwitchingApn = true;
                            mApnParserConfig.checkAndSetValidApn(mContext, mPhoneStateShareObject);
                            mSwitchingApn = false;
                        }

                        /*
                         * Continue to synchronize
                         */
                        int iRet = canLaunchSync(oSyncParam.Roaming, mSyncParam.SyncType != SYNC_TYPE_MANUAL);
                        // The second argument is true for every SyncType other than manual.
                        if (iRet == 0) {
                            // The configured visibility is restored for each run, then turned off
                            // when any requested database is in SilentNotifDbId.
                            mShowSyncNotification = mShowSyncNotificationConf;

                            if (mShowSyncNotification) {
                                /*
                                 * Apply the filter
                                 */
                                if (filterDbIdForNotif(oSyncParam.DbIds)) {
                                    if (AppConfig.DEBUG) {
                                        Log.v("VODAFONEBACKUP_SRV", TAG + "no notif enabled ");
                                    }
                                    mShowSyncNotification = false;
                                }
                            }

                            // send start sync event to UI
                            mContext.sendBroadcast(new Intent(ACTION_SYNC_STARTED).putExtra(SYNC_COOKIES,
                                    oSyncParam.Cookie).putExtra(SYNC_SERVICE_ITEM_LUID, oSyncParam.ItemLuid));

                            // Credentials and transport settings are reloaded, so account changes
                            // made since create apply to this run.
                            setSyncParameters(syncAccount);
                            // launchSync reads the results right after the engine call returns and
                            // clears mSyncStarted itself.
                            iRet = launchSync(mSyncParam);

                            /*
                             * In case of RestartSyncAtEnd parameter and no
                             * error launch again a sync
                             */
                            if (oSyncParam.RestartSyncAtEnd && iRet == 0) {
                                if (AppConfig.DEBUG) {
                                    Log.i("VODAFONEBACKUP_SRV", TAG + "startSync - RestartSyncAtEnd ");
                                }
                                // The follow-up is sent once, with RESTART_SYNC_AT_END false and
                                // STOP_IF_NO_CHANGE true, and it goes through the receiver again.
                                // mAutoSync true makes the follow-up's launchSync skip its
                                // SmapiLog events, and that launchSync resets the flag.
                                a_Intent.putExtra(SYNC_SERVICE_RESTART_SYNC_AT_END, false);
                                a_Intent.putExtra(SYNC_SERVICE_STOP_IF_NO_CHANGE, true);
                                mContext.sendBroadcast(a_Intent);
                                mAutoSync = true;
                            }
                        } else {
                            if (AppConfig.DEBUG) {
                                Log.i("VODAFONEBACKUP_SRV", TAG + "startSync - cannot launch the sync");
                            }
                            // On refusal the reason code is broadcast with SYNC_TYPE added, and a
                            // history entry is saved using the sync type derived from the
                            // requested modes.
                            mContext.sendBroadcast(new Intent(ACTION_SYNC_CANNOT_START).putExtra(SYNC_RET_ERROR,
                                    iRet).putExtra(SYNC_DBS, oSyncParam.DbIds).putExtra(SYNC_MODES,
                                    oSyncParam.SyncModes).putExtra(SYNC_COOKIES, oSyncParam.Cookie).putExtra(
                                    SYNC_TYPE, oSyncParam.SyncType).putExtra(SYNC_SERVICE_RETRY_ALLOWED,
                                    oSyncParam.RetryAllowed));
                            mSyncStarted = false;

                            setSyncType(mRemoteSyncManager, mSyncParam.SyncModes, mSyncParam.DbIds);
                            SyncProvider.saveHistory(mContext, 0, System.currentTimeMillis(), 0,
                                    mRemoteSyncManager.getSyncInfos().getLastSyncInfos().getLastSyncType(),
                                    mSyncParam.SyncType != SYNC_TYPE_MANUAL, iRet, 0, null, true, -1, null);
                        }
                    }

                }
            }
        }
    }

    /**
     * Launch the sync
     * 
     * @param a_SyncParam
     * @return the sync error code
     */
    protected int launchSync(TSyncParam a_SyncParam) {
        // -1 is returned when an exception ends the run before the engine result is known.
        int retCode = -1;
        boolean result = false;
        try {
            // Cleared at the start and set again only when this run ends interrupted.
            PreferencesManager.setInt(mContext, PreferencesManager.PREFS_NAME, "syncinterrupted", 0);

            // Initialize http headers
            setHttpHeader(a_SyncParam);

            if (AppConfig.DEBUG) {
                Log.v("VODAFONEBACKUP_SRV", TAG + "launchSync Acquire WakeLock " + mWakeLock.toString());
            }
            // Held for the whole run. The finally block releases it on every path, exceptions
            // included.
            mWakeLock.acquire();

            // Stop contact observer
            SyncContactObserver.unsetObserver(mContext);
            // Stop event observer
            SyncEventsObserver.unsetObserver(mContext);

            if (AppConfig.DEBUG) {
                Log.v("VODAFONEBACKUP_SRV", TAG + "startSync - multi databases");
            }
            // Kept after the run ends, because resumeLastSync and networkConnected read it later.
            mOngoingSyncParam = a_SyncParam;// Save the parameter.
            // Calls the TSyncParam overload, which validates the request and runs the engine.
            retCode = startSync(a_SyncParam);

            /*
             * Remember an interrupted sync and whether it included media
             * databases
             */
            boolean isInterrupted = ((mSyncSuspended || mSyncStopping) && SyncLauncher.isSuspended());
            // A run counts as interrupted when the engine is left suspended after mSyncSuspended
            // or a stop request. The flag and whether media databases were involved are stored for
            // later.
            if (isInterrupted) {
                PreferencesManager.setInt(mContext, PreferencesManager.PREFS_NAME, "syncinterrupted", 1);
                PreferencesManager.setBoolean(mContext, PreferencesManager.PREFS_NAME, "syncHasMediaDb",
                        hasMediaDb(a_SyncParam.DbIds));
            }

            /*
             * If authentication failed display error notification except for
             * MSISDN authentication
             */
            if (retCode == 8209 && !AUTH_MSISDN) {
                // Result 8209, logged elsewhere as bad authentication, shows a notification that
                // opens SplashScreen with ACTION_EDIT_LOGIN, unless MSISDN authentication is on.
                // backupmode is forced to 1 with reminder set, unless it was already 1.
                showSimpleNotification(mContext.getString(R.string.message_authentification_failed),
                        new Intent(mContext, SplashScreen.class).setAction(ACTION_EDIT_LOGIN));
                if (PreferencesManager.getInt(mContext, PreferencesManager.PREFS_NAME, "backupmode", 1) != 1) {
                    PreferencesManager.setInt(mContext, PreferencesManager.PREFS_NAME, "backupmode", 1);
                    PreferencesManager.setBoolean(mContext, PreferencesManager.PREFS_NAME, "reminder", true);
                }
            } else if (retCode == 8223) {

                // Missing account information: reset the first launch flags
                PreferencesManager.setBoolean(mContext, PreferencesManager.PREFS_NAME, "firstLaunch", true);
                // Result 8223 puts the app back in its first-launch state: firstLaunch true,
                // reminder off, backupmode 1.
                PreferencesManager.setBoolean(mContext, PreferencesManager.PREFS_NAME, "reminder", false);
                PreferencesManager.setInt(mContext, PreferencesManager.PREFS_NAME, "backupmode", 1);

            } else if (retCode == 8229) {
                Intent intent = new Intent(SyncManager.ACTION_VIEW_MESSAGE_TOKEN_EXPIRED);
                // NEW_TASK is required to start an activity from a context that is not an
                // activity.
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                mContext.startActivity(intent);
            }

            // Restart the observers and the schedule
            SyncContactObserver.setObserver(mContext);
            // The observers and the schedule are restored on every path that reaches this point,
            // whatever the result code.
            SyncEventsObserver.setObserver(mContext);
            SyncScheduleManager.resetSchedule(mContext, false);

            /*
             * Store the refresh sync date if the flag mRefreshSyncDateEnable
             * is enabled
             */
            if (retCode == 0) {
                if (mRefreshSyncDateEnable) {
                    PreferencesManager.setLong(mContext, PreferencesManager.PREFS_NAME, "refreshsyncdate",
                            (System.currentTimeMillis() / 1000));
                }
                // A zero launch code counts as success, and retCode is then replaced by the last
                // sync error the engine stored, so the branches below act on that stored error.
                result = true;
                retCode = mRemoteSyncManager.getSyncInfos().getLastSyncInfos().getLastSyncError();
            }

            // Follow-ups by result: 8206 and 8208 notify, turn auto sync and syncable off, and set
            // the blacklisted status. 8221 turns both off and resets the app status. 8210 and 8215
            // turn auto sync off but keep syncable, and 8215 also shows the critical update
            // notice. 8220 does nothing.
            if (retCode == 8206) {
                // notification
                showSimpleNotification(mContext.getString(R.string.popup_account_blocked), 8206);
                enableAutoSync(false, false);
                SyncAppStatusManager.setBlacklistedStatus(mContext);

            } else if (retCode == 8221) {
                enableAutoSync(false, false);
                SyncAppStatusManager.reset(mContext);
            } else if (retCode == 8210) {
                if (AppConfig.DEBUG) {
                    Log.v("VODAFONEBACKUP_SRV", TAG + "launchSync - UNKNOWN_DEVICE disable auto sync");
                }
                enableAutoSync(false, true);
            } else if (retCode == 8215) {
                enableAutoSync(false, true);
                setNewVersionAvailable(NEW_VERSION_CRITICAL);
            } else if (retCode == 8220) {
                // Nothing to do
            } else if (retCode == 8208) {
                // notification
                showSimpleNotification(mContext.getString(R.string.popup_user_deactivated), 8208);
                enableAutoSync(false, false);
                SyncAppStatusManager.setBlacklistedStatus(mContext);
            } else if (retCode != 8212 && retCode != 8224 && retCode != 0 && retCode != 8214
                    && mNotifyUserOnSyncError) {

            }

            if (AppConfig.DEBUG) {
                Log.i("VODAFONEBACKUP_SRV", TAG + "startSync - sync finished with "
                        + (result ? "success" : "failure") + " - retCode : " + retCode);
            }

            if (AppConfig.ENABLE_SMAPI) {
                if (AppConfig.DEBUG) {
                    Log.i("VODAFONEBACKUP_SRV", TAG + "mAutoSync " + mAutoSync);
                }
                if (!mAutoSync) {
                    // Summary event built from the first database in the saved history. Row 2
                    // holds the device-side counts and row 0 the server-side counts, with column 0
                    // for added, 1 for deleted and 2 for modified.
                    SyncProvider.TVoxSyncHistory mHistory = SyncProvider.loadHistory(mContext);
                    if (mHistory.Databases != null) {
                        TDataBaseParameters databasesParameter = (TDataBaseParameters) mHistory.Databases.get(0);
                        int addedDevice = databasesParameter.ResultsValues[2][0];
                        int modifiedDevice = databasesParameter.ResultsValues[2][2];
                        int deletedDevice = databasesParameter.ResultsValues[2][1];
                        int addedServer = databasesParameter.ResultsValues[0][0];
                        int modifiedServer = databasesParameter.ResultsValues[0][2];
                        int deletedServer = databasesParameter.ResultsValues[0][1];

                        HashMap<String, String> eventMap = new HashMap<String, String>();
                        eventMap.put("event-tags", "sync");
                        eventMap.put("sync-response", SmapiLog.getResponsetype(retCode));
                        eventMap.put("event-action", "sync-summary");
                        eventMap.put("sync-duration", String.valueOf(BSyncManager.getDuration()));
                        eventMap.put("sync-client-contacts-add", String.valueOf(addedDevice));
                        eventMap.put("sync-client-contacts-remove", String.valueOf(deletedDevice));
                        eventMap.put("sync-client-contacts-changed", String.valueOf(modifiedDevice));
                        eventMap.put("sync-server-contacts-add", String.valueOf(addedServer));
                        eventMap.put("sync-server-contacts-remove", String.valueOf(deletedServer));
                        eventMap.put("sync-server-contacts-changed", String.valueOf(modifiedServer));
                        eventMap.put("sync-result", String.valueOf(retCode));
                        eventMap.put("sync-reconnects", String.valueOf(BSyncManager.redoRetries));
                        // Reports slow when BSyncManager.getMode() is true and fast otherwise.
                        eventMap.put("type-of-Sync", BSyncManager.getMode() ? "slow" : "fast");
                        SmapiLog.createInternalEvent("Summary of the sync", "client-sync", false, eventMap);
                        if (AppConfig.DEBUG) {
                            Log.d("VODAFONEBACKUP", TAG + "SMAPI - Summary of the sync");
                        }
                    }
                }
            }

            /*
             * Request the wifi authentication if needed
             */
            if (retCode == 8230
                    && (PhoneStateManager.isWifiNetWork(mContext) || _SiteMinderAuthEnabled)) {
                // Result 8230 on Wi-Fi, or with _SiteMinderAuthEnabled, requests Wi-Fi
                // authentication instead of reporting termination, so listeners get exactly one of
                // the two broadcasts.
                mContext.sendBroadcast(new Intent(ACTION_WIFI_AUTH_REQUESTED).putExtra(PARAM_SOURCE,
                        SOURCE_SYNC).putExtra(SYNC_COOKIES, a_SyncParam.Cookie));
            } else {
                /*
                 * Get database ids and sync results
                 */
                BLastSyncInfos infos = mRemoteSyncManager.getSyncInfos().getLastSyncInfos();
                // Per-database results taken from the engine's last sync infos, index-aligned in
                // two arrays.
                int[] listDB = new int[infos.getNbDatabases()];
                int[] listResults = new int[listDB.length];

                for (int i = 0; i < listDB.length; ++i) {
                    listDB[i] = infos.getDatabase(i).DbId;
                    listResults[i] = infos.getDatabase(i).LastError;
                }
                mContext
                        .sendBroadcast(new Intent(ACTION_SYNC_TERMINATED)
                                .putExtra(SYNC_OK, result).putExtra(
                                        SYNC_LIST_DB, listDB).putExtra(SYNC_LIST_RESULTS, listResults).putExtra(
                                        SYNC_RET_ERROR, retCode).putExtra(SYNC_DBS, a_SyncParam.DbIds).putExtra(
                                        SYNC_MODES, a_SyncParam.SyncModes).putExtra(SYNC_COOKIES, a_SyncParam.Cookie)
                                .putExtra(SYNC_SERVICE_SYNC_TYPE, a_SyncParam.SyncType).putExtra(
                                        SYNC_SERVICE_RETRY_ALLOWED, a_SyncParam.RetryAllowed));

            }

            if (AppConfig.ENABLE_SMAPI) {
                if (!mAutoSync) {
                    HashMap<String, String> eventMap = new HashMap<String, String>();
                    eventMap.put("event-tags", "sync");
                    eventMap.put("sync-response", SmapiLog.getResponsetype(retCode));
                    eventMap.put("event-action", "client-finish-sync");
                    SmapiLog.createInternalEvent(mContext.getString(R.string.des_sync_client_finish_sync),
                            "client-sync", false, eventMap);
                    if (AppConfig.DEBUG) {
                        Log.d("VODAFONEBACKUP", "SyncManager - sent smapi event client-finish-sync");
                    }

                    Long timeStamp = System.currentTimeMillis();
                    String ts = timeStamp.toString();
                    if (AppConfig.DEBUG) {
                        Log
                                .d("VODAFONEBACKUP", TAG + "SMAPI call for event client-finish-sync on TIMESTAMP:"
                                        + ts);
                    }
                }
            }

            // Hides the progress notification through the receiver, then frees the sync slot and
            // resets the one-shot mAutoSync flag.
            hideNotification(mContext, false);
            mSyncStarted = false;
            mAutoSync = false;

        } catch (Exception ex) {
            // On this path only mSyncStarted is reset: no terminated broadcast is sent, and
            // retCode keeps whatever value it had reached.
            Log.e("VODAFONEBACKUP_SRV", TAG + "launchSync failed exception", ex);
            mSyncStarted = false;
        } finally {
            if (AppConfig.DEBUG) {
                Log.v("VODAFONEBACKUP_SRV", TAG + "launchSync Release WakeLock " + mWakeLock.toString());
            }
            mWakeLock.release();
        }
        return retCode;
    }

    /**
     * Counts pending changes of the contact database only, using that database's XML connector
     * parameters.
     */
    public int getModificationNb() {
        return SyncLauncher.getNumberOfChanges(mContext, mConnectorFactory, new TPimConnectorParameters(mContext,
                null, mConnectorFactory.getXmlParameters(getContactDBId())), getContactDBId());
    }

    /**
     * Interface form of stop. It never forces the connection closed and always returns 0.
     */
    public int stopSync() {
        stopSync(false);
        return 0;
    }

    /**
     * Start the synchronization of the given databases
     * 
     * @return the sync error code, 0 on success
     */
    protected int startSync(TSyncParam a_SyncParam) {
        int retCode;
        // Check parameters
        if (a_SyncParam.DbIds == null || a_SyncParam.DbIds.length == 0) {
            // A missing or empty database list gives 8194, as does a missing or empty mode list,
            // and the engine is not called.
            retCode = 8194;
        } else if (a_SyncParam.SyncModes == null || a_SyncParam.SyncModes.length == 0) {
            retCode = 8194;
        } else {
            /*
             * Initialize the sync type flag
             */
            setSyncType(mRemoteSyncManager, a_SyncParam.SyncModes, a_SyncParam.DbIds);

            // Builds one connector parameter object per database, in the same order as DbIds.
            Object[] conParameters = getConnectorParams(a_SyncParam);

            /*
             * Get specific guids parameters
             */
            String[][] guids = null;
            // Only the first mode decides whether guid lists are built. With mode 2001 or 2003 and
            // no photo, video or media guids at all, the method returns -1 without calling the
            // engine or hiding the notification.
            if (a_SyncParam.SyncModes[0] == 2001 || a_SyncParam.SyncModes[0] == 2003) {
                guids = getGuids(a_SyncParam.DbIds, a_SyncParam.PhotoGuids, a_SyncParam.VideoGuids,
                        a_SyncParam.MediaGuids);
                if ((a_SyncParam.PhotoGuids == null || a_SyncParam.PhotoGuids.length == 0)
                        && (a_SyncParam.VideoGuids == null || a_SyncParam.VideoGuids.length == 0)
                        && (a_SyncParam.MediaGuids == null || a_SyncParam.MediaGuids.length == 0)) {
                    if (AppConfig.DEBUG) {
                        Log.e("VODAFONEBACKUP_SRV", TAG + "startSync - guids is null, won't sync");
                    }
                    return -1;
                }
            }

            /*
             * Start the sync
             */
            retCode = mRemoteSyncManager.startSync(a_SyncParam.DbIds, a_SyncParam.SyncModes, conParameters, guids,
                    false, a_SyncParam.StopIfNoChange, a_SyncParam.Detach, mLight,
                    !a_SyncParam.Resume,
                    !a_SyncParam.SuspendAllowed,
                    PhoneStateManager.getNetWorkType(mContext), isWifiAuthByToken(),
                    isProxyUsed(),
                    mLastOperationsListSize);

            // Results 8196 and 8233 mark the sync suspended so networkConnected can resume it.
            // 8197 leaves the flag as it was, since networkDisConnected may have set it, and any
            // other result clears it.
            if (retCode == 8196 || retCode == 8233) {
                mSyncSuspended = true;
            } else if (retCode != 8197) {
                mSyncSuspended = false;
            }

            // Upload timestamps are saved only on result 0, while the media refresh broadcast goes
            // out whatever the result.
            saveLastFileUploadTime(a_SyncParam, retCode);
            sendMediaRefreshBroadcast(a_SyncParam);

            if (AppConfig.DEBUG) {
                Log.d("VODAFONEBACKUP_SRV", TAG + "startSync - return " + retCode);
            }

            if (retCode == 8210) {
                Log.e("VODAFONEBACKUP_SRV", TAG + "startSync failed - UNKNOWN_DEVICE");
            } else if (retCode == 8209) {
                Log.e("VODAFONEBACKUP_SRV", TAG + "startSync failed - BAD_AUTHENTICATION");
            }
            // A progress event still queued could repost the notification after it is hidden, so
            // it is dropped first.
            mHandler.removeCallbacks(mManageEventThread);
            hideNotification(mContext, false);
        }
        return retCode;
    }

    /**
     * Save timestamps of the last file (photo, video...) upload operations
     * 
     * @param a_SyncParam
     * @param a_RetCode
     */
    private void saveLastFileUploadTime(TSyncParam a_SyncParam, int a_RetCode) {
        if (a_RetCode == 0) {
            long now = System.currentTimeMillis();
            // Stored in the preflastsync preferences under photo or video as milliseconds, only
            // when the request carried ids of that kind.
            if (a_SyncParam.PhotoIds != null && a_SyncParam.PhotoIds.length > 0) {
                PreferencesManager.setLong(mContext, "preflastsync", "photo", now);
            }
            if (a_SyncParam.VideoIds != null && a_SyncParam.VideoIds.length > 0) {
                PreferencesManager.setLong(mContext, "preflastsync", "video", now);
            }
        }
    }

    /**
     * Update media providers
     * 
     * @param a_SyncParam
     */
    private void sendMediaRefreshBroadcast(TSyncParam a_SyncParam) {
        // Needs both a folder name and an item name; otherwise nothing is sent.
        if (a_SyncParam.FolderName == null || a_SyncParam.ItemName == null) {
            return;
        }

        String file = a_SyncParam.FolderName + "/" + a_SyncParam.ItemName;
        // An item whose file type is 4 goes under BFileConnector.PHOTO_PATH and any other under
        // MUSIC_PATH. For example, folder A and item x of type 4 give PHOTO_PATH + A/x.
        if (TFileParams.getFileType(a_SyncParam.ItemName) == 4) {
            file = BFileConnector.PHOTO_PATH + file;
        } else {
            file = BFileConnector.MUSIC_PATH + file;
        }

        Intent i = new Intent("ActionRefreshMedia").putExtra("MediaFilename", file);
        i = i.putExtra("MediaContentType", (String) null);
        mContext.sendBroadcast(i);
    }

    /**
     * Receive the event from BSyncManager
     * 
     * @param a_nSyncState
     * @param a_nDbId
     * @param a_sParam
     * @param a_lParam1
     * @param a_lParam2
     * @param a_lParam3
     * @param a_lParam4
     * @return
     */
    public boolean event(int a_nSyncState, int a_nDbId, String a_sParam, long a_lParam1, long a_lParam2,
            long a_lParam3, long a_lParam4) {
        // Called by the engine. It copies the arguments into a runnable and posts it to mHandler.
        // A finished runnable is refilled, while one still queued is left alone and a new one is
        // made, so no queued event loses its values. The first event always creates a new
        // instance, because the initial one never ran.
        if (mHandler != null && mManageEventThread != null) {
            if (mManageEventThread.mFinished) {
                mManageEventThread.mFinished = false;
            } else {
                mManageEventThread = new ManageEventThread();
            }

            mManageEventThread.mnSyncState = a_nSyncState;
            mManageEventThread.mnDbId = a_nDbId;
            mManageEventThread.msParam = a_sParam;
            mManageEventThread.mlParam1 = a_lParam1;
            mManageEventThread.mlParam2 = a_lParam2;
            mManageEventThread.mlParam3 = a_lParam3;
            mManageEventThread.mlParam4 = a_lParam4;

            mHandler.post(mManageEventThread);
        }
        return true;
    }

    /**
     * Filter from the parameter 'a_dbId' contained in the intent received if
     * the specific notification must be disabled or not according to the
     * database identifier.
     * 
     * @param a_dbId
     * @return
     */
    private boolean filterDbIdForNotif(int[] a_dbId) {
        if (AppConfig.DEBUG) {
            Log.v("VODAFONEBACKUP_SRV", TAG + "filterDbIdForNotif a_dbId " + a_dbId);
        }

        // Returns true when any requested id is in the silent list; for example, list {3, 7} and
        // request {5, 7} give true. A null list or a null request gives false.
        boolean bFound = false;

        if (mArraySyncSilentNotifDbId == null || a_dbId == null) {
            if (AppConfig.DEBUG) {
                Log.v("VODAFONEBACKUP_SRV", TAG + "filterDbIdForNotif invalid parameter");
            }
        } else {
            len1: for (int i = 0; i < mArraySyncSilentNotifDbId.length; i++) {
                for (int u = 0; u < a_dbId.length; u++) {
                    if (a_dbId[u] == mArraySyncSilentNotifDbId[i]) {
                        bFound = true;
                        break len1;
                    }
                }
            }
        }
        return bFound;
    }

    /**
     * Handle an event from BSyncManager on the handler thread
     * 
     * @param a_nSyncState
     * @param a_nDbId
     * @param a_sParam
     * @param a_lParam1
     * @param a_lParam2
     * @param a_lParam3
     * @param a_lParam4
     * @return
     */
    public boolean eventThread(int a_nSyncState, int a_nDbId, String a_sParam, long a_lParam1, long a_lParam2,
            long a_lParam3, long a_lParam4/* Useless */) {
        // Runs on the handler's thread. Every state ends in one ACTION_SYNC_STATE broadcast, and
        // only some states also change notifications.
        StringBuilder strTitle = new StringBuilder(200);

        boolean bSilentMode = false;
        boolean bSilentProgressBarMode = false;
        // With the native adapter, both kinds of notification are suppressed. SMS and conversation
        // browsing suppress only the progress updates, so start and suspend messages still show.
        if (mUseNatifSyncAdapter && mSyncAdapterInterfaces != null) {
            bSilentMode = true;// SilentMode will include SilentProgressBarMode
            bSilentProgressBarMode = true;
        }

        if (a_nDbId == BConnectorFactoryBase.SMS_BROWSING || a_nDbId == BConnectorFactoryBase.CONVERSATION_BROWSING) {
            bSilentProgressBarMode = true;// No progress bar for the SMS and
            // conversation databases
        }

        Intent i = new Intent(ACTION_SYNC_STATE);
        i.putExtra(SYNC_STATE, a_nSyncState);

        switch (a_nSyncState) {
            case 21: // starting
                if (!bSilentMode) {
                    showNotification(mContext.getString(R.string.service_sync_started));
                }
                break;
            case 4: // sending items
                if (AppConfig.DEBUG) {
                    Log.w("VODAFONEBACKUP_SRV", TAG + "CLIENTENUM.SyncState.SENDING_ITEMS - a_sParam = " + a_sParam
                            + "; a_lParam1 = " + a_lParam1 + "; a_lParam2 = " + a_lParam2);
                }
                // For item progress, a_lParam3 is the current item, a_lParam1 the current size and
                // a_lParam2 the total size, passed to setProgression in that order.
                i.putExtra(ITEM_NAME, a_sParam);
                i.putExtra(CURRENT_ITEM, a_lParam3);
                i.putExtra(CURRENT_SIZE, a_lParam1);
                i.putExtra(SIZE, a_lParam2);

                if (!bSilentProgressBarMode) {
                    strTitle.append(getTextSyncNotification(mContext.getString(R.string.sync_sending), a_nDbId));
                    if (a_sParam != null) {
                        strTitle.append(" (").append(a_sParam).append(")");
                    }

                    if (mMyNotificationProgressBar != null) {
                        // The notification is reposted only when setProgression reports a change.
                        if (mMyNotificationProgressBar.setProgression(strTitle, a_lParam3, a_lParam1, a_lParam2)) {
                            mNotificationManager.notify(R.string.service_sync_started, mMyNotificationProgressBar
                                    .getNotification());
                        }
                    } else {
                        if (AppConfig.DEBUG) {
                            Log.v("VODAFONEBACKUP_SRV", TAG + "mMyNotificationProgressBar FAILED null");
                        }
                    }
                }
                break;
            case 5: // receiving items
                i.putExtra(ITEM_NAME, a_sParam);
                i.putExtra(CURRENT_ITEM, a_lParam3);
                i.putExtra(CURRENT_SIZE, a_lParam1);
                i.putExtra(SIZE, a_lParam2);
                if (AppConfig.DEBUG) {
                    Log.w("VODAFONEBACKUP_SRV", TAG + "CLIENTENUM.SyncState.RECEIVING_ITEMS - a_sParam = " + a_sParam
                            + "; a_lParam1 = " + a_lParam1 + "; a_lParam2 = " + a_lParam2);
                }

                if (!bSilentProgressBarMode) {
                    strTitle.append(getTextSyncNotification(mContext.getString(R.string.sync_receiving), a_nDbId));
                    if (a_sParam != null) {
                        strTitle.append(" (").append(a_sParam).append(")");
                    }

                    if (mMyNotificationProgressBar != null) {
                        if (mMyNotificationProgressBar.setProgression(strTitle, a_lParam3, a_lParam1, a_lParam2)) {
                            mNotificationManager.notify(R.string.service_sync_started, mMyNotificationProgressBar
                                    .getNotification());
                        }
                    } else {
                        if (AppConfig.DEBUG) {
                            Log.v("VODAFONEBACKUP_SRV", TAG + "mMyNotificationProgressBar FAILED null");
                        }
                    }
                }
                break;
            case 6: // suspending
                if (!bSilentMode) {
                    showNotification(mContext.getString(R.string.sync_sync_suspending));
                }
                break;
            case 7: // suspended
                if (!bSilentMode) {
                    showNotification(mContext.getString(R.string.sync_suspended));
                }
                break;
            case 12: // sending count value

                // For count events, a_lParam1 is the item count, a_lParam2 the size and a_lParam3
                // the database id.
                i.putExtra(ITEM_COUNT, a_lParam1);
                i.putExtra(SIZE, a_lParam2);
                i.putExtra(DATABASE_ID, a_lParam3);

                if (!bSilentProgressBarMode) {
                    if (mMyNotificationProgressBar != null) {
                        mMyNotificationProgressBar.setItemCount(a_lParam1);
                        // The text changes only when there are items to transfer. A zero count
                        // only updates the counter.
                        if (a_lParam1 > 0) {
                            mMyNotificationProgressBar.updateText(getTextSyncNotification(
                                    mContext.getString(R.string.sync_sending), a_nDbId));
                            mNotificationManager.notify(R.string.service_sync_started, mMyNotificationProgressBar
                                    .getNotification());
                        }
                    } else {
                        if (AppConfig.DEBUG) {
                            Log.v("VODAFONEBACKUP_SRV", TAG + "mMyNotificationProgressBar FAILED null");
                        }
                    }
                }
                break;
            case 13: // receiving count value
                i.putExtra(ITEM_COUNT, a_lParam1);
                i.putExtra(SIZE, a_lParam2);
                i.putExtra(DATABASE_ID, a_lParam3);

                if (!bSilentProgressBarMode) {
                    if (mMyNotificationProgressBar != null) {
                        mMyNotificationProgressBar.setItemCount(a_lParam1);
                        if (a_lParam1 > 0) {
                            mMyNotificationProgressBar.updateText(getTextSyncNotification(
                                    mContext.getString(R.string.sync_receiving), a_nDbId));
                            mNotificationManager.notify(R.string.service_sync_started, mMyNotificationProgressBar
                                    .getNotification());
                        }
                    } else {
                        if (AppConfig.DEBUG) {
                            Log.v("VODAFONEBACKUP_SRV", TAG + "mMyNotificationProgressBar FAILED null");
                        }
                    }
                }
                break;
            case 14: // finalizing
                if (!bSilentProgressBarMode) {
                    if (mMyNotificationProgressBar != null) {
                        mMyNotificationProgressBar.updateText(mContext.getString(R.string.sync_finalizing));
                        mNotificationManager.notify(R.string.service_sync_started, mMyNotificationProgressBar
                                .getNotification());
                    } else {
                        if (AppConfig.DEBUG) {
                            Log.v("VODAFONEBACKUP_SRV", TAG + "mMyNotificationProgressBar FAILED null");
                        }
                    }
                }
                break;
            case 22: // new version available
                setNewVersionAvailable();
                break;
            case 23: // wifi token expired
                // A tap opens the system Wi-Fi settings.
                showSimpleNotification(mContext.getString(R.string.sync_renew_token), new Intent(
                        Settings.ACTION_WIFI_SETTINGS));
                break;
            case 24:
                i.putExtra(SIZE, a_lParam2);
                break;
        }
        mContext.sendBroadcast(i);
        return true;
    }

    /**
     * Check the sync account and create it when missing.
     * 
     * @return the sync account, or null if the Android account no longer
     *         exists
     */
    protected TVoxSyncAccount checkAccount() {
        // Lookups pass 0 for the sync account used here and 1 for the account held in
        // androidAccount below.
        TVoxSyncAccount syncAccount = TVoxSyncAccount.getDefault(mContext, 0);

        if (syncAccount == null) {
            String login = mAccountLogin;
            String password = mAccountPassword;
            // URLs are stored in preferences before the account is built, because getSyncServerUrl
            // falls back to those preferences when the resource string is empty.
            PreferencesManager.setString(mContext, PreferencesManager.PREFS_NAME, "syncserverurl", SYNC_SERVER_URL);
            PreferencesManager.setString(mContext, PreferencesManager.PREFS_NAME, "syncserverurlwifi",
                    SYNC_SERVER_WIFI_URL);
            syncAccount = new TVoxSyncAccount(login, password, getSyncServerUrl(), getSyncServerUrlWifi(),
                    getContactDBName(), SYNC_WHILE_ROAMING, SYNC_OVER_WIFI, false);
            if (AppConfig.DEBUG) {
                Log.v("VODAFONEBACKUP_SRV", TAG + "checkAccount - create account");
            }
            syncAccount.create(mContext);

            if (AppConfig.DEBUG) {
                Log.d("VODAFONEBACKUP_SRV", TAG + "Store SYNC_WHILE_ROAMING--- " + SYNC_WHILE_ROAMING);
            }
            // The roaming and Wi-Fi policy preferences are written only when the account is first
            // created, so later creates keep the user's values.
            PreferencesManager.setBoolean(mContext, PreferencesManager.PREFS_NAME, "roaming", SYNC_WHILE_ROAMING);
            PreferencesManager.setBoolean(mContext, PreferencesManager.PREFS_NAME, "syncoverwifi", SYNC_OVER_WIFI);
        } else {
            // Repairs at most one empty URL per call: the Wi-Fi URL is filled only when the main
            // URL was already set.
            if (syncAccount.SyncServerUrl == null || syncAccount.SyncServerUrl.length() == 0) {
                syncAccount.SyncServerUrl = getSyncServerUrl();
                syncAccount.save(mContext);
            } else if (syncAccount.SyncServerUrlWifi == null || syncAccount.SyncServerUrlWifi.length() == 0) {
                syncAccount.SyncServerUrlWifi = getSyncServerUrlWifi();
                syncAccount.save(mContext);
            }
        }
        // Check that the Android account exist.
        TVoxSyncAccount androidAccount = TVoxSyncAccount.getDefault(mContext, 1);
        // When the account from the second lookup no longer exists, an ACTION_ENABLE_AUTO_SYNC
        // broadcast is sent and null is returned, which startSync treats as having no account and
        // answers with 8205.
        if (androidAccount != null && androidAccount.Username != null && androidAccount.Label != null) {
            ContactAccount contactAccount = ContactAccountFactory.createEmpty(mContext);
            contactAccount.name = androidAccount.Username;
            contactAccount.type = androidAccount.Label;
            if (!contactAccount.exist()) {
                mContext.sendBroadcast(new Intent(ACTION_ENABLE_AUTO_SYNC).putExtra(PARAM_VALUE, false));
                syncAccount = null;
            }
        }
        return syncAccount;
    }

    /**
     * Update the sync account settings, or create the account when missing
     * 
     * @param a_Login
     * @param a_Password
     * @param a_Url
     */
    protected void setAccountSettings(String a_Login, String a_Password, String a_Url) {
        if (AppConfig.DEBUG) {
            Log.d("VODAFONEBACKUP_SRV", TAG + "setAccountSettings() - login = " + a_Login + " url = " + a_Url);
        }

        TVoxSyncAccount syncAccount = TVoxSyncAccount.getDefault(mContext, 0);
        if (syncAccount != null) {
            // A null argument keeps the current value. The Wi-Fi URL is not changed on this path.
            if (a_Login != null) {
                syncAccount.Username = a_Login;
            }
            if (a_Password != null) {
                syncAccount.Password = a_Password;
            }
            if (a_Url != null) {
                syncAccount.SyncServerUrl = a_Url;
            }
            syncAccount.save(mContext);
        } else {
            // Creation path: a null URL falls back to the default server URL, and the Wi-Fi URL
            // always comes from getSyncServerUrlWifi.
            TVoxSyncAccount syncAccount1 = new TVoxSyncAccount(a_Login, a_Password, a_Url != null ? a_Url
                    : getSyncServerUrl(), getSyncServerUrlWifi(), getContactDBName(), SYNC_WHILE_ROAMING,
                    SYNC_OVER_WIFI, false);
            syncAccount1.create(mContext);
        }
    }

    /**
     * Does the sync can be performed according to the roaming parameter
     * 
     * @param a_SyncWhileRoaming
     * @return
     */
    public int canLaunchSync(boolean a_SyncWhileRoaming, boolean a_AutoSync) {
        // The checks run in a fixed order and the first failure decides the code: first use 8228,
        // SIM swap 8221, low battery 8227, no connection 8218, disallowed Wi-Fi 8217, disallowed
        // roaming 8216. A return of 0 means the sync may start.
        int i = 8228;
        if (AppConfig.DEBUG) {
            Log.v("VODAFONEBACKUP_SRV", TAG + "canLaunchSync");
        }
        if (isFirstUse()) {
            if (AppConfig.DEBUG) {
                Log.w("VODAFONEBACKUP_SRV", TAG + "canLaunchSync - isFirstUse");
            }

            // First use only reports and notifies; the code stays 8228 whichever broadcast is
            // sent.
            if (mbModeAppStatus) {
                /*
                 * Send intent to the AppStatus Manager
                 */
                mContext.sendBroadcast(new Intent(
                        "com.dalvato.syncappstatusmanager.vodafoneaddressbookbackup.actiongetappstatus"));
            } else {
                /*
                 * Send intent to the SyncFirstUse Manager for the old mode
                 * without AppStatus
                 */
                mContext.sendBroadcast(new Intent(
                        "com.dalvato.SyncFirstUseManager.vodafoneaddressbookbackup.SYNC_FIRST_USE"));
            }

            if (mShowEnableServiceNotification) {
                showSimpleNotification(mContext.getResources().getString(R.string.sync_first_use), 8228,
                        ACTION_ENABLE_SERVICE);
                if (mUiFromService != null) {
                    mUiFromService.makeText(mContext, mContext.getResources().getString(
                            R.string.sync_first_use_toast), Toast.LENGTH_SHORT);
                }
            }
        } else if (mSimSwapManagement && mPhoneStateShareObject.getSimSwapped()) {
            if (AppConfig.DEBUG) {
                Log.w("VODAFONEBACKUP_SRV", TAG + "canLaunchSync - SIM has been swapped");
            }
            i = 8221;
            if (mNotifyUserOnSyncError) {
                showSimpleNotification(mContext.getResources().getString(R.string.sim_swap), 8221);
                if (mUiFromService != null) {
                    mUiFromService.makeText(mContext, mContext.getResources().getString(
                            R.string.sim_swap_toast), Toast.LENGTH_SHORT);
                }

            }
        } else {
            // reset the sim swap notification
            hideSimpleNotification();

            // Checked only when StopSyncLowBattery is set. The warning is posted only for the
            // admin user and only while the app is not in the foreground.
            if (mSyncCaresBatteryLevel && BatteryExManager.isBatteryLevelBad()) {
                if (AppConfig.DEBUG) {
                    Log.w("VODAFONEBACKUP_SRV", TAG + "canLaunchSync - Battery level is too low");
                }

                if (PhoneStateManager.isAdminUser(mContext)) {
                    showSimpleNotification(mContext.getString(R.string.sync_cannotrun_lowbattery), 8227,
                            ACTION_NOTIFICATION_CLICKED, false);
                }
                i = 8227;
            } else if (!mPhoneStateShareObject.getConnected()) {
                if (AppConfig.DEBUG) {
                    Log.w("VODAFONEBACKUP_SRV", TAG + "canLaunchSync - No Connectivity");
                }
                i = 8218;
            } else {
                // On Wi-Fi only the Wi-Fi policy is checked; roaming matters only on mobile data.
                if (PhoneStateManager.isWifiNetWork(mContext)) {
                    if (!syncOverWifi()) {
                        if (AppConfig.DEBUG) {
                            Log.w("VODAFONEBACKUP_SRV", TAG + "canLaunchSync - Wifi is activated");
                        }
                        return 8217;
                    }
                } else {
                    if (!a_SyncWhileRoaming && mPhoneStateShareObject.getRoaming()) {
                        if (AppConfig.DEBUG) {
                            Log.w("VODAFONEBACKUP_SRV", TAG + "canLaunchSync - NetWork is roaming");
                        }
                        return 8216;
                    }
                }
                if (AppConfig.DEBUG) {
                    Log.v("VODAFONEBACKUP_SRV", TAG + "canLaunchSync = true");
                }

                i = 0;
            }
        }
        return i;
    }

    /**
     * Clean specific database mapping
     * 
     * @param a_DbIds
     */
    public void cleanMapping(int[] a_DbIds) {
        mRemoteSyncManager.removeMapping(a_DbIds);
    }

    /**
     * Clean persistent sync info
     */
    public void cleanPersistentInfos() {
        mRemoteSyncManager.cleanPersistentInfos();
    }

    /**
     * Clean mapping file
     */
    public void cleanMapping() {
        // Clears the mapping of every database the connector factory declares.
        mRemoteSyncManager.removeMapping(mConnectorFactory.getDeclaredDbIds());
    }

    /**
     * Resets the interruption and change-popup flags, then triggers the full clean through
     * ACTION_CLEAN_SERVICE, which runs later on its own thread. The URL reset below runs at once
     * and does not wait for the clean.
     */
    private void resetSyncInfos(boolean resetUrl) {
        if (AppConfig.DEBUG) {
            Log.d("VODAFONEBACKUP", TAG + "resetSyncInfos");
        }
        // Reset sync notification flag
        PreferencesManager.setInt(mContext, PreferencesManager.PREFS_NAME, "syncinterrupted", 0);
        PreferencesManager.setBoolean(mContext, PreferencesManager.PREFS_NAME, "popupAfterNChanges", false);
        // Clean Mapping and Device information
        cleanService(mContext);

        if (resetUrl) {
            if (AppConfig.DEBUG) {
                Log.d("VODAFONEBACKUP", TAG + "resetSyncInfos + resetUrl");
            }
            TVoxSyncAccount syncAccount = TVoxSyncAccount.getDefault(mContext, 0);
            syncAccount.SyncServerUrl = getServerUrl(mContext);
            syncAccount.SyncServerUrlWifi = getServerUrlWifi(mContext);
            syncAccount.save(mContext);
        }
    }

    /**
     * Get the text for notification
     */
    private String getTextSyncNotification(String a_Str, int a_nDbId) {
        // For example, a_Str Sending with the contact database gives Sending, a space and the
        // contact label, while another database gives only Sending. An empty a_Str returns just
        // the label, or an empty string.
        StringBuilder strTitle = new StringBuilder(200);

        if (AppConfig.DEBUG) {
            Log.d("VODAFONEBACKUP_SRV", TAG + "getTextSyncNotification a_nDbId " + a_nDbId);
        }

        if (a_nDbId == getContactDBId()) {
            strTitle.append(mContext.getText(R.string.service_sync_contact));
        }

        if (!TextUtils.isEmpty(a_Str)) {
            if (!TextUtils.isEmpty(strTitle)) {
                strTitle.insert(0, a_Str + " ");
            } else {
                strTitle.append(a_Str);
            }
        }

        if (AppConfig.DEBUG) {
            Log.d("VODAFONEBACKUP_SRV", TAG + "getTextSyncNotification strTitle " + strTitle);
        }

        return strTitle.toString();
    }

    /**
     * Sync state
     * 
     * @return
     */
    public boolean isSyncing() {
        // False while a requested stop is in progress, even though the engine may still be
        // running.
        return mSyncStarted && !mSyncStopping;
    }

    /**
     * Reads the syncing flag stored with the account, so it needs no instance.
     */
    public static boolean isSyncing(Context aContext) {
        return TVoxSyncAccount.isSyncing(aContext);
    }

    /**
     * A network switch is handled as a new connection, so the same policy checks and resume apply.
     */
    public void networkSwitch() {
        if (AppConfig.DEBUG) {
            Log.v("VODAFONEBACKUP_SRV", TAG + "networkSwitch");
        }
        networkConnected();
    }

    public void networkDisConnected() {
        if (AppConfig.DEBUG) {
            Log.v("VODAFONEBACKUP_SRV", TAG + "networkDisConnected");
        }
        // Disconnections during an APN switch are ignored. Otherwise a running sync is marked
        // suspended and stopped with forced close through the stop broadcast, and networkConnected
        // resumes it later.
        if (isSyncing() && !mSwitchingApn) {
            if (AppConfig.ENABLE_SMAPI) {
                HashMap<String, String> eventMap = new HashMap<String, String>();
                eventMap.put("event-context", ApplicationEx.smapiActualContext);
                eventMap.put("event-action", "client-network-unavailability");
                SmapiLog.createInternalEvent(mContext.getString(R.string.des_network_unavailability),
                        "client-sync", false, eventMap);
            }// disconnected so we stop sync
            mSyncSuspended = true;
            stopSync(mContext, true);
        }
    }

    public void networkConnected() {
        if (AppConfig.DEBUG) {
            Log.v("VODAFONEBACKUP_SRV", TAG + "networkConnected");
        }
        // Applies the network policy to the new connection, then resumes a suspended sync only
        // when none of the checks asked for a stop. mSyncSuspended is cleared either way, so a
        // blocked resume is not tried again on the next connection.
        boolean stopSync = false;
        if (PhoneStateManager.isWifiNetWork(mContext)) {
            if (!syncOverWifi()) {// Wifi not supported
                if (AppConfig.DEBUG) {
                    Log.w("VODAFONEBACKUP_SRV", TAG + "networkConnected WIFI network stop the sync");
                }
                stopSync(mContext, true);
                stopSync = true;
            }
        } else {// No wifi network: a running sync of media files is stopped
            // mOngoingSyncParam outlives the run, so this check also sees the previous request
            // when nothing is syncing. The stop broadcast then has no effect, because the receiver
            // ignores it while mSyncStarted is false.
            if (mOngoingSyncParam != null && hasMediaDb(mOngoingSyncParam.DbIds)) {
                if (AppConfig.DEBUG) {
                    Log
                            .w("VODAFONEBACKUP_SRV", TAG
                                    + "networkConnected no WIFI network whereas media db selected stop the sync");
                }
                // Stop current sync
                stopSync(mContext, true);
                stopSync = true;
            }
        }

        if (!syncWhileRoaming() && mPhoneStateShareObject != null && mPhoneStateShareObject.getRoaming()) {
            if (AppConfig.DEBUG) {
                Log.w("VODAFONEBACKUP_SRV", TAG + "networkConnected Roaming network stop the sync");
            }
            stopSync(mContext, true);
            stopSync = true;
        }

        if (mSyncSuspended) {
            if (!stopSync) {
                resumeLastSync();
            }
            mSyncSuspended = false;
        }
    }

    public void batteryLevelBad() {
        if (AppConfig.DEBUG) {
            Log.d("VODAFONEBACKUP_SRV", TAG + "batteryLevelBad");
        }
        // check if sync currently running
        if (isSyncing()) {
            if (mSyncCaresBatteryLevel) {
                if (AppConfig.DEBUG) {
                    Log.d("VODAFONEBACKUP_SRV", TAG + "batteryLevelBad stopping current sync");
                }
                // Stops without forcing the connection closed and records the battery suspension
                // for the resume in batteryLevelGood.
                mSyncSuspendedBattery = true;
                // Stop current sync
                stopSync(false);
                // Notify the user that the sync is suspended
                showSimpleNotificationOrToast(mContext.getString(R.string.sync_suspended_lowbattery), 8227);
            } else {
                if (AppConfig.DEBUG) {
                    Log.w("VODAFONEBACKUP_SRV", TAG + "batteryLevelBad no setting stop sync when battery is low");
                }
            }
        } else {
            if (AppConfig.DEBUG) {
                Log.w("VODAFONEBACKUP_SRV", TAG + "batteryLevelBad no current sync");
            }
        }
    }

    public void batteryLevelGood() {
        if (AppConfig.DEBUG) {
            Log.d("VODAFONEBACKUP_SRV", TAG + "batteryLevelGood");
        }

        // check if sync suspended
        if (mSyncSuspendedBattery && !isSyncing() && mSyncCaresBatteryLevel) {
            if (AppConfig.DEBUG) {
                Log.d("VODAFONEBACKUP_SRV", TAG + "batteryLevelGood resume the last sync");
            }
            // Start a resume Last Sync command
            resumeLastSync();
            mSyncSuspendedBattery = false;
        } else {
            if (AppConfig.DEBUG) {
                Log.w("VODAFONEBACKUP_SRV", TAG + "batteryLevelGood no current sync or not previously suspended");
            }
        }
    }

    /**
     * Database components of this service
     * 
     * @return List
     */
    public List getDatabaseComponents() {
        // Returns one database component, the sync history provider.
        List databases = new ArrayList(1);
        databases.add(new SyncProvider());
        return databases;
    }

    /*
     * Build the http headers; subclasses add their own in
     * addSpecificHttpHeader
     */
    protected void setHttpHeader(TSyncParam a_SyncParam) {
        // The map is cleared in place rather than replaced, so it stays the same object that
        // setSyncParameters handed to the transport parameters.
        if (mHttpHeaders == null) {
            mHttpHeaders = new HashMap();
        } else {
            mHttpHeaders.clear();
        }
        /*
         * Client http header
         */
        String syncMode = SYNC_MODE_MANUAL;
        // Unknown SyncType values fall to the default branch and send manual.
        switch (a_SyncParam.SyncType) {
            case SYNC_TYPE_MANUAL:
            default:
                syncMode = SYNC_MODE_MANUAL;
                break;
            case SYNC_TYPE_SCHEDULED:
                syncMode = SYNC_MODE_SCHEDULED;
                break;
            case SYNC_TYPE_CLIENT_ALERT:
                syncMode = SYNC_MODE_CLIENT_ALERT;
                break;
            case SYNC_TYPE_SERVER_ALERT:
                syncMode = SYNC_MODE_SERVER_ALERT;
                break;
        }
        mHttpHeaders.put("x-vox-syncmode", syncMode);
        /*
         * get information about first time sync for any database
         */
        mHttpHeaders.put("x-vox-db-names", getDatabasesAsString(a_SyncParam.DbIds));

        // The first-sync header is added only when at least one requested database has never been
        // synced. For example, databases named N1 and N2 with only N2 new give x-vox-db-names
        // N1,N2 and x-vox-first-sync N2.
        String temp = getFirstSyncDatabasesAsString(a_SyncParam.DbIds);
        if (temp != null) {
            mHttpHeaders.put("x-vox-first-sync", temp);
        }

        // The subclass hook runs last, so its headers can overwrite the standard ones.
        addSpecificHttpHeader(a_SyncParam);
    }

    /**
     * Get all the databases as a comma separated string
     * 
     * @param a_DBId
     * @return
     */
    public String getDatabasesAsString(int[] a_DBId) {
        // Returns null for a null or empty array. Otherwise the names are joined by commas with no
        // trailing comma.
        String s = null;
        if (a_DBId != null && a_DBId.length != 0) {
            StringBuilder buffer = new StringBuilder();

            for (int i = 0; i < a_DBId.length; ++i) {
                buffer.append(getDatabaseName(a_DBId[i]));
                if (i < (a_DBId.length - 1)) {
                    buffer.append(",");
                }
            }
            if (buffer.length() > 0) {
                s = buffer.toString();
            }
        }
        return s;
    }

    /**
     * Get all the databases as a comma separated string if the database has not
     * been synchronized yet
     * 
     * @param a_DBId
     * @return
     */
    public String getFirstSyncDatabasesAsString(int[] a_DBId) {
        // Lists only the databases the engine reports as first sync, and returns null when none
        // qualify.
        String s = null;
        if (a_DBId != null && a_DBId.length != 0) {
            StringBuilder buffer = new StringBuilder();

            for (int i = 0; i < a_DBId.length; ++i) {
                if (mRemoteSyncManager.getSyncInfos().isDatabaseFirstSync(a_DBId[i])) {
                    if (buffer.length() > 0) {
                        buffer.append(",");
                    }
                    buffer.append(getDatabaseName(a_DBId[i]));
                }
            }
            if (buffer.length() > 0) {
                s = buffer.toString();
            }
        }
        return s;
    }

    public Map getHeaders() {
        return mHttpHeaders;
    }

    /**
     * Initialize the sync type
     * 
     * @param a_SyncLauncher
     * @param a_SyncModes
     * @param a_DbIds
     */
    protected void setSyncType(BSyncLauncher a_SyncLauncher, int a_SyncModes[], int a_DbIds[]) {
        // Any client-to-server mode, one-way or refresh, forces backup with type 0 and stops the
        // scan. Otherwise the last server-to-client mode decides: browsing for list and thumbnail
        // databases, restore for others, with type 1. With neither, sync and 2 remain. For
        // example, {REFRESH_FROM_SERVER on LIST, ONE_WAY_FROM_CLIENT on CONTACT} gives backup and
        // 0. DbIds must have at least as many entries as SyncModes.
        int i;
        String sSyncType = SYNC_TYPE_SYNC;
        int iSyncType = 2;

        for (i = 0; i < a_SyncModes.length; i++) {
            if (a_SyncModes[i] == PARSERENUM.SyncMode.ONE_WAY_FROM_SERVER || a_SyncModes[i] == PARSERENUM.SyncMode.REFRESH_FROM_SERVER || a_SyncModes[i] == PARSERENUM.SyncMode.ONE_WAY_FROM_SERVER_BY_SERVER || a_SyncModes[i] == PARSERENUM.SyncMode.REFRESH_FROM_SERVER_BY_SERVER) {
                if (a_DbIds[i] == BConnectorFactoryBase.LIST || a_DbIds[i] == BConnectorFactoryBase.PHOTO_THUMBNAIL || a_DbIds[i] == BConnectorFactoryBase.VIDEO_THUMBNAIL || a_DbIds[i] == BConnectorFactoryBase.PHOTO_VIDEO_THUMBNAIL) {
                    // browsing databases
                    sSyncType = SYNC_TYPE_BROWSING;
                } else { // other database type use restore process
                    sSyncType = SYNC_TYPE_RETORE;
                }
                iSyncType = 1;
            } else if (a_SyncModes[i] == PARSERENUM.SyncMode.ONE_WAY_FROM_CLIENT || a_SyncModes[i] == PARSERENUM.SyncMode.REFRESH_FROM_CLIENT || a_SyncModes[i] == PARSERENUM.SyncMode.ONE_WAY_FROM_CLIENT_BY_SERVER
                    || a_SyncModes[i] == PARSERENUM.SyncMode.REFRESH_FROM_CLIENT_BY_SERVER) {
                sSyncType = SYNC_TYPE_BACKUP; // force backup process
                iSyncType = 0;
                break;
            }
        }
        a_SyncLauncher.getSyncInfos().setSyncType(sSyncType);
        a_SyncLauncher.getSyncInfos().getLastSyncInfos().setLastSyncType(iSyncType);
    }

    private boolean syncWhileRoaming() {
        return syncWhileRoaming(mContext);
    }

    /**
     * True only when both the stored roaming preference, which defaults to the configured
     * SyncWhileRoaming, and the system data-roaming setting are on. A missing system setting
     * counts as off; for example, preference true with DATA_ROAMING 0 gives false.
     */
    public static boolean syncWhileRoaming(Context a_Context) {
        long roaming = 0;
        if (AppConfig.DEBUG) {
            Log.d("VODAFONEBACKUP_SRV", TAG + "Get SYNC_WHILE_ROAMING--- "
                    + PreferencesManager.getBoolean(a_Context, PreferencesManager.PREFS_NAME, "roaming",
                            SYNC_WHILE_ROAMING));
        }
        if (PreferencesManager.getBoolean(a_Context, PreferencesManager.PREFS_NAME, "roaming", SYNC_WHILE_ROAMING)) {
            if (AppConfig.DEBUG) {
                Log.d("VODAFONEBACKUP_SRV", TAG + "if block");
            }
            try {
                roaming = Settings.Secure.getLong(a_Context.getContentResolver(), Settings.Secure.DATA_ROAMING);
                if (AppConfig.DEBUG) {
                    Log.d("VODAFONEBACKUP_SRV", TAG + "(Settings) is roaming enable: " + roaming);
                }
            } catch (Settings.SettingNotFoundException ex) {
                if (AppConfig.DEBUG) {
                    Log.d("VODAFONEBACKUP_SRV", TAG + " catch syncWhileRoaming", ex);
                }
            }
            if (AppConfig.DEBUG) {
                Log.d("VODAFONEBACKUP_SRV", TAG + "syncWhileRoaming = " + (roaming == 1L));
            }
            return roaming == 1L;
        } else {
            if (AppConfig.DEBUG) {
                Log.d("VODAFONEBACKUP_SRV", TAG + "else block");
            }
            if (AppConfig.DEBUG) {
                Log.d("VODAFONEBACKUP_SRV", TAG + "S syncWhileRoaming = " + false);
            }
            return false;
        }

    }

    // Display a notification for new version available
    private void showNewVersionNotification(int a_NewVersionType) {
        // Both types open the same download intent and differ only in their text. Any other type
        // shows nothing.
        Intent intent = getNewVersionIntent(mContext, PACKAGE_DOWNLOAD_URL);
        switch (a_NewVersionType) {
            case NEW_VERSION_AVAILABLE:
                showSimpleNotification(mContext.getString(R.string.update_available_text), intent);
                break;
            case NEW_VERSION_CRITICAL:
                showSimpleNotification(mContext.getString(R.string.update_critical_text), intent);
                break;
        }
    }

    /**
     * Download new version of the application
     * 
     * @param a_Context
     */
    public static void startDownloadNewVersion(Context a_Context) {
        // Uses the URL stored by create and falls back to the static value. A null context does
        // nothing.
        if (a_Context != null) {
            String packageUrl = PreferencesManager.getString(a_Context, PreferencesManager.PREFS_NAME,
                    "packagedownloadurl", PACKAGE_DOWNLOAD_URL);
            a_Context.startActivity(getNewVersionIntent(a_Context, packageUrl));
        }
    }

    /**
     * @param a_Context
     * @param a_PackageUrl
     * @return
     */
    private static Intent getNewVersionIntent(Context a_Context, String a_PackageUrl) {
        // NEW_TASK lets callers without an activity context start it. Without a configured URL,
        // the intent opens a store search for this package's name.
        Intent i = new Intent(Intent.ACTION_VIEW);
        i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

        if (a_PackageUrl != null && a_PackageUrl.length() > 0) {
            i.setData(Uri.parse(a_PackageUrl));
        } else {
            i.setData(Uri.parse("market://search?q=pname:" + a_Context.getPackageName()));
        }

        return i;
    }

    public static boolean areSiteMinderAuthEnabled(Context a_Context) {
        boolean bEnabled = PreferencesManager.getBoolean(a_Context, PreferencesManager.PREFS_NAME,
                "siteminderenabled", false);
        if (AppConfig.DEBUG) {
            Log.d("VODAFONEBACKUP_SRV", TAG + "areSiteMinderAuthEnabled(): " + bEnabled);
        }
        return bEnabled;
    }

    /**
     * These static readers use the preferences written by create, so they work anywhere in the
     * process. A null context returns the static value or false.
     */
    public static boolean syncBackupProduct(Context a_Context) {
        return (a_Context != null) ? PreferencesManager.getBoolean(a_Context, PreferencesManager.PREFS_NAME,
                "backpupproduct", BACKUP_PRODUCT) : false;
    }

    public static boolean syncAuthMsisdn(Context a_Context) {
        return (a_Context != null) ? PreferencesManager.getBoolean(a_Context, PreferencesManager.PREFS_NAME,
                "authmsisdn", AUTH_MSISDN) : false;
    }

    public static long syncMaxPhotoSize(Context a_Context) {
        return (a_Context != null) ? PreferencesManager.getLong(a_Context, PreferencesManager.PREFS_NAME,
                "maxphotosize", MAX_PHOTO_SIZE) : MAX_PHOTO_SIZE;
    }

    public static long syncMaxVideoSize(Context a_Context) {
        return (a_Context != null) ? PreferencesManager.getLong(a_Context, PreferencesManager.PREFS_NAME,
                "maxvideosize", MAX_VIDEO_SIZE) : MAX_VIDEO_SIZE;
    }

    protected void setNewVersionAvailable() {
        setNewVersionAvailable(NEW_VERSION_AVAILABLE);
    }

    /**
     * Notify the service of new version availability when sync is launched.
     * 
     * @param a_NewVersionType
     */
    protected void setNewVersionAvailable(int a_NewVersionType) {
        if (AppConfig.DEBUG) {
            Log.v("VODAFONEBACKUP_SRV", TAG + "setNewVersionAvailable - new version type: " + a_NewVersionType);
        }
        showNewVersionNotification(a_NewVersionType);
    }

    /**
     * Get the connector factory; can be overridden by subclasses
     * 
     * @param a_ConfigParam
     * @return
     */
    protected IConnectorFactory getConnectorFactory(ServiceParserConfig.TServiceParameters a_ConfigParam) {
        // Override point. create calls it before anything else that reads mConnectorFactory.
        return new BConnectorFactory(a_ConfigParam);
    }

    /**
     * Get the connector parameters
     * 
     * @param a_SyncParam
     * @return
     */
    protected Object[] getConnectorParams(TSyncParam a_SyncParam) {
        // Set the parameters
        Object[] conParameters = new Object[a_SyncParam.DbIds.length];

        // fileGuids, excludeFiles and maxFileSize live outside the loop. A FILE entry sets none of
        // them, so it takes the values left by an earlier entry of the same array, or null, false
        // and 0.
        String[] fileGuids = null;
        boolean excludeFiles = false;
        long maxFileSize = 0;
        for (int i = 0; i < a_SyncParam.DbIds.length; ++i) {
            boolean dbFirstSync = mRemoteSyncManager.getSyncInfos().isDatabaseFirstSync(a_SyncParam.DbIds[i]);
            int mediaType = -1;
            TFileId[] fileIds = null;
            switch (a_SyncParam.DbIds[i]) {
                case BConnectorFactoryBase.CONTACT:
                case BConnectorFactoryBase.EVENT:
                    conParameters[i] = BConnectorFactory.newConnectorParameter(a_SyncParam.DbIds[i],// Dbid
                            mContext,
                            null, dbFirstSync, mConnectorFactory.getXmlParameters(a_SyncParam.DbIds[i]));
                    break;
                case BConnectorFactoryBase.FILE:
                case BConnectorFactoryBase.PHOTO:
                case BConnectorFactoryBase.VIDEO:
                case BConnectorFactoryBase.PHOTO_VIDEO:
                    // mediaType 4 is used for photos and 2 for videos, the same tags getFileIds
                    // puts on each TFileId.
                    if (a_SyncParam.DbIds[i] == BConnectorFactoryBase.FILE) {
                        mediaType = a_SyncParam.MediaType;
                        fileIds = getFileIds(a_SyncParam.PhotoIds, a_SyncParam.VideoIds);
                    } else if (a_SyncParam.DbIds[i] == BConnectorFactoryBase.PHOTO) {
                        // photos
                        mediaType = 4;
                        fileIds = getFileIds(a_SyncParam.PhotoIds, null);
                        fileGuids = a_SyncParam.PhotoGuids;
                        excludeFiles = a_SyncParam.ExcludePhotos;
                        maxFileSize = MAX_PHOTO_SIZE;
                    } else if (a_SyncParam.DbIds[i] == BConnectorFactoryBase.VIDEO) {
                        // videos
                        mediaType = 2;
                        fileIds = getFileIds(null, a_SyncParam.VideoIds);
                        fileGuids = a_SyncParam.VideoGuids;
                        excludeFiles = a_SyncParam.ExcludeVideos;
                        maxFileSize = MAX_VIDEO_SIZE;
                    } else if (a_SyncParam.DbIds[i] == BConnectorFactoryBase.PHOTO_VIDEO) {
                        // media
                        mediaType = a_SyncParam.MediaType;
                        fileGuids = a_SyncParam.MediaGuids;
                        excludeFiles = a_SyncParam.ExcludeMedia;
                        maxFileSize = MAX_PHOTO_SIZE;
                        fileIds = getFileIds(a_SyncParam.PhotoIds, a_SyncParam.VideoIds);
                    }

                    // Export modes get local file ids to upload, and import modes get server
                    // guids, the exclude flag and a size cap. Mode 2001 gets the folder, and any
                    // other mode leaves this slot null.
                    if (PARSERENUM.SyncMode.isExportMode(a_SyncParam.SyncModes[i])) {
                        // If export needed to be done
                        conParameters[i] = new TFileParams(mContext, mediaType, fileIds, a_SyncParam.FolderGuid,
                                mFilesUploaderEvent, mConnectorFactory.getXmlParameters(a_SyncParam.DbIds[i]),
                                mRefreshSyncDateEnable ? a_SyncParam.RefreshSyncDate : 0L);
                    } else if (PARSERENUM.SyncMode.isImportMode(a_SyncParam.SyncModes[i])) {
                        // If import needed to be done
                        conParameters[i] = new TFileParams(mContext, mediaType, fileGuids, excludeFiles,
                                mConnectorFactory.getXmlParameters(a_SyncParam.DbIds[i]), maxFileSize,
                                mRefreshSyncDateEnable ? a_SyncParam.RefreshSyncDate : 0L);
                    } else {
                        // Advanced Import
                        if (a_SyncParam.SyncModes[i] == 2001) {
                            conParameters[i] = new TFileParams(mContext, a_SyncParam.FolderGuid, a_SyncParam.FolderName,
                                    mConnectorFactory.getXmlParameters(a_SyncParam.DbIds[i]),
                                    mRefreshSyncDateEnable ? a_SyncParam.RefreshSyncDate : 0L);
                        }
                    }
                    break;
                case BConnectorFactoryBase.ALBUM:
                    conParameters[i] = new TFolderParameters(mContext, a_SyncParam.MediaType, mConnectorFactory
                            .getXmlParameters(a_SyncParam.DbIds[i]), a_SyncParam.Width, a_SyncParam.Height);
                    break;
                case BConnectorFactoryBase.LIST:
                case BConnectorFactoryBase.PHOTO_THUMBNAIL:
                case BConnectorFactoryBase.VIDEO_THUMBNAIL:
                case BConnectorFactoryBase.PHOTO_VIDEO_THUMBNAIL:
                    TGetParameters getParam;
                    // Mode 2003 gets a bare TFileParams with no folder. Every other mode builds a
                    // paged TGetParameters request from the request fields.
                    if (a_SyncParam.SyncModes[i] == 2003) {
                        conParameters[i] = new TFileParams(mContext, null, null, mConnectorFactory
                                .getXmlParameters(a_SyncParam.DbIds[i]));
                    } else {
                        getParam = new TGetParameters();
                        getParam.Extensions = TFileParams.getExtensions(a_SyncParam.MediaType);
                        getParam.FolderGuid = a_SyncParam.FolderGuid;
                        getParam.ItemLuid = a_SyncParam.ItemLuid;
                        getParam.Start = a_SyncParam.StartPos;
                        getParam.Number = a_SyncParam.Count;
                        getParam.Width = a_SyncParam.Width;
                        getParam.Height = a_SyncParam.Height;
                        getParam.Context = mContext;

                        // A refresh-from-server listing adds the non-hierarchical, no-mapping
                        // query. For MediaType 1 it also asks for no body.
                        if (a_SyncParam.SyncModes[i] == PARSERENUM.SyncMode.REFRESH_FROM_SERVER) {
                            getParam.DbParameters = "?hierachical=false&mapping=false&server-mapping=false";
                            if (a_SyncParam.MediaType == 1) {
                                getParam.NoBody = true;
                            }
                        }

                        // Size cap: the photo limit for photo and mixed thumbnails, the video
                        // limit for video thumbnails, and none for LIST.
                        if (a_SyncParam.DbIds[i] == BConnectorFactoryBase.PHOTO_THUMBNAIL || a_SyncParam.DbIds[i] == BConnectorFactoryBase.PHOTO_VIDEO_THUMBNAIL) {
                            getParam.SizeMax = MAX_PHOTO_SIZE;
                        } else if (a_SyncParam.DbIds[i] == BConnectorFactoryBase.VIDEO_THUMBNAIL) {
                            getParam.SizeMax = MAX_VIDEO_SIZE;
                        }

                        conParameters[i] = getParam;
                    }
                    break;
                case BConnectorFactoryBase.CONVERSATION_BROWSING:
                    TConversationConnectorParameters convParam = new TConversationConnectorParameters();
                    if (a_SyncParam.SyncModes[i] == 2003) {
                        convParam.context = mContext;
                    } else {
                        convParam.context = mContext;
                        convParam.page = a_SyncParam.Page;
                        convParam.nbItemPerPage = a_SyncParam.NbItemPerPage;
                        // Conversation browsing reads the favourites filter from FolderName. SMS
                        // browsing below reads it from FolderGuid and uses FolderName for the
                        // conversation ids.
                        convParam.filterFavorite = "favorites".equals(a_SyncParam.FolderName);
                    }
                    conParameters[i] = convParam;
                    break;
                case BConnectorFactoryBase.SMS_BROWSING:
                    TSmsCacheConnectorParameters smsParam = new TSmsCacheConnectorParameters();
                    if (a_SyncParam.SyncModes[i] == 2003) {
                        smsParam.context = mContext;
                    } else {
                        smsParam.context = mContext;
                        smsParam.page = a_SyncParam.Page;
                        smsParam.nbItemPerPage = a_SyncParam.NbItemPerPage;
                        smsParam.filterConversationIds = a_SyncParam.FolderName;
                        smsParam.filterFavorite = "favorites".equals(a_SyncParam.FolderGuid);
                    }
                    conParameters[i] = smsParam;
                    break;
                // Any other database gets the factory's generic connector parameter.
                default:
                    conParameters[i] = BConnectorFactory.newConnectorParameter(a_SyncParam.DbIds[i],// Dbid
                            mContext, null, dbFirstSync, mConnectorFactory.getXmlParameters(a_SyncParam.DbIds[i]));
            }
        }
        return conParameters;
    }

    /**
     * Starts the upload event tracker with the same arrays, then builds typed ids: photos tagged 4
     * come first and videos tagged 2 after. For example, photos {p1, p2} and videos {v1} give
     * (p1,4), (p2,4), (v1,2). If both arrays are null it returns null without starting the
     * tracker.
     */
    private TFileId[] getFileIds(long[] a_PhotoIds, long[] a_VideoIds) {
        TFileId[] ids = null;
        if (a_PhotoIds != null || a_VideoIds != null) {
            if (a_PhotoIds == null) {
                mFilesUploaderEvent.start(null, a_VideoIds);
                // video only
                ids = new TFileId[a_VideoIds.length];
                for (int i = 0; i < ids.length; ++i) {
                    ids[i] = new TFileId(a_VideoIds[i], 2);
                }
            } else if (a_VideoIds == null) {
                mFilesUploaderEvent.start(a_PhotoIds, null);
                // photo only
                ids = new TFileId[a_PhotoIds.length];
                for (int i = 0; i < ids.length; ++i) {
                    ids[i] = new TFileId(a_PhotoIds[i], 4);
                }
            } else {
                mFilesUploaderEvent.start(a_PhotoIds, a_VideoIds);
                // both
                ids = new TFileId[a_VideoIds.length + a_PhotoIds.length];
                for (int i = 0; i < ids.length; ++i) {
                    if (i < a_PhotoIds.length) {
                        ids[i] = new TFileId(a_PhotoIds[i], 4);
                    } else {
                        ids[i] = new TFileId(a_VideoIds[i - a_PhotoIds.length], 2);
                    }
                }
            }
        }
        return ids;
    }

    /**
     * Builds one guid list per database index. Photo, video and media databases get their own
     * list. File, list and browsing databases take the first non-null of the photo, video and
     * media lists, and other databases stay null.
     */
    private String[][] getGuids(int[] a_DbIds, String[] a_PhotoIds, String[] a_VideoIds, String[] a_MediaIds) {
        String[][] cmdIds = new String[a_DbIds.length][];
        for (int i = 0; i < a_DbIds.length; ++i) {
            switch (a_DbIds[i]) {
                case BConnectorFactoryBase.PHOTO:
                    cmdIds[i] = a_PhotoIds;
                    break;
                case BConnectorFactoryBase.VIDEO:
                    cmdIds[i] = a_VideoIds;
                    break;
                case BConnectorFactoryBase.PHOTO_VIDEO:
                    cmdIds[i] = a_MediaIds;
                    break;
                case BConnectorFactoryBase.FILE:
                case BConnectorFactoryBase.LIST:
                case BConnectorFactoryBase.CONVERSATION_BROWSING:
                case BConnectorFactoryBase.SMS_BROWSING:
                    cmdIds[i] = a_PhotoIds;
                    if (cmdIds[i] == null) {
                        cmdIds[i] = a_VideoIds;
                        if (cmdIds[i] == null) {
                            cmdIds[i] = a_MediaIds;
                        }
                    }
                    break;
            }
        }
        return cmdIds;
    }

    /**
     * Return true if there is any media db id in the list
     * 
     * @param a_DbIds
     * @return
     */
    private boolean hasMediaDb(int[] a_DbIds) {
        // True as soon as any id is FILE, PHOTO, VIDEO or PHOTO_VIDEO. A null array gives false.
        if (a_DbIds != null) {
            for (int i = 0; i < a_DbIds.length; ++i) {
                switch (a_DbIds[i]) {
                    case BConnectorFactoryBase.FILE:
                    case BConnectorFactoryBase.PHOTO:
                    case BConnectorFactoryBase.VIDEO:
                    case BConnectorFactoryBase.PHOTO_VIDEO:
                        return true;
                }
            }
        }
        return false;
    }

    /**
     * Returns the database name (with a version if necessary) of the given
     * database id
     * 
     * @param a_DbId
     *            CONSTANT DATABASE to request
     * @return The database name of the given database id
     */
    private String getDatabaseName(int a_DbId) {
        return BConnectorFactoryBase.getVoxDefaultHTTPHeaderDBName(a_DbId);
    }

    /**
     * Overridable. The contact id drives native-adapter routing, contact-modified starts, the
     * default Bundle database and the contact label in notifications.
     */
    protected int getContactDBId() {
        return BConnectorFactoryBase.CONTACT;
    }

    protected String getContactDBName() {
        return getDBName(BConnectorFactoryBase.CONTACT);
    }

    protected String getDBName(int a_DbId) {
        return mConnectorFactory.getDatabaseName(a_DbId);
    }

    protected int getDBId(String a_DbName) {
        return mConnectorFactory.getDatabaseId(a_DbName);
    }

    protected String getSyncServerUrl() {
        return getServerUrl(mContext);
    }

    /**
     * A non-empty resource string wins. Otherwise the syncserverurl preference is used, and then
     * the static configured value.
     */
    public static String getServerUrl(Context a_Context) {
        String strRet = a_Context.getResources().getString(R.string.sync_server_url);
        if (TextUtils.isEmpty(strRet)) {
            if (AppConfig.DEBUG) {
                Log.v("VODAFONEBACKUP_SRV", TAG + "getServerUrl - set from AppConfig");
            }
            // set server URL from the preferences
            strRet = PreferencesManager.getString(a_Context, PreferencesManager.PREFS_NAME, "syncserverurl",
                    SYNC_SERVER_URL);
        }
        if (AppConfig.DEBUG) {
            Log.d("VODAFONEBACKUP_SRV", TAG + "getServerUrl - strRet " + strRet);
        }
        return strRet;
    }

    protected String getSyncServerUrlWifi() {
        return getServerUrlWifi(mContext);
    }

    /**
     * @param a_Context
     * @return the wifi server URL, falling back to the server URL
     */
    public static String getServerUrlWifi(Context a_Context) {
        // Tries the resource first, then the syncserverurlwifi preference (default: the static
        // Wi-Fi URL), then, when that is empty, the syncserverurl preference (default: the static
        // URL).
        String strRet = a_Context.getResources().getString(R.string.sync_server_url_wifi);

        if (TextUtils.isEmpty(strRet)) {
            // set server wifi URL from the preferences
            strRet = PreferencesManager.getString(a_Context, PreferencesManager.PREFS_NAME, "syncserverurlwifi",
                    SYNC_SERVER_WIFI_URL);
            if (TextUtils.isEmpty(strRet)) {
                strRet = PreferencesManager.getString(a_Context, PreferencesManager.PREFS_NAME, "syncserverurl",
                        SYNC_SERVER_URL);
            }
        }
        if (AppConfig.DEBUG) {
            Log.d("VODAFONEBACKUP_SRV", TAG + "getServerUrlWifi - strRet " + strRet);
        }
        return strRet;
    }

    protected boolean syncOverWifi() {
        return syncOverWifi(mContext);
    }

    /**
     * Once an account exists its flag wins. Before that, the syncoverwifi preference written by
     * checkAccount is used, and then the configured value.
     */
    public static boolean syncOverWifi(Context a_Context) {
        TVoxSyncAccount oSyncAccount = TVoxSyncAccount.getDefault(a_Context, 0);
        return (oSyncAccount != null) ? oSyncAccount.SyncWhileWifi : PreferencesManager.getBoolean(a_Context,
                PreferencesManager.PREFS_NAME, "syncoverwifi", SYNC_OVER_WIFI);
    }

    /**
     * Returns false here, so ACTION_CONTACT_MODIFIED starts a sync only when a subclass returns
     * true.
     */
    protected boolean isSynclaunchedOnContactModification() {
        return false;
    }

    /*
     * Indicate whether the service is in its first use: first launch not done
     * or terms not validated
     */
    protected boolean isFirstUse() {
        // Never first use while AutoLogin.setupWizardIntentCall is set, or without a context.
        // Otherwise it is first use while firstLaunch is true (the default), or when
        // termsValidation is stored as false; a missing termsValidation counts as validated.
        boolean firstuse = false;
        if (!AutoLogin.setupWizardIntentCall && mContext != null) {
            firstuse = PreferencesManager.getBoolean(mContext, PreferencesManager.PREFS_NAME, "firstLaunch", true);
            if (firstuse) {
                firstuse = true;
            } else { // Checking the Terms and conditions validated status
                boolean bTermAndCondition = PreferencesManager.getBoolean(mContext,
                        PreferencesManager.PREFS_NAME, "termsValidation", true);
                if (bTermAndCondition) { // Terms and conditions are validated
                    firstuse = false;
                } else {
                    firstuse = true;
                }
            }
        }
        return firstuse;
    }

    /**
     * Overridable function to add specific http header
     * 
     * @param syncParam
     */
    protected void addSpecificHttpHeader(TSyncParam syncParam) {
    }

    /**
     * Enables or disables the sync of the Addressbook; auto sync is enabled
     * when no once-per-day frequency is set.
     * 
     * @param a_Syncable
     */
    public static void enableSyncable(Context a_Context, boolean a_Syncable) {
        // A once-per-day frequency of 0, the default, turns auto sync on, and any other value
        // turns it off. The request goes through the broadcast receiver.
        int frequency = PreferencesManager.getInt(a_Context, PreferencesManager.PREFS_UI_NAME, "synconceperday", 0);
        enableAutoSync(a_Context, frequency == 0, a_Syncable);
    }

    public static void enableAutoSync(Context a_Context, boolean a_AutoSync, boolean a_Syncable) {
        if (a_Context != null) {
            a_Context.sendBroadcast(new Intent(ACTION_ENABLE_AUTO_SYNC).putExtra(PARAM_AUTOSYNC, a_AutoSync)
                    .putExtra(PARAM_SYNCABLE, a_Syncable));
        }
    }

    private void enableAutoSync(boolean a_AutoSync, boolean a_Syncable) {
        if (AppConfig.DEBUG) {
            Log.i("VODAFONEBACKUP", TAG + "enableAutoSync - AutoSync = " + a_AutoSync + " - Syncable = "
                    + a_Syncable);
        }
        // Applies to the account from lookup 1, and does nothing without one. mAccount keeps the
        // last account object.
        TVoxSyncAccount oSyncAccount = TVoxSyncAccount.getDefault(mContext, 1);
        if (oSyncAccount != null) {
            mAccount = ContactAccountFactory.createEmpty();
            mAccount.name = oSyncAccount.Username;
            mAccount.type = oSyncAccount.Label;
            if (mAccount != null) {
                mAccount.enableAutoSync(a_AutoSync);
                mAccount.enableSyncable(a_Syncable);
            }
        }
    }

    /**
     * Utility method to create the user agent
     * 
     * @param a_AppName
     * @return
     */
    public static String getUserAgent(String a_AppName) {
        return BBasicTransportParams.getUserAgent(a_AppName);
    }

    /**
     * User agent, with a specific format for MyDigit
     * 
     * @param a_Context
     * @return
     */

    public String getUserAgent(Object a_Context) {

        if ("vodafoneaddressbookbackup".equals("mydigit") && a_Context != null)
            return getUserAgentForMyDigit("SyncClient", (Context) a_Context);
        else
            return BBasicTransportParams.getUserAgent("SyncClient");
    }

    /**
     * Builds a slash-separated agent string: a fixed prefix, the app name, the version name, the
     * device model, the OS release, then the network class. That is WIFI, 2G for GPRS or EDGE, 3G
     * for UMTS, and UNKNOWN otherwise or without an active network. If the package lookup fails
     * only the prefix is returned; any other exception appends UNKNOWN to what was built so far.
     */
    public static String getUserAgentForMyDigit(String a_AppName, Context a_Context) {
        String ua = "";

        ua += "BYTEL/";
        PackageManager pm = a_Context.getPackageManager();

        try {
            PackageInfo pi = pm.getPackageInfo(a_Context.getPackageName(), 0);
            ua += a_Context.getResources().getString(R.string.app_name);
            ua += "/";
            ua += pi.versionName;
            ua += "/";
            ua += Build.MODEL;
            ua += "/";
            ua += Build.VERSION.RELEASE;
            ua += "/";

            ConnectivityManager cm = ((ConnectivityManager) a_Context
                    .getSystemService(Context.CONNECTIVITY_SERVICE));
            NetworkInfo networkInfo = null;
            networkInfo = cm.getActiveNetworkInfo();
            if (networkInfo != null) {
                String networkType = networkInfo.getTypeName();
                if (networkType.compareTo("WIFI") == 0) {
                    ua += "WIFI";
                } else if (networkType.compareTo("MOBILE") == 0) {
                    TelephonyManager phoneMgr = (TelephonyManager) a_Context
                            .getSystemService(Context.TELEPHONY_SERVICE);
                    int phoneType;

                    phoneType = phoneMgr.getNetworkType();

                    switch (phoneType) {
                        case TelephonyManager.NETWORK_TYPE_GPRS:
                        case TelephonyManager.NETWORK_TYPE_EDGE:
                            ua += "2G";
                            break;
                        case TelephonyManager.NETWORK_TYPE_UMTS:
                            ua += "3G";
                            break;
                        default:
                            ua += "UNKNOWN";
                    }
                } else {
                    ua += "UNKNOWN";
                }
            } else {

                ua += "UNKNOWN";
            }
        } catch (PackageManager.NameNotFoundException ex) {
            if (AppConfig.DEBUG) {
                Log.d("VODAFONEBACKUP_SRV", TAG + "getUserAgent ", ex);
            }
        } catch (Exception ex) {
            Log.e("VODAFONEBACKUP_SRV", TAG + "getUserAgent ", ex);
            ua += "UNKNOWN";
        }

        return ua;
    }

    /**
     * Send proxy management status to sync launcher
     * 
     * @return
     */
    public boolean isProxyManagementEnabled() {
        return mProxyManagementEnabled;
    }

    /**
     * Send proxy settings to sync launcher
     * 
     * @return
     */
    public boolean isProxyUsed() {
        return mUseProxy;
    }

    /**
     * Send max number of connection retries to sync launcher
     * 
     * @return
     */
    public int getConnectionReties() {
        return mConnectionRetries;
    }

    /**
     * Send max msg size to sync launcher
     * 
     * @return
     */
    public int getMaxSize() {
        return mMaxMsgSize;
    }

    /**
     * Send max msg size to sync launcher
     * 
     * @return
     */
    public int getMaxSizeWifi() {
        return mMaxMsgSizeWifi;
    }

    /**
     * Send retry delay to sync launcher
     * 
     * @return
     */
    public int getRetryDelay() {
        return mRetryDelay;
    }

    /**
     * Send retry the value of the flag WifiAuthByToken to define the type of
     * wifi authenticaiton
     * 
     * @return
     */
    public boolean isWifiAuthByToken() {
        return mWifiAuthByToken;
    }

    /**
     * Save the account of the authorized device as the sync account type
     * 
     * @param a_context
     * @return false if there is no authorized device or the save failed
     */

    private boolean setAccount(Context a_context) {
        // Returns true when the authorized device's account is saved, and also when the device has
        // no existing contact account, in which case nothing is saved. It returns false only
        // without an authorized device or when the save fails.
        boolean bFailed = false;
        if (AppConfig.DEBUG) {
            Log.d("VODAFONEBACKUP", TAG + "createAccount");
        }
        Device myDevice = DeviceListParserConfig.getDeviceAuthorized(a_context);

        if (myDevice != null) {
            if (AppConfig.DEBUG) {
                Log.d("VODAFONEBACKUP", TAG + "setAccount getDeviceAuthorized return true");
            }
            ContactAccount oContactAccount = myDevice.getContactAccount();

            if (oContactAccount != null) {
                if (oContactAccount.exist()) {
                    if (AppConfig.DEBUG) {
                        Log.d("VODAFONEBACKUP", TAG + "setAccount saveAccount name " + oContactAccount.name
                                + " type " + oContactAccount.type);
                    }
                    if (!TVoxSyncAccount.saveTypeAccount(a_context, oContactAccount.name, oContactAccount.type)) {
                        bFailed = true;
                        if (AppConfig.DEBUG) {
                            Log.e("VODAFONEBACKUP", TAG + "setAccount saveAccount failed");
                        }
                    }
                }
            }
        } else {
            bFailed = true;
        }
        return !bFailed;
    }

    /**
     * Get the last number of items present on server
     * 
     * @param a_Context
     * @param a_DbId
     * @return
     */
    public static int getLastRemoteItemCount(Context a_Context, int a_DbId) {
        // Count of items the mapping last recorded as present on the server for this database.
        return BMapping.getOnServerCount(a_Context, a_DbId);
    }

    /**
     * Uses a daily counter keyed by today's UTC date string. When LastSyncLaunchedDate names
     * another day, that day's counter entry is removed, so only one counter is kept. A day with no
     * starts returns 0.
     */
    private int getNbSyncDaily() {
        Calendar calReminder = Calendar.getInstance();
        calReminder.setTimeInMillis(System.currentTimeMillis());
        String sKey = DateTools.dateToUTCWithoutHS(calReminder.getTime());
        String sLastSyncDate = PreferencesManager.getString(mContext, PreferencesManager.PREFS_NAME,
                "LastSyncLaunchedDate", sKey);
        if (!TextUtils.isEmpty(sLastSyncDate) && !sLastSyncDate.equalsIgnoreCase(sKey)) {
            PreferencesManager.remove(mContext, PreferencesManager.PREFS_NAME, sLastSyncDate);
        }
        return PreferencesManager.getInt(mContext, PreferencesManager.PREFS_NAME, sKey, 0);
    }

    /**
     * Stores today as LastSyncLaunchedDate and the new count under today's key. On a later day,
     * getNbSyncDaily uses that date to remove the old key.
     */
    private void setNbSyncDaily(int a_NbSync) {
        Calendar cal = Calendar.getInstance();
        cal.setTimeInMillis(System.currentTimeMillis());
        String sKey = DateTools.dateToUTCWithoutHS(cal.getTime());
        PreferencesManager.setString(mContext, PreferencesManager.PREFS_NAME, "LastSyncLaunchedDate", sKey);
        PreferencesManager.setInt(mContext, PreferencesManager.PREFS_NAME, sKey, a_NbSync);
    }

    /**
     * Set parameters For the sync
     * 
     * @param a_SyncAccount
     */
    private void setSyncParameters(TVoxSyncAccount a_SyncAccount) {
        // set the sync parameters to sync launcher
        if (mRemoteSyncManager != null) {
            // Rebuilt from scratch on each call from the current configuration and account, then
            // handed to the engine's sync infos. A null account leaves the login and password
            // unset.
            BBasicTransportParams httpParams = BTransportParamsFactory.create(_transportClassName);
            httpParams.setUserAgent(getUserAgent(mContext));
            httpParams.setHeaders(mHttpHeaders);
            httpParams.setProxyManagementEnabled(mProxyManagementEnabled);
            httpParams.setMaxSize(mMaxMsgSize);
            httpParams.setMaxSizeWifi(mMaxMsgSizeWifi);

            httpParams.setConnectionRetries(mConnectionRetries);
            httpParams.setConnectionTimeout(_timeout);
            httpParams.setConnectionTimeoutWifi(_timeoutWifi);
            httpParams.setRetryDelay(mRetryDelay);
            httpParams.setCookiesEnabled(mCookiesEnabled);
            httpParams.setCompressionEnabled(mCompressionEnabled);

            if (a_SyncAccount != null) {
                httpParams.setLogin(a_SyncAccount.Username);
                httpParams.setPassword(a_SyncAccount.Password);
            }

            httpParams.setMaxAuthAttempts(_nMaxAuthAttempts);

            mRemoteSyncManager.getSyncInfos().setHttpParams(httpParams);
        } else {
            Log.e("VODAFONEBACKUP", TAG + "setSyncParameters(): no remote sync manager.");
        }
    }

    /**
     * Delete smapi crid in prefs
     */
    private void deleteSmapiCrid() {
        if (AppConfig.ENABLE_SMAPI) {
            SmapiLog.deleteCrid(mContext);
        }
    }

    /**
     * Shared with other service components under the name SyncShareObject. Each method forwards to
     * the enclosing SyncManager, so it is usable only after create.
     */
    public class SyncShareObject extends ShareObject implements SyncState {
        public SyncShareObject(String a_Name, Object a_Obj) {
            super(a_Name, a_Obj);
        }

        /**
         * Same as the two-argument form, but it reads roaming from the preferences and saves a
         * history entry for every refusal.
         */
        public int getCanLaunchSync(Context a_Context, boolean a_AutoSync) {
            int iRet = canLaunchSync(syncWhileRoaming(a_Context), a_AutoSync);
            if (iRet != 0) {
                SyncProvider.saveHistory(a_Context, 0, System.currentTimeMillis(), 0, 0,
                        true, iRet, 0, null, true, -1, null);
            }
            return iRet;
        }

        public int getCanLaunchSync(boolean a_SyncWhileRoaming, boolean a_AutoSync) {
            return canLaunchSync(a_SyncWhileRoaming, a_AutoSync);
        }

        public int getModificationNumber() {
            return getModificationNb();
        }

        public boolean getSyncing() {
            return isSyncing();
        }

        public int getDBIdEx(String a_DbName) {
            return getDBId(a_DbName);
        }

        public String getDBNameEx(int a_DbId) {
            return getDBName(a_DbId);
        }

        public String getSyncServerUrlEx() {
            return getSyncServerUrl();
        }

        public String getSyncServerUrlWifiEx() {
            return getSyncServerUrlWifi();
        }

        public void hideUINotification() {
            hideNotification();
        }

        public void hideUISimpleNotification() {
            hideSimpleNotification();
        }

        public void showUINotification(String msg, Intent a_Intent) {
            showSimpleNotification(msg, a_Intent);
        }

        public void showUINotification(String msg, Intent a_Intent, int a_Id) {
            showSimpleNotification(msg, a_Intent, a_Id);
        }

        public boolean checkAccountSettings() {
            return checkAccount() != null;
        }

        public void cleanMappingForDbs(int[] ids) {
            cleanMapping(ids);
        }

        public boolean isNatifSyncAdapter() {
            return mUseNatifSyncAdapter;
        }

        /**
         * Auth token held in the engine's sync infos. It is null when the engine is missing.
         */
        public String getWifiTokenValue() {
            String authToken = null;
            if (mRemoteSyncManager != null) {
                authToken = mRemoteSyncManager.getSyncInfos().getAuthToken();
            } else {
                Log.e("VODAFONEBACKUP", TAG + "getClientID mRemoteSyncManager NULL");
            }
            return authToken;
        }

        public void setWifiTokenValue(String a_TokenValue) {

            if (mRemoteSyncManager != null) {
                mRemoteSyncManager.getSyncInfos().setAuthToken(a_TokenValue);
            } else {
                Log.e("VODAFONEBACKUP", TAG + "setWifiTokenValue mRemoteSyncManager NULL");
            }
        }

        /**
         * Device id from the engine. It is null when the engine is missing or reading the id
         * throws IOException.
         */
        public String getClientID() {
            String clientID = null;

            if (mRemoteSyncManager != null) {
                try {
                    clientID = mRemoteSyncManager.getSyncInfos().getDeviceId();
                } catch (IOException e) {
                    Log.e("VODAFONEBACKUP", TAG + "getClientID IOException" + e.getMessage());
                    e.printStackTrace();
                }
            } else {
                Log.e("VODAFONEBACKUP", TAG + "getClientID mRemoteSyncManager NULL");
            }

            return clientID;
        }

        /**
         * To have the syncONWifi flag accessible from Application to handle UI
         */
        public boolean syncOverWifiEx() {
            return syncOverWifi();
        }

        /**
         * To have the syncWhileRoaming flag accessible from Application to
         * handle UI
         */
        public boolean syncWhileRoamingEx() {
            return syncWhileRoaming();
        }

        /*
         * to access the product name from the application
         */
        public String getProductName() {
            return mProductLine;
        }

        /*
         * to access the product language from the application
         */
        public String getProductLanguage() {
            return mProductLanguage;
        }

        public boolean areCookiesEnabled() {
            return mCookiesEnabled;
        }

        /**
         * Get the account login
         * 
         * @return String
         */
        public String getAccountLogin() {
            // The account's value wins. The configured login is returned only while no sync
            // account exists.
            TVoxSyncAccount syncAccount = TVoxSyncAccount.getDefault(mContext, 0);
            return (syncAccount == null) ? mAccountLogin : syncAccount.Username;
        }

        /**
         * Get the account Password
         * 
         * @return String
         */
        public String getAccountPassword() {
            // Same rule as getAccountLogin, applied to the password.
            TVoxSyncAccount syncAccount = TVoxSyncAccount.getDefault(mContext, 0);
            return (syncAccount == null) ? mAccountPassword : syncAccount.Password;
        }

        /**
         * Get the max number of authentications attempts
         * 
         * @return int
         */
        public int getMaxAuthAttempts() {
            return _nMaxAuthAttempts;
        }

        /**
         * 
         * @return boolean
         */
        public boolean areSiteMinderAuthEnabled() {
            return _SiteMinderAuthEnabled;
        }

    }

    /**
     * Contract the share object offers other components. Its error codes are the ones
     * canLaunchSync returns.
     */
    public interface SyncState {
        /**
         * Check if the schedule sync is allowed to start according to the
         * current parameters.
         * 
         * @return Error code enum. Or 0 if allowed to start
         */
        public int getCanLaunchSync(boolean a_SyncWhileRoaming, boolean a_AutoSync);

        /**
         * Get an approximate number of the current modifications made in the
         * databases.
         * 
         * @return
         */
        public int getModificationNumber();

        /**
         * Check if a sync is in progress
         * 
         * @return
         */
        public boolean getSyncing();

        /**
         * Get the database Id from the database name from outside of the
         * application
         * 
         * @param a_DbName
         * @return the dbId
         */
        public int getDBIdEx(String a_DbName);

        /**
         * Get the database Name from the database Id from outside of the
         * application
         * 
         * @param a_DbId
         * @return thedb name
         */
        public String getDBNameEx(int a_DbId);

        /**
         * Server URLs as resolved by getServerUrl and getServerUrlWifi.
         */
        public String getSyncServerUrlEx();

        public String getSyncServerUrlWifiEx();

        public void hideUINotification();

        public void showUINotification(String msg, Intent a_Intent);

        /**
         * True when checkAccount returns an account, which creates one if it is missing.
         */
        public boolean checkAccountSettings();

        public void cleanMappingForDbs(int[] a_DbIds);

        public boolean isNatifSyncAdapter();

        public String getWifiTokenValue();

        public void setWifiTokenValue(String a_TokenValue);

        public String getClientID();

        /**
         * To have the syncONWifi flag accessible from Application to handle UI
         */
        public boolean syncOverWifiEx();

        /**
         * To have the syncWhileRoaming flag accessible from Application to
         * handle UI
         */
        public boolean syncWhileRoamingEx();

        public String getProductName();

        public String getProductLanguage();
    }

    /**
     * Sync parameters
     */
    public class TSyncParam {
        public int SyncCmd;

        /**
         * DbIds and SyncModes are index-aligned: the mode at index i applies to the database at
         * index i.
         */
        public int[] DbIds;

        public int[] SyncModes;

        public int Count;

        public boolean Resume;

        public boolean SuspendAllowed;

        public boolean Roaming;

        public boolean StopIfNoChange;

        /**
         * Request tag echoed in every result broadcast, so senders can match replies to their
         * requests.
         */
        public long Cookie;

        public long[] PhotoIds;

        public long[] VideoIds;

        public String FolderName;

        public String FolderGuid;

        public String ItemName;

        public String ItemLuid;

        public String[] PhotoGuids;

        public String[] VideoGuids;

        public String[] MediaGuids;

        public boolean ExcludePhotos;

        public boolean ExcludeVideos;

        public boolean ExcludeMedia;

        public int StartPos;

        public int Width;

        public int Height;

        public int Page;

        public int NbItemPerPage;

        /**
         * -1 when the extra is absent.
         */
        public int MediaType;

        public int SyncType;

        // Main type of sync used to find the default sync mode in the
        // connector parameters
        public String SyncMainType;

        // Indicate that the sync command has been launched by the retry policy
        public boolean RetrySync;

        public boolean RetryAllowed;

        public boolean Detach;

        public boolean RestartSyncAtEnd;

        public boolean ActionNotifIntent;

        public long RefreshSyncDate;

        /**
         * Defaults for absent extras are SYNC_CMD_CONTACT, manual type, MediaType -1, and true for
         * SuspendAllowed, RetryAllowed and ActionNotifIntent; every other flag is false and every
         * number 0. As an inner class it reads mContext and mConnectorFactory, so create must have
         * run.
         */
        public TSyncParam(Intent a_Intent) {
            SyncCmd = a_Intent.getIntExtra(SYNC_CMD, SYNC_CMD_CONTACT);
            Cookie = a_Intent.getLongExtra(SYNC_COOKIES, 0);
            DbIds = a_Intent.getIntArrayExtra(SYNC_SERVICE_DATABASES);
            SyncModes = a_Intent.getIntArrayExtra(SYNC_SERVICE_MODES);
            Count = a_Intent.getIntExtra(SYNC_SERVICE_COUNT, 0);
            Resume = a_Intent.getBooleanExtra(SYNC_SERVICE_RESUME, false);
            SuspendAllowed = a_Intent.getBooleanExtra(SYNC_SERVICE_SUSPEND_ALLOWED, true);
            Roaming = a_Intent.getBooleanExtra(SYNC_SERVICE_ROAMING, false);
            StopIfNoChange = a_Intent.getBooleanExtra(SYNC_SERVICE_STOP_IF_NO_CHANGE, false);

            PhotoIds = a_Intent.getLongArrayExtra(PHOTO_IDS);
            VideoIds = a_Intent.getLongArrayExtra(VIDEO_IDS);
            FolderName = a_Intent.getStringExtra(SYNC_SERVICE_FOLDER_NAME);
            FolderGuid = a_Intent.getStringExtra(SYNC_SERVICE_FOLDER_GUID);
            ItemName = a_Intent.getStringExtra(SYNC_SERVICE_ITEM_NAME);
            ItemLuid = a_Intent.getStringExtra(SYNC_SERVICE_ITEM_LUID);
            PhotoGuids = a_Intent.getStringArrayExtra(PHOTO_GUIDS);
            VideoGuids = a_Intent.getStringArrayExtra(VIDEO_GUIDS);
            MediaGuids = a_Intent.getStringArrayExtra(MEDIA_GUIDS);
            ExcludePhotos = a_Intent.getBooleanExtra(EXCLUDE_PHOTOS, false);
            ExcludeVideos = a_Intent.getBooleanExtra(EXCLUDE_VIDEOS, false);
            ExcludeMedia = a_Intent.getBooleanExtra(EXCLUDE_MEDIA, false);
            StartPos = a_Intent.getIntExtra(SYNC_SERVICE_START_POS, 0);
            Width = a_Intent.getIntExtra(SYNC_SERVICE_WIDTH, 0);
            Height = a_Intent.getIntExtra(SYNC_SERVICE_HEIGHT, 0);
            Page = a_Intent.getIntExtra(SYNC_SERVICE_PAGE, 0);
            NbItemPerPage = a_Intent.getIntExtra(SYNC_SERVICE_NB_ITEM_PER_PAGE, 0);
            MediaType = a_Intent.getIntExtra(SYNC_SERVICE_MEDIA_TYPE, -1);
            SyncType = a_Intent.getIntExtra(SYNC_SERVICE_SYNC_TYPE, SYNC_TYPE_MANUAL);

            SyncMainType = a_Intent.getStringExtra(SYNC_SERVICE_SYNC_MAIN_TYPE);
            RetrySync = a_Intent.getBooleanExtra(SYNC_SERVICE_RETRY_SYNC, false);
            RetryAllowed = a_Intent.getBooleanExtra(SYNC_SERVICE_RETRY_ALLOWED, true);
            Detach = a_Intent.getBooleanExtra(SYNC_SERVICE_DETACH, false);
            RestartSyncAtEnd = a_Intent.getBooleanExtra(SYNC_SERVICE_RESTART_SYNC_AT_END, false);
            ActionNotifIntent = a_Intent.getBooleanExtra(SYNC_SERVICE_ACTION_NOTIF_INTENT, true);
            // Retrieve the sync date from service intent if it is defined. If
            // not found
            // retrieve it from preferences data and if necessary from system
            long refreshSyncDate = a_Intent.getLongExtra(SYNC_SERVICE_REFRESH_SYNC_DATE, 0);
            // Values are seconds, not milliseconds: both the stored preference and the fallback
            // are currentTimeMillis / 1000.
            if (refreshSyncDate == 0) {
                refreshSyncDate = PreferencesManager.getLong(mContext, PreferencesManager.PREFS_NAME,
                        "refreshsyncdate", System.currentTimeMillis() / 1000);
            }
            RefreshSyncDate = refreshSyncDate;

            // Runs last because it needs DbIds and SyncMainType already read.
            setSyncModes();
        }

        /**
         * Fill the sync modes from the connector parameters when not given
         */
        protected void setSyncModes() {
            if (AppConfig.DEBUG) {
                Log.d("VODAFONEBACKUP", TAG + "TSyncParam setSyncModes");
            }

            // SyncMode to change according to the synchronisation type in case
            // of sync or backup/restore
            if (AppConfig.DEBUG) {
                Log.d("VODAFONEBACKUP", TAG + "TSyncParam setSyncModes SyncMainType " + SyncMainType);
            }
            // Fills the modes only when none were given and SyncMainType is set. For example,
            // SyncMainType backup reads the key backupSyncMode from each database's XML
            // parameters, and a database without that key keeps mode 0. DbIds must be non-null on
            // this path.
            if (SyncModes == null || (SyncModes != null && SyncModes.length == 0)) {
                if (!TextUtils.isEmpty(SyncMainType)) {
                    String sKey = SyncMainType + SYNC_MODE_PARAM_SUFFIX;
                    SyncModes = new int[DbIds.length];
                    for (int i = 0; i < DbIds.length; i++) {
                        Map oMap = mConnectorFactory.getXmlParameters(DbIds[i]);
                        if (oMap != null && oMap.containsKey(sKey)) {
                            // The stored value must be a decimal string, because Integer.parseInt
                            // throws otherwise.
                            SyncModes[i] = Integer.parseInt((String) oMap.get(sKey));
                            if (AppConfig.DEBUG) {
                                Log.d("VODAFONEBACKUP", TAG + "TSyncParam setSyncModes for dbId " + DbIds[i]
                                        + " SyncModes " + SyncModes[i]);
                            }

                        } else {
                            if (AppConfig.DEBUG) {
                                Log.e("VODAFONEBACKUP", TAG + "TSyncParam setSyncModes FAILED no key for dbId"
                                        + DbIds[i] + " sKey " + sKey);
                            }

                        }
                    }
                } else {
                    if (AppConfig.DEBUG) {
                        Log.e("VODAFONEBACKUP", TAG + "TSyncParam setSyncModes connector empty");
                    }

                }
            } else {
                if (AppConfig.DEBUG) {
                    Log.d("VODAFONEBACKUP", TAG + "TSyncParam setSyncModes SyncModes already defined "
                            + SyncModes.toString());
                }

            }
        }
    }
}
