/*
 * Runs web-service calls for request broadcasts and keeps a shared lockout after repeated
 * failures. onCreate builds the IWebService and the named connectors by reflection from
 * configuration, registers URLs and restores the persisted lock. onStart registers the receiver
 * only if that worked and setIWSActionResponse was called first. Each request runs on its own
 * thread: the lock is checked, then the connector is prepared, called and read back through its
 * response handler. A reply broadcast goes to this app in every case. The lock state is static and
 * is saved in onDestroy.
 */
package com.dalvato.service.webservice;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;

import com.dalvato.app.AppConfig;
import com.dalvato.service.BAbstractServiceComponent;
import com.dalvato.service.IParameter;
import com.dalvato.service.IServiceManager;
import com.dalvato.service.ServiceParserConfig;
import com.dalvato.service.TServiceParametersTool;
import com.dalvato.service.sync.SyncManager;
import com.dalvato.sync.client.engine.engineclient.BSyncInfos;
import com.dalvato.tools.PreferencesManager;

import java.util.HashMap;
import java.util.Map;

public class VoxWebServiceManager extends BAbstractServiceComponent
{
    private static final String TAG = VoxWebServiceManager.class.getName() + " - ";

    private static final String CONNECTORS = "connectors";

    // Error connector exception
    public static final int ERROR_TYPE_COMMUNICATION = 999;
    /**
     * Error type put in the reply while the account is locked; 997 below is used when the
     * requested connector does not exist.
     */
    public static final int ERROR_TYPE_LOCK = 998;
    public static final int ERROR_TYPE_INTERNAL = 997;

    public static final int CRITICAL_UPDATE_AVAILABLE = 1;
    public static final int MAJOR_UPDATE_AVAILABLE = 2;
    public static final int NO_UPDATE_AVAILABLE = 0;

    //UI_Management errors
    public static final int ERROR_BLANK_EMAIL = 2005;
    public static final int ERROR_EMAIL_NOT_VALID = 2006;
    public static final int ERROR_EMAIL_ALREADY_IN_USE = 20;
    public static final int ERROR_EMAIL_NOT_VERIFIED = 80;
    public static final int ERROR_EMAIL_NOT_FOUND = 51;
    public static final int ERROR_EMAIL_PASSWORD_MISMATCH = 70;

    public static final int ERROR_LOGIN_NOT_FOUND = 52;
    public static final int ERROR_LOGIN_NO_RETRY = 99801;
    public static final int ERROR_LOGIN_PASSWORD_IDENTICAL = 30;
    public static final int ERROR_LOGIN_MSISDN_NOT_REGISTERED = 50;
    public static final int ERROR_LOGIN_MSISDN_DONT_MATCH = 60;
    public static final int ERROR_MSISDN_ACCOUNT_EXIST = 10;
    public static final int ERROR_PASSWD_EMPTY = 200;
    public static final int ERROR_PASSWD_RULES = 40;
    public static final int ERROR_PINCODE_RULES = 41;
    public static final int ERROR_PASSWD_NOT_SAME = 2002;
    public static final int ERROR_TC_NOT_CHECKED = 2003;
    public static final int ERROR_MSISDN_NOT_VF = 201;
    public static final int ERROR_MSISDN_DONT_MATCH_CURRENT = 65;
    public static final int ERROR_USERNAME_EMPTY = 90;
    public static final int ERROR_NO_USER_IN_SESSION = 6;
    public static final int ERROR_PIN_NOT_VALID = 7;
    // error codes
    public static final int ERROR_NO_VALIDATED_EMAIL = 151;
    public static final int ERROR_SYSTEM_MSISDN_MISSING = 23;
    public static final int ERROR_INVALID_TOKEN = 55;
    public static final int ERROR_MISSING_PARAMETER = 2;
    public static final int ERROR_WRONG_PARAMETER = 3;
    public static final int ERROR_NO_CERTIFICATE = 300;
    public static final int ERROR_OBJECT_NOT_FOUND = 4;
    public static final int ERROR_INVALID_SESSION = 5;
    public static final int ERROR_SYSTEM = 1;
    public static final int ERROR_NO_EMAIL = 150;
    public static final int ERROR_PROVIDE_EMAIL = 152;
    public static final int ERROR_WS_NO_CONNECTOR = 99701;
    public static final int ERROR_SERVER_NO_RESPONSE = 2004;
    public static final int ERROR_CONTACTING_REMOTE = 100;
    public static final int ERROR_CREATING_SNAPSHOT = 110;
    public static final int ERROR_SNAPSHOT_NOT_FOUND = 120;
    public static final int ERROR_TOKEN_EXPIRE = 220;
    public static final int ERROR_FORBIDDEN = 301;
    public static final int ERROR_UNAUTHORIZED = 303;
    public static final int ERROR_PRECONDITION_FAILED = 302;

    /**
     * Maps connector names to IWsConnector. It is filled only in onCreate and afterwards only read
     * by getConnector from worker threads.
     */
    private Map mConnectors;

    /**
     * Stays null when the configured class cannot be loaded or instantiated, which leaves the
     * manager uninitialized.
     */
    private IWebService webService;

    protected Context mContext;

    private IWSActionResponse mIWSActionResponse;
    /**
     * Guards against registering or unregistering mReceiver twice.
     */
    private boolean mBRRegistered;
    private BroadcastReceiver mReceiver;

    /**
     * Set only when the web service was built and at least one connector loaded; otherwise onStart
     * registers nothing.
     */
    private boolean mManagerInitialized = false;
    /**
     * The lock state is static, so every instance and every worker thread shares one counter, one
     * flag and one expiry time in epoch milliseconds.
     */
    private static boolean mAccountLocked;
    private static int mCurrentUnsuccessfulAttempts;
    private static long mLockTime;
    /**
     * The number of attempts before locking and the freeze length in seconds. Both are read from
     * configuration, default to 3 and 600, and are never persisted.
     */
    private static int mMaxUnsuccessfulAttemps;
    private static int mFreezeDurationAfterLock;

    /**
     * Cached by getXVoxKey after its first computation.
     */
    private String mXVoxKey;
    private SyncManager.SyncState mSyncStateObject;

    public void onCreate(IServiceManager a_ServiceManager, ServiceParserConfig.TServiceParameters a_ConfigParameters, Map a_ShareObjects)
    {
        super.onCreate(a_ServiceManager, a_ConfigParameters, a_ShareObjects);
        if (AppConfig.DEBUG)
        {
            Log.d("VODAFONEBACKUP_SRV", TAG + "onCreate");
        }

        mContext = (Context) a_ServiceManager.getContext();

        // the sync state is shared, not re-instantiated
        mSyncStateObject = (SyncManager.SyncState) a_ShareObjects.get("SyncShareObject");

        IParameter parameters = TServiceParametersTool.getStructuredParameter(a_ConfigParameters);

        try
        {
            // With WebServiceClass absent the default empty name makes Class.forName throw
            // ClassNotFoundException; newInstance needs a public no-argument constructor.
            Class l_WsClass = Class.forName(parameters.getP("WebServiceClass").getString("")).asSubclass(IWebService.class);
            webService = (IWebService) l_WsClass.newInstance();
            webService.setContext(mContext);
        }
        catch (ClassNotFoundException e)
        {
            Log.e("VODAFONEBACKUP_SRV", TAG, e);
        }
        catch (IllegalAccessException e)
        {
            Log.e("VODAFONEBACKUP_SRV", TAG, e);
        }
        catch (InstantiationException e)
        {
            Log.e("VODAFONEBACKUP_SRV", TAG, e);
        }

        // Without a web service nothing else is configured, so mConnectors stays null and the
        // manager stays uninitialized.
        if (webService != null)
        {
            mConnectors = new HashMap();

            // account lock initialisation
            mMaxUnsuccessfulAttemps = parameters.getP("MaxUnsuccessfulAttemps").getInt(3);
            // addAttempt multiplies this by 1000, so the default of 600 gives a 600000 ms lockout.
            mFreezeDurationAfterLock = parameters.getP("FreezeDurationAfterLock").getInt(600);

            // Restores the persisted lock state and clears it if its expiry has already passed.
            initLock(mContext);

            // urls
            String l_sUrl = parameters.getP("ServiceUrl").getString(null);
            // A non-empty ServiceUrl wins and is registered as mainserviceurl; otherwise each
            // child of serviceUrls is added under its own name. TextUtils.isEmpty treats null and
            // "" alike.
            if (TextUtils.isEmpty(l_sUrl))
            {
                IParameter l_pUrls = parameters.getP("serviceUrls");
                String[] l_sUrlTab = l_pUrls.getChildNames();
                for (int i = 0; i < l_sUrlTab.length; i++)
                {
                    String l_sUrlName = l_sUrlTab[i];
                    webService.addUrl(l_sUrlName, l_pUrls.getP(l_sUrlName).getString(null));
                }
            }
            else
            {
                webService.addUrl("mainserviceurl", l_sUrl);
            }

            // conectors
            IParameter l_PConnectors = parameters.getP(CONNECTORS);
            // Each child of connectors is one connector. Its class parameter names the
            // implementation, and it is initialised with its own parameters plus the whole service
            // parameters.
            String[] l_sConnectorTab = l_PConnectors.getChildNames();
            for (int i = 0; i < l_sConnectorTab.length; i++)
            {
                String l_sConnectorName = l_sConnectorTab[i];

                IParameter l_PConnector = l_PConnectors.getP(l_sConnectorName);

                IWsConnector connector = null;
                try
                {
                    Class l_ConnectorClass = Class.forName(l_PConnector.getP("class").getString("")).asSubclass(
                            IWsConnector.class);
                    connector = (IWsConnector) l_ConnectorClass.newInstance();
                }
                catch (ClassNotFoundException e)
                {
                    Log.e("VODAFONEBACKUP_SRV", TAG, e);
                }
                catch (IllegalAccessException e)
                {
                    Log.e("VODAFONEBACKUP_SRV", TAG, e);
                }
                catch (InstantiationException e)
                {
                    Log.e("VODAFONEBACKUP_SRV", TAG, e);
                }

                // A connector whose class fails to load is skipped on its own, and the others
                // still register.
                if (connector != null)
                {
                    connector.init(l_PConnector, parameters);
                    mConnectors.put(l_sConnectorName, connector);
                }
            }

            // At least one connector is required before the manager counts as initialized.
            if (mConnectors.size() > 0)
            {
                mManagerInitialized = true;
            }
        }
    }

    public void onStart(Object a_BundleParams)
    {
        // The bundle argument is ignored; registration depends only on a successful onCreate.
        if (mManagerInitialized)
        {
            registerBroadcastReceiver();
        }
    }

    public void onUpgrade(int a_OldVersion, int a_NewVersion)
    {
    }

    public void onDestroy()
    {
        if (AppConfig.DEBUG)
        {
            Log.d("VODAFONEBACKUP_SRV", TAG + "onDestroy");
        }
        unregisterBroadcastReceiver();
        // The lock state is written back here, so counted failures and an active lock survive a
        // restart.
        saveLock(mContext);
    }

    public void setIWSActionResponse(IWSActionResponse a_IWSActionResponse)
    {
        mIWSActionResponse = a_IWSActionResponse;
    }

    private void registerBroadcastReceiver()
    {
        if (!mBRRegistered)
        {
            // If the action provider is missing, mBRRegistered stays false, so a later onStart can
            // try again.
            if (mIWSActionResponse != null)
            {
                mBRRegistered = true;
                mReceiver = new WebServiceBroadcastReceiver();
                IntentFilter l_iFilter = new IntentFilter(mIWSActionResponse.getActionCallWs());
                // From API 33 the receiver is registered as not exported; below that, senders must
                // hold AppConfig.PERMISSION_BROADCAST.
                if (Build.VERSION.SDK_INT >= 33)
                {
                    mContext.registerReceiver(mReceiver, l_iFilter, Context.RECEIVER_NOT_EXPORTED);
                }
                else
                {
                    mContext.registerReceiver(mReceiver, l_iFilter, AppConfig.PERMISSION_BROADCAST, null);
                }
            }
            else
            {
                Log.e("VODAFONEBACKUP_SRV", TAG
                        + "registerBroadcastReceiver : You have to define action for this service");
            }
        }
    }

    private void unregisterBroadcastReceiver()
    {
        if (mBRRegistered)
        {
            mBRRegistered = false;
            mContext.unregisterReceiver(mReceiver);
        }
    }

    /**
     * Thread ws call receiver
     */
    private class WebServiceBroadcastReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context a_Context, final Intent intent)
        {
            // Runs on the main thread, so each matching broadcast gets its own worker thread. The
            // reply echoes connectorName and is sent even when the account is locked or the
            // connector is missing.
            if (mIWSActionResponse != null)
            {
                if (mIWSActionResponse.getActionCallWs().equalsIgnoreCase(intent.getAction()))
                {
                    if (AppConfig.DEBUG)
                    {
                        Log.d("VODAFONEBACKUP_SRV", TAG + "onReceive : " + intent.getAction());
                    }

                    new Thread()
                    {
                        public void run()
                        {
                            Intent intentResp = new Intent(mIWSActionResponse.getResponseCallWs());
                            // setPackage limits the reply to this app's receivers.
                            intentResp.setPackage(mContext.getPackageName());
                            intentResp.putExtra("connectorName", intent.getStringExtra("connectorName"));

                            // checkLock returns true when calls are allowed, not when the account
                            // is locked.
                            if (checkLock())
                            {
                                // hack, replace xvoxkey if needed
                                if (intent.hasExtra("xvoxkey"))
                                {
                                    intent.putExtra("xvoxkey", getXVoxKey());
                                }

                                // retrieve connector
                                IWsConnector connector = getConnector(intent.getStringExtra("connectorName"));

                                // Unknown or null names give no connector; the reply then has
                                // error type 997, subtype 99701 and result -1.
                                if (connector == null)
                                {
                                    if (AppConfig.DEBUG)
                                    {
                                        Log.d("VODAFONEBACKUP_SRV", TAG + "onReceive : no connector");
                                    }
                                    Bundle l_BError = new Bundle();

                                    l_BError.putInt(IWsResponseHandler.RETPARAM_ERROR_TYPE, ERROR_TYPE_INTERNAL);
                                    l_BError.putInt(IWsResponseHandler.RETPARAM_ERROR_SUBTYPE, ERROR_WS_NO_CONNECTOR);
                                    intentResp.putExtra(IWsResponseHandler.RETPARAM_ERROR, l_BError);

                                    intentResp.putExtra(IWsResponseHandler.RETPARAM_RESULT, -1);
                                }
                                else
                                {
                                    // Preparing, calling and fillResponse all work on the
                                    // connector's own state. So requests for the same connector
                                    // run one at a time, while different connectors run in
                                    // parallel.
                                    synchronized (connector)
                                    {
                                    // prepare
                                    connector.prepareCall(intent);

                                    // call webservice
                                    webService.callWs(connector);

                                    // handle response
                                    IWsResponseHandler rHandler = connector.getResponseHandler();
                                    rHandler.fillResponse(intentResp);
                                    if (AppConfig.ENABLE_SMAPI)
                                    {
                                        rHandler.callSmapiRequestEvents(mContext);
                                    }
                                    }

                                    // The error Bundle is read back from the reply; if
                                    // fillResponse put none there, it is null and no attempt is
                                    // counted.
                                    Bundle l_BError = intentResp
                                            .getBundleExtra(IWsResponseHandler.RETPARAM_ERROR);

                                    updateAttemptCount(connector, l_BError);
                                }
                            }
                            else
                            {
                                // While the account is locked no call is made, and the reply gets
                                // error type 998, subtype 99801 and result -1.
                                Bundle l_BError = new Bundle();

                                l_BError.putInt(IWsResponseHandler.RETPARAM_ERROR_TYPE,
                                        ERROR_TYPE_LOCK);
                                l_BError.putInt(IWsResponseHandler.RETPARAM_ERROR_SUBTYPE,
                                        ERROR_LOGIN_NO_RETRY);
                                intentResp.putExtra(IWsResponseHandler.RETPARAM_ERROR, l_BError);

                                intentResp.putExtra(IWsResponseHandler.RETPARAM_RESULT, -1);
                            }

                            mContext.sendBroadcast(intentResp);
                        }
                    }.start();
                }

            }
            else
            {
                Log.e("VODAFONEBACKUP_SRV", TAG
                        + "onReceive : You have to define action for this service");
            }
        }
    }

    private void updateAttemptCount(IWsConnector a_Connector, Bundle a_BError)
    {
        // An attempt is counted only for a connector that can lock and has failed, and only when
        // an error Bundle exists. A missing subtype defaults to 2004, which never counts. Example:
        // subtype 1022 with implicit true and wifi false is ignored, while implicit false or wifi
        // true leads to addAttempt.
        if (a_Connector.canLock() && a_Connector.hasFailed() && a_BError != null)
        {
            boolean mImplicit = PreferencesManager.getBoolean(mContext, PreferencesManager.PREFS_UI_NAME,
                    "implicit", false);
            boolean mWifiBearer = PreferencesManager.getBoolean(mContext, PreferencesManager.PREFS_UI_NAME,
                    "wifi", false);

            int l_sResult = a_BError.getInt(IWsResponseHandler.RETPARAM_ERROR_SUBTYPE, ERROR_SERVER_NO_RESPONSE);
            if (AppConfig.DEBUG)
            {
                Log.d("VODAFONEBACKUP_SRV", TAG + "(updateAttemptCount) mImplicit: " + mImplicit
                        + " Error Subtype " + l_sResult);
            }

            // only subtype 1022 counts as a failed attempt, unless on an implicit non-wifi connection
            if (l_sResult == 1022)
            {
                if (!mImplicit || mWifiBearer)
                {
                    addAttempt();
                }
            }
        }
    }

    /////////////////////
    // Communication Lock
    /////////////////////

    public static interface IWSActionResponse
    {
        /**
         * The request action that the receiver filters on; getResponseCallWs gives the action of
         * each reply. It must be set before onStart.
         */
        public String getActionCallWs();

        public String getResponseCallWs();
    }

    private static void initLock(Context context)
    {
        if (AppConfig.DEBUG)
        {
            Log.d("VODAFONEBACKUP_SRV", TAG + "initLock");
        }

        // A missing stored time defaults to now, so it counts as expired. addAttempt moves
        // mLockTime on every counted failure, so an expiry also clears a count below the limit:
        // two failures and a restart after the freeze start again from zero.
        long l_CurrentTime = System.currentTimeMillis();

        // read from shared pref
        mCurrentUnsuccessfulAttempts = PreferencesManager.getInt(context, PreferencesManager.PREFS_SRV_NAME,
                "voxwsaccountlockedattempt", 0);
        mAccountLocked = PreferencesManager.getBoolean(context, PreferencesManager.PREFS_SRV_NAME,
                "voxwsaccountlocked", false);
        mLockTime = PreferencesManager.getLong(context, PreferencesManager.PREFS_SRV_NAME,
                "voxwsaccountlockedtime", l_CurrentTime);

        // check lock
        if (mLockTime <= l_CurrentTime)
        {
            mCurrentUnsuccessfulAttempts = 0;
            mAccountLocked = false;
        }

        if (AppConfig.DEBUG)
        {
            Log.d("VODAFONEBACKUP_SRV", TAG + "initLock mCurrentUnsuccessfulAttempts:" + mCurrentUnsuccessfulAttempts);
        }
        if (AppConfig.DEBUG)
        {
            Log.d("VODAFONEBACKUP_SRV", TAG + "initLock mAccountLocked:" + mAccountLocked);
        }
        if (AppConfig.DEBUG)
        {
            Log.d("VODAFONEBACKUP_SRV", TAG + "initLock mLockTime:" + mLockTime);
        }
        if (AppConfig.DEBUG)
        {
            Log.d("VODAFONEBACKUP_SRV", TAG + "initLock mMaxUnsuccessfulAttemps:" + mMaxUnsuccessfulAttemps);
        }
        if (AppConfig.DEBUG)
        {
            Log.d("VODAFONEBACKUP_SRV", TAG + "initLock mFreezeDurationAfterLock:" + mFreezeDurationAfterLock);
        }
    }

    /**
     * Persists only the counter, the flag and the expiry; the limit and freeze come from
     * configuration on each onCreate.
     */
    public static void saveLock(Context context)
    {
        if (AppConfig.DEBUG)
        {
            Log.d("VODAFONEBACKUP_SRV", TAG + "saveLock");
        }

        // write to shared pref
        PreferencesManager.setInt(context, PreferencesManager.PREFS_SRV_NAME,
                "voxwsaccountlockedattempt", mCurrentUnsuccessfulAttempts);
        PreferencesManager.setBoolean(context, PreferencesManager.PREFS_SRV_NAME,
                "voxwsaccountlocked", mAccountLocked);
        PreferencesManager.setLong(context, PreferencesManager.PREFS_SRV_NAME,
                "voxwsaccountlockedtime", mLockTime);

        if (AppConfig.DEBUG)
        {
            Log.d("VODAFONEBACKUP_SRV", TAG + "saveLock mCurrentUnsuccessfulAttempts:" + mCurrentUnsuccessfulAttempts);
        }
        if (AppConfig.DEBUG)
        {
            Log.d("VODAFONEBACKUP_SRV", TAG + "saveLock mAccountLocked:" + mAccountLocked);
        }
        if (AppConfig.DEBUG)
        {
            Log.d("VODAFONEBACKUP_SRV", TAG + "saveLock mLockTime:" + mLockTime);
        }
        if (AppConfig.DEBUG)
        {
            Log.d("VODAFONEBACKUP_SRV", TAG + "saveLock mMaxUnsuccessfulAttemps:" + mMaxUnsuccessfulAttemps);
        }
        if (AppConfig.DEBUG)
        {
            Log.d("VODAFONEBACKUP_SRV", TAG + "saveLock mFreezeDurationAfterLock:" + mFreezeDurationAfterLock);
        }
    }

    /**
     * Returns true when the account is not locked (the lock expires after the freeze duration).
     */
    public static boolean checkLock()
    {
        if (AppConfig.DEBUG)
        {
            Log.d("VODAFONEBACKUP_SRV", TAG + "checkLock");
        }

        // Only an active lock is tested against the clock. When the account is not locked, an
        // elapsed mLockTime does not reset the counter here; only initLock does that.
        boolean l_isLocked = mAccountLocked;
        if (l_isLocked)
        {
            long l_Current = System.currentTimeMillis();
            if (AppConfig.DEBUG)
            {
                Log.d("VODAFONEBACKUP_SRV", TAG + "checkLock current : " + l_Current + ", target : " + mLockTime);
            }
            if (mLockTime < l_Current)
            {
                mCurrentUnsuccessfulAttempts = 0;
                mAccountLocked = false;
            }
        }

        // l_isLocked is reused with the inverse meaning, true meaning calls are allowed; the debug
        // line below logs the lock flag itself.
        l_isLocked = !mAccountLocked;
        if (AppConfig.DEBUG)
        {
            Log.d("VODAFONEBACKUP_SRV", TAG + "checkLock isLocked : " + mAccountLocked);
        }

        return l_isLocked;
    }

    /**
     * Each counted failure increments the counter and moves the expiry to now plus the freeze, so
     * the window restarts on every failure. With the defaults, the third failure locks until now +
     * 600000 ms.
     */
    private static void addAttempt()
    {
        if (AppConfig.DEBUG)
        {
            Log.d("VODAFONEBACKUP_SRV", TAG + "addAttempt");
        }

        long l_CurrentTime = System.currentTimeMillis();

        mCurrentUnsuccessfulAttempts++;
        mLockTime = l_CurrentTime + mFreezeDurationAfterLock * 1000;

        // check if must lock account
        if (mCurrentUnsuccessfulAttempts >= mMaxUnsuccessfulAttemps)
        {
            if (AppConfig.DEBUG)
            {
                Log.d("VODAFONEBACKUP_SRV", TAG + "addAttempt Locked");
            }

            mAccountLocked = true;
        }
    }

    /////////////////
    // Connector pool
    /////////////////

    private IWsConnector getConnector(String a_sConnectorName)
    {
        if (AppConfig.DEBUG)
        {
            Log.d("VODAFONEBACKUP_SRV", TAG + "getConnector : " + a_sConnectorName);
        }

        // get connector
        IWsConnector l_pConnector = (IWsConnector) mConnectors.get(a_sConnectorName);

        // Null for any name not configured in onCreate.
        return l_pConnector;
    }

    /////////
    // Others
    /////////

    private String getXVoxKey()
    {
        // Computed once from the shared sync state's product name and language and then reused for
        // this component's lifetime. This needs the SyncShareObject entry handed over in onCreate.
        if (mXVoxKey == null)
        {
            mXVoxKey = BSyncInfos.getXVoxKey(mContext, mSyncStateObject.getProductName(),
                    mSyncStateObject.getProductLanguage());
        }
        if (AppConfig.DEBUG)
        {
            Log.d("VODAFONEBACKUP_SRV", TAG + "getXVoxKey");
        }
        return mXVoxKey;
    }
}
